package com.sytelix.calmnfc.records;

import com.sytelix.calmnfc.NfcRecordVersion;

/**
 * One read of a tag: its format version and its bytes.
 */
public class NfcRecord {
	public final NfcRecordVersion version;
	/**
	 * Stored as passed, so later changes by the caller show through.
	 */
	public final byte[] data;

	public NfcRecord(NfcRecordVersion _version, byte[] _data) {
		version = _version;
		data = _data;
	}
}

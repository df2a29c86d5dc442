package com.sytelix.calmnfc.records;

import com.sytelix.calmnfc.NfcRecordVersion;

/**
 * Record read from the tag's memory by a DataReader.
 */
public class NfcRecordV2 extends NfcRecord {
	/**
	 * Adds no fields; only the type tells it apart from NfcRecord.
	 */
	public NfcRecordV2(NfcRecordVersion _version, byte[] _data) {
		super(_version, _data);
	}
}

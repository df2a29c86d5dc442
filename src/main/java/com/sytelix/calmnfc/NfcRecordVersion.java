/*
 * Maps each record format version to the one-byte id that popRecord puts in front of the record
 * data.
 */
package com.sytelix.calmnfc;

public enum NfcRecordVersion {
	VERSION_UNKNOWN (0),
	VERSION_V1 (1),
	VERSION_V2 (2),
	VERSION_V3 (3);

	private final byte id;

	private NfcRecordVersion(int _id) {
		id = (byte)_id;
	}

	public byte getId() {
		return id;
	}
}

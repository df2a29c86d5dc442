package com.sytelix.androidble;

/**
 * Kind of a data reading sent by a device.
 */
public enum DeviceDataType {
	/**
	 * Each kind carries a fixed id that does not depend on declaration order.
	 */
	Unknown (0),
	NfcV1 (1),
	NfcV2 (2),
	PenCoordinates (3),
	BadaPen (4);

	private final int id;

	private DeviceDataType(int _id) {
		id = _id;
	}

	public int getId() {
		return id;
	}
}

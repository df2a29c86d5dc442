package com.sytelix.androidble;

/**
 * Kind of a managed device. The id is what the app receives as the device type.
 */
public enum BLEDeviceType {
	/**
	 * Each kind carries a fixed id, so reordering the constants does not change what the app
	 * receives.
	 */
	Unknown (0),
	BadanamuReader (1),
	BadanamuPen (2);

	private final int id;

	private BLEDeviceType(int _id) {
		id = _id;
	}

	public int getId() {
		return id;
	}
}

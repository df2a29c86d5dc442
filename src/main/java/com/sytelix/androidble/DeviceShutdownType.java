package com.sytelix.androidble;

/**
 * Reason a device shut down. User, Timeout and Battery keep the pen's own codes 1, 2 and 3.
 */
public enum DeviceShutdownType {
	/**
	 * 0 lies outside the pen's codes 1 to 3.
	 */
	Unknown (0),
	User (1),
	Timeout (2),
	Battery (3);

	private final int id;

	private DeviceShutdownType(int _id) {
		id = _id;
	}

	public int getId() {
		return id;
	}
}

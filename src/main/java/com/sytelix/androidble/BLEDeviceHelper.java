/*
 * Estimates distance from RSSI and transmit power; rssi -60 with txPower 60 gives ratio 1.0, the
 * second branch, and 0.89976 + 0.111 ≈ 1.011.
 */
package com.sytelix.androidble;

class BLEDeviceHelper {

	public static float calculateEstimatedDistance(double rssi, int txPower) {
		rssi = -rssi;
		double ratio = rssi/txPower;
		double distance;
		
		if (ratio < 1.0) {
			distance = Math.pow(ratio, 10);
		}else {
			distance = 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
		}
		
		return (float) distance;
	}

}

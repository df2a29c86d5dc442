/*
 * Holds a received byte array, unchanged, for IDirectCallback.onDeviceData.
 */
package com.sytelix.calmblue;

public class DeviceDataWrapper {
	public byte[] data;
	
	public DeviceDataWrapper(byte[] data){
		this.data = data;
	}
}

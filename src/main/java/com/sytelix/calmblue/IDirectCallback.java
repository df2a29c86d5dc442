/*
 * Receives the same device events as the Unity messages in CalmBlueActivityPlugin, but with typed
 * values instead of '!'-joined strings. Once registered through setDirectCallback, it replaces
 * those messages. Data bytes arrive wrapped in DeviceDataWrapper rather than as Base64 text.
 */
package com.sytelix.calmblue;

import com.sytelix.androidble.BLEDeviceType;
import com.sytelix.androidble.DeviceDataType;
import com.sytelix.androidble.DeviceShutdownType;

public interface IDirectCallback {
	void onUpdateDeviceType(String deviceID, BLEDeviceType type);
	void onUpdateDeviceBattery(String deviceID, int battery);
	void onUpdateDeviceDistance(String deviceID, float distance);
	void onUpdateDeviceConnected(String deviceID, boolean connected);
	void onUpdateDeviceConnecting(String deviceID, boolean connecting);
	void onUpdateDeviceFull(String deviceID, BLEDeviceType type, int battery, float distance, boolean connected, boolean connecting);
	void onRemoveDevice(String deviceID);
	void onDeviceData(String deviceID, DeviceDataType type, DeviceDataWrapper data, byte encoding);
	void onMultiModeStatus(boolean isMulti);
	void onDeviceShutdown(String deviceID, DeviceShutdownType shutdownType);
}

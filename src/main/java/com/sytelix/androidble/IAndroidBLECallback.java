package com.sytelix.androidble;

/**
 * Events reported to the app. Each one is keyed by device id rather than by device object.
 */
public interface IAndroidBLECallback {
    // called when a device's type is known
    void onUpdateDeviceType(String deviceId, BLEDeviceType deviceType);
    // called when a device's battery percent changes
    void onUpdateDeviceBattery(String deviceId, int battery);
    // called when a device's distance changes
    void onUpdateDeviceDistance(String deviceId, float distance);
    // called when a device's connected state changes
    void onUpdateDeviceConnected(String deviceId, boolean isConnected);
    // called when a device's connecting state changes
    void onUpdateDeviceConnecting(String deviceId, boolean isConnecting);
    // called by the service when a device data reading is received
    void onDeviceData(String deviceId, DeviceDataType deviceDataType, byte[] data, byte sequence);
    // called when multi mode is enabled or disabled
    void onMultiModeStatus(boolean isMultiMode);
    // called when a device has been shutdown
    void onDeviceShutdown(String deviceId, DeviceShutdownType shutdownType);
    // called when a device's data has changed
    void onUpdateDeviceFull(String deviceId, BLEDeviceType deviceType, int battery, float distance,
                            boolean isConnected, boolean isConnecting);
    // called when a device must be removed from the list
    void onRemoveDevice(String deviceId);
}

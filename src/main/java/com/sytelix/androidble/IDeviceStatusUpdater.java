/*
 * Outbound notices a device object sends about itself: type, battery, distance, connection state,
 * received data, shutdown, full info and removal. DualiBLEReader sends data, battery and distance
 * updates through it.
 */
package com.sytelix.androidble;

interface IDeviceStatusUpdater {
    void sendDeviceTypeUpdate(BLEDevice device);
    void sendDeviceBatteryUpdate(BLEDevice device);
    void sendDeviceDistanceUpdate(BLEDevice device);
    void sendDeviceConnectedUpdate(BLEDevice device);
    void sendDeviceConnectingUpdate(BLEDevice device);
    void sendDeviceDataUpdate(BLEDevice device, DeviceDataType deviceDataType,
                              byte[] data, byte sequence);
    void sendDeviceShutdownUpdate(BLEDevice device,
                                  DeviceShutdownType shutdownType);
    void sendFullDeviceInfoUpdate(BLEDevice device);
    void sendDeviceRemoveUpdate(BLEDevice device);
}

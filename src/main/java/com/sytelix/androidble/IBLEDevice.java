/*
 * Events a device object receives from the BLE layer: connection changes, RSSI readings, parsed
 * advertisements, characteristic data and discovered services.
 */
package com.sytelix.androidble;

interface IBLEDevice {
    void onConnecting(boolean connecting);
    void onConnected(IDeviceGattController gatt);
    void onDisconnected();
    void onRssi(int rssi);
    void onAdvertisementData(int signalStrength, ScanData[] scanData);
    void onDeviceData(String uuid, byte[] data);
    void onServicesDiscovered(IDeviceGattController gatt);
}

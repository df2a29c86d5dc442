/*
 * Operations a device object can ask of its GATT link, naming services and characteristics by uuid
 * string. DualiBLEReader calls enableNotifications once connected.
 */
package com.sytelix.androidble;

@SuppressWarnings("unused")
interface IDeviceGattController {
    void connect();
    void close();
    void discoverServices();
    boolean isConnecting();
    boolean isConnected();
    boolean errorOccurred();
    void readCharacteristic(String service, String characteristic);
    void enableNotifications(String service, String characteristic);
    void disableNotifications(String service, String characteristic);
    void readRssi();
    boolean hasCharacteristic(String service, String characteristic);
    boolean hasService(String service);
}

package com.sytelix.androidble;

/**
 * Public control surface of the BLE service.
 */
public interface IAndroidBLE {
    // start the service.
    void startBluetoothService();

    // should be called when the app is coming to foreground
    void resumeBluetoothService();

    // should be called when the app is moving to the background
    void pauseBluetoothService();

    // should be called to properly shut down the service.
    void stopBluetoothService();

    // enable/disable multi connection mode
    void setMultiMode(boolean isMultiMode);

    // connect to the device with this id
    void connectDevice(String deviceId);

    // disconnect from the device with this id
    void disconnectDevice(String deviceId);

    //  determine if the current device supports bluetooth
    boolean isBluetoothSupported();

    // determine if bluetooth is currently enabled
    boolean isBluetoothEnabled();

    // get if the service has been started
    boolean isServiceStarted();

}

package com.sytelix.androidble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;
import java.util.Set;

/**
 * Service that uses an internal thread to search for and connect to and read data from Bluetooth LE devices.
 *
 */
class BluetoothManagerService implements Runnable, BluetoothAdapter.LeScanCallback, IDeviceStatusUpdater {

    private static final String TAG = "BluetoothManagerService";

    Context context = null;
    BluetoothManager bluetoothManager = null;
    BluetoothAdapter bluetoothAdapter = null;

    boolean bluetoothEnabled = false;

    volatile boolean serviceStarted = false;
    volatile boolean servicePaused = false;           // When paused, this prevents the DeviceManager from attempting new device connections or updating scanning.
    volatile boolean serviceShouldStop = false;
    Thread serviceThread = null;

    HandlerThread messageThread = null;

    volatile boolean multiModeEnabled = false;
    boolean bluetoothScanning = false;
    Object scanningLock = new Object();

    DeviceManager deviceManager = null;

    Messenger messageReceiver = null;
    Messenger clientMessenger = null;

    public BluetoothManagerService(Context context) {

        // Initialize the DeviceManager class with the instance of the registered callback listener.
        deviceManager = new DeviceManager(context, this);

        this.context = context;

        // Get the Bluetooth manager and its adapter.
        bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Only the first call takes effect; a repeat call while started just logs an error.
     * serviceStarted is set before the thread starts, so a stop() right after this is not lost.
     */
    public void start(Messenger client) {
        if (serviceStarted == true) {
            Log.e(TAG, "service already started");
        }
        else {
            clientMessenger = client;

            // stop() clears the manager and adapter, so a start after a stop gets them again.
            bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            serviceShouldStop = false;
            serviceStarted = true;

            // Start a thread to queue and handle incoming messages before they reach the main service thread.
            messageThread = new HandlerThread("Service Message Thread", Process.THREAD_PRIORITY_BACKGROUND);
            messageThread.start();
            messageReceiver = new Messenger(new BluetoothManagerMessenger(this, messageThread.getLooper()));

            // Start the service running on a separate Thread.
            serviceThread = new Thread(this);
            serviceThread.start();
            Log.v(TAG, "service started");
        }
    }

    public void stop() {
        if (serviceStarted == false) {
            Log.e(TAG, "service not started");
        }
        else {
            // Stop the internal service thread.
            serviceShouldStop = true;
            try {
                // Waits for run() to finish its cleanup, which still calls stopScanning() through
                // bluetoothAdapter. The adapter and manager are only cleared after this join, so
                // that cleanup never runs against null.
                serviceThread.join();
            } catch (InterruptedException ex) {
                Log.wtf(TAG, ex);
            }
            bluetoothAdapter = null;
            bluetoothManager = null;

            // Handle stopping the Messenger thread.
            messageThread.quit();
            messageThread = null;
            messageReceiver = null;

            serviceThread = null;
            Log.d(TAG, "service stopped");
        }
    }

    public void setPaused(boolean paused) {
        if(serviceStarted == false){
            Log.e(TAG, "service not started");
        }
        else {
            servicePaused = paused;
        }
    }

    public boolean isStarted() {
        return serviceStarted;
    }

    public Messenger getMessenger() {
        return messageReceiver;
    }

    private boolean checkBluetoothState() {
        // Try to get the bluetooth adapter if not already available/enabled.
        if (bluetoothAdapter == null) {
            // The adapter is fetched again here only if it is null. Bluetooth being off shows up
            // as isEnabled() == false, which makes the loop skip scanning and connection work.
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        bluetoothEnabled = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
        return bluetoothEnabled;
    }

    // Required for LeScanListener. All LE advertising packets received by the blutooth hardware are sent here.
    // Advertisement packets from a device allow for the identification of the device, as well as energy efficient
    // and constant broadcasting of data that is limited to approximately 31 bytes per advertisement.
    @Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Log.v(TAG, "adv from: " + device.getAddress());
        // If the device manager can handle the device further, it will.
        deviceManager.onDeviceDetected(device, rssi, scanRecord);
	}

    /**
     * Main service loop. It runs until serviceShouldStop is set or the sleep is interrupted, then
     * stops scanning, disconnects and clears all devices, and resets serviceStarted so the service
     * can be started again.
     */
    @Override
    public void run() {
        // Flag the service as having started
        serviceStarted = true;

        // Run until interupted to stop this service.
        boolean stopped = false;

        // elapsedTimeMS is built up from the wall-clock deltas between iterations. The interval
        // timers below start at 0, so the first connected and bonded device query runs only once
        // more than 6000 ms have passed. At the 33 ms active rate that is about 182 iterations.
        long lastTimeMS = System.currentTimeMillis();
        long elapsedTimeMS = 0;
        // A local copy of servicePaused. Comparing the two makes the pause and resume work happen
        // once per change, not on every iteration.
        boolean paused = false;                          // State of pausing the service operations (shutdown scanning and connections, etc...)

        // Last updated elapsed time trackers for operations that depend on time.
        long lastCycleScanningTime = 0;
        long lastToggleScanningTime = 0;
        long lastUpdateConnectionsTime = 0;

        // Start bluetooth scanning.
        startScanning();

        while(!stopped) {
            // Check if the service is now paused, and do work to stop accordingly.
            if(!paused && servicePaused) {
                // Pause the service operations.
                paused = true;

                // While paused, no connections are kept and scanning is off. Resuming only
                // restarts scanning; devices are found again through advertisements and the 6
                // second connection query.
                deviceManager.disconnectAll();
                stopScanning();
            }
            // Check if the service is no longer paused, and then restart the service operations accordingly.
            else if(paused && !servicePaused) {
                // Unpause the service operations.
                paused = false;

                startScanning();
            }

            // Update the bluetoothEnabled flag.
            bluetoothEnabled = checkBluetoothState();

            // Delay update cycle based on if work was performed or not.
            int updateFrequency = 500;

            // Perform normal operations if the service is not paused, and bluetooth is enabled for service operation.
            if(!paused && bluetoothEnabled) {
                // The loop runs about every 33 ms when it has work to do, and every 500 ms while
                // paused or while Bluetooth is off.
                updateFrequency = 33;

                // Every X interval, cycle the scanning on/off to get fresh RSSI readings.
                long timeSinceLastCycle = elapsedTimeMS - lastCycleScanningTime;
                // In multi mode, scanning is restarted more than every 250 ms so that each device
                // keeps sending advertisements with fresh RSSI values.
                if (multiModeEnabled && timeSinceLastCycle > 250) {
                    cycleScanning();
                    lastCycleScanningTime = elapsedTimeMS;
                }

                // Every 6 seconds, update the bonded list and the connected devices list.
                if (elapsedTimeMS - lastUpdateConnectionsTime > 6000) {
                    getConnectedAndBondedDevices();
                    lastUpdateConnectionsTime = elapsedTimeMS;
                }

                // If not operating in multimode and are not yet connected after a given period of time, then toggle scanning on/off
                if(!multiModeEnabled) {
                    // The same lock is held in connectDevice() while it stops scanning and
                    // connects. This keeps the toggle from starting a scan in the middle of that
                    // sequence.
                    synchronized(scanningLock) {

                        // With no device connected, scanning flips every 6 seconds: about 6 s on,
                        // then 6 s off. Once any device is connected, scanning is left in its
                        // current state.
                        if (deviceManager.connectedCount() == 0 && elapsedTimeMS - lastToggleScanningTime > 6000) {
                            if(bluetoothScanning == true) {
                                stopScanning();
                            }
                            else {
                                startScanning();
                            }

                            lastToggleScanningTime = elapsedTimeMS;
                        }
                    }
                }
            }

            // Update the state of all devices, whether we are currently doing BLE operations or not.
            deviceManager.updateDevices();

            // If the wait was interrupted, stop the thread.
            if (!threadWait(updateFrequency)) {
                // An interrupt during the sleep is treated as a stop request. The current
                // iteration still finishes before the loop exits.
                serviceShouldStop = true;
            }

            // Update the elapsed time (in millis) since the start of running this thread
            long currentTimeMS = System.currentTimeMillis();
            elapsedTimeMS += (currentTimeMS - lastTimeMS);
            lastTimeMS = currentTimeMS;

            // If the variable indicating the service should stop is set, then stop the service from running.
            if (serviceShouldStop) {
                stopped = true;
            }
        }

        // Stop any existing scanning, cleanup and flag the service as stopped.
        if(bluetoothScanning) {
            stopScanning();
            bluetoothScanning = false;
        }
        if(deviceManager != null) {
            deviceManager.disconnectAll();
            deviceManager.clearAllDevices();
        }
        serviceStarted = false;

        Log.v(TAG, "service finished running");
    }

    private boolean threadWait(int time) {
        boolean success = true;

        try {
            // Sleeps the calling thread, which is the service thread here. Returns false only if
            // that sleep is interrupted.
            Thread.sleep(time);
        }
        catch (InterruptedException ex) {
            Log.wtf(TAG, ex);
            success = false;
        }
        return success;
    }

    private void startScanning() {
        Log.v(TAG, "start le scan");
        // The flag keeps startLeScan from being called twice for the same scan. The flag is set
        // before the adapter call, so it stays true even if that call does not start a scan.
        if(!bluetoothScanning) {
            bluetoothScanning = true;

            // Tell the adapter to start scanning, which will return advertisement packets from devices.
            bluetoothAdapter.startLeScan(this);
        }
    }

    private void stopScanning() {
        Log.v(TAG, "stop le scan");
        if (bluetoothScanning) {
            bluetoothScanning = false;
            bluetoothAdapter.stopLeScan(this);
        }
    }

    private void cycleScanning() {
        Log.v(TAG, "cycle bluetooth scan");
        // Unlike startScanning(), this always calls startLeScan, so a scan that is already running
        // is restarted.
        if(bluetoothScanning) {
            bluetoothAdapter.stopLeScan(this);
        }
        bluetoothAdapter.startLeScan(this);
        bluetoothScanning = true;
    }

    // Query and update all devices connected with this service, as well as any connected or bonded devices at the Android system level.
    private void getConnectedAndBondedDevices() {
        // Query the BluetoothManager for any current GATT connections and add those to the list of managed devices.
        List<BluetoothDevice> connectedDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        // Only LE devices are passed on. Devices that are both GATT-connected and bonded are
        // reported twice, so onDeviceDetected must accept duplicates.
        for(int i = 0; i < connectedDevices.size(); i++) {
            BluetoothDevice tDevice = connectedDevices.get(i);

            if (tDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                deviceManager.onDeviceDetected(tDevice);
            }
        }

        // Also retrieve the bonded devices and add them to this list as well.
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        // getBondedDevices can return null when the adapter is not enabled, so that case is
        // skipped here.
        if (bondedDevices != null) {
            for (BluetoothDevice tDevice : bondedDevices) {
                if (tDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                    deviceManager.onDeviceDetected(tDevice);
                }
            }
        }
    }

    /**
     * Direct connections are refused in multi mode. Enabling it therefore first drops every
     * existing connection. The new status is sent to the client in both cases.
     */
    public void setMultiMode(boolean multiMode) {
        // If enabling multimode, first disconnect from all devices.
        if(multiMode) {
            deviceManager.disconnectAll();
        }

        multiModeEnabled = multiMode;
        sendMultimodeStatusUpdate(multiModeEnabled);
    }

    /**
     * The request is ignored, with only a log entry, when the service is paused, when multi mode
     * is on, or when the address is not known to the DeviceManager.
     */
    public void connectDevice(String deviceAddress) {
        // Make sure that we can operate (not paused).
        if (servicePaused) {
            Log.d(TAG, "Can not connect to device when paused.");
        } else {
            // Make sure that multi-mode is not enabled.
            if (multiModeEnabled) {
                Log.e(TAG, "Can not connect to device when operating in multi mode.");
            } else {
                BLEDevice tDevice = deviceManager.getDevice(deviceAddress);
                if (tDevice == null) {
                    Log.e(TAG, "No device with that adress.");
                } else {
                    // Stop scanning around the same hardware operations.
                    synchronized (scanningLock) {
                        // Scanning is stopped before connecting. Once a device is connected, the 6
                        // second toggle no longer restarts scanning.
                        stopScanning();
                        deviceManager.connectDevice(tDevice);
                    }
                }
            }
        }
    }

    public void disconnectDevice(String deviceAddress) {
        // Make sure that we can operate (not paused).
        if (servicePaused) {
            Log.d(TAG, "Can not disconnect device when paused.");
        } else {
            BLEDevice tDevice = deviceManager.getDevice(deviceAddress);
            if (tDevice == null) {
                Log.e(TAG, "No device with that address.");
            } else {
                deviceManager.disconnectDevice(tDevice);
            }
        }
    }

    // IDeviceStatusUpdater
    @Override
    public void sendFullDeviceInfoUpdate(BLEDevice device) {
        // Create a message that contains the address of the device as well as all of its current information.
        Message msg = Message.obtain(null, BluetoothManagerMessenger.MSG_DEVICE_INFO_UPDATE, 0, 0);
        Bundle msgData = new Bundle();
        msgData.putString(BluetoothManagerMessenger.DATA_DEVICE_INFO_ADDRESS, device.getAddress());
        msgData.putSerializable(BluetoothManagerMessenger.DATA_DEVICE_INFO_TYPE, device.getDeviceType());
        msgData.putInt(BluetoothManagerMessenger.DATA_DEVICE_INFO_BATTERY, device.getBattery());
        msgData.putFloat(BluetoothManagerMessenger.DATA_DEVICE_INFO_DISTANCE, device.getEstimatedDistance());
        msgData.putBoolean(BluetoothManagerMessenger.DATA_DEVICE_INFO_CONNECTED, device.getConnected());
        msgData.putBoolean(BluetoothManagerMessenger.DATA_DEVICE_INFO_CONNECTING, device.getConnecting());
        msg.setData(msgData);
        sendMessageToClient(msg);
    }

    @Override
    public void sendDeviceBatteryUpdate(BLEDevice device) {
        // Create a message that contains the address of the device as well as updated device battery information.
        Message msg = Message.obtain(null, BluetoothManagerMessenger.MSG_DEVICE_INFO_UPDATE, 0, 0);
        Bundle msgData = new Bundle();
        msgData.putString(BluetoothManagerMessenger.DATA_DEVICE_INFO_ADDRESS, device.getAddress());
        msgData.putInt(BluetoothManagerMessenger.DATA_DEVICE_INFO_BATTERY, device.getBattery());
        msg.setData(msgData);
        sendMessageToClient(msg);
    }

    @Override
    public void sendDeviceDistanceUpdate(BLEDevice device) {
        // Create a message that contains the address of the device as well as updated device distance information.
        Message msg = Message.obtain(null, BluetoothManagerMessenger.MSG_DEVICE_INFO_UPDATE, 0, 0);
        Bundle msgData = new Bundle();
        msgData.putString(BluetoothManagerMessenger.DATA_DEVICE_INFO_ADDRESS, device.getAddress());
        msgData.putFloat(BluetoothManagerMessenger.DATA_DEVICE_INFO_DISTANCE, device.getEstimatedDistance());
        msg.setData(msgData);
        sendMessageToClient(msg);
    }

    @Override
    public void sendDeviceConnectedUpdate(BLEDevice device) {
        // Create a message that contains the address of the device as well as updated device connection information.
        Message msg = Message.obtain(null, BluetoothManagerMessenger.MSG_DEVICE_INFO_UPDATE, 0, 0);
        Bundle msgData = new Bundle();
        msgData.putString(BluetoothManagerMessenger.DATA_DEVICE_INFO_ADDRESS, device.getAddress());
        msgData.putBoolean(BluetoothManagerMessenger.DATA_DEVICE_INFO_CONNECTED, device.getConnected());
        msg.setData(msgData);
        sendMessageToClient(msg);
    }

    @Override
    public void sendDeviceConnectingUpdate(BLEDevice device) {
        // Create a message that contains the address of the device as well as updated device connecting information.
        Message msg = Message.obtain(null, BluetoothManagerMessenger.MSG_DEVICE_INFO_UPDATE, 0, 0);
        Bundle msgData = new Bundle();
        msgData.putString(BluetoothManagerMessenger.DATA_DEVICE_INFO_ADDRESS, device.getAddress());
        msgData.putBoolean(BluetoothManagerMessenger.DATA_DEVICE_INFO_CONNECTING, device.getConnecting());
        msg.setData(msgData);
        sendMessageToClient(msg);
    }

    @Override
    public void sendDeviceTypeUpdate(BLEDevice device) {
        // Create a message that contains the address of the device as well as updated device type information.
        Message msg = Message.obtain(null, BluetoothManagerMessenger.MSG_DEVICE_INFO_UPDATE, 0, 0);
        Bundle msgData = new Bundle();
        msgData.putString(BluetoothManagerMessenger.DATA_DEVICE_INFO_ADDRESS, device.getAddress());
        msgData.putSerializable(BluetoothManagerMessenger.DATA_DEVICE_INFO_TYPE, device.getDeviceType());
        msg.setData(msgData);
        sendMessageToClient(msg);
    }

    @Override
    public void sendDeviceRemoveUpdate(BLEDevice device) {
        // Create a message that contains the address of the device being removed.
        Message msg = Message.obtain(null, BluetoothManagerMessenger.MSG_DEVICE_REMOVE, 0, 0);
        Bundle msgData = new Bundle();
        msgData.putString(BluetoothManagerMessenger.DATA_DEVICE_INFO_ADDRESS, device.getAddress());
        msg.setData(msgData);
        sendMessageToClient(msg);
    }

    public void sendDeviceRemoveUpdate(String deviceAddress) {
        // Create a message that contains the address of the device being removed.
        Message msg = Message.obtain(null, BluetoothManagerMessenger.MSG_DEVICE_REMOVE, 0, 0);
        Bundle msgData = new Bundle();
        msgData.putString(BluetoothManagerMessenger.DATA_DEVICE_INFO_ADDRESS, deviceAddress);
        msg.setData(msgData);
        sendMessageToClient(msg);
    }

    @Override
    public void sendDeviceDataUpdate(BLEDevice device, DeviceDataType dataType, byte[] data, byte sequence) {
        // Create a message that contains the address of the device along with the received data, its type and sequence number.
        Message msg = Message.obtain(null, BluetoothManagerMessenger.MSG_DEVICE_DATA_UPDATE, 0, 0);
        Bundle msgData = new Bundle();
        msgData.putString(BluetoothManagerMessenger.DATA_DEVICE_INFO_ADDRESS, device.getAddress());
        msgData.putSerializable(BluetoothManagerMessenger.DATA_DEVICE_DATA_TYPE, dataType);
        msgData.putByteArray(BluetoothManagerMessenger.DATA_DEVICE_DATA_BYTES, data);
        msgData.putByte(BluetoothManagerMessenger.DATA_DEVICE_DATA_SEQ, sequence);
        msg.setData(msgData);
        sendMessageToClient(msg);
    }

    public void sendMultimodeStatusUpdate(boolean status) {
        // Create a message that contains the current multimode status.
        Message msg = Message.obtain(null, BluetoothManagerMessenger.MSG_MULTIMODE_STATUS, 0, 0);
        Bundle msgData = new Bundle();
        msgData.putBoolean(BluetoothManagerMessenger.DATA_MULTIMODE_STATUS, status);
        msg.setData(msgData);
        sendMessageToClient(msg);
    }

    @Override
    public void sendDeviceShutdownUpdate(BLEDevice device, DeviceShutdownType shutdownType) {
        // Create a message that contains the address of the device and the type of shutdown.
        Message msg = Message.obtain(null, BluetoothManagerMessenger.MSG_DEVICE_SHUTDOWN, 0, 0);
        Bundle msgData = new Bundle();
        msgData.putString(BluetoothManagerMessenger.DATA_DEVICE_INFO_ADDRESS, device.getAddress());
        msgData.putSerializable(BluetoothManagerMessenger.DATA_DEVICE_SHUTDOWN_TYPE, shutdownType);
        msg.setData(msgData);
        sendMessageToClient(msg);
    }

    private void sendMessageToClient(Message message) {
        try {
            // Called from the service thread and from DeviceManager callbacks. If the client
            // process is gone, the RemoteException is logged and the message is lost; it is never
            // retried.
            clientMessenger.send(message);
        } catch (RemoteException ex) {
            Log.wtf(TAG, ex);
        }
    }
} // End BluetoothManagerService

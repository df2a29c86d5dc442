package com.sytelix.androidble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Registry of the known devices by address. The scan callback, the service thread and the
 * service's message thread all reach it, so every use of the map holds its lock.
 */
class DeviceManager {
    private static final String TAG = "DeviceManager";

    /**
     * A whole scan cycle of the service, 6 s on and 6 s off: a device that has given no life sign
     * for longer is gone.
     */
    private static final long LIFE_SIGN_TIMEOUT_MS = 12000;

    private final Context context;
    private final IDeviceStatusUpdater statusUpdater;
    private final HashMap<String, BLEDevice> devices = new HashMap<String, BLEDevice>();

    DeviceManager(Context context, IDeviceStatusUpdater statusUpdater) {
        this.context = context;
        this.statusUpdater = statusUpdater;
    }

    /**
     * Called for every advertisement. Devices that are not known from their advertisement are
     * ignored.
     */
    public void onDeviceDetected(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Parsed before taking the lock, so other threads are not held up while parsing.
        ScanData[] scanData = ScanResponseDataParser.parseScanData(scanRecord);
        synchronized (devices) {
            BLEDevice bleDevice = devices.get(device.getAddress());
            if (bleDevice == null) {
                if (!BLEDeviceFactory.isKnownDevice(scanData)) {
                    return;
                }
                bleDevice = BLEDeviceFactory.createDevice(context, device, scanData, statusUpdater);
                devices.put(bleDevice.getAddress(), bleDevice);
                Log.i(TAG, "new device: " + bleDevice);
                // The full info is sent once, when the device is created, and before its first
                // advertisement data.
                statusUpdater.sendFullDeviceInfoUpdate(bleDevice);
            }
            // Every advertisement reaches the device, the first one included.
            bleDevice.onAdvertisementData(rssi, scanData);
        }
    }

    /**
     * Called for the system's GATT-connected and bonded devices; a device it already holds is left
     * as it is.
     */
    public void onDeviceDetected(BluetoothDevice device) {
        synchronized (devices) {
            if (!devices.containsKey(device.getAddress()) && BLEDeviceFactory.isKnownDevice(device)) {
                BLEDevice bleDevice = BLEDeviceFactory.createDevice(context, device, statusUpdater);
                // Being reported by the system counts as its first life sign.
                bleDevice.keepAlive();
                devices.put(bleDevice.getAddress(), bleDevice);
                Log.i(TAG, "new device: " + bleDevice);
                statusUpdater.sendFullDeviceInfoUpdate(bleDevice);
            }
        }
    }

    public BLEDevice getDevice(String address) {
        synchronized (devices) {
            return devices.get(address);
        }
    }

    /**
     * The count is taken under the lock and may be stale by the time it is used.
     */
    public int connectedCount() {
        int count = 0;
        synchronized (devices) {
            for (BLEDevice device : devices.values()) {
                if (device.getConnected()) {
                    count++;
                }
            }
        }
        return count;
    }

    public void connectDevice(BLEDevice device) {
        device.connectionController().connect();
    }

    public void disconnectDevice(BLEDevice device) {
        device.connectionController().close();
    }

    public void disconnectAll() {
        synchronized (devices) {
            for (BLEDevice device : devices.values()) {
                device.connectionController().close();
            }
        }
    }

    /**
     * One service turn: runs each device's update, and drops the devices that shut down or went
     * silent.
     */
    public void updateDevices() {
        // Read once per turn, so every device is measured against the same moment.
        long currentTime = System.currentTimeMillis();
        synchronized (devices) {
            Iterator<BLEDevice> iterator = devices.values().iterator();
            while (iterator.hasNext()) {
                BLEDevice device = iterator.next();
                device.update();
                if (device.getConnected()) {
                    device.connectedUpdate();
                }
                // Connected or connecting devices are never dropped for silence. For example, with
                // a last sign at 1000 ms, the device is still kept at 13000 (12000 is not > 12000)
                // and dropped at 13001.
                boolean silent = !device.getConnected() && !device.getConnecting()
                        && currentTime - device.lastLifeSign() > LIFE_SIGN_TIMEOUT_MS;
                if (device.getShutdown() || silent) {
                    Log.i(TAG, "removing device: " + device);
                    device.connectionController().close();
                    // Removing through the iterator avoids ConcurrentModificationException on the
                    // map.
                    iterator.remove();
                    statusUpdater.sendDeviceRemoveUpdate(device);
                }
            }
        }
    }

    public void clearAllDevices() {
        synchronized (devices) {
            for (BLEDevice device : devices.values()) {
                // Each device gets a remove update before the map is emptied.
                statusUpdater.sendDeviceRemoveUpdate(device);
            }
            devices.clear();
        }
    }
}

/*
 * Serializes the operations on one device's GATT connection: the public request methods only
 * enqueue pooled GattCommand objects, updateCommandQueue starts the next one when none is in
 * flight, and the matching callback frees the slot through finishCommand. Connect has to run
 * first, because every other command fails to start while gatt is null, and the service and
 * characteristic commands also need a finished discovery to fill the services map. Results reach
 * the IBLEDevice through onConnecting, onConnected, onServicesDiscovered, onDeviceData, onRssi and
 * onDisconnected. The state is guarded by this object's monitor, which both the callers and the
 * GATT callbacks take, and close resets all of it so that a later connect starts from scratch.
 */
package com.sytelix.androidble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.HashMap;

/**
 * A device's GATT connection. Operations are queued and run one at a time: updateCommandQueue
 * starts the next one once the callback of the previous one has arrived.
 */
class DeviceGattController extends BluetoothGattCallback implements IDeviceGattController {
    private static final String TAG = "DeviceGattController";

    private final BluetoothDevice device;
    private final IBLEDevice bleDevice;
    private final Context context;

    /**
     * Commands waiting to start, in request order; each one comes from GattCommand.obtain and goes
     * back through release, whether it ran or was dropped.
     */
    private final ArrayDeque<GattCommand> commandQueue = new ArrayDeque<GattCommand>();
    /**
     * Keyed by UUID.toString(), which is lower case, so service strings passed in have to use that
     * form to be found.
     */
    private final HashMap<String, BluetoothGattService> services = new HashMap<String, BluetoothGattService>();
    /**
     * The one command in flight; null lets updateCommandQueue start the next.
     */
    private GattCommand currentCommand = null;
    /**
     * Set only by the Connect command and nulled by close; each callback compares its gatt against
     * this field to tell whether the event belongs to the current connection.
     */
    private BluetoothGatt gatt = null;
    private boolean connecting = false;
    private boolean connected = false;
    /**
     * Set by a failed connection state change and cleared only by close.
     */
    private boolean error = false;

    DeviceGattController(BluetoothDevice device, IBLEDevice bleDevice, Context context) {
        this.device = device;
        this.bleDevice = bleDevice;
        this.context = context;
    }

    /**
     * Callbacks only clear currentCommand and never start the next command, so queued work runs
     * only when this method is called again.
     */
    public synchronized void updateCommandQueue() {
        // A command that could not be started ends at once, so the next one is tried in the same turn.
        while (currentCommand == null && !commandQueue.isEmpty()) {
            currentCommand = commandQueue.poll();
            Log.v(TAG, "starting command: " + currentCommand.getCommandCode());
            // A command that fails to start is ended with its own code so that the slot frees; for
            // example, a CharacteristicRead queued before discovery finds no characteristic, is
            // released, and the loop tries the next queued command.
            if (!startCommand(currentCommand) && currentCommand != null) {
                Log.w(TAG, "command could not be started: " + currentCommand.getCommandCode());
                finishCommand(currentCommand.getCommandCode());
            }
        }
    }

    private boolean startCommand(GattCommand command) {
        GattCommandCode code = command.getCommandCode();
        // Connect is the only command that can run without a gatt; passing autoConnect false makes
        // a direct connection attempt, and this object receives the callbacks.
        if (code == GattCommandCode.Connect) {
            gatt = device.connectGatt(context, false, this);
            return gatt != null;
        }
        // Before a connect, or after close, every other command fails here and is dropped.
        if (gatt == null) {
            return false;
        }
        switch (code) {
            case DiscoverServices:
                return gatt.discoverServices();
            case CharacteristicRead: {
                BluetoothGattCharacteristic characteristic = GattHelper.getCharacteristic(services, command.getCommandData());
                // A null lookup result, as happens when discovery has not filled services yet,
                // drops the read; onCharacteristicRead ends it otherwise.
                return characteristic != null && gatt.readCharacteristic(characteristic);
            }
            case NotificationEnable:
            // Enable and disable share one path; the flag passed to setNotificationState is true
            // only for NotificationEnable.
            case NotificationDisable: {
                BluetoothGattCharacteristic characteristic = GattHelper.getCharacteristic(services, command.getCommandData());
                // Without the notify property no descriptor is written, so no callback would end the command.
                return GattHelper.setNotificationState(gatt, characteristic, code == GattCommandCode.NotificationEnable)
                        && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
            }
            case ReadRssi:
                return gatt.readRemoteRssi();
            // Any other code fails to start and is dropped by updateCommandQueue.
            default:
                return false;
        }
    }

    /**
     * Ends the command in flight if it is of the given kind, and returns it to the pool.
     */
    private void finishCommand(GattCommandCode code) {
        // The code check keeps a callback of another kind, such as a descriptor write arriving
        // while a read is in flight, from ending the wrong command; with no command in flight, the
        // call does nothing.
        if (currentCommand != null && currentCommand.getCommandCode() == code) {
            GattCommand.release(currentCommand);
            currentCommand = null;
        }
    }

    /**
     * A null service means no payload and the characteristic is ignored. The method is
     * synchronized so that the unsynchronized request methods can enqueue from any thread.
     */
    private synchronized void queueCommand(GattCommandCode code, String service, String characteristic) {
        Bundle data = null;
        if (service != null) {
            data = new Bundle();
            data.putString(GattCommand.COMMAND_DATA_SERVICE, service);
            data.putString(GattCommand.COMMAND_DATA_CHARACTERISTIC, characteristic);
        }
        commandQueue.add(GattCommand.obtain(code, data));
    }

    /**
     * This only enqueues: the connection attempt begins at the next updateCommandQueue, after
     * bleDevice has already been told that it is connecting.
     */
    @Override
    public synchronized void connect() {
        connecting = true;
        bleDevice.onConnecting(true);
        queueCommand(GattCommandCode.Connect, null, null);
    }

    @Override
    public synchronized void close() {
        // Cleared first, so the disconnection callback that disconnect() may raise is ignored.
        BluetoothGatt oldGatt = gatt;
        gatt = null;
        if (oldGatt != null) {
            oldGatt.disconnect();
            oldGatt.close();
        }
        // Queued commands are given back to the pool and never run.
        while (!commandQueue.isEmpty()) {
            GattCommand.release(commandQueue.poll());
        }
        // If the in-flight command's callback still arrives, it is ignored because gatt is null
        // now.
        GattCommand.release(currentCommand);
        currentCommand = null;
        services.clear();
        error = false;
        connected = false;
        connecting = false;
        // This is reached on every close, including the one made from a disconnection callback,
        // whether or not a connection existed.
        bleDevice.onDisconnected();
    }

    @Override
    public void discoverServices() {
        queueCommand(GattCommandCode.DiscoverServices, null, null);
    }

    @Override
    public synchronized boolean isConnecting() {
        return connecting;
    }

    @Override
    public synchronized boolean isConnected() {
        return connected;
    }

    @Override
    public synchronized boolean errorOccurred() {
        return error;
    }

    @Override
    public void readCharacteristic(String service, String characteristic) {
        queueCommand(GattCommandCode.CharacteristicRead, service, characteristic);
    }

    @Override
    public void enableNotifications(String service, String characteristic) {
        queueCommand(GattCommandCode.NotificationEnable, service, characteristic);
    }

    @Override
    public void disableNotifications(String service, String characteristic) {
        queueCommand(GattCommandCode.NotificationDisable, service, characteristic);
    }

    @Override
    public void readRssi() {
        queueCommand(GattCommandCode.ReadRssi, null, null);
    }

    @Override
    public synchronized boolean hasCharacteristic(String service, String characteristic) {
        BluetoothGattService gattService = services.get(service);
        // The characteristic string goes through BadanamuGatt.uuid, so a string that is not a UUID
        // throws instead of giving false.
        return gattService != null && gattService.getCharacteristic(BadanamuGatt.uuid(characteristic)) != null;
    }

    @Override
    public synchronized boolean hasService(String service) {
        return services.containsKey(service);
    }

    // BluetoothGattCallback; events of a connection that was closed are ignored.
    @Override
    public synchronized void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (gatt != this.gatt) {
            return;
        }
        // Any state change of this gatt ends a Connect in flight, whether it succeeded or failed.
        finishCommand(GattCommandCode.Connect);
        // A failed status sets error but leaves connecting true and gatt open; only close resets
        // them.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.e(TAG, "connection error, status " + status);
            error = true;
        } else if (newState == BluetoothProfile.STATE_CONNECTED) {
            // connected is set before onConnected, so the device already sees isConnected true
            // during that call.
            connected = true;
            connecting = false;
            bleDevice.onConnected(this);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // A clean disconnect goes through close, which nulls gatt and reports onDisconnected.
            close();
        }
    }

    @Override
    public synchronized void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (gatt != this.gatt) {
            return;
        }
        finishCommand(GattCommandCode.DiscoverServices);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // A successful discovery replaces the map as a whole; a failed one keeps the previous
            // services.
            services.clear();
            for (BluetoothGattService service : gatt.getServices()) {
                services.put(service.getUuid().toString(), service);
            }
            bleDevice.onServicesDiscovered(this);
        } else {
            Log.e(TAG, "service discovery failed, status " + status);
        }
    }

    @Override
    public synchronized void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (gatt != this.gatt) {
            return;
        }
        finishCommand(GattCommandCode.CharacteristicRead);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Read results go out the same way as notifications, keyed by the characteristic's
            // UUID string, so the receiver cannot tell the two apart.
            bleDevice.onDeviceData(characteristic.getUuid().toString(), characteristic.getValue());
        }
    }

    @Override
    public synchronized void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (gatt == this.gatt) {
            // Notifications are not commands, so the queue is left untouched.
            bleDevice.onDeviceData(characteristic.getUuid().toString(), characteristic.getValue());
        }
    }

    @Override
    public synchronized void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (gatt == this.gatt) {
            // In this class only the notification commands write descriptors, so either kind in
            // flight is ended; the status is not checked, so a failed write still frees the slot.
            finishCommand(GattCommandCode.NotificationEnable);
            finishCommand(GattCommandCode.NotificationDisable);
        }
    }

    @Override
    public synchronized void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if (gatt != this.gatt) {
            return;
        }
        finishCommand(GattCommandCode.ReadRssi);
        // The RSSI is passed on only on success; a failed read just frees the slot.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            bleDevice.onRssi(rssi);
        }
    }
}

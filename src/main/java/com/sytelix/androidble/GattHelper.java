/*
 * Helpers for GATT work: finding a characteristic from service and characteristic uuid strings,
 * given directly or read from a command's Bundle, and switching notifications on or off. Failures
 * are logged and reported as a null or false result instead of thrown.
 */
package com.sytelix.androidble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

class GattHelper {
    private static final String TAG = "GattHelper";

    /**
     * services is keyed by service uuid string, and the characteristic string becomes a UUID
     * through BadanamuGatt.uuid. Returns null when either uuid is null, the service key is absent
     * or maps to null, or the service lacks the characteristic.
     */
    public static BluetoothGattCharacteristic getCharacteristic(
            Map<String, BluetoothGattService> services,
            String serviceUuid,
            String characteristicUuid) {
        BluetoothGattCharacteristic result = null;
        BluetoothGattService service = null;

        if (serviceUuid != null && characteristicUuid != null) {
            // containsKey separates a missing key from a key mapped to null, and the two cases are
            // logged differently.
            if (services.containsKey(serviceUuid)) {
                service = services.get(serviceUuid);
            } else {
                Log.e(TAG, String.format("can't get characteristic, service with uuid '%s' missing.",
                        serviceUuid));
            }

            if (service != null) {
                result = service.getCharacteristic(BadanamuGatt.uuid(characteristicUuid));
                if (result == null) {
                    Log.e(TAG, String.format("can't get characteristic, service '%s' doesn't have characteristic '%s'.",
                            serviceUuid, characteristicUuid));
                }
            } else {
                Log.e(TAG, String.format("can't get characteristic, service with uuid '%s' is null.",
                        serviceUuid));
            }
        } else {
            Log.e(TAG, "can't get characteristic, serviceUuid or characteristicUuid is null.");
        }

        return result;
    }

    /**
     * @param services  Map of valid services
     * @param uuidData  bundle containing services & characteristic for which to get Characteristic
     * @return the characteristic, or null if it can't be found
     */
    public static BluetoothGattCharacteristic getCharacteristic(Map<String, BluetoothGattService> services,
                                                                Bundle uuidData) {
        BluetoothGattCharacteristic result = null;

        if (uuidData != null) {
            // Absent keys give null, which the three-argument overload logs and turns into a null
            // result.
            String serviceUuid = uuidData.getString(GattCommand.COMMAND_DATA_SERVICE);
            String characteristicUuid = uuidData.getString(GattCommand.COMMAND_DATA_CHARACTERISTIC);
            result = getCharacteristic(services, serviceUuid, characteristicUuid);
        } else {
            Log.e(TAG, "can't get characteristic, uuidData is null.");
        }

        return result;
    }

    /**
     * Returns true when the request was started or the characteristic has no NOTIFY property, in
     * which case nothing is called. Returns false for a null characteristic, a missing descriptor
     * or a write that did not start.
     */
    public static boolean setNotificationState(BluetoothGatt gatt,
                                               BluetoothGattCharacteristic characteristic,
                                               boolean state) {
        boolean result = true;

        if (characteristic != null) {
            int property = characteristic.getProperties();
            // The Client Characteristic Configuration descriptor uuid from the Bluetooth standard;
            // writing this descriptor tells the remote device to send or stop notifications.
            String gattUuid = "00002902-0000-1000-8000-00805f9b34fb";
            if ((property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                result = true;

                Log.w(TAG, "can't set notification state, characteristic doesn't support it.");
            } else {
                // This only changes local delivery of notifications; the descriptor write below is
                // what reaches the device.
                gatt.setCharacteristicNotification(characteristic, state);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BadanamuGatt.uuid(gattUuid));
                if (descriptor != null) {
                    descriptor.setValue(state ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    // writeDescriptor reports whether the write was started, not whether the
                    // device acknowledged it; the outcome arrives later through the GATT callback.
                    result = gatt.writeDescriptor(descriptor);
                } else {
                    // The characteristic supports notify but has no configuration descriptor.
                    // Local delivery was already changed above, yet the result is false.
                    result = false;
                    Log.e(TAG, "can't set notification state, characteristic doesn't support it.");
                }
            }
        } else {
            result = false;
            Log.e(TAG, "failed to set notification state, characteristic is null");
        }

        return result;
    }
}

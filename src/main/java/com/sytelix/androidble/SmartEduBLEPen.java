/*
 * Models a pen peripheral that estimates its distance from signal strength and, once services are
 * discovered, subscribes to three notify characteristics under service ff00. Their notifications
 * are decoded into data, battery and shutdown reports for the status updater. Notifications from
 * ff01 and ff02 go through parseAndSendOIDCharacteristic and those from ff03 through
 * parseAndSendShutdownCharacteristic, and both paths can reach the shared battery and shutdown
 * handlers. Each superclass callback runs first, so averageRssi is read only after the base class
 * has handled the event.
 */
package com.sytelix.androidble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

class SmartEduBLEPen extends BLEDevice {
    private static final String TAG = "SmartEduBLEPen";
    /**
     * Expected RSSI in dBm at one metre, the reference the distance estimate scales from.
     */
    private static final int rssiAtOneMeter = -73;

    /**
     * Stamped on each data update and incremented only when one is sent; being a byte, it wraps
     * from 127 to -128.
     */
    private byte dataSequence = 0;

    SmartEduBLEPen(Context context, BluetoothDevice bluetoothDevice, IDeviceStatusUpdater updater) {
        super(context, bluetoothDevice, updater);
    }

    public BLEDeviceType getDeviceType() {
        return BLEDeviceType.BadanamuPen;
    }

    @Override
    public void onAdvertisementData(int rssi, ScanData[] advertisementData) {
        super.onAdvertisementData(rssi, advertisementData);

        // Distance is refreshed here without notifying the updater; only onRssi sends a distance
        // update.
        distance = BLEDeviceHelper.calculateEstimatedDistance(averageRssi, rssiAtOneMeter);
    }

    @Override
    public void onDeviceData(String uuid, byte[] data) {
        super.onDeviceData(uuid, data);

        // Characteristic UUIDs are matched as exact lowercase strings, and empty notifications are
        // dropped before any parser runs.
        if (data.length > 0 && uuid.compareTo("0000ff02-0000-1000-8000-00805f9b34fb") == 0) {
            parseAndSendOIDCharacteristic(data);
        }
        if (data.length > 0 && uuid.compareTo("0000ff01-0000-1000-8000-00805f9b34fb") == 0) {
            parseAndSendOIDCharacteristic(data);
        }

        if (data.length > 0 && uuid.compareTo("0000ff03-0000-1000-8000-00805f9b34fb") == 0) {
            parseAndSendShutdownCharacteristic(data);
        }
    }

    @Override
    public void onRssi(int rssi) {
        super.onRssi(rssi);

        distance = BLEDeviceHelper.calculateEstimatedDistance(averageRssi, rssiAtOneMeter);
        statusUpdater.sendDeviceDistanceUpdate(this);
    }

    @Override
    public void onConnected(IDeviceGattController gatt) {
        super.onConnected(gatt);
    }

    @Override
    public void onServicesDiscovered(IDeviceGattController gatt) {
        super.onServicesDiscovered(gatt);
        // Each subscription depends on its characteristic being present, so a pen lacking one
        // still gets the others.
        if (gatt != null) {
            if (gatt.hasCharacteristic("0000ff00-0000-1000-8000-00805f9b34fb", "0000ff02-0000-1000-8000-00805f9b34fb")) {
                gatt.enableNotifications("0000ff00-0000-1000-8000-00805f9b34fb", "0000ff02-0000-1000-8000-00805f9b34fb");
            }
            if (gatt.hasCharacteristic("0000ff00-0000-1000-8000-00805f9b34fb", "0000ff03-0000-1000-8000-00805f9b34fb")) {
                gatt.enableNotifications("0000ff00-0000-1000-8000-00805f9b34fb", "0000ff03-0000-1000-8000-00805f9b34fb");
            }
            if (gatt.hasCharacteristic("0000ff00-0000-1000-8000-00805f9b34fb", "0000ff01-0000-1000-8000-00805f9b34fb")) {
                gatt.enableNotifications("0000ff00-0000-1000-8000-00805f9b34fb", "0000ff01-0000-1000-8000-00805f9b34fb");
            }
        }
    }

    private void parseAndSendShutdownCharacteristic(byte[] shutdownCharacteristic) {
        // A two-byte value is payload then kind: kind 0x02 makes byte 0 a battery level, kind 0x03
        // makes it a shutdown code, and other kinds are ignored. A one-byte value is a bare
        // shutdown code, and other lengths are ignored.
        if (shutdownCharacteristic.length == 2) {
            if (shutdownCharacteristic[1] == 0x02) {
                parseAndSendBatteryData(shutdownCharacteristic[0]);
            } else if (shutdownCharacteristic[1] == 0x03) {
                parseAndSendShutdownData(shutdownCharacteristic[0]);
            }
        } else if (shutdownCharacteristic.length == 1) {
            parseAndSendShutdownData(shutdownCharacteristic[0]);
        }
    }

    private void parseAndSendBatteryData(byte batteryData) {
        battery = batteryData;

        statusUpdater.sendDeviceBatteryUpdate(this);
    }

    private void parseAndSendShutdownData(byte shutdownData) {
        DeviceShutdownType shutdownType = DeviceShutdownType.Unknown;
        switch (shutdownData) {
            case 0x00:
                // no shutdown reported
                break;
            case 0x01:
                shutdownType = DeviceShutdownType.User;
                break;
            case 0x02:
                shutdownType = DeviceShutdownType.Timeout;
                break;
            case 0x03:
                shutdownType = DeviceShutdownType.Battery;
                break;
        }

        // Code 0x00 sends nothing; any nonzero code shuts the device down, and codes outside 1 to
        // 3, such as 0x07, are reported as Unknown.
        if (shutdownData != 0x00) {
            // update pen state
            onDeviceShutdown();

            statusUpdater.sendDeviceShutdownUpdate(this, shutdownType);
        }
    }

    private void parseAndSendOIDCharacteristic(byte[] dataCharacteristic) {
        DeviceDataType dataType = DeviceDataType.Unknown;
        // eight-byte packets carry a checksum
        if (dataCharacteristic.length == 8) {
            // get checksum
            byte sum = 0;
            // The eight bytes are summed with byte wraparound, and the packet is accepted only if
            // the sum is zero; bytes 1,2,3,4,5,6,0 total 21, so the last must be -21 (0xEB).
            for (int i = 0; i < dataCharacteristic.length; ++i) {
                sum += dataCharacteristic[i];
            }

            if (sum != 0) {
                Log.d(TAG, "invalid data, verification error.");
                return;
            }

            // there is a new element in the data stream
            byte dataElementType = dataCharacteristic[6];
            // Byte 6 selects the packet kind: 0x00 keeps the first six bytes and 0x01 the first
            // three. Kinds 0x02 and 0x03 route byte 5 to the battery or shutdown handler and leave
            // dataType Unknown, so no data update follows, and other values are dropped.
            if (dataElementType == 0x00) {
                // it is now an SI pen
                dataType = DeviceDataType.PenCoordinates;
                byte[] coordinateData = new byte[6];
                System.arraycopy(dataCharacteristic, 0, coordinateData, 0, 6);
                dataCharacteristic = coordinateData;
            } else if (dataElementType == 0x01) {
                // now presumed to be a BadaPen
                dataType = DeviceDataType.BadaPen;
                byte[] coordinateData = new byte[3];
                System.arraycopy(dataCharacteristic, 0, coordinateData, 0, 3);
                dataCharacteristic = coordinateData;
            } else if (dataElementType == 0x02) {
                parseAndSendBatteryData(dataCharacteristic[5]);
            } else if (dataElementType == 0x03) {
                parseAndSendShutdownData(dataCharacteristic[5]);
            }
        }
        else if (dataCharacteristic.length == 7) {
            // shows the message type, but no checksum
            byte dataElementType = dataCharacteristic[6];
            // Seven-byte packets carry only the two coordinate kinds; any other kind byte leaves
            // dataType Unknown and the packet is dropped.
            if (dataElementType == 0x00) {
                // it is now an SI pen
                dataType = DeviceDataType.PenCoordinates;
                byte[] coordinateData = new byte[6];
                System.arraycopy(dataCharacteristic, 0, coordinateData, 0, 6);
                dataCharacteristic = coordinateData;
            } else if (dataElementType == 0x01) {
                // now presumed to be a BadaPen
                dataType = DeviceDataType.BadaPen;
                byte[] coordinateData = new byte[3];
                System.arraycopy(dataCharacteristic, 0, coordinateData, 0, 3);
                dataCharacteristic = coordinateData;
            }
        }
        else if (dataCharacteristic.length == 6) {
            // SI pen
            dataType = DeviceDataType.PenCoordinates;
        }
        else {
            // Bada pen
            dataType = DeviceDataType.BadaPen;
        }

        // Six-byte packets and lengths other than 7 or 8, such as 3 or 12, arrive here with a
        // known type and are forwarded unchanged; the current dataSequence is sent before it
        // increments.
        if (dataType != DeviceDataType.Unknown) {
            statusUpdater.sendDeviceDataUpdate(this, dataType, dataCharacteristic, dataSequence++);
        }
    }
}

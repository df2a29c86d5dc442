/*
 * Tracks one reader device from its advertisements and its notification characteristic. Each
 * advertisement batch is scanned for manufacturer data. A reader advertisement refreshes the id,
 * TX power and battery, and an NFC advertisement refreshes the last tag's version, data and
 * sequence. The status updater is told when the sequence or the battery changes. After connecting,
 * notifications are enabled on the ffb0/ffb2 pair, and data arriving on ffb2 is forwarded as tag
 * data.
 */
package com.sytelix.androidble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

class DualiBLEReader extends BLEDevice {
    private static final String TAG = "DualiBLEReader";
    /**
     * Expected RSSI at one metre; the distance estimate uses it as its reference.
     */
    private static final int rssiAtOneMeter = -60;

    /**
     * Starts at -1 so the first NFC advertisement with any other sequence value is reported.
     */
    private byte scannedTagSequence = -1;
    /**
     * Only 1 maps to NfcV1; any other value, including the initial 0, reports NfcV2.
     */
    private int scannedTagVersion = 0;
    private byte[] scannedTagData = null;
    private String id = "";
    private DualiAdvertisementData lastAdvertisement = null;
    private DualiAdvertisementNfcData lastNfcAdvertisement = null;

    DualiBLEReader(Context context, BluetoothDevice device,
                   IDeviceStatusUpdater deviceStatusUpdater) {
        super(context, device, deviceStatusUpdater);
    }

    @Override
    public BLEDeviceType getDeviceType() {
        return BLEDeviceType.BadanamuReader;
    }

    @Override
    public void onAdvertisementData(int rssi, ScanData[] scanData) {
        // The distance step at the end reads averageRssi, which this class never writes itself.
        super.onAdvertisementData(rssi, scanData);

        for(int x = 0; x < scanData.length; x++) {
            ScanDataType scanDataType = scanData[x].getType();

            switch(scanDataType) {
                case ManufacturerSpecificData:
                {
                    // notify on a new tag sequence or a battery change
                    ManufacturerSpecificScanData manufacturerSpecificScanData = (ManufacturerSpecificScanData) scanData[x];
                    // Snapshot taken before parsing so the comparisons below see what this record
                    // changed. Example: with a previous sequence of 4, an NFC advertisement with
                    // sequence 5 sends one data update with the tag bytes and 5. A repeat of
                    // sequence 5 sends nothing.
                    byte previousSequence = scannedTagSequence;
                    int previousBattery = this.battery;
                    readDualiData(manufacturerSpecificScanData);
                    if(previousSequence != scannedTagSequence) {
                        DeviceDataType type = scannedTagVersion == 1 ? DeviceDataType.NfcV1 : DeviceDataType.NfcV2;
                        statusUpdater.sendDeviceDataUpdate(this, type, scannedTagData, scannedTagSequence);
                    }
                    if(previousBattery != this.battery) {
                        statusUpdater.sendDeviceBatteryUpdate(this);
                    }
                    break;
                }
            }
        }

        // Runs once per batch, after all records, even when none were manufacturer data.
        this.distance = BLEDeviceHelper.calculateEstimatedDistance(this.averageRssi, rssiAtOneMeter);
    }

    @Override
    public void onRssi(int rssi) {
        super.onRssi(rssi);
        this.distance = BLEDeviceHelper.calculateEstimatedDistance(this.averageRssi, rssiAtOneMeter);
        statusUpdater.sendDeviceDistanceUpdate(this);
    }

    @Override
    public void onDeviceData(String uuid, byte[] data) {
        super.onDeviceData(uuid, data);

        // only notify on responses from the nfc response characteristic
        if(data.length > 2 && uuid.compareTo("0000ffb2-0000-1000-8000-00805f9b34fb") == 0) {
            DeviceDataType responseType = DeviceDataType.Unknown;
            byte[] unformattedData = null;
            byte seq = 0;

            byte deviceVersion = data[0];
            // Masked so a length byte of 0x80 or more reads as 128-255, not as a negative number.
            int deviceDataLength = data[1] & 0xFF;

            // Example: [0x01,0x04,a,b,c,d,s] is 7 bytes, which is enough, so seq is s and a..d go
            // out as NfcV1. Trailing bytes after the sequence are allowed here. A complete frame
            // with any other version/length pair leaves the data null and sends nothing.
            if(data.length >= 2 + deviceDataLength + 1) {
                seq = data[2 + deviceDataLength];
                if (deviceVersion == 0x01 && deviceDataLength == 0x4) {
                    unformattedData = new byte[deviceDataLength];
                    responseType = DeviceDataType.NfcV1;
                    System.arraycopy(data, 2, unformattedData, 0, deviceDataLength);
                } else if (deviceVersion == 0x02 && deviceDataLength == 0x0C) {
                    unformattedData = new byte[deviceDataLength];
                    responseType = DeviceDataType.NfcV2;
                    System.arraycopy(data, 2, unformattedData, 0, deviceDataLength);
                }
            } else {
                // A frame too short for its declared length goes out whole as Unknown with
                // sequence 0. Example: a 5-byte frame starting 0x02,0x0C, which would need 15
                // bytes.
                unformattedData = data;
            }

            if(unformattedData != null) {
                statusUpdater.sendDeviceDataUpdate(this, responseType, unformattedData, seq);
            }
        }
    }

    @Override
    public void onConnected(IDeviceGattController gatt) {
        super.onConnected(gatt);

        // Subscribes to the characteristic that onDeviceData listens for.
        gatt.enableNotifications("0000ffb0-0000-1000-8000-00805f9b34fb", "0000ffb2-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Relies on getData being non-null, which the factory's catch-all candidate ensures. Anything
     * other than the two reader types is ignored, and each cast matches the getType value checked
     * just before it.
     */
    private void readDualiData(ManufacturerSpecificScanData data) {
        ManufacturerSpecificData msd = data.getData();
        if(msd.getType() == ManufacturerDataType.DualiAdvertisement) {
            DualiAdvertisementData advData = (DualiAdvertisementData) msd;
            this.id = advData.getDeviceId();
            // The factory creates this type only after the length and company checks pass, so the
            // TX power object is set here.
            this.txPower = advData.getTxPower().getTxPower();
            this.battery = advData.getBattery();
            this.lastAdvertisement = advData;
        } else  if(msd.getType() == ManufacturerDataType.DualiAdvertisementNfc) {
            DualiAdvertisementNfcData nfcData = (DualiAdvertisementNfcData)msd ;
            scannedTagVersion = nfcData.getNfcDataVersion();
            scannedTagSequence = nfcData.getSequence();
            scannedTagData = nfcData.getNfcData();
            this.lastNfcAdvertisement = nfcData;
        }
    }
}

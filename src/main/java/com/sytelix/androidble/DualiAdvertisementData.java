/*
 * Parses a manufacturer-specific advertisement payload into a reader's id, a 16-bit service list,
 * an advertised TX power and an optional battery byte. The factory calls compatibleWithData on a
 * no-argument prototype and then parseData, which runs the array-taking constructor. Both apply
 * the same length and company-id test, so an instance built through that path is valid. Code that
 * builds an instance directly should check dataIsValid before using the getters.
 */
package com.sytelix.androidble;

import android.util.Log;

public class DualiAdvertisementData extends ManufacturerSpecificData {
    /**
     * Compared as a string with the hex conversion of the first two payload bytes.
     */
    private static final String DUALI_COMPANY_ID = "B21D";
    private static final String TAG = "DualiAdvertisement";

    /**
     * Stays false when the payload is shorter than 13 bytes or its first two bytes don't match the
     * company id. All other fields then keep their defaults: an empty id, a null service list and
     * TX power, and battery 0.
     */
    private boolean isValid = false;
    private String deviceId = "";
    private ServiceList16 serviceList = null;
    private TxPowerScanData txPower = null;
    private byte batteryLevel = 0;

    DualiAdvertisementData() {}

    /**
     * Layout: bytes 0-1 are the company id, 2-9 the device id, 10-11 the service list, 12 the TX
     * power and 13 an optional battery byte. A 13-byte payload leaves battery at 0, a 14-byte one
     * takes byte 13, and bytes past 13 are ignored.
     */
    DualiAdvertisementData(byte[] rawAdvertisementData) {
        super(rawAdvertisementData);
        isValid = (rawAdvertisementData.length >= 13);

        if(isValid) {
            // make sure we have a valid data packet
            byte[] cidbytes = new byte[2];
            System.arraycopy(rawAdvertisementData, 0, cidbytes, 0, 2);
            String companyIdString = HexConverter.convert(cidbytes);
            isValid = DUALI_COMPANY_ID.compareTo(companyIdString) == 0;

            if(isValid) {
                Log.d(TAG, "Instantiating valid advertisement data.");
                // get device id
                byte[] deviceIdData = new byte[8];
                System.arraycopy(rawAdvertisementData, 2, deviceIdData, 0, 8);
                // Eight bytes become the hex string that DualiBLEReader stores as its id.
                deviceId = HexConverter.convert(deviceIdData);

                // generate service list
                byte[] rawServiceListData = new byte[2];
                System.arraycopy(rawAdvertisementData, 10, rawServiceListData, 0, 2);
                serviceList = new ServiceList16(rawServiceListData, false);

                // generate advertised tx power
                byte[] rawTxPowerData = new byte[1];
                rawTxPowerData[0] = rawAdvertisementData[12];
                txPower = new TxPowerScanData(rawTxPowerData);

                if(rawAdvertisementData.length > 13) {
                    // optional battery byte
                    batteryLevel = rawAdvertisementData[13];
                }
            }
        } else {
            Log.w(TAG, "Supplied data doesn't have valid length (" + rawAdvertisementData.length + ").");
        }
    }

    public boolean dataIsValid() {
        return isValid;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public ServiceList16 getServiceList() {
        return serviceList;
    }

    public TxPowerScanData getTxPower() {
        return txPower;
    }

    public byte getBattery() {
        return batteryLevel;
    }

    /**
     * A null service list or TX power prints as "null" through string concatenation.
     */
    public String toString() {
        String result = "id: " + deviceId;
        result += ", " + txPower;
        result += ", batt: " + batteryLevel;
        result += ", " + serviceList;

        return result;
    }

    @Override
    public ManufacturerSpecificData parseData(byte[] data) {
        return new DualiAdvertisementData(data);
    }

    @Override
    public ManufacturerDataType getType() {
        return ManufacturerDataType.DualiAdvertisement;
    }

    @Override
    public boolean compatibleWithData(byte[] rawData) {
        // at least 13 bytes: company id, device id, service list and tx power
        boolean result = rawData.length >= 13;

        if(result) {
            // make sure company id matches
            byte[] cidbytes = new byte[2];
            System.arraycopy(rawData, 0, cidbytes, 0, 2);
            String companyIdString = HexConverter.convert(cidbytes);
            result = DUALI_COMPANY_ID.compareTo(companyIdString) == 0;

            if(!result) {
                Log.v(TAG, "Data not compatible, company id mismatch (" + companyIdString + ").");
            }
        }else{
            Log.v(TAG, "Data not compatible, length too short (" + rawData.length + ").");
        }

        return result;
    }

}

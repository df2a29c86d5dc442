/*
 * Parses the NFC tag payload a reader advertises: a version byte, a length byte, that many tag
 * bytes and a trailing sequence byte. Only two shapes are accepted: version 1 with 4 data bytes,
 * and version 2 with 12. The total length must match exactly. The factory tests compatibleWithData
 * on a prototype before parseData builds the real instance, and DualiBLEReader reads the version,
 * data and sequence from it.
 */
package com.sytelix.androidble;

import android.util.Log;

public class DualiAdvertisementNfcData extends ManufacturerSpecificData {
    private static final String TAG = "DualiAdvertisement";

    private boolean isValid = false;
    private byte nfcDataVersion = 0;
    private byte nfcDataLength = 0;
    private byte[] nfcData = null;
    /**
     * DualiBLEReader compares this across advertisements to tell a new scan from a repeat.
     */
    private byte sequence = 0;

    DualiAdvertisementNfcData() {}

    DualiAdvertisementNfcData(byte[] rawAdvertisementData) {
        super(rawAdvertisementData);
        isValid = (rawAdvertisementData.length >= 2);
        // The header bytes are read only when both are there; a shorter array stays invalid.
        if(isValid) {
            nfcDataVersion = rawAdvertisementData[0];
            nfcDataLength = rawAdvertisementData[1];
            isValid = (nfcDataVersion == 0x01 && nfcDataLength == 0x4) ||
                    (nfcDataVersion == 0x02 && nfcDataLength == 0x0C);
        }

        if(isValid) {
            // The total must be 2 header bytes plus the data plus 1 sequence byte: 7 for version 1
            // and 15 for version 2. A 16-byte version 2 payload is rejected, not trimmed.
            if(rawAdvertisementData.length != 2 + nfcDataLength + 1) {
                isValid = false;
            }else{
                nfcData = new byte[nfcDataLength];
                System.arraycopy(rawAdvertisementData, 2, nfcData, 0, nfcDataLength);
                // The sequence sits right after the data, at index 2 + length, which is the last
                // byte.
                sequence = rawAdvertisementData[nfcDataLength + 2];
            }
        }
    }

    public boolean dataIsValid() {
        return isValid;
    }

    public byte getNfcDataVersion() {
        return nfcDataVersion;
    }

    public byte[] getNfcData() {
        return nfcData;
    }

    public byte getSequence() {
        return sequence;
    }

    @Override
    public String toString() {
        String hexDataString = HexConverter.convert(nfcData);

        return String.format(
                "Version: %d\nLength: %d\nSequence: %d\nData: %s",
                nfcDataVersion,
                nfcDataLength,
                sequence,
                hexDataString
        );
    }

    @Override
    public ManufacturerDataType getType() {
        return ManufacturerDataType.DualiAdvertisementNfc;
    }

    @Override
    public ManufacturerSpecificData parseData(byte[] data) {
        return new DualiAdvertisementNfcData(data);
    }

    @Override
    public boolean compatibleWithData(byte[] rawData) {
        boolean result = rawData.length >= 2;

        if(result) {

            // make sure nfc version and length match
           nfcDataVersion = rawData[0];
            nfcDataLength = rawData[1];
            result = (nfcDataVersion == 0x01 && nfcDataLength == 0x4) ||
                    (nfcDataVersion == 0x02 && nfcDataLength == 0x0C);
            if(result) {
                if(rawData.length != 2 + nfcDataLength + 1) {
                    result = false;
                    Log.w(TAG, "Data not compatible, length invalid (" + (2 + nfcDataLength + 1) + ").");
                }
            } else {
                Log.v(TAG, "Data not compatible, incompatible nfc version/length.");
            }
        }else{
            Log.v(TAG, "Data not compatible, length too short.");
        }

        return result;
    }
}

package com.sytelix.androidble;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

class ScanResponseDataParser {
    private static final String TAG = "ScanResponseDataParser";

    /**
     * Keyed by getValue(), so two enum entries with the same value would shadow each other.
     */
    private static HashMap<Integer, ScanDataType> scanDataTypeMap = new HashMap<Integer, ScanDataType>();
    static {
        for (ScanDataType type : ScanDataType.values()) {
            scanDataTypeMap.put(type.getValue(), type);
        }
    }

    /**
     * Walks length-type-value records. The length byte counts the type byte plus the payload. For
     * example, 02 01 06 is length 2, type 0x01 and one payload byte 0x06.
     */
    public static ScanData[] parseScanData(byte[] advertisementBytes) {
        // store the generic values
        ArrayList<GenericScanData> rawScanData = new ArrayList<GenericScanData>();
        // store the parsed values
        ArrayList<ScanData> parsedScanData = new ArrayList<ScanData>();

        // parse out scan data by type and length
        int offset = 0;
        // Parsing stops at the first zero length or truncated record. Records already read are
        // kept and later bytes are dropped.
        while (offset < advertisementBytes.length) {
            // read in the data length
            int dataLength = advertisementBytes[offset++] & 0xFF;

            // end the parsing when the length is zero or runs past the end of the data
            if ((dataLength == 0) || ((offset + dataLength) > advertisementBytes.length)) {
                // This check guarantees the type byte and all dataLength-1 payload bytes lie
                // inside the array.
                break;
            }

            // read in the data field
            byte[] rawDataBytes = new byte[dataLength - 1];

            // determine advertisement type
            ScanDataType dataType = parseScanDataType(advertisementBytes[offset++]);

            if (dataType == ScanDataType.Unknown) {
                // Logs the whole advertisement, not just this record.
                Log.w(TAG, "Unknown Data: " + HexConverter.convert(advertisementBytes));
            }

            System.arraycopy(advertisementBytes, offset, rawDataBytes, 0, dataLength - 1);
            rawScanData.add(new GenericScanData(dataType, rawDataBytes));

            // Moves past the payload only, because the type byte was already consumed above.
            offset += rawDataBytes.length;
        }

        // parse scan data
        for (int i = 0; i < rawScanData.size(); ++i) {
            ScanData scanData = ScanDataFactory.parseScanData(rawScanData.get(i));
            parsedScanData.add(scanData);

            Log.v(TAG, scanData.toString());
        }

        return parsedScanData.toArray(new ScanData[parsedScanData.size()]);
    }

    public static ScanDataType parseScanDataType(byte advertisementType) {
        // The byte is sign-extended before lookup, so 0xFF becomes -1.
        ScanDataType dataType = scanDataTypeMap.get((int)advertisementType);
        if (dataType == null) {
            dataType = ScanDataType.Unknown;
        }
        return dataType;
    }

}

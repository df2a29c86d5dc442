/*
 * Picks a parser for a manufacturer data payload by trying prototype instances in order; the first
 * compatible one builds the result.
 */
package com.sytelix.androidble;

import java.util.ArrayList;

class ManufacturerSpecificDataFactory {
    private static final String TAG = "ManufacturerSpecificDataFactory";

    /**
     * Order decides precedence: NFC data first, then reader advertisements, then the catch-all.
     * The last one accepts any bytes, so parseManufacturerData never returns null.
     */
    private static ArrayList<ManufacturerSpecificData> candidateList =
            new ArrayList<ManufacturerSpecificData>();
    static {
        candidateList.add(new DualiAdvertisementNfcData());
        candidateList.add(new DualiAdvertisementData());
        candidateList.add(new ManufacturerSpecificData());
    }
    public static ManufacturerSpecificData parseManufacturerData(byte[] rawData) {
        ManufacturerSpecificData result = null;

        for(int x = 0; x < candidateList.size(); x++) {
            ManufacturerSpecificData potentialType = candidateList.get(x);
            // The prototypes are shared by every call; compatibleWithData on the NFC prototype
            // stores header bytes in that prototype's fields.
            if(potentialType.compatibleWithData(rawData)){
                result = potentialType.parseData(rawData);
                break;
            }
        }

        return result;
    }
}

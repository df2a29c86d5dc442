/*
 * Holds the shortened local name from an advertising record, decoding the whole payload as
 * US-ASCII in the constructor.
 */
package com.sytelix.androidble;

import java.io.UnsupportedEncodingException;

class ShortNameScanData extends ScanData {
    private final String shortName;

    ShortNameScanData(byte[] genericDataBytes) {
        super(genericDataBytes);

        String parsedName = null;
        try {
            parsedName = new String(rawData, "US-ASCII");
        }
        catch(UnsupportedEncodingException ex) {
            parsedName = new String(rawData);
        }
        shortName = parsedName;
    }

    public String getName() {
        return shortName;
    }

    @Override
    public ScanDataType getType() {
        return ScanDataType.ShortLocalName;
    }

    @Override
    public String toString() {
        // The label does not mark the name as shortened; only getType tells it apart.
        return "Name: " + shortName;
    }
}

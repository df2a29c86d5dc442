/*
 * Decodes the local name advertising record as US-ASCII text, which getName and toString expose.
 */
package com.sytelix.androidble;

import java.io.UnsupportedEncodingException;

class NameScanData extends ScanData {
    private final String fullName;
    NameScanData(byte[] genericDataBytes) {
        super(genericDataBytes);
        String localName = null;
        try {
            // Every Java platform must support US-ASCII, so the default-charset fallback exists
            // only to satisfy the checked exception.
            localName = new String(rawData, "US-ASCII");
        } catch (UnsupportedEncodingException ex) {
            // fall back to the default charset
            localName = new String(rawData);
        }
        // Assigned once, after the try, so the final field is set on both paths.
        fullName = localName;
    }

    public String getName() {
        return fullName;
    }

    public ScanDataType getType() {
        return ScanDataType.FullLocalName;
    }

    public String toString() {
        return "Name: " + fullName;
    }
}

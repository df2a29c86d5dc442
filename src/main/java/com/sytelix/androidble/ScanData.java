package com.sytelix.androidble;

/**
 * One parsed advertisement record; subclasses read their fields from rawData.
 */
public abstract class ScanData {
    /**
     * Stored as passed, not copied. Subclasses read their fields straight from it.
     */
    protected final byte[] rawData;

    ScanData(byte[] genericDataBytes) {
        rawData = genericDataBytes;
    }

    public abstract ScanDataType getType();

    public String toString() {
        // A null rawData prints as an empty hex string.
        return getType().toString() + ": " + HexConverter.convert(rawData);
    }
}

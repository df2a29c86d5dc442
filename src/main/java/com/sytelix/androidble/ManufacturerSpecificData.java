/*
 * Base class for manufacturer data parsing and also the catch-all result. compatibleWithData
 * accepts any bytes and parseData wraps them unchanged. The factory lists this type last, so every
 * payload finds a match.
 */
package com.sytelix.androidble;

class ManufacturerSpecificData {
    /**
     * Stored as given by the one-argument constructor; getRawBytes returns the same array.
     */
    protected byte[] data = null;

    ManufacturerSpecificData() {
    }

    ManufacturerSpecificData(byte[] scanData) {
        data = scanData;
    }

    public byte[] getRawBytes() {
        return data;
    }

    public ManufacturerSpecificData parseData(byte[] data) {
        return new ManufacturerSpecificData(data);
    }

    public boolean compatibleWithData(byte[] data) {
        return true;
    }

    public ManufacturerDataType getType() {
        return ManufacturerDataType.Unknown;
    }

    public String toString() {
        String rawDataString = HexConverter.convert(data);
        return "Unknown Manufacturer Data: " + rawDataString;
    }
}

/*
 * Pairs a scan record type with its raw bytes; toString prints the type followed by the bytes in
 * hex.
 */
package com.sytelix.androidble;

public class GenericScanData {
    final ScanDataType type;
    final byte[] data;

    public String toString() {
        String result = type.toString() + ": ";
        result += HexConverter.convert(data);

        return result;
    }

    GenericScanData(ScanDataType type, byte[] data) {
        this.type = type;
        // The array is stored as given, and getBytes returns that same array.
        this.data = data;
    }

    public ScanDataType getType() {
        return type;
    }

    public byte[] getBytes() {
        return data;
    }
}

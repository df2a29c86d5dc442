package com.sytelix.androidble;

/**
 * This class is a placeholder for otherwise unhandled scan data.
 */
public class RawScanData extends ScanData {

    /**
     * Keeps the payload bytes unparsed so that types the factory does not decode still reach
     * callers.
     */
    public RawScanData(byte[] genericDataBytes) {
        super(genericDataBytes);
    }

    @Override
    public ScanDataType getType() {
        return ScanDataType.Unknown;
    }
}

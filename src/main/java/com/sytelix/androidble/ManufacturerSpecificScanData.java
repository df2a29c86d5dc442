/*
 * Wraps a manufacturer-specific advertising record. On construction its bytes go to the factory,
 * and getData returns the parsed form that DualiBLEReader inspects.
 */
package com.sytelix.androidble;

public class ManufacturerSpecificScanData extends ScanData {

    private ManufacturerSpecificData parsedData = null;

    ManufacturerSpecificScanData(byte[] genericDataBytes) {
        super(genericDataBytes);
        // rawData is set by the superclass constructor, so parsing must come after super.
        parsedData =
                ManufacturerSpecificDataFactory.parseManufacturerData(rawData);
    }

    public ManufacturerSpecificData getData() {
        return parsedData;
    }

    public ScanDataType getType() {
        return ScanDataType.ManufacturerSpecificData;
    }

    public String toString() {
        String result = "";
        if(parsedData != null) {
            result = parsedData.toString();
        }else{
            // Not reached for data built by the factory, which never returns null.
            result = super.toString();
        }
        return result;
    }
}

package com.sytelix.androidble;

/**
 * Advertising data types found in BLE scan responses.
 */

public enum ScanDataType {
    /**
     * Unknown also stands in for any type byte that has no entry here.
     */
    Unknown(0x00, "Unknown"),
    Flags(0x01, "Flags"), // LE discoverability flags
    IncompleteServiceList16(0x02, "Incomplete Services List (16)"), // Device has additional services above what can be sent
    CompleteServiceList16(0x03, "Complete Services List (16)"),
    IncompleteServiceList32(0x04, "Incomplete Services List (32)"), // Device has additional services above what can be sent
    CompleteServiceList32(0x05, "Complete Services List (32)"),
    IncompleteServiceList128(0x06, "Incomplte Services List (128)"), // Device has additional services above what can be sent
    CompleteServiceList128(0x07, "Complete Services List (128)"),
    ShortLocalName(0x08, "Short Local Name"), // Shortened local name of the device
    FullLocalName(0x09, "Full Local Name"), // Full local name of the device
    TxPowerLevel(0x0A, "Tx Power"), // Transmit power level in dBm
    /**
     * The parser casts the type byte to int with sign extension, so 0xFF arrives as -1. Storing -1
     * is what lets manufacturer data match; any other value of 0x80 or above can never match.
     */
    ManufacturerSpecificData(-1, "Manufacturer Data"); // 0xFF, read as a signed byte

    private final int value;
    private final String name;

    ScanDataType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public String toString() {
        return name;
    }

    public int getValue() { return value; }
}

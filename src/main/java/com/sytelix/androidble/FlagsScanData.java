/*
 * Decodes the advertising Flags record from its first byte and exposes each bit as a named
 * constant that isFlagSet tests. toString lists the set flags joined by "|".
 */
package com.sytelix.androidble;

class FlagsScanData extends ScanData {

    public static final int LeLimitedDiscoverableMode = 0x01;
    public static final int LeGeneralDiscoverableMode = 0x02;
    public static final int BREDRNotSupported = 0x04;
    public static final int SimultaneousLEBREDRController = 0x08;
    public static final int SimultaneousLEBREDRHost = 0x10;

    private int flags = 0;

    public FlagsScanData(byte[] genericDataBytes) {
        super(genericDataBytes);
        // Needs at least one byte; any further bytes are ignored. The byte is sign-extended, which
        // leaves the five low bits the constants use unchanged.
        this.flags = rawData[0];
    }

    public boolean isFlagSet(int flag) {
        // True only when every bit of the argument is set, so a combined mask such as 0x06 needs
        // both bits.
        return (flags & flag) == flag;
    }

    public ScanDataType getType() {
        return ScanDataType.Flags;
    }

    /**
     * Example: flags 0x06 give "Flags: LeGeneralDiscoverableMode|BREDRNotSupported", and with no
     * flags set only the prefix remains. setFlags only decides whether a separator goes first.
     */
    public String toString() {
        String result = "Flags: ";
        int setFlags = 0;
        if(isFlagSet(LeLimitedDiscoverableMode)) {
            result += (setFlags > 0 ? "|" : "") + "LeLimitedDiscoverableMode";
            setFlags++;
        }
        if(isFlagSet(LeGeneralDiscoverableMode)) {
            result += (setFlags > 0 ? "|" : "") + "LeGeneralDiscoverableMode";
            setFlags++;
        }
        if(isFlagSet(BREDRNotSupported)) {
            result += (setFlags > 0 ? "|" : "") + "BREDRNotSupported";
            setFlags++;
        }
        if(isFlagSet(SimultaneousLEBREDRController)) {
            result += (setFlags > 0 ? "|" : "") + "SimultaneousLEBREDRController";
            setFlags++;
        }
        if(isFlagSet(SimultaneousLEBREDRHost)) {
            result += (setFlags > 0 ? "|" : "") + "SimultaneousLEBREDRHost";
            setFlags++;
        }

        return result;
    }

}

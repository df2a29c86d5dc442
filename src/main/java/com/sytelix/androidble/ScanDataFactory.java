/*
 * Turns one generic advertising record into its typed ScanData subclass by switching on the
 * record's type and passing the record's payload bytes to the matching constructor. Any type
 * without a dedicated parser ends in RawScanData, including both 128-bit service lists, the 32-bit
 * lists and Unknown, so a result is always produced.
 */
package com.sytelix.androidble;

class ScanDataFactory {
    public static ScanData parseScanData(GenericScanData genericScanData) {
        ScanData scanData = null;

        switch (genericScanData.getType()) {
            case Flags:
                scanData = new FlagsScanData(genericScanData.getBytes());
                break;
            // Incomplete and complete 16-bit lists share one parser; the boolean only decides
            // which list type the result reports.
            case IncompleteServiceList16: {
                scanData = new ServiceList16(genericScanData.getBytes(), false);
                break;
            }
            case CompleteServiceList16: {
                scanData = new ServiceList16(genericScanData.getBytes(), true);
                break;
            }
            // 128-bit lists are kept as raw bytes rather than decoded into UUID strings.
            case IncompleteServiceList128: {
                scanData = new RawScanData(genericScanData.getBytes());
                break;
            }
            case CompleteServiceList128: {
                scanData = new RawScanData(genericScanData.getBytes());
                break;
            }
            case ShortLocalName:
                scanData = new ShortNameScanData(genericScanData.getBytes());
                break;
            case FullLocalName:
                scanData = new NameScanData(genericScanData.getBytes());
                break;
            case TxPowerLevel:
                scanData = new TxPowerScanData(genericScanData.getBytes());
                break;
            case ManufacturerSpecificData: {
                scanData = new ManufacturerSpecificScanData(genericScanData.getBytes());
                break;
            }
            default:
                // raw storage for unhandled scan data types
                scanData = new RawScanData(genericScanData.getBytes());
                break;
        }

        return scanData;
    }
}

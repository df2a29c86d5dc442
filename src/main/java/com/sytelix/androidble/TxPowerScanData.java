package com.sytelix.androidble;

/**
 * Holds the advertised transmit power level as a signed dBm value.
 */
public class TxPowerScanData extends ScanData {
    private byte txPower;

    public TxPowerScanData(byte[] genericDataBytes) {
        super(genericDataBytes);

        // An empty payload leaves txPower at 0.
        if (rawData != null && rawData.length > 0) {
            txPower = rawData[0];
        }
    }

    /**
     * Determine a signal's path loss.
     * @param receivedSignalLevel The RSSI of the signal received.
     * @return the transmit power minus the received signal level
     */
    public int getPathLoss(int receivedSignalLevel) {
        // For example, txPower -59 with RSSI -80 gives a path loss of 21.
        return txPower - receivedSignalLevel;
    }

    public int getTxPower() {
        return txPower;
    }

    @Override
    public ScanDataType getType() {
        return ScanDataType.TxPowerLevel;
    }
}

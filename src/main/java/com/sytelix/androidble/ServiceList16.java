/*
 * Decodes a 16-bit service UUID list from an advertising payload into full lowercase UUID strings,
 * which hasService and getServices then expose.
 */
package com.sytelix.androidble;

import java.util.ArrayList;

class ServiceList16 extends ScanData {
    private final ArrayList<String> services = new ArrayList<String>();
    private final boolean isComplete;
    private final ScanDataType dataType;

    public ServiceList16(byte[] genericDataBytes, boolean isComplete) {
        super(genericDataBytes);

        this.isComplete = isComplete;
        // Each UUID takes two bytes, and an odd trailing byte is ignored, so a 5-byte payload
        // yields two services.
        int serviceCount = rawData.length / 2;
        for (int i = 0; i < serviceCount; ++i) {
            byte[] uuidBytes = new byte[2];
            int dataOffset = i * 2;
            // Bytes arrive low-order first and are swapped here, so payload 0x0F 0x18 becomes 0x18
            // 0x0F before hex conversion.
            uuidBytes[1] = rawData[dataOffset + 0];
            uuidBytes[0] = rawData[dataOffset + 1];
            String service16 = HexConverter.convert(uuidBytes);
            // The 16-bit value is set into the Bluetooth base UUID and lowercased, so 180F becomes
            // 0000180f-0000-1000-8000-00805f9b34fb.
            String service = String.format("0000%s-0000-1000-8000-00805f9b34fb", service16.toLowerCase());
            services.add(service);
        }

        if (isComplete) {
            dataType = ScanDataType.CompleteServiceList16;
        } else {
            dataType = ScanDataType.IncompleteServiceList16;
        }
    }

    /**
     * Matching is exact string equality, so callers must pass the full lowercase 128-bit form.
     */
    boolean hasService(String serviceUUID) {
        return services.contains(serviceUUID);
    }

    public String[] getServices() {
        return services.toArray(new String[services.size()]);
    }

    @Override
    public ScanDataType getType() {
        return dataType;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append(getType().toString() + ":");
        for (int i = 0; i < services.size(); ++i) {
            String uuid = services.get(i);
            result.append(" " + BadanamuGatt.lookup(uuid));
        }

        return result.toString();
    }
}

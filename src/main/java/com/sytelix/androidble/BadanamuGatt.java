/*
 * Maps the GATT UUID strings of the devices' services, characteristics and descriptor to readable
 * names for log output, and turns UUID strings into UUID objects. The map is filled once when the
 * class loads and is only read afterwards. lookup matches the exact string, so an unknown UUID, or
 * a known one in upper case, is logged as itself.
 */
package com.sytelix.androidble;

import java.util.HashMap;
import java.util.UUID;

/**
 * GATT UUIDs of the devices, with readable names for logs.
 */
class BadanamuGatt {
    private static final HashMap<String, String> names = new HashMap<String, String>();
    static {
        names.put("0000180f-0000-1000-8000-00805f9b34fb", "Battery Service");
        names.put("00002a19-0000-1000-8000-00805f9b34fb", "Battery Level");
        names.put("0000ff00-0000-1000-8000-00805f9b34fb", "Pen Service");
        names.put("0000ff01-0000-1000-8000-00805f9b34fb", "Pen Data");
        names.put("0000ff02-0000-1000-8000-00805f9b34fb", "Pen OID Data");
        names.put("0000ff03-0000-1000-8000-00805f9b34fb", "Pen Status");
        names.put("0000ffb0-0000-1000-8000-00805f9b34fb", "Reader Service");
        names.put("0000ffb2-0000-1000-8000-00805f9b34fb", "Reader NFC Response");
        names.put("00002902-0000-1000-8000-00805f9b34fb", "Client Characteristic Configuration");
    }

    /**
     * UUID.fromString throws IllegalArgumentException on a string that is not in UUID form, so
     * callers get an exception rather than null.
     */
    public static UUID uuid(String uuid) {
        return UUID.fromString(uuid);
    }

    /**
     * Returns the readable name of a known UUID, or the UUID itself.
     */
    public static String lookup(String uuid) {
        String name = names.get(uuid);
        return name != null ? name : uuid;
    }
}

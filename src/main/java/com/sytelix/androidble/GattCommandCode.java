/*
 * Kinds of GATT operation a GattCommand can carry, each with a readable label that toString
 * returns; name() still gives the constant's identifier.
 */
package com.sytelix.androidble;

enum GattCommandCode {
    Connect("Connect"), DiscoverServices("Discover Services"), CharacteristicRead("Read Characteristic"),
    CharacteristicWrite("Write Characteristic"), NotificationEnable("Enable Notification"),
    NotificationDisable("Disable Notification"), ReadRssi("Read Rssi");

    private final String name;

    GattCommandCode(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}

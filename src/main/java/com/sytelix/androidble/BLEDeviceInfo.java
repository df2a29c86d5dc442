/*
 * Snapshot of a device's address, type, battery, distance and connection state, defaulting to
 * battery -1, distance -1.0, Unknown type and not connected.
 */
package com.sytelix.androidble;

public class BLEDeviceInfo {

    private final String address;
    private BLEDeviceType type;
    private int battery;
    private boolean connected;
    /**
     * The constructor never sets it, so it starts at Java's default of false.
     */
    private boolean connecting;
    private float distance;
    
    BLEDeviceInfo (String addressIn) {
        address = addressIn;
        
        //defaults
        battery = -1;
        distance = -1.0f;
        connected = false;
        type = BLEDeviceType.Unknown;
        
    }
    
    public String getAddress () {
        return address;
    }
    
    public BLEDeviceType getType() {
        return type;
    }
    
    public float getDistance() {
        return distance;
    }
    
    public boolean isConnected(){
        return connected;
    }
    
    public boolean isConnecting(){
        return connecting;
    }
    
}

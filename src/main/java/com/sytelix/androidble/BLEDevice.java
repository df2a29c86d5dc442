/*
 * Generic BLE device state built from advertisements and GATT callbacks: address, names,
 * advertised service UUIDs, flags, a running RSSI average, battery and connection status. Each
 * advertisement refreshes the life sign, feeds the RSSI ring buffer and merges the parsed scan
 * records. update() advances the DeviceGattController command queue, and connectedUpdate() polls
 * RSSI and battery at most every two seconds; neither does anything until it is called.
 * Connection, connecting and battery changes go to statusUpdater only when the value changes,
 * while onConnected always sends a type update.
 */
package com.sytelix.androidble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

class BLEDevice implements IBLEDevice {	
	
	private static final String TAG = "BLEDevice";
	
    protected DeviceGattController connectionController = null;

    /**
     * Becomes true once any complete service list record is seen, and nothing in this class resets
     * it.
     */
    protected boolean serviceListIsComplete = false;
    protected ArrayList<String> serviceList = new ArrayList<String>();
    
    protected String address = "";
    protected String fullName = "";
    protected String shortName = "";
    protected FlagsScanData flags = null;
    protected float distance = -1.0f;
    protected int txPower = 0;
    /**
     * Holds -1 until a value of the characteristic read in connectedUpdate arrives through
     * onDeviceData.
     */
    protected int battery = -1;
    private boolean connected = false;
    private boolean connecting = false;
    private boolean shutdown = false;
    
    
    
    protected double averageRssi = 0.0;
    private long lastLifeSignMS = 0;
    private long lastConnectedUpdate = 0;
    
    /**
     * Ring buffer of the last 10 RSSI readings; rssiWrite is the next slot to overwrite and
     * rssiCount is the number of filled slots, capped at 10.
     */
    int[] rssiBuffer = new int[10];
    int rssiWrite = 0;
    int rssiCount = 0;
    
    protected final IDeviceStatusUpdater statusUpdater;
    
    BLEDevice(Context context, BluetoothDevice device, IDeviceStatusUpdater statusUpdater) {
    	address = device.getAddress();
    	this.statusUpdater = statusUpdater;
    	connectionController = new DeviceGattController(device, this, context);
    	shutdown = false;
    }
    
    public void update() {
    	if (connectionController != null) {
    		connectionController.updateCommandQueue();
    		// After an error the connection is closed but connectionController stays set, so later
    		// update calls keep driving the same controller.
    		if (connectionController.errorOccurred()) {
    			Log.w(TAG, "Resetting gatt because error occurred.");
    			connectionController.close();
    		}
    	}
    }
    
    public void connectedUpdate() {
    	
    	if (connectionController != null) {
        	long currentTime = System.currentTimeMillis();
        	// Throttles polling to once per 2000 ms; onConnected resets the timer, so the first
        	// poll comes about two seconds after connecting.
        	if (currentTime - lastConnectedUpdate >= 2000) {
        		connectionController.readRssi();
        		// The battery characteristic is read only when the controller reports having it;
        		// otherwise only RSSI is polled.
        		if (connectionController.hasCharacteristic("0000180f-0000-1000-8000-00805f9b34fb", "00002a19-0000-1000-8000-00805f9b34fb"))
    		        connectionController.readCharacteristic("0000180f-0000-1000-8000-00805f9b34fb", "00002a19-0000-1000-8000-00805f9b34fb");
        		lastConnectedUpdate = currentTime;
        	}
    	}
    }
    
    protected void calculateAverageRssi(int rssi) {
    	rssiBuffer[rssiWrite] = rssi;
    	rssiWrite = (rssiWrite + 1) % 10;
    	if (rssiCount < 10) rssiCount++;
    	int rssiAccumulation = 0;
		// Averages the first rssiCount slots, which until the buffer fills are exactly the
		// readings written so far. Example: readings -50, -60 and -70 give rssiCount 3, a sum of
		// -180 and averageRssi -60.0; from the eleventh reading on, the oldest slot is
		// overwritten.
		for (int i = 0; i < rssiCount; i++) {
			rssiAccumulation += rssiBuffer[i];
		}
		averageRssi = ((double) rssiAccumulation) / rssiCount;
    }
    
    protected void parseDefaultScanData(ScanData[] scanData) {
		for (int i = 0; i < scanData.length; i++) {
			switch (scanData[i].getType()) {
				case Flags:
					// Only the latest flags record is kept.
					flags = (FlagsScanData) scanData[i];
					break;
				// Falls through, so a complete list is merged exactly like an incomplete one after
				// being marked complete.
				case CompleteServiceList16:
					serviceListIsComplete = true;
				case IncompleteServiceList16:
					ServiceList16 serviceData = (ServiceList16) scanData[i];
					String[] services = serviceData.getServices();
					for (int si = 0; si < services.length; si++) {
					    // Services from successive advertisements accumulate without duplicates;
					    // nothing in this class removes them.
					    if (!serviceList.contains(services[si]))
						    serviceList.add(services[si]);
					}
					break;
				case CompleteServiceList128:
					serviceListIsComplete = true;
				case IncompleteServiceList128:
					throw new UnsupportedOperationException("not yet implemented");
					
				case ShortLocalName:
					ShortNameScanData nameData = (ShortNameScanData) scanData[i];
					shortName = nameData.getName();
					break;
				case FullLocalName:
					NameScanData nameData2 = (NameScanData) scanData[i];
					fullName = nameData2.getName();
					break;
				case TxPowerLevel:
					TxPowerScanData txPowerData = (TxPowerScanData) scanData[i];
					txPower = txPowerData.getTxPower();
				default:
					break;
			}
		}
    }
    
    public void keepAlive() {
    	lastLifeSignMS = System.currentTimeMillis();
    }
    
    public void onDeviceShutdown() {
    	shutdown = true;
    }
    
    public String getAddress() {
        return address;
    }

    public long lastLifeSign() {
        return lastLifeSignMS;
    }

    public BLEDeviceType getDeviceType() {
        return BLEDeviceType.Unknown;
    }
    
    public int getBattery() {
    	return battery;
    }
    
    /**
     * Returns the estimated distance in meters.
     */
    public float getEstimatedDistance() {
        return distance;
    }
    
    public boolean getConnected() {
    	return connected;
    }
    
    public boolean getConnecting() {
    	return connecting;
    }
    
    public boolean getShutdown() {
    	return shutdown;
    }

    public boolean hasService(String uuid) {
        return serviceList.contains(uuid);
    }

    public IDeviceGattController connectionController() {
        return connectionController;
    }
    
    @Override
    public String toString() {
    	return (getDeviceType() + ": " + address);
    }

    @Override
    public void onDeviceData(String uuid, byte[] data) {
    	// uuidName and dataString serve only the debug log.
    	String uuidName = BadanamuGatt.lookup(uuid);
    	String dataString = HexConverter.convert(data);
		Log.d(TAG, String.format("data updated '%s' '%s'", uuidName, dataString));
		// Battery is taken as a signed byte, so values above 127 become negative.
		if (data.length >= 1 && uuid.compareTo("00002a19-0000-1000-8000-00805f9b34fb") == 0) {
			int oldBattery = battery;
			battery = data[0];
			// Only a changed value is reported, so repeated reads of the same level send nothing.
			if (battery != oldBattery) {
				statusUpdater.sendDeviceBatteryUpdate(this);
			}
		}
		
    }

    @Override
    public void onAdvertisementData(int rssi, ScanData[] scanData) {
    	keepAlive();
        onRssi(rssi);
        parseDefaultScanData(scanData);
    }
    
    @Override
    public void onConnected(IDeviceGattController connectionController) {
    	lastConnectedUpdate = System.currentTimeMillis();
    	if (!this.connected) {
    		Log.i(TAG, address + " connected");
    		this.connected = true;
    		statusUpdater.sendDeviceConnectedUpdate(this);
    	}
    	if (connecting) {
    		connecting = false;
    		statusUpdater.sendDeviceConnectingUpdate(this);
    	}
    	// The type update and service discovery happen on every onConnected call, even when the
    	// device was already marked connected.
    	statusUpdater.sendDeviceTypeUpdate(this);
    	connectionController.discoverServices();
    }
    
    @Override
    public void onDisconnected() {
    	// A pending connecting state is cleared first, so listeners see connecting end before they
    	// see connected turn false.
    	if (connecting) {
    		connecting = false;
    		statusUpdater.sendDeviceConnectingUpdate(this);
    	}
    	if (this.connected) {
    		Log.i(TAG, address + " disconnected");
    		this.connected = false;
    		statusUpdater.sendDeviceConnectedUpdate(this);
    	}
    }
    
    @Override
    public void onConnecting(boolean connecting) {
    	// Reports only transitions; repeating the current state sends nothing.
    	boolean hasChanged = this.connecting != connecting;
    	this.connecting = connecting;
    	if (hasChanged) statusUpdater.sendDeviceConnectingUpdate(this);
    }
    
    @Override
    public void onServicesDiscovered(IDeviceGattController connectionController) {
    }
    
    @Override
    public void onRssi(int rssi) {
    	calculateAverageRssi(rssi);
    }
    
} // end of class

/*
 * Handles messages on both ends of the Messenger link between BluetoothAPI and
 * BluetoothManagerService, with its role fixed by the constructor used. A service-side instance
 * turns command messages into calls on the service. A client-side instance unpacks callback
 * messages from their Bundle and calls the matching IAndroidBLECallback method. Each constructor
 * sets the other field to null, and handleMessage picks its branch by which field is set. The
 * message codes and Bundle keys declared here are the shared contract with the code that builds
 * the messages.
 */
package com.sytelix.androidble;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

class BluetoothManagerMessenger extends Handler {
	final BluetoothManagerService service;
	final IAndroidBLECallback client;
	
	/**
	 * Command codes, sent by BluetoothAPI and handled by the service-side branch.
	 */
	static final int MSG_SET_MULTIMODE = 1;
	static final int MSG_SET_SINGLEMODE = 2;
	static final int MSG_CONNECT_DEVICE = 3;
	static final int MSG_DISCONNECT_DEVICE = 4;
	
	
	
	/**
	 * Callback codes for the client-side branch; a code from the other range falls to that
	 * branch's default case.
	 */
	static final int MSG_DEVICE_INFO_UPDATE = 101;
	static final int MSG_DEVICE_DATA_UPDATE = 102;
	static final int MSG_DEVICE_REMOVE = 103;
	static final int MSG_MULTIMODE_STATUS = 104;
	static final int MSG_DEVICE_SHUTDOWN = 105;
	
	/**
	 * A sender and this handler must use the same key strings; a key the handler doesn't find is
	 * treated as absent data, not as an error.
	 */
	static final String DATA_DEVICE_INFO_ADDRESS = "BLE_DEVICE_ADDRESS";
	static final String DATA_DEVICE_INFO_TYPE = "BLE_DEVICE_TYPE";
	static final String DATA_DEVICE_INFO_BATTERY = "BLE_DEVICE_BATTERY";
	static final String DATA_DEVICE_INFO_DISTANCE = "BLE_DEVICE_DISTANCE";
	static final String DATA_DEVICE_INFO_CONNECTED = "BLE_DEVICE_CONNECTED";
	static final String DATA_DEVICE_INFO_CONNECTING = "BLE_DEVICE_INFO_CONNECTING";
	
	static final String DATA_DEVICE_SHUTDOWN_TYPE = "BLE_DEVICE_SHUTDOWN_TYPE";
	
	static final String DATA_DEVICE_DATA_TYPE = "DEVICE_DATA_TYPE";
	static final String DATA_DEVICE_DATA_BYTES = "DEVICE_DATA_BYTES";
	static final String DATA_DEVICE_DATA_SEQ = "DEVICE_DATA_SEQ";
	
	static final String DATA_MULTIMODE_STATUS = "BLE_MULTIMODE_STATUS";
	
	private final static String TAG = "BluetoothManagerMessenger";
	
	/**
	 * Service-side role: only the command codes are acted on.
	 */
	BluetoothManagerMessenger(BluetoothManagerService service, Looper looper) {
		super(looper);
		
		this.service = service;
		this.client = null;
		
	}
	
	/**
	 * Client-side role: only the callback codes are acted on.
	 */
	BluetoothManagerMessenger(IAndroidBLECallback client, Looper looper) {
		super(looper);
		this.client = client;
		this.service = null;
	}
	
	@Override
	public void handleMessage(Message msg) {

    	// service is checked first, so an instance with both fields set would act only as the
    	// service side.
    	if (this.service != null) {
    		switch (msg.what) {
	    		case MSG_SET_MULTIMODE:
	    			this.service.setMultiMode(true);
	    			break;
	    			
	    		case MSG_SET_SINGLEMODE:
	    			this.service.setMultiMode(false);
	    			break;
	    			
	    		case MSG_CONNECT_DEVICE:

	    			// With no Bundle the service gets an empty string. With a Bundle that lacks
	    			// the key, getString returns null, so the service may receive either value.
	    			String connectAddress = "";
					Bundle connectDeviceBundle = msg.peekData();
					
					if(connectDeviceBundle != null) {
						connectAddress = connectDeviceBundle.getString(DATA_DEVICE_INFO_ADDRESS);	
					}
					
					
	    			this.service.connectDevice(connectAddress);
	    			break;
	    			
	    		case MSG_DISCONNECT_DEVICE:
	    			// Same defaulting as the connect case: an empty string with no Bundle, null
	    			// when the key is missing.
	    			String disconnectAddress = "";
	    			Bundle disconnectDeviceBundle = msg.peekData();
					
					if(disconnectDeviceBundle != null) {
						disconnectAddress = disconnectDeviceBundle.getString(DATA_DEVICE_INFO_ADDRESS);
						
					}
					
	    			this.service.disconnectDevice(disconnectAddress);
	    			break;
	    			
    			// Unknown codes go to the base Handler, whose handleMessage does nothing.
    			default:
    				super.handleMessage(msg);
	    		
    		}
    	} else if (this.client != null) {
    		switch(msg.what) {
	    		case MSG_DEVICE_DATA_UPDATE:
	    		{
	    			// No key checks here: missing entries arrive as null, and a missing sequence
	    			// number arrives as 0.
	    			Bundle bundle = msg.peekData();
		    		
		    		if (bundle != null) {
		    			String deviceAddress = bundle.getString(DATA_DEVICE_INFO_ADDRESS);
		    			// The type must have been stored as a Serializable for this cast to
		    			// succeed.
		    			DeviceDataType dataType = (DeviceDataType) bundle.getSerializable(DATA_DEVICE_DATA_TYPE);
		    			byte[] data = bundle.getByteArray(DATA_DEVICE_DATA_BYTES);
		    			byte sequenceNumber = bundle.getByte(DATA_DEVICE_DATA_SEQ);
		    			
		    			this.client.onDeviceData(deviceAddress, dataType, data, sequenceNumber);
		    			
		    		}
		    		
	    			break;
	    		}
	    		
    			case MSG_DEVICE_INFO_UPDATE:
    			{
		    		//Handle the case where we're in client mode and received information about a device.
		    		Bundle bundle = msg.peekData();
		    		
		    		if (bundle != null) {
		    			//check for all the possible values in the bundle and pass them on to the client.
		    			String deviceAddress = "";
		    			boolean hasDeviceAddress = bundle.containsKey(DATA_DEVICE_INFO_ADDRESS);
		    			if (hasDeviceAddress) {
		    				deviceAddress = bundle.getString(DATA_DEVICE_INFO_ADDRESS);
		    			}
		    			
		    			// The defaults Unknown, -1, -1.0f and false are placeholders only: each
		    			// value reaches the client only when its key was present.
		    			BLEDeviceType deviceType = BLEDeviceType.Unknown;
		    			boolean hasDeviceType = bundle.containsKey(DATA_DEVICE_INFO_TYPE);
		    			if (hasDeviceType) {
		    				// Read with the untyped get and cast, so the sender may store the enum
		    				// in any form that get returns as a BLEDeviceType.
		    				deviceType = (BLEDeviceType) bundle.get(DATA_DEVICE_INFO_TYPE);
		    			}
		    			
		    			int batteryLevel = -1;
		    			boolean hasBatteryLevel = bundle.containsKey(DATA_DEVICE_INFO_BATTERY);
		    			if (hasBatteryLevel) {
		    				batteryLevel = bundle.getInt(DATA_DEVICE_INFO_BATTERY);
		    			}
		    			
		    			float distance = -1.0f;
		    			boolean hasDistance = bundle.containsKey(DATA_DEVICE_INFO_DISTANCE);
		    			if (hasDistance) {
		    				distance = bundle.getFloat(DATA_DEVICE_INFO_DISTANCE);
		    			}
		    			
		    			boolean isConnected = false;
		    			boolean hasIsConnected = bundle.containsKey(DATA_DEVICE_INFO_CONNECTED);
		    			if (hasIsConnected) {
		    				isConnected = bundle.getBoolean(DATA_DEVICE_INFO_CONNECTED);
		    			}
		    			
		    			boolean isConnecting = false;
		    			boolean hasIsConnecting = bundle.containsKey(DATA_DEVICE_INFO_CONNECTING);
		    			if (hasIsConnecting) {
		    				isConnecting = bundle.getBoolean(DATA_DEVICE_INFO_CONNECTING);
		    			}
		    			
		    			//Update the values appropriately
		    			boolean fullUpdate = (
		    				hasDeviceAddress &&
		    				hasDeviceType &&
		    				hasBatteryLevel &&
		    				hasDistance &&
		    				hasIsConnected &&
		    				hasIsConnecting
		    			);
		    			
		    			// If all six keys are present, one onUpdateDeviceFull call is made. For
		    			// example, a Bundle holding only the address and battery yields a single
		    			// onUpdateDeviceBattery call.
		    			if (fullUpdate) {
		    				this.client.onUpdateDeviceFull(deviceAddress, deviceType, batteryLevel, distance, isConnected, isConnecting);
		    			} else {
		    				// Partial updates need the address. Each present field gets its own
		    				// callback, in the order type, battery, distance, connected,
		    				// connecting.
		    				if (hasDeviceAddress) {
		    					if (hasDeviceType) {
		    						this.client.onUpdateDeviceType(deviceAddress, deviceType);
		    					}
		    					
		    					if (hasBatteryLevel) {
		    						this.client.onUpdateDeviceBattery(deviceAddress, batteryLevel);
		    					}
		    					
		    					if (hasDistance) {
		    						this.client.onUpdateDeviceDistance(deviceAddress, distance);
		    					}
		    					
		    					if (hasIsConnected) {
		    						this.client.onUpdateDeviceConnected(deviceAddress, isConnected);
		    					}
		    					
		    					if (hasIsConnecting) {
		    						this.client.onUpdateDeviceConnecting(deviceAddress, isConnecting);
		    					}
		    					
		    				} else {
		    					Log.e(TAG, "Received device message which doesn't specify any device address.");
		    				}
		    			}
		    			
		    		}
		    		
		    		
		    		break;
	    		
    			}
    			
    			// The client is told to drop a device only when an address is present; a message
    			// with no Bundle is ignored without a log entry.
    			case MSG_DEVICE_REMOVE:
    			{
		    		//Handle the case where we're in client mode and one of the services want's to remove a device from the list of devices
		    		Bundle bundle = msg.peekData();
		    		
		    		if (bundle != null) {
		    			boolean hasAddress = bundle.containsKey(DATA_DEVICE_INFO_ADDRESS);
		    			
		    			if (hasAddress) {
		    				String address = bundle.getString(DATA_DEVICE_INFO_ADDRESS);
		    				this.client.onRemoveDevice(address);
		    			} else {
		    				Log.e(TAG, "Received device remove message which doesn't specify which device to remove.");
		    			}
		    		}
		    		break;
    			}
    			
    			case MSG_MULTIMODE_STATUS:
    			{
    				Bundle bundle = msg.peekData();
    				
    				// A status is forwarded only when the key exists, so an absent key is never
    				// read as false.
    				if (bundle != null) {
    					boolean hasStatus = bundle.containsKey(DATA_MULTIMODE_STATUS);
    					
    					if (hasStatus) {
    						boolean multiModeStatus = bundle.getBoolean(DATA_MULTIMODE_STATUS);
    						this.client.onMultiModeStatus(multiModeStatus);
    					} else {
    						Log.e(TAG, "Received multimode stauts message without status data.");
    					}
    				}
    				break;
    			}
    			
    			
    			// Both the address and the shutdown type are required; if either is missing the
    			// message is dropped without a log entry, unlike the other cases.
    			case MSG_DEVICE_SHUTDOWN:
    			{
    				Bundle bundle = msg.peekData();
    				
    				if (bundle != null) {
    					boolean hasAddress = bundle.containsKey(DATA_DEVICE_INFO_ADDRESS);
    					boolean hasShutdownType = bundle.containsKey(DATA_DEVICE_SHUTDOWN_TYPE);
    					
    					if (hasShutdownType && hasAddress) {
    						String address = bundle.getString(DATA_DEVICE_INFO_ADDRESS);
    						DeviceShutdownType shutdownType = (DeviceShutdownType)bundle.getSerializable( DATA_DEVICE_SHUTDOWN_TYPE);
    						this.client.onDeviceShutdown(address, shutdownType);
    					}
    				}
    				break;
    			}
    			
    			default:
    				super.handleMessage(msg);
    		}
    		
    	} else {
    		// Reached when a null argument was passed to either constructor.
    		Log.w(TAG, "handleMessage was called but both service and client is null.");
    	}
		
		
	}

}

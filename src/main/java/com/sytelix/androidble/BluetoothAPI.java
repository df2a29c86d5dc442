/*
 * Wraps the Android BLE feature and adapter checks, and forwards client commands to a
 * BluetoothManagerService through Messenger messages. The constructor checks for the BLE system
 * feature and fetches the BluetoothManager only when BLE is supported. It then creates the service
 * object and a client-side Messenger whose BluetoothManagerMessenger handler passes service
 * callbacks to the IAndroidBLECallback on the main looper. startBluetoothService hands that
 * Messenger to the service. connectDevice, disconnectDevice and setMultiMode first check
 * isServiceStarted; until it returns true they only log an error and send nothing.
 */
package com.sytelix.androidble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Class which handles all interfacing to the BLE API.
 */
class BluetoothAPI implements IAndroidBLE {
	private static final String TAG = "BluetoothAPI";
	/**
	 * Kept for the feature check in checkBluetoothSupport; the constructor uses the parameter
	 * itself for the system service, looper and service.
	 */
	Context applicationContext = null;
	boolean bluetoothSupported = false;
	/**
	 * Stays null when BLE is unsupported; isBluetoothEnabled reads it only behind the
	 * bluetoothSupported check.
	 */
	BluetoothManager bluetoothManager = null;
	BluetoothManagerService bluetoothService = null;
	
	/**
	 * Passed to the service in startBluetoothService so the service has a channel back to this
	 * side's callback handler.
	 */
	Messenger clientMessenger = null;
	
	BluetoothAPI(Context applicationContext, IAndroidBLECallback client) {
		this.applicationContext = applicationContext;
		
		
		//Check and see if Bluetooth LE is available
		this.bluetoothSupported = checkBluetoothSupport();
		
		if (this.bluetoothSupported == false) {
			Log.e(TAG, "Bluetooth LE not supported (FEATURE_BLUETOOTH_LE).");
		} else {
			Log.d(TAG, "Bluetooth LE supported.");
		}
		
		//If bluetooth is supported, the get the bluetooth manager
		if (this.bluetoothSupported) {
			this.bluetoothManager = (BluetoothManager) applicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
		}
		
		//Setup the BLE service which handles the background work.
		this.bluetoothService = new BluetoothManagerService(applicationContext);
		
		//Setup the local messenger for receiving callback messages from the service.
		Looper looper = applicationContext.getMainLooper();
		
		// Falls back to the calling thread's looper when the context gives no main looper.
		if (looper == null) {
			looper = Looper.myLooper();
		}
		this.clientMessenger = new Messenger(new BluetoothManagerMessenger(client,looper));
		
		
	}
	
	/**
	 * The target is null and arg1 and arg2 are zero; the command is carried only by the what code,
	 * plus any Bundle the caller attaches.
	 */
	private Message createMessage(int messageType) {
		//create a message with the specific what code as the messageType and no extra data.
		return Message.obtain(null, messageType, 0, 0);
		
	}
	
	/**
	 * If the service has no Messenger yet, the message is dropped without a log entry. A
	 * RemoteException is logged, not rethrown, so callers never learn that a send failed.
	 */
	private void sendMessageToService(Message msg) {
		//send the specified message to the service.
		try {
			

			
			Messenger bluetoothServiceMessenger = this.bluetoothService.getMessenger();
			
			if (bluetoothServiceMessenger != null) {
				
				bluetoothServiceMessenger.send(msg);
				
			}
			
			
		}
		catch (RemoteException rme) {
			
			Log.wtf(TAG, rme);
		}
	}

	@Override
	public boolean isBluetoothSupported() {
		return this.bluetoothSupported;
	}

	@Override
	public boolean isBluetoothEnabled() {
		// False in each of three cases: BLE unsupported, no adapter, or adapter switched off.
		boolean bluetoothEnabled = false;
		if (this.bluetoothSupported) {
			BluetoothAdapter bluetoothAdapter = this.bluetoothManager.getAdapter();
			
			if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
				bluetoothEnabled = true;
			}
		} 
		return bluetoothEnabled;
	}

	@Override
	public boolean isServiceStarted() {
		
		boolean started = false;
		
		// Guards against a null service before asking whether it has started.
		if (this.bluetoothService != null && this.bluetoothService.isStarted()) {
			started = true;
		}
		
		return started;
	}

	@Override
	public void startBluetoothService() {
		Log.v(TAG, "Starting BLE service");
		this.bluetoothService.start(this.clientMessenger);
		
		
	}

	@Override
	public void pauseBluetoothService() {
		Log.v(TAG, "Pausing BLE service");
		// Pause and resume call the service directly rather than sending messages, so unlike the
		// command methods they do not check isServiceStarted.
		this.bluetoothService.setPaused(true);

	}

	@Override
	public void resumeBluetoothService() {
		Log.v(TAG, "Resuming BLE service");
		this.bluetoothService.setPaused(false);

	}

	@Override
	public void stopBluetoothService() {
		Log.v(TAG, "Stopping BLE service");
		this.bluetoothService.stop();

	}

	@Override
	public void connectDevice(String address) {
		// The address goes under DATA_DEVICE_INFO_ADDRESS, the key the service-side handler reads
		// it back from.
		if (isServiceStarted()) {
			Message msg = createMessage(BluetoothManagerMessenger.MSG_CONNECT_DEVICE);
			Bundle msgData = new Bundle();
			msgData.putString(BluetoothManagerMessenger.DATA_DEVICE_INFO_ADDRESS, address);
			msg.setData(msgData);
			sendMessageToService(msg);
		} else {
			Log.e(TAG, "Can't connect device because BLE service isn't started.");
		}
	}

	@Override
	public void disconnectDevice(String address) {
		if (isServiceStarted()) {
			Message msg = createMessage(BluetoothManagerMessenger.MSG_DISCONNECT_DEVICE);
			Bundle msgData = new Bundle();
			msgData.putString(BluetoothManagerMessenger.DATA_DEVICE_INFO_ADDRESS, address);
			msg.setData(msgData);
			sendMessageToService(msg);
		} else {
			Log.e(TAG, "Can't disconnect device because BLE service isn't started.");
		}

	}

	@Override
	public void setMultiMode(boolean enabled) {
		if (isServiceStarted()) {
			Message msg;
			// true maps to MSG_SET_MULTIMODE and false to MSG_SET_SINGLEMODE; no Bundle is
			// attached because the what code alone carries the mode.
			if (enabled) {
				msg = createMessage(BluetoothManagerMessenger.MSG_SET_MULTIMODE);
			} else {
				msg = createMessage(BluetoothManagerMessenger.MSG_SET_SINGLEMODE);
			}
			sendMessageToService(msg);
		} else {
			Log.e(TAG, "Can't set multi mode because BLE service isn't started.");
		}

	}

	private boolean checkBluetoothSupport() {
		boolean supported = false;
		
		PackageManager packageManager = this.applicationContext.getPackageManager();
		
		if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			supported = true;
		}
		
		return supported;
	}

}

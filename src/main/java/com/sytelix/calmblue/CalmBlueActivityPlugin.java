/*
 * Bridges a BLE service to Unity. Attaching the plugin requests location permission, then obtains
 * the IAndroidBLE service and starts it. The activity's resume, pause and detach hooks then
 * resume, pause and stop that service. Service events arrive through the IAndroidBLECallback
 * methods and go either to the Unity object _BLEInterface as '!'-joined strings or, once
 * setDirectCallback has stored a receiver, to that receiver with typed values. Commands called
 * from Unity, such as connectDevice and setMultiMode, pass straight to the service and do nothing
 * while it is null.
 */
package com.sytelix.calmblue;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.sytelix.android.SyteLixPluginBase;
import com.sytelix.androidble.AndroidBLE;
import com.sytelix.androidble.BLEDeviceType;
import com.sytelix.androidble.DeviceDataType;
import com.sytelix.androidble.DeviceShutdownType;
import com.sytelix.androidble.IAndroidBLE;
import com.sytelix.androidble.IAndroidBLECallback;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class CalmBlueActivityPlugin extends SyteLixPluginBase implements IAndroidBLECallback
{
	private 	IAndroidBLE mAndroidBLE 	= null;												// interface to start/stop service
	private final static int REQUEST_ENABLE_BT = 100;
	private final static int PERMISSION_REQUEST_COARSE_LOCATION = 4000;
	private static final String TAG = "CalmBlueActivityPlugin";
	/**
	 * When non-null, every device event below is delivered here instead of through
	 * UnitySendMessage; null means Unity messages are sent.
	 */
	private IDirectCallback directCallback = null;
	
    @Override
    public void onPluginAttached (Activity activity) {
    	super.onPluginAttached(activity);
        // The permission prompt is asynchronous, so the service below is fetched and started
        // without waiting for the user's answer.
        requestPermissionsForBluetooth(activity);
    	// May return null; the lifecycle hooks and the public query and command methods check for
    	// that.
    	mAndroidBLE = AndroidBLE.get(activity.getApplicationContext(), this);
    	if (mAndroidBLE != null) mAndroidBLE.startBluetoothService();
    }

    @Override
    public void onPluginDetached () {
    	super.onPluginDetached();
    	if (mAndroidBLE != null) {
    		mAndroidBLE.stopBluetoothService();
    		// Cleared so that later lifecycle hooks and commands see null and skip the stopped
    		// service.
    		mAndroidBLE = null;
    	}
    }
    
    @Override
    public void onResume () {
    	if (mAndroidBLE != null) mAndroidBLE.resumeBluetoothService();
    }
    
    @Override
    public void onPause () {
    	if (mAndroidBLE != null) mAndroidBLE.pauseBluetoothService();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the enable-Bluetooth request is handled, and only cancelled and OK results are
        // reported, so Unity receives '0', '1' or no answer at all.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_CANCELED) {
                UnityPlayer.UnitySendMessage("_BLEInterface", "OnJavaBluetoothResponse", "0");
            } else if (resultCode == Activity.RESULT_OK) {
                UnityPlayer.UnitySendMessage("_BLEInterface", "OnJavaBluetoothResponse", "1");
            }
        }
    }

    @Override
    public void onUpdateDeviceType(String deviceID, BLEDeviceType type) {
    	Log.v(TAG, String.format("onUpdateDeviceType %s %s", deviceID, type.toString()));
    	// Unity receives 'deviceID!typeId', for example 'dev1!2' for a type whose getId() returns
    	// 2.
    	if (directCallback == null) UnityPlayer.UnitySendMessage("_BLEInterface", "OnJavaUpdateDeviceType", String.format("%s!%d", deviceID, type.getId()));
    	else directCallback.onUpdateDeviceType(deviceID, type);
    }
    @Override
    public void onUpdateDeviceBattery(String deviceID, int battery) {
    	Log.v(TAG, String.format("onUpdateDeviceBattery %s %d", deviceID, battery));
    	if (directCallback == null) UnityPlayer.UnitySendMessage("_BLEInterface", "OnJavaUpdateDeviceBattery", String.format("%s!%d", deviceID, battery));
    	else directCallback.onUpdateDeviceBattery(deviceID, battery);
    }
    @Override
    public void onUpdateDeviceDistance(String deviceID, float distance) {
    	Log.v(TAG, String.format("onUpdateDeviceDistance %s %f", deviceID, distance));
    	// Locale.US keeps '.' as the decimal separator whatever the device's locale.
    	if (directCallback == null) UnityPlayer.UnitySendMessage("_BLEInterface", "OnJavaUpdateDeviceDistance", String.format(Locale.US, "%s!%f", deviceID, distance));
    	else directCallback.onUpdateDeviceDistance(deviceID, distance);
    }
    @Override
    public void onUpdateDeviceConnected(String deviceID, boolean connected) {
    	Log.v(TAG, String.format("onUpdateDeviceConnected %s %b", deviceID, connected));
    	// Booleans go to Unity as '1' or '0', not as 'true' or 'false'.
    	if (directCallback == null) UnityPlayer.UnitySendMessage("_BLEInterface", "OnJavaUpdateDeviceConnected", String.format("%s!%s", deviceID, connected ? "1" : "0"));
    	else directCallback.onUpdateDeviceConnected(deviceID, connected);
    }
    @Override
    public void onUpdateDeviceConnecting(String deviceID, boolean connecting) {
    	Log.v(TAG, String.format("onUpdateDeviceConnecting %s %b", deviceID, connecting));
    	if (directCallback == null) UnityPlayer.UnitySendMessage("_BLEInterface", "OnJavaUpdateDeviceConnecting", String.format("%s!%s", deviceID, connecting ? "1" : "0"));
    	else directCallback.onUpdateDeviceConnecting(deviceID, connecting);
    }
    @Override
    public void onUpdateDeviceFull(String deviceID, BLEDeviceType type, int battery, float distance, boolean connected, boolean connecting) {
    	Log.v(TAG, String.format("onUpdateDeviceFull %s %s %d %f %b %b", deviceID, type.toString(), battery, distance, connected, connecting));
    	// Fields are joined in parameter order, with the distance at six decimals; for example,
    	// battery 80, distance 1.5, connected and not connecting gives
    	// 'dev1!typeId!80!1.500000!1!0'.
    	if (directCallback == null) UnityPlayer.UnitySendMessage("_BLEInterface", "OnJavaUpdateDeviceFull", String.format(Locale.US, "%s!%d!%d!%f!%s!%s", deviceID, type.getId(), battery, distance, connected ? "1" : "0", connecting ? "1" : "0"));
    	else directCallback.onUpdateDeviceFull(deviceID, type, battery, distance, connected, connecting);
    }
    @Override
    public void onRemoveDevice(String deviceID){
    	Log.v(TAG, String.format("onRemoveDevice %s", deviceID));
    	if (directCallback == null) UnityPlayer.UnitySendMessage("_BLEInterface", "OnJavaRemoveDevice", deviceID);
    	else directCallback.onRemoveDevice(deviceID);
    }
    @Override
    public void onDeviceData(String deviceID, DeviceDataType type, byte[] data, byte encoding) {
    	Log.v(TAG, String.format("onDeviceData %s %s %d", deviceID, type.toString(), encoding));
    	if (directCallback == null) {
	    	// UnitySendMessage carries only a string, so the raw bytes are sent as Base64 text in
	    	// the last field of 'deviceID!typeId!encoding!data'. Base64 output uses no '!', so the
	    	// payload cannot be confused with the separators.
	    	String sData = com.sytelix.calmblue.Base64.encode(data);
	    	UnityPlayer.UnitySendMessage("_BLEInterface", "OnJavaDeviceData", String.format("%s!%d!%d!%s", deviceID, type.getId(), encoding, sData));
    	} else {
    		// The direct receiver gets the same array inside the wrapper, not a copy.
    		directCallback.onDeviceData(deviceID, type, new DeviceDataWrapper(data), encoding);
    	}
    }
    @Override
    public void onMultiModeStatus(boolean isMulti) {
    	Log.i(TAG, String.format("onMultiModeStatus %b", isMulti));
    	if (directCallback == null) UnityPlayer.UnitySendMessage("_BLEInterface", "OnJavaMultiModeStatus", isMulti ? "1" : "0");
    	else directCallback.onMultiModeStatus(isMulti);
    }
    @Override
    public void onDeviceShutdown(String deviceID, DeviceShutdownType shutdownType) {
    	Log.i(TAG, String.format("onDeviceShutdown (%s)", shutdownType.toString()));
    	if (directCallback == null) UnityPlayer.UnitySendMessage("_BLEInterface", "OnJavaDeviceShutdown", String.format("%s!%d", deviceID, shutdownType.getId()));
    	else directCallback.onDeviceShutdown(deviceID, shutdownType);
    }
    
    /**
     * Passing null returns event delivery to Unity messages.
     */
    public void setDirectCallback(IDirectCallback cb) {
    	Log.v(TAG, "setDirectCallback");
    	directCallback = cb;
    }

    /**
     * Also false when the service exists but reports no Bluetooth support on the device.
     */
    public boolean isBluetoothSupported() {
    	Log.v(TAG, "isBluetoothSupported");
    	// False before onPluginAttached, after onPluginDetached, or when the factory gave no service.
    	return mAndroidBLE != null && mAndroidBLE.isBluetoothSupported();
    }
    
    public boolean isBluetoothEnabled() {
    	Log.v(TAG, "isBluetoothEnabled");
    	return mAndroidBLE != null && mAndroidBLE.isBluetoothEnabled();
    }

    /**
     * Shows the system prompt to turn Bluetooth on; the answer is matched in onActivityResult by
     * REQUEST_ENABLE_BT and reported to Unity.
     */
    public void requestEnableBluetooth() {
    	Log.v(TAG, "requestEnableBluetooth");
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        parentActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }
    
    public boolean isServiceReady() {
    	Log.v(TAG, "isServiceReady");
    	// Also false while the service exists but has not yet started.
    	return mAndroidBLE != null && mAndroidBLE.isServiceStarted();
    }

    public void connectDevice(String deviceID) {
    	Log.v(TAG, String.format("connectDevice %s", deviceID));
    	// Ignored without error when no service is held, for example before attach or after
    	// detach.
    	if (mAndroidBLE != null) mAndroidBLE.connectDevice(deviceID);
    }
    
    public void disconnectDevice(String deviceID) {
    	Log.v(TAG, String.format("disconnectDevice %s", deviceID));
    	if (mAndroidBLE != null) mAndroidBLE.disconnectDevice(deviceID);
    }

    public void setMultiMode(boolean isMulti) {
    	Log.v(TAG, String.format("setMultiMode %b", isMulti));
    	if (mAndroidBLE != null) mAndroidBLE.setMultiMode(isMulti);
    }

    private void requestPermissionsForBluetooth(Activity activity) {
        // Runtime permission checks exist only from API 23; earlier versions grant manifest
        // permissions at install, so no prompt is needed there.
        if (Build.VERSION.SDK_INT >= 23) {
            // The prompt is shown only when coarse location is not yet granted, so repeated
            // attaches do not ask again once the user allows it.
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
            }
        }
    }
}

/*
 * Validates the context and picks the IAndroidBLE implementation by API level; from API 18 upward
 * every level gets a BluetoothAPI.
 */
package com.sytelix.androidble;

import android.content.Context;
import android.util.Log;

public class AndroidBLE {
    
	private static String TAG = "AndroidBLEFactory";
	
	static public IAndroidBLE get(Context context, IAndroidBLECallback callback) throws UnsupportedOperationException, IllegalArgumentException {
		// A null context is logged with its stack trace and thrown as IllegalArgumentException.
		if (context == null) {
			IllegalArgumentException ex = new IllegalArgumentException();
			Log.e(TAG, "Context is null.", ex);
			throw ex;
		}
		IAndroidBLE out = null;
		int api = android.os.Build.VERSION.SDK_INT;
		if (api < 18) {
		    UnsupportedOperationException ex = new UnsupportedOperationException("AndroidBLE is not supported on this version of android (api "+api+".");
		    Log.wtf(TAG, ex);
		}else if (api < 21) {
		    out = new BluetoothAPI(context, callback);
		}else {
		    Log.w(TAG, "Bluetooth.le API not yet implemented, falling back to android 4.4 api.");
		    out = new BluetoothAPI(context, callback);
		}
		return out;
	}
}

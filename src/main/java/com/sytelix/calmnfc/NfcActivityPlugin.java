/*
 * Connects the host activity's lifecycle to an NfcReader and hands out tag data as flat byte
 * arrays. onPluginAttached creates the reader, the resume, pause and new-intent callbacks are
 * forwarded to it, and onPluginDetached drops it. popRecord takes the newest queued record and
 * returns it with its version id in front.
 */
package com.sytelix.calmnfc;

import android.app.Activity;
import android.content.Intent;

import com.sytelix.android.SyteLixPluginBase;
import com.sytelix.calmnfc.records.NfcRecord;

public class NfcActivityPlugin extends SyteLixPluginBase {
	@SuppressWarnings("unused")
	private static final String TAG = "NfcActivityPlugin";

	/**
	 * Null until attached and again after detach; the lifecycle forwards below use it without a
	 * check, so they rely on being called only while attached.
	 */
	private NfcReader nfcReader = null;
	private NfcActivityPlugin() { }

	@Override
	public void onPluginAttached(Activity activity) {
		super.onPluginAttached(activity);
		nfcReader = new NfcReader(activity);
	}

	@Override
	public void onPluginDetached() {
		super.onPluginDetached();
		nfcReader = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		nfcReader.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		nfcReader.onPause();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		nfcReader.consumeIntent(intent);
	}

	/**
	 * Returns false while no reader is attached, not only when the device lacks NFC.
	 */
	public boolean isNfcSupported() {
		if (nfcReader != null) {
			return nfcReader.hasNfcSupport();
		}
		return false;
	}

	public byte[] popRecord() {
		NfcRecord record = null;
		byte[] data = null;
		if (nfcReader != null) {
			record = nfcReader.PopRecord();
		}
		if (record != null) {
		    // One leading byte holds the version id: a V3 record with 16 data bytes yields a
		    // 17-byte array whose first byte is 3. When no record is queued, the method returns
		    // null.
		    int length = 1 + record.data.length;
			data = new byte[length];
			// copy record version.
			data[0] = record.version.getId();
			// copy record data.
			System.arraycopy(record.data, 0, data, 1, record.data.length);
		}
		return data;
	}
}

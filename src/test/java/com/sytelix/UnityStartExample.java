package com.sytelix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import com.sytelix.calmblue.BleHost;
import com.sytelix.calmnfc.NfcActivityPlugin;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * Unity's part, run under Robolectric: the host has Bluetooth LE and NFC, Unity starts the
 * activity, creates and attaches both plug-ins, then one pen advertisement and one NDEF tag arrive.
 * Prints what the Unity stand-in received and what popRecord returned. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityStartExample {
	@Test
	public void run() throws Exception {
		// Set before any plug-in exists, so both are created on a host that reports NFC.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		BleHost host = new BleHost();

		// getDeclaredConstructor with setAccessible reaches a constructor that is not public.
		Constructor<NfcActivityPlugin> constructor = NfcActivityPlugin.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		NfcActivityPlugin nfc = constructor.newInstance();
		nfc.attachPlugin(host.activity);

		host.advertise(host.device(BleHost.PEN), -70, BleHost.PEN_ADVERTISEMENT);
		// The distance update shows that the advertisement has passed through the service thread.
		host.waitFor("OnJavaUpdateDeviceDistance " + BleHost.PEN);

		Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
		NdefRecord record = NdefRecord.createMime("application/octet-stream", new byte[] {0x11, 0x22, 0x33, 0x44});
		intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(record)});
		// Delivered as the system would deliver a discovered tag. The four bytes are the record's
		// payload.
		host.activity.onNewIntent(intent);

		for (String message : BleHost.unity()) System.out.println("Unity: " + message);
		System.out.println("popRecord: " + Arrays.toString(nfc.popRecord()));
	}
}

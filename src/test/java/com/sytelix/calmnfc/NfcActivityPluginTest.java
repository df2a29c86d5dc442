/*
 * Checks the NFC plugin as attached to a plug-in activity. Foreground dispatch should follow pause
 * and resume, and NDEF messages and MIFARE Ultralight tags arriving as new intents should become
 * records. popRecord hands these records out one at a time until it returns null. Each test must
 * call start first, since start sets the NFC feature, builds the activity and attaches a plugin
 * created by reflection.
 */
package com.sytelix.calmnfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import com.sytelix.android.SyteLixPluginActivity;

import java.lang.reflect.Constructor;

import nfcdevice.MifareUltralightTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

/** NFC reads through NfcActivityPlugin attached to the activity, as Unity makes and attaches it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTagTechnologyShadow.class)
public class NfcActivityPluginTest {
	private ActivityController<SyteLixPluginActivity> controller;
	private NfcActivityPlugin plugin;

	private void start(boolean nfc) throws Exception {
		// The feature flag and adapter hardware are set before the activity is built, so the
		// plugin sees the chosen NFC support when it attaches.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, nfc);
		ShadowNfcAdapter.setNfcHardwareExists(nfc);
		controller = Robolectric.buildActivity(SyteLixPluginActivity.class).setup();
		Constructor<NfcActivityPlugin> constructor = NfcActivityPlugin.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		plugin = constructor.newInstance();
		plugin.attachPlugin(controller.get());
	}

	private void readTag(MifareUltralightTag tag) throws InterruptedException {
		Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
		intent.putExtra(NfcAdapter.EXTRA_TAG, tag.tag());
		controller.get().onNewIntent(intent);
		// The tag is read on a thread named ReadNFC; joining each such thread makes popRecord run
		// only after the read has finished.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("ReadNFC")) thread.join();
		}
	}

	@Test
	public void resumeAndPauseSwitchForegroundDispatch() throws Exception {
		start(true);
		assertTrue(plugin.isNfcSupported());
		ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(controller.get()));
		// Pausing must disable foreground dispatch for this activity, and resuming must enable it
		// again.
		controller.pause();
		assertSame(controller.get(), adapter.getDisabledActivity());
		controller.resume();
		assertSame(controller.get(), adapter.getEnabledActivity());
	}

	@Test
	public void noNfcFeature() throws Exception {
		start(false);
		assertFalse(plugin.isNfcSupported());
	}

	@Test
	public void ndefRecordsArePoppedLastFirst() throws Exception {
		start(true);
		byte[] v1 = {1, 2, 3, 4};
		byte[] v3 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
		Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
		intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(
				NdefRecord.createMime("application/octet-stream", v1), NdefRecord.createMime("application/octet-stream", v3))});
		controller.get().onNewIntent(intent);
		// The last record comes out first. Each is its payload with a leading byte: 3 before the
		// 12-byte payload and 1 before the 4-byte one.
		assertArrayEquals(new byte[] {3, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}, plugin.popRecord());
		assertArrayEquals(new byte[] {1, 1, 2, 3, 4}, plugin.popRecord());
		// Once both records are taken, popRecord returns null.
		assertNull(plugin.popRecord());
	}

	@Test
	public void mifareUltralightTagIsReadOnItsOwnThread() throws Exception {
		start(true);
		byte[] memory = new byte[64];
		for (int i = 0; i < memory.length; i++) memory[i] = (byte) i;
		readTag(new MifareUltralightTag(memory));
		// Memory holds 0 to 63, so bytes 16 to 31 are what a READ of page 4 returns, at index
		// 4*4+i, with a 3 in front.
		assertArrayEquals(new byte[] {3, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31}, plugin.popRecord());

		MifareUltralightTag gone = new MifareUltralightTag(new byte[] {9});
		// A tag out of the field fails to connect, so the read yields no record.
		gone.removeFromField();
		readTag(gone);
		assertNull(plugin.popRecord());
	}
}

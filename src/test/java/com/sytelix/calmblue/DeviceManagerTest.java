/*
 * Checks the BLE service's device registry as the activity plugin drives it. This covers start-up
 * permission and enable requests, scan pause and resume, and discovery from advertisements. It
 * also covers bonded devices, removal of silent or shut-down devices, multi mode, and routing
 * events to a direct callback instead of Unity. Each test feeds advertisements or GATT
 * notifications through BleHost, moves the clock with advance, and reads back the Unity log lines
 * of the form "_BLEInterface method message".
 */
package com.sytelix.calmblue;

import static com.sytelix.calmblue.BleHost.PEN;
import static com.sytelix.calmblue.BleHost.PEN_ADVERTISEMENT;
import static com.sytelix.calmblue.BleHost.READER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import com.sytelix.androidble.AndroidBLE;
import com.sytelix.androidble.BLEDeviceType;
import com.sytelix.androidble.DeviceDataType;
import com.sytelix.androidble.DeviceShutdownType;
import com.sytelix.androidble.IAndroidBLE;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The BLE service's device registry, through CalmBlueActivityPlugin attached to the activity. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
	private final BleHost host = new BleHost();

	@After
	public void stopService() {
		host.close();
	}

	/**
	 * Counts logged Unity messages whose text starts with the given method and argument prefix, so
	 * "OnJavaUpdateDeviceFull " + PEN also matches lines with more fields after it.
	 */
	private long count(String message) {
		return BleHost.unity().stream().filter(m -> m.startsWith("_BLEInterface " + message)).count();
	}

	/**
	 * Scanning means at least one LE scan callback is registered on the shadow default adapter.
	 */
	private boolean scanning() {
		return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
	}

	@Test
	public void startAndStop() {
		ShadowActivity activity = shadowOf(host.activity);
		// Coarse location is the first permission requested once the plugin is attached.
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, activity.getLastRequestedPermission().requestedPermissions[0]);
		assertTrue(host.plugin.isBluetoothSupported());
		assertTrue(host.plugin.isBluetoothEnabled());

		host.plugin.requestEnableBluetooth();
		ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		// Enabling Bluetooth goes through an activity result with request code 100; RESULT_OK is
		// reported as 1 and RESULT_CANCELED as 0.
		assertEquals(100, request.requestCode);
		activity.receiveResult(request.intent, Activity.RESULT_OK, null);
		host.waitFor("OnJavaBluetoothResponse 1");
		host.plugin.requestEnableBluetooth();
		activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		host.waitFor("OnJavaBluetoothResponse 0");

		// Pausing the activity must stop the LE scan, and resuming must start it again.
		host.controller.pause();
		host.waitUntil("scanning stopped", () -> !scanning());
		host.controller.resume();
		host.waitUntil("scanning again", this::scanning);

		host.advertise(host.device(PEN), -70, PEN_ADVERTISEMENT);
		host.waitFor("OnJavaUpdateDeviceFull " + PEN);
		// Closing the host must log removal of the known pen, stop scanning and then report
		// Bluetooth unsupported; connectDevice after close must return without throwing.
		host.close();
		host.waitFor("OnJavaRemoveDevice " + PEN);
		assertFalse(scanning());
		assertFalse(host.plugin.isBluetoothSupported());
		host.plugin.connectDevice(PEN);
	}

	@Test
	public void serviceStartsAgainAfterStop() {
		host.close();
		// Fetches the service through AndroidBLE.get with the application context and the plugin,
		// and starts it by hand after close stopped it.
		IAndroidBLE ble = AndroidBLE.get(host.activity.getApplicationContext(), host.plugin);
		ble.startBluetoothService();
		host.waitUntil("service started", ble::isServiceStarted);
		// Stopping and at once starting again must leave the service started one second later and
		// still able to discover the pen.
		ble.stopBluetoothService();
		ble.startBluetoothService();
		host.advance(Duration.ofSeconds(1));
		assertTrue(ble.isServiceStarted());
		host.advertise(host.device(PEN), -70, PEN_ADVERTISEMENT);
		host.waitFor("OnJavaUpdateDeviceFull " + PEN);
		ble.stopBluetoothService();
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void discoversPenAndIgnoresUnknownDevices() {
		// A device named "Other" advertising at RSSI -50; no logged message may mention its
		// address.
		host.advertise(host.device("12:34:56:78:9A:BC"), -50,
				BleHost.concat(new byte[] {0x06, 0x09}, "Other".getBytes(), new byte[] {0x03, 0x03, 0x0D, 0x18}));
		host.advertise(host.device(PEN), -70, PEN_ADVERTISEMENT);
		// The full-update fields after the id follow onUpdateDeviceFull: type id, battery -1 and
		// distance -1.000000 while nothing is known, then connected 0 and connecting 0.
		host.waitFor("OnJavaUpdateDeviceFull " + PEN + "!" + BLEDeviceType.BadanamuPen.getId() + "!-1!-1.000000!0!0");
		host.waitFor("OnJavaUpdateDeviceDistance " + PEN + "!0.657282");
		assertTrue(BleHost.unity().stream().noneMatch(m -> m.contains("12:34:56:78:9A:BC")));
	}

	@Test
	public void addsBondedDevicesOnce() {
		BluetoothDevice pen = host.device(PEN);
		// A bonded LE device that never advertises; advancing seven seconds lets the service pick
		// it up from the bonded list.
		shadowOf(pen).setName("Bada Pen");
		shadowOf(pen).setType(BluetoothDevice.DEVICE_TYPE_LE);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(pen));
		host.advance(Duration.ofSeconds(7));
		host.waitFor("OnJavaUpdateDeviceFull " + PEN + "!" + BLEDeviceType.BadanamuPen.getId());
		// Another seven seconds must neither add it a second time nor remove it as silent.
		host.advance(Duration.ofSeconds(7));
		assertEquals(1, count("OnJavaUpdateDeviceFull " + PEN));
		assertEquals(0, count("OnJavaRemoveDevice " + PEN));
	}

	@Test
	public void readerSendsEachNewTagReadAndBatteryChange() {
		BluetoothDevice reader = host.device(READER);
		// The first nfcBlock argument, 5, is expected after the NfcV1 type id, followed by the
		// Base64 of DE AD BE EF, which is 3q2+7w==.
		byte[] tag = BleHost.nfcBlock(5, (byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF);
		host.advertise(reader, -60, BleHost.concat(BleHost.readerAdvertisement(80), tag));
		host.waitFor("OnJavaUpdateDeviceFull " + READER + "!" + BLEDeviceType.BadanamuReader.getId());
		String read = "OnJavaDeviceData " + READER + "!" + DeviceDataType.NfcV1.getId() + "!5!3q2+7w==";
		host.waitFor(read);
		host.waitFor("OnJavaUpdateDeviceBattery " + READER + "!80");

		// Repeating the same advertisement must not send the tag read or battery 80 again. Only
		// the one with battery 79 and block 6 produces new messages, as the counts of 1 below
		// check.
		host.advertise(reader, -60, BleHost.concat(BleHost.readerAdvertisement(80), tag));
		host.advertise(reader, -60, BleHost.concat(BleHost.readerAdvertisement(79), BleHost.nfcBlock(6, (byte) 1, (byte) 2, (byte) 3, (byte) 4)));
		host.waitFor("OnJavaDeviceData " + READER + "!1!6!AQIDBA==");
		host.waitFor("OnJavaUpdateDeviceBattery " + READER + "!79");
		assertEquals(1, count(read));
		assertEquals(1, count("OnJavaUpdateDeviceBattery " + READER + "!80"));
	}

	@Test
	public void multiModeRefusesConnections() {
		host.advertise(host.device(PEN), -70, PEN_ADVERTISEMENT);
		// In multi mode the connectDevice call below is expected to do nothing, so no Connecting
		// message is ever logged.
		host.plugin.setMultiMode(true);
		host.waitFor("OnJavaMultiModeStatus 1");
		host.plugin.connectDevice(PEN);
		host.plugin.setMultiMode(false);
		host.waitFor("OnJavaMultiModeStatus 0");
		assertEquals(0, count("OnJavaUpdateDeviceConnecting"));
	}

	@Test
	public void removesSilentAndShutDownDevices() {
		host.advertise(host.device(READER), -60, BleHost.readerAdvertisement(80));
		// The reader stays silent for 6 + 7 = 13 seconds and is removed, while the pen, silent
		// only 7 seconds, must stay.
		host.advance(Duration.ofSeconds(6));
		BluetoothDevice pen = host.device(PEN);
		host.advertise(pen, -70, PEN_ADVERTISEMENT);
		host.advance(Duration.ofSeconds(7));
		host.waitFor("OnJavaRemoveDevice " + READER);
		assertEquals(0, count("OnJavaRemoveDevice " + PEN));

		BluetoothGattService penService = BleHost.service("ff00", "ff01", "ff02", "ff03");
		BluetoothGatt gatt = host.connect(pen, penService);
		host.waitForNotifications(penService, "ff03");
		// A single-byte ff03 notification of 0x02 is expected to signal a Timeout shutdown, after
		// which the pen is removed.
		host.notify(gatt, penService, "ff03", (byte) 0x02);
		host.waitFor("OnJavaDeviceShutdown " + PEN + "!" + DeviceShutdownType.Timeout.getId());
		host.waitFor("OnJavaRemoveDevice " + PEN);
	}

	@Test
	public void directCallbackReceivesEventsInsteadOfUnity() {
		List<String> events = new ArrayList<String>();
		// Only battery, full and data events are recorded, each as a short string, so their order
		// can be compared.
		host.plugin.setDirectCallback(new IDirectCallback() {
			public void onUpdateDeviceType(String id, BLEDeviceType type) { }
			public void onUpdateDeviceBattery(String id, int battery) { events.add("battery " + battery); }
			public void onUpdateDeviceDistance(String id, float distance) { }
			public void onUpdateDeviceConnected(String id, boolean connected) { }
			public void onUpdateDeviceConnecting(String id, boolean connecting) { }
			public void onUpdateDeviceFull(String id, BLEDeviceType type, int battery, float distance, boolean connected,
					boolean connecting) {
				events.add("full " + id + " " + type);
			}
			public void onRemoveDevice(String id) { }
			public void onDeviceData(String id, DeviceDataType type, DeviceDataWrapper data, byte sequence) {
				events.add("data " + type + " " + Arrays.toString(data.data) + " " + sequence);
			}
			public void onMultiModeStatus(boolean isMulti) { }
			public void onDeviceShutdown(String id, DeviceShutdownType type) { }
		});
		BluetoothDevice reader = host.device(READER);
		host.advertise(reader, -60, BleHost.concat(BleHost.readerAdvertisement(80), BleHost.nfcBlock(7, (byte) 1, (byte) 2, (byte) 3, (byte) 4)));
		// One advertisement with a battery level and a tag block yields exactly three callbacks:
		// full, battery, then data with block 7.
		host.waitUntil("direct events", () -> events.size() == 3);
		assertEquals("[full " + READER + " BadanamuReader, battery 80, data NfcV1 [1, 2, 3, 4] 7]", events.toString());
		// An empty message matches every _BLEInterface line, so zero means nothing reached the
		// Unity log while the callback was set.
		assertEquals(0, count(""));

		// Clearing the callback sends events to Unity again: the battery 81 line appears and the
		// list stays at three.
		host.plugin.setDirectCallback(null);
		host.advertise(reader, -60, BleHost.readerAdvertisement(81));
		host.waitFor("OnJavaUpdateDeviceBattery " + READER + "!81");
		assertEquals(3, events.size());
	}
}

/*
 * Drives one pen's and one reader's GATT connection end to end. BleHost advertises a device,
 * connects it with the given services, and waits until the plugin has enabled notifications on the
 * listed characteristics. The test then pushes notifications and reads back the Unity log lines
 * the plugin emits. JUnit builds a new instance for each test, so every test gets a fresh BleHost,
 * and the setup leaves the pen already discovered before any test connects it.
 */
package com.sytelix.calmblue;

import static com.sytelix.calmblue.BleHost.PEN;
import static com.sytelix.calmblue.BleHost.PEN_ADVERTISEMENT;
import static com.sytelix.calmblue.BleHost.READER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.time.Duration;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A device's GATT connection, through CalmBlueActivityPlugin; Robolectric plays the device's side. */
@RunWith(RobolectricTestRunner.class)
public class DeviceGattControllerTest {
	private final BleHost host = new BleHost();
	private final BluetoothDevice pen = host.device(PEN);
	/**
	 * Pen service ff00 with the three notifying characteristics ff01, ff02 and ff03 that
	 * connectPen waits on.
	 */
	private final BluetoothGattService penService = BleHost.service("ff00", "ff01", "ff02", "ff03");
	/**
	 * Battery service 180f with characteristic 2a19, from which the periodic read in
	 * readsRssiAndBatteryEveryTwoSeconds takes its value.
	 */
	private final BluetoothGattService batteryService = BleHost.service("180f", "2a19");

	@Before
	public void discoverPen() {
		// The plugin must know the pen, from an advertisement at RSSI -70, before it can be
		// connected; waiting for its full update keeps a test from starting early.
		host.advertise(pen, -70, PEN_ADVERTISEMENT);
		host.waitFor("OnJavaUpdateDeviceFull " + PEN);
	}

	@After
	public void stopService() {
		host.close();
	}

	private BluetoothGatt connectPen() {
		BluetoothGatt gatt = host.connect(pen, penService, batteryService);
		host.waitForNotifications(penService, "ff01", "ff02", "ff03");
		// Clears the Unity log after connecting, so the messages from the connection sequence are
		// not among those the test body waits for or counts.
		BleHost.clearUnity();
		return gatt;
	}

	@Test
	public void connectsEnablesNotificationsAndDisconnects() {
		host.connect(pen, penService, batteryService);
		host.waitForNotifications(penService, "ff01", "ff02", "ff03");
		// Filtering on "Connect" keeps both Connecting and Connected lines. The expected order is
		// connecting on, connected, connecting off, then the device type 2.
		assertEquals(
				"[_BLEInterface OnJavaUpdateDeviceConnecting " + PEN + "!1, _BLEInterface OnJavaUpdateDeviceConnected " + PEN
						+ "!1, _BLEInterface OnJavaUpdateDeviceConnecting " + PEN + "!0, _BLEInterface OnJavaUpdateDeviceType "
						+ PEN + "!2]",
				BleHost.unity().stream().filter(m -> m.contains("Connect") || m.contains("Type")).toList().toString());
		host.plugin.disconnectDevice(PEN);
		host.waitFor("OnJavaUpdateDeviceConnected " + PEN + "!0");
		// The first GATT the shadow device recorded is the one the plugin opened; disconnecting
		// must also close it.
		assertTrue(shadowOf(shadowOf(pen).getBluetoothGatts().get(0)).isClosed());
	}

	@Test
	public void penDataShutdownAndBattery() {
		BluetoothGatt gatt = connectPen();
		// Coordinates (kind 0) and pen data (kind 1); the bytes of a good packet add up to 0 mod 256.
		host.notify(gatt, penService, "ff01", (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6, (byte) 0, (byte) -21);
		// Sum check: 1+2+3+4+5+6+0 = 21, and -21 brings it to 0. The line carries 3, the seventh
		// byte 0, and the Base64 of bytes 1 to 6.
		host.waitFor("OnJavaDeviceData " + PEN + "!3!0!AQIDBAUG");
		// Here 7+8+9+1 = 25 is cancelled by -25. The expected line holds 4, the seventh byte 1,
		// and Base64 of only 7, 8 and 9.
		host.notify(gatt, penService, "ff02", (byte) 7, (byte) 8, (byte) 9, (byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) -25);
		host.waitFor("OnJavaDeviceData " + PEN + "!4!1!BwgJ");
		// The same coordinates with a last byte of 0 sum to 21, not 0 mod 256, so no third data
		// message may appear; the count of 2 below checks that.
		host.notify(gatt, penService, "ff01", (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6, (byte) 0, (byte) 0);
		// A two-byte ff03 notification of 80 and 0x02 is expected to report battery 80.
		host.notify(gatt, penService, "ff03", (byte) 80, (byte) 0x02);
		host.waitFor("OnJavaUpdateDeviceBattery " + PEN + "!80");
		assertEquals(2, BleHost.unity().stream().filter(m -> m.contains("OnJavaDeviceData")).count());
		// The ff03 pair 0x03, 0x03 is expected to end in a shutdown message of type 3 rather than
		// a battery level.
		host.notify(gatt, penService, "ff03", (byte) 0x03, (byte) 0x03);
		host.waitFor("OnJavaDeviceShutdown " + PEN + "!3");
	}

	@Test
	public void readerDataOnFfb2() {
		// The reader uses its own service ffb0 with a single notifying characteristic ffb2, and
		// advertises battery 80.
		BluetoothDevice reader = host.device(READER);
		host.advertise(reader, -60, BleHost.readerAdvertisement(80));
		BluetoothGattService readerService = BleHost.service("ffb0", "ffb2");
		BluetoothGatt gatt = host.connect(reader, readerService);
		host.waitForNotifications(readerService, "ffb2");
		// An ffb2 frame is a type, a length, that many data bytes, then one more byte. Type 1,
		// length 4, data 1 to 4 and a trailing 9 give !1!9! with the Base64 of 1 to 4.
		host.notify(gatt, readerService, "ffb2", (byte) 1, (byte) 4, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 9);
		host.waitFor("OnJavaDeviceData " + READER + "!1!9!AQIDBA==");
		// Length 12 carries twelve data bytes, and the trailing 10 appears after type 2.
		host.notify(gatt, readerService, "ffb2", (byte) 2, (byte) 12, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5,
				(byte) 6, (byte) 7, (byte) 8, (byte) 9, (byte) 10, (byte) 11, (byte) 12, (byte) 10);
		host.waitFor("OnJavaDeviceData " + READER + "!2!10!AQIDBAUGBwgJCgsM");
		// A length byte of 0xFD is 253, more than the frame holds: the frame is forwarded whole.
		host.notify(gatt, readerService, "ffb2", (byte) 1, (byte) 0xFD, (byte) 1, (byte) 2);
		host.waitFor("OnJavaDeviceData " + READER + "!0!0!Af0BAg==");
	}

	@Test
	public void readsRssiAndBatteryEveryTwoSeconds() {
		BluetoothGatt gatt = connectPen();
		// These are the values the next periodic reads should pick up: RSSI -73 for the distance,
		// and 42 in the 2a19 battery characteristic.
		shadowOf(gatt).setRssi(-73);
		batteryService.getCharacteristic(UUID.fromString(BleHost.uuid("2a19"))).setValue(new byte[] {42});
		// Advancing two seconds triggers one round of reads; only the presence of a distance line
		// is checked, not its value.
		host.advance(Duration.ofMillis(2000));
		host.waitFor("OnJavaUpdateDeviceBattery " + PEN + "!42");
		host.waitFor("OnJavaUpdateDeviceDistance " + PEN);
	}

	@Test
	public void connectionErrorClosesOnNextTurn() {
		BluetoothGatt gatt = connectPen();
		// Calls the GATT callback directly with status 133 and a disconnected state. The plugin
		// must report disconnected and close the GATT on a later turn of the looper.
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
		host.waitFor("OnJavaUpdateDeviceConnected " + PEN + "!0");
		assertTrue(shadowOf(gatt).isClosed());
	}
}

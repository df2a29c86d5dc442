package com.sytelix.calmblue;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.sytelix.android.SyteLixPluginActivity;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Unity's part for the BLE plug-in under Robolectric: a host with Bluetooth LE, the activity, the
 * attached plug-in, and the messages the Unity stand-in received. The service runs on its own
 * threads, so waits poll the main looper that delivers the service's messages.
 */
public class BleHost {
	/**
	 * Fixed addresses, so the Unity messages can be matched per device.
	 */
	public static final String PEN = "00:11:22:33:44:55";
	public static final String READER = "66:77:88:99:AA:BB";
	/** Flags, the pen's full name and its service list (ff00, 180f). */
	public static final byte[] PEN_ADVERTISEMENT = concat(new byte[] {0x02, 0x01, 0x06, 0x13, 0x09},
			"Badanamu magic Pen".getBytes(), new byte[] {0x05, 0x02, 0x00, (byte) 0xFF, 0x0F, 0x18});

	public final ActivityController<SyteLixPluginActivity> controller;
	public final SyteLixPluginActivity activity;
	public final CalmBlueActivityPlugin plugin = new CalmBlueActivityPlugin();
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	public BleHost() {
		// BLE and the adapter are enabled before the activity starts, so the service can begin
		// scanning.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(adapter).setEnabled(true);
		controller = Robolectric.buildActivity(SyteLixPluginActivity.class).setup();
		activity = controller.get();
		plugin.attachPlugin(activity);
		// The service starts on its own threads, so readiness and scanning are polled.
		waitUntil("service ready", plugin::isServiceReady);
		waitUntil("scanning", () -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	/** The reader's short name and its B21D block: device id, service ffb0, tx power, battery. */
	public static byte[] readerAdvertisement(int battery) {
		// 0x07 is the type byte plus 6 name bytes. 0x0F is 15: the type byte plus the 14-byte
		// block.
		return concat(new byte[] {0x07, 0x08}, "BadaMR".getBytes(), new byte[] {0x0F, (byte) 0xFF, (byte) 0xB2, 0x1D,
				1, 2, 3, 4, 5, 6, 7, 8, (byte) 0xB0, (byte) 0xFF, (byte) 0xC5, (byte) battery});
	}

	/** A manufacturer block holding an NFC read of version 1 (4 bytes) and its sequence. */
	public static byte[] nfcBlock(int sequence, byte... data) {
		// The length byte counts the type, version, data length and sequence bytes plus the data.
		// For example, 4 data bytes give 8.
		return concat(new byte[] {(byte) (data.length + 4), (byte) 0xFF, 0x01, (byte) data.length}, data,
				new byte[] {(byte) sequence});
	}

	public static byte[] concat(byte[]... parts) {
		int length = 0;
		for (byte[] part : parts) length += part.length;
		byte[] result = new byte[length];
		int offset = 0;
		for (byte[] part : parts) {
			System.arraycopy(part, 0, result, offset, part.length);
			offset += part.length;
		}
		return result;
	}

	public BluetoothDevice device(String address) {
		return ShadowBluetoothDevice.newInstance(address);
	}

	/** The advertisement reaches the scan callback the service registered, as the stack does. */
	public void advertise(BluetoothDevice device, int rssi, byte[] record) {
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, rssi, record);
		// Delivers whatever the service posted to the main looper in response.
		idle();
	}

	public static String uuid(String uuid16) {
		// Puts a 16-bit UUID into the Bluetooth base UUID.
		return "0000" + uuid16 + "-0000-1000-8000-00805f9b34fb";
	}

	/** A service whose characteristics can be read and notify, each with its notification descriptor. */
	public static BluetoothGattService service(String uuid16, String... characteristics) {
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid(uuid16)),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (String characteristic : characteristics) {
			BluetoothGattCharacteristic gattCharacteristic = new BluetoothGattCharacteristic(
					UUID.fromString(uuid(characteristic)), BluetoothGattCharacteristic.PROPERTY_READ
					| BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
			// The Client Characteristic Configuration descriptor, written when notifications are
			// switched on or off.
			gattCharacteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(uuid("2902")),
					BluetoothGattDescriptor.PERMISSION_WRITE));
			service.addCharacteristic(gattCharacteristic);
		}
		return service;
	}

	/** Connects through the plug-in; the device's side accepts and offers the services. */
	public BluetoothGatt connect(BluetoothDevice device, BluetoothGattService... services) {
		plugin.connectDevice(device.getAddress());
		waitUntil("GATT connection", () -> !shadowOf(device).getBluetoothGatts().isEmpty());
		// The first gatt is the one the plug-in opened.
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		for (BluetoothGattService service : services) {
			// Services are registered before the connection is reported, so the later discovery
			// finds them.
			shadowOf(gatt).addDiscoverableService(service);
			for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
				shadowOf(gatt).allowCharacteristicNotification(characteristic);
			}
		}
		shadowOf(gatt).notifyConnection(device.getAddress());
		waitFor("OnJavaUpdateDeviceConnected " + device.getAddress() + "!1");
		return gatt;
	}

	public void waitForNotifications(BluetoothGattService service, String... characteristics) {
		for (String characteristic : characteristics) {
			BluetoothGattDescriptor descriptor = service.getCharacteristic(UUID.fromString(uuid(characteristic)))
					.getDescriptor(UUID.fromString(uuid("2902")));
			// Only the first byte is compared: it is 0x01 for enable and 0x00 for disable.
			waitUntil("notifications of " + characteristic, () -> descriptor.getValue() != null
					&& descriptor.getValue()[0] == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0]);
		}
	}

	/** The device sends a notification of the characteristic's new value. */
	public void notify(BluetoothGatt gatt, BluetoothGattService service, String characteristic, byte... value) {
		BluetoothGattCharacteristic gattCharacteristic = service.getCharacteristic(UUID.fromString(uuid(characteristic)));
		gattCharacteristic.setValue(value);
		// The callback is called directly, as the stack would call it for a notification.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, gattCharacteristic);
		idle();
	}

	/** Detaching stops the service and waits for its thread. */
	public void close() {
		plugin.detachPlugin();
		idle();
	}

	/** Advances the clock the service reads, and lets a few service turns run. */
	public void advance(Duration duration) {
		ShadowSystemClock.advanceBy(duration);
		// Real time lets the service thread run its turns against the advanced clock.
		sleep(200);
		idle();
	}

	public static List<String> unity() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) messages.add(item.msg);
		return messages;
	}

	public static void clearUnity() {
		// Clears all captured logs, not only Unity's.
		ShadowLog.clear();
	}

	/** Waits for a Unity message of the BLE interface that starts with "method payload". */
	public void waitFor(String message) {
		waitUntil(message, () -> unity().stream().anyMatch(m -> m.startsWith("_BLEInterface " + message)));
	}

	public void waitUntil(String what, BooleanSupplier condition) {
		// 5 s deadline. The condition is checked every 10 ms, with the main looper idled in
		// between.
		long deadline = System.nanoTime() + 5_000_000_000L;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > deadline) fail("timed out waiting for " + what + "; Unity got " + unity());
			sleep(10);
			idle();
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}

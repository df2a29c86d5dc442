/*
 * Robolectric tests of how advertisement records, or a device's name and cached UUIDs, decide
 * which device class is created, and of parsing the manufacturer data. Advertisements are
 * length-type-value records, so each test array starts with a length byte that counts the type
 * byte and the payload.
 */
package com.sytelix.androidble;

import static com.sytelix.calmblue.BleHost.concat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ParcelUuid;

import com.sytelix.calmblue.BleHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Telling devices apart from their advertisements, and reading the reader's manufacturer data. */
@RunWith(RobolectricTestRunner.class)
public class ScanDataTest {
	/**
	 * Manufacturer payload after the type byte: the first two bytes B2 1D are required, bytes 01
	 * to 08 come out as device id "0102030405060708", 0xC5 read as a signed byte gives tx power
	 * -59, and the last byte is battery 80.
	 */
	private static final byte[] COMPANY_BLOCK = {(byte) 0xB2, 0x1D, 1, 2, 3, 4, 5, 6, 7, 8, (byte) 0xB0, (byte) 0xFF, (byte) 0xC5, 80};
	private final Context context = RuntimeEnvironment.getApplication();
	private final IDeviceStatusUpdater updater = null;

	/**
	 * The device is built whatever the records hold, but it is returned only when isKnownDevice
	 * accepts them, so null means not recognized.
	 */
	private BLEDevice create(byte[] advertisement) {
		ScanData[] data = ScanResponseDataParser.parseScanData(advertisement);
		BLEDevice device = BLEDeviceFactory.createDevice(context, ShadowBluetoothDevice.newInstance("00:00:00:00:00:01"), data, updater);
		return BLEDeviceFactory.isKnownDevice(data) ? device : null;
	}

	/**
	 * The 16-bit UUIDs are expanded to full strings with BleHost.uuid before they are set as the
	 * device's cached UUIDs.
	 */
	private static BluetoothDevice named(String name, String... uuids16) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:00:00:00:00:02");
		shadowOf(device).setName(name);
		if (uuids16.length > 0) {
			ParcelUuid[] uuids = new ParcelUuid[uuids16.length];
			for (int i = 0; i < uuids16.length; i++) uuids[i] = ParcelUuid.fromString(BleHost.uuid(uuids16[i]));
			shadowOf(device).setUuids(uuids);
		}
		return device;
	}

	@Test
	public void identifiesDevicesFromAdvertisements() {
		assertTrue(create(BleHost.PEN_ADVERTISEMENT) instanceof SmartEduBLEPen);
		// Type 02, the incomplete 16-bit UUID list, holding ff00 and 180f in little-endian order.
		assertTrue(create(new byte[] {0x05, 0x02, 0x00, (byte) 0xFF, 0x0F, 0x18}) instanceof SmartEduBLEPen);
		// ff00 alone in a complete list, type 03, is accepted as the pen.
		assertTrue(create(new byte[] {0x03, 0x03, 0x00, (byte) 0xFF}) instanceof SmartEduBLEPen);
		assertTrue(create(BleHost.readerAdvertisement(80)) instanceof DualiBLEReader);
		// The same ff00 alone in an incomplete list, type 02, is rejected.
		assertEquals(null, create(new byte[] {0x03, 0x02, 0x00, (byte) 0xFF}));
		// BadaMR as a shortened name, type 08, with no other record, is rejected.
		assertEquals(null, create(concat(new byte[] {0x07, 0x08}, "BadaMR".getBytes())));
		assertEquals(null, create(concat(new byte[] {0x06, 0x09}, "Other".getBytes())));
	}

	@Test
	public void identifiesDevicesFromNameAndCachedUuids() {
		// A pen is recognized from the name alone, with no cached UUIDs.
		assertTrue(BLEDeviceFactory.createDevice(context, named("Bada Pen"), updater) instanceof SmartEduBLEPen);
		assertTrue(BLEDeviceFactory.createDevice(context, named("Badanamu Magic Reader", "ffb0"), updater) instanceof DualiBLEReader);
		// With only 180f cached, neither name is recognized.
		assertFalse(BLEDeviceFactory.isKnownDevice(named("BadaMR", "180f")));
		assertFalse(BLEDeviceFactory.isKnownDevice(named("Badanamu Magic Pen", "180f")));
		assertFalse(BLEDeviceFactory.isKnownDevice(named("Other")));
	}

	@Test
	public void readsReaderManufacturerData() {
		ManufacturerSpecificData data = ManufacturerSpecificDataFactory.parseManufacturerData(COMPANY_BLOCK);
		DualiAdvertisementData advertisement = (DualiAdvertisementData) data;
		assertEquals("0102030405060708", advertisement.getDeviceId());
		assertEquals(-59, advertisement.getTxPower().getTxPower());
		assertEquals(80, advertisement.getBattery());

		// Version 1, length 4, four data bytes, then sequence 3.
		DualiAdvertisementNfcData v1 = (DualiAdvertisementNfcData) ManufacturerSpecificDataFactory.parseManufacturerData(
				new byte[] {1, 4, 9, 8, 7, 6, 3});
		assertArrayEquals(new byte[] {9, 8, 7, 6}, v1.getNfcData());
		assertEquals(3, v1.getSequence());
		// Version 2 carries 12 data bytes before its sequence byte.
		DualiAdvertisementNfcData v2 = (DualiAdvertisementNfcData) ManufacturerSpecificDataFactory.parseManufacturerData(
				new byte[] {2, 12, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 4});
		assertEquals(2, v2.getNfcDataVersion());
		assertEquals(12, v2.getNfcData().length);
		assertEquals(4, v2.getSequence());
	}

	@Test
	public void rejectsMalformedData() {
		// The second record claims length 0x0F but only two bytes follow, so parsing keeps just
		// the Flags record.
		ScanData[] parsed = ScanResponseDataParser.parseScanData(new byte[] {0x02, 0x01, 0x06, 0x0F, (byte) 0xFF, 1, 2});
		assertEquals(1, parsed.length);
		assertEquals(ScanDataType.Flags, parsed[0].getType());
		// Type 0xFF still maps to manufacturer data, so the record above was dropped because of
		// its length.
		assertEquals(ScanDataType.ManufacturerSpecificData, ScanResponseDataParser.parseScanDataType((byte) 0xFF));

		byte[] otherCompany = COMPANY_BLOCK.clone();
		// Company byte 1E in place of 1D makes the block Unknown.
		otherCompany[1] = 0x1E;
		assertEquals(ManufacturerDataType.Unknown, ManufacturerSpecificDataFactory.parseManufacturerData(otherCompany).getType());
		// Length 4, but five bytes come before the sequence byte, so the size has to match
		// exactly.
		assertEquals(ManufacturerDataType.Unknown,
				ManufacturerSpecificDataFactory.parseManufacturerData(new byte[] {1, 4, 9, 8, 7, 6, 5, 3}).getType());
		// Version 2 with length 4 is rejected, whereas the valid version 2 block above held 12
		// bytes.
		assertEquals(ManufacturerDataType.Unknown,
				ManufacturerSpecificDataFactory.parseManufacturerData(new byte[] {2, 4, 9, 8, 7, 6, 3}).getType());
	}
}

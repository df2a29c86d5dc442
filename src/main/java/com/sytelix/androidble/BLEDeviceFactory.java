/*
 * Classifies a discovered BluetoothDevice as one of two known kinds, or as a generic BLEDevice,
 * and builds the matching object. One createDevice overload judges from parsed advertisement
 * records such as name records, service lists and manufacturer data. The other judges from the
 * device's reported name and its cached service UUIDs. In both, the reader check runs before the
 * pen check, so a device that matches both becomes a reader, and isKnownDevice applies the same
 * checks without building anything.
 */
package com.sytelix.androidble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.UUID;

class BLEDeviceFactory {

	public static BLEDevice createDevice(Context context, BluetoothDevice device, ScanData[] data, IDeviceStatusUpdater statusUpdater) {
		return isDualiReader(data) ? new DualiBLEReader(context, device, statusUpdater) 
				: isSmartEduPen(data) ? new SmartEduBLEPen(context, device, statusUpdater) 
				: new BLEDevice(context, device, statusUpdater);

	}

	public static BLEDevice createDevice(Context context, BluetoothDevice device, IDeviceStatusUpdater statusUpdater) {
		return isDualiReader(device) ? new DualiBLEReader(context, device, statusUpdater) 
				: isSmartEduPen(device) ? new SmartEduBLEPen(context, device, statusUpdater) 
				: new BLEDevice(context, device, statusUpdater);

	}
	
	public static boolean isKnownDevice(BluetoothDevice device) {
		return isDualiReader(device) || isSmartEduPen(device);
	}
	
	public static boolean isKnownDevice(ScanData[] data) {
		return isDualiReader(data) || isSmartEduPen(data);
	}
	
	
	private static boolean isDualiReader(BluetoothDevice device) {
		boolean out = false;
		String deviceName = device.getName();
		Log.d("BLEDeviceFactory", "Device Name: " + deviceName);

		// Names are compared exactly and case-sensitively; after a name match, a null UUID cache
		// lets the name decide alone, while a non-null cache must contain the service UUID below.
		if (deviceName != null && (deviceName.compareTo("Badanamu Magic Reader") == 0 || deviceName.compareTo("BadaMR") == 0)) {
			boolean serviceFound = false;
			boolean zeroServicesFound = false;
			UUID nfcUUID = BadanamuGatt.uuid("0000ffb0-0000-1000-8000-00805f9b34fb");
			ParcelUuid[] uuids = device.getUuids();
			if (uuids != null) {
				for (int i = 0; i < uuids.length; i++) {
					UUID uuid = uuids[i].getUuid();
					if (nfcUUID.compareTo(uuid) == 0) {
						serviceFound = true;
						break;
					}
				}
			} else {
				Log.d("BLEDeviceFactory", "No cached service UUIDS.");
				zeroServicesFound = true;
			}
			// Example: the name matches and getUuids returns an empty array, so nothing is found
			// and the result is false; if it returns null instead, the result is true.
			out = serviceFound || zeroServicesFound;
		}

		return out;
	}
	
	private static boolean isDualiReader(ScanData[] data) {
        boolean out = false;
        // Needs both a short-name record with exactly this value and a manufacturer record of the
        // given type; unlike the cached-device check, the name alone is never enough.
        ShortNameScanData shortName = (ShortNameScanData) getDataIfExists(ScanDataType.ShortLocalName,
                data);
        if (shortName != null) {
            if (shortName.getName().compareTo("BadaMR") == 0) {
                ManufacturerSpecificScanData dualiScanData = getManufacturerDataWithType(ManufacturerDataType.DualiAdvertisement, data);
                if (dualiScanData != null) {
                    out = true;
                }
            }
        }
        return out;
    }

    private static boolean isSmartEduPen(BluetoothDevice device) {
        boolean out = false;
        String deviceName = device.getName();
        Log.d("BLEDeviceFactory", "Device Name: " + deviceName);
        // Three exact spellings are accepted, differing in case and wording; any other variant
        // fails.
        boolean isPen = deviceName != null && (deviceName.compareTo("Badanamu Magic Pen") == 0 || deviceName.compareTo("Badanamu magic Pen") == 0 || deviceName.compareTo("Bada Pen") == 0);

        if (isPen) {
            boolean serviceFound = false;
            boolean zeroServicesFound = false;
            UUID penUUID = BadanamuGatt.uuid("0000ff00-0000-1000-8000-00805f9b34fb");
            ParcelUuid[] uuids = device.getUuids();
            if (uuids != null) {
                Log.d("BLEDeviceFactory", "Service Count: " + uuids.length);
                for (int i = 0; i < uuids.length; i++) {
                    UUID uuid = uuids[i].getUuid();
                    if (penUUID.compareTo(uuid) == 0) {
                        serviceFound = true;
                        break;
                    }
                }
            } else {
                Log.d("BLEDeviceFactory", "No cached service UUIDS.");
                zeroServicesFound = true;
            }
            // As in the reader check, a null UUID cache lets the name decide alone, while a
            // non-null cache must contain the pen service.
            out = serviceFound || zeroServicesFound;
        }
        return out;
    }

    private static boolean isSmartEduPen(ScanData[] data) {
        // Starts true and is cleared only when every route fails: the exact full name, an
        // incomplete 16-bit list holding both services, or a complete 16-bit list holding the
        // first. Example: no name record and an incomplete list missing the second service still
        // give true if a complete list holds the first.
        boolean out = true;

        NameScanData name = (NameScanData) getDataIfExists(ScanDataType.FullLocalName, data);
        if (name == null || name.getName().compareTo("Badanamu magic Pen") != 0){
        	ServiceList16 incompleteServiceList = (ServiceList16) getDataIfExists(ScanDataType.IncompleteServiceList16, data);
        	if (incompleteServiceList == null || !incompleteServiceList.hasService("0000ff00-0000-1000-8000-00805f9b34fb") || !incompleteServiceList.hasService("0000180f-0000-1000-8000-00805f9b34fb")) {
        		ServiceList16 serviceList = (ServiceList16) getDataIfExists(ScanDataType.CompleteServiceList16, data);
        		if (serviceList == null) {
        			out = false;
        		}else {
        			if (!serviceList.hasService("0000ff00-0000-1000-8000-00805f9b34fb")){
        				out = false;
        			}
        		}
        		
        	}
        	
        }
        return out;
    }

    /**
     * Returns the first record of the type, or null when none exists; later records of that type
     * are ignored.
     */
    private static ScanData getDataIfExists(ScanDataType type, ScanData[] data) {
        ScanData out = null;
        for (int i = 0; i < data.length; i++) {
            if (data[i].getType() == type) {
                out = data[i];
                break;
            }
        }

        return out;
    }

    /**
     * Searches only manufacturer-specific records and returns the first whose payload reports the
     * requested type, else null.
     */
    private static ManufacturerSpecificScanData getManufacturerDataWithType(ManufacturerDataType type,
            ScanData[] data) {
        ManufacturerSpecificScanData out = null;
        for (int i = 0; i < data.length; i++) {
            if (data[i].getType() == ScanDataType.ManufacturerSpecificData) {
                ManufacturerSpecificScanData manufacturerData = (ManufacturerSpecificScanData) data[i];
                ManufacturerSpecificData typedData = manufacturerData.getData();
                if (typedData.getType() == type) {
                    out = manufacturerData;
                    break;
                }
            }
        }

        return out;
    }
}

/*
 * Reads a MIFARE Ultralight tag with one read command and wraps the bytes as a V3-tagged record.
 * The close call sits in finally, so the tag is closed even when connect or read fails. Any
 * failure leaves data null and the method returns null, which DataReader then does not push.
 */
package com.sytelix.calmnfc.data;

import android.annotation.TargetApi;
import android.util.Log;

import com.sytelix.calmnfc.NfcReader;
import com.sytelix.calmnfc.NfcRecordVersion;
import com.sytelix.calmnfc.records.NfcRecord;
import com.sytelix.calmnfc.records.NfcRecordV2;
import com.sytelix.calmnfc.techs.INfcTech;

import java.io.IOException;

@TargetApi(10)
public final class DataReaderV3 extends DataReader {
	private static final String TAG = "DataReaderV3";

	public DataReaderV3(INfcTech nfc, NfcReader parentReader) {
		super(nfc, parentReader);
	}

	private byte[] Read(INfcTech nfc) throws IOException {
		byte[] readCommand = new byte[]{
				0x30,       // read command;
				0x04};      // from page 4, the first user page: four pages, 16 bytes;
		return nfc.transceive(readCommand);
	}

	@Override
	protected NfcRecord ReadData(INfcTech nfc) {
		NfcRecord result = null;

		byte[] data = null;
		try {
			nfc.connect();
			nfc.setTimeout(500);
			data = Read(nfc);
		} catch (IOException e) {
			Log.e(TAG, "Error reading data from tag.. ", e);
		} finally {
			try {
				nfc.close();
			} catch (IOException e) {
				Log.e(TAG, "Error closing tag.. ", e);
			}
		}

		if (data != null) {
			// The V2 record class is reused here; only the version value marks it as V3.
			result = new NfcRecordV2(NfcRecordVersion.VERSION_V3, data);
		}

		return result;
	}
}

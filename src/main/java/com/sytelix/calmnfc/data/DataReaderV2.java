/*
 * Reads a tag as a V2 record: connect with a 500 ms timeout, authenticate when a password is set,
 * read, then close. An IOException in any step is logged and the next step still runs, except a
 * connect failure, which returns null without closing. A record is produced only if the read
 * returned data.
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
public final class DataReaderV2 extends DataReader {
	private static final String TAG = "V2DataReader";

	private final byte[] password;

	public DataReaderV2(INfcTech nfc, NfcReader parentReader, byte[] pass) {
		super(nfc, parentReader);
		password = pass;
	}

	private void Authorize(INfcTech nfc) throws IllegalArgumentException, IOException {
		// A null password skips authentication; otherwise exactly 4 bytes follow the 0x1b opcode,
		// giving a 5-byte command.
		if (password != null){
			if (password.length != 4){
				throw new IllegalArgumentException("Password length should be 4 bytes.");
			}
			byte[] authCommand = new byte[]{
					0x1b,       // authenticate command;
					password[0],
					password[1],
					password[2],
					password[3]};
			nfc.transceive(authCommand);
		}
	}

	private byte[] Read(INfcTech nfc) throws IOException {
		byte[] readCommand = new byte[]{};
		return nfc.transceive(readCommand);
	}

	@Override
	protected NfcRecord ReadData(INfcTech nfc) {
		NfcRecord result = null;

		try {
			nfc.connect();
			nfc.setTimeout(500);
		} catch (IOException e) {
			Log.e(TAG, "Error connecting to tag.. " + e.getMessage(), e);
			return result;
		}

		// An authentication failure is only logged, so the read is still attempted.
		try {
			Authorize(nfc);
		} catch (IOException e) {
			Log.e(TAG, "Error authenticating to tag.. " + e.getMessage(), e);
		}

		byte[] data = null;
		try {
			data = Read(nfc);
		} catch (IOException e) {
			Log.e(TAG, "Error reading data from tag.. " + e.getMessage(), e);
		}

		try {
			nfc.close();
		} catch (IOException e) {
			Log.e(TAG, "Error closing tag.. " + e.getMessage(), e);
		}

		if (data != null) {
			result = new NfcRecordV2(NfcRecordVersion.VERSION_V2, data);
		}

		return result;
	}
}

/*
 * Receives NFC intents for one activity through foreground dispatch and turns them into NfcRecord
 * objects held in a shared stack. Tag-discovered intents for MIFARE Ultralight tags start a
 * DataReaderV3 on its own thread, which pushes its result back through PushRecord. NDEF intents
 * are parsed on the caller's thread and pushed directly. Consumers drain records with PopRecord,
 * and every stack access locks recordLock because reader threads and the consumer run
 * concurrently. onResume and onPause switch dispatch and notification muting together.
 */
package com.sytelix.calmnfc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.Parcelable;
import android.util.Log;

import com.sytelix.calmnfc.data.DataReader;
import com.sytelix.calmnfc.data.DataReaderV2;
import com.sytelix.calmnfc.data.DataReaderV3;
import com.sytelix.calmnfc.records.NfcRecord;
import com.sytelix.calmnfc.techs.INfcTech;
import com.sytelix.calmnfc.techs.MifareUltralightImpl;

import java.util.LinkedList;

public class NfcReader {
	private static final String TAG = "NfcReader";

	private boolean nfcSupported = false;
	private NfcAdapter adapter = null;
	private PendingIntent intent = null;
	private final Activity activity;

	/**
	 * Used as a stack: push and pop both work at the head, so PopRecord returns the newest record
	 * first.
	 */
	private final LinkedList<NfcRecord> records = new LinkedList<NfcRecord>();
	private final Object recordLock = new Object();

	public NfcReader(Activity _activity) {
		this.activity = _activity;
		nfcSupported = this.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);

		// SINGLE_TOP makes a dispatched tag intent reach the running activity through onNewIntent
		// instead of starting a new instance.
		Intent intentFg = new Intent(this.activity, this.activity.getClass());
		intentFg.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent = PendingIntent.getActivity(this.activity, 0, intentFg, PendingIntent.FLAG_UPDATE_CURRENT);

		adapter = NfcAdapter.getDefaultAdapter(this.activity);
		// The notification stream stays muted while dispatch is enabled and is unmuted again in
		// onPause.
		muteNFCAudio(true);

		if (adapter != null) {
			// Null filters and tech lists route every tag to this activity as
			// ACTION_TAG_DISCOVERED.
			adapter.enableForegroundDispatch(activity, intent, null, null);
		}
		Log.d(TAG, "initialized nfc reader");
	}

	public void onResume() {
		if (adapter != null) {
			Log.d(TAG, "nfc reader resume");
			muteNFCAudio(true);
			adapter.enableForegroundDispatch(activity, intent, null, null);
		}
	}

	public void onPause() {
		if (adapter != null) {
			Log.d(TAG, "nfc reader pause");
			muteNFCAudio(false);
			adapter.disableForegroundDispatch(activity);
		}
	}

	public int PollCount() {
		int value = 0;
		synchronized (recordLock) {
			value = records.size();
		}
		return value;
	}

	public void PushRecord(NfcRecord record) {
		Log.d(TAG, "adding new record");
		synchronized (recordLock) {
			records.push(record);
		}
	}

	public NfcRecord PopRecord() {
		NfcRecord record = null;
		synchronized (recordLock) {
			if (records.size() > 0) {
				record = records.pop();
			}
		}
		return record;
	}

	/**
	 * Returns null for any version other than V2 or V3.
	 */
	private DataReader CreateReader(INfcTech nfc, NfcRecordVersion tagVersion) {
		DataReader reader = null;
		if (tagVersion == NfcRecordVersion.VERSION_V2) {
			reader = new DataReaderV2(nfc, this, new byte[]{});
		} else if (tagVersion == NfcRecordVersion.VERSION_V3) {
			reader = new DataReaderV3(nfc, this);
		}
		return reader;
	}

	private void consumeTag(Intent intent) {
		Log.d(TAG, "new tag discovered");
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

		// Only tags exposing MifareUltralight are read, and they are always read as V3 whatever
		// they hold. Reading runs off the calling thread, so the record shows up in the stack
		// later.
		String tech = MifareUltralight.class.getName();
		String[] techList = tag.getTechList();

		for (int i = 0; i < techList.length; i++) {
			if (tech.equals(techList[i])) {
				Log.d(TAG, "tag matching tech: " + techList[i]);
				Log.d(TAG, "reading tag");

				DataReader dr = CreateReader(
						new MifareUltralightImpl(MifareUltralight.get(tag)),
						NfcRecordVersion.VERSION_V3);

				StartReadingCode(dr);
				break;
			}
		}
	}

	private void consumeTech(Intent intent) {
		Log.d(TAG, "new tech discovered");
	}

	@TargetApi(16)
	private void processNdef(NdefMessage message) {
		NdefRecord[] records = message.getRecords();

		if (records == null) {
			return;
		}

		for (int i = 0; i < records.length; i++) {
			Log.d(TAG, "processing ndef record: " + records[i].toMimeType());
			byte[] bytes = records[i].getPayload();
			// A null payload ends processing of this whole message, not just of this record.
			if (bytes == null) {
				return;
			}
			int length = bytes.length;
			NfcRecordVersion version = NfcRecordVersion.VERSION_UNKNOWN;
			// The version comes only from payload size: 4 bytes gives V1, 12 or 24 gives V3, and
			// any other length stays VERSION_UNKNOWN but is still pushed.
			switch (length) {
				case 4:
					version = NfcRecordVersion.VERSION_V1;
					break;
				case 12:
					version = NfcRecordVersion.VERSION_V3;
					break;
				case 24:
					Log.w(TAG, "payload length is: " + length + ". parsing as V3 tag (because sample ICs we received has their payload length misconfigured).");
					version = NfcRecordVersion.VERSION_V3;
				default:
					Log.d(TAG, "read unknown version, payload length: " + length);
					break;
			}
			PushRecord(new NfcRecord(version, bytes));
		}
	}

	/**
	 * Returns null when the intent carries no NDEF messages.
	 */
	private NdefMessage[] getNdefMessages(Intent intent) {
		Parcelable[] msgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

		NdefMessage[] ndefMessages = null;
		if (msgs != null) {
			ndefMessages = new NdefMessage[msgs.length];
			for (int i = 0; i < msgs.length; i++) {
				ndefMessages[i] = (NdefMessage)msgs[i];
			}
		}

		return ndefMessages;
	}

	private void consumeNdef(Intent intent) {
		Log.d(TAG, "new Ndef discovered");
		NdefMessage[] messages = getNdefMessages(intent);

		for (int i = 0; i < messages.length; i++) {
			processNdef(messages[i]);
		}
	}

	/**
	 * Checked in the order tag, tech, NDEF; intents with any other action are ignored.
	 */
	public void consumeIntent(Intent intent) {
		String action = intent.getAction();
		boolean isTag = NfcAdapter.ACTION_TAG_DISCOVERED.equals(action);
		boolean isTech = NfcAdapter.ACTION_TECH_DISCOVERED.equals(action);
		boolean isNdef = NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action);
		if (isTag) {
			consumeTag(intent);
		} else if (isTech) {
			consumeTech(intent);
		} else if (isNdef) {
			consumeNdef(intent);
		}
	}

	/**
	 * Starts a fresh thread per tag; nothing joins it, and its result comes back only through
	 * PushRecord.
	 */
	private void StartReadingCode(DataReader dr) {
		Thread t = new Thread(dr);
		t.setName("ReadNFC");
		t.start();
	}

	public boolean hasNfcSupport() {
		return nfcSupported;
	}

	private void muteNFCAudio(boolean mute) {
		AudioManager amanager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
		amanager.setStreamMute(AudioManager.STREAM_NOTIFICATION, mute);
	}
}

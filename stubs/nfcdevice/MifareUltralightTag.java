/*
 * Stand-in for one MIFARE Ultralight tag as Android's tag service (android.nfc.INfcTag) sees it.
 * It holds the tag's bytes and answers the calls that android.nfc.tech.MifareUltralight makes on
 * it: READ (0x30, page) gives four pages, 16 bytes, rolling over at the end of memory; any other
 * command fails. Timeouts and reconnects keep INfcTag.Default's success answers. A tag taken out
 * of the field refuses to connect. tag() builds the real android.nfc.Tag that an NFC intent carries.
 */
package nfcdevice;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

public class MifareUltralightTag extends INfcTag.Default {
	private static final int SUCCESS = 0;
	private static final int ERROR_CONNECT = -5;
	private static final byte NXP_MANUFACTURER_ID = 0x04;
	private static final byte READ = 0x30;

	private final byte[] memory;
	private boolean inField = true;
	private int connectedTechnology = -1;

	public MifareUltralightTag(byte[] memory) {
		this.memory = memory;
	}

	/** Takes the tag out of the reader's field; later connects fail. */
	public void removeFromField() {
		inField = false;
	}

	public Tag tag() {
		Bundle nfcA = new Bundle();
		nfcA.putShort(NfcA.EXTRA_SAK, (short) 0x00);
		nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[] {0x44, 0x00});
		Bundle ultralight = new Bundle();
		ultralight.putBoolean(MifareUltralight.EXTRA_IS_UL_C, false);
		byte[] id = {NXP_MANUFACTURER_ID, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06};
		return new Tag(id, new int[] {TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT},
				new Bundle[] {nfcA, ultralight}, 1, 1L, this);
	}

	/**
	 * Any cookie counts as current in this stub. Android's NFC service instead compares the cookie
	 * with the tag now in the field.
	 */
	@Override
	public boolean isTagUpToDate(long cookie) {
		return true;
	}

	@Override
	public int connect(int serviceHandle, int technology) {
		if (!inField) {
			return ERROR_CONNECT;
		}
		connectedTechnology = technology;
		return SUCCESS;
	}

	@Override
	public TransceiveResult transceive(int serviceHandle, byte[] data, boolean raw) {
		if (!inField || connectedTechnology == -1) {
			return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
		}
		if (data.length != 2 || data[0] != READ) {
			return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
		}
		byte[] pages = new byte[16];
		for (int i = 0; i < pages.length; i++) {
			pages[i] = memory[((data[1] & 0xFF) * 4 + i) % memory.length];
		}
		return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, pages);
	}
}

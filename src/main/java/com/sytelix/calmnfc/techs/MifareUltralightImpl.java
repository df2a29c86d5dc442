/*
 * Adapts Android's MifareUltralight tag technology to INfcTech by passing each call straight to
 * the wrapped object, so that the data readers can drive this tag type through the common
 * interface.
 */
package com.sytelix.calmnfc.techs;

import android.annotation.TargetApi;
import android.nfc.tech.MifareUltralight;

import java.io.IOException;

/**
 * MifareUltralight exists from API level 10.
 */
@TargetApi(10)
public class MifareUltralightImpl implements INfcTech {
	private final MifareUltralight tech;

	public MifareUltralightImpl(MifareUltralight _tech) {
		tech = _tech;
	}

	@Override
	public void connect() throws IOException {
		tech.connect();
	}

	@Override
	public void close() throws IOException {
		tech.close();
	}

	@Override
	public byte[] transceive(byte[] data) throws IOException {
		return tech.transceive(data);
	}

	@Override
	public void setTimeout(int timeout) {
		tech.setTimeout(timeout);
	}
}

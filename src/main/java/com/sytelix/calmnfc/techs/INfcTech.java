package com.sytelix.calmnfc.techs;

import java.io.IOException;

/**
 * The tag technology operations the data readers use.
 */
public interface INfcTech {
	void connect() throws IOException;
	void close() throws IOException;
	byte[] transceive(byte[] data) throws IOException;
	/**
	 * Timeout in milliseconds, as for Android's tag technologies.
	 */
	void setTimeout(int timeout);
}

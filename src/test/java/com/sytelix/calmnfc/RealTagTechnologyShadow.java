package com.sytelix.calmnfc;

import static org.robolectric.util.reflector.Reflector.reflector;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's own shadow of BasicTagTechnology only flags connect and close. This one runs the
 * framework's code, so that they reach the tag's service, as they do on a device.
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class RealTagTechnologyShadow {
	@RealObject private Object realTechnology;

	@Implementation
	protected void connect() throws IOException {
		// @Direct runs the framework method itself rather than this shadow, so the call cannot
		// loop back here.
		reflector(TechnologyReflector.class, realTechnology).connect();
	}

	@Implementation
	protected void close() throws IOException {
		reflector(TechnologyReflector.class, realTechnology).close();
	}

	@ForType(className = "android.nfc.tech.BasicTagTechnology")
	interface TechnologyReflector {
		@Direct
		void connect() throws IOException;

		@Direct
		void close() throws IOException;
	}
}

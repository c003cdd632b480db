package it.sellatec.ellips.capi.http.arubautils;

import java.util.HashMap;

/**
 * Headers that the application adds to every request of the process.
 */
public class HttpAdditionalInfoUtils {

	private static final HashMap<String, String> additionalHeaders = new HashMap<String, String>();

	public static synchronized void addAdditionalHeader(String name, String value) {
		additionalHeaders.put(name, value);
	}

	/**
	 * A copy, so a caller may walk it while another thread adds a header.
	 */
	public static synchronized HashMap<String, String> listAdditionalHeaders() {
		return new HashMap<String, String>(additionalHeaders);
	}
}

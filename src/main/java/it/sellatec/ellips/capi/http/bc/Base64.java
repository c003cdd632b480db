/*
 * Returns the standard Base64 encoding of data as bytes, without line breaks.
 */
package it.sellatec.ellips.capi.http.bc;

public class Base64 {

	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}
}

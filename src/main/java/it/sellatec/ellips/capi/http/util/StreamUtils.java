/*
 * Copies in to out in 8 KB chunks until end of stream, closing neither; an empty input writes
 * nothing.
 */
package it.sellatec.ellips.capi.http.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int letti = in.read(buffer);
		while (letti != -1) {
			out.write(buffer, 0, letti);
			letti = in.read(buffer);
		}
	}
}

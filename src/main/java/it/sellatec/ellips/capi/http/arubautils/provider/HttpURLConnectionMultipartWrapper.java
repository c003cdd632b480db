/*
 * Writes a multipart/form-data body straight into the connection's output stream and then reads
 * the reply. The constructor fixes the method and headers, each add call appends one part in call
 * order, and finish closes the body and collects the response. A status other than 200 becomes an
 * HttpStatusException carrying the server's error body.
 */
package it.sellatec.ellips.capi.http.arubautils.provider;

import it.sellatec.ellips.capi.http.arubautils.HttpStatusException;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.http.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A multipart/form-data POST on a connection that the provider prepared (proxy, TLS, time-outs).
 */
public class HttpURLConnectionMultipartWrapper implements MultipartWrapper {

	private static final String CRLF = "\r\n";
	private final HttpURLConnection httpConn;
	// random, so that no content holds it
	private final String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
	private OutputStream out;

	/**
	 * Method and headers must be set here, before write opens the output stream, since
	 * HttpURLConnection refuses request properties once it is connected.
	 */
	public HttpURLConnectionMultipartWrapper(HttpURLConnection httpConn) throws IOException {
		this.httpConn = httpConn;
		httpConn.setRequestMethod("POST");
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
		httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
	}

	/**
	 * Opens the output stream on first use; every later write and the file copy reuse it.
	 */
	private void write(String text) throws IOException {
		if (out == null)
			out = httpConn.getOutputStream();
		out.write(text.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void addFormField(String name, String value) throws IOException {
		write("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF
				+ "Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF + value + CRLF);
	}

	@Override
	public void addFilePart(String fieldName, String fileName, InputStream stream) throws IOException {
		write("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + fieldName
				+ "\"; filename=\"" + fileName + "\"" + CRLF
				+ "Content-Type: application/octet-stream" + CRLF + CRLF);
		// Relies on the write above having opened out; the stream is copied to its end but not
		// closed here.
		StreamUtils.copyStream(stream, out);
		write(CRLF);
	}

	@Override
	public UrlReturn finish() throws IOException {
		// The closing delimiter is the boundary followed by "--". If no part was added, this write
		// opens the stream, so out is not null at close.
		write("--" + boundary + "--" + CRLF);
		out.close();
		UrlReturn ret = new UrlReturn();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = httpConn.getInputStream()) {
			StreamUtils.copyStream(in, body);
		} catch (IOException ex) {
			int code = httpConn.getResponseCode();
			// A failure with status 200 or with no readable status (-1) carries no HTTP error, so
			// the original exception is rethrown unchanged.
			if (code == HttpURLConnection.HTTP_OK || code == -1)
				throw ex;
			InputStream err = httpConn.getErrorStream();
			if (err != null) {
				try {
					StreamUtils.copyStream(err, body);
				} finally {
					err.close();
				}
			}
			// For example, a 404 with error body "missing" becomes HttpStatusException(404, those
			// bytes, ex), which keeps ex's message.
			throw new HttpStatusException(code, body.toByteArray(), ex);
		}
		ret.setStatus("OK");
		ret.setStatusMessage("OK");
		ret.setData(body.toByteArray());
		return ret;
	}
}

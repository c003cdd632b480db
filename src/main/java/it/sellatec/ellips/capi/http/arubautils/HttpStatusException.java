package it.sellatec.ellips.capi.http.arubautils;

import java.io.IOException;

/**
 * An HTTP error status, with the error body the server sent.
 */
public class HttpStatusException extends IOException {

	private final int status_code;
	private final byte[] errodata;

	public HttpStatusException(int status_code, byte[] errodata, Throwable cause) {
		super(cause != null ? cause.getMessage() : "HTTP " + status_code, cause);
		this.status_code = status_code;
		this.errodata = errodata;
	}

	public int getStatus_code() {
		return status_code;
	}

	public byte[] getErrodata() {
		return errodata;
	}
}

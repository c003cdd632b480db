package it.sellatec.ellips.capi.http.arubautils;

import java.util.List;

/**
 * The result of a request: status "OK" or "KO", its message, the HTTP status code of a failure
 * (-1 when there is none), the body, the error body and the Set-Cookie values.
 */
public class UrlReturn {

	private String status;
	private String statusMessage;
	private int status_code;
	private byte[] data;
	private byte[] errordata;
	private List<String> cookieList;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public int getStatus_code() {
		return status_code;
	}

	public void setStatus_code(int status_code) {
		this.status_code = status_code;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getErrordata() {
		return errordata;
	}

	public void setErrordata(byte[] errordata) {
		this.errordata = errordata;
	}

	public List<String> getCookieList() {
		return cookieList;
	}

	public void setCookieList(List<String> cookieList) {
		this.cookieList = cookieList;
	}
}

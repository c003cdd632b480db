/*
 * Carries everything a request needs besides its URL, passed to UrlClient and the providers. Every
 * field is a plain getter and setter pair with no checks. The one exception is the header list,
 * which starts empty and is never left null. The body can be given as a byte array or as a stream,
 * and both setters are independent of each other.
 */
package it.sellatec.ellips.capi.http.arubautils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * What a request carries besides its URL: the type (SOAP, JSON, TSA, OCSP) that chooses the
 * Content-Type, the headers and the body to post.
 */
public class RequestData {

	private String type;
	private String acceptHeader;
	private String soapAction;
	private String contentType;
	private List<Parameters> param = new ArrayList<Parameters>();
	private byte[] postdata;
	private InputStream postStream;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAcceptHeader() {
		return acceptHeader;
	}

	public void setAcceptHeader(String acceptHeader) {
		this.acceptHeader = acceptHeader;
	}

	public String getSoapAction() {
		return soapAction;
	}

	public void setSoapAction(String soapAction) {
		this.soapAction = soapAction;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public List<Parameters> getParam() {
		return param;
	}

	public void setParam(List<Parameters> param) {
		// A null list is replaced by a new empty one, so getParam() never returns null and callers
		// can add headers without checking.
		this.param = param == null ? new ArrayList<Parameters>() : param;
	}

	public byte[] getPostdata() {
		return postdata;
	}

	public void setPostdata(byte[] postdata) {
		this.postdata = postdata;
	}

	public InputStream getPostStream() {
		return postStream;
	}

	public void setPostStream(InputStream postStream) {
		this.postStream = postStream;
	}
}

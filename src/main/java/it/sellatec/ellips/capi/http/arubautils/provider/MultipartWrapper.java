package it.sellatec.ellips.capi.http.arubautils.provider;

import it.sellatec.ellips.capi.http.arubautils.UrlReturn;

import java.io.IOException;
import java.io.InputStream;

/**
 * A multipart/form-data upload: fields and files are added in order, finish() sends it.
 */
public interface MultipartWrapper {

	void addFormField(String name, String value) throws IOException;

	void addFilePart(String fieldName, String fileName, InputStream stream) throws IOException;

	UrlReturn finish() throws IOException;
}

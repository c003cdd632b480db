/*
 * Holds one request header as a name and value pair, both fixed at construction.
 */
package it.sellatec.ellips.capi.http.arubautils;

/**
 * A request header's name and value.
 */
public class Parameters {

	private String name;
	private String value;

	public Parameters(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}

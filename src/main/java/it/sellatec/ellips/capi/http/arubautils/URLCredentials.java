/*
 * Groups the authorization data and the client-certificate keystore passed with a request. Every
 * field starts null, and the setters store values without checking them. HttpsTest shows the
 * keystore and its password being enough for a server that demands a client certificate.
 */
package it.sellatec.ellips.capi.http.arubautils;

import java.security.KeyStore;

/**
 * Basic (user and password) or Bearer (token) authorization, and the keystore of a client
 * certificate for HTTPS.
 */
public class URLCredentials {

	private String user;
	private String password;
	private String token;
	private KeyStore keystore;
	private String keystorepwd;

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public KeyStore getKeystore() {
		return keystore;
	}

	public void setKeystore(KeyStore keystore) {
		this.keystore = keystore;
	}

	public String getKeystorepwd() {
		return keystorepwd;
	}

	public void setKeystorepwd(String keystorepwd) {
		this.keystorepwd = keystorepwd;
	}
}

package it.sellatec.ellips.capi.http.arubautils;

import java.net.PasswordAuthentication;

/**
 * Handed in by the application through NetworkConfig.setProxyauthenticator: gives the credentials
 * for a proxy when the conf has none, or when the ones given were refused.
 */
public interface ProxyAutenticator {

	/**
	 * @return the credentials for that proxy, or null to give up
	 */
	PasswordAuthentication getPasswordAuthentication(String proxyHost, int proxyPort);
}

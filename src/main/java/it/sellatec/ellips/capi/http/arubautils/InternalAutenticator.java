package it.sellatec.ellips.capi.http.arubautils;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers proxy authentication requests with the credentials of the NetworkConfig that chose
 * that proxy. Credentials given for a URL are remembered until the provider removes them after a
 * success, so a refused password is not sent again: the second request asks the conf's
 * ProxyAutenticator, or gets null.
 */
public class InternalAutenticator extends Authenticator {

	private Logger logger = LoggerFactory.getLogger(InternalAutenticator.class);
	private final Map<String, NetworkConfig> proxyConfig = new ConcurrentHashMap<String, NetworkConfig>();
	private final Map<String, PasswordAuthentication> oldCredential = new ConcurrentHashMap<String, PasswordAuthentication>();

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public void setProxyConfig(String proxyHost, NetworkConfig conf) {
		proxyConfig.put(proxyHost, conf);
	}

	/**
	 * Keyed host + port + default port + protocol of the requesting URL.
	 */
	public Map<String, PasswordAuthentication> getOldCredential() {
		return oldCredential;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		if (getRequestorType() != RequestorType.PROXY)
			return null;
		NetworkConfig conf = getRequestingHost() == null ? null : proxyConfig.get(getRequestingHost());
		if (conf == null && getRequestingSite() != null)
			conf = proxyConfig.get(getRequestingSite().getHostAddress());
		if (conf == null)
			return null;

		URL url = getRequestingURL();
		String urlpath = url.getHost() + url.getPort() + url.getDefaultPort() + url.getProtocol();
		PasswordAuthentication pa = null;
		if (!oldCredential.containsKey(urlpath) && conf.getUserProxy() != null
				&& !conf.getUserProxy().isEmpty()) {
			logger.debug("Autenticazione proxy con le credenziali della configurazione");
			String password = conf.getPasswordProxy() == null ? "" : conf.getPasswordProxy();
			pa = new PasswordAuthentication(conf.getUserProxy(), password.toCharArray());
		} else if (conf.getProxyauthenticator() != null) {
			logger.debug("Autenticazione proxy richiesta all'applicazione");
			pa = conf.getProxyauthenticator().getPasswordAuthentication(getRequestingHost(), getRequestingPort());
		}
		if (pa != null)
			oldCredential.put(urlpath, pa);
		return pa;
	}
}

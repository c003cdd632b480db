/*
 * Defines the provider contract that UrlClient drives and holds the state its subclasses share:
 * the NetworkConfig, the logger, the TLS switches and the chosen trust managers. Subclasses
 * implement the streaming urlRequest and the other abstract calls. The convenience overloads here
 * all funnel into that streaming urlRequest: downloadHttp passes a null method, and the
 * four-argument urlRequest buffers the body in memory. Socket factories are cached per
 * trust-manager array under one lock. setProxyConfiguration writes the proxy a subclass picked
 * back into the shared conf.
 */
package it.sellatec.ellips.capi.http.arubautils.provider;

import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;

/**
 * What UrlClient asks of an HTTP provider, and the TLS and proxy state that providers share.
 */
public abstract class HTTPProvider {

	/**
	 * Trust managers that accept every chain.
	 */
	protected static final TrustManager[] nullTrustManager = new TrustManager[] { new X509TrustManager() {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// An empty issuer list rather than null, since the X509TrustManager contract asks for
			// a non-null, possibly empty, array.
			return new X509Certificate[0];
		}
	} };

	protected NetworkConfig conf;
	protected Logger logger;
	/**
	 * Both switches default to false and are only stored here; HttpsTest shows them turning off
	 * chain validation and the host-name check respectively.
	 */
	protected boolean sslTrustAllRoot = false;
	protected boolean sslHallHostVerified = false;
	/**
	 * null: the JVM's trust.
	 */
	protected TrustManager[] tm = null;
	/**
	 * One SSLSocketFactory per trust managers; also the lock of the cache.
	 */
	protected final HashMap<TrustManager[], SSLSocketFactory> sfactorymap = new HashMap<TrustManager[], SSLSocketFactory>();

	/**
	 * The logger must not be null if setTrustStore can fail, because that error is reported
	 * through it.
	 */
	public HTTPProvider(NetworkConfig conf, Logger logger) {
		this.conf = conf;
		this.logger = logger;
	}

	/**
	 * Later requests and setProxyConfiguration use the new conf; socket factories already cached
	 * in sfactorymap are kept.
	 */
	public void setConf(NetworkConfig conf) {
		this.conf = conf;
	}

	public boolean isSslTrustAllRoot() {
		return sslTrustAllRoot;
	}

	public void setSslTrustAllRoot(boolean sslTrustAllRoot) {
		this.sslTrustAllRoot = sslTrustAllRoot;
	}

	public boolean isSslHallHostVerified() {
		return sslHallHostVerified;
	}

	public void setSslHallHostVerified(boolean sslHallHostVerified) {
		this.sslHallHostVerified = sslHallHostVerified;
	}

	/**
	 * Builds trust managers from store with the platform's default algorithm; a null store makes
	 * the factory fall back to the JVM's default trust source. Each call yields a new array, which
	 * becomes a new key in sfactorymap while older entries stay cached. On failure the error is
	 * logged and the previous tm is kept.
	 */
	public void setTrustStore(KeyStore store) {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(store);
			tm = tmf.getTrustManagers();
		} catch (GeneralSecurityException ex) {
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Arrays compare by identity, so only the very same TrustManager[] instance finds its factory;
	 * an array with equal contents misses and gets null.
	 */
	protected SSLSocketFactory getSocketFactory(TrustManager[] tm) {
		synchronized (sfactorymap) {
			return sfactorymap.get(tm);
		}
	}

	/**
	 * A second put for the same array instance replaces the earlier factory.
	 */
	protected void setSocketFactory(TrustManager[] tm, SSLSocketFactory sf) {
		synchronized (sfactorymap) {
			sfactorymap.put(tm, sf);
		}
	}

	/**
	 * Records in the conf the proxy the provider chose: "http" in proxy, proxyPort and proxyType,
	 * "ldap" in the LDAP ones.
	 */
	protected void setProxyConfiguration(String protocol, String host, String port, String type) {
		String proxy = host.isEmpty() ? host : type + "://" + host;
		// Protocols other than "http" and "ldap" leave the conf unchanged.
		if (protocol.equals("http")) {
			conf.setProxy(proxy);
			conf.setProxyPort(port);
			conf.setProxyType(type);
		} else if (protocol.equals("ldap")) {
			conf.setLdapProxy(proxy);
			conf.setLdapProxyPort(port);
			conf.setLdapProxyType(type);
		}
	}

	/**
	 * The body goes to os, the notifier (which may be null) hears the progress.
	 */
	public abstract UrlReturn urlRequest(URL url, String method, RequestData requestData, URLCredentials credentials,
			OutputStream os, DownloadProgressNotifier notifier) throws MalformedURLException, IOException,
			KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException,
			UnrecoverableKeyException, KeyManagementException, URISyntaxException;

	/**
	 * The body is collected as the result's data.
	 */
	public UrlReturn urlRequest(URL url, String method, RequestData requestData, URLCredentials credentials)
			throws MalformedURLException, IOException, KeyStoreException, NoSuchAlgorithmException,
			NoSuchProviderException, CertificateException, UnrecoverableKeyException, KeyManagementException,
			URISyntaxException {
		// The notifier is null, so no progress is reported. Whatever data the streaming call set
		// is replaced by the buffered bytes, so an empty body gives an empty array, not null.
		ByteArrayOutputStream objOut = new ByteArrayOutputStream();
		UrlReturn ret = urlRequest(url, method, requestData, credentials, objOut, null);
		ret.setData(objOut.toByteArray());
		return ret;
	}

	public UrlReturn downloadHttp(URL url, RequestData requestData, URLCredentials credentials)
			throws MalformedURLException, IOException, KeyStoreException, NoSuchAlgorithmException,
			NoSuchProviderException, CertificateException, UnrecoverableKeyException, KeyManagementException,
			URISyntaxException {
		// A null method leaves the choice of HTTP method to the subclass's urlRequest.
		return urlRequest(url, null, requestData, credentials);
	}

	public UrlReturn downloadHttp(URL url, RequestData requestData, URLCredentials credentials, OutputStream os,
			DownloadProgressNotifier notifier) throws MalformedURLException, IOException, KeyStoreException,
			NoSuchAlgorithmException, NoSuchProviderException, CertificateException, UnrecoverableKeyException,
			KeyManagementException, URISyntaxException {
		// The body streams into os, so the result's data is not filled here as it is in the
		// buffered overload.
		return urlRequest(url, null, requestData, credentials, os, notifier);
	}

	public abstract Date getLastModifiedDate(URL url, URLCredentials credentials) throws MalformedURLException,
			IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
			KeyManagementException, URISyntaxException;

	public abstract Date getLastModifiedDate(String url, URLCredentials credentials) throws MalformedURLException,
			IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
			KeyManagementException, URISyntaxException;

	public abstract Long getContentLengthLong(URL url, URLCredentials credentials) throws MalformedURLException,
			IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
			KeyManagementException, URISyntaxException;

	public abstract Long getContentLengthLong(String url, URLCredentials credentials) throws MalformedURLException,
			IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
			KeyManagementException, URISyntaxException;

	public abstract Proxy fech_proxy(URL url);

	public abstract InputStream getInputStream(URL url, URLCredentials credentials) throws MalformedURLException,
			IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
			KeyManagementException, URISyntaxException;

	public abstract MultipartWrapper getMultipartWrapper(URL url, URLCredentials credentials)
			throws MalformedURLException, IOException, KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException, KeyManagementException, URISyntaxException;

	public abstract HttpURLConnection getHttpURLConnection(URL url, URLCredentials credentials) throws IOException,
			KeyManagementException, KeyStoreException, NoSuchAlgorithmException, URISyntaxException,
			UnrecoverableKeyException;
}

/*
 * Opens HTTP and HTTPS connections through java.net.HttpURLConnection, applying timeouts, an
 * optional client keystore, a trust-manager choice and a proxy. The proxy comes either from the
 * configured ProxySelector or from fixed host and port settings. initProvider builds and
 * configures each connection. retrieveInputStream then sets authorization and content headers,
 * request parameters and extra headers, writes any body and opens the response stream. urlRequest
 * copies that stream into the caller's OutputStream with progress callbacks, and turns non-200
 * failures into HttpStatusException carrying the server's error body.
 */
package it.sellatec.ellips.capi.http.arubautils.provider;

import it.sellatec.ellips.capi.http.arubautils.HttpAdditionalInfoUtils;
import it.sellatec.ellips.capi.http.arubautils.HttpStatusException;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.Parameters;
import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.http.bc.Base64;
import it.sellatec.ellips.capi.http.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;

public class HTTPUrlConnectionProvider extends HTTPProvider {
	public HTTPUrlConnectionProvider(NetworkConfig conf, Logger logger) {
		super(conf, logger);
	}

	/**
	 * Default timeouts in milliseconds, passed into initProvider. Its parameters shadow these
	 * fields, so configuration overrides apply only to the connection being built and these values
	 * stay 3000 and 5000.
	 */
	int connectionTimeOut = 3000, readTimeOut = 5000;

	/**
	 * Headers are applied in three passes: the lstProperty map, then each request parameter, then
	 * the additional headers. A later setRequestProperty on the same name replaces an earlier one,
	 * so additional headers beat parameters, which beat the map. The response stream is opened
	 * last, which sends the request.
	 */
	private InputStream retrieveInputStream(HttpURLConnection httpConn,
			String method, RequestData requestData, URLCredentials credentials)
			throws IOException {
		HashMap<String, String> lstProperty = new HashMap<String, String>();
		if (credentials != null) {
			if (credentials.getUser() != null
					&& credentials.getPassword() != null) {

				// User and password together take precedence over a token, and a token is used
				// only when non-empty. The Basic value is Base64 of "user:password", using the
				// platform default charset through getBytes().
				lstProperty.put("Authorization", "Basic "
						+ new String(Base64.encode((credentials.getUser()
								+ ":" + credentials.getPassword()).getBytes())));
			} else if (credentials.getToken() != null
					&& !credentials.getToken().isEmpty()) {
				lstProperty.put("Authorization",
						"Bearer " + credentials.getToken());
			}
		}
		if (requestData != null && requestData.getType() != null) {
			// For TSA requests a default Accept value is written back into the caller's
			// RequestData, so it persists if that object is reused. Types other than the four
			// listed add no Content-Type.
			if (requestData.getType().equals("TSA")) {
				lstProperty.put("Content-Type", "application/timestamp-query");
				if (requestData.getAcceptHeader() == null) {
					requestData.setAcceptHeader("application/timestamp-reply");
				}
			} else if (requestData.getType().equals("SOAP")) {
				lstProperty.put("Content-Type", "text/xml;charset=UTF-8");
			} else if (requestData.getType().equals("JSON")) {
				lstProperty.put("Content-Type", "application/json");
			} else if (requestData.getType().equals("OCSP")) {
				lstProperty.put("Content-Type", "application/ocsp-request");

			}

			if (requestData.getSoapAction() != null
					&& !"".equals(requestData.getSoapAction())) {
				// An empty soapAction sends no header at all, so the literal "empty" is the way to
				// send a SOAPAction header whose value is blank.
				if (requestData.getSoapAction().equals("empty")) {
					lstProperty.put("SOAPAction", "");
				} else {
					lstProperty.put("SOAPAction", requestData.getSoapAction());
				}
			}

		}

		if (requestData != null && requestData.getAcceptHeader() != null) {
			lstProperty.put("Accept", requestData.getAcceptHeader());
		}

		// Put into the same map after the type-derived value, so an explicit content type
		// overrides it.
		if (requestData != null && requestData.getContentType() != null) {
			lstProperty.put("Content-Type", requestData.getContentType());
		}
		// Imposto le priorietà presenti in lstProperty
		for (String strKey : lstProperty.keySet()) {
			httpConn.setRequestProperty(strKey, lstProperty.get(strKey));
		}

		if (requestData != null) {
			// Imposto le properità specificate nella richiesta (Parameter)
			for (Parameters p : requestData.getParam()) {
				httpConn.setRequestProperty(p.getName(), p.getValue());
			}
		}
		HashMap<String, String> headers = HttpAdditionalInfoUtils
				.listAdditionalHeaders();
		if (headers != null) {
			for (String key : headers.keySet()) {
				httpConn.setRequestProperty(key, headers.get(key));
			}
		}

		// With no method and no body, HttpURLConnection keeps its default GET.
		if (method != null) {
			httpConn.setRequestMethod(method.toUpperCase());
		}

		// postdata is written when present, otherwise postStream is copied. Without an explicit
		// method, a body forces POST.
		if ((requestData != null && requestData.getPostdata() != null)
				|| (requestData != null && requestData.getPostStream() != null)) {
			if (method == null)
				httpConn.setRequestMethod("POST");
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			// POST
			OutputStream objStream = null;
			try {
				objStream = httpConn.getOutputStream();
				if (requestData.getPostdata() != null) {
					objStream.write(requestData.getPostdata());
				} else {
					StreamUtils.copyStream(requestData.getPostStream(), objStream);
				}

			} catch (IOException ex) {
				logger.debug(ex.getMessage());
				throw ex;
			} finally {
				if (objStream != null) {
					objStream.close();
				}
			}

		}
		// For error statuses getInputStream throws IOException, which urlRequest catches to build
		// an HttpStatusException.
		return httpConn.getInputStream();
	}

	@Override
	public UrlReturn urlRequest(URL url, String method, RequestData requestData,
			URLCredentials credentials, OutputStream os,
			DownloadProgressNotifier notifier) throws MalformedURLException,
			IOException, KeyStoreException, NoSuchAlgorithmException,
			NoSuchProviderException, CertificateException,
			UnrecoverableKeyException, KeyManagementException,
			URISyntaxException {
		// Status starts as KO and becomes OK only after the whole body has been copied.
		UrlReturn ret = new UrlReturn();
		ret.setStatus("KO");
		// useCache is true, so a cached socket factory may be reused when no client keystore is
		// given.
		HttpURLConnection httpConn = this.initProvider(connectionTimeOut,
				readTimeOut, url, credentials,
				requestData == null ? null : requestData.getType(), true);

		try {
			InputStream objIn = retrieveInputStream(httpConn, method, requestData,
					credentials);
			// Content length is -1 when the server sends none. The notifier first receives (size,
			// 0) before any byte is read.
			long size = httpConn.getContentLengthLong();
			long currentSize = 0;

			if (notifier != null)
				notifier.notify(size, currentSize);

			if (objIn != null) {
				try {
					// Reads in chunks of up to 64000 bytes and reports cumulative totals. If reads
					// return 64000, 64000 and 22000, the notifier sees 64000, 128000 and 150000.
					// currentSize is tracked only when a notifier is present.
					byte[] buffer = new byte[64000];
					int letti = objIn.read(buffer);

					while (letti != -1) {
						if (notifier != null) {
							currentSize += letti;
							notifier.notify(size, currentSize);

						}
						// The caller's stream is written but neither flushed nor closed here; it
						// must be non-null whenever a response stream exists.
						os.write(buffer, 0, letti);
						letti = objIn.read(buffer);
					}
					objIn.close();
					ret.setStatus("OK");
					ret.setStatusMessage("OK");
					// cookies-Handling
					List<String> cookieList = new ArrayList<String>();
					Map<String, List<String>> headerFields = httpConn
							.getHeaderFields();
					for (Map.Entry<String, List<String>> headerFieldEntry : headerFields
							.entrySet()) {
						if ("Set-Cookie"
								.equalsIgnoreCase(headerFieldEntry.getKey())) {
							for (String headerValue : headerFieldEntry
									.getValue()) {
								logger.debug("Cookie found: " + headerValue);
								cookieList.add(headerValue);
							}
						}
					}
					ret.setCookieList(cookieList);
					// The key concatenates host, port, default port and protocol with no
					// separators. For example, host h with no explicit port over https gives
					// "h-1443https". After a successful request, that entry is removed from the
					// old credentials held by the configuration's auth object.
					String urlpath = url.getHost() + url.getPort()
							+ url.getDefaultPort() + url.getProtocol();
					conf.getAuth().getOldCredential().remove(urlpath);
				} finally {
					objIn.close();
				}
			}
		} catch (IOException ex) {
			// HTTP_OK is 200, and -1 means no valid status line was read. Any other code has its
			// error body read fully and wrapped; otherwise the original IOException is rethrown.
			if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK
					&& httpConn.getResponseCode() != -1) {
				InputStream inerr = null;
				try {
					inerr = httpConn.getErrorStream();
					if (inerr != null) {
						byte[] buffererr = new byte[64000];
						int letti = inerr.read(buffererr);
						ByteArrayOutputStream objOuterr = new ByteArrayOutputStream();
						while (letti != -1) {

							objOuterr.write(buffererr, 0, letti);
							letti = inerr.read(buffererr);
						}
						ret.setErrordata(objOuterr.toByteArray());
					}

				} catch (Exception e) {
				} finally {
					if (inerr != null)
						try {
							inerr.close();
						} catch (Exception e) {
						}
				}

				throw new HttpStatusException(httpConn.getResponseCode(),
						ret.getErrordata(), ex);
			} else {
				throw ex;
			}

		}

		return ret;
	}

	@Override
	public Date getLastModifiedDate(URL url, URLCredentials credentials)
			throws MalformedURLException, IOException, KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException,
			KeyManagementException {

		// Sends a HEAD request without the socket-factory cache. getLastModified returns 0 when
		// the header is absent, giving a Date at the epoch.
		HttpURLConnection httpConn = initProvider(connectionTimeOut,
				readTimeOut, url, credentials, null, false);
		httpConn.setRequestMethod("HEAD");
		return new Date(httpConn.getLastModified());
	}

	private HttpURLConnection initProvider(int connectionTimeOut,
			int readTimeOut, URL url, URLCredentials credentials, String type,
			boolean useCache) throws KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException, KeyManagementException, IOException {
		logger.debug("Init Provider [START]");

		HttpURLConnection httpConn = null;
		SSLSocketFactory sf = null;
		Proxy proxy = null;

		// Configuration values are read only when both timeouts are set, and "0" means no timeout.
		// A parsed value replaces the default only at or above 3000 (connect) or 2000 (read). For
		// example, connect "1000" and read "10000" give 3000 and 10000. For "0", the parsed 0 is
		// below the bound, so the earlier 0 stands.
		if (conf.getConnectionTimeOut() != null
				&& conf.getReadTimeOut() != null) {
			if (conf.getConnectionTimeOut().equals("0"))
				connectionTimeOut = 0;
			if (conf.getReadTimeOut().equals("0"))
				readTimeOut = 0;
			try {
				int val = Integer.parseInt(conf.getConnectionTimeOut());
				if (val >= 3000)
					connectionTimeOut = val;
			} catch (Exception e) {
			}
			try {
				int val = Integer.parseInt(conf.getReadTimeOut());
				if (val >= 2000)
					readTimeOut = val;
			} catch (Exception e) {
			}
		}

		if (url.getProtocol().equals("https")) {

			KeyManager[] km = null;
			// Client-certificate key managers are built from the credentials' keystore, whose
			// password must be non-null. Any failure with SunX509 from SunJSSE falls back to
			// IbmX509; a second failure propagates to the caller.
			if (credentials != null && credentials.getKeystore() != null) {
				KeyManagerFactory kmf = null;
				try {
					kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");

					kmf.init(credentials.getKeystore(),
							credentials.getKeystorepwd().toCharArray());
					km = kmf.getKeyManagers();
				} catch (Exception ex) {
					logger.debug(
							"Impossibile istanziare il provider ORACLE provo a instaziare il provider IBM");
					kmf = KeyManagerFactory.getInstance("IbmX509");

					kmf.init(credentials.getKeystore(),
							credentials.getKeystorepwd().toCharArray());
					km = kmf.getKeyManagers();
					logger.debug("provider IbmX509 impostato");
				}
			}

			// Trust managers come from the superclass field tm, or nullTrustManager when
			// sslTrustAllRoot is set.
			TrustManager[] trust = tm;
			if (sslTrustAllRoot) {
				trust = nullTrustManager;
			}

			// Factories are cached per trust array only when no client key managers are present
			// and caching is requested. The repeated lookup under the sfactorymap lock lets one
			// thread build and store the factory while others wait and reuse it. Factories built
			// with a client key are never stored, since they depend on a particular keystore.
			if (km == null && useCache)
				sf = getSocketFactory(trust);

			if (sf == null) {
				synchronized (sfactorymap) {
					if (km == null && useCache)
						sf = getSocketFactory(trust);
					if (sf == null) {
						SSLContext sc = null;
						// The SSLContext protocol name depends on the JVM vendor: "TLSv1" on IBM
						// VMs, "SSL" otherwise.
						if (System.getProperty("java.vm.vendor")
								.contains("IBM"))
							sc = SSLContext.getInstance("TLSv1");
						else
							sc = SSLContext.getInstance("SSL");
						sc.init(km, trust, null);
						sf = sc.getSocketFactory();
						if (km == null && useCache) {
							setSocketFactory(trust, sf);
						}
					}
				}
			}

		}
		if (!url.getHost().equals("localhost")
				&& !url.getHost().equals("127.0.0.1")
				&& conf.isProxyHost(url.toString())) {
			if (conf.isAutomaticProxyDiscovery()) {
				logger.debug("Tentativo selezione automatica proxy");
				ProxySelector sel = conf.getDefaultproxyselector();
				proxy = null;
				if (sel != null) {
					URI uri = null;
					try {
						uri = url.toURI();
					} catch (URISyntaxException ex) {
						logger.error(ex.getMessage(), ex);
					}
					Iterator<Proxy> it1 = sel.select(uri).iterator();
					// Takes the first selector entry that is not NO_PROXY. If every entry is
					// NO_PROXY, proxy ends null and the connection is direct.
					while (it1.hasNext()) {
						proxy = it1.next();
						try {

							if (proxy == Proxy.NO_PROXY) { // connessione diretta
								proxy = null;
								continue;
							}

							// The Proxy constructor throws IllegalArgumentException for a DIRECT
							// type or an unsuitable address. Such entries land in the catch, are
							// reported through connectFailed, and the loop moves on; the last
							// failing entry leaves proxy null.
							proxy = new Proxy(proxy.type(), proxy.address());
							logger.debug("Utilizzo il proxy : " + proxy.type()
									+ " - " + proxy.address());

							break;

						} catch (Exception ioex) {
							// connessione al
							// proxy sel tra
							// quelli di
							// sistema non
							// possibile
							// passo al prox

							logger.error(
									"Errore connessione proxy:"
											+ proxy.address(),
									ioex);

							if (proxy != Proxy.NO_PROXY) {
								sel.connectFailed(uri, proxy.address(),
										new IOException(ioex));
								if (!it1.hasNext()) {
									proxy = null;
									break;
								}
							} else {
								proxy = null;
							}

						}

					}

				}
			} else {
				// proxy non automatico

				if (conf.getProxy() == null || conf.getProxy().equals("")) {
					proxy = null;
				} else {

					// With no port, the manual proxy uses 1080 when the type is exactly "socks"
					// and 8080 otherwise. A non-numeric port throws NumberFormatException, and
					// getProxyType must be non-null.
					if (conf.getProxyPort() == null
							|| conf.getProxyPort().equals("")) {
						if (conf.getProxyType().equals("socks")) {
							logger.debug("Richiesta proxy non automatica:"
									+ "socks://" + conf.getProxy() + ":" + 1080);
							proxy = new Proxy(Proxy.Type.SOCKS,
									new InetSocketAddress(
											conf.getProxy(), 1080));
						} else {
							logger.debug("Richiesta proxy non automatica:"
									+ "http://" + conf.getProxy() + ":" + 8080);
							proxy = new Proxy(Proxy.Type.HTTP,
									new InetSocketAddress(
											conf.getProxy(), 8080));
						}
					} else {
						logger.debug("Richiesta proxy non automatica:"
								+ conf.getProxyType() + "://" + conf.getProxy()
								+ ":" + conf.getProxyPort());
						if (conf.getProxyType().equals("socks")) {
							proxy = new Proxy(Proxy.Type.SOCKS,
									new InetSocketAddress(
											conf.getProxy(),
											Integer.parseInt(
													conf.getProxyPort())));
						} else {
							proxy = new Proxy(Proxy.Type.HTTP,
									new InetSocketAddress(
											conf.getProxy(),
											Integer.parseInt(
													conf.getProxyPort())));
						}
					}
				}

			}

			if (proxy != null) {
				// Records the proxy under the "http" scheme for http and https URLs, or under
				// "ldap" for ldap ones. The record holds the host (the IP if resolved, else the
				// host name), the port and the lowercase type, such as "socks". Proxy
				// authentication is then configured for the same host.
				InetSocketAddress addr = (InetSocketAddress) proxy.address();
				if (url.getProtocol().startsWith("http")) {
					logger.debug("Configurato Proxy http :"
							+ ((addr.getAddress() != null)
									? addr.getAddress().getHostAddress()
									: addr.getHostName())
							+ " " + String.valueOf(addr.getPort()) + " "
							+ proxy.type().name().toLowerCase());
					this.setProxyConfiguration("http",
							((addr.getAddress() != null)
									? addr.getAddress().getHostAddress()
									: addr.getHostName()),
							String.valueOf(addr.getPort()),
							proxy.type().name().toLowerCase());
				} else if (url.getProtocol().startsWith("ldap")) {
					logger.debug("Configurato Proxy ldap :"
							+ ((addr.getAddress() != null)
									? addr.getAddress().getHostAddress()
									: addr.getHostName())
							+ " " + String.valueOf(addr.getPort()) + " "
							+ proxy.type().name().toLowerCase());
					this.setProxyConfiguration("ldap",
							((addr.getAddress() != null)
									? addr.getAddress().getHostAddress()
									: addr.getHostName()),
							String.valueOf(addr.getPort()),
							proxy.type().name().toLowerCase());
				} else {
					logger.debug(
							"Proxy non configurato vengono usati i parametri di default");
				}

				// AUTENTICAZIONE PROXY
				conf.getAuth()
						.setProxyConfig(addr.getAddress() != null
								? addr.getAddress().getHostAddress()
								: addr.getHostName(), conf);

			} else {
				// Without a proxy, the scheme is recorded with an empty host and port and the type
				// "direct".
				if (url.getProtocol().startsWith("http")) {
					this.setProxyConfiguration("http", "", "", "direct");
				} else if (url.getProtocol().startsWith("ldap")) {
					this.setProxyConfiguration("ldap", "", "", "direct");
				}

			}

		}

		URLConnection objConn = null;
		if (proxy == null) {
			logger.debug("Connessione diretta.");
			objConn = url.openConnection();

		} else {
			logger.debug("Connessione con proxy");
			objConn = url.openConnection(proxy);
		}

		// The cast requires a protocol whose connection is an HttpURLConnection; otherwise it
		// throws ClassCastException. Redirects are followed, and the timeouts come from the
		// possibly overridden parameters.
		httpConn = (HttpURLConnection) objConn;
		httpConn.setInstanceFollowRedirects(true);

		httpConn.setConnectTimeout(connectionTimeOut);
		httpConn.setReadTimeout(readTimeOut);

		// sf is non-null only for https URLs. When sslHallHostVerified is set, a hostname verifier
		// that accepts every host name is also installed.
		if (sf != null && httpConn instanceof HttpsURLConnection) {
			((HttpsURLConnection) httpConn).setSSLSocketFactory(sf);
			if (sslHallHostVerified) {
				HostnameVerifier allHostsValid = new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						return true;
					}
				};
				((HttpsURLConnection) httpConn)
						.setHostnameVerifier(allHostsValid);
			}
		}

		logger.debug("Init Provider [END]");
		return httpConn;
	}

	@Override
	public Long getContentLengthLong(URL url, URLCredentials credentials)
			throws MalformedURLException, IOException, KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException,
			KeyManagementException {
		// Sends a HEAD request and boxes the reported length, which is -1 when unknown.
		HttpURLConnection httpConn = initProvider(connectionTimeOut,
				readTimeOut, url, credentials, null, false);
		httpConn.setRequestMethod("HEAD");
		return httpConn.getContentLengthLong();

	}

	/**
	 * Runs the same selection as the automatic branch of initProvider but returns the first usable
	 * proxy directly. It returns null for a direct connection, a missing selector, or when every
	 * entry fails, and it applies no loopback or isProxyHost check.
	 */
	@Override
	public Proxy fech_proxy(URL url) {

		logger.debug("Tenattivo selezione proxy automatica");
		ProxySelector sel = conf.getDefaultproxyselector();
		Proxy proxy = null;
		if (sel != null) {
			URI uri = null;
			try {
				uri = url.toURI();
			} catch (URISyntaxException ex) {
				logger.error(ex.getMessage(), ex);
			}
			Iterator<Proxy> it1 = sel.select(uri).iterator();
			while (it1.hasNext()) {
				proxy = it1.next();
				try {

					if (proxy == Proxy.NO_PROXY) { // connessione diretta
						proxy = null;
						continue;
					}

					proxy = new Proxy(proxy.type(), proxy.address());
					logger.debug("Utilizzo il proxy : " + proxy.type() + " - "
							+ proxy.address().toString());
					return proxy;

				} catch (Exception ioex) {
					// connessione al proxy sel tra quelli di sistema non
					// possibile passo al prox

					logger.error("Errore connessione proxy:" + proxy.address(),
							ioex);

					if (proxy != Proxy.NO_PROXY) {
						sel.connectFailed(uri, proxy.address(),
								new IOException(ioex));
						if (!it1.hasNext()) {
							return null;
						}
					} else {
						proxy = null;
					}

				}

			}

		}
		return proxy;

	}

	@Override
	public Date getLastModifiedDate(String url, URLCredentials credentials)
			throws MalformedURLException, IOException, KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException,
			KeyManagementException, URISyntaxException {
		// The String form only parses the URL, so a malformed string fails with
		// MalformedURLException before any connection.
		return getLastModifiedDate(new URL(url), credentials);
	}

	@Override
	public InputStream getInputStream(URL url, URLCredentials credentials)
			throws MalformedURLException, IOException, KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException,
			KeyManagementException, URISyntaxException {

		// No RequestData is passed, so only credential headers and additional headers are set, and
		// the request goes out as GET.
		HttpURLConnection httpConn = this.initProvider(connectionTimeOut,
				readTimeOut, url, credentials, null, true);
		return retrieveInputStream(httpConn, null, null, credentials);
	}

	@Override
	public MultipartWrapper getMultipartWrapper(URL url,
			URLCredentials credentials) throws MalformedURLException,
			IOException, KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException, KeyManagementException,
			URISyntaxException {
		// The wrapper receives a configured but unconnected connection; the wrapper's caller
		// drives the actual request.
		HttpURLConnection httpConn = this.initProvider(connectionTimeOut,
				readTimeOut, url, credentials, null, true);
		return new HttpURLConnectionMultipartWrapper(httpConn);

	}

	@Override
	public Long getContentLengthLong(String url, URLCredentials credentials)
			throws MalformedURLException, IOException, KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException,
			KeyManagementException, URISyntaxException {
		// Parses the string and delegates, so a malformed URL fails before any connection is
		// opened.
		return getContentLengthLong(new URL(url), credentials);
	}

	@Override
	public HttpURLConnection getHttpURLConnection(URL url,
			URLCredentials credentials) throws IOException,
			KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException, URISyntaxException {
		// Returns a configured, unconnected connection that may reuse a cached socket factory;
		// headers, method and body are left to the caller.
		return this.initProvider(connectionTimeOut, readTimeOut, url,
				credentials, "\r\n", true);

	}
}

/*
 * Fetches the content of a URL into a UrlReturn whose status is "OK" or "KO". URLs starting with
 * http go through an HTTPProvider chosen from the NetworkConfig, other schemes such as file go
 * through a plain URLConnection, and ldap strings go through a JNDI search for a certificate
 * revocation list. The public downloadUrl methods wait for any proxy selection in progress and
 * then call _downloadUrlInt, which builds a URL and dispatches on its protocol; a string that new
 * URL rejects and that starts with ldap is routed to downloadLdap instead. When redirect following
 * is on, getFinalURL resolves the last location before the request is made. Failures in these
 * paths become a KO result rather than an exception, while the remaining public getters pass
 * straight through to the provider.
 */
package it.sellatec.ellips.capi.http.arubautils;

import com.sun.jna.Platform;

import it.sellatec.ellips.capi.http.arubautils.provider.DownloadProgressNotifier;
import it.sellatec.ellips.capi.http.arubautils.provider.HTTPProvider;
import it.sellatec.ellips.capi.http.arubautils.provider.HTTPUrlConnectionProvider;
import it.sellatec.ellips.capi.http.arubautils.provider.MultipartWrapper;
import it.sellatec.ellips.capi.net.CapiSocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;
import javax.net.ssl.TrustManager;

public class UrlClient {

    private static final org.slf4j.Logger defaultLogger = org.slf4j.LoggerFactory.getLogger(UrlClient.class);
    // as many redirects as the JDK follows by default (http.maxRedirects)
    private static final int MAX_REDIRECTS = 20;
    /**
     * Kept non-null by the constructor, but setLogger and setConf can set it to null; getLogger
     * covers that case by returning defaultLogger.
     */
    private org.slf4j.Logger logger = null;
    /**
     * Only governs the two error log lines in manageException; status, message and code are filled
     * in either way.
     */
    private boolean verboseError = true;

    /**
     * The same instance is handed to the provider, so changes made through setConnectionTimeout or
     * setReadTimeout are seen by both.
     */
    NetworkConfig conf = null;
    TrustManager[] tm = null;

    /**
     * Assigned once in the constructor; every HTTP path in this class delegates to it.
     */
    HTTPProvider provider = null;

    public UrlClient() {
        this(null, defaultLogger, true);
    }

    public UrlClient(NetworkConfig conf) {
        this(conf, defaultLogger, true);
    }

    public UrlClient(NetworkConfig conf, org.slf4j.Logger log) {

        this(conf, log, true);
    }

    /**
     * A null log falls back to defaultLogger and a null netConf to a fresh NetworkConfig, so conf
     * is non-null when the constructor ends. A null provider name, or one ending with
     * HTTPUrlConnectionProvider, selects the built-in provider, and a name ending with
     * ApacheHttpClientProvider is loaded by reflection. Any other name, or a reflective failure
     * (which is only logged), leaves provider null, and the constructor then throws
     * IllegalStateException.
     */
    public UrlClient(NetworkConfig netConf, org.slf4j.Logger log, boolean verbose) {

        if (log == null) {
            logger = defaultLogger;
        } else {
            logger = log;
        }

        if (netConf == null) {
            conf = new NetworkConfig();
        } else {
            conf = netConf;
        }

        verboseError = verbose;

        logger.debug("Inizializzazione provider HTTP");
        // endsWith lets both a simple class name and a fully qualified one select the same
        // provider.
        if (conf.getProvidername() == null || conf.getProvidername().endsWith("HTTPUrlConnectionProvider")) {
            // default
            logger.debug("set oracle provider");
            provider = new HTTPUrlConnectionProvider(conf, logger);
        } else if (conf.getProvidername().endsWith("ApacheHttpClientProvider")) {
            logger.debug("set apache provider");
            try {
                Class apacheProv
                        = this.getClass().getClassLoader().loadClass("it.sellatec.ellips.capi.http.arubautils.provider.apache.ApacheHttpClientProvider");
                // Uses the first public constructor with the arguments (conf, logger); if that
                // constructor takes anything else, newInstance throws, the catch below logs it,
                // and the null check then rejects the configuration.
                Constructor apacheProvInit = apacheProv.getConstructors()[0];
                provider = (HTTPProvider) apacheProvInit.newInstance(conf, logger);

            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
        if (provider == null) {
            throw new IllegalStateException("No Such Provider");
        }
    }

    public boolean isSSLTrustAllRoot() {
        return provider.isSslTrustAllRoot();
    }

    public void setSSLTrustAllRoot(boolean sslTrustAllRoot) {

        provider.setSslTrustAllRoot(sslTrustAllRoot);

    }

    public boolean isSSLHallHostVerified() {
        return provider.isSslHallHostVerified();
    }

    public void setSSLHallHostVerified(boolean sslHallHostVerified) {
        provider.setSslHallHostVerified(sslHallHostVerified);

    }

    private UrlReturn _downloadUrlInt(String url, RequestData requestData, URLCredentials credentials) {
        UrlReturn objReturn = new UrlReturn();
        objReturn.setStatus("KO");
        try {

            objReturn = downloadUrl(new URL(url), requestData, credentials);

        } catch (Throwable ex) {

            if (url == null || !url.toLowerCase().startsWith("ldap")) {
                objReturn.setStatus("KO");
                objReturn.setStatusMessage(ex.getMessage());
                logger.error(ex.getMessage(), ex);

            } else {

                objReturn = downloadLdap(url);
            }
        }
        return objReturn;
    }

    /**
     * Same flow as the three-argument variant, but the HTTP method is carried through to
     * downloadUrl(URL, ..., method).
     */
    private UrlReturn _downloadUrlInt(String url, RequestData requestData, URLCredentials credentials, String method) {

        UrlReturn objReturn = new UrlReturn();
        objReturn.setStatus("KO");
        try {

            objReturn = downloadUrl(new URL(url), requestData, credentials, method);

        } catch (Throwable ex) {

            if (url == null || !url.toLowerCase().startsWith("ldap")) {
                objReturn.setStatus("KO");
                objReturn.setStatusMessage(ex.getMessage());
                logger.error(ex.getMessage(), ex);
            } else {
                objReturn = downloadLdap(url);
            }
        }
        return objReturn;
    }

    /**
     * While another user of conf is selecting a proxy, one attempt is made with the current
     * settings and an OK result is returned at once. Otherwise the flag is polled every second
     * until it clears and the request is repeated, so a failed attempt during selection costs one
     * extra request. If the flag never clears, this call does not return.
     */
    public UrlReturn downloadUrl(String url, RequestData requestData, URLCredentials credentials) {
        if (conf != null) {

            // sto selezionando il proxy
            // utlizzo l'utiltimo conf valido
            if (conf.isProxyselectorinprogress()) {
                UrlReturn objReturn = _downloadUrlInt(url, requestData, credentials);

                if (objReturn.getStatus().equals("OK")) {

                    return objReturn;

                }
            }

            // An interruption is logged and polling goes on for as long as the flag stays set.
            while (conf.isProxyselectorinprogress()) {
                try {
                    // attende il termine del processo
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }

        }

        return _downloadUrlInt(url, requestData, credentials);

    }

    /**
     * Same wait-then-retry flow as the three-argument downloadUrl, with the HTTP method passed
     * down.
     */
    public UrlReturn downloadUrl(String url, RequestData requestData, URLCredentials credentials, String method) {

        if (conf != null) {

            // sto selezionando il proxy
            // utlizzo l'utiltimo conf valido
            if (conf.isProxyselectorinprogress()) {
                UrlReturn objReturn = _downloadUrlInt(url, requestData, credentials, method);

                if (objReturn.getStatus().equals("OK")) {

                    return objReturn;

                }
            }

            while (conf.isProxyselectorinprogress()) {
                try {
                    // attende il termine del processo
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }

        }

        return _downloadUrlInt(url, requestData, credentials, method);

    }

    /**
     * Streams the response body into os through the provider and reports progress to notifier.
     * This method itself neither resolves redirects, waits for proxy selection nor dispatches on
     * protocol. On any Throwable it returns a fresh KO result filled in by manageException.
     */
    public UrlReturn downloadHttpUrl(String url, RequestData requestData, URLCredentials credentials, OutputStream os, DownloadProgressNotifier notifier) {

        UrlReturn objReturn = new UrlReturn();
        objReturn.setStatus("KO");
        try {
            // The assert is checked only when assertions are enabled; the constructor already
            // refuses to finish with a null provider.
            assert provider != null : "http provider must not be null";
            return provider.downloadHttp(new URL(url), requestData, credentials, os, notifier);

        } catch (Throwable ex) {
            manageException(ex, objReturn, url);
        }
        return objReturn;

    }

    /**
     * When followRedirect is set, the url is first replaced by the last hop found by getFinalURL.
     * A malformed url is only logged there, then fails again at new URL below, where
     * manageException turns it into KO with status_code -1.
     */
    public UrlReturn urlRequest(String url, String method, RequestData requestData, URLCredentials credentials) {

        if (conf.isFollowRedirect()) {
            try {
                url = getFinalURL(new URL(url), MAX_REDIRECTS).toString();
            } catch (MalformedURLException ex) {
                logger.warn(ex.getMessage(), ex);
            }
        }

        UrlReturn objReturn = new UrlReturn();
        objReturn.setStatus("KO");
        try {
            assert provider != null : "http provider must not be null";
            return provider.urlRequest(new URL(url), method, requestData, credentials);

        } catch (Throwable ex) {
            manageException(ex, objReturn, url);
        }
        return objReturn;

    }

    /**
     * Same as the four-argument urlRequest, but the body is written to os and progress is reported
     * to notifier.
     */
    public UrlReturn urlRequest(String url, String method, RequestData requestData, URLCredentials credentials, OutputStream os, DownloadProgressNotifier notifier) {

        if (conf.isFollowRedirect()) {
            try {
                url = getFinalURL(new URL(url), MAX_REDIRECTS).toString();
            } catch (MalformedURLException ex) {
                logger.warn(ex.getMessage(), ex);
            }
        }

        UrlReturn objReturn = new UrlReturn();
        objReturn.setStatus("KO");
        try {
            assert provider != null : "http provider must not be null";
            return provider.urlRequest(new URL(url), method, requestData, credentials, os, notifier);

        } catch (Throwable ex) {
            manageException(ex, objReturn, url);
        }
        return objReturn;

    }

    /**
     * Probes redirects by hand with instance redirect following turned off, so that every Location
     * can be checked before it is trusted. It opens its own connection through
     * URL.openConnection(), so the proxy settings held in conf are not passed here. A non-HTTP
     * URL, such as file from _downloadUrl, fails the cast, is caught, and the URL comes back
     * unchanged. Example: a chain a→b→c in which c answers 200 returns c after three connections.
     */
    private URL getFinalURL(URL url, int redirects) {
        if (redirects == 0) {
            return url;
        }
        HttpURLConnection con = null;
        try {
            boolean originInSSL = url.toString().toLowerCase().startsWith("https");

            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(5000);
            con.setInstanceFollowRedirects(false);
            con.connect();
            // HttpURLConnection throws from getInputStream when the status is 400 or above, so
            // such responses land in the catch and the input URL is returned.
            con.getInputStream();
            int responseCode = con.getResponseCode();
            // solo i codici 301-309 sono trattati come redirect
            if (responseCode <= 300 || responseCode > 309) {
                return url;
            }
            String redirectUrl = con.getHeaderField("Location");
            if (redirectUrl == null) {
                return url;
            }

            // un redirect da ssl a http non lo considero
            if (originInSSL && !redirectUrl.toLowerCase().startsWith("https")) {
                return url;
            }

            // Each hop is resolved recursively, with its own 5-second connect timeout, until a
            // non-redirect status, a missing Location header, an https-to-http downgrade or the
            // MAX_REDIRECTS-th hop stops it.
            return getFinalURL(new URL(redirectUrl), redirects - 1);
        } catch (Exception ex) {
            logger.warn(ex.getMessage(), ex);
            return url;

        } finally {
            // The finally also runs after the recursive call returns, so each hop's connection is
            // disconnected as the recursion unwinds.
            if (con != null) {
                con.disconnect();
            }
        }

    }

    /**
     * Any protocol starting with http (http or https) goes to the provider through downloadHttp;
     * anything else goes to _downloadUrl. Every Throwable is caught here, so callers receive KO
     * instead of an exception.
     */
    private UrlReturn downloadUrl(URL url, RequestData requestData, URLCredentials credentials) {

        UrlReturn objReturn = new UrlReturn();
        objReturn.setStatus("KO");
        try {

            String protocol = url.getProtocol();
            if (protocol.toLowerCase().startsWith("http")) {
                objReturn = downloadHttp(url, requestData, credentials);
            } else {
                objReturn = _downloadUrl(url);
            }
        } catch (Throwable ex) {
            manageException(ex, objReturn, url.toString());
        }
        return objReturn;

    }

    /**
     * With a method given, http URLs go through provider.urlRequest into an in-memory buffer
     * rather than provider.downloadHttp.
     */
    private UrlReturn downloadUrl(URL url, RequestData requestData, URLCredentials credentials, String method) {

        UrlReturn objReturn = new UrlReturn();
        objReturn.setStatus("KO");
        try {

            String protocol = url.getProtocol();
            if (protocol.toLowerCase().startsWith("http")) {
                objReturn = downloadHttp(url, requestData, credentials, method);
            } else {
                objReturn = _downloadUrl(url);
            }
        } catch (Throwable ex) {
            manageException(ex, objReturn, url.toString());
        }
        return objReturn;

    }

    /**
     * Checked exceptions propagate to downloadUrl(URL, ...), which converts them into a KO result.
     */
    private UrlReturn downloadHttp(URL url, RequestData requestData, URLCredentials credentials) throws MalformedURLException, IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, UnrecoverableKeyException, KeyManagementException, URISyntaxException {

        if (conf.isFollowRedirect()) {
            url = getFinalURL(url, MAX_REDIRECTS);
        }

        return provider.downloadHttp(url, requestData, credentials);

    }

    /**
     * The response is collected in a ByteArrayOutputStream handed to the provider as its output,
     * with no progress notifier, so the whole body is held in memory.
     */
    private UrlReturn downloadHttp(URL url, RequestData requestData, URLCredentials credentials, String method) throws MalformedURLException, IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, UnrecoverableKeyException, KeyManagementException, URISyntaxException {
        if (conf.isFollowRedirect()) {
            url = getFinalURL(url, MAX_REDIRECTS);
        }

        UrlReturn objReturn = new UrlReturn();
        objReturn.setStatus("KO");
        try (ByteArrayOutputStream objOut = new ByteArrayOutputStream()) {
            objReturn = provider.urlRequest(url, method, requestData, credentials, objOut, null);
            // Whatever the provider returned, the data set here is exactly the bytes written to
            // objOut.
            objReturn.setData(objOut.toByteArray());

        }
        return objReturn;
    }

    /**
     * Reads a non-HTTP URL fully into memory. The proxy comes from conf: a host with an empty port
     * falls back to 1080 when the type is exactly "socks" (case-sensitive) and to 8080 otherwise.
     * A non-numeric port makes Integer.parseInt throw, which downloadUrl turns into KO. The proxy
     * is used only in the openConnection branch, because file URLs are read straight from disk.
     */
    private UrlReturn _downloadUrl(URL url) throws MalformedURLException, IOException {
        if (conf.isFollowRedirect()) {
            url = getFinalURL(url, MAX_REDIRECTS);
        }

        UrlReturn ret = new UrlReturn();
        ret.setStatus("KO");
        byte[] arrReturn = null;

        Proxy proxy = null;
        NetworkConfig objConfig = getConf();

        if (objConfig.getProxy() != null && !objConfig.getProxy().equals("")) {
            if (objConfig.getProxyPort() != null && !objConfig.getProxyPort().equals("")) {
                if (conf.getProxyType().equals("socks")) {
                    proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(objConfig.getProxy(), Integer.parseInt(objConfig.getProxyPort())));
                } else {
                    proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(objConfig.getProxy(), Integer.parseInt(objConfig.getProxyPort())));
                }
            } else {
                if (conf.getProxyType().equals("socks")) {
                    proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(objConfig.getProxy(), 1080));
                } else {
                    proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(objConfig.getProxy(), 8080));
                }
            }

        }

        InputStream objIn = null;

        // Each '+' is escaped to %2B before decoding, because URLDecoder would otherwise turn it
        // into a space. Example: /C:/a+b%20c.crl decodes to /C:/a+b c.crl.
        String fileUrl = URLDecoder.decode(url.getFile().replace("+", "%2B"), "UTF-8");
        // On Windows the leading slash of /C:/dir/x.crl is dropped to give C:/dir/x.crl. The path
        // is computed for every protocol but used only by the file branch.
        if (Platform.isWindows()) {
            fileUrl = fileUrl.substring(1);
        }
        if (url.getProtocol().toLowerCase().startsWith("file")) {
            objIn = new FileInputStream(fileUrl);
        } else {

            URLConnection objConn = null;
            if (proxy == null) {
                objConn = url.openConnection();
            } else {
                objConn = url.openConnection(proxy);
            }

            // getHeaderFields connects implicitly. The status-line entry of an HTTP header map has
            // a null key, and "Set-Cookie".equalsIgnoreCase(null) is false, so that entry is
            // skipped. Cookie names are matched case-insensitively.
            List<String> cookieList = new ArrayList<>();
            Map<String, List<String>> headerFields = objConn.getHeaderFields();
            for (Map.Entry<String, List<String>> headerFieldEntry : headerFields.entrySet()) {
                if ("Set-Cookie".equalsIgnoreCase(headerFieldEntry.getKey())) {
                    for (String headerValue : headerFieldEntry.getValue()) {
                        logger.debug("Cookie found: " + headerValue);
                        cookieList.add(headerValue);
                    }
                }
            }

            ret.setCookieList(cookieList);

            objIn = objConn.getInputStream();
        }
        // Reads in 512-byte chunks until read returns -1; an empty stream still yields OK with a
        // zero-length array.
        if (objIn != null) {
            try {
                byte[] buffer = new byte[512];
                int letti = objIn.read(buffer);
                ByteArrayOutputStream objOut = new ByteArrayOutputStream();
                while (letti != -1) {
                    objOut.write(buffer, 0, letti);
                    letti = objIn.read(buffer);
                }
                arrReturn = objOut.toByteArray();

                ret.setStatus("OK");
                ret.setStatusMessage("OK");
                ret.setData(arrReturn);
            } finally {
                // The stream is closed even when reading fails; the exception still propagates and
                // becomes KO in downloadUrl.
                objIn.close();
            }

        }
        return ret;
    }

    /**
     * Searches the LDAP URL for entries that carry certificateRevocationList and returns the bytes
     * of the last match as data; with no match the status stays KO and no message is set. The
     * SOCKS properties may first be set by automatic proxy discovery and then overridden by the
     * configured LDAP proxy, so the configured values win. The NetworkConfig is published for the
     * socket factory under the current thread's id before the context is created.
     */
    private UrlReturn downloadLdap(String strUrl) {
        byte[] arrReturn = null;
        UrlReturn ret = new UrlReturn();
        DirContext ctx = null;
        // The previous values are captured before the try so that the finally can restore them
        // even when the search throws.
        String socksProxyHost = System.getProperty("socksProxyHost");
        String socksProxyPort = System.getProperty("socksProxyPort");
        try {
            ret.setStatus("KO");

            NetworkConfig objConfig = getConf();

            if (conf != null && conf.isAutomaticProxyDiscovery()) {

                ProxySelector sel = conf.getDefaultproxyselector();
                Proxy proxy = null;
                if (sel != null) {
                    URI uri = new URI(strUrl);
                    Iterator<Proxy> it1 = sel.select(uri).iterator();

                    // The first SOCKS entry wins; HTTP or DIRECT entries are skipped and leave the
                    // properties untouched.
                    while (it1.hasNext()) {
                        proxy = it1.next();
                        if (proxy.type() == Proxy.Type.SOCKS) {

                            String host = ((InetSocketAddress) proxy.address()).getHostString();
                            String port = ((InetSocketAddress) proxy.address()).getPort() + "";
                            // These are JVM-wide system properties. Until the finally below puts
                            // back the values found before this call, they apply to every socket
                            // the JVM opens, not just this LDAP lookup.
                            System.setProperty("socksProxyHost", host);
                            System.setProperty("socksProxyPort", port);
                            break;
                        }
                    }
                }

            }

            // Host and port are overridden independently, so setting only the LDAP proxy host
            // keeps whatever port discovery or the JVM already had.
            if (objConfig.getLdapProxy() != null && !objConfig.getLdapProxy().equals("")) {
                System.setProperty("socksProxyHost", objConfig.getLdapProxy());
            }
            if (objConfig.getLdapProxyPort() != null && !objConfig.getLdapProxyPort().equals("")) {
                System.setProperty("socksProxyPort", objConfig.getLdapProxyPort());
            }
            Properties env = new Properties();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, strUrl);
            env.put(Context.SECURITY_AUTHENTICATION, "none");

            env.put("com.sun.jndi.ldap.connect.pool", "false");
            env.put("com.sun.jndi.ldap.connect.pool.maxsize", "20");
            env.put("com.sun.jndi.ldap.connect.pool.timeout", "5000");
            // Bounds the LDAP connect attempt at 5000 ms.
            env.put("com.sun.jndi.ldap.connect.timeout", "5000");
            env.put("com.sun.jndi.ldap.connect.pool.debug", "fine");

            // Declares userCertificate as a binary attribute so that it is returned as byte[]; the
            // CRL attribute is asked for with the ;binary option in the search filter instead.
            env.put("java.naming.ldap.attributes.binary", "userCertificate");

            // posso sfruttare la custom socket factory
            env.put("java.naming.ldap.factory.socket", "it.sellatec.ellips.capi.net.CapiSocketFactory");

            // JNDI receives the socket factory only as a class name, so the configuration cannot
            // be passed to it directly; it is stored in a shared map keyed by the thread id as a
            // string, for lookup on this thread.
            CapiSocketFactory.getThreadNetworkConfig().put(Thread.currentThread().getId() + "", conf);

            ctx = new InitialDirContext(env);

            NamingEnumeration e
                    = ctx.search(strUrl, "(certificateRevocationList;binary=*)", null);

            while (e.hasMore()) {

                SearchResult sr = (SearchResult) e.next();

                Attributes attrs = sr.getAttributes();

                // If the attribute comes back without the ;binary option, the plain name is tried
                // next.
                Attribute attr = attrs.get("certificateRevocationList;binary");

                if (attr == null) {
                    attr = attrs.get("certificateRevocationList");
                }

                if (attr != null) {

                    logger.debug(" CRL = {}", ((byte[]) attr.get()).length);

                    // Each match overwrites arrReturn, so when several entries qualify only the
                    // last CRL is kept.
                    arrReturn = (byte[]) attr.get();

                }

            }
            // Closing and nulling ctx here keeps the finally block from closing it a second time.
            ctx.close();
            ctx = null;
            if (arrReturn != null) {
                ret.setStatus("OK");
                ret.setStatusMessage("OK");
                ret.setData(arrReturn);
            }

        } catch (Exception ex) {
            ret.setStatus("KO");
            ret.setStatusMessage(ex.getMessage());
            getLogger().error(ex.getMessage(), ex);
            getLogger().error("impossible contattare l''url :{}", strUrl);
        } finally {
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException ex) {
                    logger.error(null, ex);

                }
            }
            putBackProperty("socksProxyHost", socksProxyHost);
            putBackProperty("socksProxyPort", socksProxyPort);
        }

        return ret;
    }

    /**
     * A value that was absent before is cleared rather than set, because System.setProperty throws
     * NullPointerException for a null value.
     */
    private static void putBackProperty(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    public NetworkConfig getConf() {
        return conf;
    }

    public void setConf(NetworkConfig conf) {
        // Replaces the logger with the new conf's logger, which may be null. getLogger then falls
        // back to the default. The provider built in the constructor is handed the new conf.
        this.conf = conf;
        provider.setConf(conf);
        if (this.conf != null) {
            logger = this.conf.getLogger();
        }
    }

    /**
     * A null store is ignored, so any trust store set earlier stays in place.
     */
    public void setTrustStore(KeyStore store) {
        if (store != null) {

            if (provider != null) {
                provider.setTrustStore(store);
            }
        }
    }

    /**
     * Null is accepted; getLogger then falls back to defaultLogger.
     */
    public void setLogger(org.slf4j.Logger logger) {
        this.logger = logger;
    }

    public org.slf4j.Logger getLogger() {
        if (logger == null) {
            return defaultLogger;
        } else {
            return logger;
        }
    }

    private Date getLastModifiedDate(URL url, URLCredentials credentials) throws IOException, MalformedURLException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException {

        return provider.getLastModifiedDate(url, credentials);
    }

    /**
     * This and the getters below bypass redirect resolution, the proxy-selection wait and the KO
     * conversion, so provider exceptions reach the caller.
     */
    public Date getLastModifiedDate(String url, URLCredentials credentials) throws MalformedURLException, IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException {

        return provider.getLastModifiedDate(url, credentials);
    }

    public Long getContentLengthLong(URL url, URLCredentials credentials) throws IOException, MalformedURLException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException {

        return provider.getContentLengthLong(url, credentials);
    }

    public Long getContentLengthLong(String url, URLCredentials credentials) throws IOException, MalformedURLException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException {

        return provider.getContentLengthLong(url, credentials);
    }

    public Proxy fech_proxy(URL url) {
        return provider.fech_proxy(url);
    }

    public InputStream getInputStream(URL url, URLCredentials credentials) throws MalformedURLException, IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException {

        return provider.getInputStream(url, credentials);
    }

    public MultipartWrapper getMultipartWrapper(URL url, URLCredentials credentials) throws MalformedURLException, IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException {

        return provider.getMultipartWrapper(url, credentials);
    }

    public HttpURLConnection getHttpURLConnection(URL url, URLCredentials credentials) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, URISyntaxException, UnrecoverableKeyException {
        return provider.getHttpURLConnection(url, credentials);
    }

    public void setSslTrustAllRoot(boolean trust) {
        provider.setSslTrustAllRoot(trust);
    }

    /**
     * Resets the status to KO and the code to -1, then, for an HttpStatusException, overwrites the
     * code and error data with its values. Example: an HttpStatusException carrying 404 yields
     * status_code 404, while an IOException keeps -1. Logging uses the wrapped cause of an
     * HttpStatusException when one exists, so the stack trace points at the underlying failure.
     */
    private void manageException(Throwable ex, UrlReturn objReturn, String url) {
        objReturn.setStatus("KO");
        objReturn.setStatusMessage(ex.getMessage());
        objReturn.setStatus_code(-1);

        if (ex instanceof HttpStatusException) {
            objReturn.setStatus_code(((HttpStatusException) ex).getStatus_code());
            objReturn.setErrordata(((HttpStatusException) ex).getErrodata());
            getLogger().debug("Error Status Code {}", ((HttpStatusException) ex).getStatus_code());

        }

        if (verboseError) {
            Throwable cause = ex;
            if ((ex instanceof HttpStatusException) && ex.getCause() != null) {
                cause = ex.getCause();
            }
            getLogger().error(ex.getMessage(), cause);
            getLogger().error("impossible contattare l''url :{}", url);
        }

    }

    /**
     * Stored on the shared conf as a decimal string, for example 3000 becomes "3000", so every
     * other holder of the same NetworkConfig sees the change.
     */
    public void setConnectionTimeout(long cTimeout) {
        conf.setConnectionTimeOut(String.valueOf(cTimeout));

    }

    /**
     * Stored on the shared conf as a decimal string in the same way as the connection timeout.
     */
    public void setReadTimeout(long rTimeout) {
        conf.setReadTimeOut(String.valueOf(rTimeout));
    }

}

/*
 * Routes UrlClient through a local server that acts as an HTTP proxy. The tests cover manual
 * settings, bypass rules, discovery from the JVM's proxy properties and proxy authentication. The
 * handler answers with the absolute URI it was asked for, so a body naming jobs.test proves the
 * request went through the proxy. Two counters record how many requests the proxy served and how
 * many carried Proxy-Authorization. Tests that call new NetworkConfig() rely on it replacing the
 * default Authenticator, which the base class puts back after each test.
 */
package it.sellatec.ellips.capi.http.arubautils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The proxy is a local server that answers the absolute-URI requests sent to it; the target host
 * jobs.test is only ever asked for through it.
 */
public class ProxyTest extends LocalServerTest {

    /**
     * Both counters are updated on the server's thread and read by the test thread, hence the
     * atomics.
     */
    private final AtomicInteger proxied = new AtomicInteger();
    private final AtomicInteger offered = new AtomicInteger();

    /** A proxy answering "via proxy"; with a password, only to Basic proxy:password. */
    private int proxy(String password) throws Exception {
        String base = serve(ex -> {
            String auth = ex.getRequestHeaders().getFirst("Proxy-Authorization");
            if (auth != null) {
                offered.incrementAndGet();
            }
            // With no password, every request passes. Otherwise only the exact Basic header for
            // proxy:password does, and any other request gets an empty 407 with a Basic challenge.
            if (password != null && !("Basic " + java.util.Base64.getEncoder().encodeToString(("proxy:" + password).getBytes())).equals(auth)) {
                ex.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"test\"");
                answer(ex, 407, "");
                return;
            }
            proxied.incrementAndGet();
            answer(ex, 200, "via proxy " + ex.getRequestURI());
        });
        return Integer.parseInt(base.substring(base.lastIndexOf(':') + 1));
    }

    private static NetworkConfig manual(int port) {
        NetworkConfig conf = new NetworkConfig(null, true);
        conf.setProxy("http://localhost");
        conf.setProxyPort(String.valueOf(port));
        return conf;
    }

    @Test
    public void manualProxyIsUsedAndRecorded() throws Exception {
        NetworkConfig conf = manual(proxy(null));
        UrlReturn ret = new UrlClient(conf).downloadUrl("http://jobs.test/page", null, null);
        assertEquals("OK", ret.getStatus());
        assertEquals("via proxy http://jobs.test/page", text(ret.getData()));
        assertEquals("http", conf.getProxyType());
        assertEquals("127.0.0.1", conf.getProxy());
    }

    @Test
    public void noProxyHostsAndLocalhostGoDirect() throws Exception {
        String target = serve(ex -> answer(ex, 200, "direct"));
        // Keeps ":port/" so the same target can be reached under other host names.
        String port = target.substring(target.lastIndexOf(':')) + "/";
        NetworkConfig conf = manual(proxy(null));
        UrlClient client = new UrlClient(conf);
        assertEquals("direct", text(client.downloadUrl(target, null, null).getData()));
        assertEquals("direct", text(client.downloadUrl("http://localhost" + port, null, null).getData()));
        assertEquals("via proxy", text(client.downloadUrl("http://LOCALHOST" + port, null, null).getData()).substring(0, 9));
        conf.setProxynohosts(new String[] {"localhost"});
        assertEquals("direct", text(client.downloadUrl("http://LOCALHOST" + port, null, null).getData()));
        assertEquals(1, proxied.get());
    }

    @Test
    public void automaticDiscoveryFindsTheJvmProxy() throws Exception {
        int port = proxy(null);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        NetworkConfig conf = new NetworkConfig(null, true);
        conf.setAutomaticProxyDiscovery(true);
        UrlClient client = new UrlClient(conf);

        // Discovery takes the host and port from the http.proxyHost and http.proxyPort properties,
        // uses them for the download and writes the port into the conf. With discovery turned off,
        // no proxy is returned.
        Proxy found = client.fech_proxy(new URL("http://jobs.test/"));
        assertEquals("127.0.0.1", ((InetSocketAddress) found.address()).getHostString());
        assertEquals(port, ((InetSocketAddress) found.address()).getPort());
        assertEquals("via proxy http://jobs.test/auto", text(client.downloadUrl("http://jobs.test/auto", null, null).getData()));
        assertEquals(String.valueOf(port), conf.getProxyPort());

        conf.setAutomaticProxyDiscovery(false);
        assertNull(client.fech_proxy(new URL("http://jobs.test/")));
    }

    @Test
    public void proxyCredentialsFromTheConf() throws Exception {
        NetworkConfig conf = manual(proxy("right"));
        new NetworkConfig(); // installs InternalAutenticator as the default
        conf.setUserProxy("proxy");
        conf.setPasswordProxy("right");
        assertEquals("OK", new UrlClient(conf).downloadUrl("http://jobs.test/ok", null, null).getStatus());
    }

    @Test
    public void refusedProxyPasswordIsOfferedOnce() throws Exception {
        NetworkConfig conf = manual(proxy("right"));
        new NetworkConfig();
        conf.setUserProxy("proxy");
        conf.setPasswordProxy("wrong");
        // The refused password gives a KO result carrying the 407. The proxy saw credentials only
        // once, so they are not resent after being refused.
        UrlReturn ret = new UrlClient(conf).downloadUrl("http://jobs.test/refused", null, null);
        assertEquals("KO", ret.getStatus());
        assertEquals(407, ret.getStatus_code());
        assertEquals(1, offered.get());
    }

    @Test
    public void applicationAuthenticatorAnswersWithoutProxyUser() throws Exception {
        NetworkConfig conf = manual(proxy("fromapp"));
        new NetworkConfig();
        // The application's authenticator supplies the credentials even though no proxy user is
        // set in the conf.
        conf.setProxyauthenticator((host, port) -> new PasswordAuthentication("proxy", "fromapp".toCharArray()));
        assertEquals("OK", new UrlClient(conf).downloadUrl("http://jobs.test/app", null, null).getStatus());
    }
}

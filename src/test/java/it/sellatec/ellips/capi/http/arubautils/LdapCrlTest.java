/*
 * Starts an in-memory LDAP directory on loopback for each test and checks that UrlClient reads a
 * binary CRL attribute from an ldap URL. It covers an entry holding the attribute, an entry
 * without it, the conf's LDAP proxy, and a SOCKS proxy found by automatic discovery. The URL gives
 * the entry's DN, and after the question mark the attribute to read.
 */
package it.sellatec.ellips.capi.http.arubautils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LdapCrlTest extends LocalServerTest {

    /**
     * The test only checks that these bytes come back unchanged; nothing here parses them.
     */
    private static final byte[] CRL = {0x30, (byte) 0x82, 0x01, 0x00, (byte) 0xff, 0x00, 0x7f};
    private InMemoryDirectoryServer ds;
    private String base;

    @Before
    public void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("o=Test");
        // Without a schema the server accepts entries with any attributes, so objectClass top with
        // a CRL attribute is allowed.
        cfg.setSchema(null);
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        ds = new InMemoryDirectoryServer(cfg);
        // The parent o=Test goes in first, since LDAP refuses an entry whose parent does not
        // exist.
        ds.add(new Entry("o=Test", new Attribute("objectClass", "organization"), new Attribute("o", "Test")));
        ds.add(new Entry("cn=CA,o=Test", new Attribute("objectClass", "top"), new Attribute("cn", "CA"),
                new Attribute("certificateRevocationList;binary", CRL)));
        ds.add(new Entry("cn=Empty,o=Test", new Attribute("objectClass", "top"), new Attribute("cn", "Empty")));
        ds.startListening();
        // The listen port is chosen by the system, so the base URL is built only after listening
        // starts.
        base = "ldap://127.0.0.1:" + ds.getListenPort() + "/";
    }

    @After
    public void stopDirectory() {
        ds.shutDown(true);
    }

    @Test
    public void downloadsTheCrlOfTheEntry() {
        UrlReturn ret = new UrlClient(new NetworkConfig(null, true)).downloadUrl(base + "cn=CA,o=Test?certificateRevocationList;binary", null, null);
        assertEquals(ret.getStatusMessage(), "OK", ret.getStatus());
        assertArrayEquals(CRL, ret.getData());
    }

    @Test
    public void entryWithoutCrlIsKo() {
        UrlReturn ret = new UrlClient(new NetworkConfig(null, true)).downloadUrl(base + "cn=Empty,o=Test?certificateRevocationList;binary", null, null);
        assertEquals("KO", ret.getStatus());
    }

    @Test
    public void goesThroughTheLdapProxyOfTheConf() throws Exception {
        int closed;
        // Opening and then closing a server socket yields a loopback port where nothing listens,
        // so going through it as a proxy fails.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        NetworkConfig conf = new NetworkConfig(null, true);
        conf.setLdapProxy("socks://127.0.0.1");
        conf.setLdapProxyPort(String.valueOf(closed));
        UrlClient client = new UrlClient(conf);
        String url = base + "cn=CA,o=Test?certificateRevocationList;binary";
        assertEquals("KO", client.downloadUrl(url, null, null).getStatus());
        // The proxy must not be applied JVM-wide through the socksProxyHost property.
        assertNull(System.getProperty("socksProxyHost"));

        conf.setLdapProxy("");
        conf.setLdapProxyPort("");
        // The same client succeeds once the proxy is cleared on the same conf, so the conf is read
        // again at each request.
        assertEquals("OK", client.downloadUrl(url, null, null).getStatus());
    }

    @Test
    public void discoveredSocksProxyGivenByHostName() {
        // discovery gives the JVM's SOCKS proxy unresolved; the JVM takes loopback past it
        System.setProperty("socksProxyHost", "socks.test");
        System.setProperty("socksProxyPort", "1080");
        NetworkConfig conf = new NetworkConfig(null, true);
        conf.setAutomaticProxyDiscovery(true);
        UrlReturn ret = new UrlClient(conf).downloadUrl(base + "cn=CA,o=Test?certificateRevocationList;binary", null, null);
        // The download must succeed even though socks.test, a reserved test domain, cannot be
        // resolved.
        assertEquals(ret.getStatusMessage(), "OK", ret.getStatus());
    }
}

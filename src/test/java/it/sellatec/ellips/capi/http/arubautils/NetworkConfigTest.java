package it.sellatec.ellips.capi.http.arubautils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NetworkConfigTest extends LocalServerTest {

    private final NetworkConfig conf = new NetworkConfig(null, true);

    @Test
    public void proxyUrlsSplitIntoTypeAndHost() {
        conf.setProxy("socks://proxy.lan");
        assertEquals("proxy.lan", conf.getProxy());
        assertEquals("socks", conf.getProxyType());
        conf.setLdapProxy("http://ldapproxy.lan");
        assertEquals("ldapproxy.lan", conf.getLdapProxy());
        assertEquals("http", conf.getLdapProxyType());
        // A bare host keeps the type already set, even when the host begins with "http"; without
        // "://" nothing is read as a scheme.
        conf.setProxy("plain.lan");
        assertEquals("plain.lan", conf.getProxy());
        assertEquals("socks", conf.getProxyType());
        conf.setProxy("httpgate.lan");
        assertEquals("httpgate.lan", conf.getProxy());
        assertEquals("socks", conf.getProxyType());
        // Likewise, the LDAP type stays http from the earlier setting, although this host begins
        // with "socks".
        conf.setLdapProxy("socksgate.lan");
        assertEquals("socksgate.lan", conf.getLdapProxy());
        assertEquals("http", conf.getLdapProxyType());
    }

    @Test
    public void proxyTypesAreNormalised() {
        // socks5, SOCKS4, empty and null all become socks. Upper-case HTTPS becomes http, and any
        // other value becomes direct.
        conf.setProxyType("socks5");
        assertEquals("socks", conf.getProxyType());
        conf.setProxyType("");
        assertEquals("socks", conf.getProxyType());
        conf.setProxyType("HTTPS");
        assertEquals("http", conf.getProxyType());
        conf.setProxyType("ftp");
        assertEquals("direct", conf.getProxyType());
        conf.setLdapProxyType("SOCKS4");
        assertEquals("socks", conf.getLdapProxyType());
        conf.setLdapProxyType(null);
        assertEquals("socks", conf.getLdapProxyType());
        conf.setLdapProxyType("other");
        assertEquals("direct", conf.getLdapProxyType());
    }

    @Test
    public void onlyListedHostsBypassTheProxy() {
        // With no bypass list, every URL goes through the proxy.
        assertTrue(conf.isProxyHost("http://intranet.lan/"));
        conf.setProxynohosts(new String[] {"intranet.lan"});
        // Matching ignores case, port and path but needs the exact host: a subdomain is still
        // proxied, and so is a URL that cannot be parsed.
        assertFalse(conf.isProxyHost("http://INTRANET.lan:8080/x"));
        assertTrue(conf.isProxyHost("http://www.intranet.lan/"));
        assertTrue(conf.isProxyHost("http://bad host/"));
    }

    @Test
    public void sameProxyComparesHostAndPort() {
        conf.setProxy("http://gw.lan");
        conf.setProxyPort("3128");
        conf.setLdapProxy("socks://gw.lan");
        conf.setLdapProxyPort("1080");
        // Only host and port are compared: the types differ, yet equal ports make the two proxies
        // the same.
        assertFalse(conf.isSameProxy());
        conf.setLdapProxyPort("3128");
        assertTrue(conf.isSameProxy());
    }

    @Test
    public void preferBasicPutsBackTheStartingPreference() {
        // With the property absent, true sets BASIC and false removes it again. With "digest" set
        // first, false puts digest back.
        System.clearProperty("http.auth.preference");
        NetworkConfig unset = new NetworkConfig(null, true);
        unset.setPreferBasic(true);
        assertEquals("BASIC", System.getProperty("http.auth.preference"));
        unset.setPreferBasic(false);
        assertNull(System.getProperty("http.auth.preference"));
        assertFalse(unset.isPreferBasic());

        System.setProperty("http.auth.preference", "digest");
        NetworkConfig set = new NetworkConfig(null, true);
        set.setPreferBasic(true);
        set.setPreferBasic(false);
        assertEquals("digest", System.getProperty("http.auth.preference"));

        // When built with this provider name, setPreferBasic(true) leaves the property as it was.
        NetworkConfig other = new NetworkConfig(null, true, "x.ApacheHttpClientProvider");
        other.setPreferBasic(true);
        assertEquals("digest", System.getProperty("http.auth.preference"));
    }
}

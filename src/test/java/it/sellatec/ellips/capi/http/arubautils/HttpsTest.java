/*
 * Runs a local HTTPS server with key pairs that keytool makes at class start, and checks
 * UrlClient's TLS settings against it: trust store, trust-all mode, host-name check and client
 * certificate. Each test starts its own server through serve, the @After method stops it, and each
 * test builds a fresh client. A failed handshake shows up as status KO rather than an exception.
 */
package it.sellatec.ellips.capi.http.arubautils;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpsTest {

    /**
     * One password unlocks both the keystore and its key entry, since serve passes the same value
     * to the key manager.
     */
    private static final String PASS = "changeit";
    private static KeyStore serverKeys;
    private static KeyStore wrongNameKeys;
    private static KeyStore clientKeys;
    private HttpsServer server;

    /** A self-signed key pair made by keytool for this run. */
    private static KeyStore keyStore(String dname, String san) throws Exception {
        // The temp file only reserves a unique name; it is deleted so keytool creates the keystore
        // there itself, and it is deleted again in finally.
        File file = File.createTempFile("keys", ".p12");
        file.delete();
        try {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "k", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", dname,
                    "-ext", "SAN=" + san, "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", PASS, "-keypass", PASS).inheritIO().start();
            // A nonzero exit from keytool fails setup before the keystore is read.
            assertEquals(0, keytool.waitFor());
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                ks.load(in, PASS.toCharArray());
            }
            return ks;
        } finally {
            file.delete();
        }
    }

    private static KeyStore trusting(KeyStore keys) throws Exception {
        KeyStore ts = KeyStore.getInstance("PKCS12");
        // Loading with null initializes an empty store, which a KeyStore needs before entries can
        // be added.
        ts.load(null, null);
        // A self-signed certificate is its own root, so trusting this single certificate validates
        // that key pair's chain.
        ts.setCertificateEntry("c", keys.getCertificate("k"));
        return ts;
    }

    @BeforeClass
    public static void makeKeys() throws Exception {
        serverKeys = keyStore("CN=localhost", "dns:localhost,ip:127.0.0.1");
        wrongNameKeys = keyStore("CN=other.test", "dns:other.test");
        clientKeys = keyStore("CN=client", "dns:client.test");
    }

    private String serve(KeyStore keys, KeyStore clientTrust) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(clientTrust);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // With no clientTrust, the server gets no trust managers of its own and does not ask for a
        // client certificate.
        ctx.init(kmf.getKeyManagers(), clientTrust == null ? null : tmf.getTrustManagers(), null);
        // Port 0 lets the system pick a free port, which is read back for the URL.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = ctx.getDefaultSSLParameters();
                ssl.setNeedClientAuth(clientTrust != null);
                params.setSSLParameters(ssl);
            }
        });
        server.createContext("/", ex -> LocalServerTest.answer(ex, 200, "secure"));
        server.start();
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static UrlClient client() {
        return new UrlClient(new NetworkConfig(null, true));
    }

    @Test
    public void selfSignedServerNeedsItsCertificateInTheTrustStore() throws Exception {
        String url = serve(serverKeys, null);
        UrlClient client = client();
        UrlReturn ret = client.downloadUrl(url, null, null);
        assertEquals("KO", ret.getStatus());
        // A handshake failure yields no HTTP status, so the code stays -1.
        assertEquals(-1, ret.getStatus_code());

        client.setTrustStore(trusting(serverKeys));
        ret = client.downloadUrl(url, null, null);
        assertEquals("OK", ret.getStatus());
        assertEquals("secure", LocalServerTest.text(ret.getData()));
    }

    @Test
    public void trustAllRootAcceptsAnyChainUntilTurnedOff() throws Exception {
        String url = serve(serverKeys, null);
        UrlClient client = client();
        client.setSSLTrustAllRoot(true);
        assertEquals("OK", client.downloadUrl(url, null, null).getStatus());
        // Turning trust-all off again must bring validation back on the same client.
        client.setSSLTrustAllRoot(false);
        assertEquals("KO", client.downloadUrl(url, null, null).getStatus());
    }

    @Test
    public void hostNameCheckIsOnUntilTurnedOff() throws Exception {
        String url = serve(wrongNameKeys, null);
        UrlClient client = client();
        client.setTrustStore(trusting(wrongNameKeys));
        assertEquals("KO", client.downloadUrl(url, null, null).getStatus());
        client.setSSLHallHostVerified(true);
        assertEquals("OK", client.downloadUrl(url, null, null).getStatus());
    }

    @Test
    public void clientCertificateFromTheCredentials() throws Exception {
        String url = serve(serverKeys, trusting(clientKeys));
        UrlClient client = client();
        client.setTrustStore(trusting(serverKeys));
        // The server is trusted, but without a client certificate the server ends the handshake.
        assertEquals("KO", client.downloadUrl(url, null, null).getStatus());

        URLCredentials cred = new URLCredentials();
        cred.setKeystore(clientKeys);
        cred.setKeystorepwd(PASS);
        assertEquals("OK", client.downloadUrl(url, null, cred).getStatus());
    }
}

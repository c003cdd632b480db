/*
 * Runs UrlClient against local servers. The tests check how each request type shapes the method,
 * headers and body, and how credentials become an Authorization header. They also cover file and
 * jar URLs, redirects, progress callbacks, HEAD lookups and timeouts. Failures come back as a KO
 * UrlReturn with a status code instead of an exception. The echo handler records the last request
 * in two atomic references on the server's thread, and the test reads them after the call returns,
 * when the handler has already run. The base class restores system properties, so a provider name
 * set here does not leak into other tests.
 */
package it.sellatec.ellips.capi.http.arubautils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.Headers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

public class UrlClientTest extends LocalServerTest {

    private final AtomicReference<Headers> seenHeaders = new AtomicReference<>();
    private final AtomicReference<String> seenRequest = new AtomicReference<>();

    /** A server that records the last request and answers its body with a cookie. */
    private String echoServer() throws Exception {
        return serve(ex -> {
            seenHeaders.set(ex.getRequestHeaders());
            // Method and body joined by a space, for example "POST <env/>".
            seenRequest.set(ex.getRequestMethod() + " " + text(ex.getRequestBody().readAllBytes()));
            ex.getResponseHeaders().add("Set-Cookie", "session=42");
            answer(ex, 200, "hello");
        });
    }

    private static UrlClient client() {
        return new UrlClient(new NetworkConfig(null, true));
    }

    @Test
    public void providerIsChosenByName() {
        assertNotNull(new UrlClient(new NetworkConfig(null, true, "x.provider.HTTPUrlConnectionProvider")));
        System.setProperty("esecurity.urlutils.defaultprovider", "OtherProvider");
        try {
            new UrlClient(new NetworkConfig(null, true));
            fail("an unknown provider was accepted");
        } catch (IllegalStateException ex) {
            assertEquals("No Such Provider", ex.getMessage());
        }
    }

    @Test
    public void soapPostCarriesItsHeadersAndGivesBodyAndCookies() throws Exception {
        String url = echoServer() + "/ws";
        RequestData requestData = new RequestData();
        requestData.setType("SOAP");
        requestData.setSoapAction("urn:verify");
        requestData.setPostdata("<env/>".getBytes(StandardCharsets.UTF_8));
        // Parameters on the request and headers added through HttpAdditionalInfoUtils both arrive
        // as request headers. The user and password become a Basic Authorization header.
        requestData.getParam().add(new Parameters("X-Request", "r1"));
        HttpAdditionalInfoUtils.addAdditionalHeader("X-Application", "tests");
        URLCredentials cred = new URLCredentials();
        cred.setUser("anna");
        cred.setPassword("secret");

        // The SOAP type sends a POST with a UTF-8 text/xml content type and the SOAPAction header.
        // The response's Set-Cookie values come back in the cookie list.
        UrlReturn ret = client().downloadUrl(url, requestData, cred);

        assertEquals("OK", ret.getStatus());
        assertEquals("hello", text(ret.getData()));
        assertEquals(Arrays.asList("session=42"), ret.getCookieList());
        assertEquals("POST <env/>", seenRequest.get());
        Headers h = seenHeaders.get();
        assertEquals("text/xml;charset=UTF-8", h.getFirst("Content-Type"));
        assertEquals("urn:verify", h.getFirst("SOAPAction"));
        assertEquals("r1", h.getFirst("X-Request"));
        assertEquals("tests", h.getFirst("X-Application"));
        assertEquals("Basic YW5uYTpzZWNyZXQ=", h.getFirst("Authorization"));
    }

    @Test
    public void tsaRequestWithBearerToken() throws Exception {
        String url = echoServer() + "/tsa";
        RequestData requestData = new RequestData();
        requestData.setType("TSA");
        requestData.setPostdata(new byte[] {1, 2});
        URLCredentials cred = new URLCredentials();
        cred.setToken("tok");

        // The TSA type sets the timestamp query and reply media types, and a token on its own
        // gives a Bearer header.
        assertEquals("OK", client().downloadUrl(url, requestData, cred).getStatus());

        Headers h = seenHeaders.get();
        assertEquals("application/timestamp-query", h.getFirst("Content-Type"));
        assertEquals("application/timestamp-reply", h.getFirst("Accept"));
        assertEquals("Bearer tok", h.getFirst("Authorization"));
    }

    @Test
    public void methodFormSendsThatMethod() throws Exception {
        String url = echoServer() + "/item";
        RequestData requestData = new RequestData();
        requestData.setPostdata("v=1".getBytes(StandardCharsets.UTF_8));

        // The method argument is given in lower case yet still goes out as PUT, with the post data
        // as the body.
        UrlReturn ret = client().downloadUrl(url, requestData, null, "put");

        assertEquals("OK", ret.getStatus());
        assertEquals("hello", text(ret.getData()));
        assertEquals("PUT v=1", seenRequest.get());
    }

    @Test
    public void bodyStreamThatFailsGivesKo() throws Exception {
        RequestData requestData = new RequestData();
        // Yields 100 bytes and then fails, so the error happens while the body is being written.
        requestData.setPostStream(new InputStream() {
            private int sent;

            @Override
            public int read() throws IOException {
                if (sent++ < 100) {
                    return 'x';
                }
                throw new IOException("disk gone");
            }
        });

        UrlReturn ret = client().urlRequest(echoServer(), "POST", requestData, null);

        // The failure is returned, not thrown: KO, code -1 and the exception's own message.
        assertEquals("KO", ret.getStatus());
        assertEquals(-1, ret.getStatus_code());
        assertEquals("disk gone", ret.getStatusMessage());
    }

    @Test
    public void fileAndJarUrlsAreRead() throws Exception {
        File file = File.createTempFile("crl", ".bin");
        File jar = File.createTempFile("lib", ".jar");
        try {
            Files.write(file.toPath(), new byte[] {0, (byte) 0xff, 7});
            try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
                out.putNextEntry(new JarEntry("a.txt"));
                out.write("inside".getBytes(StandardCharsets.UTF_8));
            }
            UrlClient client = client();
            assertArrayEquals(new byte[] {0, (byte) 0xff, 7}, client.downloadUrl(file.toURI().toString(), null, null).getData());
            // A jar URL names the archive's file URI, then the entry after "!/". The jar stream is
            // closed before this point, so the entry is complete on disk.
            UrlReturn ret = client.downloadUrl("jar:" + jar.toURI() + "!/a.txt", null, null);
            assertEquals("OK", ret.getStatus());
            assertEquals("inside", text(ret.getData()));
        } finally {
            file.delete();
            jar.delete();
        }
    }

    @Test
    public void redirectChainIsResolvedFirst() throws Exception {
        // An array, so the handler can use the base URL, which is known only once serve returns.
        String[] base = new String[1];
        base[0] = serve(ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/final")) {
                seenRequest.set(ex.getRequestMethod());
                answer(ex, 200, "landed");
                return;
            }
            // only a GET is redirected: the request itself must go to the final URL
            ex.getResponseHeaders().add("Location", base[0] + (path.equals("/a") ? "/b" : path.equals("/loop") ? "/loop" : "/final"));
            // Redirects lead from /a to /b to /final, and from /loop back to itself; any non-GET
            // request on these paths gets 405.
            answer(ex, ex.getRequestMethod().equals("GET") ? 302 : 405, "");
        });
        NetworkConfig conf = new NetworkConfig(null, true);
        conf.setFollowRedirect(true);

        UrlReturn ret = new UrlClient(conf).urlRequest(base[0] + "/a", "DELETE", null, null);

        assertEquals("OK", ret.getStatus());
        assertEquals("landed", text(ret.getData()));
        // The DELETE could only reach /final if the redirects were followed with GETs before the
        // request was sent.
        assertEquals("DELETE", seenRequest.get());

        // A path that redirects to itself ends in KO.
        assertEquals("KO", new UrlClient(conf).urlRequest(base[0] + "/loop", "GET", null, null).getStatus());
    }

    @Test
    public void bodyStreamsToTheNotifier() throws Exception {
        String url = echoServer();
        long[] heard = new long[2];
        for (int i = 0; i < 2; i++) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Reset on each round, so the second call cannot pass on values left from the first.
            heard[0] = heard[1] = 0;
            UrlReturn ret = i == 0
                    ? client().urlRequest(url, "GET", null, null, os, (size, current) -> { heard[0] = size; heard[1] = current; })
                    : client().downloadHttpUrl(url, null, null, os, (size, current) -> { heard[0] = size; heard[1] = current; });
            assertEquals("OK", ret.getStatus());
            assertEquals("hello", os.toString("UTF-8"));
            // For the 5-byte body "hello", the last callback reports a total of 5 and a current
            // count of 5.
            assertEquals(5, heard[0]);
            assertEquals(5, heard[1]);
        }
    }

    @Test
    public void failuresGiveKoWithStatusCode() throws Exception {
        String url = serve(ex -> answer(ex, 404, "no such page"));
        UrlReturn ret = client().downloadUrl(url + "/missing", null, null);
        assertEquals("KO", ret.getStatus());
        assertEquals(404, ret.getStatus_code());
        // A 404 comes back as KO, carrying the code and the server's body as error data.
        assertEquals("no such page", text(ret.getErrordata()));

        int closed;
        // The socket is closed on leaving the block, so the port is free and nothing is listening
        // on it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        ret = client().downloadUrl("http://127.0.0.1:" + closed + "/", null, null);
        assertEquals("KO", ret.getStatus());
        // A refused connection, and likewise an unparsable URL, gives code -1 because no HTTP
        // status was received.
        assertEquals(-1, ret.getStatus_code());
        assertNotNull(ret.getStatusMessage());

        ret = client().urlRequest("not a url", "GET", null, null);
        assertEquals("KO", ret.getStatus());
        assertEquals(-1, ret.getStatus_code());
    }

    @Test
    public void headAndConnectionHelpers() throws Exception {
        String url = serve(ex -> {
            ex.getResponseHeaders().add("Last-Modified", "Tue, 01 Dec 2026 10:00:00 GMT");
            seenRequest.set(ex.getRequestMethod());
            if (ex.getRequestMethod().equals("HEAD")) {
                ex.getResponseHeaders().add("Content-Length", "12");
                // Length -1 means no body follows; the Content-Length header set above is what the
                // length helpers must report.
                ex.sendResponseHeaders(200, -1);
                ex.close();
            } else {
                answer(ex, 200, "twelve bytes");
            }
        });
        UrlClient client = client();
        Date lastModified = client.getLastModifiedDate(url, null);
        // getLastModifiedDate asks with a HEAD request and reads the Last-Modified header.
        assertEquals("HEAD", seenRequest.get());
        assertEquals(1796119200000L, lastModified.getTime());
        assertEquals(Long.valueOf(12), client.getContentLengthLong(new URL(url), null));
        assertEquals(Long.valueOf(12), client.getContentLengthLong(url, null));
        try (InputStream in = client.getInputStream(new URL(url), null)) {
            assertEquals("twelve bytes", text(in.readAllBytes()));
        }

        client.setConnectionTimeout(20000);
        client.setReadTimeout(1000);
        HttpURLConnection conn = client.getHttpURLConnection(new URL(url), null);
        assertEquals(20000, conn.getConnectTimeout());
        // The requested 1000 ms read timeout shows up as 5000 ms on the connection. The 20000 ms
        // connect timeout and the zeros pass through unchanged.
        assertEquals(5000, conn.getReadTimeout());
        client.setConnectionTimeout(0);
        client.setReadTimeout(0);
        conn = client.getHttpURLConnection(new URL(url), null);
        assertEquals(0, conn.getConnectTimeout());
        assertEquals(0, conn.getReadTimeout());
    }

    @Test
    public void setConfReachesTheProvider() throws Exception {
        UrlClient client = client();
        NetworkConfig conf = new NetworkConfig(null, true);
        conf.setConnectionTimeOut("40000");
        // setConf replaces the configuration, and its connection timeout string reaches new
        // connections as milliseconds. Only the connection object is read, so nothing needs to
        // listen on port 1.
        client.setConf(conf);
        assertEquals(40000, client.getHttpURLConnection(new URL("http://127.0.0.1:1/"), null).getConnectTimeout());
    }
}

package it.sellatec.ellips.capi.http.arubautils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;

/**
 * Starts HTTP servers on 127.0.0.1 for a test and stops them after it; puts back the JVM's
 * properties and default Authenticator that the test (or a NetworkConfig) changed.
 */
public abstract class LocalServerTest {

    private final List<HttpServer> servers = new ArrayList<>();
    private Authenticator savedAuthenticator;
    private Properties savedProperties;

    @Before
    public void saveJvmState() {
        savedAuthenticator = Authenticator.getDefault();
        savedProperties = (Properties) System.getProperties().clone();
    }

    @After
    public void restoreJvmState() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        Authenticator.setDefault(savedAuthenticator);
        System.setProperties(savedProperties);
    }

    /** A new server answering every path with the handler; returns its base URL. */
    protected String serve(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    protected static void answer(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    protected static String text(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}

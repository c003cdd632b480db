/*
 * Sends one request through UrlClient and prints the outcome. With three or more arguments, the
 * second is the HTTP method and the third names a file whose bytes are posted; otherwise the URL
 * is only downloaded. Status, status code, message, cookies and body are then printed in that
 * order.
 */
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Fetches a URL with UrlClient and prints the result.
 * Usage: Fetch URL [METHOD BODY-FILE]
 */
public class Fetch {

    public static void main(String[] args) throws Exception {
        NetworkConfig conf = new NetworkConfig();
        // finds a proxy given to the JVM, such as -Dhttp.proxyHost and -Dhttp.proxyPort
        conf.setAutomaticProxyDiscovery(true);
        UrlClient client = new UrlClient(conf);

        UrlReturn ret;
        if (args.length >= 3) {
            RequestData requestData = new RequestData();
            requestData.setPostdata(Files.readAllBytes(Paths.get(args[2])));
            ret = client.urlRequest(args[0], args[1], requestData, null);
        } else {
            ret = client.downloadUrl(args[0], null, null);
        }

        System.out.println("status: " + ret.getStatus());
        System.out.println("status code: " + ret.getStatus_code());
        System.out.println("message: " + ret.getStatusMessage());
        System.out.println("cookies: " + ret.getCookieList());
        // The body falls back to the error body, so a server's error page still prints; when both
        // are null only the status lines appear.
        byte[] body = ret.getData() != null ? ret.getData() : ret.getErrordata();
        if (body != null) {
            System.out.println("size: " + body.length);
            System.out.println(new String(body, StandardCharsets.UTF_8));
        }
    }
}

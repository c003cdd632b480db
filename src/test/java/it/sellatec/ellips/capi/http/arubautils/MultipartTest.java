/*
 * Sends a form field and a file through MultipartWrapper to a local server and checks what
 * arrived. The server splits the raw body on the boundary and stores each part in a map. The
 * handler runs on the server's thread and fills the map before it answers, so the map is complete
 * once finish returns. A second test shows that finish throws HttpStatusException on an error
 * status instead of returning a result.
 */
package it.sellatec.ellips.capi.http.arubautils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import it.sellatec.ellips.capi.http.arubautils.provider.MultipartWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class MultipartTest extends LocalServerTest {

    private static final byte[] FILE = {(byte) 0xe8, 0x00, 0x0d, 0x0a, 0x2d, 0x2d, (byte) 0xff};

    /** Part headers and content, by field name, as the server parsed them. */
    private final Map<String, String> parts = new HashMap<>();

    @Test
    public void fieldAndFileArriveWhole() throws Exception {
        String url = serve(ex -> {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            // In the body, each delimiter is "--" plus the boundary parameter; adding 9 skips the
            // text "boundary=" itself.
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            it.sellatec.ellips.capi.http.util.StreamUtils.copyStream(ex.getRequestBody(), body);
            // ISO-8859-1 maps each byte to exactly one char, so binary content survives the split
            // and getBytes(ISO_8859_1) gives the original bytes back.
            String all = new String(body.toByteArray(), StandardCharsets.ISO_8859_1);
            // The -1 limit keeps a trailing chunk. chunks[0] is the text before the first
            // delimiter and the last chunk is what follows the closing one, so the loop reads only
            // the parts in between.
            String[] chunks = all.split(boundary, -1);
            for (int i = 1; i < chunks.length - 1; i++) {
                // Drops the CRLF after the delimiter and the CRLF before the next one.
                String part = chunks[i].substring(2, chunks[i].length() - 2);
                String head = part.substring(0, part.indexOf("\r\n\r\n"));
                String name = head.replaceAll("(?s).*; name=\"([^\"]*)\".*", "$1");
                // Stored as headers, "|", then content; the extra 4 skips the blank line that ends
                // the headers.
                parts.put(name, head + "|" + part.substring(head.length() + 4));
            }
            parts.put("end", chunks[chunks.length - 1]);
            answer(ex, 200, "stored");
        });

        MultipartWrapper mw = new UrlClient(new NetworkConfig(null, true)).getMultipartWrapper(new URL(url), null);
        mw.addFormField("note", "caffè");
        mw.addFilePart("doc", "a.bin", new ByteArrayInputStream(FILE));
        UrlReturn ret = mw.finish();

        assertEquals("OK", ret.getStatus());
        assertEquals("stored", text(ret.getData()));
        String note = parts.get("note");
        // Reading the server's chars back as UTF-8 checks that the field value was sent UTF-8
        // encoded.
        assertEquals("caffè", new String(note.substring(note.indexOf('|') + 1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        String doc = parts.get("doc");
        assertEquals(true, doc.contains("filename=\"a.bin\""));
        assertArrayEquals(FILE, doc.substring(doc.indexOf('|') + 1).getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("--\r\n", parts.get("end"));
    }

    @Test
    public void errorStatusThrows() throws Exception {
        String url = serve(ex -> answer(ex, 500, "boom"));
        MultipartWrapper mw = new UrlClient(new NetworkConfig(null, true)).getMultipartWrapper(new URL(url), null);
        mw.addFormField("a", "b");
        try {
            mw.finish();
            fail("a 500 was taken as success");
        } catch (HttpStatusException ex) {
            // Unlike downloadUrl, finish reports the status through the exception, with the
            // server's body as error data.
            assertEquals(500, ex.getStatus_code());
            assertEquals("boom", text(ex.getErrodata()));
        }
    }
}

/*
 * Starts MiniHttpServer on a free port and checks it over real connections. A GET of index.html
 * must return the welcome page and a raw POST must get a 400. getMimeType is checked to map file
 * suffixes through its table.
 */
package com.talmefen.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class MiniHttpServerTest {
    @Test
    public void servesGetOnItsPortAndRefusesOtherMethods() throws Exception {
        // Binding port 0 picks a free port, and the probe is closed so the server can bind that
        // port.
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        new MiniHttpServer(port).start();
        HttpURLConnection c = null;
        // Retries up to 50 times, 100 ms apart, about 5 seconds in all, while the server may not
        // yet be accepting connections.
        for (int i = 0; i < 50; i++) {
            try {
                c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/index.html").openConnection();
                assertEquals(200, c.getResponseCode());
                break;
            } catch (java.net.ConnectException e) {
                Thread.sleep(100);
            }
        }
        assertTrue(IOUtils.toString(c.getInputStream(), "UTF-8").contains("<h1>Welcome</h1>"));
        // A second, unstarted instance on the same port handles GET / straight into a byte stream
        // and reports true.
        assertTrue(new MiniHttpServer(port).HandleGet("/", null, new java.io.ByteArrayOutputStream())); // no 400 after it
        try (Socket s = new Socket("127.0.0.1", port)) {
            OutputStream os = s.getOutputStream();
            // Sends a raw HTTP/1.0 POST with no body. toString reads until the server closes the
            // connection, so the whole reply is checked.
            os.write("POST / HTTP/1.0\r\n\r\n".getBytes());
            os.flush();
            InputStream is = s.getInputStream();
            assertTrue(IOUtils.toString(is, "UTF-8").startsWith("HTTP/1.0 400"));
        }
    }

    @Test
    public void mimeTypeComesFromTheSuffixTable() {
        MiniHttpServer server = new MiniHttpServer(0);
        // The suffix match ignores case, so .MP4 finds video/mp4.
        assertEquals("video/mp4", server.getMimeType("/a/b.MP4"));
        // The dot in the folder name d.v1 is not taken as a suffix of f.
        assertEquals("application/octet-stream", server.getMimeType("/d.v1/f"));
        // A name made only of a dot and an unlisted suffix also falls back to octet-stream.
        assertEquals("application/octet-stream", server.getMimeType(".rc"));
    }
}

/*
 * Starts a loopback HTTP server that echoes a request's Authorization and Content-Type headers and
 * its JSON body back as a gzip-compressed UTF-8 JSON answer, then drives RESTUtility against it. A
 * POST signed with a token checks that the token, the JSON content type and the body arrive, and
 * that convertToJson decompresses and decodes the reply, including a non-ASCII word. A DELETE to a
 * path with no context then expects a 404 and throwException turning it into NotFoundException.
 * The test assigns the server field and tearDown stops it.
 */
package com.quadeno.dict.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * What the Drive client relies on: signed requests, gzip answers read as text, and a 404 told
 * apart (a stale metadata id is looked up again on NotFoundException).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RESTUtilityTest {
    private HttpServer server;

    @After public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test public void driveCallsSendTokenReadGzipAndReport404AsNotFound() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files", exchange -> {
            ByteArrayOutputStream sent = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                // The whole body is read before answering so it can be spliced into the echo as a
                // nested JSON value.
                in.transferTo(sent);
            }
            // The echo holds the first Authorization and Content-Type values, the raw body, and a
            // fixed non-ASCII word that shows whether the client decodes the reply as UTF-8.
            String echo = "{\"auth\":\"" + exchange.getRequestHeaders().getFirst("Authorization")
                    + "\",\"type\":\"" + exchange.getRequestHeaders().getFirst("Content-Type")
                    + "\",\"sent\":" + sent.toString("UTF-8") + ",\"word\":\"tiếng\"}";
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            // The gzip stream is closed before its size is read, so its trailer is written and the
            // length sent below matches the bytes written.
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(echo.getBytes(StandardCharsets.UTF_8));
            }
            // Marks the body as gzip, so the client must decompress it before the JSON can be
            // parsed.
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
            // The declared length is the compressed size, not the length of the echo text.
            exchange.sendResponseHeaders(200, zipped.size());
            exchange.getResponseBody().write(zipped.toByteArray());
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        // The signaturer is expected to add a Bearer Authorization header and a bare
        // application/json content type, as the assertions below check; 5000 is the timeout handed
        // to RESTUtility.
        HttpResponse response = RESTUtility.post(base + "/files", "{\"title\":\"laban.bckup\"}",
                new RESTUtility.RequestSignaturer.SimpleAuthenedJsonSignaturer("tok"), 5000);
        assertEquals(200, response.getStatusLine().getStatusCode());
        org.json.JSONObject json = RESTUtility.convertToJson(response);
        assertEquals("Bearer tok", json.getString("auth"));
        assertEquals("application/json", json.getString("type"));
        assertEquals("laban.bckup", json.getJSONObject("sent").getString("title"));
        assertEquals("tiếng", json.getString("word"));

        // The server has no context for /missing, so the JDK server answers 404 by itself.
        response = RESTUtility.delete(base + "/missing", new RESTUtility.RequestSignaturer.SimpleAuthenedSignaturer("tok"), 5000);
        assertEquals(404, response.getStatusLine().getStatusCode());
        try {
            // throwException must map the 404 to NotFoundException; if it returns, fail ends the
            // test, and any other exception type propagates and fails it too.
            RESTUtility.throwException(response);
            fail();
        } catch (RESTUtility.NotFoundException expected) {
        }
    }
}

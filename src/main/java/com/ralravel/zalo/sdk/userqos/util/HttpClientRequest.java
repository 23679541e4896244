/*
 * Builds and runs a blocking HTTP request: the constructor rewrites the URL through serverUrl,
 * addQueryParams, addHeader and setBody fill it in, and getText (with getJSON on top) opens a
 * connection, sends headers and any POST body, checks the status and reads the whole response.
 * Each getText call opens a new connection, so the same request can be run again.
 */
package com.ralravel.zalo.sdk.userqos.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * One blocking HTTP request. Query params are appended to the URL; with gzip set, the body is sent
 * gzip-compressed (Content-Encoding: gzip). A status of 400 or more throws.
 *
 * When the system property "dict.server" is set (e.g. http://127.0.0.1:8765), the URL's scheme and
 * host[:port] are replaced by it, path and query kept.
 */
public class HttpClientRequest {

    public enum Type {
        GET, POST
    }

    /**
     * Used for both the connect and the read timeout: 60 000 ms.
     */
    private static final int DEFAULT_TIMEOUT = 60 * 1000;

    private final Type type;
    private final StringBuilder url;
    /**
     * Set when the URL holds a '?', from the start or after the first added parameter; later
     * parameters then start with '&'.
     */
    private boolean hasQuery;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private String body;
    public boolean gzip;

    public HttpClientRequest(Type type, String url) {
        this.type = type;
        this.url = new StringBuilder(serverUrl(url));
        this.hasQuery = this.url.indexOf("?") > -1;
    }

    static String serverUrl(String url) {
        String server = System.getProperty("dict.server");
        if (server == null || server.length() == 0) {
            return url;
        }
        if (server.endsWith("/")) {
            // Dropped because the kept path already starts with a slash; otherwise the result
            // would hold a double slash.
            server = server.substring(0, server.length() - 1);
        }
        // The pattern matches a scheme, :// and the authority up to the first /, ? or #;
        // quoteReplacement stops a $ or \ in the property from being read as a group reference. A
        // URL without a scheme is left as it is.
        return url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*", Matcher.quoteReplacement(server));
    }

    public void addQueryParams(String key, String value) {
        try {
            // Key and value are form-encoded as UTF-8, so spaces become +; a null value is sent
            // empty, e.g. key q with null gives ?q=.
            url.append(hasQuery ? '&' : '?').append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
            hasQuery = true;
        } catch (IOException e) {
            Log.e(e);
        }
    }

    public void addHeader(String key, String value) {
        // Insertion order is kept; the same key added again replaces its earlier value.
        headers.put(key, value);
    }

    public void setBody(String body) {
        this.body = body;
    }

    /** The response as JSON, or null when its body is empty. */
    public JSONObject getJSON() throws Exception {
        String text = getText();
        // Whitespace-only bodies count as empty; other text that is not a JSON object makes the
        // constructor throw.
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        return new JSONObject(text);
    }

    public String getText() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            connection.setConnectTimeout(DEFAULT_TIMEOUT);
            connection.setReadTimeout(DEFAULT_TIMEOUT);
            connection.setRequestMethod(type.name());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (type == Type.POST) {
                byte[] data = body == null ? new byte[0] : body.getBytes("UTF-8");
                if (gzip) {
                    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    GZIPOutputStream gz = new GZIPOutputStream(zipped);
                    gz.write(data);
                    // close must come before toByteArray, since it writes the last compressed data
                    // and the gzip trailer.
                    gz.close();
                    data = zipped.toByteArray();
                    connection.setRequestProperty("Content-Encoding", "gzip");
                }
                connection.setDoOutput(true);
                // The byte count is known, so the body streams with a fixed Content-Length; this
                // must be set before getOutputStream.
                connection.setFixedLengthStreamingMode(data.length);
                OutputStream os = connection.getOutputStream();
                os.write(data);
                os.close();
            }
            int code = connection.getResponseCode();
            // Any 4xx or 5xx throws here with the code and the full URL, query included.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        } finally {
            // Runs on every path, a thrown status included.
            connection.disconnect();
        }
    }
}

/*
 * Sends blocking HTTP requests over HttpURLConnection. Each Apache request is copied onto a
 * connection, sent, and the reply is rebuilt as a BasicHttpResponse whose entity streams the body.
 * setupAgent should run before any request, since every execute reads the User-Agent from the
 * static fields it sets. post builds a form request, lets an optional signaturer change it, and
 * executes it without gzip; it then either reads the body to text through decompressGZIP or passes
 * a non-2xx answer to throwException.
 */
package com.obleto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHttpResponse;

/**
 * Blocking HTTP calls, taking and giving Apache HttpClient's request and response types.
 */
public class RESTUtility {
    /**
     * Used where a caller passes -1.
     */
    private static final int DEFAULT_TIMEOUT = 60 * 1000;

    /**
     * Static, so every caller and thread shares the agents last given to setupAgent.
     */
    private static String sUserAgent;
    private static String sGzipUserAgent;

    /**
     * Hook that can add headers, such as auth, before sending; sign calls it only when it is
     * non-null.
     */
    public interface RequestSignaturer {
        void sign(HttpRequest request);
    }

    /**
     * Thrown for a 404 answer.
     */
    public static class NotFoundException extends IOException {
        public NotFoundException(String message) {
            super(message);
        }
    }

    /**
     * The User-Agent of later requests: gzipUserAgent goes with requests that accept gzip answers.
     */
    public static void setupAgent(String userAgent, String gzipUserAgent) {
        sUserAgent = userAgent;
        sGzipUserAgent = gzipUserAgent;
    }

    /**
     * Posts a url-encoded form and returns the answer's text. Throws when the request fails or the
     * answer is not a 2xx.
     */
    public static String post(String url, List<NameValuePair> params, RequestSignaturer signaturer, int timeout) throws IOException {
        final HttpPost request = new HttpPost(url);
        // The form body carries a content type, which execute copies to the connection unless the
        // request already has a Content-Type header.
        request.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
        final HttpResponse response = execute(sign(request, signaturer), timeout, false);
        // Integer division keeps the status class: 204/100 is 2 and 301/100 is 3, so only 200 to
        // 299 pass.
        if (response.getStatusLine().getStatusCode() / 100 != 2) {
            throwException(response);
        }
        return decompressGZIP(response);
    }

    /**
     * Sends the request, accepting a gzip answer, which comes back unpacked. The timeout in ms
     * bounds the connect and each read; -1 gives the default.
     */
    public static HttpResponse execute(HttpUriRequest request, int timeout) throws IOException {
        // Public callers always accept gzip, so they get the gzip User-Agent.
        return execute(request, timeout, true);
    }

    /**
     * HttpURLConnection carries the request: HttpClient's own connection classes clash with the
     * old org.apache.http classes that Android itself holds.
     */
    private static HttpResponse execute(HttpUriRequest request, int timeout, boolean gzip) throws IOException {
        // Any negative value falls back to 60000 ms, not only -1. A 0 passes through, which
        // HttpURLConnection treats as no timeout.
        if (timeout < 0) {
            timeout = DEFAULT_TIMEOUT;
        }
        // openConnection does not connect yet, so the settings below still apply.
        final HttpURLConnection connection = (HttpURLConnection) request.getURI().toURL().openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestMethod(request.getMethod());
        connection.setRequestProperty("User-Agent", gzip ? sGzipUserAgent : sUserAgent);
        if (gzip) {
            connection.setRequestProperty("Accept-Encoding", "gzip");
        }
        // Headers are copied after the defaults, and setRequestProperty replaces earlier values,
        // so a request's own User-Agent or Accept-Encoding wins.
        for (Header header : request.getAllHeaders()) {
            connection.setRequestProperty(header.getName(), header.getValue());
        }
        final HttpEntity body = request instanceof HttpEntityEnclosingRequest
                ? ((HttpEntityEnclosingRequest) request).getEntity() : null;
        if (body != null) {
            if (body.getContentType() != null && !request.containsHeader("Content-Type")) {
                connection.setRequestProperty("Content-Type", body.getContentType().getValue());
            }
            // Output must be enabled before getOutputStream. The stream is closed in finally so
            // the body is complete before the answer is read.
            connection.setDoOutput(true);
            final OutputStream out = connection.getOutputStream();
            try {
                body.writeTo(out);
            } finally {
                out.close();
            }
        }

        // This sends the request if it has not gone yet and reads the status line.
        final int status = connection.getResponseCode();
        final BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, connection.getResponseMessage());
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            // getHeaderFields lists the status line under a null key, so skipping it keeps only
            // real headers.
            if (field.getKey() != null) {
                for (String value : field.getValue()) {
                    response.addHeader(field.getKey(), value);
                }
            }
        }
        // For 4xx and 5xx the body is on the error stream, because getInputStream throws there.
        // The error stream can be null when there is no body.
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        final BasicHttpEntity entity = new BasicHttpEntity();
        // An empty stream lets readers use the entity without a null check.
        if (in == null) {
            in = new ByteArrayInputStream(new byte[0]);
        } else if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
            in = new GZIPInputStream(in);
        } else {
            // getContentLength gives -1 when the length is unknown.
            entity.setContentLength(connection.getContentLength());
        }
        entity.setContent(in);
        entity.setContentType(connection.getContentType());
        // The connection stays open; the caller reads and closes the entity's stream.
        response.setEntity(entity);
        return response;
    }

    protected static <T extends HttpUriRequest> T sign(T request, RequestSignaturer signaturer) {
        if (signaturer != null) {
            signaturer.sign(request);
        }
        return request;
    }

    /**
     * Always throws: NotFoundException for a 404, else an IOException with the status and the
     * answer's text.
     */
    public static void throwException(HttpResponse response) throws IOException {
        final int status = response.getStatusLine().getStatusCode();
        // Reading the body here uses up the entity's stream.
        final String message = "HTTP " + status + ": " + decompressGZIP(response);
        if (status == HttpStatus.SC_NOT_FOUND) {
            throw new NotFoundException(message);
        }
        throw new IOException(message);
    }

    /**
     * The answer's body as text (execute has unpacked a gzip answer already).
     */
    public static String decompressGZIP(HttpResponse response) throws IOException {
        final HttpEntity entity = response.getEntity();
        final InputStream in = entity.getContent();
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int n;
            // Copies the whole stream into memory in 8192-byte chunks until it returns -1 at its
            // end.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // A charset named in Content-Type wins. Where the type names none, UTF-8 is used.
            final Charset charset = ContentType.getOrDefault(entity).getCharset();
            return out.toString((charset != null ? charset : StandardCharsets.UTF_8).name());
        } finally {
            // Closing in finally releases the stream even when a read fails.
            in.close();
        }
    }
}

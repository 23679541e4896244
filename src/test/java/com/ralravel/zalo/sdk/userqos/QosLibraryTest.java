package com.ralravel.zalo.sdk.userqos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ralravel.zalo.sdk.userqos.config.Config;
import com.ralravel.zalo.sdk.userqos.config.ConfigLoaderListener;
import com.ralravel.zalo.sdk.userqos.config.DefaultConfigLoader;
import com.ralravel.zalo.sdk.userqos.log.BatchServerLogWritter;
import com.ralravel.zalo.sdk.userqos.log.LogWritter;
import com.ralravel.zalo.sdk.userqos.log.SimpleServerLogWritter;
import com.ralravel.zalo.sdk.userqos.runner.DNSLokkupTestRunner;
import com.ralravel.zalo.sdk.userqos.runner.HttpContentTestRunner;
import com.ralravel.zalo.sdk.userqos.runner.HttpTestRunner;
import com.ralravel.zalo.sdk.userqos.runner.TestRunner;
import com.ralravel.zalo.sdk.userqos.runner.TestRunnerListener;
import com.ralravel.zalo.sdk.userqos.test.DNSLookupTest;
import com.ralravel.zalo.sdk.userqos.test.HttpContentTest;
import com.ralravel.zalo.sdk.userqos.test.HttpTest;
import com.ralravel.zalo.sdk.userqos.test.Test;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The QoS library against a local server that plays the config (/qos/get-list, reached through
 * the dict.server setting), the test targets (/ok, /missing) and the tracking link (/track).
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class QosLibraryTest {
    private HttpServer server;
    private String base;
    private final List<String> configQueries = new ArrayList<>();
    private final List<String> trackQueries = new ArrayList<>();
    private final List<String> trackBodies = new ArrayList<>();
    private Context context;

    @Before public void startServer() throws IOException {
        context = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/qos/get-list", ex -> {
            synchronized (configQueries) { configQueries.add(ex.getRequestURI().getRawQuery()); }
            reply(ex, 200, "{\"errorCode\":0,\"checksum\":\"c1\",\"ismodify\":true,\"expiredTime\":3600000,"
                    + "\"trackingLink\":\"" + base + "/track\",\"app_cmds\":[1],\"data\":["
                    + "{\"cmd\":1,\"id\":11,\"url\":\"" + base + "/ok\",\"method\":\"get\",\"loop\":1,"
                    + "\"expectedStatusCode\":200,\"expectedContentLength\":5,\"endTestStatusCode\":[]},"
                    + "{\"cmd\":2,\"id\":12,\"url\":\"" + base + "/ok\",\"loop\":2},"
                    + "{\"cmd\":5,\"id\":15,\"host\":\"localhost\",\"loop\":1}]}");
        });
        server.createContext("/ok", ex -> reply(ex, 200, "hello"));
        server.createContext("/missing", ex -> reply(ex, 404, "gone"));
        server.createContext("/track", ex -> {
            InputStream in = ex.getRequestBody();
            if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            synchronized (trackBodies) {
                trackQueries.add(ex.getRequestURI().getRawQuery());
                trackBodies.add(body.toString("UTF-8"));
            }
            reply(ex, 200, "{}");
        });
        server.start();
        System.setProperty("dict.server", base);
    }

    @After public void stopServer() {
        System.clearProperty("dict.server");
        server.stop(0);
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(data); }
    }

    /** Lets the main looper run the callbacks that background threads post, until done. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private Config load(DefaultConfigLoader loader) throws InterruptedException {
        final Config[] loaded = new Config[1];
        loader.configListener = new ConfigLoaderListener() {
            @Override public void onSuccessLoadConfig(Config config) { loaded[0] = config; }
            @Override public void onFailLoadConfig(int errorCode) { throw new AssertionError("failed " + errorCode); }
        };
        loader.loadConfig();
        await(() -> loaded[0] != null);
        return loaded[0];
    }

    private DefaultConfigLoader loader() {
        DefaultConfigLoader loader = new DefaultConfigLoader(context, "app1");
        loader.testClasses = Arrays.asList(HttpTest.class, HttpContentTest.class, DNSLookupTest.class);
        return loader;
    }

    @org.junit.Test public void configLoadsFromServerAndIsCachedUntilItExpires() throws Exception {
        Config config = load(loader());
        assertEquals(1, configQueries.size());
        assertTrue(configQueries.get(0), configQueries.get(0).contains("appId=app1"));
        assertEquals(base + "/track", config.trackingUrl);
        assertEquals(3, config.tests.size());
        HttpTest http = (HttpTest) config.tests.get(0);
        assertEquals(base + "/ok", http.url);
        assertEquals(5, http.expectedContentLength);
        assertEquals(2, ((HttpContentTest) config.tests.get(1)).loop);
        assertEquals("localhost", ((DNSLookupTest) config.tests.get(2)).host);

        // a new loader starts from the cache and does not ask the server again
        DefaultConfigLoader cached = loader();
        Config fromCache = load(cached);
        assertEquals(1, configQueries.size());
        assertEquals(3, fromCache.tests.size());
        assertEquals(base + "/ok", ((HttpTest) fromCache.tests.get(0)).url);

        // once the cached config expires, the server is asked again, with the checksum it gave
        cached.config.expireDate = System.currentTimeMillis() - 1;
        cached.saveConfigToCache();
        load(loader());
        assertEquals(2, configQueries.size());
        assertTrue(configQueries.get(1), configQueries.get(1).contains("checksum=c1"));
    }

    private static Map<String, Object> run(TestRunner runner) {
        final List<Map<String, Object>> result = new ArrayList<>();
        runner.setTestRunnerListener(new TestRunnerListener() {
            @Override public void onSuccessRunTest(TestRunner r, Map<String, Object> data) { result.add(data); }
            @Override public void onFailRunTest(TestRunner r, int errorCode) { throw new AssertionError("failed " + errorCode); }
        });
        runner.execute();
        assertEquals(1, result.size());
        return result.get(0);
    }

    private static JSONObject content(Map<String, Object> result, int i) throws Exception {
        return ((JSONArray) result.get("contents")).getJSONObject(i);
    }

    @org.junit.Test public void httpTestRunnerChecksStatusAndLength() throws Exception {
        HttpTest ok = new HttpTest(new JSONObject().put("id", 1).put("url", base + "/ok").put("loop", 1)
                .put("expectedStatusCode", 200).put("expectedContentLength", 5));
        Map<String, Object> passed = run(new HttpTestRunner(context, ok));
        assertEquals(0, passed.get("result"));
        assertEquals(0, content(passed, 0).getInt("errorCode"));
        assertEquals("127.0.0.1", content(passed, 0).getString("ip"));

        HttpTest missing = new HttpTest(ok.toJSON().put("url", base + "/missing"));
        Map<String, Object> failed = run(new HttpTestRunner(context, missing));
        assertEquals(-1, failed.get("result"));
        assertEquals(404, content(failed, 0).getInt("statusCode"));
        assertEquals(-60004, content(failed, 0).getInt("errorCode"));
    }

    @org.junit.Test public void httpContentTestRunnerReportsContent() throws Exception {
        HttpContentTest ok = new HttpContentTest(new JSONObject().put("id", 2).put("url", base + "/ok").put("loop", 1));
        Map<String, Object> passed = run(new HttpContentTestRunner(context, ok));
        assertEquals(0, passed.get("result"));
        assertEquals("hello\n", content(passed, 0).getString("content"));

        HttpContentTest missing = new HttpContentTest(ok.toJSON().put("url", base + "/missing"));
        Map<String, Object> failed = run(new HttpContentTestRunner(context, missing));
        assertEquals(-1, failed.get("result"));
        assertEquals(-60000, content(failed, 0).getInt("errorCode"));
    }

    @org.junit.Test public void dnsLookupRunnerResolvesHost() throws Exception {
        DNSLookupTest ok = new DNSLookupTest(new JSONObject().put("id", 5).put("host", "localhost").put("loop", 1));
        Map<String, Object> passed = run(new DNSLokkupTestRunner(context, ok));
        assertEquals(0, passed.get("result"));
        assertNotNull(content(passed, 0).getString("addr"));
        assertEquals(0, content(passed, 0).getInt("errorCode"));

        // a malformed address fails at once, with no name server involved
        DNSLookupTest bad = new DNSLookupTest(ok.toJSON().put("host", "[1::2"));
        Map<String, Object> failed = run(new DNSLokkupTestRunner(context, bad));
        assertEquals(-1, failed.get("result"));
        assertEquals(-60006, content(failed, 0).getInt("errorCode"));
    }

    private Map<String, Object> result() {
        Map<String, Object> log = new HashMap<>();
        log.put("type", "sys");
        log.put("id", 11);
        log.put("cmd", 1);
        log.put("result", 0);
        log.put("contents", new JSONArray().put(new JSONObject(Map.of("errorCode", 0))));
        return log;
    }

    private void assertSubmitted() throws Exception {
        await(() -> { synchronized (trackBodies) { return !trackBodies.isEmpty(); } });
        JSONObject sent = new JSONObject(trackBodies.get(0)).getJSONArray("data").getJSONObject(0);
        assertEquals(11, sent.getInt("id"));
        assertEquals(0, sent.getJSONArray("contents").getJSONObject(0).getInt("errorCode"));
        assertTrue(trackQueries.get(0), trackQueries.get(0).contains("appId=app1"));
    }

    @org.junit.Test public void simpleWriterSubmitsEachResult() throws Exception {
        LogWritter writer = new SimpleServerLogWritter(context, "app1");
        writer.trackingUrl = "http://qos-config.example/track";
        writer.start();
        writer.writeLog(result());
        assertSubmitted();
    }

    @org.junit.Test public void batchWriterSubmitsOnStop() throws Exception {
        BatchServerLogWritter writer = new BatchServerLogWritter(context, "app1");
        writer.trackingUrl = base + "/track";
        writer.start();
        writer.writeLog(result());
        Thread.sleep(200);
        assertTrue(trackBodies.isEmpty());
        writer.stop();
        assertSubmitted();
    }
}

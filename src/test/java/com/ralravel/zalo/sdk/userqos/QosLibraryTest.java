/*
 * Runs the QoS library under Robolectric against a stub HTTP server held in a class rule, joining
 * config loading, test runners and log writers the way an app would. Config loads and server
 * submissions finish on background threads and report through main-looper callbacks, so await
 * keeps draining the main looper until a condition holds. Runners must report before execute
 * returns, which run checks at once. What reached the server is read back with a plain GET of
 * /qos/submit and filtered by this instance's app id.
 */
package com.ralravel.zalo.sdk.userqos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.quadeno.dict.StubServer;
import com.ralravel.zalo.sdk.userqos.config.Config;
import com.ralravel.zalo.sdk.userqos.config.ConfigLoaderListener;
import com.ralravel.zalo.sdk.userqos.config.DefaultConfigLoader;
import com.ralravel.zalo.sdk.userqos.log.BatchServerLogWritter;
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

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The QoS library against the stand-in server: its config (/qos/get-list, reached through the
 * dict.server setting) names tests of the server's own paths and the tracking link /qos/submit,
 * whose GET lists what was submitted. Each test submits under an app id of its own.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class QosLibraryTest {
    /**
     * Shared by every test in the class, so the submission list keeps growing across tests; that
     * is why submitted() filters by app id.
     */
    @ClassRule public static final StubServer SERVER = new StubServer();

    /**
     * JUnit builds a new instance for each test method, so each test gets its own app id and its
     * own cached config.
     */
    private final String appId = "dict-app-" + System.nanoTime();
    private Context context;

    @Before public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /** Lets the main looper run the callbacks that background threads post, until done. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // A 10-second deadline, polled every 20 ms. The final assertTrue re-checks the condition,
        // so one that turns true just as time runs out still passes.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // idle runs only what is already queued; the sleep gives background threads time to
            // post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private Config load(DefaultConfigLoader loader) throws InterruptedException {
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals.
        final Config[] loaded = new Config[1];
        loader.configListener = new ConfigLoaderListener() {
            @Override public void onSuccessLoadConfig(Config config) { loaded[0] = config; }
            @Override public void onFailLoadConfig(int errorCode) { throw new AssertionError("failed " + errorCode); }
        };
        loader.loadConfig();
        // loadConfig returns before the config arrives, so waiting is needed before loaded[0] can
        // be read.
        await(() -> loaded[0] != null);
        return loaded[0];
    }

    private DefaultConfigLoader loader() {
        DefaultConfigLoader loader = new DefaultConfigLoader(context, appId);
        loader.testClasses = Arrays.asList(HttpTest.class, HttpContentTest.class, DNSLookupTest.class);
        return loader;
    }

    private static Map<String, Object> run(TestRunner runner) {
        final List<Map<String, Object>> result = new ArrayList<>();
        runner.setTestRunnerListener(new TestRunnerListener() {
            @Override public void onSuccessRunTest(TestRunner r, Map<String, Object> data) { result.add(data); }
            @Override public void onFailRunTest(TestRunner r, int errorCode) { throw new AssertionError("failed " + errorCode); }
        });
        runner.execute();
        // Checked straight after execute with no waiting, so a runner that reported later, or
        // twice, fails here.
        assertEquals(1, result.size());
        return result.get(0);
    }

    private static JSONObject content(Map<String, Object> result, int i) throws Exception {
        // Each result carries a JSONArray of per-loop entries under "contents".
        return ((JSONArray) result.get("contents")).getJSONObject(i);
    }

    private static String get(String path) throws Exception {
        // Reads the server directly, not through the library, so these checks don't depend on the
        // code under test.
        try (InputStream in = new URL(SERVER.url() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The results that the stand-in received under this test's app id, by cmd. */
    private Map<Integer, JSONObject> submitted() throws Exception {
        JSONArray all = new JSONArray(get("/qos/submit"));
        Map<Integer, JSONObject> mine = new HashMap<>();
        for (int i = 0; i < all.length(); i++) {
            // optString gives "" for a missing appId, so entries without one are skipped instead
            // of throwing.
            if (appId.equals(all.getJSONObject(i).getJSONObject("query").optString("appId"))) {
                JSONArray data = all.getJSONObject(i).getJSONObject("body").getJSONArray("data");
                for (int j = 0; j < data.length(); j++) {
                    // Keyed by cmd, so if two results share a cmd, the later one replaces the
                    // earlier.
                    mine.put(data.getJSONObject(j).getInt("cmd"), data.getJSONObject(j));
                }
            }
        }
        return mine;
    }

    /**
     * The library's job, joined as the README shows: the config comes from the server, each of
     * its tests (HTTP, HTTP content, DNS) is run by its runner, and each result is submitted.
     */
    @org.junit.Test public void configuredTestsRunAndTheirResultsAreSubmitted() throws Exception {
        Config config = load(loader());
        assertEquals(SERVER.url() + "/qos/submit", config.trackingUrl);
        // One test each of HTTP, HTTP content and DNS.
        assertEquals(3, config.tests.size());
        SimpleServerLogWritter writer = new SimpleServerLogWritter(context, appId);
        writer.trackingUrl = config.trackingUrl;
        writer.start();
        Map<Integer, Integer> loops = new HashMap<>();
        for (Test test : config.tests) {
            // A test that neither HTTP runner accepts falls through to the DNS runner.
            TestRunner runner = HttpTestRunner.canRunTest(test) ? new HttpTestRunner(context, test)
                    : HttpContentTestRunner.canRunTest(test) ? new HttpContentTestRunner(context, test)
                    : new DNSLokkupTestRunner(context, test);
            Map<String, Object> result = run(runner);
            loops.put((Integer) result.get("cmd"), test.loop);
            writer.writeLog(result);
        }
        // Three distinct keys show that each test type reports its own cmd.
        assertEquals(3, loops.size());

        // The writer submits in the background; exceptions while the server is polled count as
        // "not yet".
        await(() -> { try { return submitted().size() == 3; } catch (Exception e) { return false; } });
        Map<Integer, JSONObject> sent = submitted();
        for (int cmd : loops.keySet()) {
            assertEquals(0, sent.get(cmd).getInt("result"));
            JSONArray contents = sent.get(cmd).getJSONArray("contents");
            // One contents entry per loop iteration; for example, a test with loop 3 must send
            // three entries.
            assertEquals((int) loops.get(cmd), contents.length());
            assertEquals(0, contents.getJSONObject(0).getInt("errorCode"));
        }
        // The HTTP result (cmd 1) records the address it reached, which is the local stub server.
        assertEquals("127.0.0.1", sent.get(1).getJSONArray("contents").getJSONObject(0).getString("ip"));
        // The content test (cmd 2) sends back the body it fetched, compared with a direct fetch of
        // the same file.
        assertEquals(get("/dict_store/dicts.json").trim(),
                sent.get(2).getJSONArray("contents").getJSONObject(0).getString("content").trim());
        assertFalse(sent.get(5).getJSONArray("contents").getJSONObject(0).getString("addr").isEmpty());
    }

    @org.junit.Test public void configIsCachedUntilItExpiresThenRenewedByChecksum() throws Exception {
        Config first = load(loader());

        // a new loader starts from the cache: its expiry is the one the server gave
        Config fromCache = load(loader());
        // Equal expiries show the second loader took the cached config rather than a fresh answer.
        assertEquals(first.expireDate, fromCache.expireDate);
        assertEquals(3, fromCache.tests.size());
        assertEquals(((HttpTest) first.tests.get(0)).url, ((HttpTest) fromCache.tests.get(0)).url);

        // once it expires, the server is asked again with the checksum it gave, answers that
        // nothing changed, and the cached tests stay, with a new expiry
        DefaultConfigLoader expired = loader();
        // Moving the expiry into the past forces this loader to go back to the server.
        expired.config.expireDate = System.currentTimeMillis() - 1;
        List<Test> cached = expired.config.tests;
        Config renewed = load(expired);
        // assertSame shows that the very list object is kept, so the tests are not parsed again.
        assertSame(cached, renewed.tests);
        assertTrue(renewed.expireDate > System.currentTimeMillis());
    }

    @org.junit.Test public void runnersReportFailedChecks() throws Exception {
        HttpTest missing = new HttpTest(new JSONObject().put("id", 1).put("url", SERVER.url() + "/missing")
                .put("loop", 1).put("expectedStatusCode", 200).put("expectedContentLength", 5));
        Map<String, Object> failed = run(new HttpTestRunner(context, missing));
        assertEquals(-1, failed.get("result"));
        assertEquals(404, content(failed, 0).getInt("statusCode"));
        // Both the 404 and the check it fails are visible: result -1 overall and errorCode -60004
        // in the entry.
        assertEquals(-60004, content(failed, 0).getInt("errorCode"));

        HttpContentTest missingContent = new HttpContentTest(new JSONObject().put("id", 2)
                .put("url", SERVER.url() + "/missing").put("loop", 1));
        Map<String, Object> failedContent = run(new HttpContentTestRunner(context, missingContent));
        assertEquals(-1, failedContent.get("result"));
        // The content runner sets no expectations, yet a missing page still fails, with its own
        // error code.
        assertEquals(-60000, content(failedContent, 0).getInt("errorCode"));

        // a malformed address fails at once, with no name server involved
        DNSLookupTest bad = new DNSLookupTest(new JSONObject().put("id", 5).put("host", "[1::2").put("loop", 1));
        // "[1::2" is an unterminated bracketed address, so the lookup can't even be attempted.
        Map<String, Object> failedLookup = run(new DNSLokkupTestRunner(context, bad));
        assertEquals(-1, failedLookup.get("result"));
        assertEquals(-60006, content(failedLookup, 0).getInt("errorCode"));
    }

    @org.junit.Test public void batchWriterSubmitsOnStop() throws Exception {
        BatchServerLogWritter writer = new BatchServerLogWritter(context, appId);
        writer.trackingUrl = "http://qos-config.example/qos/submit";
        writer.start();
        Map<String, Object> log = new HashMap<>();
        log.put("type", "sys");
        log.put("id", 11);
        log.put("cmd", 1);
        log.put("result", 0);
        log.put("contents", new JSONArray().put(new JSONObject(Map.of("errorCode", 0))));
        writer.writeLog(log);
        // Leaves time for a submission to arrive; none must, because the batch writer holds logs
        // until stop.
        Thread.sleep(200);
        assertTrue(submitted().isEmpty());
        writer.stop();
        await(() -> { try { return submitted().size() == 1; } catch (Exception e) { return false; } });
        // Key 1 is the cmd written above, and id 11 shows the log arrived unchanged.
        assertEquals(11, submitted().get(1).getInt("id"));
    }
}

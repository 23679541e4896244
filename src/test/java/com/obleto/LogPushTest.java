package com.obleto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.ralravel.zalo.zalosdk.oauth.ZaloSDKApplication;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The usage-log push, against a small local HTTP server standing in for the log endpoint.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogPushTest {
    private static final long HOUR = 60 * 60 * 1000L;

    private Application app;
    private HttpServer server;
    /** Each request as "PATH data", the form field decoded. */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile int status = 200;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            String form = body.toString("UTF-8");
            requests.add(exchange.getRequestURI().getPath() + " "
                    + URLDecoder.decode(form.substring(form.indexOf('=') + 1), "UTF-8"));
            byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        // as WorkbenchApp.onCreate joins them
        ZaloSDKApplication.wrap(app);
        ActionLogger.setEndPoint(base + "/log/dict");
        StatLogger.setEndPoint(base + "/log/dictstats");
        RESTUtility.setupAgent("_dictServerAgent", "_dictServerAgent (gzip)");
        WorkerService.setTypeID(app, "mac");
        WorkerServiceScheduler.doScheduledJob(app);
        setWifi(true);
    }

    @After public void tearDown() {
        server.stop(0);
        // LogDb is a process-wide singleton: the next test gets a fresh database
        ReflectionHelpers.setStaticField(LogDb.class, "sInstance", null);
    }

    private void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    private void logActions(String... codes) {
        for (String code : codes) {
            ActionLogger.log(app, code);
            SystemClock.sleep(2);
        }
    }

    private void lastRunHoursAgo(String key, long hours) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong(key, System.currentTimeMillis() - hours * HOUR).commit();
    }

    private static List<String> actions(List<? extends StatLog> logs) {
        List<String> out = new ArrayList<>();
        for (StatLog log : logs) {
            out.add(log.action);
        }
        return out;
    }

    /** Runs the scheduled job the way JobScheduler would and waits for it to finish. */
    private void runScheduledJob() throws Exception {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(WorkerService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        WorkerService service = Robolectric.setupService(WorkerService.class);
        assertTrue(service.onStartJob(null));
        for (int i = 0; i < 200 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    @Test public void scheduledJobPushesLogsAndDeletesThemOnlyAfterSuccess() throws Exception {
        logActions("100102", "101101", "102101");
        StatLogger.log(app, "stat115");
        StatLogger.logOpenApp(app);

        status = 500;
        runScheduledJob();
        assertEquals(2, requests.size());
        assertEquals(3, LogDb.getInstance(app).queryAllActionLog().size());
        assertEquals(2, LogDb.getInstance(app).queryAllStatLog().size());

        // a failed push does not count as a run, so the next job tries again
        requests.clear();
        status = 200;
        runScheduledJob();
        assertEquals(2, requests.size());
        String actionPush = requests.get(0).startsWith("/log/dict ") ? requests.get(0) : requests.get(1);
        String statPush = requests.get(0).startsWith("/log/dictstats ") ? requests.get(0) : requests.get(1);

        JSONArray pairs = new JSONArray(actionPush.substring("/log/dict ".length()));
        assertEquals(2, pairs.length());
        JSONObject first = pairs.getJSONObject(0);
        assertEquals("100102", first.getString("action_code_src"));
        assertEquals("101101", first.getString("action_code_dst"));
        assertEquals("101101", pairs.getJSONObject(1).getString("action_code_src"));
        assertEquals("102101", pairs.getJSONObject(1).getString("action_code_dst"));
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                first.getString("version_name"));
        assertTrue(first.getLong("time") > 0 && first.getLong("time") < pairs.getJSONObject(1).getLong("time"));
        assertEquals(false, first.getBoolean("action_result"));
        assertEquals(WorkerService.getDeviceID(app), first.getString("uid"));
        assertEquals(LoggerUtils.getZaloSDKID(), first.getString("zid"));
        assertTrue(first.has("version_code"));

        JSONArray stats = new JSONArray(statPush.substring("/log/dictstats ".length()));
        assertEquals(2, stats.length());
        assertEquals("stat115", stats.getJSONObject(0).getString("action_code"));
        assertEquals("open_app", stats.getJSONObject(1).getString("action_code"));
        assertEquals(first.getString("uid"), stats.getJSONObject(0).getString("uid"));

        // the last action stays as the start of the next pair; the stats are all gone
        assertEquals(Collections.singletonList("102101"), actions(LogDb.getInstance(app).queryAllActionLog()));
        assertEquals(0, LogDb.getInstance(app).queryAllStatLog().size());
    }

    @Test public void pushRunsOnWifiOnlyAndNoMoreOftenThanItsPeriod() throws Exception {
        logActions("100102", "101101");
        StatLogger.log(app, "stat100");

        setWifi(false);
        WorkerService.runWorkers(app);
        assertEquals(0, requests.size());

        setWifi(true);
        WorkerService.runWorkers(app);
        assertEquals(2, requests.size());

        logActions("102101");
        StatLogger.log(app, "stat101");
        WorkerService.runWorkers(app);
        assertEquals(2, requests.size());

        // six hours on, the actions go again; the stats wait for twelve
        lastRunHoursAgo("LAST_TIME_PUSH_ACTION_LOG", 6);
        lastRunHoursAgo("LAST_TIME_PUSH_STAT_LOG", 6);
        WorkerService.runWorkers(app);
        assertEquals(3, requests.size());
        assertTrue(requests.get(2).startsWith("/log/dict "));

        lastRunHoursAgo("LAST_TIME_PUSH_STAT_LOG", 12);
        WorkerService.runWorkers(app);
        assertEquals(4, requests.size());
        assertTrue(requests.get(3).startsWith("/log/dictstats "));
    }

    @Test public void pairsChainAcrossPushesAndOneActionWaits() throws Exception {
        logActions("100102");
        WorkerService.runWorkers(app);
        assertEquals(0, requests.size());
        assertEquals(1, LogDb.getInstance(app).queryAllActionLog().size());

        logActions("101101", "102101");
        lastRunHoursAgo("LAST_TIME_PUSH_ACTION_LOG", 6);
        WorkerService.runWorkers(app);
        assertEquals(1, requests.size());
        assertEquals(2, new JSONArray(requests.get(0).substring("/log/dict ".length())).length());

        // the kept row pairs with the next action, so no transition is lost between pushes
        logActions("103101");
        lastRunHoursAgo("LAST_TIME_PUSH_ACTION_LOG", 6);
        WorkerService.runWorkers(app);
        JSONArray pairs = new JSONArray(requests.get(1).substring("/log/dict ".length()));
        assertEquals(1, pairs.length());
        assertEquals("102101", pairs.getJSONObject(0).getString("action_code_src"));
        assertEquals("103101", pairs.getJSONObject(0).getString("action_code_dst"));
        assertEquals(Collections.singletonList("103101"), actions(LogDb.getInstance(app).queryAllActionLog()));
    }
}

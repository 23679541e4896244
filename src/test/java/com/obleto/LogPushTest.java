/*
 * Robolectric tests of how usage logs reach the server: action logs go up as pairs of consecutive
 * actions and stat logs one record each, through WorkerService, whose pushes depend on wifi, on a
 * stored last-push time per log, and on whether the previous push got through. setUp clears the
 * LogDb singleton and turns wifi on; each test then writes logs with ActionLogger and StatLogger,
 * triggers WorkerService.runWorkers or the scheduled job, and compares the server's records for
 * this device with the rows left in the database. One StubServer serves the whole class.
 */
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
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.quadeno.dict.host.Host;
import com.quadeno.dict.StubServer;
import com.quadeno.dict.app.MainActivity;
import com.quadeno.dict.app.R;
import com.quadeno.dict.core.ActionLogCode;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The usage logs, pushed to the stand-in server (which lists what arrived on a GET of each log
 * path). Each test's device id is new, so only its own records are read back.
 */
@RunWith(RobolectricTestRunner.class)
public class LogPushTest {
    /**
     * Started once for the class; it sets the property that serverUrl reads to send requests to
     * it.
     */
    @ClassRule public static final StubServer SERVER = new StubServer();
    /**
     * One hour in milliseconds, for moving stored last-push times back.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    private Application app;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // LogDb is a process-wide singleton: each test gets a fresh database, not an earlier test's
        ReflectionHelpers.setStaticField(LogDb.class, "sInstance", null);
        // Each test starts connected to wifi, since pushes wait for it.
        setWifi(true);
    }

    private void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are state, type, subtype, available and connected, so wifi reads as up or
        // down as asked.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    /**
     * Logs each code in order, one action row per code.
     */
    private void logActions(String... codes) throws InterruptedException {
        for (String code : codes) {
            ActionLogger.log(app, code);
            Thread.sleep(2); // rows need distinct times (the app reads the real clock)
        }
    }

    /**
     * Makes a log's period look elapsed by storing a last-push time that many hours back; commit
     * writes it before the next run reads it.
     */
    private void lastRunHoursAgo(String key, long hours) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong(key, System.currentTimeMillis() - hours * HOUR).commit();
    }

    /**
     * Keeps row order, so the lists compare directly with assertEquals.
     */
    private static List<String> actions(List<? extends StatLog> logs) {
        List<String> out = new ArrayList<>();
        for (StatLog log : logs) {
            out.add(log.action);
        }
        return out;
    }

    /** The records of this device that the stand-in holds for "dict" (action pairs) or "dictstats". */
    private List<JSONObject> pushed(String log) throws Exception {
        try (InputStream in = new URL(SERVER.url() + "/log/" + log).openStream()) {
            JSONArray all = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<JSONObject> mine = new ArrayList<>();
            for (int i = 0; i < all.length(); i++) {
                // Records with another uid are skipped, which leaves out what the class's other
                // tests left on the shared server.
                if (WorkerService.getDeviceID(app).equals(all.getJSONObject(i).optString("uid"))) {
                    mine.add(all.getJSONObject(i));
                }
            }
            return mine;
        }
    }

    /** Runs the scheduled job the way JobScheduler would and waits for it to finish. */
    private void runScheduledJob() throws Exception {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Takes the first pending job; the two checks below make sure it is the periodic
        // WorkerService job.
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(WorkerService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        WorkerService service = Robolectric.setupService(WorkerService.class);
        // True means the work goes on in the background, so the loop polls the finished flag up to
        // 200 times 50 ms, about ten seconds.
        assertTrue(service.onStartJob(null));
        for (int i = 0; i < 200 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    /**
     * The app started and two drawer items opened: the scheduled job pushes each pair of
     * consecutive actions and each stat, then keeps only the last action.
     */
    @Test public void screenLogsArePushedByTheScheduledJobThenPruned() throws Exception {
        // The activity is launched with the intent Host.installMainPack returns for this server.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Host.installMainPack(SERVER.url())).setup().get();
        ListView drawer = main.findViewById(R.id.list_slidermenu);
        shadowOf(drawer).performItemClick(MainActivity.POS_IRREGULAR_VERBS);
        shadowOf(drawer).performItemClick(MainActivity.POS_FAVORITES);
        // Drains the main looper so the work the clicks queued has run before the database is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> logged = actions(LogDb.getInstance(app).queryAllActionLog());
        // Action rows come in click order: irregular verbs, then favourites.
        assertEquals(List.of(ActionLogCode.ACTIONLOG_100103, ActionLogCode.ACTIONLOG_100102), logged);
        List<String> stats = actions(LogDb.getInstance(app).queryAllStatLog());
        // containsAll rather than equals, since more stat rows than these two may be stored.
        assertTrue(stats.toString(), stats.containsAll(List.of(ActionLogCode.STAT_116, "open_app")));

        runScheduledJob();
        List<JSONObject> pairs = pushed("dict");
        // Two actions make one pair, the first click as source and the second as destination.
        assertEquals(1, pairs.size());
        JSONObject pair = pairs.get(0);
        assertEquals(ActionLogCode.ACTIONLOG_100103, pair.getString("action_code_src"));
        assertEquals(ActionLogCode.ACTIONLOG_100102, pair.getString("action_code_dst"));
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                pair.getString("version_name"));
        assertTrue(pair.getLong("time") > 0);
        assertEquals(LoggerUtils.getZaloSDKID(), pair.getString("zid"));
        List<String> statsPushed = new ArrayList<>();
        for (JSONObject stat : pushed("dictstats")) {
            statsPushed.add(stat.getString("action_code"));
        }
        // Stats go up in the order they were stored, one record each.
        assertEquals(stats, statsPushed);

        // After the push only the last action row is left, to pair with the next action.
        assertEquals(logged.subList(logged.size() - 1, logged.size()), actions(LogDb.getInstance(app).queryAllActionLog()));
        // Every pushed stat row is deleted.
        assertEquals(0, LogDb.getInstance(app).queryAllStatLog().size());
    }

    @Test public void failedPushKeepsTheLogsForTheNextRun() throws Exception {
        logActions("100102", "101101");
        StatLogger.log(app, "stat115");
        // Both loggers point at a path the push fails on.
        ActionLogger.setEndPoint(SERVER.url() + "/log/none");
        StatLogger.setEndPoint(SERVER.url() + "/log/none");
        WorkerService.runWorkers(app);
        // Nothing is deleted on failure: both actions and the stat remain.
        assertEquals(2, LogDb.getInstance(app).queryAllActionLog().size());
        assertEquals(1, LogDb.getInstance(app).queryAllStatLog().size());

        // a failed push does not count as a run, so the next one tries again
        ActionLogger.setEndPoint(SERVER.url() + "/log/dict");
        StatLogger.setEndPoint(SERVER.url() + "/log/dictstats");
        WorkerService.runWorkers(app);
        // The two kept actions go up as one pair and the stat as one record, with no last-push
        // time moved back.
        assertEquals(1, pushed("dict").size());
        assertEquals(1, pushed("dictstats").size());
        assertEquals(0, LogDb.getInstance(app).queryAllStatLog().size());
    }

    @Test public void pushRunsOnWifiOnlyAndNoMoreOftenThanItsPeriod() throws Exception {
        logActions("100102", "101101");
        StatLogger.log(app, "stat100");

        setWifi(false);
        // With wifi down nothing is pushed to either path.
        WorkerService.runWorkers(app);
        assertEquals(0, pushed("dict").size() + pushed("dictstats").size());

        setWifi(true);
        WorkerService.runWorkers(app);
        assertEquals(1, pushed("dict").size());
        assertEquals(1, pushed("dictstats").size());

        logActions("102101");
        StatLogger.log(app, "stat101");
        // Right after a push new logs wait, since neither period has passed, so the counts stay at
        // one.
        WorkerService.runWorkers(app);
        assertEquals(1, pushed("dict").size());
        assertEquals(1, pushed("dictstats").size());

        // six hours on, the actions go again; the stats wait for twelve
        lastRunHoursAgo("LAST_TIME_PUSH_ACTION_LOG", 6);
        lastRunHoursAgo("LAST_TIME_PUSH_STAT_LOG", 6);
        WorkerService.runWorkers(app);
        // For actions six hours is enough: the kept 101101 row pairs with 102101.
        assertEquals(2, pushed("dict").size());
        // For stats six hours is not enough.
        assertEquals(1, pushed("dictstats").size());

        lastRunHoursAgo("LAST_TIME_PUSH_STAT_LOG", 12);
        // Twelve hours lets the stat period pass, so stat101 goes up.
        WorkerService.runWorkers(app);
        assertEquals(2, pushed("dictstats").size());
    }

    @Test public void pairsChainAcrossPushesAndOneActionWaits() throws Exception {
        logActions("100102");
        WorkerService.runWorkers(app);
        // A single action makes no pair, so nothing goes up and its row stays.
        assertEquals(0, pushed("dict").size());
        assertEquals(1, LogDb.getInstance(app).queryAllActionLog().size());

        logActions("101101", "102101");
        lastRunHoursAgo("LAST_TIME_PUSH_ACTION_LOG", 6);
        WorkerService.runWorkers(app);
        // 100102, 101101 and 102101 give two pairs: 100102 to 101101 and 101101 to 102101.
        assertEquals(2, pushed("dict").size());

        // the kept row pairs with the next action, so no transition is lost between pushes
        logActions("103101");
        lastRunHoursAgo("LAST_TIME_PUSH_ACTION_LOG", 6);
        WorkerService.runWorkers(app);
        List<JSONObject> pairs = pushed("dict");
        assertEquals(3, pairs.size());
        // The third pair links the row kept from the previous push to the new action.
        assertEquals("102101", pairs.get(2).getString("action_code_src"));
        assertEquals("103101", pairs.get(2).getString("action_code_dst"));
        // Again only the newest action row is left.
        assertEquals(Collections.singletonList("103101"), actions(LogDb.getInstance(app).queryAllActionLog()));
    }
}

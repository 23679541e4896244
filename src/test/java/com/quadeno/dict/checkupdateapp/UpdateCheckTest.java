/*
 * Checks the app update offer. startAndCheck backdates the last version check by a day, starts
 * MainActivity and waits for the AsyncTask check to store a new time and for the pool to go idle.
 * It then runs the main looper and returns the first UpdateDialogActivity intent that was started.
 * The tests compare that intent with stubs/data/version-info.json, vary the preference holding
 * when the dialog was last shown, preset a forced update in preferences and press the dialog's
 * buttons.
 */
package com.quadeno.dict.checkupdateapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.quadeno.dict.host.Host;
import com.quadeno.dict.StubServer;
import com.quadeno.dict.app.MainActivity;
import com.quadeno.dict.app.R;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * Installing the main pack and the version check both use this server's url.
     */
    @ClassRule public static final StubServer SERVER = new StubServer();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's default preferences, through which the check and the tests exchange timestamps and
     * the stored update.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * The stand-in's version-info names a newer version: the main screen's check offers it; a day later
     * the check runs again but stays quiet until RemindDays have passed since the offer.
     */
    @Test public void newerVersionIsOfferedEveryRemindDays() throws Exception {
        JSONObject info = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/version-info.json")),
                StandardCharsets.UTF_8));
        Intent main = Host.installMainPack(SERVER.url());
        Intent offer = startAndCheck(main);
        // The offer targets this app's own package and is not forced: forceUpdate is 0.
        assertEquals(app.getPackageName(), offer.getStringExtra("packageName"));
        assertEquals(0, offer.getIntExtra("forceUpdate", -1));
        Robolectric.buildActivity(UpdateDialogActivity.class, offer).setup();
        assertEquals(info.getString("UpdateMsg"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());

        long now = System.currentTimeMillis();
        // Last shown one day ago, which is too recent, so a rerun check starts no offer.
        prefs.edit().putLong("last_time_show_dialog_update", now - DateUtils.DAY_IN_MILLIS).apply();
        assertNull(startAndCheck(main));
        int remindDays = info.getInt("RemindDays");
        // DAY_IN_MILLIS is a long, so the product is computed in long arithmetic. With the last
        // showing RemindDays back, the offer returns.
        prefs.edit().putLong("last_time_show_dialog_update", now - remindDays * DateUtils.DAY_IN_MILLIS).apply();
        assertTrue(startAndCheck(main) != null);
    }

    /** A forced update stored by an earlier check is offered at once, without the network, and cannot be skipped. */
    @Test public void storedForcedUpdateIsOfferedWithoutSkip() throws Exception {
        Intent main = Host.installMainPack(SERVER.url());
        // Integer.MAX_VALUE as the latest version is above any installed version code, so the
        // stored forced update applies without a network check.
        prefs.edit().putInt(CheckVersionInfoAsync.FORCE_UPDATE_PREFS, CheckVersionInfoAsync.FORCE_UPDATE)
                .putInt(CheckVersionInfoAsync.LATEST_APP_VERSION, Integer.MAX_VALUE)
                .putString(CheckVersionInfoAsync.LATEST_UPDATE_MESSAGE, "Please update").apply();
        Robolectric.buildActivity(MainActivity.class, main).setup();
        Intent offer = shadowOf(app).getNextStartedActivity();
        // Skips other started activities until the update dialog's intent.
        while (!UpdateDialogActivity.class.getName().equals(offer.getComponent().getClassName())) {
            offer = shadowOf(app).getNextStartedActivity();
        }
        Robolectric.buildActivity(UpdateDialogActivity.class, offer).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Please update", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // Back does not close a forced dialog; instead the home screen is started.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertEquals(Intent.CATEGORY_HOME, shadowOf(app).getNextStartedActivity().getCategories().iterator().next());
    }

    /** Update in an offer for another package opens that package's store page. */
    @Test public void updateOpensTheTargetPackagesStorePage() {
        Intent offer = new Intent(app, UpdateDialogActivity.class).putExtra("packageName", "com.example.other")
                .putExtra("message", "Please update");
        Robolectric.buildActivity(UpdateDialogActivity.class, offer).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        // OK opens the market details page for the offer's packageName.
        assertEquals("market://details?id=com.example.other", shadowOf(app).getNextStartedActivity().getDataString());
    }

    /**
     * Starts the main screen as if a day had passed since the last check, waits for the check to end
     * and returns the update offer it started, or null.
     */
    private Intent startAndCheck(Intent main) throws InterruptedException {
        // Backdating the last check by a day makes MainActivity run the check again.
        long dayAgo = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
        prefs.edit().putLong(CheckVersionInfoAsync.LAST_TIME_CHECK_VERSION, dayAgo).apply();
        Robolectric.buildActivity(MainActivity.class, main).setup();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Up to 200 waits of 25 ms (5 seconds) until the check has written a new time and no pool
        // task is active.
        for (int i = 0; i < 200 && (prefs.getLong(CheckVersionInfoAsync.LAST_TIME_CHECK_VERSION, 0) == dayAgo
                || pool.getActiveCount() > 0); i++) {
            Thread.sleep(25);
        }
        // Idling the main looper delivers the task's result on the main thread, where the offer is
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every started intent; those before the offer are discarded, and null means none
        // of them was an offer.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (UpdateDialogActivity.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }
}

/*
 * Drives the settings screen end to end under Robolectric, against a StubServer that all tests in
 * the class share. openSettings installs the main pack through Host, opens MainActivity, clicks
 * the drawer's settings entry and builds SettingActivity from whichever started intent targets it.
 * The tests then switch the display language and text size, toggle quick search through the
 * overlay-permission flow, open About, and move the dictionary databases to external storage and
 * back. move polls the AsyncTask pool and the main looper until the new storage place is reported,
 * then queries a dictionary. Util.mDictsList is shared static state, so the move test prunes it
 * first and reloads it afterwards.
 */
package com.quadeno.dict.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quadeno.dict.host.Host;
import com.quadeno.dict.StubServer;
import com.quadeno.dict.core.DictStoreItem;
import com.quadeno.dict.db.DictManager;
import com.quadeno.dict.helper.MemoryHelper;
import com.quadeno.dict.service.ClipboardSearchService;
import com.quadeno.dict.util.Util;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * As a ClassRule, one stub server serves the whole class; its url goes to Host.installMainPack
     * in openSettings.
     */
    @ClassRule public static final StubServer SERVER = new StubServer();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default shared preferences, where SettingActivity's values are read back under its KEY_
     * constants.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Drawer "Settings": English replaces the Vietnamese labels; a text size is kept; quick search is
     * turned on once drawing over other apps is allowed, and off again.
     */
    @Test public void languageTextSizeAndQuickSearch() throws Exception {
        Activity settings = openSettings();
        assertEquals("Giới thiệu", ((TextView) settings.findViewById(R.id.setting_about)).getText().toString());
        ((RadioGroup) settings.findViewById(R.id.setting_grLang)).check(R.id.setting_grLang_en);
        // Picking English finishes this instance; the screen is rebuilt from the intent it started
        // next, whose labels are then in English.
        assertTrue(settings.isFinishing());
        settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals("en", prefs.getString(SettingActivity.KEY_DISPLAY_LANGUAGE_PREFERENCE, null));
        assertEquals("About", ((TextView) settings.findViewById(R.id.setting_about)).getText().toString());

        // Read once and discarded, so the true asserted below comes from the text size change that
        // follows.
        WorkbenchApp.getAppConfig().hasFontChanged();
        ((RadioGroup) settings.findViewById(R.id.setting_grText)).check(R.id.setting_grText_l);
        assertEquals("l", prefs.getString(SettingActivity.KEY_TEXT_SIZE_PREFERENCE, null));
        assertTrue(WorkbenchApp.getAppConfig().hasFontChanged());

        // With overlays refused, tapping quick search asks first; the dialog's positive button
        // then asks for ACTION_MANAGE_OVERLAY_PERMISSION for a result.
        ShadowSettings.setCanDrawOverlays(false);
        settings.findViewById(R.id.setting_translate).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.permission_quicksearch),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent overlay = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // Overlays are granted before the result is delivered, and started services are cleared so
        // the next started service is the one this result starts.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).clearStartedServices();
        shadowOf(settings).receiveResult(overlay, Activity.RESULT_OK, null);
        // The defaults 0 here and 1 below make each read fail if the key was never written.
        assertEquals(1, prefs.getInt(SettingActivity.KEY_ENABLE_TRANSLATE, 0));
        assertEquals(ClipboardSearchService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A second tap turns quick search off and stops ClipboardSearchService.
        settings.findViewById(R.id.setting_translate).performClick();
        assertEquals(0, prefs.getInt(SettingActivity.KEY_ENABLE_TRANSLATE, 1));
        assertEquals(ClipboardSearchService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** Settings → "About": the about screen shows the app's version. */
    @Test public void aboutShowsTheVersion() throws Exception {
        Activity settings = openSettings();
        settings.findViewById(R.id.setting_about).performClick();
        Activity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // The version label holds a leading space before the package's versionName.
        assertEquals(" " + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                ((TextView) about.findViewById(R.id.version_name_about)).getText().toString());
    }

    /**
     * The dictionaries move to the SD card and back, and are found at each place; a move that the
     * destination's free space can't hold is refused and moves nothing.
     */
    @Test public void databasesMoveOutAndBackAndAnUnsafeMoveIsRefused() throws Exception {
        // External storage is mounted and the write permission granted before settings open, so
        // the move to the SD card is allowed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity settings = openSettings();
        // Dictionaries that other tests in this JVM registered without installing them here would fail the move.
        Util.mDictsList.removeIf(d -> !app.getDatabasePath(d.getDbFileName()).exists());
        // The list is reloaded in finally because it was pruned above, so later tests see the full
        // list even when the move fails.
        try {
            moveOutAndBack(settings);
        } finally {
            Util.reloadDictStoreList();
        }
    }

    private void moveOutAndBack(Activity settings) throws InterruptedException {
        // vngev_e.db marks where the dictionaries are: in the app's database directory when
        // inside, under Android/data/<package> on external storage when outside.
        File internal = app.getDatabasePath("vngev_e.db");
        File external = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/vngev_e.db");
        assertTrue(internal.exists());

        move(settings, "external");
        assertTrue(external.exists());
        assertFalse(internal.exists());
        // Once outside, the move title shows the setting_move_ext string.
        assertEquals(settings.getString(R.string.setting_move_ext),
                ((TextView) settings.findViewById(R.id.setting_move_title)).getText().toString());

        // The dictionaries now need more room than the internal memory has free.
        DictStoreItem dict = Util.mDictsList.get(0);
        // The first dictionary's encrypted size is set to the internal free space, so the move
        // back is refused with internal_is_low_message; its real size is restored before OK is
        // pressed.
        long size = dict.getEncryptSize();
        dict.setEncryptSize(MemoryHelper.getAvailableInternalMemorySize());
        settings.findViewById(R.id.setting_move_data).performClick();
        assertEquals(settings.getString(R.string.internal_is_low_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        dict.setEncryptSize(size);
        // Pressing OK on the refusal must leave the database outside.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertTrue(external.exists());

        move(settings, "internal");
        assertTrue(internal.exists());
        assertFalse(external.exists());
    }

    private Activity openSettings() throws Exception {
        // Host.installMainPack returns the intent that starts MainActivity with the main pack
        // installed from the stub server.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Host.installMainPack(SERVER.url())).setup().get();
        // The click can start other activities first, so started intents are skipped until one
        // targets SettingActivity.
        shadowOf((ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(MainActivity.POS_SETTINGS);
        Intent started = shadowOf(main).getNextStartedActivity();
        while (!SettingActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(main).getNextStartedActivity();
        }
        return Robolectric.buildActivity(SettingActivity.class, started).setup().get();
    }

    /** Taps the move button, confirms, and waits until the dictionaries are reloaded from the new place. */
    private void move(Activity settings, String to) throws InterruptedException {
        settings.findViewById(R.id.setting_move_data).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btnOk).performClick();
        // The move runs on AsyncTask's pool, so its end is judged by the pool's task counts.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Polls up to 400 times at 25 ms, about ten seconds, until the storage place equals the
        // target, every submitted pool task has completed and the main looper is idle. Each round
        // idles the looper so posted results run.
        for (int i = 0; i < 400 && !(to.equals(WorkbenchApp.getStoragePlace()) && pool.getTaskCount() == pool.getCompletedTaskCount()
                && shadowOf(Looper.getMainLooper()).isIdle()); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the loop ran out, this fails and shows the last storage place.
        assertEquals(to, WorkbenchApp.getStoragePlace());
        // An exact index query for go must find rows, showing the dictionaries open at the new
        // place.
        assertFalse(DictManager.getInstance().query(0, DictManager.QUERY_INDEX_EXACT, "go", 5).isEmpty());
    }
}

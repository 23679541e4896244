/*
 * Opens PreferenceActivity and drives its SettingsFragment through the rows of its RecyclerView.
 * row finds a key's adapter position, scrolls to it and returns the bound row view. tap clicks
 * that row, and choose picks an entry in the latest dialog's list. The tests cover the display
 * language, text size and about screen, a single change-listener call for auto focus, and moving
 * the databases to external storage depending on its state. Results are read back from the default
 * SharedPreferences.
 */
package com.quadeno.dict.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.quadeno.dict.host.Host;
import com.quadeno.dict.StubServer;
import com.quadeno.dict.app.AboutActivity;
import com.quadeno.dict.app.PreferenceActivity;
import com.quadeno.dict.app.R;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.view.MListPreference;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    @ClassRule public static final StubServer SERVER = new StubServer();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * The preference screen: choosing English rebuilds it with English titles; a text size is kept and
     * shown; "About" opens the about screen.
     */
    @Test public void languageTextSizeAndAbout() {
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame);
        // Before any choice, the language title is in Vietnamese.
        assertEquals("Ngôn ngữ hiển thị", title(tap(fragment, SettingsFragment.KEY_DISPLAY_LANGUAGE_PREFERENCE)));
        choose(0); // English
        assertEquals("en", prefs.getString(SettingsFragment.KEY_DISPLAY_LANGUAGE_PREFERENCE, null));
        assertEquals("Settings", activity.getTitle().toString());
        // The screen is rebuilt after the choice, so the row is looked up again by key to read the
        // English title.
        assertEquals("Display language", title(row(fragment, SettingsFragment.KEY_DISPLAY_LANGUAGE_PREFERENCE)));

        // This call's result is dropped before the choice, so the assertTrue below reads the flag
        // only after the size is picked.
        WorkbenchApp.getAppConfig().hasFontChanged();
        tap(fragment, SettingsFragment.KEY_TEXT_SIZE_PREFERENCE);
        choose(2);
        // Entry 2 of the text size list is stored as "l".
        assertEquals("l", prefs.getString(SettingsFragment.KEY_TEXT_SIZE_PREFERENCE, null));
        assertTrue(WorkbenchApp.getAppConfig().hasFontChanged());
        MListPreference size = fragment.findPreference(SettingsFragment.KEY_TEXT_SIZE_PREFERENCE);
        assertEquals(activity.getString(R.string.setting_text_size_l), size.getSummary().toString());

        tap(fragment, SettingsFragment.KEY_ABOUT);
        // Robolectric records the started intent instead of launching it, so the class name is
        // read from the recorded intent.
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Tapping auto focus checks and saves it, calling the change listener once. */
    @Test public void tappingAutoFocusSavesIt() {
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame);
        Preference autoFocus = fragment.findPreference(SettingsFragment.KEY_AUTO_FOCUS);
        Preference.OnPreferenceChangeListener listener = autoFocus.getOnPreferenceChangeListener();
        // The counter is an array so the lambda can change it. ++calls[0] > 0 is always true, so
        // the original listener still decides whether the value is saved.
        int[] calls = {0};
        autoFocus.setOnPreferenceChangeListener((p, v) -> ++calls[0] > 0 && listener.onPreferenceChange(p, v));
        tap(fragment, SettingsFragment.KEY_AUTO_FOCUS);
        assertTrue(prefs.getBoolean(SettingsFragment.KEY_AUTO_FOCUS, false));
        // A single tap must reach the change listener exactly once.
        assertEquals(1, calls[0]);
    }

    /** Without an SD card the move is refused; with one, both main dictionaries move to it. */
    @Test public void databasesMoveToTheSdCardOnlyWhenOneIsThere() throws Exception {
        Host.installMainPack(SERVER.url());
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame);
        // The external folder where both database files are expected after the move.
        File external = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        tap(fragment, SettingsFragment.KEY_MOVING_DATABASES);
        // With storage unmounted, tapping the move option shows only the not-found message.
        assertEquals(activity.getString(R.string.external_not_found_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        tap(fragment, SettingsFragment.KEY_MOVING_DATABASES);
        // With storage mounted, confirming the dialog starts the move.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Polls up to 400 times 25 ms apart, about ten seconds. It stops once the storage place is
        // "external", every task on the AsyncTask pool has completed, and the main looper is idle,
        // so UI updates have run before the title is checked.
        for (int i = 0; i < 400 && !("external".equals(WorkbenchApp.getStoragePlace())
                && pool.getTaskCount() == pool.getCompletedTaskCount() && shadowOf(Looper.getMainLooper()).isIdle()); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(new File(external, "vngev_e.db").exists());
        assertTrue(new File(external, "vngve_e.db").exists());
        // The internal copy must be gone, so the file was moved rather than copied.
        assertFalse(app.getDatabasePath("vngev_e.db").exists());
        // After the move, the option's title offers moving the databases back to internal storage.
        assertEquals(activity.getString(R.string.db_moving_internal_hint),
                fragment.findPreference(SettingsFragment.KEY_MOVING_DATABASES).getTitle().toString());
    }

    private static View row(SettingsFragment fragment, String key) {
        RecyclerView list = fragment.getListView();
        shadowOf(Looper.getMainLooper()).idle();
        // The preference adapter implements PreferencePositionCallback, which maps a key to its
        // adapter position.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        // The scroll and idle come first because findViewHolderForAdapterPosition returns null for
        // a row that has not been laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View tap(SettingsFragment fragment, String key) {
        View row = row(fragment, key);
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    /** Picks an entry in the list setting's chooser. */
    private static void choose(int index) {
        // The list dialog's entries are found under android.R.id.list.
        ListView entries = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        shadowOf(entries).performItemClick(index);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Exercises the backup screens on Robolectric. setUp resets the dictionary singleton, installs the
 * main pack from the class's StubServer and seeds go and take as recents and give as a favourite.
 * Each test then opens BackupActivity through an application intent. The local test checks a
 * .bckup file's JSON, the list row, restores with and without clearing, and deletion; the Drive
 * test signs in through DriveAuthActivity, backs up to the server, restores, deletes and signs
 * out. Dialogs are driven through the latest dialog: clickOk taps the first shown btnOk found
 * depth first, and dialogText gathers visible text for polling.
 */
package com.quadeno.dict.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.viewpager.widget.ViewPager;

import com.quadeno.dict.host.Host;
import com.quadeno.dict.StubServer;
import com.quadeno.dict.app.BackupActivity;
import com.quadeno.dict.app.NewBackupActivity;
import com.quadeno.dict.app.R;
import com.quadeno.dict.backup.data.BackupInfo;
import com.quadeno.dict.db.DictManager;
import com.quadeno.dict.db.LocalStorage;
import com.quadeno.dict.local.SaveItem;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Backups of recents and favourites, started as the manifest starts BackupActivity. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * One server for the class: setUp installs the main pack from it, and the Drive test lists the
     * account's files on it.
     */
    @ClassRule public static final StubServer SERVER = new StubServer();

    private Application app;
    private LocalStorage storage;
    /**
     * The default zone is captured at construction so tearDown can undo the Drive test's change;
     * the default time zone is process wide.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a test that opened the quick-search window without the main pack leaves a DictManager
        // with no dictionaries; SplashActivity makes a new one from the installed pack
        ReflectionHelpers.setStaticField(DictManager.class, "sInstance", null);
        Host.installMainPack(SERVER.url());
        storage = LocalStorage.getInstance();
        // Seeded words: go, then take, as recents and give as the only favourite. The tests check
        // order and survival against these.
        storage.addRecent(new SaveItem("go", 0));
        storage.addRecent(new SaveItem("take", 0));
        storage.addFavorite(new SaveItem("give", 0));
    }

    @After public void tearDown() {
        // Restores the zone so a later test does not run in the zone set by the Drive test.
        TimeZone.setDefault(zone);
    }

    /**
     * Back up to the device (refused while nothing is ticked), see the backup listed, restore it
     * without and then with clearing the current words, and delete it.
     */
    @Test public void localBackupIsListedRestoredAndDeleted() throws Exception {
        // Sixty more favourites, then give again. The saved file is expected to list the re-added
        // give first, and its favourite count must match storage.
        for (int i = 0; i < 60; i++) {
            storage.addFavorite(new SaveItem("word" + i, 0));
        }
        storage.addFavorite(new SaveItem("give", 0));
        Host host = new Host();
        BackupActivity screen = open(host);
        View backupButton = screen.findViewById(R.id.btn_backup);
        // The backup button is polled until enabled before it is tapped.
        host.until(backupButton::isEnabled);
        backupButton.performClick();
        NewBackupActivity newBackup = host.until(() -> host.activity(NewBackupActivity.class));
        ((CheckBox) newBackup.findViewById(R.id.check_choose_backup_favor)).performClick();
        ((CheckBox) newBackup.findViewById(R.id.check_choose_backup_recent)).performClick();
        // Both type boxes were unticked above, so the backup must be refused with a message, which
        // is then dismissed.
        newBackup.findViewById(R.id.btn_backup).performClick();
        assertTrue(dialogText().contains(app.getString(R.string.must_choose_at_least_1_data_type)));
        ShadowDialog.getLatestDialog().dismiss();

        // Tapping a row toggles its box: two taps leave favourites unticked, one more ticks them,
        // and one tap on the recents row ticks those.
        newBackup.findViewById(R.id.v_choose_backup_favor_word).performClick();
        newBackup.findViewById(R.id.v_choose_backup_favor_word).performClick();
        assertFalse(((CheckBox) newBackup.findViewById(R.id.check_choose_backup_favor)).isChecked());
        newBackup.findViewById(R.id.v_choose_backup_favor_word).performClick();
        newBackup.findViewById(R.id.v_choose_backup_recent_word).performClick();
        newBackup.findViewById(R.id.btn_backup).performClick();
        Host.waitFor(() -> dialogText().contains(app.getString(R.string.backed_up_success)));
        clickOk();
        // Confirming the success message finishes NewBackupActivity.
        assertTrue(newBackup.isFinishing());

        // Backup file names are compared as strings, and the greatest name is taken as the newest
        // file.
        File[] files = BackupPreferences.getExternalLabanDir(app).listFiles((dir, name) -> name.endsWith(".bckup"));
        File newest = files[0];
        for (File f : files) {
            newest = f.getName().compareTo(newest.getName()) > 0 ? f : newest;
        }
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(newest.toPath()), StandardCharsets.UTF_8));
        // Newest first: take leads the recents, and the re-added give leads the favorrite array.
        assertEquals("take", saved.getJSONArray("recent").getJSONObject(0).getString("word"));
        assertEquals("give", saved.getJSONArray("favorrite").getJSONObject(0).getString("word"));
        assertEquals(storage.getNum(true), saved.getJSONArray("favorrite").length());

        ListView list = screen.findViewById(R.id.list_backups);
        // Waits until BackupActivity is on top again and its first row's recent count matches
        // storage.
        host.until(() -> host.top() == screen && list.getCount() > 0 && ((BackupInfo) list.getItemAtPosition(0)).getRecentCount()
                == storage.getAllRecentBackupWords().size());
        // The row view built by the adapter shows the favourite count as text.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(String.valueOf(storage.getAllFavouriteBackupWords().size()),
                ((TextView) row.findViewById(R.id.text_backup_favor)).getText().toString());
        // Kept to check later that deleting removes exactly one row.
        int listed = list.getCount();

        // Current words now differ from the backup: give is removed and come is added before a
        // restore without clearing.
        storage.removeWordStorage(new SaveItem("give", 0), true);
        storage.addRecent(new SaveItem("come", 0));
        restoreFirstRow(list, false);
        // A merging restore: give comes back, come stays, and take appears exactly once, not
        // twice.
        assertTrue(storage.isExistWordStorage(new SaveItem("give", 0), true));
        assertTrue(storage.isExistWordStorage(new SaveItem("come", 0), false));
        assertEquals(1, storage.getAllRecentBackupWords().stream().filter(w -> w.getmWord().equals("take")).count());

        // Restoring with clearing replaces the current words, so come, absent from the backup, is
        // gone.
        restoreFirstRow(list, true);
        assertFalse(storage.isExistWordStorage(new SaveItem("come", 0), false));
        assertTrue(storage.isExistWordStorage(new SaveItem("take", 0), false));

        // A long press opens an options dialog. Its first item deletes, which must drop one row
        // and the backup file.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Host.waitFor(() -> list.getCount() == listed - 1);
        assertFalse(newest.exists());
    }

    /**
     * Sign in to Drive (refused while the device holds no Google account), back up to it, see the
     * backup listed, restore it, delete it and sign out.
     */
    @Test public void driveBackupIsListedRestoredAndDeletedAfterSignIn() throws Exception {
        // A default zone other than UTC makes the time check below depend on which zone the row
        // uses.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
        // Account access is granted, so the first refusal comes from the empty account list and
        // not from a missing permission.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        Host host = new Host();
        BackupActivity backups = open(host);
        ((ViewPager) backups.findViewById(R.id.pager_backup)).setCurrentItem(1);
        backups.findViewById(R.id.btn_cloud_setup).performClick();
        DriveAuthActivity auth = host.until(() -> host.activity(DriveAuthActivity.class));
        // With no account on the device, sign-in shows a not-found message, and OK finishes the
        // auth screen.
        assertTrue(dialogText().contains(app.getString(R.string.google_account_not_found)));
        clickOk();
        assertTrue(auth.isFinishing());
        host.until(() -> host.top() == backups);

        // System.nanoTime makes the account name unique to this run; the empty notice below
        // expects nothing stored for it.
        String account = "reader" + System.nanoTime() + "@gmail.com";
        shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
        backups.findViewById(R.id.btn_cloud_setup).performClick();
        host.until(() -> host.activity(DriveAuthActivity.class));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        View loading = backups.findViewById(R.id.layout_loading_cloud);
        // Sign-in is done once the loading view is gone and BackupActivity is back on top.
        host.until(() -> host.top() == backups && loading.getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.no_backup_notification),
                ((TextView) backups.findViewById(R.id.text_empty_cloud)).getText().toString());

        backups.findViewById(R.id.btn_backup).performClick();
        NewBackupActivity newBackup = host.until(() -> host.activity(NewBackupActivity.class));
        CheckBox toCloud = newBackup.findViewById(R.id.check_upload_cloud);
        // Once signed in, cloud upload is ticked by default; the local box is unticked so the
        // backup goes only to the server.
        assertTrue(toCloud.isChecked());
        ((CheckBox) newBackup.findViewById(R.id.check_upload_local)).performClick();
        newBackup.findViewById(R.id.btn_backup).performClick();
        Host.waitFor(() -> dialogText().contains(app.getString(R.string.backed_up_success)));
        clickOk();

        ListView list = backups.findViewById(R.id.list_cloud_backup);
        // After the upload the cloud list's adapter holds two entries, and the server lists two
        // files for the account.
        host.until(() -> host.top() == backups && list.getAdapter().getCount() == 2);
        BackupInfo info = (BackupInfo) list.getItemAtPosition(0);
        assertEquals(storage.getAllRecentBackupWords().size(), info.getRecentCount());
        assertEquals(2, driveFiles(account).length());
        // Drive's UTC time is the backup's moment, and the row shows it in the device's zone
        assertTrue(Math.abs(info.getTime() - Instant.now().toEpochMilli()) < 60_000);
        TextView time = list.getAdapter().getView(0, null, list).findViewById(R.id.text_backup_time);
        // The row's time must end with HH:mm of the backup's moment in the default zone set above.
        assertTrue(time.getText().toString().endsWith(new SimpleDateFormat("HH:mm").format(new Date(info.getTime()))));
        // The last row is not a backup, so tapping it must leave no dialog showing.
        list.performItemClick(null, list.getCount() - 1, 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        storage.removeWordStorage(new SaveItem("give", 0), true);
        // Restoring without clearing brings back the removed favourite.
        restoreFirstRow(list, false);
        assertTrue(storage.isExistWordStorage(new SaveItem("give", 0), true));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // After the delete, one adapter entry and one server file remain.
        Host.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, driveFiles(account).length());

        // Sign-out is confirmed. The switcher goes back to child 0, and cloud setup is cleared in
        // preferences.
        backups.findViewById(R.id.btn_cloud_empty_sign_out).performClick();
        clickOk();
        assertEquals(0, ((ViewSwitcher) backups.findViewById(R.id.switcher_cloud)).getDisplayedChild());
        assertFalse(BackupPreferences.isCloudSetup(app));
    }

    /** BackupActivity, started as another app starts it. */
    private BackupActivity open(Host host) throws Exception {
        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application context,
        // not from an activity.
        app.startActivity(new Intent(app, BackupActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return host.until(() -> host.activity(BackupActivity.class));
    }

    /** The account's files on the stand-in Drive. */
    private static JSONArray driveFiles(String account) throws Exception {
        // Lists the files the server holds for the account. The account name is sent inside the
        // bearer token, and the JSON items array is returned.
        HttpURLConnection get = (HttpURLConnection) new URL(SERVER.url()
                + "/drive/v2/files/appdata/children").openConnection();
        get.setRequestProperty("Authorization", "Bearer stand-in-token:" + account);
        try (InputStream in = get.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("items");
        }
    }

    private void restoreFirstRow(ListView list, boolean clear) throws InterruptedException {
        // Tapping row 0 opens the restore dialog. With clear, its clear-current-data option is
        // tapped before OK.
        list.performItemClick(null, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (clear) {
            dialog.findViewById(R.id.v_clear_current_data).performClick();
        }
        clickOk();
        // The success message is polled for and then dismissed with a second OK.
        Host.waitFor(() -> dialogText().contains(app.getString(R.string.restored_success_)));
        clickOk();
    }

    /** Taps the latest dialog's OK button (a message dialog holds a hidden second one). */
    private static void clickOk() {
        // The decor view is searched instead of using findViewById, so that only a shown btnOk is
        // tapped.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.btnOk).performClick();
    }

    private static View find(View view, int id) {
        // Depth first; a match needs both the id and isShown, so a hidden view with that id is
        // passed over. Returns null when nothing matches.
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The text of every shown view of the latest dialog. */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        // Empty text when there is no dialog or the latest one is closed, so a poll on it just
        // keeps failing.
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // A view that is invisible or gone is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}

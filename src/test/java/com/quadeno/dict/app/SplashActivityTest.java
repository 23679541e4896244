package com.quadeno.dict.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quadeno.dict.StubServer;
import com.quadeno.dict.core.AppConstants;
import com.quadeno.dict.fragment.SearchFragment;
import com.quadeno.dict.host.Host;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 1, first start: the launcher's SplashActivity with and without Play's main pack. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @ClassRule public static final StubServer SERVER = new StubServer();

    /**
     * With the main pack delivered, it is unzipped, both databases are encrypted at their exact
     * sizes and the main screen opens on search; the next start opens it without unpacking again.
     */
    @Test public void mainPackIsUnpackedAndTheMainScreenOpens() throws Exception {
        Host host = new Host();
        Host.deliverMainPack(SERVER.url());
        Activity splash = host.launch();
        Fragment screen = host.until(() -> screen(host));
        assertTrue(screen instanceof SearchFragment);
        File ev = splash.getDatabasePath("vngev_e.db");
        assertEquals(37436416L, ev.length());
        assertEquals(6935552L, splash.getDatabasePath("vngve_e.db").length());
        assertFalse(new File(AppConstants.INTERNAL_DB_PATH + AppConstants.DB_UNZIP[0]).exists());
        assertFalse(new File(AppConstants.INTERNAL_DB_PATH + AppConstants.DB_UNZIP[1]).exists());

        long unpacked = ev.lastModified();
        host.removeTask();
        host.launch();
        host.until(() -> screen(host));
        assertEquals(unpacked, ev.lastModified());
    }

    /** Without it and online, the user's yes starts Play's download, whose licence check refuses. */
    @Test public void withoutTheMainPackTheLicenceCheckRefusesTheDownload() throws Exception {
        Host host = new Host();
        Activity splash = host.launch();
        Dialog ask = host.until(host::dialog);
        assertEquals(splash.getString(R.string.message_accept_download), message(ask));
        ask.findViewById(R.id.btnOk).performClick();
        Dialog refused = host.until(() -> host.dialog() != ask ? host.dialog() : null);
        assertEquals(splash.getString(R.string.download_failed_unlicensed), message(refused));
        assertTrue(host.top() instanceof SplashActivity);
    }

    /** Offline, a message whose only button closes the app (left untapped: it ends the process). */
    @Test public void offlineWithoutTheMainPackAMessageShows() throws Exception {
        Host host = new Host();
        Host.network(false, false);
        Activity splash = host.launch();
        Dialog offline = host.until(host::dialog);
        assertEquals(splash.getString(R.string.message_network_disconnect), message(offline));
        assertEquals(splash.getString(R.string.alert_close_string), ((TextView) offline.findViewById(R.id.btnOk)).getText().toString());
        assertFalse(offline.findViewById(R.id.btnCancel).isShown());
    }

    /** A storage permission request that comes back empty (interrupted) shows that the permission is required. */
    @Test public void anInterruptedPermissionRequestShowsThePermissionMessage() throws Exception {
        Host host = new Host();
        Activity splash = host.launch();
        host.until(host::dialog);
        splash.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[0]);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(splash.getString(R.string.permission_storage_force), message == null ? null : message.getText().toString());
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    private static Fragment screen(Host host) {
        MainActivity main = host.activity(MainActivity.class);
        if (main == null) {
            return null;
        }
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                return f;
            }
        }
        return null;
    }
}

/*
 * Drives the store screen through the StoreActivityTest helpers against the stub server, clicking
 * online rows by index and confirming each dialog. Between actions, Host advances the looper, runs
 * started services, switches the network and removes the task. Checks look at the shadow
 * DownloadManager's request count, at database files appearing, and at
 * DownloadDictService.isWorking(). The last test sends the notification's broadcast and inspects
 * the quick-search window it focuses.
 */
package com.quadeno.dict.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ExpandableListView;

import com.quadeno.dict.StubServer;
import com.quadeno.dict.app.R;
import com.quadeno.dict.app.StoreActivity;
import com.quadeno.dict.host.Host;
import com.quadeno.standout.QuickSearchWindow;
import com.quadeno.standout.StandOutWindow;
import com.quadeno.standout.ui.Window;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.quadeno.dict.app.StoreActivityTest.onlineTab;
import static com.quadeno.dict.app.StoreActivityTest.openStore;
import static com.quadeno.dict.app.StoreActivityTest.row;

/** Job 23, download upkeep: the queue on Wi-Fi, the task swiped away, the notification. */
@RunWith(RobolectricTestRunner.class)
public class DownloadUpkeepTest {
    @ClassRule public static final StubServer SERVER = new StubServer();

    /**
     * A dictionary queued behind a download that the user stopped while offline waits, also when mobile
     * data comes back; when Wi-Fi comes up, it is downloaded and installed.
     */
    @Test public void aQueuedDownloadStartsWhenWifiComesUp() throws Exception {
        Host host = new Host();
        StoreActivity store = openStore(host, SERVER.url());
        ExpandableListView online = onlineTab(host);
        row(online, 3).findViewById(R.id.llEE).performClick();
        host.dialog().findViewById(R.id.btnOk).performClick();
        // Runs the started service, so row 3's download is under way before row 10 is queued
        // behind it.
        host.services();
        row(online, 10).findViewById(R.id.llEE).performClick();
        host.dialog().findViewById(R.id.btnOk).performClick();
        Host.network(false, false);
        // With the network off, this second click on row 3 stops its running download, as the
        // test's description says.
        row(online, 3).findViewById(R.id.llEE).performClick();
        host.dialog().findViewById(R.id.btnOk).performClick();
        // Gives the queue steps in which it could wrongly start; the check below proves it did
        // not.
        for (int i = 0; i < 20; i++) {
            host.step();
        }
        File french = store.getDatabasePath("vngfv_e.db");
        assertFalse(french.exists());
        // Mobile data only; the queued download must still wait for Wi-Fi.
        Host.network(true, false);
        for (int i = 0; i < 20; i++) {
            host.step();
        }
        assertFalse(french.exists());

        Host.network(true, true);
        // Waiting for the service to go idle as well means the install has finished, not just the
        // file copy.
        host.until(() -> french.exists() && !DownloadDictService.isWorking());
        // The download stopped earlier is not picked up again when Wi-Fi returns.
        assertFalse(store.getDatabasePath("vngsynonym_e.db").exists());
    }

    /** Swiping the app's task away stops the dictionary download. */
    @Test public void aDownloadStopsWhenTheTaskIsRemoved() throws Exception {
        Host host = new Host();
        StoreActivity store = openStore(host, SERVER.url());
        row(onlineTab(host), 10).findViewById(R.id.llEE).performClick();
        host.dialog().findViewById(R.id.btnOk).performClick();
        host.services();
        DownloadManager manager = (DownloadManager) store.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());

        host.removeTask();
        // Removing the task removes the request from DownloadManager, not just the service.
        assertEquals(0, shadowOf(manager).getRequestCount());
        assertFalse(DownloadDictService.isWorking());
    }

    /** A finished download is kept when the next dictionary's download starts. */
    @Test public void aFinishedDownloadIsKeptWhenTheNextStarts() throws Exception {
        Host host = new Host();
        StoreActivity store = openStore(host, SERVER.url());
        ExpandableListView online = onlineTab(host);
        row(online, 10).findViewById(R.id.llEE).performClick();
        host.dialog().findViewById(R.id.btnOk).performClick();
        // The first dictionary is fully installed before the second is chosen.
        host.until(() -> store.getDatabasePath("vngfv_e.db").exists() && !DownloadDictService.isWorking());
        row(online, 3).findViewById(R.id.llEE).performClick();
        host.dialog().findViewById(R.id.btnOk).performClick();
        host.services();
        DownloadManager manager = (DownloadManager) store.getSystemService(Context.DOWNLOAD_SERVICE);
        // Two requests remain, so starting the next download did not remove the finished one.
        assertEquals(2, shadowOf(manager).getRequestCount());
    }

    /** The notification's broadcast focuses the quick-search window and opens it large. */
    @Test public void theNotificationFocusesTheWindow() throws Exception {
        Host host = new Host();
        Host.grant("user@example.com");
        Application app = RuntimeEnvironment.getApplication();
        // Window id 0, which getCache looks up below.
        StandOutWindow.show(app, QuickSearchWindow.class, 0);
        host.services();
        Host.idle();
        Window window = QuickSearchWindow.sWindowCache.getCache(0, QuickSearchWindow.class);
        assertTrue(window.isSmallContent);

        // An explicit intent to the receiver, as the notification would send.
        app.sendBroadcast(new Intent(app, NotificationReceiver.class));
        Host.idle();
        // The same cached window, not a new one, is focused.
        assertSame(window, host.service(QuickSearchWindow.class).getFocusedWindow());
        assertFalse(window.isSmallContent);
    }
}

/*
 * Starts FloatingActivity as the launcher would and checks that it opens the quick-search window
 * and finishes itself. deliver runs the services the app started through Host, idles, and reads
 * window 0 from QuickSearchWindow's cache; closeWindows pairs closeAll with deliver so each test
 * ends with no window. The first start shows a toast and broadcasts one install-shortcut intent
 * aimed at FloatingActivity. A start from that intent opens the window again without a second
 * broadcast.
 */
package com.quadeno.standout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quadeno.dict.host.Host;
import com.quadeno.dict.StubServer;
import com.quadeno.dict.app.FloatingActivity;
import com.quadeno.dict.app.R;
import com.quadeno.standout.ui.Window;

import java.util.List;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FloatingShortcutTest {
    @ClassRule public static final StubServer SERVER = new StubServer();

    private final Host host = new Host();

    @After public void closeWindows() {
        StandOutWindow.closeAll(RuntimeEnvironment.getApplication(), QuickSearchWindow.class);
        // deliver runs the service work closeAll starts, so the window is gone before the next
        // test.
        deliver();
    }

    /**
     * After the app's first start, FloatingActivity, started from its manifest entry, FloatingActivity opens the quick-search bubble and goes; on
     * the first start only, it asks the launcher for a shortcut that starts it again.
     */
    @Test public void startOpensTheWindowAndFirstStartAddsTheShortcut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The main pack is installed first, so FloatingActivity starts after the app's first
        // start.
        Host.installMainPack(SERVER.url());
        FloatingActivity first = Robolectric.buildActivity(FloatingActivity.class).setup().get();
        assertTrue(first.isFinishing());
        Window window = deliver();
        assertEquals(View.VISIBLE, window.smallContent.getVisibility());
        // The toast's text view is found by an id from androidx.media's resources.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(androidx.media.R.id.text);
        assertEquals(app.getString(R.string.qs_isShown), toast.getText().toString());

        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Exactly one broadcast follows the first start.
        assertEquals(1, broadcasts.size());
        Intent install = broadcasts.get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(FloatingActivity.class.getName(), shortcut.getComponent().getClassName());

        // Closes the window so the start from the shortcut has to open it again.
        StandOutWindow.closeAll(app, QuickSearchWindow.class);
        deliver();
        Robolectric.buildActivity(FloatingActivity.class, shortcut).setup();
        assertEquals(View.VISIBLE, deliver().smallContent.getVisibility());
        // Still one broadcast: the shortcut is requested on the first start only.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }

    /** Runs the services the app started; returns window 0. */
    private Window deliver() {
        host.services();
        Host.idle();
        return QuickSearchWindow.sWindowCache.getCache(0, QuickSearchWindow.class);
    }
}

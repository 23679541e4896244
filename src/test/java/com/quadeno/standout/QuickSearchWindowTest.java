/*
 * Drives the floating quick-search window through the app's entry points, with a StubServer shared
 * by the class and a new Host per test. The window is opened from the drawer, from copied or
 * shared text, or from FloatingActivity. deliver runs pending services and reads window 0 from
 * QuickSearchWindow's cache, which is null once the window is closed. tap, dropDownRow and
 * synthetic touch sequences act for the user, and moves and resizes are checked against
 * LocalStorage's saved quick-search property, in the order width, height, x, y. closeWindows
 * closes any window after each test.
 */
package com.quadeno.standout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.quadeno.dict.StubServer;
import com.quadeno.dict.app.FloatingActivity;
import com.quadeno.dict.app.MainActivity;
import com.quadeno.dict.app.R;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.db.LocalStorage;
import com.quadeno.dict.host.Host;
import com.quadeno.dict.local.SaveItem;
import com.quadeno.standout.ui.Window;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class QuickSearchWindowTest {
    @ClassRule public static final StubServer server = new StubServer();

    private Host host;

    @Before public void device() {
        host = new Host();
        // Host.grant is given an account name before any test starts the app.
        Host.grant("user@example.com");
    }

    @After public void closeWindows() {
        // closeAll followed by deliver, so a window left open by a failing step does not carry
        // into the next test.
        StandOutWindow.closeAll(RuntimeEnvironment.getApplication(), QuickSearchWindow.class);
        deliver();
    }

    /**
     * The drawer's quick-search item opens the bubble, hidden while the app is in front; tapped,
     * it looks up a picked suggestion and keeps it as a favourite; its icon's drop-down opens the
     * app or closes the window.
     */
    @Test public void drawerOpensTheWindowThatLooksWordsUp() throws Exception {
        ActivityController<MainActivity> main = startApp();
        ListView drawer = main.get().findViewById(R.id.list_slidermenu);
        // Simulates the drawer tap at the quick-search position; the window appears only once
        // deliver runs the service.
        drawer.performItemClick(null, MainActivity.POS_QUICK_SEARCH, MainActivity.POS_QUICK_SEARCH);
        Window window = deliver();
        assertEquals(View.VISIBLE, window.smallContent.getVisibility());
        // While MainActivity is paused the bubble stays visible; once it is resumed the bubble is
        // hidden, since the app is in front.
        main.pause();
        assertEquals(View.VISIBLE, window.smallContent.getVisibility());
        main.resume();
        assertEquals(View.GONE, window.smallContent.getVisibility());
        // Paused again, as when the app is in the background, before the window is used.
        main.pause();

        // Tapping the bubble opens the large window, so the small content is hidden.
        tap(window.smallContent);
        assertEquals(View.GONE, window.smallContent.getVisibility());
        window.getEDT().setText("go");
        ShortWordListAdapter suggestions = (ShortWordListAdapter) window.getEDT().getAdapter();
        // Waits until the suggestion adapter has entries; the first is expected to be the typed
        // word itself.
        Host.waitFor(() -> suggestions.getCount() > 0);
        assertEquals("go", suggestions.getItem(0));
        // Calls the listener directly as if row 0 were picked, with null view and parent
        // arguments.
        window.getEDT().getOnItemClickListener().onItemClick(null, null, 0, 0);
        TextView word = window.findViewById(R.id.word);
        Host.waitFor(() -> "go".equals(word.getText().toString()));
        // The result pager holds a single page for the looked-up word.
        assertEquals(1, ((ViewPager) window.findViewById(R.id.viewpager)).getAdapter().getCount());

        window.findViewById(R.id.checkFavorite).performClick();
        assertTrue(LocalStorage.getInstance().isExistWordStorage(new SaveItem("go", 0), true));

        // Open main app starts MainActivity with fromQS set to true and shrinks the window back to
        // its bubble.
        dropDownRow(window, R.string.open_main_app).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromQS", false));
        assertTrue(window.isSmallContent);
        assertEquals(View.VISIBLE, window.smallContent.getVisibility());

        // Close removes window 0 from the cache, detaches its view and takes the service out of
        // the foreground.
        dropDownRow(window, R.string.close_hint).performClick();
        Host.idle();
        assertNull(QuickSearchWindow.sWindowCache.getCache(0, QuickSearchWindow.class));
        assertFalse(window.isAttachedToWindow());
        assertTrue(shadowOf(host.service(QuickSearchWindow.class)).isForegroundStopped());
    }

    /**
     * Text copied while the app is in the background opens the window on it; closed, then text
     * shared to the app opens it on the shared text, not the copied one, and a touch outside closes it.
     */
    @Test public void copiedAndSharedTextOpenTheWindowOnIt() throws Exception {
        WorkbenchApp.getAppConfig().saveIntValue("preferences_translate", 1);
        ActivityController<MainActivity> main = startApp();
        host.services();
        main.pause();
        Context app = RuntimeEnvironment.getApplication();
        // With an empty process list the app finds no foreground process of its own, so it acts as
        // if it were in the background.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<>());
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("copied", "school"));
        // The clipboard change reaches the app later; waitFor retries deliver until window 0
        // exists.
        Window copied = Host.waitFor(this::deliver);
        TextView copiedWord = copied.findViewById(R.id.word);
        Host.waitFor(() -> "school".equals(copiedWord.getText().toString()));
        // Copied text opens the large window directly, not the bubble.
        assertFalse(copied.isSmallContent);
        dropDownRow(copied, R.string.close_hint).performClick();
        // After closing, the cache has no window 0.
        assertNull(deliver());

        // A SEND intent with plain text reaches the running MainActivity, which then pauses and
        // resumes to act on it.
        main.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "make"))
                .pause().resume();
        Window window = deliver();
        TextView word = window.findViewById(R.id.word);
        Host.waitFor(() -> "make".equals(word.getText().toString()));
        // Time passes on the looper and the real clock before idling again, to show that the
        // copied word, still on the clipboard, does not replace the shared one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(500);
        Host.idle();
        assertEquals("make", word.getText().toString());
        assertFalse(window.isSmallContent);
        // The shared-text window takes focus, which the touch outside below relies on to close it.
        assertTrue(window.focused);

        long now = SystemClock.uptimeMillis();
        // ACTION_OUTSIDE at 0,0 acts as a touch outside the window.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertNull(deliver());
    }

    /** A window moved by its titlebar opens at that place the next time it is shown, small or large on a shared word. */
    @Test public void movedWindowKeepsItsPlace() throws Exception {
        // FloatingActivity opens the bubble, and the tap expands it to the large window.
        Robolectric.buildActivity(FloatingActivity.class).setup();
        Window window = deliver();
        tap(window.smallContent);
        // The drag below goes from y=50 to y=90, 40 px down, so the expected y is the current y
        // plus 40.
        int y = window.getLayoutParams().y + 40;
        View titlebar = window.findViewById(R.id.titlebar);
        long now = SystemClock.uptimeMillis();
        titlebar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        titlebar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 50, 90, 0));
        titlebar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 50, 90, 0));
        // The new position is applied by the time of release and saved as width, height, x, y.
        assertEquals(y, window.getLayoutParams().y);
        List<Integer> saved = LocalStorage.getInstance().getQuickSearchProperty();
        assertEquals(List.of(window.getLayoutParams().width, window.getLayoutParams().height, window.getLayoutParams().x, y), saved);

        StandOutWindow.closeAll(RuntimeEnvironment.getApplication(), QuickSearchWindow.class);
        deliver();
        // Reopened after closing, the large window comes back at the saved y and height.
        Robolectric.buildActivity(FloatingActivity.class).setup();
        Window again = deliver();
        tap(again.smallContent);
        Host.idle();
        assertEquals(y, again.getLayoutParams().y);
        assertEquals(saved.get(1).intValue(), again.getLayoutParams().height);

        StandOutWindow.closeAll(RuntimeEnvironment.getApplication(), QuickSearchWindow.class);
        deliver();
        // A shared word opens the large window directly, and it too takes all four saved values.
        startApp().newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "take"))
                .pause().resume();
        Window shared = deliver();
        TextView word = shared.findViewById(R.id.word);
        Host.waitFor(() -> "take".equals(word.getText().toString()));
        StandOutWindow.StandOutLayoutParams params = shared.getLayoutParams();
        assertEquals(saved, List.of(params.width, params.height, params.x, params.y));
    }

    /** The corner resizes the window down to its minimum size, no further, and the size is kept. */
    @Test public void cornerResizeStopsAtTheMinimumAndIsSaved() throws Exception {
        Robolectric.buildActivity(FloatingActivity.class).setup();
        Window window = deliver();
        tap(window.smallContent);
        View corner = window.findViewById(R.id.corner);
        long now = SystemClock.uptimeMillis();
        corner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 300, 0));
        // Dragging the corner from 300,300 to 0,0 asks for a size 300 px smaller in each
        // direction; the window stops at minWidth and minHeight instead.
        corner.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 0, 0, 0));
        corner.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 0, 0, 0));
        StandOutWindow.StandOutLayoutParams params = window.getLayoutParams();
        assertEquals(params.minWidth, params.width);
        assertEquals(params.minHeight, params.height);
        // The clamped size is saved together with the window's x and y.
        assertEquals(List.of(params.width, params.height, params.x, params.y), LocalStorage.getInstance().getQuickSearchProperty());
    }

    /** The app from its start: the main pack installed, then the main screen. */
    private ActivityController<MainActivity> startApp() throws Exception {
        // Builds MainActivity with the intent installMainPack returns and takes it through create,
        // start and resume.
        return Robolectric.buildActivity(MainActivity.class, Host.installMainPack(server.url())).setup();
    }

    /** Runs the services the app started; returns window 0. */
    private Window deliver() {
        host.services();
        Host.idle();
        // getCache gives null when no window 0 is open, which the tests that close the window
        // check.
        return QuickSearchWindow.sWindowCache.getCache(0, QuickSearchWindow.class);
    }

    /**
     * Opens the window icon's drop-down and returns the row whose description equals the given
     * string resource, read through the window's context; fails the test if no row matches.
     */
    private static View dropDownRow(Window window, int text) {
        window.findViewById(R.id.window_icon).performClick();
        ViewGroup rows = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView description = rows.getChildAt(i).findViewById(R.id.description);
            if (description.getText().toString().equals(window.getContext().getString(text))) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + window.getContext().getString(text));
    }

    /**
     * A down and an up 50 ms apart at 5,5 in the view's own coordinates, then Host.idle so the
     * effects of the click have run before the caller checks them.
     */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Host.idle();
    }
}

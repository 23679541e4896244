package com.quadeno.standout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.quadeno.dict.StubServer;
import com.quadeno.dict.app.MainActivity;
import com.quadeno.dict.app.R;
import com.quadeno.dict.db.LocalStorage;
import com.quadeno.dict.local.SaveItem;
import com.quadeno.standout.ui.Window;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuickSearchWindowTest {
    @ClassRule public static final StubServer server = new StubServer();

    private final QuickSearchHost host = new QuickSearchHost();

    /** The drawer's quick-search item opens the bubble; tapped, it looks up a picked suggestion. */
    @Test public void drawerOpensTheWindowThatLooksWordsUp() throws Exception {
        MainActivity main = host.startApp();
        ListView drawer = main.findViewById(R.id.list_slidermenu);
        drawer.performItemClick(null, MainActivity.POS_QUICK_SEARCH, MainActivity.POS_QUICK_SEARCH);
        Window window = host.deliver();
        assertNotNull(window);
        assertEquals(View.VISIBLE, window.smallContent.getVisibility());

        tap(window.smallContent);
        assertEquals(View.GONE, window.smallContent.getVisibility());
        window.getEDT().setText("go");
        ShortWordListAdapter suggestions = (ShortWordListAdapter) window.getEDT().getAdapter();
        QuickSearchHost.waitFor(() -> suggestions.getCount() > 0);
        assertEquals("go", suggestions.getItem(0));
        window.getEDT().getOnItemClickListener().onItemClick(null, null, 0, 0);
        TextView word = window.findViewById(R.id.word);
        QuickSearchHost.waitFor(() -> "go".equals(word.getText().toString()));
        assertEquals(1, ((ViewPager) window.findViewById(R.id.viewpager)).getAdapter().getCount());

        window.findViewById(R.id.checkFavorite).performClick();
        assertTrue(LocalStorage.getInstance().isExistWordStorage(new SaveItem("go", 0), true));

        // the window icon's drop-down: open the app (the window shrinks to its bubble), then close
        dropDownRow(window, R.string.open_main_app).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromQS", false));
        assertTrue(window.isSmallContent);
        assertEquals(View.VISIBLE, window.smallContent.getVisibility());

        dropDownRow(window, R.string.close_hint).performClick();
        QuickSearchHost.idle();
        assertNull(QuickSearchWindow.sWindowCache.getCache(0, QuickSearchWindow.class));
        assertFalse(window.isAttachedToWindow());
        assertTrue(shadowOf(host.service()).isForegroundStopped());
    }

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

    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        QuickSearchHost.idle();
    }
}

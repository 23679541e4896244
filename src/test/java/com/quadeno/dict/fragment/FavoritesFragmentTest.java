/*
 * Drives MainActivity against a stub server to check the Favourites screen. After the main pack is
 * installed, LocalStorage gets one recent word and one favourite, and the drawer opens Favourites.
 * A left swipe on the first row is faked with a down, five moves and an up, and the main looper is
 * advanced past the undo time. The row and the stored favourite must then be gone while the recent
 * word stays. waitForRows polls because rows appear only after the activity's setup.
 */
package com.quadeno.dict.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quadeno.dict.StubServer;
import com.quadeno.dict.app.MainActivity;
import com.quadeno.dict.app.R;
import com.quadeno.dict.core.WordContent;
import com.quadeno.dict.db.LocalStorage;
import com.quadeno.dict.host.Host;
import com.quadeno.dict.local.SaveItem;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {
    /**
     * One stub server serves every test in the class, and its url is handed to
     * Host.installMainPack.
     */
    @ClassRule public static final StubServer SERVER = new StubServer();

    /** Drawer "Favourites": the saved word is listed; a swipe removes it from the favourites once the undo time is over. */
    @Test public void favouritesAreListedAndRemovedBySwipe() throws Exception {
        Host.installMainPack(SERVER.url());
        LocalStorage storage = LocalStorage.getInstance();
        // The boolean picks the list, true for favourites and false for recents, as the final
        // asserts show. Clearing "give" from favourites ensures it exists only as a recent.
        storage.removeWordStorage(new SaveItem("give", 0), true);
        storage.addRecent(new SaveItem("give", 0));
        storage.addFavorite(new SaveItem("take", 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = activity.findViewById(R.id.list_slidermenu);
        shadowOf(drawer).performItemClick(MainActivity.POS_FAVORITES);
        ListView list = waitForRows(activity);
        assertEquals(activity.getString(R.string.item_favorite), ((TextView) activity.findViewById(R.id.title)).getText().toString());
        int count = list.getCount();
        assertEquals("take", ((WordContent) list.getItemAtPosition(0)).getWord());
        // Recent words must never show up in the favourites list.
        for (int i = 0; i < count; i++) {
            assertNotEquals("give", ((WordContent) list.getItemAtPosition(i)).getWord());
        }

        View row = list.getChildAt(0);
        // The finger starts at the row's centre and ends 60% of the row width to the left. For a
        // 480 px row, x is 240 and to is -48.
        float y = row.getTop() + row.getHeight() / 2f, x = row.getWidth() / 2f, to = x - 0.6f * row.getWidth();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five equal steps 10 ms apart, so the list sees a continuous drag, not a jump.
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + (to - x) * i / 5, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, y, 0));
        // Advancing 3500 ms of looper time lets the undo window expire so the removal is
        // committed, without waiting that long in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(count - 1, list.getCount());
        assertFalse(storage.isExistWordStorage(new SaveItem("take", 0), true));
        assertTrue(storage.isExistWordStorage(new SaveItem("give", 0), false));
    }

    private static ListView waitForRows(MainActivity activity) throws InterruptedException {
        // Up to 100 tries 50 ms apart, about five seconds. The real sleep lets background loading
        // finish between idles of the main looper.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ListView list = activity.findViewById(R.id.list_words);
            if (list != null && list.getChildCount() > 0) {
                return list;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no rows shown");
    }
}

/*
 * Exercises the home screen through a Host, whose until polls a supplier until it returns
 * non-null. Word-of-the-day content is downloaded, two recent words are added, and the main pack
 * is delivered before launch. The first start shows the search screen, so back is pressed to reach
 * home. The test then checks the history rows, opening and closing the word-of-the-day card,
 * opening a recent word, and reaching search from the home box. The home, viewer and tap helpers
 * do the polling and the touch input.
 */
package com.quadeno.dict.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quadeno.dict.host.Host;
import com.quadeno.dict.StubServer;
import com.quadeno.dict.app.MainActivity;
import com.quadeno.dict.app.R;
import com.quadeno.dict.core.WordContent;
import com.quadeno.dict.db.LocalStorage;
import com.quadeno.dict.local.SaveItem;
import com.quadeno.dict.view.CardViewPager;
import com.quadeno.dict.wordofday.WordOfDayContentActivity;
import com.quadeno.dict.wordofday.db.WordOfDayDownloadService;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
    @ClassRule public static final StubServer SERVER = new StubServer();

    /**
     * Home, reached by back from the first start's search screen: the word-of-day card opens its detail, and
     * back returns home; the card's close spot hides it; a recent word opens the viewer; the search box
     * opens the search screen.
     */
    @Test public void homeShowsWordOfDayAndRecents() throws Exception {
        // The word-of-the-day download runs before launch, so the card has content once home
        // shows.
        WordOfDayDownloadService.processDownloadingWordOfDay(RuntimeEnvironment.getApplication());
        LocalStorage.getInstance().addRecent(new SaveItem("house", 0));
        // "water" is added after "house" and is expected first, so the most recent word is listed
        // first.
        LocalStorage.getInstance().addRecent(new SaveItem("water", 0));
        Host host = new Host();
        Host.deliverMainPack(SERVER.url());
        host.launch();
        MainActivity activity = host.until(() -> host.activity(MainActivity.class));
        // the first start shows the search screen (and its tooltip); back goes home
        host.until(() -> activity.findViewById(R.id.edtSearch));
        activity.onBackPressed();
        ListView history = home(host, activity);
        // row 0 is the padding under the card
        assertEquals("water", ((WordContent) history.getItemAtPosition(1)).getWord());
        assertEquals("house", ((WordContent) history.getItemAtPosition(2)).getWord());
        View card = activity.findViewById(R.id.rlWod);
        assertEquals(View.VISIBLE, card.getVisibility());

        CardViewPager cards = activity.findViewById(R.id.viewpager);
        // A centred tap 5 px above the pager's bottom edge lands on the card and opens
        // WordOfDayContentActivity.
        tap(cards, cards.getWidth() / 2f, cards.getHeight() - 5);
        WordOfDayContentActivity detail = host.until(() -> host.activity(WordOfDayContentActivity.class));
        detail.findViewById(R.id.back_to_previous).performClick();
        host.until(() -> host.top() == activity);
        // Returning from the detail screen must leave the card visible.
        assertEquals(View.VISIBLE, card.getVisibility());

        // The close spot is taken as a square whose side is the close-button dimension plus 10. It
        // sits 20 px from the right screen edge, just below the status bar. With a 40 px dimension
        // the side is 50, so the tap is at width-45 and statusBar+25.
        float side = activity.getResources().getDimension(R.dimen.wod_content_btn_close) + 10;
        tap(cards, activity.getResources().getDisplayMetrics().widthPixels - 20 - side / 2, cards.getStatusBarHeight() + side / 2);
        // No extra wait is needed here, because tap idles the main looper after the touch.
        assertEquals(View.GONE, card.getVisibility());

        // Position 2 is "house", which has to open the viewer on that word.
        shadowOf(history).performItemClick(2);
        assertEquals("house", viewer(host, activity, "house"));

        activity.onBackPressed();
        // Back from the viewer returns home, so the helper waits again until the history is
        // filled.
        home(host, activity);
        activity.findViewById(R.id.editSearchMain).performClick();
        host.until(() -> activity.findViewById(R.id.edtSearch));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edtSearch).getVisibility());
    }

    private static ListView home(Host host, MainActivity activity) throws Exception {
        return host.until(() -> {
            ListView history = activity.findViewById(R.id.list_history);
            // More than two items means the padding plus both recent words are present. Returning
            // null keeps host.until polling.
            return history != null && history.getCount() > 2 ? history : null;
        });
    }

    private static String viewer(Host host, MainActivity activity, String word) throws Exception {
        // Waits until the word view shows exactly the requested word, not a word left from an
        // earlier screen.
        TextView shown = host.until(() -> activity.findViewById(R.id.word) != null
                && word.equals(((TextView) activity.findViewById(R.id.word)).getText().toString()) ? activity.<TextView>findViewById(R.id.word) : null);
        return shown.getText().toString();
    }

    /**
     * A down and an up at the same point 50 ms apart make a click rather than a long press. The
     * idle then runs the handlers the click posted.
     */
    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}

package com.quadeno.dict.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.core.WordContent;
import com.quadeno.dict.db.LocalStorage;
import com.quadeno.dict.local.SaveItem;
import com.quadeno.dict.view.CardViewPager;
import com.quadeno.dict.wordofday.WordOfDayContentActivity;
import com.quadeno.dict.wordofday.db.WordOfDayDownloadService;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
    @ClassRule public static final StubServer SERVER = new StubServer();

    /**
     * Home, reached by back from the first start's search screen: the word-of-day card opens its detail, whose
     * word is then looked up; the card's close spot hides it; a recent word opens the viewer; the search box
     * opens the search screen.
     */
    @Test public void homeShowsWordOfDayAndRecents() throws Exception {
        Intent start = Host.installMainPack(SERVER.url());
        WordOfDayDownloadService.processDownloadingWordOfDay(RuntimeEnvironment.getApplication());
        LocalStorage.getInstance().addRecent(new SaveItem("house", 0));
        LocalStorage.getInstance().addRecent(new SaveItem("water", 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        // the first start shows the search screen (and its tooltip); back goes home
        settle(() -> activity.findViewById(R.id.edtSearch) != null);
        activity.onBackPressed();
        ListView history = home(activity);
        // row 0 is the padding under the card
        assertEquals("water", ((WordContent) history.getItemAtPosition(1)).getWord());
        assertEquals("house", ((WordContent) history.getItemAtPosition(2)).getWord());
        View card = activity.findViewById(R.id.rlWod);
        assertEquals(View.VISIBLE, card.getVisibility());

        CardViewPager cards = activity.findViewById(R.id.viewpager);
        tap(cards, cards.getWidth() / 2f, cards.getHeight() - 5);
        ShadowActivity.IntentForResult detail = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WordOfDayContentActivity.class.getName(), detail.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(detail.intent, Activity.RESULT_OK,
                new Intent().putExtra(WordOfDayContentActivity.KEY_WORD, "give up"));
        assertEquals("give up", viewer(activity, "give up"));

        activity.onBackPressed();
        history = home(activity);
        card = activity.findViewById(R.id.rlWod);
        float side = activity.getResources().getDimension(R.dimen.wod_content_btn_close) + 10;
        tap(cards = activity.findViewById(R.id.viewpager),
                activity.getResources().getDisplayMetrics().widthPixels - 20 - side / 2, cards.getStatusBarHeight() + side / 2);
        assertEquals(View.GONE, card.getVisibility());

        // the looked-up word of the day is now the latest recent word
        assertEquals("give up", ((WordContent) history.getItemAtPosition(1)).getWord());
        shadowOf(history).performItemClick(3);
        assertEquals("house", viewer(activity, "house"));

        activity.onBackPressed();
        home(activity);
        activity.findViewById(R.id.editSearchMain).performClick();
        settle(() -> activity.findViewById(R.id.edtSearch) != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edtSearch).getVisibility());
    }

    private static ListView home(MainActivity activity) throws InterruptedException {
        settle(() -> activity.findViewById(R.id.list_history) != null
                && ((ListView) activity.findViewById(R.id.list_history)).getCount() > 2);
        return activity.findViewById(R.id.list_history);
    }

    private static String viewer(MainActivity activity, String word) throws InterruptedException {
        settle(() -> activity.findViewById(R.id.word) != null
                && word.equals(((TextView) activity.findViewById(R.id.word)).getText().toString()));
        return ((TextView) activity.findViewById(R.id.word)).getText().toString();
    }

    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

/*
 * Runs the app against a StubServer shared by the class. It fills the word-of-the-day store
 * through the download service, installs the main pack from the server, launches through Host and
 * waits for MainActivity. It opens the word-of-the-day list from the drawer and taps its second
 * row, then finds the detail screen's visible page and checks its header word. Finally it fires
 * the footer's clickable span and expects the detail activity to finish and the main screen to
 * show the picked word's original form.
 */
package com.quadeno.dict.wordofday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.quadeno.dict.StubServer;
import com.quadeno.dict.app.MainActivity;
import com.quadeno.dict.app.R;
import com.quadeno.dict.host.Host;
import com.quadeno.dict.wordofday.db.WordOfDay;
import com.quadeno.dict.wordofday.db.WordOfDayDownloadService;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WordOfDayContentActivityTest {
    /**
     * As a ClassRule, one instance spans every test in the class.
     */
    @ClassRule public static final StubServer SERVER = new StubServer();

    /**
     * Drawer "Word of the day" → the second row → the detail screen shows that word; its footer link returns
     * the word to the main screen (request 11119), which looks it up.
     */
    @Test public void detailReturnsItsWord() throws Exception {
        // Run directly on the application so the store has words before the main screen opens.
        WordOfDayDownloadService.processDownloadingWordOfDay(RuntimeEnvironment.getApplication());
        Host host = new Host();
        Host.deliverMainPack(SERVER.url());
        host.launch();
        MainActivity main = host.until(() -> host.activity(MainActivity.class));
        shadowOf((ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(MainActivity.POS_WORD_OF_DAY);
        // Waits until the list exists and shows at least two rows, since row 1 is tapped.
        ListView words = host.until(() -> {
            ListView list = main.findViewById(R.id.lvWords);
            return list != null && list.getChildCount() > 1 ? list : null;
        });
        WordOfDay picked = (WordOfDay) words.getItemAtPosition(1);
        shadowOf(words).performItemClick(1);

        WordOfDayContentActivity detail = host.until(() -> host.activity(WordOfDayContentActivity.class));
        ViewPager pager = detail.findViewById(R.id.vpWords);
        ListView page = null;
        // ViewPager keeps neighbouring pages as children too; the shown page is the child whose
        // left edge equals the pager's scroll position.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                page = (ListView) pager.getChildAt(i);
            }
        }
        TextView header = page.getChildAt(0).findViewById(R.id.tvWord);
        assertEquals(picked.getPhrasalVerb(), header.getText().toString());
        // The footer is built from the adapter's last position rather than taken from the list,
        // since the last row may not be laid out on screen.
        TextView footer = (TextView) page.getAdapter().getView(page.getCount() - 1, null, page);
        Spanned text = (Spanned) footer.getText();
        // Calls the first clickable span directly, as a tap on the link would.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(footer);

        assertTrue(detail.isFinishing());
        // Waits until the main activity is on top again, after the result has come back to it.
        TextView word = host.until(() -> host.top() == main ? main.<TextView>findViewById(R.id.word) : null);
        assertEquals(picked.getOriginalWord(), word.getText().toString());
    }
}

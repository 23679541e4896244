/*
 * Walks the word-of-the-day feature end to end against a StubServer. It clears the stored words,
 * starts MainActivity with the main pack, finds and runs the download service the activity
 * started, and checks that the row count equals the stored feed version. It then opens the
 * drawer's list, shifts stored dates back one day in the database to act as the next day, and back
 * many days for a long absence, checking how many words show and that the newest is dated today.
 * Last, the list's menu turns the notification preference off through a confirmation dialog and on
 * again without one.
 */
package com.quadeno.dict.wordofday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quadeno.dict.host.Host;
import com.quadeno.dict.StubServer;
import com.quadeno.dict.app.MainActivity;
import com.quadeno.dict.app.R;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.wordofday.db.WordOfDay;
import com.quadeno.dict.wordofday.db.WordOfDayDb;
import com.quadeno.dict.wordofday.db.WordOfDayDownloadService;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class WordOfDayListTest {
    @ClassRule public static final StubServer SERVER = new StubServer();

    /**
     * The main screen's start downloads the feed and stores it; the drawer's list shows three words the
     * first day and one more the next day; its menu turns the notification off (after a confirmation)
     * and on again.
     */
    @Test public void feedIsStoredListedDayByDayAndNotificationToggled() throws Exception {
        // The framework's clock (DateUtils.isToday) starts at 1970 under Robolectric; the app's is the real one.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Application app = RuntimeEnvironment.getApplication();
        // The database is reached by reflection on WordOfDayDb's private mDb field, so renaming
        // that field breaks the test.
        Field field = WordOfDayDb.class.getDeclaredField("mDb");
        field.setAccessible(true);
        SQLiteDatabase db = (SQLiteDatabase) field.get(WordOfDayDb.getInstance());
        db.delete("wordOfDay", null, null); // the singleton may hold rows from earlier tests
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Host.installMainPack(SERVER.url())).setup().get();

        Intent started;
        // Skips the other services the main screen started until the word-of-the-day download
        // comes up; running out of started services ends the test with an error.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!WordOfDayDownloadService.class.getName().equals(started.getComponent().getClassName()));
        ServiceController<WordOfDayDownloadService> service =
                Robolectric.buildService(WordOfDayDownloadService.class, started).create().startCommand(0, 1);
        // Polls up to 200 times 50 ms, about 10 s, idling the main looper so the download's posted
        // work runs, until the service stops itself.
        for (int i = 0; i < 200 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        int version = WorkbenchApp.getWordOfDayVersion();
        assertTrue(version > 4); // the stand-in's version is its number of entries
        assertEquals(version, DatabaseUtils.queryNumEntries(db, "wordOfDay"));

        ListView words = openList(main);
        // First day: three words, the newest first and dated today.
        assertEquals(3, words.getCount());
        WordOfDay first = (WordOfDay) words.getItemAtPosition(0);
        assertTrue(DateUtils.isToday(first.getDate()));
        assertEquals(first.getPhrasalVerb(), ((TextView) words.getChildAt(0).findViewById(R.id.tvWord)).getText().toString());

        // A day later the shown words are a day older, and the list gets one new word for today.
        db.execSQL("UPDATE wordOfDay SET date = date - ? WHERE date > 0", new Object[]{DateUtils.DAY_IN_MILLIS});
        // The update above leaves rows whose date is 0 as they are; going to the main item and
        // back makes the list load again with the shifted dates.
        shadowOf((ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(MainActivity.POS_MAIN);
        words = openList(main);
        // One word more than before, and the former first word is now second.
        assertEquals(4, words.getCount());
        assertTrue(DateUtils.isToday(((WordOfDay) words.getItemAtPosition(0)).getDate()));
        assertEquals(first.getPhrasalVerb(), ((WordOfDay) words.getItemAtPosition(1)).getPhrasalVerb());

        // After a long absence fewer unshown words remain than days passed; the newest is still today's.
        db.execSQL("UPDATE wordOfDay SET date = date - ? WHERE date > 0", new Object[]{version * DateUtils.DAY_IN_MILLIS});
        // Dates were moved back by version days, at least as many days as there are words;
        // genListWithNewWord, called directly, still puts a today-dated word first.
        assertTrue(DateUtils.isToday(WordOfDayDb.getInstance().genListWithNewWord().get(0).getDate()));

        // The delete-all icon opens the list's menu popup, whose single item offers to turn the
        // notification off while it is on.
        main.findViewById(R.id.imgDeleteAll).performClick();
        TextView item = (TextView) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(main.getString(R.string.notification_off), item.getText().toString());
        item.performClick();
        // Turning off asks for confirmation; btnOk in the latest dialog confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(WordOfDay.KEY_SHOW_WORD_OF_DAY, true));

        // The same icon now offers the opposite action, which takes effect without a dialog.
        main.findViewById(R.id.imgDeleteAll).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertEquals(main.getString(R.string.notification_on), ((TextView) popup.getContentView()).getText().toString());
        popup.getContentView().performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(WordOfDay.KEY_SHOW_WORD_OF_DAY, false));
    }

    /**
     * Picks the drawer's word-of-the-day item and polls up to 100 times 50 ms, idling the main
     * looper, until lvWords is visible and has at least one laid-out row; the list can exist
     * before its rows do.
     */
    private static ListView openList(MainActivity main) throws InterruptedException {
        shadowOf((ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(MainActivity.POS_WORD_OF_DAY);
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            ListView words = main.findViewById(R.id.lvWords);
            if (words != null && words.getVisibility() == android.view.View.VISIBLE && words.getChildCount() > 0) {
                return words;
            }
        }
        throw new AssertionError("no words listed");
    }
}

/*
 * Walks MainActivity, after the main pack is unpacked, from typing "get" to its viewer. It checks
 * the UK phonetic, the single tab and page, and the entry text. It follows the clickable word
 * "letter" in an example row into that word's entry and toggles the favourite checkbox, checking
 * LocalStorage and the toasts. A cached sound plays through SpeakService's static MediaPlayer.
 * With no active network, the other accent's TextToSpeech engine must speak the word. Unlike the
 * other tests, settle here also moves the looper clock 50 ms per round, so delayed messages such
 * as the player's state changes can run.
 */
package com.quadeno.dict.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.quadeno.dict.host.Host;
import com.quadeno.dict.StubServer;
import com.quadeno.dict.app.MainActivity;
import com.quadeno.dict.app.R;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.db.LocalStorage;
import com.quadeno.dict.local.SaveItem;
import com.quadeno.dict.speaker.SpeakService;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WordViewerFragmentTest {
    @ClassRule public static final StubServer SERVER = new StubServer();

    /**
     * A picked suggestion opens the viewer: the entry with its one main-pack tab; a word of an example opens
     * its own entry, which is made a favourite and not, then spoken with the stand-in server's sound and,
     * offline, by text-to-speech.
     */
    @Test public void entryIsShownFollowedSavedAndSpoken() throws Exception {
        // Every media source reports a 60 s duration and zero preparation delay, so preparing a
        // sound needs no extra wait.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Takes "letter" out of favourites first, so the first tap on the checkbox below adds it
        // rather than removes it.
        LocalStorage.getInstance().removeWordStorage(new SaveItem("letter", 0), true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, Host.installMainPack(SERVER.url())).setup().get();
        settle(() -> activity.findViewById(R.id.edtSearch) != null);
        ((EditText) activity.findViewById(R.id.edtSearch)).setText("get");
        ListView suggestions = activity.findViewById(R.id.list_words);
        settle(() -> suggestions.getCount() > 0);
        // The first suggestion is picked, and page then asserts that the viewer shows "get", so
        // that suggestion has to be "get".
        shadowOf(suggestions).performItemClick(0);
        ListView page = page(activity, "get");

        // The expected phonetic begins with the IPA script g, not ASCII g, so an ASCII "get" would
        // not match.
        assertEquals("ɡet", ((TextView) activity.findViewById(R.id.phonetic_uk)).getText().toString());
        // one tab and page: the main pack has one English-Vietnamese dictionary
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.layout_tabs)).getChildCount());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter().getCount());
        StringBuilder entry = new StringBuilder();
        View example = null;
        // Rows are rendered anew through getView with no convertView, so rows not laid out on
        // screen count too. Each row's texts join the entry, and the row holding the example is
        // kept for the click.
        for (int i = 0; i < page.getAdapter().getCount(); i++) {
            View row = page.getAdapter().getView(i, null, page);
            String text = texts(row);
            entry.append(text).append('\n');
            if (text.contains("to get a letter")) {
                example = row;
            }
        }
        for (String part : new String[]{"verb", "được, có được", "to get a letter", "nhận được một bức thư", "get up",
                "thức dậy, ngủ dậy", "thường dùng với bệnh tật", "obtain; receive"}) {
            // Each fragment must appear somewhere in the joined entry; on failure the message
            // prints the whole entry.
            assertTrue(part + " in\n" + entry, entry.toString().contains(part));
        }

        // Clicks the span covering exactly "letter". If no row held the example, example is null,
        // nothing is clicked, and the wait for "letter" then fails its assertion.
        click(example, "letter");
        page(activity, "letter");
        View favourite = activity.findViewById(R.id.checkFavorite);
        // Two taps toggle: the first stores the word and shows the add toast, the second removes
        // it and shows the remove toast.
        favourite.performClick();
        assertTrue(LocalStorage.getInstance().isExistWordStorage(new SaveItem("letter", 0), true));
        assertEquals(activity.getString(R.string.add_to_favorite), toast());
        favourite.performClick();
        assertFalse(LocalStorage.getInstance().isExistWordStorage(new SaveItem("letter", 0), true));
        assertEquals(activity.getString(R.string.remove_from_favorite), toast());

        // opening the viewer fetched both sounds ahead (at the same time, so one may have failed): play a fetched one
        settle(() -> SpeakService.isCached("letter", SpeakService.SpeakLanguage.UK)
                || SpeakService.isCached("letter", SpeakService.SpeakLanguage.US));
        // The accent with a cached sound is played from the file; the other one is used for the
        // offline case.
        boolean uk = SpeakService.isCached("letter", SpeakService.SpeakLanguage.UK);
        activity.findViewById(uk ? R.id.speak_uk_btn : R.id.speak_us_btn).performClick();
        // Reads SpeakService's static mediaPlayer by reflection. get re-reads it on every poll, so
        // a player assigned after the click is still seen.
        Field player = SpeakService.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        settle(() -> shadowOf((MediaPlayer) get(player)).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf((MediaPlayer) get(player)).getState());

        // offline, the other accent is spoken by the engine (which has that voice, reported as country-available)
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", uk ? "US" : "GB", "voice"));
        activity.findViewById(uk ? R.id.speak_us_btn : R.id.speak_uk_btn).performClick();
        // The engine of the accent not played before, mTTS_US when UK was played and otherwise
        // mTTS_UK, must have spoken "letter"; no wait comes before this check.
        assertEquals("letter", shadowOf(uk ? WorkbenchApp.mTTS_US : WorkbenchApp.mTTS_UK).getLastSpokenText());
    }

    /** Waits for the viewer of the word to have loaded its entry, and returns the shown page. */
    private static ListView page(MainActivity activity, String word) throws InterruptedException {
        // The entry counts as loaded once the word view shows the word and the tab loading bar is
        // GONE; the list is then taken from the pager's first child, the only page here.
        settle(() -> activity.findViewById(R.id.word) != null
                && word.equals(((TextView) activity.findViewById(R.id.word)).getText().toString())
                && activity.findViewById(R.id.progressBarLoadingTab).getVisibility() == View.GONE);
        assertEquals(word, ((TextView) activity.findViewById(R.id.word)).getText().toString());
        ViewPager pager = activity.findViewById(R.id.viewpager);
        return pager.getChildAt(0).findViewById(R.id.list_word_part);
    }

    /**
     * Depth-first search of the view tree. In a TextView with spanned text, the first
     * ClickableSpan whose covered text equals the word gets onClick, called directly on the view;
     * for group views each child is searched in turn.
     */
    private static void click(View view, String word) {
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) view).getText();
            for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
                if (word.equals(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString())) {
                    span.onClick(view);
                    return;
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                click(((ViewGroup) view).getChildAt(i), word);
            }
        }
    }

    /**
     * Joins every TextView's text in the tree, each followed by a space, so neighbouring texts do
     * not run together; a view that is neither a TextView nor a group gives an empty string.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(androidx.media.R.id.text)).getText().toString();
    }

    /**
     * Reads a static field (hence the null receiver), turning IllegalAccessException into
     * AssertionError so it can be used inside a BooleanSupplier, which cannot throw checked
     * exceptions.
     */
    private static Object get(Field field) {
        try {
            return field.get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Up to 100 rounds, about 5 s, each sleeping 50 ms and moving the main looper's clock 50 ms,
     * so that delayed tasks come due; a timeout ends silently.
     */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}

/*
 * Drives MainActivity's search screen against a stub server. start installs the main pack and
 * waits for the search box. type sets the text and waits through settle until the list shows
 * exactly the expected rows, with structures written as "S:" plus the structure. The tests cover
 * plain prefix suggestions and the dictionary switch, the other search passes with translation, an
 * empty box and spelling corrections, and a structure database opened again after a failed copy.
 * settle runs at most 100 rounds of real sleep plus looper time and returns silently on timeout,
 * so every wait is followed by an assertion.
 */
package com.quadeno.dict.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.quadeno.dict.host.Host;
import com.quadeno.dict.StubServer;
import com.quadeno.dict.app.MainActivity;
import com.quadeno.dict.app.R;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.core.AppConstants;
import com.quadeno.dict.core.Structure;
import com.quadeno.dict.core.WordContent;
import com.quadeno.dict.db.StructureManager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {
    @ClassRule public static final StubServer SERVER = new StubServer();

    /**
     * The search screen of the first start: a typed prefix lists its words, a pick opens the viewer; the
     * dictionary popup switches to Vietnamese-English, whose words are then suggested; with the drawer opened
     * and closed again, back goes home.
     */
    @Test public void typedPrefixIsSuggestedAndPicked() throws Exception {
        MainActivity activity = start();
        EditText box = activity.findViewById(R.id.edtSearch);
        ListView list = activity.findViewById(R.id.list_words);

        type(box, list, "giv", "give", "give up");
        // Position 1 is "give up", the second of the expected rows.
        shadowOf(list).performItemClick(1);
        settle(() -> activity.findViewById(R.id.word) != null);
        assertEquals("give up", ((TextView) activity.findViewById(R.id.word)).getText().toString());

        activity.onBackPressed();
        settle(() -> activity.findViewById(R.id.viewSelectDict) != null);
        activity.findViewById(R.id.viewSelectDict).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dictionary chooser is the latest popup Robolectric recorded, and its content view is
        // the list of dictionary types.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView types = (ListView) popup.getContentView();
        // the display language is Vietnamese at first
        assertEquals(Arrays.asList("Anh-Việt", "Việt-Anh", activity.getString(R.string.more)), Arrays.asList(
                types.getItemAtPosition(0), types.getItemAtPosition(1), text(types.getAdapter().getView(2, null, types))));
        // Picking row 1 must switch the active type to 1 and relabel the button "V-A".
        shadowOf(types).performItemClick(1);
        assertEquals(1, WorkbenchApp.getActiveType());
        assertEquals("V-A", ((TextView) activity.findViewById(R.id.btnChangeDict)).getText().toString());
        // The box and list are found again by id after the switch, so the test uses whichever
        // views are current.
        box = activity.findViewById(R.id.edtSearch);
        type(box, activity.findViewById(R.id.list_words), "ăn", "ăn");
        // The suggestion's dictionary id must be 1, from the Vietnamese-English side.
        assertEquals(1, ((WordContent) ((ListView) activity.findViewById(R.id.list_words)).getItemAtPosition(0)).getDictId());

        // the drawer opened and closed again, back leaves the search screen for home
        DrawerLayout drawer = activity.findViewById(R.id.viewRoot);
        // Both drawer calls pass false for no animation, so no looper time is needed between them.
        drawer.openDrawer(GravityCompat.START, false);
        drawer.closeDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        settle(() -> activity.findViewById(R.id.list_history) != null);
        assertNotNull(activity.findViewById(R.id.list_history));
    }

    /**
     * What the passes find besides a prefix: a later word of a headword, the plain spelling of one with a
     * hyphen, an inflected form, a verb structure (whose pick opens its verb). A sentence gets the translate
     * line, an empty box the recent words again, and a word no dictionary holds corrections, one of which
     * is then looked up.
     */
    @Test public void passesCorrectionsAndTranslation() throws Exception {
        MainActivity activity = start();
        EditText box = activity.findViewById(R.id.edtSearch);
        ListView list = activity.findViewById(R.id.list_words);
        // "up" is matched through a later word of the headword "give up", not as a prefix.
        type(box, list, "up", "give up");
        // "email" finds the hyphenated headword "e-mail" through its plain spelling.
        type(box, list, "email", "e-mail");
        // The inflected "gave" suggests its verb "give" and that verb's structure.
        type(box, list, "gave", "give", "give up");
        type(box, list, "look af", "S:look after");
        // The structure row opens the viewer on its verb, "look", not on the structure text.
        shadowOf(list).performItemClick(0);
        settle(() -> activity.findViewById(R.id.word) != null);
        assertEquals("look", ((TextView) activity.findViewById(R.id.word)).getText().toString());
        activity.onBackPressed();
        // Back returns to the search screen, and the views are looked up again afterwards.
        settle(() -> activity.findViewById(R.id.edtSearch) != null);
        box = activity.findViewById(R.id.edtSearch);
        list = activity.findViewById(R.id.list_words);

        box.setText("I give up the book");
        View translate = activity.findViewById(R.id.rlTranslate);
        // A sentence brings up the translate row, which must be shown before the search action is
        // sent.
        settle(translate::isShown);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TextView result = activity.findViewById(R.id.tvTranslateResult);
        settle(() -> result.getText().length() > 0);
        // The expected text is the stub server's translation of the sentence.
        assertEquals("Tôi từ bỏ the quyển sách", result.getText().toString());

        box.setText("");
        // An empty box shows the recent words again and hides both the suggestion list and the
        // translate row.
        settle(() -> activity.findViewById(R.id.llRecent).isShown());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.GONE, translate.getVisibility());

        box.setText("hapy");
        // The first child of llSpelling holds the corrections as text with clickable spans.
        TextView corrections = ((ViewGroup) activity.findViewById(R.id.llSpelling)).getChildAt(0).findViewById(R.id.spelling_txt);
        settle(corrections::isShown);
        assertEquals(activity.getString(R.string.title_suggest), ((TextView) activity.findViewById(R.id.tvEmpty)).getText().toString());
        assertEquals(View.GONE, list.getVisibility());
        Spanned words = (Spanned) corrections.getText();
        ClickableSpan happy = null;
        // Finds the span whose covered text is "happy". If none matches, happy stays null and the
        // click below throws a NullPointerException.
        for (ClickableSpan span : words.getSpans(0, words.length(), ClickableSpan.class)) {
            if ("happy".equals(words.subSequence(words.getSpanStart(span), words.getSpanEnd(span)).toString())) {
                happy = span;
            }
        }
        happy.onClick(corrections);
        settle(() -> activity.findViewById(R.id.word) != null);
        assertEquals("happy", ((TextView) activity.findViewById(R.id.word)).getText().toString());
    }

    /**
     * A structure database whose copy failed is not opened, so the next opening copies it and its
     * structures are suggested.
     */
    @Test public void structuresAreSuggestedAfterAFailedCopy() throws Exception {
        MainActivity activity = start();
        // The database folder is pointed below a regular file, so copying into it must fail.
        String folder = AppConstants.INTERNAL_DB_PATH;
        File notAFolder = new File(folder, "copy-target");
        notAFolder.createNewFile();
        AppConstants.INTERNAL_DB_PATH = notAFolder.getPath() + "/";
        try {
            StructureManager.getInstance().resetStructure();
        } finally {
            AppConstants.INTERNAL_DB_PATH = folder;
        }
        // This second reset copies into the real folder, and the structure must then be suggested.
        StructureManager.getInstance().resetStructure();
        type(activity.findViewById(R.id.edtSearch), activity.findViewById(R.id.list_words), "look af", "S:look after");
    }

    private static MainActivity start() throws Exception {
        // installMainPack returns the intent that the activity is built with.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, Host.installMainPack(SERVER.url())).setup().get();
        settle(() -> activity.findViewById(R.id.edtSearch) != null);
        return activity;
    }

    /** Types text and waits for exactly these suggestions ("S:" marks a structure). */
    private static void type(EditText box, ListView list, String text, String... expected) throws InterruptedException {
        box.setText(text);
        settle(() -> rows(list).equals(Arrays.asList(expected)));
        // Repeats the check after settle because settle ends silently on timeout, so this
        // assertion reports the rows actually shown.
        assertEquals(Arrays.asList(expected), rows(list));
    }

    private static List<String> rows(ListView list) {
        // A hidden list counts as having no rows.
        if (!list.isShown()) {
            return Collections.emptyList();
        }
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            WordContent row = (WordContent) list.getItemAtPosition(i);
            rows.add(row instanceof Structure ? "S:" + ((Structure) row).getStructure() : row.getWord());
        }
        return rows;
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.item_spinner)).getText().toString();
    }

    private static void settle(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds, each a 50 ms real sleep plus 50 ms of looper time, about five
        // seconds in all.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}

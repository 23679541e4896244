/*
 * Robolectric tests of the translate screen of TranslateActivity, answered by the class-wide
 * StubServer. One test translates two sentences with the default pair. It checks that the answer
 * shows, that the progress dialog closes and stays closed, that the clear button brings up the
 * soft keyboard, and that typing new text hides the old result. The other test stores preference
 * value 2 and expects a failure toast and an empty result. Replies come asynchronously, so the
 * tests run the main looper while real time passes, through Host.waitFor or a polling loop.
 */
package com.quadeno.dict.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quadeno.dict.StubServer;
import com.quadeno.dict.app.R;
import com.quadeno.dict.app.TranslateActivity;
import com.quadeno.dict.host.Host;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TranslateFragmentTest {
    /**
     * Because this is a ClassRule, one server runs around every test of the class.
     */
    @ClassRule public static final StubServer SERVER = new StubServer();

    /**
     * English to Vietnamese (the default pair): the sentence goes to the translate service and its
     * answer shows; cleared, the keyboard comes up with the button, and a second sentence is translated.
     */
    @Test public void sentenceIsTranslatedThroughTheService() throws Exception {
        // The Host is built only for its side effects: it sets the clock to now, mounts external
        // storage, installs the downloads package, binds the downloader and re-lays out windows
        // when the soft keyboard changes. The object itself is dropped.
        new Host();
        TranslateActivity activity = Robolectric.buildActivity(TranslateActivity.class).setup().get();
        EditText source = activity.findViewById(R.id.edit_content);
        View button = activity.findViewById(R.id.btnTranslate);
        TextView result = activity.findViewById(R.id.txt_result);
        source.setText("I give up the book");
        button.performClick();
        // Taken straight after the click, the latest dialog is the progress dialog that the
        // translate request showed; it is checked below.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Host.waitFor returns on the first non-empty text. It polls for up to 1500 rounds of 20
        // ms of looper clock plus 20 ms of real sleep, about 30 s, and then throws AssertionError.
        Host.waitFor(() -> result.getText().length() > 0);
        assertEquals("Tôi từ bỏ the quyển sách", result.getText().toString());
        assertEquals(View.VISIBLE, result.getVisibility());
        assertFalse(progress.isShowing());
        // a later layout pass does not send the same text again
        activity.findViewById(R.id.rootView).getViewTreeObserver().dispatchOnGlobalLayout();
        Host.idle();
        assertFalse(progress.isShowing());

        activity.findViewById(R.id.imageClean).performClick();
        // Waits on the shadow InputMethodManager's flag that the clear button raised the soft
        // keyboard.
        Host.waitFor(() -> shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        source.setText("I go to school");
        // Host.idle runs the pending main-looper tasks without moving its clock, before the
        // visibilities of the button and the old result are checked.
        Host.idle();
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.GONE, result.getVisibility());
        button.performClick();
        // Waits for the exact second translation, because the result view may still hold the first
        // text, and a wait for non-empty text would return at once.
        Host.waitFor(() -> "Tôi đi to trường học".equals(result.getText().toString()));
        assertEquals(View.VISIBLE, result.getVisibility());
    }

    /** A pair the service refuses: the progress dialog still closes and a toast says so. */
    @Test public void refusedTranslationIsReported() throws Exception {
        // The value is written with commit() so that it is stored before setup reads it; 2 is the
        // pair this test expects the service to refuse.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("pref_source_trans", 2).commit();
        TranslateActivity activity = Robolectric.buildActivity(TranslateActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edit_content)).setText("bonjour");
        activity.findViewById(R.id.btnTranslate).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Polls up to 100 times with 50 ms sleeps, about 5 s, and stops as soon as the dialog
        // closes; a timeout is reported by the next assertion, not by the loop.
        for (int i = 0; i < 100 && progress.isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(progress.isShowing());
        // The toast's text is read from its own view, by the id from androidx.media's R class, and
        // compared with the app string.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(androidx.media.R.id.text);
        assertEquals(activity.getString(R.string.translate_failed), toast.getText().toString());
        // A refused request must leave the result view empty.
        assertEquals("", ((TextView) activity.findViewById(R.id.txt_result)).getText().toString());
    }
}

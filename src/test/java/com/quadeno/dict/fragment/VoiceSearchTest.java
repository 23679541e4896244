/*
 * Tests the three mic buttons of MainActivity: on the search screen, in the viewer and on home.
 * The answer helper gathers the speech requests that were started and checks that exactly one
 * exists and that its prompt is the application name. It then replies RESULT_OK with the given
 * texts, best first. For a held word, viewer waits until the entry shows that word. For a text no
 * dictionary holds, the test waits for the search box to be enabled again and expects no viewer.
 */
package com.quadeno.dict.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.widget.ListView;
import android.widget.TextView;

import com.quadeno.dict.host.Host;
import com.quadeno.dict.StubServer;
import com.quadeno.dict.app.MainActivity;
import com.quadeno.dict.app.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VoiceSearchTest {
    @ClassRule public static final StubServer SERVER = new StubServer();

    /**
     * The mic of the search screen, of the viewer and of home: the recognizer's first text a dictionary holds
     * is shown in the viewer; a text none holds leaves the search screen as it is.
     */
    @Test public void recognizedWordIsShown() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, Host.installMainPack(SERVER.url())).setup().get();
        // btVoice is the search screen's mic; waiting for it means the main screen is built.
        settle(() -> activity.findViewById(R.id.btVoice) != null);

        activity.findViewById(R.id.btVoice).performClick();
        // The viewer must show "go", so the first text, "goes", is passed over in favour of the
        // next one.
        answer(activity, "goes", "go");
        assertEquals("go", viewer(activity, "go"));

        // voice_btn here is the mic of the viewer opened for "go".
        activity.findViewById(R.id.voice_btn).performClick();
        answer(activity, "dog");
        assertEquals("dog", viewer(activity, "dog"));

        shadowOf((ListView) activity.findViewById(R.id.list_slidermenu)).performItemClick(MainActivity.POS_MAIN);
        // Waiting for both the mic and the history list makes sure the voice_btn clicked next is
        // home's, not the viewer's.
        settle(() -> activity.findViewById(R.id.voice_btn) != null && activity.findViewById(R.id.list_history) != null);
        activity.findViewById(R.id.voice_btn).performClick();
        answer(activity, "zzzq");
        // the search box is disabled while the recognized texts are looked up
        assertNotNull(activity.findViewById(R.id.edtSearch));
        settle(() -> activity.findViewById(R.id.edtSearch).isEnabled());
        // No word view means no viewer opened for the unknown text.
        assertNull(activity.findViewById(R.id.word));
    }

    /** Answers the one recognizer started with these texts, best first. */
    private static void answer(MainActivity activity, String... texts) throws InterruptedException {
        List<ShadowActivity.IntentForResult> requests = new ArrayList<>();
        settle(() -> {
            // Each poll drains every activity started for a result and keeps only the speech
            // requests; other requests are dropped.
            for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                if (RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(next.intent.getAction())) {
                    requests.add(next);
                }
            }
            return !requests.isEmpty();
        });
        // Exactly one speech request per mic tap; a second one would mean a duplicate start.
        assertEquals(1, requests.size());
        assertEquals(activity.getString(R.string.application_name), requests.get(0).intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        // Sends the result back for the request's intent, so the activity gets it with that
        // request's code; the order of texts is the recognizer's ranking.
        shadowOf(activity).receiveResult(requests.get(0).intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(texts))));
    }

    /**
     * Waits for the viewer to show the word and returns the shown text, so the caller's
     * assertEquals reports what was shown.
     */
    private static String viewer(MainActivity activity, String word) throws InterruptedException {
        settle(() -> activity.findViewById(R.id.word) != null
                && word.equals(((TextView) activity.findViewById(R.id.word)).getText().toString()));
        return ((TextView) activity.findViewById(R.id.word)).getText().toString();
    }

    /**
     * Up to 100 rounds of a 50 ms real sleep and a main-looper idle, about 5 s. It does not fail
     * on timeout; the following assertion does.
     */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

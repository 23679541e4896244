/*
 * Launches the app from its launcher and drives it to the first place a user would stop, then
 * records what is shown there. start() prepares the host, optionally delivers the main pack and
 * cuts the network, launches, and waits on reached() for a dialog or the laid-out main fragment.
 * If that dialog is the download prompt, it is accepted and the wait repeats; once on the main
 * screen, settle() lets tasks run and lookUp() may search a word. report() then writes the text
 * and image outputs into WORK, and Host.keep(STATE) runs last, after everything this start wrote.
 */
package com.quadeno.dict.host;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quadeno.dict.StubServer;
import com.quadeno.dict.app.MainActivity;
import com.quadeno.dict.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (./start): the app from its launcher under Robolectric, on the stand-in
 * server, with the app's files kept in target/start/state between starts. System properties:
 * start.word (a word to type and look up), start.say (a word said to the mic), start.pack=false
 * (Play delivers no main pack), start.offline=true (no network). Prints the activity, screen and
 * texts it reached to target/start/screen.txt and draws them to target/start/screen.png. Its name
 * keeps it out of a plain mvn test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.class)
public class Start {
    static final File WORK = new File("target/start");
    static final File STATE = new File(WORK, "state");

    @ClassRule public static final StubServer SERVER = new StubServer();

    @Test public void start() throws Exception {
        WORK.mkdirs();
        Host host = new Host();
        Host.grant("user@example.com");
        // Only the exact value "false" skips delivery, so an unset property still delivers the
        // main pack.
        if (!"false".equals(System.getProperty("start.pack"))) {
            Host.deliverMainPack(SERVER.url());
        }
        // Boolean.getBoolean is true only when the property's value is "true", ignoring case; any
        // other value leaves the network as it is.
        if (Boolean.getBoolean("start.offline")) {
            Host.network(false, false);
        }
        File ev = RuntimeEnvironment.getApplication().getDatabasePath("vngev_e.db");
        File ve = RuntimeEnvironment.getApplication().getDatabasePath("vngve_e.db");
        // Taken before launch, so a change afterwards means the app rewrote the database; for an
        // absent file this is 0, which any created file differs from.
        long kept = ev.lastModified();
        Activity splash = host.launch();
        // reached() yields null until a dialog or a laid-out main fragment exists.
        Object reached = host.until(() -> reached(host));
        // Only the download prompt is answered; any other dialog stays as the place reached and is
        // reported as it is.
        if (reached instanceof Dialog && asks((Dialog) reached, splash.getString(R.string.message_accept_download))) {
            // the user agrees to download the dictionaries
            ((Dialog) reached).findViewById(R.id.btnOk).performClick();
            // Accepting leads on to another dialog or to the main screen, so the wait starts over.
            reached = host.until(() -> reached(host));
        }
        // A dialog still waiting for the user gets no lookup; only the main screen does.
        if (reached instanceof Fragment) {
            settle(host);
            String word = System.getProperty("start.word", ""), said = System.getProperty("start.say", "");
            // When both are set, lookUp uses start.say and ignores start.word.
            if (!word.isEmpty() || !said.isEmpty()) {
                lookUp(host, word, said);
                settle(host);
            }
        }
        // The size suffix binds to the inner choice only, so "none" is printed without sizes.
        String databases = !ev.exists() ? "none" : (kept == ev.lastModified() ? "kept from the last start" : "unpacked from the main pack")
                + ": vngev_e.db " + ev.length() + " bytes, vngve_e.db " + ve.length() + " bytes";
        report(host.top(), host.dialog(), databases);
        Host.keep(STATE);
    }

    private static boolean asks(Dialog dialog, String text) {
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString().equals(text);
    }

    /** The main screen, or a dialog that waits for the user. */
    private static Object reached(Host host) {
        // A showing dialog wins over the main screen, since it blocks the user.
        return host.dialog() != null ? host.dialog() : mainScreen(host);
    }

    /** Lets the main screen's tasks finish. */
    private static void settle(Host host) throws Exception {
        // A fixed count of looper steps, not a condition, so unfinished longer work is simply
        // reported as it stands.
        for (int i = 0; i < 50; i++) {
            host.step();
        }
    }

    /** The main screen's fragment, once MainActivity is on top and shows one. */
    private static Fragment mainScreen(Host host) {
        if (!(host.top() instanceof MainActivity)) {
            return null;
        }
        for (Fragment f : ((MainActivity) host.top()).getSupportFragmentManager().getFragments()) {
            // Width above zero means the view has been laid out; a fragment can be visible before
            // it has a size.
            if (f.isVisible() && f.getView() != null && f.getView().getWidth() > 0) {
                return f;
            }
        }
        return null;
    }

    /** Types the word into the search box and presses the search key, or says it to the mic. */
    private static void lookUp(Host host, String word, String said) throws Exception {
        Activity main = host.top();
        // The search box is only in the layout after the search button opens it.
        if (main.findViewById(R.id.edtSearch) == null) {
            main.findViewById(R.id.fabSearch).performClick();
        }
        EditText search = host.until(() -> main.findViewById(R.id.edtSearch));
        if (said.isEmpty()) {
            search.setText(word);
            // Text-change work runs before the search key, so the search sees the typed word.
            settle(host);
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        } else {
            main.findViewById(R.id.btVoice).performClick();
            Host.answerRecognizer(main, said);
        }
    }

    private static void report(Activity activity, Dialog dialog, String databases) throws Exception {
        StringBuilder out = new StringBuilder("Databases: ").append(databases).append('\n');
        out.append("Activity: ").append(activity.getClass().getSimpleName()).append('\n');
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f.isVisible()) {
                    out.append("Screen: ").append(f.getClass().getSimpleName()).append('\n');
                }
            }
        }
        View decor = activity.getWindow().getDecorView();
        out.append("Texts: ").append(String.join(" | ", texts(decor, new ArrayList<>()))).append('\n');
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        decor.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            out.append("Dialog: ").append(String.join(" | ", texts(window, new ArrayList<>()))).append('\n');
            // Alpha 0x99 black dims the activity behind the dialog, as a dialog's dim would.
            canvas.drawColor(0x99000000);
            // Centres the dialog on the shot: at 360dp on xhdpi the shot is 720px wide, so a 600px
            // dialog is shifted by (720 − 600) / 2 = 60px.
            canvas.translate((shot.getWidth() - window.getWidth()) / 2f, (shot.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File png = new File(WORK, "screen.png");
        try (OutputStream file = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        out.append("Screenshot: ").append(png.getPath()).append('\n');
        Files.write(new File(WORK, "screen.txt").toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
        System.out.print(out);
    }

    /**
     * Walks the tree depth-first into the one shared list, skipping hidden subtrees; typed text is
     * included because an EditText is a TextView.
     */
    private static List<String> texts(View view, List<String> texts) {
        if (!view.isShown()) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }
}

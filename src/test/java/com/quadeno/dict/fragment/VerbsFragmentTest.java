/*
 * Drives MainActivity, started with the intent that Host.installMainPack returns after the main
 * pack is unpacked, to the irregular-verbs screen through the drawer. The test checks the full
 * table of 126 rows, then a typed prefix that narrows it to two rows. Opening "break" shows its
 * entry in the viewer. After going back, "swim" is opened and a not-found toast is expected.
 * settle polls the main looper and row renders one adapter row into its three verb forms.
 */
package com.quadeno.dict.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VerbsFragmentTest {
    @ClassRule public static final StubServer SERVER = new StubServer();

    /**
     * Drawer "Irregular verbs": the whole table, filtered by the typed prefix; a verb opens its entry, and a verb
     * no dictionary holds is reported.
     */
    @Test public void verbsAreFilteredAndOpened() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, Host.installMainPack(SERVER.url())).setup().get();
        // The search box appearing marks the main screen as ready for the drawer click.
        settle(() -> activity.findViewById(R.id.edtSearch) != null);
        // Clicks the drawer list item at MainActivity.POS_IRREGULAR_VERBS, as a user tap would.
        shadowOf((ListView) activity.findViewById(R.id.list_slidermenu)).performItemClick(MainActivity.POS_IRREGULAR_VERBS);
        settle(() -> activity.findViewById(R.id.filter) != null);
        ListView list = activity.findViewById(R.id.list_words);
        assertEquals(Arrays.asList("arise", "arose", "arisen"), row(list, 0));
        assertEquals(126, list.getCount());

        EditText filter = activity.findViewById(R.id.filter);
        filter.setText("bre");
        // The count is checked straight after setText with no looper run, so the filter has to
        // apply during the text change itself.
        assertEquals(2, list.getCount());
        assertEquals(Arrays.asList("break", "broke", "broken"), row(list, 0));
        assertEquals(Arrays.asList("breed", "bred", "bred"), row(list, 1));
        shadowOf(list).performItemClick(0);
        settle(() -> activity.findViewById(R.id.word) != null);
        assertEquals("break", ((TextView) activity.findViewById(R.id.word)).getText().toString());

        // Going back rebuilds the verbs screen, so the filter and list are looked up again; the
        // old references may belong to views no longer shown.
        activity.onBackPressed();
        settle(() -> activity.findViewById(R.id.filter) != null);
        filter = activity.findViewById(R.id.filter);
        filter.setText("swim");
        list = activity.findViewById(R.id.list_words);
        assertEquals(Arrays.asList("swim", "swam", "swum"), row(list, 0));
        // Clears earlier toasts, so the wait below sees only a toast raised by this click.
        ShadowToast.reset();
        shadowOf(list).performItemClick(0);
        settle(() -> ShadowToast.getLatestToast() != null);
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(androidx.media.R.id.text);
        assertEquals(activity.getString(R.string.not_found_irr_word), toast.getText().toString());
    }

    /**
     * Renders a fresh row for the position through the adapter with no convertView and reads the
     * infinitive, simple past and past participle, in that order; for example, position 0 after
     * filtering by "bre" gives break, broke, broken.
     */
    private static List<String> row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        List<String> forms = new ArrayList<>();
        for (int id : new int[]{R.id.infinitive, R.id.simple_past, R.id.past_participle}) {
            forms.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return forms;
    }

    /**
     * Up to 100 rounds of a 50 ms real sleep followed by running the due main-looper tasks, about
     * 5 s in all. It returns quietly on timeout, so the caller's next assertion reports the
     * failure.
     */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

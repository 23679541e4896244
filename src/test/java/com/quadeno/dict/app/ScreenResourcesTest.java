/*
 * Opens the update offer, the list-setting chooser and a long table of layouts under Robolectric,
 * and checks the views the app's code reaches into. openUpdateOffer starts UpdateDialogActivity
 * with a package name, a message and a forceUpdate flag, checks the dialog it shows, and hands
 * back the activity's controller through a one-element array so a test can later see whether the
 * activity is finishing. The layout test walks a table whose rows each hold a layout followed by
 * pairs of id and expected class, inflating every layout with the app theme. A few layouts whose
 * roots or layout params matter are checked after that loop.
 */
package com.quadeno.dict.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.quadeno.dict.checkupdateapp.UpdateDialogActivity;
import com.quadeno.dict.view.CustomDialogListPreference;
import com.quadeno.dict.view.WordContentListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScreenResourcesTest {
    /**
     * Unthemed application context, used for strings, resource names and the update intent; the
     * layout test wraps it in AppTheme before inflating.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * The method returns the dialog, so the controller comes back through out, which callers pass
     * as a fresh one-element array. forceUpdate is sent as an int: the tests below pass 0 for an
     * offer with Skip and 1 for a forced one.
     */
    private Dialog openUpdateOffer(int forceUpdate, ActivityController<?>[] out) {
        Intent intent = new Intent(ctx, UpdateDialogActivity.class)
                .putExtra("packageName", "com.quadeno.dict.app")
                .putExtra("message", "Version 26 is out")
                .putExtra("forceUpdate", forceUpdate);
        // setup() takes the activity to resumed, and the dialog must already be showing by then,
        // so the latest dialog Robolectric recorded is the one this activity opened.
        out[0] = Robolectric.buildActivity(UpdateDialogActivity.class, intent).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message extra appears verbatim in R.id.message, and the positive button reads the
        // update string whatever forceUpdate is.
        assertEquals("Version 26 is out", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertEquals(ctx.getString(R.string.update), ((Button) dialog.findViewById(R.id.btnOk)).getText().toString());
        // The button row stays visible in both modes; only btnCancel changes with forceUpdate.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.linearButton).getVisibility());
        return dialog;
    }

    /** The update offer (custom_dialog): Skip closes the dialog and the screen behind it. */
    @Test public void updateOfferCanBeSkipped() {
        // Holder that openUpdateOffer fills with the activity's controller.
        ActivityController<?>[] c = new ActivityController<?>[1];
        Dialog dialog = openUpdateOffer(0, c);
        Button skip = dialog.findViewById(R.id.btnCancel);
        assertEquals(ctx.getString(R.string.skip), skip.getText().toString());
        // The dialog must close at once on the click, but finishing is checked only after the main
        // looper idles, so the finish may be posted rather than immediate.
        skip.performClick();
        assertFalse(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c[0].get().isFinishing());
    }

    @Test public void forcedUpdateOfferHasNoSkip() {
        Dialog dialog = openUpdateOffer(1, new ActivityController<?>[1]);
        // With forceUpdate 1, btnCancel is GONE and only the update button is left in the row that
        // openUpdateOffer found visible.
        assertEquals(View.GONE, dialog.findViewById(R.id.btnCancel).getVisibility());
    }

    /** The chooser of a list setting (list_preference_dialog with radio_button rows) checks the current value. */
    @Test public void listSettingChooserChecksCurrentEntry() {
        // A set-up AppCompatActivity supplies the themed activity context that the dialog is built
        // on, instead of the bare application context.
        Context themed = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        // The chooser is built from the text_sizes array with index 2 as the current value; the
        // list must then show four entries with position 2 checked.
        CustomDialogListPreference dialog = new CustomDialogListPreference(themed,
                ctx.getResources().getStringArray(R.array.text_sizes), 2);
        dialog.show();
        ListView list = dialog.findViewById(android.R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(2, list.getCheckedItemPosition());
    }

    /** Part-1 layouts whose classes all exist yet: each id the code looks up has the type it is cast to. */
    @Test public void layoutsHoldTheViewsTheirCodeCasts() {
        // Each row reads {layout, id1, class1, id2, class2, ...}: element 0 is the layout, and
        // from index 1 on ids and classes alternate, so every row has odd length. For example, the
        // about row expects version_name_about to be a TextView and back_to_previous an ImageView.
        Object[][] expect = {
            {R.layout.about, R.id.version_name_about, TextView.class, R.id.back_to_previous, ImageView.class},
            {R.layout.activity_new_backup, R.id.btn_backup, Button.class, R.id.check_upload_cloud, CheckBox.class,
                R.id.check_upload_local, CheckBox.class, R.id.check_choose_backup_recent, CheckBox.class,
                R.id.check_choose_backup_favor, CheckBox.class, R.id.v_choose_backup_favor_word, View.class,
                R.id.v_choose_backup_recent_word, View.class, R.id.v_upload_cloud, View.class},
            {R.layout.activity_translate, R.id.frame, View.class, R.id.back_to_previous, ImageView.class},
            {R.layout.content_dialog_download_expansion, R.id.progressbar, ProgressBar.class, R.id.textLeft, TextView.class,
                R.id.textRight, TextView.class, R.id.message, TextView.class, R.id.exit_btn, Button.class},
            {R.layout.content_frame, R.id.viewRoot, DrawerLayout.class, R.id.list_slidermenu, ListView.class,
                R.id.content_frame, View.class, R.id.viewSearch, View.class, R.id.fabSearch, ImageButton.class},
            {R.layout.custom_progress_dialog, R.id.title, TextView.class, R.id.message, TextView.class},
            {R.layout.custom_progress_percent_dialog, R.id.title, TextView.class, R.id.message, TextView.class,
                R.id.textLeft, TextView.class, R.id.textRight, TextView.class, R.id.progressbar, ProgressBar.class},
            {R.layout.custom_dialog, R.id.scrollContent, ScrollView.class, R.id.linearContent, LinearLayout.class},
            {R.layout.custom_toast, R.id.text, TextView.class},
            {R.layout.fragment_content, R.id.list_word_part, WordContentListView.class},
            {R.layout.fragment_intro, R.id.intro_image, ImageView.class},
            {R.layout.fragment_list_word_of_day, R.id.lvWords, ListView.class, R.id.progressBar1, ProgressBar.class,
                R.id.flLoadingView, View.class, R.id.tvEmpty, View.class, R.id.imgDeleteAll, View.class},
            {R.layout.fragment_recents, R.id.list_words, ListView.class, R.id.imgDeleteAll, ImageView.class,
                R.id.empty, View.class, R.id.open_left_menu, ImageView.class},
            {R.layout.fragment_search, R.id.viewSelectDict, RelativeLayout.class, R.id.btnChangeDict, TextView.class,
                R.id.btChangeDict, ImageView.class, R.id.edtSearch, EditText.class, R.id.list_words, ListView.class,
                R.id.llSpelling, LinearLayout.class, R.id.rlTranslate, View.class, R.id.btTranslate, View.class,
                R.id.tvEmpty, TextView.class, R.id.tvTranslateResult, TextView.class, R.id.llRecent, View.class,
                R.id.tvRecentTitle, View.class, R.id.lvRecents, ListView.class, R.id.btVoice, View.class,
                R.id.btClearText, View.class, R.id.tool_tip_view_holder, android.widget.FrameLayout.class},
            {R.layout.fragment_store, R.id.lvDicts, ExpandableListView.class, R.id.view_no_connection, LinearLayout.class,
                R.id.tryagain, Button.class, R.id.store_iv_icon, ImageView.class, R.id.store_tv1, TextView.class,
                R.id.store_tv2, TextView.class, R.id.flLoadingView, View.class},
            {R.layout.fragment_translate, R.id.txt_result, TextView.class, R.id.edit_content, EditText.class,
                R.id.language_layout, LinearLayout.class, R.id.rootView, View.class, R.id.swap_btn, ImageView.class,
                R.id.btnTranslate, TextView.class, R.id.imageClean, ImageView.class, R.id.spinner_src, Spinner.class,
                R.id.spinner_dest, Spinner.class},
            {R.layout.fragment_verbs, R.id.list_words, ListView.class, R.id.filter, EditText.class},
            {R.layout.fragment_wordviewer, android.R.id.tabhost, TabHost.class, R.id.layout_tabs, LinearLayout.class,
                R.id.scrollTab, android.widget.HorizontalScrollView.class, R.id.viewpager, androidx.viewpager.widget.ViewPager.class,
                R.id.shadow, ImageView.class, R.id.checkFavorite, ImageView.class, R.id.word, TextView.class,
                R.id.phonetic_uk, TextView.class, R.id.phonetic_us, TextView.class, R.id.speak_us_btn, TextView.class,
                R.id.speak_uk_btn, TextView.class, R.id.editSearchMain, View.class, R.id.voice_btn, View.class,
                R.id.viewHeader, View.class, R.id.above_shadow, View.class, R.id.speak_layout, View.class,
                R.id.progressBarLoadingTab, View.class},
            {R.layout.guide_menu, R.id.store_guild, LinearLayout.class, R.id.ll_guide, RelativeLayout.class},
            {R.layout.guide_recent, R.id.btn_skip, TextView.class},
            {R.layout.left_menu, android.R.id.list, ListView.class},
            {R.layout.check_preference, R.id.Item, LinearLayout.class, R.id.title, TextView.class, R.id.sum, TextView.class,
                R.id.check, CheckBox.class},
            {R.layout.list_preference, R.id.title, TextView.class, R.id.sum, TextView.class},
            {R.layout.preference, R.id.title, TextView.class, R.id.sum, TextView.class},
            {R.layout.preferencecategory, R.id.title, TextView.class},
            {R.layout.preferencecategory_transparent, R.id.title, TextView.class},
            {R.layout.layout_spinner, R.id.lvSpinner, ListView.class},
        };
        // Layouts are inflated through AppTheme so that theme attributes they reference resolve as
        // they do in the app.
        Context themed = new ContextThemeWrapper(ctx, R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(themed);
        for (Object[] e : expect) {
            // A null parent is enough here, because only ids and classes are checked, not the
            // roots' layout params.
            View root = inflater.inflate((Integer) e[0], null);
            // Steps by two from index 1, reading the id at i and its expected class at i + 1.
            for (int i = 1; i < e.length; i += 2) {
                View v = root.findViewById((Integer) e[i]);
                // The failure message is layout/id, e.g. about/version_name_about, so a failing
                // entry names both the layout and the view.
                String where = ctx.getResources().getResourceEntryName((Integer) e[0]) + "/"
                        + ctx.getResources().getResourceEntryName((Integer) e[i]);
                // isInstance is false for a null lookup, so a missing id fails the same way as a
                // wrong class.
                assertTrue(where, ((Class<?>) e[i + 1]).isInstance(v));
            }
        }
        // menu_item: item_title and item sit in parents that give margins
        View row = inflater.inflate(R.layout.menu_item, new ListView(themed), false);
        // A child's layout params are made by its parent, so an instance of MarginLayoutParams
        // shows that the enclosing layout supports margins.
        assertTrue(row.findViewById(R.id.item_title).getLayoutParams() instanceof android.view.ViewGroup.MarginLayoutParams);
        assertTrue(row.findViewById(R.id.item).getLayoutParams() instanceof android.view.ViewGroup.MarginLayoutParams);
        // These two navigation rows and radio_button are single views, so the inflated root itself
        // is checked.
        assertTrue(inflater.inflate(R.layout.item_list_navigation, null) instanceof TextView);
        assertTrue(inflater.inflate(R.layout.item_list_navigation_right, null) instanceof TextView);
        assertTrue(inflater.inflate(R.layout.radio_button, null) instanceof CheckedTextView);
    }
}

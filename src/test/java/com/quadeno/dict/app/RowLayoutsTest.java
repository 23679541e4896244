/*
 * Inflates the app's list-row, popup-menu and quick-search layouts under Robolectric and checks
 * that each view id the app's code looks up is present and is an instance of the class that code
 * expects. Every test goes through inflate, which builds a layout against a throwaway FrameLayout
 * parent, and assertViews, which fails with the id's resource entry name so the report names the
 * broken id. The quick-search test also drives the TabHost through setup and a tab switch, because
 * setup() throws when the framework tab ids are missing.
 */
package com.quadeno.dict.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The row, popup and quick-search layouts hold the views their code looks up, of the types it
 * casts them to, where the code expects them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RowLayoutsTest {
    /**
     * Application context from Robolectric, shared by every inflation here and by the placeholder
     * views built for the tab contents.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * A parent with attachToRoot false lets the root's layout_ attributes resolve as FrameLayout
     * params, while the call still returns the layout's own root rather than the parent.
     */
    private View inflate(int layout) {
        return LayoutInflater.from(ctx).inflate(layout, new FrameLayout(ctx), false);
    }

    /**
     * Class.isInstance is false for null, so a missing id and a view of the wrong class fail
     * alike; the message is the id's entry name, e.g. tvName.
     */
    private static void assertViews(View root, Class<?> type, int... ids) {
        for (int id : ids) {
            assertTrue(root.getResources().getResourceEntryName(id), type.isInstance(root.findViewById(id)));
        }
    }

    /** The store adapters read the row's holder from the tag of ivFuntion's parent, and hand llpopup to PopupWindow.setContentView. */
    @Test public void storeRowAndItsMenuFitTheAdapters() {
        View row = inflate(R.layout.item_dict_store);
        // The holder is read from the tag of ivFuntion's parent, so ivFuntion must be a direct
        // child of the row root rather than sit inside a nested layout.
        assertSame(row, row.findViewById(R.id.ivFuntion).getParent());
        assertViews(row, ImageView.class, R.id.ivFuntion);
        assertViews(row, RelativeLayout.class, R.id.llEE);
        assertViews(row, TextView.class, R.id.tvName, R.id.tvLanguage, R.id.tvWords, R.id.tvDictId);

        View menu = inflate(R.layout.layout_popup);
        // The popup's root itself must carry llpopup, because that root is what goes to
        // setContentView.
        assertEquals(R.id.llpopup, menu.getId());
        assertTrue(menu instanceof LinearLayout);
        assertViews(menu, TextView.class, R.id.popup_status, R.id.popup_update, R.id.popup_remove);
        // only the online search list shows the update entry, and the local list never hides it
        assertEquals(View.GONE, menu.findViewById(R.id.popup_update).getVisibility());
    }

    /** QuickSearchWindow calls TabHost.setup(), which needs the framework's tabs and tabcontent. */
    @Test public void quickSearchBodyHoldsAWorkingTabHost() {
        // attachToRoot is true here, so ll is the FrameLayout parent; findViewById still searches
        // the inflated tree beneath it.
        View ll = LayoutInflater.from(ctx).inflate(R.layout.quick_search, new FrameLayout(ctx), true);
        TabHost tabHost = ll.findViewById(android.R.id.tabhost);
        // setup() looks for android.R.id.tabs and android.R.id.tabcontent inside the TabHost and
        // throws if either is missing.
        tabHost.setup();
        // Tab contents are empty Views from a factory, since only the tab mechanics are under
        // test.
        tabHost.addTab(tabHost.newTabSpec("EV").setIndicator("EV").setContent(tag -> new View(ctx)));
        tabHost.addTab(tabHost.newTabSpec("EE").setIndicator("EE").setContent(tag -> new View(ctx)));
        // Switching to index 1, the second of the two tabs, shows both tabs were added and
        // tabcontent can host their views.
        tabHost.setCurrentTab(1);
        assertEquals(1, tabHost.getCurrentTab());

        assertViews(ll, HorizontalScrollView.class, R.id.scrollTab);
        assertViews(ll, ViewPager.class, R.id.viewpager);
        assertViews(ll, LinearLayout.class, R.id.linear_content, R.id.speak_layout, R.id.layout_tabs);
        assertViews(ll, TextView.class, R.id.word, R.id.phonetic_uk, R.id.phonetic_us, R.id.speak_us_btn, R.id.speak_uk_btn);
        assertViews(ll, ImageView.class, R.id.checkFavorite);
        // Checking against View only proves these ids exist, because View.isInstance accepts any
        // widget.
        assertViews(ll, View.class, R.id.viewHeader, R.id.progressBarLoadingTab, R.id.above_shadow);
    }

    /** Each list row and dialog body holds the views its adapter or dialog casts. */
    @Test public void rowsHoldTheViewsTheirCodeCasts() {
        assertViews(inflate(R.layout.list_item), TextView.class,
                R.id.word_text, R.id.phonetic_text, R.id.short_content_text, R.id.dict_id_text);
        assertViews(inflate(R.layout.list_item_search_result), TextView.class,
                R.id.word_text, R.id.phonetic_text, R.id.short_content_text);
        assertViews(inflate(R.layout.list_verbs_item), TextView.class,
                R.id.infinitive, R.id.simple_past, R.id.past_participle);
        assertViews(inflate(R.layout.item_backup), TextView.class,
                R.id.text_backup_time, R.id.text_backup_label, R.id.text_backup_favor, R.id.text_backup_recent);
        View restore = inflate(R.layout.dialog_restore_backup);
        assertViews(restore, TextView.class, R.id.text_backup_time, R.id.text_backup_device);
        assertViews(restore, CheckBox.class, R.id.check_clear_current_data);
        assertViews(restore, View.class, R.id.v_clear_current_data);
        assertViews(inflate(R.layout.bk_restore_cloud_footer), View.class, R.id.btn_cloud_sign_out);
        // ShortWordListAdapter reads item_text and PopupListAdapter reads description
        assertViews(inflate(R.layout.simple_dropdown_list_item), TextView.class, R.id.item_text, R.id.description);
        assertViews(inflate(R.layout.example_item), TextView.class, R.id.example_txt);
        assertViews(inflate(R.layout.phonetic_item), TextView.class, R.id.phonetic);
        assertViews(inflate(R.layout.structure_item), TextView.class, R.id.structure_name);
        assertViews(inflate(R.layout.summary_item), TextView.class, R.id.word_class_summary);
        assertViews(inflate(R.layout.word_class_item), TextView.class, R.id.word_class_name);
        assertViews(inflate(R.layout.spelling_item), TextView.class, R.id.spelling_txt);
        // This layout's root must itself be an ImageView, so the inflated root is checked rather
        // than a child id.
        assertTrue(inflate(R.layout.bubble_trash_layout) instanceof ImageView);
    }
}

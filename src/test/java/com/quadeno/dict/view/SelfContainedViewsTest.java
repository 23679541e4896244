/*
 * Exercises views and one helper without the app's screens, each hosted in a bare Robolectric
 * Activity that setUp builds. show sets a view as the content and advances the main looper so that
 * layout and posted work finish before assertions. The SwipeDismissList test drives synthetic
 * touch sequences and records each callback into the shared calls list. The PagerSlidingTabStrip,
 * ToolTipView and DownloadManagerResolver tests each build their own layout and check what a user
 * would see after a tap.
 */
package com.quadeno.dict.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quadeno.dict.app.R;
import com.quadeno.dict.service.DownloadManagerResolver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SelfContainedViewsTest {
    private Activity activity;

    @Before public void setUp() {
        // setup() takes the activity through create, start and resume, so content set on it is
        // attached and laid out.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void show(View content) {
        activity.setContentView(content);
        // 100 ms of looper time lets layout passes and anything posted to the main thread run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    // ---- SwipeDismissList: RecentsFragment's swipe to delete with undo

    private final List<String> calls = new ArrayList<>();
    /**
     * list and adapter are assigned by swipeList and read by swipeFirstRow and the test, so
     * swipeList must run first.
     */
    private ListView list;
    private ArrayAdapter<String> adapter;

    /**
     * Shows three words and wires a dismiss callback that removes the row's word from the adapter
     * at once and returns an Undoable: undo puts the word back at the same position, discard only
     * records the call. A swipe need not follow a touch, the undo popup hides after 3000 ms, and
     * only START swipes dismiss.
     */
    private SwipeDismissList swipeList() {
        list = new ListView(activity);
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                new ArrayList<>(Arrays.asList("go", "get", "take")));
        list.setAdapter(adapter);
        show(list);
        SwipeDismissList swipe = new SwipeDismissList(list, (listView, position) -> {
            final String word = adapter.getItem(position);
            adapter.remove(word);
            calls.add("dismiss " + word);
            return new SwipeDismissList.Undoable() {
                @Override public String getTitle() { return "Deleted " + word; }
                @Override public void undo() { adapter.insert(word, position); calls.add("undo " + word); }
                @Override public void discard() { calls.add("discard " + word); }
            };
        });
        swipe.setRequireTouchBeforeDismiss(false);
        swipe.setAutoHideDelay(3000);
        swipe.setSwipeDirection(SwipeDismissList.SwipeDirection.START);
        return swipe;
    }

    /**
     * Sends a down at the first row's centre, five evenly spaced moves 10 ms apart and an up,
     * ending at the centre plus the given fraction of the row width; for a 1000 px row and -0.6
     * the finger goes from x=500 to x=-100. Then 500 ms of looper time lets the dismiss animation
     * end.
     */
    private void swipeFirstRow(float byFractionOfWidth) {
        View row = list.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f, x = row.getWidth() / 2f;
        float to = x + byFractionOfWidth * row.getWidth();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + (to - x) * i / 5, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test public void swipedRowIsDiscardedAfterTheDelayOrUndoneOnTap() {
        swipeList();
        assertTrue(list.getChildCount() > 0);

        // towards the end is not the allowed direction: nothing happens
        swipeFirstRow(0.6f);
        assertEquals(Arrays.asList(), calls);

        swipeFirstRow(-0.6f);
        // The first row is "go"; after the callback the adapter starts with "get".
        assertEquals(Arrays.asList("dismiss go"), calls);
        // The undo popup is the latest PopupWindow the application has shown; its title is the
        // Undoable's getTitle.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("Deleted go", ((TextView) popup.getContentView().findViewById(R.id.undo_popup_title)).getText().toString());
        // Advancing by the 3000 ms auto-hide delay calls discard and hides the popup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(Arrays.asList("dismiss go", "discard go"), calls);
        assertFalse(popup.isShowing());

        calls.clear();
        swipeFirstRow(-0.6f);
        // The popup reference from the first dismiss is used again, so this relies on the list
        // showing the same popup; tapping undo before the delay ends gives undo, and the later
        // idle shows that no discard follows.
        popup.getContentView().findViewById(R.id.undo_popup_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(Arrays.asList("dismiss get", "undo get"), calls);
        // undo put "get" back at position 0, where it was.
        assertEquals("get", adapter.getItem(0));
        assertFalse(popup.isShowing());
    }

    // ---- PagerSlidingTabStrip: BackupActivity's local / cloud tabs

    @Test public void tabTapSelectsItsPage() {
        // Tabs above a pager in a vertical layout with fixed heights, so both are measured and
        // laid out.
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        PagerSlidingTabStrip tabs = new PagerSlidingTabStrip(activity, null);
        ViewPager pager = new ViewPager(activity);
        pager.setId(View.generateViewId());
        root.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
        final TextView[] pages = {new TextView(activity), new TextView(activity)};
        // Two page views titled Local and Cloud; instantiateItem adds the view and returns it as
        // its own key, matched by identity in isViewFromObject.
        pager.setAdapter(new PagerAdapter() {
            @Override public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages[position]);
                return pages[position];
            }
            @Override public CharSequence getPageTitle(int position) { return position == 0 ? "Local" : "Cloud"; }
            @Override public int getCount() { return 2; }
            @Override public boolean isViewFromObject(View view, Object object) { return view == object; }
        });
        // Inactive tabs use this translucent white; the active tab is expected in opaque white.
        tabs.setDeactivateTextColor(0x60FFFFFF);
        // Called after the pager has its adapter, whose page titles become the tab texts.
        tabs.setViewPager(pager);
        tabs.setTabSwitch(true);
        show(root);

        // The strip is the first child and holds the tab views in page order.
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        TextView local = (TextView) strip.getChildAt(0), cloud = (TextView) strip.getChildAt(1);
        assertEquals("Cloud", cloud.getText().toString());
        // Page 0 is current at start, so the Cloud tab shows the inactive colour.
        assertEquals(0x60FFFFFF, cloud.getCurrentTextColor());

        cloud.performClick();
        // Time for the pager's page change to settle before reading the current item.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(0xFFFFFFFF, cloud.getCurrentTextColor());
        assertEquals(0x60FFFFFF, local.getCurrentTextColor());
    }

    // ---- ToolTipView: the search screen's one-time hint

    @Test public void toolTipShowsBelowItsAnchorAndGoesOnTap() {
        // The anchor is 300 by 50 with a 20 px top margin, so its bottom edge is at 70; holder
        // fills root, so the same value holds in holder's coordinates.
        FrameLayout root = new FrameLayout(activity);
        View anchor = new View(activity);
        FrameLayout holder = new FrameLayout(activity);
        FrameLayout.LayoutParams anchorParams = new FrameLayout.LayoutParams(300, 50);
        anchorParams.topMargin = 20;
        root.addView(anchor, anchorParams);
        root.addView(holder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        show(root);

        // The bubble is added to holder and placed below the anchor because of Gravity.BOTTOM.
        ToolTipView toolTipView = new ToolTipView.Builder(activity).withAnchor(anchor).withParent(holder)
                .withToolTip(new ToolTip.Builder().withText("Type a word").withBackgroundColor(0xFF336699).build())
                .withGravity(Gravity.BOTTOM).build();
        final boolean[] clicked = {false};
        toolTipView.setOnToolTipClickedListener(v -> clicked[0] = true);
        toolTipView.show();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(1, holder.getChildCount());
        TextView bubble = (TextView) holder.getChildAt(0);
        assertEquals("Type a word", bubble.getText().toString());
        // The bubble's top plus its translation should equal the anchor's bottom, 20 + 50 = 70,
        // within half a pixel.
        assertEquals(70f, bubble.getTop() + bubble.getTranslationY(), 0.5f);

        // One tap both reports to the listener and removes the bubble from holder.
        bubble.performClick();
        assertTrue(clicked[0]);
        assertEquals(0, holder.getChildCount());
    }

    // ---- DownloadManagerResolver: the store's download when the system download manager is off

    @Test public void downloadManagerResolverOpensItsSettings() {
        // Under Robolectric's defaults resolve shows an alert dialog whose positive button should
        // open the application details settings of the platform downloads provider.
        DownloadManagerResolver.resolve(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets work posted by the click handler run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:com.android.providers.downloads", started.getDataString());
    }
}

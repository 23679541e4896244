/*
 * Robolectric tests of GuideActivity, started by MainActivity and on its own. The guide helper
 * drains the looper, checks the intent MainActivity started and builds the guide from it; buttons
 * are then clicked to see where they lead and that they finish the guide. Reopening the drawer
 * checks that a guide shows only once.
 */
package com.quadeno.dict.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.quadeno.dict.host.Host;
import com.quadeno.dict.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {
    /**
     * Started once for the class, so MainActivity has a server for its main pack.
     */
    @ClassRule public static final StubServer SERVER = new StubServer();

    /**
     * The first full opening of the drawer shows the menu guide, whose store link opens the store; the
     * next opening shows none. The first visit to the favourites shows the recent-words guide, which
     * Skip closes.
     */
    @Test public void guidesShowOnceAndGoOn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Host.installMainPack(SERVER.url())).setup().get();
        DrawerLayout drawer = main.findViewById(R.id.viewRoot);
        ListView menu = main.findViewById(R.id.list_slidermenu);
        shadowOf(Looper.getMainLooper()).idle();
        // Forgets the activities started during startup, so the next started one is what the
        // drawer opens.
        shadowOf(main).clearNextStartedActivities();

        // Opened without animation, so the drawer is fully open at once.
        drawer.openDrawer(menu, false);
        Activity guide = guide(main, GuideActivity.MENU_GUIDE);
        guide.findViewById(R.id.store_guild).performClick();
        Intent store = shadowOf(guide).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        assertTrue(store.getBooleanExtra("fromSelect", false));
        assertTrue(guide.isFinishing());
        drawer.closeDrawer(menu, false);
        // Closing and reopening must start no second menu guide.
        drawer.openDrawer(menu, false);
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf(menu).performItemClick(MainActivity.POS_FAVORITES);
        guide = guide(main, GuideActivity.RECENT_GUIDE);
        guide.findViewById(R.id.btn_skip).performClick();
        assertTrue(guide.isFinishing());
    }

    /** The intro guide pages through its four pictures, its indicator following; the home type has no guide. */
    @Test public void introPagesAndHomeTypeCloses() {
        Intent intro = new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class)
                .putExtra(GuideActivity.GUIDE_TYPE, GuideActivity.INTRO);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intro).setup().get();
        ViewPager pager = guide.findViewById(R.id.viewpager);
        // Four pages, with the first indicator selected before any move.
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(guide.findViewById(R.id.tab1).isSelected());
        // Index 2 without smooth scrolling moves the selection from tab1 to tab3, since the tabs
        // count from 1.
        pager.setCurrentItem(2, false);
        assertFalse(guide.findViewById(R.id.tab1).isSelected());
        assertTrue(guide.findViewById(R.id.tab3).isSelected());
        assertFalse(guide.isFinishing());

        Intent home = new Intent(intro).putExtra(GuideActivity.GUIDE_TYPE, GuideActivity.HOME_GUIDE);
        // A HOME_GUIDE intent finishes the activity already during setup.
        assertTrue(Robolectric.buildActivity(GuideActivity.class, home).setup().get().isFinishing());
    }

    /**
     * Drains the looper, checks that MainActivity's next started activity is a GuideActivity with
     * the wanted type (an absent extra reads as -1 and fails), then builds the guide from that
     * same intent.
     */
    private static Activity guide(MainActivity main, int type) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(type, started.getIntExtra(GuideActivity.GUIDE_TYPE, -1));
        return Robolectric.buildActivity(GuideActivity.class, started).setup().get();
    }
}

package com.quadeno.dict.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.quadeno.dict.host.Host;
import com.quadeno.dict.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {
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
        shadowOf(main).clearNextStartedActivities();

        drawer.openDrawer(menu, false);
        Activity guide = guide(main, GuideActivity.MENU_GUIDE);
        guide.findViewById(R.id.store_guild).performClick();
        Intent store = shadowOf(guide).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        assertTrue(store.getBooleanExtra("fromSelect", false));
        assertTrue(guide.isFinishing());
        drawer.closeDrawer(menu, false);
        drawer.openDrawer(menu, false);
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf(menu).performItemClick(MainActivity.POS_FAVORITES);
        guide = guide(main, GuideActivity.RECENT_GUIDE);
        guide.findViewById(R.id.btn_skip).performClick();
        assertTrue(guide.isFinishing());
    }

    private static Activity guide(MainActivity main, int type) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(type, started.getIntExtra(GuideActivity.GUIDE_TYPE, -1));
        return Robolectric.buildActivity(GuideActivity.class, started).setup().get();
    }
}

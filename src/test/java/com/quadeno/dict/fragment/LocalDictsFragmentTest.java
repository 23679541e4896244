/*
 * Registers four default dictionaries through ExtraDictDbManager, opens StoreActivity in edit
 * mode, and drags the second type-2 row by its handle onto the first. The saved ids of type 2 are
 * read first and reversed, so the final assertion holds only if the drag swapped their stored
 * order. groupOfType finds the group showing type 2 by its first child. The flat position of that
 * child then locates both rows on screen.
 */
package com.quadeno.dict.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

import com.quadeno.dict.app.R;
import com.quadeno.dict.app.StoreActivity;
import com.quadeno.dict.core.DictStoreItem;
import com.quadeno.dict.db.DictManager;
import com.quadeno.dict.db.ExtraDictDbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalDictsFragmentTest {

    /** Store, local tab, edit: dragging the second Eng-Eng row by its handle onto the first swaps their saved order. */
    @Test public void localTabReordersByDrag() {
        // the dictionaries SplashActivity registers when the Eng-Eng pair is installed
        ExtraDictDbManager.getInstance().insert(Arrays.asList(DictManager.getDefaultDictInfo(0),
                DictManager.getDefaultDictInfo(1), DictManager.getDefaultDictInfo(2), DictManager.getDefaultDictInfo(9)));
        // Reversing equals swapping the first two only when exactly two type-2 dictionaries are
        // stored, so the assertion also requires that count.
        List<Integer> ids = idsOfType(2);
        Collections.reverse(ids);
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        // Edit mode must be on before the drag, since the drag grabs the row's handle view.
        store.findViewById(R.id.dict_store_manage_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = store.findViewById(R.id.expandListManage);
        // The packed child position becomes a flat list position that counts group headers and
        // expanded children. setSelection scrolls that row to the top so it and the next row are
        // both laid out.
        int top = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupOfType(list, 2), 0));
        list.setSelection(top);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // getChildAt counts only visible children, so the first visible position is subtracted.
        // For example, a flat position of 5 with first visible 5 gives child 0 for the upper row
        // and child 1 for the lower.
        View upper = list.getChildAt(top - list.getFirstVisiblePosition());
        View lower = list.getChildAt(top + 1 - list.getFirstVisiblePosition());
        View handle = lower.findViewById(R.id.ivFuntion);
        // x is the handle's horizontal centre. The drag runs from the lower row's vertical centre
        // to the upper row's.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float from = lower.getTop() + lower.getHeight() / 2f, to = upper.getTop() + upper.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The down lands on the handle, followed by one move 50 ms later and the up at the target,
        // after which the looper is idled.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, to, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, to, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ids, idsOfType(2));
    }

    private static List<Integer> idsOfType(int type) {
        List<Integer> ids = new ArrayList<>();
        for (DictStoreItem item : ExtraDictDbManager.getInstance().getDictsByType(type)) {
            ids.add(item.getId());
        }
        return ids;
    }

    private static int groupOfType(ExpandableListView list, int type) {
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            // Only the first child of each group is checked, so a group is matched by the type of
            // its first dictionary.
            if (((DictStoreItem) list.getExpandableListAdapter().getChild(g, 0)).getType() == type) {
                return g;
            }
        }
        throw new AssertionError("no group of type " + type);
    }
}

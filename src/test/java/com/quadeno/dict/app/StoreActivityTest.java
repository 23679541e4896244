/*
 * Drives the dictionary store end to end on Robolectric, against one StubServer shared by the
 * class. openStore launches the app and opens the store from the drawer, and onlineTab switches
 * the pager to the catalogue. row finds a dictionary by id across all groups and forces a layout,
 * so that the dictionary's view can be clicked. The tests install the French dictionary (id 10)
 * and then check the free-space refusal, queueing, the local tab's menu and a word search on the
 * main screen. The pager is read through StoreActivity's static mViewPager, so each helper acts on
 * whichever store was opened last.
 */
package com.quadeno.dict.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadeno.dict.StubServer;
import com.quadeno.dict.core.DictStoreItem;
import com.quadeno.dict.core.WordContent;
import com.quadeno.dict.host.Host;
import com.quadeno.dict.service.DownloadDictService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 9, the dictionary store: drawer, StoreActivity, online and local tabs. */
@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {
    /**
     * One server for the whole class; each test passes its url to openStore, and the app fetches
     * the catalogue and dictionaries from it.
     */
    @ClassRule public static final StubServer SERVER = new StubServer();

    /**
     * The online tab lists the catalogue by type; the French one is downloaded, unpacked,
     * encrypted and registered; then the local tab lists it and the search finds its words.
     */
    @Test public void aStoreDictionaryIsDownloadedInstalledAndItsWordsFound() throws Exception {
        Host host = new Host();
        StoreActivity store = openStore(host, SERVER.url());
        ExpandableListView online = onlineTab(host);
        // The catalogue groups dictionaries by type in this order. Group 1, child 0 is kept as the
        // French item whose name and sizes the assertions below compare.
        assertEquals(List.of("Anh-Anh", "Pháp-Việt"), groups(online));
        DictStoreItem french = (DictStoreItem) online.getExpandableListAdapter().getChild(1, 0);
        // Tapping the row's llEE area asks for confirmation before anything is downloaded.
        row(online, 10).findViewById(R.id.llEE).performClick();
        Dialog confirm = host.until(host::dialog);
        confirm.findViewById(R.id.btnOk).performClick();
        assertEquals(store.getString(R.string.extracted_dict, french.getNameVE()), host.until(StoreActivityTest::toast));
        // The installed database file must be exactly the size the catalogue item gives as
        // getEncryptSize.
        assertEquals(french.getEncryptSize(), store.getDatabasePath(french.getDbFileName()).length());
        // An installed dictionary leaves the online list, and its group goes once it is empty, so
        // only Anh-Anh remains.
        host.until(() -> groups(online).equals(List.of("Anh-Anh")));

        store.onBackPressed();
        MainActivity main = host.until(() -> host.top() instanceof MainActivity ? (MainActivity) host.top() : null);
        // The search field exists only once search is open, so the floating button is tapped when
        // the field is absent.
        if (main.findViewById(R.id.edtSearch) == null) {
            main.findViewById(R.id.fabSearch).performClick();
        }
        host.until(() -> main.<View>findViewById(R.id.viewSelectDict)).performClick();
        // The dictionary type chooser opens as a popup whose content view is the list of type
        // names.
        ListView types = (ListView) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
        int frenchType = 0;
        // Linear scan for the position whose item equals the French type name.
        while (!"Pháp-Việt".equals(types.getItemAtPosition(frenchType))) {
            frenchType++;
        }
        Host.idle();
        types.performItemClick(types.getChildAt(frenchType), frenchType, frenchType);
        EditText search = main.findViewById(R.id.edtSearch);
        // Typing fills the suggestion list, and its first entry must be the exact word, taken from
        // the newly installed dictionary.
        search.setText("ami");
        ListView suggestions = main.findViewById(R.id.list_words);
        host.until(() -> suggestions.getCount() > 0);
        assertEquals("ami", ((WordContent) suggestions.getItemAtPosition(0)).getWord());
        // The search action opens the word's page, and somewhere in its pager the meaning must
        // read bạn.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TextView word = host.until(() -> main.findViewById(R.id.word));
        assertEquals("ami", word.getText().toString());
        assertTrue(texts(main.findViewById(R.id.viewpager)).contains("bạn"));
    }

    /**
     * Collects the trimmed text of every TextView under view, depth first, whether shown or not;
     * views of other kinds add nothing.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString().trim());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** A dictionary larger than the free space is refused before anything is downloaded. */
    @Test public void aDictionaryLargerThanTheFreeSpaceIsRefused() throws Exception {
        Host host = new Host();
        StoreActivity store = openStore(host, SERVER.url());
        ExpandableListView online = onlineTab(host);
        View french = row(online, 10);
        ((DictStoreItem) online.getExpandableListAdapter().getChild(1, 0)).setUnzipSize(1L << 50);
        french.findViewById(R.id.llEE).performClick();
        assertEquals(store.getString(R.string.external_is_not_enough), message(host.dialog()));
        host.dialog().findViewById(R.id.btnOk).performClick();
        // After one more step, the system download manager must hold no request: the refusal came
        // before any enqueueing.
        host.step();
        assertEquals(0, shadowOf((DownloadManager) store.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    /** A dictionary tapped while another downloads is queued, and follows once the first is installed. */
    @Test public void aDictionaryTappedDuringADownloadIsQueuedAndFollows() throws Exception {
        Host host = new Host();
        StoreActivity store = openStore(host, SERVER.url());
        ExpandableListView online = onlineTab(host);
        // The dictionary with id 3 starts downloading first.
        row(online, 3).findViewById(R.id.llEE).performClick();
        host.dialog().findViewById(R.id.btnOk).performClick();
        host.services();
        View french = row(online, 10);
        french.findViewById(R.id.llEE).performClick();
        host.dialog().findViewById(R.id.btnOk).performClick();
        // While that download runs, the French row shows the queue icon instead of starting at
        // once.
        assertEquals(R.drawable.icon_queue, shadowOf(((ImageView) french.findViewById(R.id.ivFuntion)).getDrawable()).getCreatedFromResId());

        File synonym = store.getDatabasePath("vngsynonym_e.db"), fv = store.getDatabasePath("vngfv_e.db");
        // Both database files must appear and the download service must be idle, so the queued
        // dictionary ran after the first.
        host.until(() -> fv.exists() && synonym.exists() && !DownloadDictService.isWorking());
        // The first dictionary's file must have exactly this length.
        assertEquals(7645184L, synonym.length());
    }

    /** The local tab turns an installed dictionary off, and removes it: its file goes and the online tab offers it again. */
    @Test public void theLocalTabTurnsOffAndRemovesADictionary() throws Exception {
        Host host = new Host();
        StoreActivity store = openStore(host, SERVER.url());
        ExpandableListView online = onlineTab(host);
        row(online, 10).findViewById(R.id.llEE).performClick();
        host.dialog().findViewById(R.id.btnOk).performClick();
        File french = store.getDatabasePath("vngfv_e.db");
        host.until(() -> french.exists() && groups(online).equals(List.of("Anh-Anh")));
        // Page 0 of the store's pager is the local tab.
        StoreActivity.mViewPager.setCurrentItem(0);
        ExpandableListView local = host.until(() -> store.<ExpandableListView>findViewById(R.id.expandListManage));
        Host.idle();
        assertTrue(groups(local).contains("Pháp-Việt"));

        // The status item in the French row's menu turns the dictionary off and reports it in a
        // toast.
        menu(store, local).findViewById(R.id.popup_status).performClick();
        assertEquals(store.getString(R.string.store_deactive_stt, "Từ điển Pháp-Việt"), toast());
        View menu = menu(store, local);
        // Reopened, the menu now offers to turn the dictionary back on.
        assertEquals(store.getString(R.string.popup_active), ((TextView) menu.findViewById(R.id.popup_status)).getText().toString());

        // Remove asks for confirmation. Afterwards the online tab offers Pháp-Việt again, the file
        // is gone and the local tab no longer lists it.
        menu.findViewById(R.id.popup_remove).performClick();
        host.dialog().findViewById(R.id.btnOk).performClick();
        host.until(() -> groups(online).contains("Pháp-Việt"));
        assertFalse(french.exists());
        assertFalse(groups(local).contains("Pháp-Việt"));
    }

    /** Taps the French row's menu button in the local tab: its menu. */
    private static View menu(StoreActivity store, ExpandableListView local) {
        // Uses row, so the local list must hold an item with id 10. The popup read is the latest
        // one the application has shown.
        row(local, 10).findViewById(R.id.ivFuntion).performClick();
        return shadowOf(store.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    /**
     * One entry per group through String.valueOf, so a null group reads as the text null; the
     * tests compare the result with equals.
     */
    private static List<String> groups(ExpandableListView list) {
        List<String> groups = new ArrayList<>();
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            groups.add(String.valueOf(list.getExpandableListAdapter().getGroup(g)));
        }
        return groups;
    }

    /** The text of the last toast (the app's toasts have a view of their own). */
    private static String toast() {
        // Null when no toast has been shown yet; otherwise the text of the text view inside the
        // toast's own view.
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(androidx.media.R.id.text)).getText().toString();
    }

    /** The app from its start, its drawer's store item: the store. */
    public static StoreActivity openStore(Host host, String server) throws Exception {
        // The main pack is delivered from the given server before launch. The drawer item at
        // POS_SELECT_DICTIONARY then opens the store.
        Host.deliverMainPack(server);
        host.launch();
        MainActivity main = host.until(() -> host.activity(MainActivity.class));
        shadowOf((ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(MainActivity.POS_SELECT_DICTIONARY);
        return host.until(() -> host.activity(StoreActivity.class));
    }

    /** The online tab, once its catalogue is shown. */
    public static ExpandableListView onlineTab(Host host) throws Exception {
        // Page 1 is the online tab. The list is returned only once it is shown and has child rows;
        // before that the lambda yields null.
        StoreActivity.mViewPager.setCurrentItem(1);
        return host.until(() -> {
            ExpandableListView list = StoreActivity.mViewPager.findViewById(R.id.lvDicts);
            return list != null && list.isShown() && list.getChildCount() > 0 ? list : null;
        });
    }

    /** The online tab's row of that dictionary, scrolled into view. */
    public static View row(ExpandableListView list, int id) {
        // Walks every group and child for the item with that id. The flat position counts the
        // group header rows that come before the child.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
                if (((DictStoreItem) list.getExpandableListAdapter().getChild(g, c)).getId() == id) {
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    list.setSelection(flat);
                    // Measuring and laying out at the current size applies the setSelection scroll
                    // at once, so the wanted row is among the list's children.
                    list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                    list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                    // The child index is the flat position minus the first visible one; for
                    // example, flat 12 with first visible 9 gives child 3.
                    return list.getChildAt(flat - list.getFirstVisiblePosition());
                }
            }
        }
        // If no item has the id, the test fails with that id in the message.
        throw new AssertionError("no dictionary " + id);
    }
}

/*
 * Runs the dictionary store screen, a two-page ViewPager with the local dictionaries on page 0 and
 * the online dictionaries on page 1, plus a search mode that hides the pager and shows a filtered
 * ListView. The public check* methods first test that the system Downloads provider is enabled and
 * that enough storage is free. Their confirm dialogs then either start DownloadDictService at once
 * or append items to the shared Util.queueDicts. Download progress comes back as broadcasts that
 * repaint row icons and pages and pull the next queued item through Util.downloadQueue. Much of
 * the state is static and shared with other classes, including mViewPager, the Util lists and the
 * service's current item, state and percent fields.
 */
package com.quadeno.dict.app;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obleto.ActionLogger;
import com.viewpagerindicator.TabPageIndicator;
import com.quadeno.dict.adapter.StoreSearchListAdapter;
import com.quadeno.dict.adapter.StoreTabsAdapter;
import com.quadeno.dict.controller.Controller;
import com.quadeno.dict.core.ActionLogCode;
import com.quadeno.dict.core.DictStoreItem;
import com.quadeno.dict.db.ExtraDictDbManager;
import com.quadeno.dict.fragment.LocalDictsFragment;
import com.quadeno.dict.fragment.OnlineDictsFragment;
import com.quadeno.dict.helper.MemoryHelper;
import com.quadeno.dict.service.DownloadDictService;
import com.quadeno.dict.service.DownloadManagerResolver;
import com.quadeno.dict.util.CompatUtils;
import com.quadeno.dict.util.Util;
import com.quadeno.dict.view.CustomDialog;
import com.quadeno.dict.view.NewRobotoTextView;
import com.quadeno.standout.ui.CustomAutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself with the Controller singleton in onCreate. Its pages are reached through
 * tabsAdapter.getItem and used only after an instanceof check.
 */
public class StoreActivity extends AppCompatActivity {

    public static final String TAG = "FragmentActivity";

    /**
     * Static, so it can be reached through the class; each call to init replaces it with the pager
     * of the activity that ran it.
     */
    public static ViewPager mViewPager;
    private StoreTabsAdapter tabsAdapter;
    private TabPageIndicator indicator;
    private ImageView ivBack;
    private ImageView ivEdit;
    private ImageView ivSearch;
    private ImageView ivClear;
    private CustomAutoCompleteTextView tvSearch;
    private NewRobotoTextView tvTitle;
    private LinearLayout main_layout;
    private ListView lvSearch;
    private StoreSearchListAdapter searchAdapter;
    /**
     * Created and registered in init and unregistered in onDestroy, so init must have run before
     * the activity is destroyed.
     */
    private BroadcastReceiver mDownloadEEBroadcastReceiver;

    private LinearLayout llNoResult;
    /**
     * Both strings are held only for the public getters and setters near the end of the class;
     * nothing else in this class reads them.
     */
    private String OnlineFragment;
    private String LocalFragment;
    /**
     * Zip plus unzipped bytes of the batch in showDialogConfirmUpdateAll. It is recomputed each
     * time that dialog opens and read later by its OK handler, so opening a second dialog before
     * OK replaces the first total.
     */
    long totalSize;
    /**
     * 0 for the local page and 1 for the online page. The page listener sets it, and changeView
     * reads it to decide whether the edit button shows.
     */
    private int currentTab = 0;
    /**
     * Taken from the "fromSelect" extra. The first onResume that sees it true jumps to the online
     * page and clears it, so later resumes keep whatever page the user chose.
     */
    private boolean isFromSelect = false;
    /**
     * Last query typed in the search box, kept so that resetSearchAdapter can filter the rebuilt
     * list again.
     */
    private String searchText = "";
    /**
     * Modes for changeView; any value other than VIEW_MAIN is handled as search mode.
     */
    public static final int VIEW_MAIN = 0;
    public static final int VIEW_SEARCH = 1;
    public static final int TYPE_MANAGE = 0;
    public static final int TYPE_DnD = 1;
    /**
     * Sets up the window, registers with the Controller, sets the recents-screen label, icon and
     * colour, and reads the launch flag. It then inflates store_layout and calls init, which must
     * come after setContentView because init looks up every view by id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Replaces the main-thread StrictMode policy with one that permits everything, so disk or
        // network work done on the UI thread raises no StrictMode penalty.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        Controller.getInstance().setmStoreActivity(this);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_app);
        // Label, icon and colour that the system shows for this task in the recents screen.
        ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(getString(R.string.application_name), bitmap, getResources().getColor(R.color.main_color));
        setTaskDescription(taskDescription);
        if (getIntent() != null) {
            isFromSelect = getIntent().getBooleanExtra("fromSelect", false);
        }
        setContentView(R.layout.store_layout);
        init();
    }

    /**
     * Hides the keyboard each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        runOnUiThread(() -> Util.hideKeyboardForFocusedView(StoreActivity.this));
    }

    /**
     * Undoes the registration made in init; unregistering a receiver that was never registered
     * throws IllegalArgumentException.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mDownloadEEBroadcastReceiver);
    }


    /**
     * Reapplies the current mode on every resume. A visible main layout keeps main mode; otherwise
     * search mode is set again, which restores the header buttons that changeView controls.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (main_layout != null && main_layout.getVisibility() == View.VISIBLE)
            changeView(VIEW_MAIN);
        else
            changeView(VIEW_SEARCH);
        // Page 1 is the online page, and the flag is cleared so the jump happens only once per
        // launch.
        if (isFromSelect){
            isFromSelect = false;
            mViewPager.setCurrentItem(1);
        }
    }

    /**
     * Wires every view and listener and registers the download receiver; onCreate calls it once,
     * after setContentView.
     */
    private void init() {
        // Initialize the ViewPager and set an adapter
        mViewPager = findViewById(R.id.viewpager);
        tabsAdapter = new StoreTabsAdapter(getSupportFragmentManager(), getApplicationContext());
        mViewPager.setAdapter(tabsAdapter);

        indicator = findViewById(R.id.indicator);

        indicator.setViewPager(mViewPager);
        // Keeps currentTab and the edit button in step with the selected page, and refreshes the
        // online page each time it is selected. When offline, refreshList also runs after
        // updateView.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                if(position == 1){
                    ActionLogger.log(StoreActivity.this, ActionLogCode.ACTIONLOG_STORE_CHANGETAB_ONLINE);
                    currentTab = 1;
                    ivEdit.setVisibility(View.GONE);
                    Object mOnlineFragment = tabsAdapter.getItem(1);
                    if(mOnlineFragment instanceof OnlineDictsFragment){
                        ((OnlineDictsFragment)mOnlineFragment).updateView();
                        if (!WorkbenchApp.isNetworkConnected(StoreActivity.this)) {
                            ((OnlineDictsFragment)mOnlineFragment).refreshList();
                        }

                    }
                }else{
                    currentTab = 0;
                    ivEdit.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // Does the same as onBackPressed. In search mode (main layout GONE) it returns to main
        // mode, refreshes the local page, hides the keyboard from the search box and refreshes the
        // online page; otherwise it hides the keyboard and finishes.
        ivBack = findViewById(R.id.back_to_previous);
        ivBack.setOnClickListener(v -> {
            if(main_layout.getVisibility() == View.GONE){
                changeView(VIEW_MAIN);
                updateLocalTab();
                runOnUiThread(()->{
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    if (tvSearch != null)
                        imm.hideSoftInputFromWindow(tvSearch.getApplicationWindowToken(), 0);
                    Object mOnlineFragment = tabsAdapter.getItem(1);
                    if(mOnlineFragment instanceof OnlineDictsFragment){
                        ((OnlineDictsFragment)mOnlineFragment).refreshList();
                        ((OnlineDictsFragment)mOnlineFragment).updateView();
                    }
                });
            }else{
                runOnUiThread(()-> Util.hideKeyboardForFocusedView(StoreActivity.this));
                this.finish();
            }
        });
        main_layout = findViewById(R.id.store_main_layout);
        lvSearch = findViewById(R.id.store_lv_search);
        searchAdapter = new StoreSearchListAdapter(this);
        // With a network, search starts on Util.allDictsList; offline it uses what
        // ExtraDictDbManager returns. The search button later replaces this list with the one from
        // sortDicts.
        if(WorkbenchApp.isNetworkConnected(this)) {
            searchAdapter.setDictsList(Util.allDictsList);
        } else{
            searchAdapter.setDictsList(ExtraDictDbManager.getInstance().getAll());
        }
        lvSearch.setAdapter(searchAdapter);

        ivEdit = findViewById(R.id.dict_store_manage_edit);
        // Toggles the local page between its two views by checking which drawable ivEdit shows.
        // The edit icon switches the page to view 1 and shows a tick, and the tick switches back
        // to view 0, so the drawable itself is the record of the mode.
        ivEdit.setOnClickListener(v -> {
            try {
                Object mLocalFragment = tabsAdapter.getItem(0);
                if (mLocalFragment instanceof LocalDictsFragment) {
                    LocalDictsFragment l = (LocalDictsFragment) mLocalFragment;
                    if (Util.checkImageResource(this, ivEdit, R.drawable.icon_edit)) {
                        ActionLogger.log(this, ActionLogCode.ACTIONLOG_STORE_SORT_BUTTON);
                        l.changeView(1);
                        ivEdit.setImageResource(R.drawable.icon_tick);
                    } else {
                        ActionLogger.log(this, ActionLogCode.ACTIONLOG_STORE_MOVE_DONE);
                        l.changeView(0);
                        ivEdit.setImageResource(R.drawable.icon_edit);
                    }
                }
            }catch (IllegalStateException e){}
        });

        ivClear = findViewById(R.id.dict_store_btclear);
        // Setting empty text fires onTextChanged, which hides this button and filters with an
        // empty query; the keyboard is then reopened on the box.
        ivClear.setOnClickListener( v-> {
            tvSearch.setText("");
            runOnUiThread(()-> Util.showKeyboard(StoreActivity.this, tvSearch));
        });

        tvTitle = findViewById(R.id.title);
        ivSearch = findViewById(R.id.dict_store_manage_search);
        // Before switching to search, the local page is returned to view 0 and the edit icon
        // reset, so the page and the icon agree as the edit toggle expects. The list is then
        // replaced from sortDicts and the query cleared.
        ivSearch.setOnClickListener(v -> {
            try {
                ActionLogger.log(this, ActionLogCode.ACTIONLOG_STORE_SEARCH_BUTTON);
                Object mLocalFragment = tabsAdapter.getItem(0);
                if (mLocalFragment instanceof LocalDictsFragment) {
                    ((LocalDictsFragment)mLocalFragment).changeView(0);
                    ivEdit.setImageResource(R.drawable.icon_edit);
                }
                changeView(VIEW_SEARCH);
                searchAdapter.setDictsList(sortDicts());
                tvSearch.setFocusable(true);
                tvSearch.setText("");
                runOnUiThread(() ->{
                    searchAdapter.notifyDataSetChanged();
                    Util.showKeyboard(StoreActivity.this, tvSearch);
                });
            }catch (IllegalStateException e){}

        });

        tvSearch = findViewById(R.id.dict_store_tv_search);
        tvSearch.addTextChangedListener(new TextWatcher() {

            // count < before means characters were removed, and then the adapter's resetData runs
            // before the new filter. Example: typing "ab" and then deleting "b" gives before 1 and
            // count 0, so resetData runs and "a" is filtered.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                System.out.println("Text [" + s + "] - Start [" + start + "] - Before [" + before + "] - Count [" + count + "]");
                if (count < before) {
                    searchAdapter.resetData();
                }
                if (s.length() > 0) {
                    ivClear.setVisibility(View.VISIBLE);
                } else {
                    ivClear.setVisibility(View.GONE);
                }
                searchText = s + "";
                Log.e("searchText", " searchText: " + searchText);
                // Filter.filter does its work on a background thread, so the results reach the
                // list after this method returns.
                searchAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

        });
        // The search key only hides the keyboard, because filtering already happens on every
        // keystroke. Returning true consumes the action.
        tvSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                runOnUiThread(()-> Util.hideKeyboardForFocusedView(StoreActivity.this));
                return true;
            }
            return false;
        });

        // Any change of scroll state, including the start of a drag, hides the keyboard.
        lvSearch.setOnScrollListener((new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                runOnUiThread(()-> Util.hideKeyboardForFocusedView(StoreActivity.this));
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
        }));

        llNoResult = findViewById(R.id.view_no_result);

        // Reacts to download state changes and download error messages
        mDownloadEEBroadcastReceiver = new BroadcastReceiver() {
            // A receiver registered without a Handler is called on the main thread, so each
            // runOnUiThread block below runs at once, in order.
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent==null){
                    return;
                }

                String action = intent.getAction();
                if(TextUtils.isEmpty(action)){
                    return;
                }

                // The branch is chosen from the static DownloadDictService.sDownloadState and not
                // from the intent, so it reflects the service's state at the moment the broadcast
                // is handled.
                if(action.equals("com.quadeno.dict.DOWNLOAD_EE_STATE_ACTION")){
                    {
                        // State 4 repaints the online list and the search list, then asks
                        // Util.downloadQueue to go on with the queue.
                        if(DownloadDictService.sDownloadState == 4){
                            runOnUiThread(() -> {
                                Object mOnlineFragment = tabsAdapter.getItem(1);
                                if(mOnlineFragment instanceof OnlineDictsFragment){
                                    ((OnlineDictsFragment)mOnlineFragment).getAdapter().notifyDataSetChanged();
                                }
                                searchAdapter.notifyDataSetChanged();
                                Util.downloadQueue(StoreActivity.this);
                            });
                        } else if (DownloadDictService.sDownloadState == 3) {
                            updateLocalTab();
                            runOnUiThread(() -> {
                                Log.e("mBroadcastReceiver", "STATE_DONE");
                                Object mOnlineFragment = tabsAdapter.getItem(1);
                                if(mOnlineFragment instanceof OnlineDictsFragment){
                                    ((OnlineDictsFragment)mOnlineFragment).refreshList();
                                    ((OnlineDictsFragment)mOnlineFragment).updateView();
                                }
                            });
                        } else if(DownloadDictService.sDownloadState == 0) {
                            runOnUiThread(() -> {
                                updateView(searchAdapter.getDownloadIndex());
                                Object mOnlineFragment = tabsAdapter.getItem(1);
                                if(mOnlineFragment instanceof OnlineDictsFragment){
                                    ((OnlineDictsFragment)mOnlineFragment).updateView();
                                }
                            });
                            Util.downloadQueue(StoreActivity.this);
                        }else {
                            runOnUiThread(() -> {
                                updateView(searchAdapter.getDownloadIndex());
                                Object mOnlineFragment = tabsAdapter.getItem(1);
                                if(mOnlineFragment instanceof OnlineDictsFragment){
                                    ((OnlineDictsFragment)mOnlineFragment).updateView();
                                }
                            });
                        }
                    }
                }
                else if ("com.quadeno.dict.ACTION_SHOW_DOWNLOAD_EE_ERROR_MSG".equals(action)) {
                    // Title and message come from the intent extras; showOkDialog shows nothing
                    // once the activity is finishing.
                    showOkDialog(intent.getStringExtra("ERROR_TITLE"), intent.getStringExtra("ERROR_MSG"));
                }
            }
        };
        Util.setColorStatusBar(this, getResources().getColor(R.color.main_color));
        // Both actions go to one receiver. RECEIVER_NOT_EXPORTED means only broadcasts from this
        // app are delivered to it.
        IntentFilter filter = new IntentFilter("com.quadeno.dict.DOWNLOAD_EE_STATE_ACTION");
        filter.addAction("com.quadeno.dict.ACTION_SHOW_DOWNLOAD_EE_ERROR_MSG");
        ContextCompat.registerReceiver(
                this,
                mDownloadEEBroadcastReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Acts only in search mode; in main mode the no-result view is left as it is.
     */
    public void showEmptyList(boolean isEmpty) {
        if (main_layout.getVisibility() == View.GONE) {
            if (isEmpty)
                llNoResult.setVisibility(View.VISIBLE);
            else llNoResult.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new list holding Util.mDictsList in its order, followed by Util.newList when
     * online. No duplicate removal is done, and neither shared list is handed to the adapter
     * itself.
     */
    private List<DictStoreItem> sortDicts() {
        List<DictStoreItem> aDictList = new ArrayList<>();
        for (DictStoreItem d : Util.mDictsList) aDictList.add(d);
        if(WorkbenchApp.isNetworkConnected(this)) {
            for (DictStoreItem d : Util.newList) aDictList.add(d);
        }
        return aDictList;
    }

    /**
     * Sets every header control at once, so the controls of the two modes never show together.
     */
    private void changeView(int view) {
        if (view == VIEW_MAIN) {
            Log.e("changeView", "Main");
            // Runs while main_layout is still GONE when coming from search, so showEmptyList
            // really hides the no-result view before the main layout is made visible.
            showEmptyList(false);
            tvSearch.setVisibility(View.GONE);
            ivSearch.setVisibility(View.VISIBLE);
            tvTitle.setVisibility(View.VISIBLE);
            main_layout.setVisibility(View.VISIBLE);
            lvSearch.setVisibility(View.GONE);
            // The edit button belongs to the local page only.
            if (currentTab == 0) ivEdit.setVisibility(View.VISIBLE);
            else ivEdit.setVisibility(View.GONE);
            ivClear.setVisibility(View.GONE);
        } else {
            Log.e("changeView", "dragView");
            tvSearch.setVisibility(View.VISIBLE);
            tvSearch.setFocusable(true);
            ivSearch.setVisibility(View.GONE);
            tvTitle.setVisibility(View.GONE);
            main_layout.setVisibility(View.GONE);
            lvSearch.setVisibility(View.VISIBLE);
            ivEdit.setVisibility(View.GONE);
            // Shown on entering search even with empty text; onTextChanged hides it again at the
            // next text change if the box is empty.
            ivClear.setVisibility(View.VISIBLE);
        }
    }

    /**
     * getApplicationEnabledSetting returns 2, 3 or 4 for the disabled states (disabled, disabled
     * by the user, disabled until used). In those states DownloadManagerResolver.resolve is called
     * instead of asking, while 0 (default) and 1 (enabled) go on to the confirm dialog.
     */
    public void checkForUpdateAll(List<DictStoreItem> listStores){
        Log.e("checkForUpdateAll", "listStores size: " + listStores.size());
        int downStatus = getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
        if (downStatus != 2 && downStatus != 3 && downStatus != 4){
            runOnUiThread(()-> Util.hideKeyboardForFocusedView(StoreActivity.this));
            showDialogConfirmUpdateAll(listStores);
        }
        else {
            DownloadManagerResolver.resolve(this);
        }
    }

    /**
     * Sums two totals over the batch: zip bytes for the message and zip plus unzipped bytes into
     * totalSize for the space check. Example: two items of 10 MiB zip and 30 MiB unzipped each
     * give a message value of 20.0 and a totalSize of 80 MiB.
     */
    public void showDialogConfirmUpdateAll(List<DictStoreItem> listStores) {
        long allDownloadSize = 0;totalSize = 0;
        for (DictStoreItem dictStoreItem : listStores) {
            allDownloadSize += dictStoreItem.getZipSize();
            totalSize += (dictStoreItem.getZipSize() + dictStoreItem.getUnzipSize());
        }
        CustomDialog mCustomDialog = new CustomDialog(StoreActivity.this);
        mCustomDialog.show();
        mCustomDialog.setCancelable(false);
        mCustomDialog.setCanceledOnTouchOutside(true);
        // Dividing by 1024.0 keeps the fraction, so 1572864 bytes shows 1.5 and not 1.
        mCustomDialog.setMessageDialog(getString(R.string.confirm_download_extra_dict_message, (float) (allDownloadSize / 1024.0 / 1024.0)));



        mCustomDialog.setOnClickOk(view -> {
            mCustomDialog.dismiss();
            // The network is checked only after OK, so the dialog can open offline.
            if (!WorkbenchApp.isNetworkConnected(StoreActivity.this)) {
                showErrorDialog(getString(R.string.message_network_disconnect));
                return;
            }
            {
                // Starts from this batch's total and adds every item already waiting in
                // Util.queueDicts, so the check covers all the work still to come.
                long neededBytes = totalSize;
                long space = MemoryHelper.getAvailableExternalMemorySize();
                // also count the dictionaries already waiting in the queue
                for (int i = 0; i < Util.queueDicts.size(); i ++){
                    neededBytes += Util.queueDicts.get(i).getZipSize();
                    neededBytes += Util.queueDicts.get(i).getUnzipSize();
                }
                // While the service is busy, the item it is downloading and a 15728640-byte (15
                // MiB) margin are also counted, and the batch is queued rather than started. If
                // the service is busy with no current item set, the condition is false and the
                // not-enough-space dialog shows.
                if (DownloadDictService.isWorking()) {
                    if(DownloadDictService.mDownloadingDictItem != null
                            && space >= (neededBytes + 15728640L + DownloadDictService.mDownloadingDictItem.getZipSize() + DownloadDictService.mDownloadingDictItem.getUnzipSize())){
                        Util.showToast(StoreActivity.this, getResources().getString(R.string.store_add_to_queue), Toast.LENGTH_LONG);
                        // Each item is added unless its id is already queued or equals the id
                        // being downloaded, so repeated taps do not queue an id twice.
                        for (int i=0; i<listStores.size(); i++) {
                            boolean checkId = false;
                            for (DictStoreItem item : Util.queueDicts){
                                if (item.getId() == listStores.get(i).getId()){
                                    checkId = true;
                                    break;
                                }
                            }
                            if (!checkId && listStores.get(i).getId() != DownloadDictService.mDownloadingDictItem.getId())
                                Util.queueDicts.add(listStores.get(i));
                        }

                        if(tabsAdapter!=null){
                            runOnUiThread(()->{
                                Object mOnlineFragment = tabsAdapter.getItem(1);
                                if(mOnlineFragment instanceof OnlineDictsFragment){
                                    ((OnlineDictsFragment)mOnlineFragment).getAdapter().notifyDataSetChanged();
                                }
                            });
                        }
                    } else {
                        showErrorDialog(getString(R.string.external_is_not_enough));
                    }
                } else {
                    // Idle service: only this batch, the queue and the 15 MiB margin must fit. The
                    // first item starts now and later items are queued, skipping ids already
                    // queued. Example: with [A, B, C] and B already queued, C is appended, then A
                    // starts.
                    if (space >= neededBytes + 15728640L) {
                        if (listStores.size() > 1){
                            for (int i=0; i<listStores.size(); i++) {
                                if (i != 0) {
                                    boolean checkId = false;
                                    for (DictStoreItem item : Util.queueDicts){
                                        if (item.getId() == listStores.get(i).getId()){
                                            checkId = true;
                                            break;
                                        }
                                    }
                                    if (!checkId)
                                        Util.queueDicts.add(listStores.get(i));
                                }
                            }
                            updateOnlineTab();
                            // Set before startDownload so that updateView and the size checks in
                            // this class see the item as the current download.
                            DownloadDictService.mDownloadingDictItem = listStores.get(0);
                            DownloadDictService.startDownload(StoreActivity.this, listStores.get(0).getId());
                        } else {
                            DownloadDictService.mDownloadingDictItem = listStores.get(0);
                            DownloadDictService.startDownload(StoreActivity.this, listStores.get(0).getId());
                        }
                    } else {
                        showErrorDialog(getString(R.string.external_is_not_enough));
                    }
                }
            }
        });
        // Cancel reopens the keyboard only when the search list is showing, so search mode
        // continues where it was.
        mCustomDialog.setOnClickCancel(view -> {
            mCustomDialog.dismiss();

            if(lvSearch.getVisibility()==View.VISIBLE){
                runOnUiThread(()-> Util.showKeyboard(StoreActivity.this));
            }
        });
    }

    /**
     * Toggles an item's place in the queue while another download runs. An item already queued is
     * removed without a space check. Otherwise the free space must cover the item, every other
     * queued item, the current download and 15 MiB before the confirm dialog opens.
     */
    public void checkForWaitingDownload(DictStoreItem dictStoreItem, int pos){
        Log.e("checkForWaitingDownload", "name: " + dictStoreItem.getNameEV());
        long availSize = MemoryHelper.getAvailableExternalMemorySize();
        long _byte = dictStoreItem.getZipSize() + dictStoreItem.getUnzipSize();
        boolean isQueued = false;
        // _byte already holds this item's size, so a queued copy of it is skipped rather than
        // counted twice.
        for (int i = 0; i < Util.queueDicts.size(); i ++){
            if (Util.queueDicts.get(i).getId() == dictStoreItem.getId()) {
                isQueued = true;
                continue;
            }
            _byte += Util.queueDicts.get(i).getZipSize();
            _byte += Util.queueDicts.get(i).getUnzipSize();
        }
        // Reads the size of DownloadDictService.mDownloadingDictItem, so that item must be set
        // when this runs. Example: with 100 MiB free, an item of 10 plus 30 MiB, an empty queue
        // and a current download of 20 plus 20 MiB, 40 + 15 + 40 = 95 MiB is needed, so the dialog
        // opens.
        if (isQueued || availSize >= (_byte + 15728640L + DownloadDictService.mDownloadingDictItem.getZipSize() + DownloadDictService.mDownloadingDictItem.getUnzipSize())) {
            boolean checkId = false;
            // Removes only the first entry with a matching id and records whether one was found,
            // which picks between the two actions below.
            for (int i = 0; i < Util.queueDicts.size(); i ++){
                if (Util.queueDicts.get(i).getId() == dictStoreItem.getId()) {
                    Util.queueDicts.remove(i);
                    checkId = true;
                    break;
                }
            }
            if (!checkId)
            {
                runOnUiThread(()-> Util.hideKeyboardForFocusedView(StoreActivity.this));
                showDialogConfirmWaitingDownload(dictStoreItem, pos);
            }
            else {
                // After a removal, both lists are repainted so the row no longer shows the queued
                // icon.
                runOnUiThread(()->{
                    Object mOnlineFragment = tabsAdapter.getItem(1);
                    if(mOnlineFragment instanceof OnlineDictsFragment){
                        ((OnlineDictsFragment)mOnlineFragment).getAdapter().notifyDataSetChanged();
                    }
                    searchAdapter.notifyDataSetChanged();
                });
            }
        } else {
            showErrorDialog(getString(R.string.external_is_not_enough));
        }
    }

    /**
     * Uses the application name as the title.
     */
    public void showErrorDialog(String error) {
        showOkDialog(getString(R.string.application_name), error);
    }

    /**
     * Shows one OK button that only dismisses; nothing is shown once the activity is finishing.
     */
    public void showOkDialog(String title, String message) {
        if (!isFinishing()) {
            CustomDialog mCustomDialog = new CustomDialog(this);
            mCustomDialog.show();
            mCustomDialog.setTitleDialog(title);
            mCustomDialog.setMessageDialog(message);
            mCustomDialog.setGoneCancel();
            mCustomDialog.setOkText(R.string.dialog_ok);
            mCustomDialog.setOnClickOk(view -> mCustomDialog.dismiss());
        }
    }

    /**
     * The message gives only the zip size. checkForWaitingDownload opens this dialog only for an
     * id not found in the queue, so OK appends without checking for duplicates.
     */
    public void showDialogConfirmWaitingDownload(DictStoreItem dictStoreItem , int pos) {
        CustomDialog mCustomDialog = new CustomDialog(StoreActivity.this);
        mCustomDialog.show();
        mCustomDialog.setCancelable(false);
        mCustomDialog.setCanceledOnTouchOutside(true);
        long _byte = (long) (dictStoreItem.getZipSize());

        mCustomDialog.setMessageDialog(getString(R.string.confirm_download_extra_dict_message, (float) (_byte / 1024.0 / 1024.0)));



        mCustomDialog.setTitleDialog(R.string.application_name);
        mCustomDialog.setOnClickOk(view -> {
            mCustomDialog.dismiss();
            if (!WorkbenchApp.isNetworkConnected(StoreActivity.this)) {
                showErrorDialog(getString(R.string.message_network_disconnect));
                return;
            }

            // The item only waits in the queue here; the receiver's calls to Util.downloadQueue
            // take it up later.
            Util.queueDicts.add(dictStoreItem);
            Util.showToast(StoreActivity.this, getResources().getString(R.string.store_add_to_queue), Toast.LENGTH_LONG);
            // The same pos is used to mark the row on the online page and in the search list.
            runOnUiThread(()->{
                Object mOnlineFragment = tabsAdapter.getItem(1);
                if(mOnlineFragment instanceof OnlineDictsFragment){
                    ((OnlineDictsFragment)mOnlineFragment).updateWaiting(pos);
                }
                updateWaiting(pos);
            });
        });
        mCustomDialog.setOnClickCancel(view -> {
            mCustomDialog.dismiss();
            if(lvSearch.getVisibility()==View.VISIBLE){
                runOnUiThread(()-> Util.showKeyboard(StoreActivity.this));
            }
        });
    }

    /**
     * Uses the same enabled-state gate as checkForUpdateAll. Free space is read from internal
     * storage when WorkbenchApp.getStoragePlace equals "internal" (case ignored), otherwise from
     * external storage. Example: 10 MiB zip and 30 MiB unzipped need 55 MiB free including the
     * margin.
     */
    public void checkForUpdateDatabase(DictStoreItem dictStoreItem) {
        Log.e("checkForUpdateDatabase", "name: " + dictStoreItem.getNameEV());
        int downStatus = getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
        if (downStatus != 2 && downStatus != 3 && downStatus != 4) {
            long space;
            if (WorkbenchApp.getStoragePlace().equalsIgnoreCase("internal")) {
                space = MemoryHelper.getAvailableInternalMemorySize();
            } else {
                space = MemoryHelper.getAvailableExternalMemorySize();
            }
            if (space >= (dictStoreItem.getZipSize() + dictStoreItem.getUnzipSize()) + 15728640L) {
                runOnUiThread(()-> Util.hideKeyboardForFocusedView(StoreActivity.this));
                showDialogConfirmUpdateDatabase(dictStoreItem);
            } else {
                showErrorDialog(getString(R.string.external_is_not_enough));
            }
        } else {
            DownloadManagerResolver.resolve(this);
        }
    }

    /**
     * Like checkForUpdateDatabase, but free space is always read from external storage.
     */
    public void checkForDownloadDatabase(DictStoreItem dictStoreItem) {
        Log.e("DownloadDatabase", "name: " + dictStoreItem.getNameEV());
        int downStatus = getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
        if (downStatus != 2 && downStatus != 3 && downStatus != 4) {
            long space = MemoryHelper.getAvailableExternalMemorySize();
            if (space >= (dictStoreItem.getZipSize() + dictStoreItem.getUnzipSize()) + 15728640L) {
                runOnUiThread(()-> Util.hideKeyboardForFocusedView(StoreActivity.this));
                showDialogConfirmDownloadDatabase(dictStoreItem);
            } else {
                showErrorDialog(getString(R.string.external_is_not_enough));
            }
        } else {
            DownloadManagerResolver.resolve(this);
        }
    }

    /**
     * OK starts the download at once, with no check of whether the service is already busy or of
     * the queue.
     */
    public void showDialogConfirmUpdateDatabase(DictStoreItem dictStoreItem) {
        CustomDialog mCustomDialog = new CustomDialog(StoreActivity.this);
        mCustomDialog.show();
        mCustomDialog.setCancelable(false);
        mCustomDialog.setCanceledOnTouchOutside(true);
        long _byte = (long) (dictStoreItem.getZipSize());

        mCustomDialog.setMessageDialog(getString(R.string.confirm_download_extra_dict_message, (float) (_byte / 1024.0 / 1024.0)));



        mCustomDialog.setTitleDialog(R.string.application_name);
        mCustomDialog.setOnClickOk(view -> {
            mCustomDialog.dismiss();
            if (!WorkbenchApp.isNetworkConnected(StoreActivity.this)) {
                showErrorDialog(getString(R.string.message_network_disconnect));
                return;
            }
            {
                // Any exception from setting the item or starting the service is dropped, so a
                // failed start leaves no message.
                try {
                    DownloadDictService.mDownloadingDictItem = dictStoreItem;
                    DownloadDictService.startDownload(StoreActivity.this, dictStoreItem.getId());
                } catch (Exception ignored) {
                }
            }
        });
        mCustomDialog.setOnClickCancel(view -> {
            mCustomDialog.dismiss();
            if(lvSearch.getVisibility()==View.VISIBLE){
                runOnUiThread(()-> Util.showKeyboard(StoreActivity.this));
            }
        });
    }

    /**
     * Same flow as showDialogConfirmUpdateDatabase, except that exceptions from startDownload are
     * not caught here.
     */
    public void showDialogConfirmDownloadDatabase(DictStoreItem dictStoreItem) {
        CustomDialog mCustomDialog = new CustomDialog(StoreActivity.this);
        mCustomDialog.show();
        mCustomDialog.setCancelable(false);
        mCustomDialog.setCanceledOnTouchOutside(true);
        long _byte = (long) (dictStoreItem.getZipSize());

        mCustomDialog.setMessageDialog(getString(R.string.confirm_download_extra_dict_message, (float) (_byte / 1024.0 / 1024.0)));



        mCustomDialog.setTitleDialog(R.string.application_name);
        mCustomDialog.setOnClickOk(view -> {
            mCustomDialog.dismiss();
            if (!WorkbenchApp.isNetworkConnected(StoreActivity.this)) {
                showErrorDialog(getString(R.string.message_network_disconnect));
                return;
            }
            {
                DownloadDictService.mDownloadingDictItem = dictStoreItem;
                DownloadDictService.startDownload(StoreActivity.this, dictStoreItem.getId());
            }
        });
        mCustomDialog.setOnClickCancel(view -> {
            mCustomDialog.dismiss();
            if(lvSearch.getVisibility()==View.VISIBLE){
                runOnUiThread(()-> Util.showKeyboard(StoreActivity.this));
            }
        });
    }

    /**
     * The null check runs inside the posted block, so it sees tabsAdapter as it is when the block
     * runs.
     */
    public void updateLocalTab(){
        runOnUiThread(()->{
            if(tabsAdapter!=null){
                Object mLocalFragment = tabsAdapter.getItem(0);
                if (mLocalFragment instanceof LocalDictsFragment) {
                    ((LocalDictsFragment)mLocalFragment).refreshData();
                }
            }
        });
    }

    /**
     * Repaints the online page's rows from its adapter's current data without reloading the list.
     */
    public  void updateOnlineTab(){
        Log.e("updateOnlineTab", "updateOnlineTab");
        if(tabsAdapter!=null){
            runOnUiThread(() -> {
                Object mOnlineFragment = tabsAdapter.getItem(1);
                if(mOnlineFragment instanceof OnlineDictsFragment){
                    ((OnlineDictsFragment)mOnlineFragment).getAdapter().notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Reloads the online page's list through the fragment's refreshList.
     */
    public void refeshList(){
        if(tabsAdapter!=null){
            runOnUiThread(() -> {
                Object mOnlineFragment = tabsAdapter.getItem(1);
                if(mOnlineFragment instanceof OnlineDictsFragment){
                    ((OnlineDictsFragment)mOnlineFragment).refreshList();
                }
            });
        }
    }

    /**
     * pos is an adapter position; subtracting the first visible position gives the index among the
     * rows on screen. Example: pos 12 with first visible 10 gives child 2, and a row that is off
     * screen gives null, so nothing is drawn.
     */
    public void updateWaiting(int pos){
        View v = lvSearch.getChildAt(pos-lvSearch.getFirstVisiblePosition());

        if (v == null) {
            return;
        }

        ImageView mFuntion = v.findViewById(R.id.ivFuntion);

        mFuntion.setImageResource(R.drawable.icon_queue);
    }

    /**
     * Draws the action icon of one search row from DownloadDictService.mDownloadingDictItem, not
     * from the row's own item, so pos must be that item's position; the receiver passes
     * searchAdapter.getDownloadIndex().
     */
    public void updateView(int pos) {
        View v = lvSearch.getChildAt(pos-lvSearch.getFirstVisiblePosition());
        if (v == null) {
            return;
        }

        ImageView mFuntion;
        DictStoreItem dictStoreItem = DownloadDictService.mDownloadingDictItem;

        mFuntion = v.findViewById(R.id.ivFuntion);


        if (mFuntion != null) {
            // For statuses 0, 2 and 4, an item whose id is in Util.updateDictsList is set to
            // status 4 and shows the delete icon, and any other item shows the download icon.
            switch (dictStoreItem.getDownloadStatus()) {
                case 0:
                    Boolean isInList = false;
                    for (DictStoreItem d : Util.updateDictsList) {
                        if (d.getId() == dictStoreItem.getId())
                            isInList = true;
                    }
                    if (isInList) {
                        dictStoreItem.setDownloadStatus(4);
                        mFuntion.setImageResource(R.drawable.store_item_delete);
                    } else {
                        mFuntion.setImageResource(R.drawable.icon_download);
                    }
                    break;
                case 2:
                    Boolean isInUpdateList = false;
                    for (DictStoreItem d : Util.updateDictsList) {
                        if (d.getId() == dictStoreItem.getId())
                            isInUpdateList = true;
                    }
                    if (isInUpdateList) {
                        dictStoreItem.setDownloadStatus(4);
                        mFuntion.setImageResource(R.drawable.store_item_delete);
                    } else {
                        mFuntion.setImageResource(R.drawable.icon_download);
                    }
                    break;
                case 1:
                    // Maps the percent up to the next tenth: 0 to 10 shows ic_progress_10, 35
                    // shows ic_progress_40, and anything over 90 shows ic_progress_100; a negative
                    // value falls in the first bucket.
                    if (DownloadDictService.sDownloadPercent <= 10)
                        mFuntion.setImageResource(R.drawable.ic_progress_10);
                    else if (DownloadDictService.sDownloadPercent <= 20)
                        mFuntion.setImageResource(R.drawable.ic_progress_20);
                    else if (DownloadDictService.sDownloadPercent <= 30)
                        mFuntion.setImageResource(R.drawable.ic_progress_30);
                    else if (DownloadDictService.sDownloadPercent <= 40)
                        mFuntion.setImageResource(R.drawable.ic_progress_40);
                    else if (DownloadDictService.sDownloadPercent <= 50)
                        mFuntion.setImageResource(R.drawable.ic_progress_50);
                    else if (DownloadDictService.sDownloadPercent <= 60)
                        mFuntion.setImageResource(R.drawable.ic_progress_60);
                    else if (DownloadDictService.sDownloadPercent <= 70)
                        mFuntion.setImageResource(R.drawable.ic_progress_70);
                    else if (DownloadDictService.sDownloadPercent <= 80)
                        mFuntion.setImageResource(R.drawable.ic_progress_80);
                    else if (DownloadDictService.sDownloadPercent <= 90)
                        mFuntion.setImageResource(R.drawable.ic_progress_90);
                    else
                        mFuntion.setImageResource(R.drawable.ic_progress_100);
                    break;
                case 3:
                    // Status 3 shows a rotating drawable built by Util.getRotateDrawable instead
                    // of a fixed image.
                    mFuntion.setImageDrawable(Util.getRotateDrawable(R.drawable.progress_circle_rotate));
                    break;
                case 5:
                    mFuntion.setImageResource(R.drawable.icon_queue);
                    break;
                case 4:
                    Boolean isInUpdateList2 = false;
                    for (DictStoreItem d : Util.updateDictsList) {
                        if (d.getId() == dictStoreItem.getId())
                            isInUpdateList2 = true;
                    }
                    if (isInUpdateList2) {
                        dictStoreItem.setDownloadStatus(4);
                        mFuntion.setImageResource(R.drawable.store_item_delete);
                    } else {
                        mFuntion.setImageResource(R.drawable.icon_download);
                    }
                    break;
                // Any status not listed shows the download icon.
                default:
                    mFuntion.setImageResource(R.drawable.icon_download);
            }
        }
    }

    /**
     * Plain accessors for the two fragment strings; they do not look up or change the pager's
     * pages.
     */
    public String getOnlineFragment() { return OnlineFragment;  }

    public void setOnlineFragment(String onlineFragment) { OnlineFragment = onlineFragment; }

    public String getLocalFragment() { return LocalFragment;  }

    public void setLocalFragment(String localFragment) { LocalFragment = localFragment;  }

    /**
     * Rebuilds the search list from sortDicts and repaints it. The stored query is filtered again
     * only while the no-result view is visible.
     */
    public void resetSearchAdapter(){
        if (searchAdapter != null) {
            List<DictStoreItem> newList = sortDicts();
            searchAdapter.setDictsList(newList);
            searchAdapter.notifyDataSetChanged();
            if(llNoResult.getVisibility()==View.VISIBLE) {
                searchAdapter.getFilter().filter(searchText);
            }
        }
    }

    /**
     * Same as the back button, except that the keyboard is hidden from whatever view has focus
     * rather than from the search box's window.
     */
    @Override
    public void onBackPressed() {
        if(main_layout.getVisibility() == View.GONE){
            changeView(VIEW_MAIN);
            updateLocalTab();
            runOnUiThread(()->{
                Util.hideKeyboardForFocusedView(StoreActivity.this);
                Object mOnlineFragment = tabsAdapter.getItem(1);
                if(mOnlineFragment instanceof OnlineDictsFragment){
                    ((OnlineDictsFragment)mOnlineFragment).refreshList();
                    ((OnlineDictsFragment)mOnlineFragment).updateView();
                }
            });
        }else{
            runOnUiThread(()-> Util.hideKeyboardForFocusedView(StoreActivity.this));
            this.finish();
        }
    }
}

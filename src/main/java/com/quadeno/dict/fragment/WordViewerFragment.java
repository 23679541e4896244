/*
 * Shows one looked-up word across several dictionaries, with one tab and one ViewPager page per
 * dictionary entry, and keeps the tab strip and the pager selecting the same index. The view is
 * built with the single entry the fragment was given (or restored from saved state). A background
 * task then gathers the same word from every related dictionary, replaces the shared mWords list
 * on the UI thread, and rebuilds the tabs. The header lets the user toggle a favorite for the
 * selected tab's entry. It also plays US or UK pronunciation through SpeakService or the app's
 * TextToSpeech engines, with SpeakService replies arriving through a Messenger that stops the
 * spinners.
 */
package com.quadeno.dict.fragment;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.RotateDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obleto.ActionLogger;
import com.obleto.StatLogger;
import com.quadeno.dict.adapter.ContentViewPagerAdapter;
import com.quadeno.dict.app.MainActivity;
import com.quadeno.dict.app.R;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.core.ActionLogCode;
import com.quadeno.dict.core.AppConfig;
import com.quadeno.dict.core.DictStoreItem;
import com.quadeno.dict.core.WordContent;
import com.quadeno.dict.db.DictManager;
import com.quadeno.dict.db.LocalStorage;
import com.quadeno.dict.local.SaveItem;
import com.quadeno.dict.speaker.SpeakService;
import com.quadeno.dict.util.Util;
import com.quadeno.dict.view.NewRobotoTextView;
import com.quadeno.standout.QuickSearchWindow;
import com.quadeno.standout.StandOutWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as both the TabHost and the ViewPager listener, so a tab click moves the pager and a swipe
 * moves the tab host, keeping both on the same index.
 */
public class WordViewerFragment extends Fragment implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
    private TabHost mTabHost = null;
    private ImageView mCheckFavorite;
    private ViewPager mWordViewPager = null;
    private ContentViewPagerAdapter mContentViewPagerAdapter;
    private TextView mSpeakUSBtn;
    private TextView mSpeakUKBtn;
    private TextView mPhoneticUKTextView;
    private TextView mPhoneticUSTextView;
    private TextView mWordTextView;
    private View mSpeakLayout;
    private boolean mFavoriteChecked;
    private View mLoadingWordsView;
    private View mViewHeader;
    private View mAboveShadow;
    private ViewGroup mTabsView;
    /**
     * Holds one entry per tab and pager page, and is the list handed to ContentViewPagerAdapter in
     * initViews. onPostExecute refills this instance with clear/addAll instead of assigning a new
     * list, so the adapter's reference stays the one that gets updated.
     */
    private List<WordContent> mWords = new ArrayList<>();
    private AppCompatActivity mActivity;
    private LocalStorage mLocalStorage;
    private String mSelectedStructure;
    private HorizontalScrollView scrollTab;
    /**
     * The entry the fragment was opened for. It does not change when tabs change: getCurrentWord,
     * updateSpeech and the pronunciation text all follow it, not the selected tab.
     */
    private WordContent mWord;
    /**
     * The tab selected after each rebuild in updateTabBar. It changes only when isFromWofD is set,
     * and then holds the index of the last entry whose dict id is 0 or 1.
     */
    private int defaultTabIndex = 0;
    private boolean isFromWofD;

    /**
     * Leaves mWord null and mWords empty; onCreateView fills them from saved state when a word was
     * saved.
     */
    public WordViewerFragment(){}
    /**
     * Seeds mWords with just the given entry, so the first layout and the adapter have one page
     * before LoadContentAsync gathers the other dictionaries.
     */
    public WordViewerFragment(WordContent wordContent, String structure, boolean isWofD) {
        mWord = wordContent;
        mSelectedStructure = structure;
        mWords = new ArrayList<>();
        isFromWofD = isWofD;
        mWords.add(mWord);
    }

    /**
     * Returns the entry the fragment was opened for, even when another dictionary's tab is
     * selected.
     */
    public String getCurrentWord() {
        return mWord.getWord();
    }

    public void refresh(){
        if(mContentViewPagerAdapter!=null){
            mContentViewPagerAdapter.notifyDataSetChanged();
        }
    }

    public WordContent getWord() {
        return mWord;
    }

    /**
     * Resolves the entry under the current tab and sets the favorite icon and mFavoriteChecked
     * from local storage. The click handler reads that flag to decide between add and remove. Tab
     * 0 uses mWord rather than mWords.get(0); any other tab index i reads mWords.get(i). The
     * chosen dict type is also published to Util.mActiveDictId.
     */
    private void updateCheck() {
        String word = "";
        int dictType = 0;
        if(mWords != null && mWord != null) {
            if (mTabHost.getCurrentTab() > 0) {
                word = mWords.get(mTabHost.getCurrentTab()).getWord();
                dictType = mWords.get(mTabHost.getCurrentTab()).getDictType();
            } else {
                word = mWord.getWord();
                dictType = mWord.getDictType();
                Log.e("updateCheck", word +" : " + dictType);
            }
        }
        Util.mActiveDictId = dictType;
        SaveItem saveItem = new SaveItem(word, dictType);
        if (mLocalStorage.isExistWordStorage(saveItem, true)) {
            mCheckFavorite.setImageResource(R.drawable.favorite);
            mFavoriteChecked = true;
        } else {
            mCheckFavorite.setImageResource(R.drawable.unfavorite);
            mFavoriteChecked = false;
        }
    }

    /**
     * Decides pronunciation controls from mWord's dict type only. Types 0, 2 and 5 show the speak
     * layout and any other type hides it. Type 5 keeps the layout (and its phonetic text) but
     * hides both speak buttons.
     */
    private void updateSpeech() {
        if(mWord != null) {
            if (mWord.getDictType() == 0 || mWord.getDictType() == 2 || mWord.getDictType() == 5) {
                mSpeakLayout.setVisibility(View.VISIBLE);
            } else {
                mSpeakLayout.setVisibility(View.GONE);
            }

            if (mWord.getDictType() == 5) {
                mSpeakUSBtn.setVisibility(View.GONE);
                mSpeakUKBtn.setVisibility(View.GONE);
            } else {
                mSpeakUSBtn.setVisibility(View.VISIBLE);
                mSpeakUKBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Linear search for the first entry whose dict id matches, falling back to page 0. For
     * example, with dict ids [3, 7, 1], share_id 7 gives 1, and share_id 9 gives 0.
     */
    private int getCurrentPage(int share_id) {
        int index = 0;
        for (WordContent wordContent : mWords) {
            if (wordContent.getDictId() == share_id) {
                return index;
            }
            index++;
        }
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateView, because updateCheck and the favorite handler use
        // mLocalStorage.
        mLocalStorage = LocalStorage.getInstance();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity, or this cast throws. Several handlers later cast
        // mActivity back to MainActivity.
        mActivity = (MainActivity) activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here. State is restored first, because initViews hands mWords to the
        // adapter and reads mWord. updateCheck and updateSpeech need the views that initViews
        // looks up. Only then does the load task start, and its onPostExecute needs those views
        // too.
        View view = inflater.inflate(R.layout.fragment_wordviewer, null);
        DictManager dictManager = DictManager.getInstance();
        // After recreation, the saved word and dict id are looked up again in DictManager, and the
        // list is reset to that single entry until the load task refills it.
        if (savedInstanceState != null) {
            String currentWord = savedInstanceState.getString("current_word");
            int dict_id = savedInstanceState.getInt("dict_id", 0);
            if(currentWord != null) {
                mWord = dictManager.getWord(currentWord, dict_id);
                mWords = new ArrayList<>();
                mWords.add(mWord);
            }
        }
        initViews(view);
        updateCheck();
        updateSpeech();
        new LoadContentAsync().execute();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Runs after loading. It shows mWord's phonetics, moves the pager and tab host to mWord's
     * dictionary, and rebuilds the tab bar. updateTabBar ends by selecting defaultTabIndex, so
     * that choice is the one left selected.
     */
    private void updateViews() {
        if(mWord != null) {
            if (!TextUtils.isEmpty(mWord.getPhonetic())) {
                mPhoneticUKTextView.setText(mWord.getPhonetic());
                if(!TextUtils.isEmpty(mWord.getPhonetic(false))) {
                    mPhoneticUSTextView.setVisibility(View.VISIBLE);
                    mPhoneticUSTextView.setText(mWord.getPhonetic(false));
                }else{
                    mPhoneticUSTextView.setVisibility(View.GONE);
                }
            }
            mWordViewPager.setCurrentItem(getCurrentPage(mWord.getDictId()), true);
            mTabHost.setCurrentTab(getCurrentPage(mWord.getDictId()));
            updateTabBar((AppCompatActivity) mActivity);
        }

        // With several entries, the header shows the first non-empty phonetic, but any dict type 2
        // entry overrides it, and the last such entry wins. For example, types [0 "a", 2 "b", 5
        // "c"] give "a", then "b", and "c" is skipped because the value is non-empty and the type
        // is not 2, so "b" is shown.
        if (mWords.size() > 1) {
            String phonetic_uk = "";
            String phonetic_us = "";
            for (WordContent wordContent : mWords) {
                if(wordContent != null && !TextUtils.isEmpty(wordContent.getPhonetic())) {
                    if (phonetic_uk.equalsIgnoreCase("") || wordContent.getDictType() == 2) {
                        phonetic_uk = wordContent.getPhonetic();
                        phonetic_us = wordContent.getPhonetic(false);
                    }
                }
            }

            if (!TextUtils.isEmpty(phonetic_uk)) {
                mPhoneticUKTextView.setVisibility(View.VISIBLE);
                mPhoneticUKTextView.setText(phonetic_uk);
            }else{
                mPhoneticUKTextView.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(phonetic_us)) {
                mPhoneticUSTextView.setVisibility(View.VISIBLE);
                mPhoneticUSTextView.setText(phonetic_us);
            }else{
                mPhoneticUSTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up and wires every view the other methods use. It must run before updateCheck,
     * updateSpeech, updateViews and the load task. The adapter is created here but is only
     * attached to the pager in onPostExecute.
     */
    public void initViews(View view) {
        mViewHeader = view.findViewById(R.id.viewHeader);
        scrollTab = view.findViewById(R.id.scrollTab);
        mWordViewPager = view.findViewById(R.id.viewpager);

        mWordViewPager.setOnPageChangeListener(this);
        // Keeps up to three pages on each side of the current page alive, so swiping between
        // nearby dictionaries does not rebuild their pages.
        mWordViewPager.setOffscreenPageLimit(3);
        mContentViewPagerAdapter = new ContentViewPagerAdapter(mActivity, mViewHeader, (ImageView) view.findViewById(R.id.shadow), mWords, mSelectedStructure);
        mAboveShadow = view.findViewById(R.id.above_shadow);
        Log.e("initViews", "mWords : " + mWords.size());
        mTabHost = view.findViewById(android.R.id.tabhost);
        mTabHost.setup();
        mTabHost.setOnTabChangedListener(this);

        mTabsView = view.findViewById(R.id.layout_tabs);
        mCheckFavorite = view.findViewById(R.id.checkFavorite);
        // Toggles the favorite for the entry under the selected tab, using the mFavoriteChecked
        // value set by updateCheck. It then calls updateCheck again so the icon and flag show the
        // new stored state. A tab index past the end of mWords is caught and only printed.
        mCheckFavorite.setOnClickListener((v) -> {
            try {
                int selectedTabIndex = mTabHost.getCurrentTab();
                WordContent wordContent = mWords.get(selectedTabIndex);
                SaveItem saveItem = new SaveItem(wordContent.getWord(), wordContent.getDictType());
                if (!mFavoriteChecked) {
                    mLocalStorage.addFavorite(saveItem);
                    ActionLogger.log(mActivity, ActionLogCode.ACTIONLOG_102104);
                    StatLogger.log(getContext(), ActionLogCode.STAT_103);
                    Util.showToast(mActivity, getString(R.string.add_to_favorite), Toast.LENGTH_SHORT);
                } else {
                    mLocalStorage.removeWordStorage(saveItem, true);
                    ActionLogger.log(mActivity, ActionLogCode.ACTIONLOG_102105);
                    StatLogger.log(getContext(), ActionLogCode.STAT_104);
                    Util.showToast(mActivity, getString(R.string.remove_from_favorite), Toast.LENGTH_SHORT);
                }
                updateCheck();
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        });

        view.findViewById(R.id.back_to_previous).setOnClickListener((v) -> {
            if(mActivity != null && mActivity instanceof MainActivity){
                mActivity.onBackPressed();
            }
        });

        // Leaves the viewer for the search screen. The flags and the trailing 0 are MainActivity's
        // own switchFragment parameters.
        view.findViewById(R.id.editSearchMain).setOnClickListener(v -> {
                    ((MainActivity) getActivity()).switchFragment(MainActivity.FRAGMENT_TYPE.SEARCH, true, true, false, 0);
        });


        // When the quick search window preference is on, that window is hidden before voice search
        // starts, in the same way onResume hides it.
        view.findViewById(R.id.voice_btn).setOnClickListener(v -> {
            ActionLogger.log(mActivity, ActionLogCode.ACTIONLOG_VOICE_INPUT);
            if (WorkbenchApp.getAppConfig().getIntValue("pref_qs_opened", 0) != 0) {
                StandOutWindow.setVisibleQS(0, false, MainActivity.isFromShare, QuickSearchWindow.class);
            }
            ((MainActivity) mActivity).startVoiceSearch();
        });

        mWordTextView = view.findViewById(R.id.word);
        mPhoneticUKTextView = view.findViewById(R.id.phonetic_uk);
        mPhoneticUSTextView = view.findViewById(R.id.phonetic_us);
        // The text set here is what both speak buttons and the SpeakService reply handler
        // pronounce, so it must be filled before any speak click.
        if(mWord != null) {
            mWordTextView.setText(mWord.getWord());
            String phonetic_uk = mWord.getPhonetic(true);
            String phonetic_us = mWord.getPhonetic(false);
            if (TextUtils.isEmpty(phonetic_us)) {
                mPhoneticUSTextView.setVisibility(View.GONE);
            } else {
                mPhoneticUSTextView.setVisibility(View.VISIBLE);
            }
            if (TextUtils.isEmpty(phonetic_uk)) {
                mPhoneticUKTextView.setVisibility(View.GONE);
            } else {
                mPhoneticUKTextView.setVisibility(View.VISIBLE);
            }
        }
        mSpeakLayout = view.findViewById(R.id.speak_layout);
        mSpeakUSBtn = view.findViewById(R.id.speak_us_btn);
        mSpeakUKBtn = view.findViewById(R.id.speak_uk_btn);

        mLoadingWordsView = view.findViewById(R.id.progressBarLoadingTab);
        // Needs mSpeakUSBtn, mSpeakUKBtn and mWordTextView to be assigned first, because it
        // installs click listeners on them.
        setupSpeakBtn();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(mWord != null) {
            outState.putString("current_word", mWord.getWord());
            outState.putInt("dict_id", mWord.getDictId());
            super.onSaveInstanceState(outState);
        }else{
            super.onSaveInstanceState(null);
        }
    }

    /**
     * Every tab gets an empty placeholder view from MyTabFactory, because the visible content
     * lives in the ViewPager pages, not in the TabHost.
     */
    private void addTab(MainActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec) {
        if (tabHost != null) {
            MyTabFactory fact = new MyTabFactory(activity);
            tabSpec.setContent(fact);
            if (tabSpec != null)
                tabHost.addTab(tabSpec);
        }
    }

    @Override
    public void onTabChanged(String tabName) {
        int selectedTabIndex = mTabHost.getCurrentTab();
        if (selectedTabIndex > 3) {
            scrollTab.fullScroll(View.FOCUS_RIGHT);
        }
        if (selectedTabIndex < 3) {
            scrollTab.fullScroll(View.FOCUS_LEFT);
        }
        mWordViewPager.setCurrentItem(selectedTabIndex);

        updateTabSelector();
    }

    /**
     * Tab clicks from the custom strip come through here, so a click reaches onTabChanged and from
     * there the pager.
     */
    public void selectTab(int position) {
        mTabHost.setCurrentTab(position);
    }

    /**
     * Refreshes the favorite icon for the new tab. It also marks the i-th child of the tab strip
     * as selected when it is a NewRobotoTextView, which assumes strip children are in the same
     * order as tabs.
     */
    public void updateTabSelector() {
        int selectedTabIndex = mTabHost.getCurrentTab();

        updateCheck();

        for (int i = 0; i < mTabsView.getChildCount(); i++) {
            View view = mTabsView.getChildAt(i);
            if (view instanceof NewRobotoTextView) {
                ((NewRobotoTextView) view).setSelected(selectedTabIndex == i);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        int currentPage = mWordViewPager.getCurrentItem();
        mTabHost.setCurrentTab(currentPage);
        mContentViewPagerAdapter.showHeader(true);
        mContentViewPagerAdapter.resetBar();
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onResume() {
        super.onResume();
        if(mActivity == null) return;
        if (WorkbenchApp.getAppConfig().getIntValue("pref_qs_opened", 0) != 0) {
            StandOutWindow.setVisibleQS(0, false, MainActivity.isFromShare, QuickSearchWindow.class);
        }
        new Handler().postDelayed(() -> Util.hideKeyboardNew(mActivity), 500);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (WorkbenchApp.getAppConfig().getIntValue("pref_qs_opened", 0) != 0) {
            StandOutWindow.setVisibleQS(0, true, false, QuickSearchWindow.class);
        }
    }

    /**
     * Rebuilds the tab host and the strip from mWords. The strip and the shadow are hidden when
     * there are fewer than two entries. Tabs share the screen width when there are three or fewer
     * entries; for example, 1080 px over 3 entries gives 360 px each. With four or more entries,
     * tabs wrap their content and the strip scrolls. Entries with a null short name get neither a
     * strip item nor a tab.
     */
    public void updateTabBar(AppCompatActivity activity) {
        if (mWords == null || mWords.size() < 2) {
            mTabsView.setVisibility(View.GONE);
            mAboveShadow.setVisibility(View.GONE);
        } else {
            mTabsView.setVisibility(View.VISIBLE);
            mAboveShadow.setVisibility(View.VISIBLE);
        }

        if (mWords != null) {
            mTabHost.clearAllTabs();
            mTabsView.removeAllViews();
            Display display = ((WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int tabWidth = 0;
            if (mWords.size() > 0) {
                tabWidth = size.x / mWords.size();
            }
            for (int i = 0; i < mWords.size(); i++) {
                WordContent wordContent = mWords.get(i);
                if(isFromWofD){
                    if(wordContent.getDictId() == 0 || wordContent.getDictId() == 1){
                        defaultTabIndex = i;
                    }
                }
                if(wordContent!=null) {
                    String tab_name;
                    // Picks the dictionary's English-facing short name when the display language
                    // is "en" and the other short name otherwise. The result is both the label and
                    // the TabHost tag.
                    if (AppConfig.getDisplayLanguage().equalsIgnoreCase("en")) {
                        tab_name = wordContent.getmDict().getmShortNameEV();
                    } else {
                        tab_name = wordContent.getmDict().getmShortNameVE();
                    }
                    if(tab_name!=null) {
                        LayoutInflater mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View tab_item = mInflater.inflate(R.layout.tab_item, null);
                        TextView tabName = tab_item.findViewById(R.id.tab_item);
                        tabName.setText(tab_name.toUpperCase());
                        tabName.setTextSize(14);
                        int finalI = i;
                        tabName.setOnClickListener(v -> {
                            tabName.setSelected(true);
                            selectTab(finalI);
                        });
                        tabName.setBackgroundResource(R.drawable.tab_indicator_selector);
                        tabName.setPadding(20, 0, 20, 0);
                        LinearLayout.LayoutParams param;
                        if (mWords.size() <= 3) {
                            param = new LinearLayout.LayoutParams(tabWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                        } else {
                            param = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        param.gravity = Gravity.CENTER;
                        mTabsView.addView(tab_item, i, param);
                        TabHost.TabSpec spec = mTabHost.newTabSpec(tab_name);
                        spec.setIndicator(tab_name);
                        addTab((MainActivity) mActivity, mTabHost, spec);
                    }
                }
            }
            // Runs after the loop, so the default tab, the selection marks and the header size are
            // applied once to the complete set of tabs.
            Log.e("defaultTabIndex", "defaultTabIndex: "+defaultTabIndex );
            selectTab(defaultTabIndex);
            updateTabSelector();
            mContentViewPagerAdapter.updateHeaderSize();
        }
    }

    /**
     * Each running spinner animator is kept so that the next update call for the same button can
     * cancel it.
     */
    private ObjectAnimator mUSProgressAnim;
    private ObjectAnimator mUKProgressAnim;

    /**
     * Any running animator is always cancelled first, and nothing more happens when the fragment
     * is no longer attached. With run set, the RotateDrawable's level is animated up to 10000 (a
     * full sweep of its rotation range) every 700 ms, repeating indefinitely. Without run, the
     * static speak icon is restored.
     */
    public void updateUSProgress(boolean run) {
        if (mUSProgressAnim != null) {
            mUSProgressAnim.cancel();
            mUSProgressAnim = null;
        }
        if(mActivity == null || !isAdded() || isDetached()){
            return;
        }
        if (run) {
            RotateDrawable icon_progress = (RotateDrawable) getResources().getDrawable(R.drawable.progress_circle_rotate_speak);
            ObjectAnimator anim = ObjectAnimator.ofInt(icon_progress, "level", 10000);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setInterpolator(new LinearInterpolator());
            anim.setDuration(700);
            anim.start();
            mUSProgressAnim = anim;
            mSpeakUSBtn.setCompoundDrawablesWithIntrinsicBounds(icon_progress, null, null, null);
        } else {
            mSpeakUSBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_speak), null, null, null);
        }
    }

    /**
     * Mirrors updateUSProgress for the UK button, using its own animator field.
     */
    public void updateUKProgress(boolean run) {
        if (mUKProgressAnim != null) {
            mUKProgressAnim.cancel();
            mUKProgressAnim = null;
        }
        if(mActivity == null || !isAdded() || isDetached()){
            return;
        }
        if (run) {
            RotateDrawable icon_progress = (RotateDrawable) getResources().getDrawable(R.drawable.progress_circle_rotate_speak);
            ObjectAnimator anim = ObjectAnimator.ofInt(icon_progress, "level", 10000);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setInterpolator(new LinearInterpolator());
            anim.setDuration(700);
            anim.start();
            mUKProgressAnim = anim;
            mSpeakUKBtn.setCompoundDrawablesWithIntrinsicBounds(icon_progress, null, null, null);
        } else {
            mSpeakUKBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_speak), null, null, null);
        }
    }

    // Reply from SpeakService: arg1 is the language, arg2 == 0 means fall back to TTS
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any language value other than SpeakService.LANG_US stops the UK spinner, so each
            // reply clears exactly one of the two spinners.
            if (msg.arg2 == 0) {
                WorkbenchApp.speakTTS(msg.arg1, mWordTextView.getText().toString());
            }

            if (msg.arg1 == SpeakService.LANG_US) {
                updateUSProgress(false);
            } else {
                updateUKProgress(false);
            }
        }
    };
    /**
     * Reply channel given to SpeakService.speak. Its replies reach the handler above, which ends
     * the spinner and may fall back to TTS.
     */
    private final Messenger mMessenger = new Messenger(handler);

    /**
     * When online, both accents of mWord are prefetched up front. Each speak button proceeds only
     * when the buttons are shown (updateSpeech toggles both together) and the word text is
     * non-empty.
     */
    private void setupSpeakBtn() {
        if (WorkbenchApp.isNetworkConnected(mActivity)) {
            if(mWord != null) {
                String word = mWord.getWord();
                SpeakService.cacheSound(word, SpeakService.SpeakLanguage.UK);
                SpeakService.cacheSound(word, SpeakService.SpeakLanguage.US);
            }
        }
        mSpeakUSBtn.setOnClickListener(v -> {
            if (mSpeakUKBtn.getVisibility() == View.VISIBLE && mWordTextView.getText().toString().length() > 0) {
                ActionLogger.log(mActivity, ActionLogCode.ACTIONLOG_102108);
                // With the "hm" preference, which is also the default, the order is SpeakService
                // when online, then the US TTS engine if it reports Locale.US country support,
                // then an error toast. Any other value tries TTS first, then SpeakService.
                if (WorkbenchApp.getAppConfig().getValue("preference_speech_method", "hm").equals("hm")) {
                    if (WorkbenchApp.isNetworkConnected(mActivity)) {
                        Log.d("Speech", "human speak");
                        StatLogger.log(mActivity, ActionLogCode.STAT_112);
                        SpeakService.speak(mMessenger, mActivity, mWordTextView.getText().toString(), SpeakService.SpeakLanguage.US);
                        // The spinner starts only for uncached audio. The handler's reply turns it
                        // off.
                        if (!SpeakService.isCached(mWordTextView.getText().toString(), SpeakService.SpeakLanguage.US))
                            updateUSProgress(true);
                    } else if (WorkbenchApp.mTTS_US != null && WorkbenchApp.mTTS_US.isLanguageAvailable(Locale.US) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                        Log.d("Speech", "tts speak");
                        StatLogger.log(mActivity, ActionLogCode.STAT_112);
                        WorkbenchApp.mTTS_US.speak(mWordTextView.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);
                    } else {
                        StatLogger.log(mActivity, ActionLogCode.STAT_113);
                        Util.showToast(mActivity, getString(R.string.tts_error_engine_not_found), Toast.LENGTH_SHORT);
                    }
                } else {
                    if (WorkbenchApp.mTTS_US != null && WorkbenchApp.mTTS_US.isLanguageAvailable(Locale.US) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                        Log.d("Speech", "tts speak");
                        StatLogger.log(mActivity, ActionLogCode.STAT_112);
                        WorkbenchApp.mTTS_US.speak(mWordTextView.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);
                    } else if (WorkbenchApp.isNetworkConnected(mActivity)) {
                        Log.d("Speech", "human speak");
                        StatLogger.log(mActivity, ActionLogCode.STAT_112);
                        SpeakService.speak(mMessenger, mActivity, mWordTextView.getText().toString(), SpeakService.SpeakLanguage.US);
                        if (!SpeakService.isCached(mWordTextView.getText().toString(), SpeakService.SpeakLanguage.US))
                            updateUSProgress(true);
                    } else {
                        StatLogger.log(mActivity, ActionLogCode.STAT_113);
                        Util.showToast(mActivity, getString(R.string.tts_error_engine_not_found), Toast.LENGTH_SHORT);
                    }
                }
            }
        });

        // Same decision order as the US button, but using the UK engine, Locale.UK and the UK
        // statistics codes.
        mSpeakUKBtn.setOnClickListener(v -> {
            if (mSpeakUSBtn.getVisibility() == View.VISIBLE && mWordTextView.getText().toString().length() > 0) {
                ActionLogger.log(mActivity, ActionLogCode.ACTIONLOG_102107);
                if (WorkbenchApp.getAppConfig().getValue("preference_speech_method", "hm").equals("hm")) {
                    if (WorkbenchApp.isNetworkConnected(mActivity)) {
                        Log.d("Speech", "human speak");
                        StatLogger.log(mActivity, ActionLogCode.STAT_110);
                        SpeakService.speak(mMessenger, mActivity, mWordTextView.getText().toString(), SpeakService.SpeakLanguage.UK);
                        if (!SpeakService.isCached(mWordTextView.getText().toString(), SpeakService.SpeakLanguage.UK))
                            updateUKProgress(true);
                    } else if (WorkbenchApp.mTTS_UK != null && WorkbenchApp.mTTS_UK.isLanguageAvailable(Locale.UK) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                        Log.d("Speech", "tts speak");
                        StatLogger.log(mActivity, ActionLogCode.STAT_110);
                        WorkbenchApp.mTTS_UK.speak(mWordTextView.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);
                    } else {
                        Util.showToast(mActivity, getString(R.string.tts_error_engine_not_found), Toast.LENGTH_SHORT);
                        StatLogger.log(mActivity, ActionLogCode.STAT_111);
                    }
                } else {
                    if (WorkbenchApp.mTTS_UK != null && WorkbenchApp.mTTS_UK.isLanguageAvailable(Locale.UK) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                        Log.d("Speech", "tts speak");
                        StatLogger.log(mActivity, ActionLogCode.STAT_110);
                        WorkbenchApp.mTTS_UK.speak(mWordTextView.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);
                    } else if (WorkbenchApp.isNetworkConnected(mActivity)) {
                        Log.d("Speech", "human speak");
                        StatLogger.log(mActivity, ActionLogCode.STAT_110);
                        SpeakService.speak(mMessenger, mActivity, mWordTextView.getText().toString(), SpeakService.SpeakLanguage.UK);
                        if (!SpeakService.isCached(mWordTextView.getText().toString(), SpeakService.SpeakLanguage.UK))
                            updateUKProgress(true);
                    } else {
                        Util.showToast(mActivity, getString(R.string.tts_error_engine_not_found), Toast.LENGTH_SHORT);
                        StatLogger.log(mActivity, ActionLogCode.STAT_111);
                    }
                }
            }
        });
    }

    /**
     * Collects the word's entry from every related dictionary off the UI thread into its own list.
     * Only onPostExecute, on the UI thread, touches mWords, the pager and the tabs.
     */
    private class LoadContentAsync extends AsyncTask<Void, Void, Void> {
        /**
         * After the loop these hold the last dictionary's source and destination ids. Both start
         * at -1, so with no dictionaries they are equal and the changed-dictionary step is
         * skipped.
         */
        private int srcId = -1;
        private int desId = -1;
        private final ArrayList<WordContent> mLoadedWords = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mTabsView.setVisibility(View.GONE);
            mAboveShadow.setVisibility(View.GONE);
            mLoadingWordsView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(mWord != null) {
                // Gathers entries in three steps: dictionaries of mWord's type with active ones
                // first; Util.changedDicts when the last source and destination ids differ and the
                // Util check passes; and the type 0 dictionaries when mWord's type is 2 or 9.
                // There is no duplicate check, so an id listed by more than one step gives more
                // than one entry.
                List<DictStoreItem> arrDict = sortList(Util.getDictsByTypeforSection(mWord.getDictType()));
                if (arrDict != null) {
                    for (final DictStoreItem item : arrDict) {
                        srcId = item.getmSrcId();
                        addWord(mWord, item.getId());
                        desId = item.getmDesId();
                    }
                }
                if (srcId != desId) {
                    if (Util.checkExistDesDictWordView(srcId, srcId)) {
                        for (DictStoreItem item : Util.changedDicts) {
                            addWord(mWord, item.getId());
                        }
                    }
                }

                if (mWord.getDictType() == 2 || mWord.getDictType() == 9) {
                    List<DictStoreItem> ukDicts = Util.getDictsByTypeforSection(0);
                    if (ukDicts != null) {
                        for (final DictStoreItem item : ukDicts) {
                            addWord(mWord, item.getId());
                        }
                    }
                }
                Log.e("WVF", "addWord : " + mLoadedWords.size());
            }
            return null;
        }

        // Active dictionaries first, inactive ones after
        private List<DictStoreItem> sortList(List<DictStoreItem> arrDict) {
            List<DictStoreItem> first = new ArrayList<>();
            List<DictStoreItem> last = new ArrayList<>();
            for(DictStoreItem item: arrDict){
                if(item.isActive()){
                    first.add(item);
                }else{
                    last.add(item);
                }
            }
            for(DictStoreItem item: last){
                first.add(item);
            }
            return first;
        }

        /**
         * Reuses the given entry when the id is its own dictionary, and otherwise looks the word
         * up in that dictionary. Lookups that return null add nothing, so dictionaries without the
         * word get no tab.
         */
        private void addWord(WordContent word, int id) {
            Log.e("WVF", "addWord : " + word.getWord() +" : " + id);
            if (word.getDictId() == id) {
                mLoadedWords.add(word);
            } else {
                WordContent wordContent = DictManager.getInstance().getWord(word.getWord(), id);
                if(wordContent!=null) {
                    mLoadedWords.add(wordContent);
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mLoadingWordsView.setVisibility(View.GONE);
            mWords.clear();
            mWords.addAll(mLoadedWords);
            mWordViewPager.setAdapter(mContentViewPagerAdapter);
            mContentViewPagerAdapter.notifyDataSetChanged();
            updateViews();
        }
    }

    /**
     * Loads the active type's dictionaries into DictManager in the background, then starts
     * LoadContentAsync so the entry lookups run against them.
     */
    class InitDictAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            DictManager.getInstance().addDictByType(mActivity, WorkbenchApp.getActiveType());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            new LoadContentAsync().execute();
        }
    }

    /**
     * Supplies an empty zero-size view for each tab, because TabHost needs content for every tab
     * while this screen shows content in the ViewPager.
     */
    public static class MyTabFactory implements TabHost.TabContentFactory {
        private final Context mContext;

        public MyTabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }
}

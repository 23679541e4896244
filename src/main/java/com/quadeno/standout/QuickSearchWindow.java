/*
 * Runs a floating quick-search dictionary window on the StandOut window framework. A search string
 * from the start intent, the clipboard or a clicked link goes through doSearch or doSearchCross
 * into a background lookup, whose result seeds mWords and a fresh ContentViewPagerAdapter.
 * LoadContentAsync then fetches the same word from each dictionary listed for its type, replaces
 * mWords, and calls updateViews, which fills the header, phonetics and speak buttons and rebuilds
 * the tab strip through updateTabBar. Tabs and pager pages normally share indexes into mWords and
 * are kept in step by onTabChanged and onPageSelected, while updateCheck makes the favorite icon
 * follow the current tab. Pronunciation goes either to SpeakService, which reports back through
 * mMessenger to the handler, or to the app's text-to-speech engines.
 */
package com.quadeno.standout;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.RotateDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obleto.ActionLogger;
import com.quadeno.dict.adapter.ListChildPartAdapter;
import com.quadeno.dict.app.MainActivity;
import com.quadeno.dict.app.R;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.controller.Controller;
import com.quadeno.dict.core.ActionLogCode;
import com.quadeno.dict.core.AppConfig;
import com.quadeno.dict.core.DictStoreItem;
import com.quadeno.dict.core.WordContent;
import com.quadeno.dict.db.DictManager;
import com.quadeno.dict.db.LocalStorage;
import com.quadeno.dict.db.SuggestionStorage;
import com.quadeno.dict.local.SaveItem;
import com.quadeno.dict.speaker.SpeakService;
import com.quadeno.dict.util.Util;
import com.quadeno.dict.view.NewRobotoTextView;
import com.quadeno.dict.view.WordContentListView;
import com.quadeno.dict.wordobj.ChildPart;
import com.quadeno.standout.constants.StandOutFlags;
import com.quadeno.standout.ui.Window;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own TabHost and ViewPager listener. The TabHost only holds an index, because its tab
 * contents are empty placeholder views; the dictionary text lives in the ViewPager pages.
 */
public class QuickSearchWindow extends StandOutWindow implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

    /**
     * Shows the looked-up headword. The speak buttons and speackTTS read this view's text rather
     * than mWord, so speaking relies on updateViews having filled it.
     */
    TextView mWordTextView;

    private DictManager mDictManager;
    private LocalStorage mLocalStorage;
    private ImageView mFavoriteBtn;
    private TextView mPhoneticUKTextView;
    private TextView mPhoneticUSTextView;
    private LinearLayout speakLayout;
    private TextView mSpeakUSBtn;
    private TextView mSpeakUKBtn;

    long mSuggestPos = 0;
    long currentPos = -1L;

    private View mAboveShadow;

    /**
     * Main result of the latest lookup. LookupAsync sets it to null and then fills it on the
     * background thread, and LookupAsyncCross writes it on the UI thread; LoadContentAsync and
     * updateViews read it afterwards.
     */
    private WordContent mWord;
    LinearLayout linearContent;

    /**
     * Window built for this id in createAndAttachView. LookupAsync replaces it with the focused
     * window when a lookup finds nothing, even if that is null, and otherwise uses it to close the
     * edit field's drop-down.
     */
    Window mWindow;

    private ContentViewPagerAdapter mContentViewPagerAdapter;

    private View mLoadingWordsView;
    private ViewGroup mTabsView;
    /**
     * Word from the start intent's "word" extra. onStartCommand overwrites it on every start, with
     * null when the extra is absent, and createAndAttachView searches it when it is non-empty.
     */
    String mWordOutSide;
    /**
     * Trimmed text of the last clipboard search. doClipboardTask starts a fresh clipboard search
     * only when the new trimmed text differs from it or a translate flag forces one.
     */
    String lastClipboardText = "";
    /**
     * Last text handed to a lookup. doSearch and doSearchCross drop any request equal to it,
     * ignoring case; doSearch stores it trimmed and doSearchCross stores it as given.
     */
    String lastSearchText = "";
    private HorizontalScrollView scrollTab;
    private TabHost mTabHost = null;
    private ViewPager mWordViewPager = null;
    private View mViewHeader;
    /**
     * One entry per dictionary page and tab, in pager order. The same list object is handed to
     * every ContentViewPagerAdapter, so clearing and refilling it here changes what the adapter
     * shows after notifyDataSetChanged.
     */
    private final List<WordContent> mWords = new ArrayList<WordContent>();
    /**
     * Set by LookupAsync when the search came with a selected structure, and read by updateTabBar
     * to pick a default tab whose dictId is 0 or 1 instead of tab 0. LookupAsyncCross leaves it
     * unchanged.
     */
    private boolean fromStruc = false;
    /**
     * Tab selected at the end of updateTabBar. It is not reset before the loop, so with fromStruc
     * set and no entry of dictId 0 or 1 it keeps its previous value.
     */
    private int defaultTabIndex = 0;
    /**
     * Mirrors the favorite icon as last set by updateCheck, and decides whether a click adds the
     * favorite or removes it.
     */
    private boolean mFavoriteChecked;
    /**
     * Spinner animators for the two speak buttons. Each update*Progress call cancels the running
     * one first, so at most one spin per button runs at a time.
     */
    private ObjectAnimator mUSProgressAnim;
    private ObjectAnimator mUKProgressAnim;


    /**
     * Receives replies from SpeakService through mMessenger. arg1 names the language, and any
     * value other than LANG_US is handled as UK. When arg2 is 0 the word is also spoken with the
     * local text-to-speech engine. In every case the matching button's spinner is replaced by the
     * speaker icon.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg2 == 0) {
                speackTTS(msg.arg1);
            }
            if (msg.arg1 == SpeakService.LANG_US) {
                updateUSProgress(false);

            } else {
                updateUKProgress(false);

            }
        }
    };

    /**
     * Passed to SpeakService.speak so that the service's reply reaches handler.
     */
    private final Messenger mMessenger = new Messenger(handler);
    /**
     * Static reference to the running window service, set in createAndAttachView and used as the
     * context for toasts and SpeakService calls.
     */
    static Context quickSearchContext;

    /**
     * Inflates quick_search into the frame and caches its views. The content area starts
     * invisible, and only LoadContentAsync.onPostExecute shows it. The speak and favorite
     * listeners are wired before any search, so a search started here from mWordOutSide finds them
     * ready. That search passes isFromCB as true, so LookupAsync applies its eight-word and
     * 100-character limit to it.
     */
    @Override
    public void createAndAttachView(int id, FrameLayout frame) {
        mDictManager = DictManager.getInstance();
        mLocalStorage = LocalStorage.getInstance();
        quickSearchContext = this;

        mWindow = getWindow(id);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View ll = inflater.inflate(R.layout.quick_search, frame, true);
        mViewHeader = ll.findViewById(R.id.viewHeader);
        scrollTab = ll.findViewById(R.id.scrollTab);
        mWordViewPager = ll.findViewById(R.id.viewpager);
        mWordViewPager.setOnPageChangeListener(this);
        // Keeps up to three pages on each side of the current one alive, so switching between
        // nearby dictionaries does not rebuild their lists.
        mWordViewPager.setOffscreenPageLimit(3);
        mTabHost = ll.findViewById(android.R.id.tabhost);
        mTabHost.setup();
        mTabHost.setOnTabChangedListener(this);
        mTabsView = ll.findViewById(R.id.layout_tabs);
        linearContent = ll.findViewById(R.id.linear_content);
        linearContent.setVisibility(View.INVISIBLE);
        mWordTextView = ll.findViewById(R.id.word);
        mPhoneticUKTextView = ll.findViewById(R.id.phonetic_uk);
        mPhoneticUSTextView = ll.findViewById(R.id.phonetic_us);
        speakLayout = ll.findViewById(R.id.speak_layout);
        mSpeakUSBtn = ll.findViewById(R.id.speak_us_btn);
        mSpeakUKBtn = ll.findViewById(R.id.speak_uk_btn);
        mLoadingWordsView = ll.findViewById(R.id.progressBarLoadingTab);
        mAboveShadow = ll.findViewById(R.id.above_shadow);

        setupSpeakBtn();

        // Called for its effect on the SuggestionStorage singleton; the returned instance is not
        // kept.
        SuggestionStorage.getInstance(getApplicationContext());
        mFavoriteBtn = ll.findViewById(R.id.checkFavorite);
        setupFavoriteBtn();

        if (!TextUtils.isEmpty(mWordOutSide)) {
            doSearch(mWordOutSide, true, true, false, true);
        }

    }


    /**
     * Rebuilds the tab header row and the TabHost tabs from mWords, then selects defaultTabIndex.
     * It does nothing until a lookup has set an adapter. Each word gets a header view for display
     * and a TabSpec that serves only as an index. A word whose short name is null gets neither, so
     * later words land on lower tab indexes than their mWords positions.
     */
    public void updateTabBar() {
        if (mContentViewPagerAdapter != null) {
            if (mWords != null && mWords.size() > 0) {
                mTabHost.clearAllTabs();
                mTabsView.removeAllViews();
                // get screen size
                WindowManager wm = (WindowManager) WorkbenchApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                // Equal share of the screen width, used only when there are at most three tabs.
                // For example, a 1080-pixel-wide screen with 3 words gives 360 pixels per tab,
                // while four or more tabs wrap their text and scroll inside scrollTab. This code
                // runs only for a non-empty list, so the division never meets zero.
                final int widthTab = size.x / mWords.size();

                for (int i = 0; i < mWords.size(); i++) {

                    WordContent wordContent = mWords.get(i);

                    // With fromStruc set, the last word whose dictId is 0 or 1 wins. For example,
                    // dictIds [3, 1, 0] end with a default of index 2.
                    if (fromStruc) {
                        if ((wordContent.getDictId() == 0) || (wordContent.getDictId() == 1))
                            defaultTabIndex = i;
                    } else {
                        defaultTabIndex = 0;
                    }

                    String shortName = "";
                    // An English display uses the EV short name, and any other display language
                    // uses the VE one.
                    if (AppConfig.getDisplayLanguage().equalsIgnoreCase("en")) {
                        shortName = mWords.get(i).getmDict().getmShortNameEV();
                    } else {
                        shortName = mWords.get(i).getmDict().getmShortNameVE();
                    }

                    if (shortName != null) {
                        LayoutInflater inflater = (LayoutInflater) WorkbenchApp.getAppContext()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View tabHeaderView = inflater.inflate(R.layout.tab_item, null);
                        final TextView tabItem = tabHeaderView.findViewById(R.id.tab_item);
                        tabItem.setText(shortName.toUpperCase());
                        tabItem.setTextSize(12);
                        final int tempPos = i;
                        // Clicking a header selects the tab by its loop index, and onTabChanged
                        // then moves the pager.
                        tabItem.setOnClickListener(v -> {
                            tabItem.setSelected(true);
                            selectTab(tempPos);
                        });
                        tabItem.setBackgroundResource(R.drawable.tab_indicator_selector);
                        tabItem.setPadding(20, 0, 20, 0);
                        LinearLayout.LayoutParams tabParams;
                        if (mWords.size() <= 3) {
                            tabParams = new LinearLayout.LayoutParams(widthTab, LinearLayout.LayoutParams.WRAP_CONTENT);
                        } else {
                            tabParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                        }

                        tabParams.gravity = Gravity.CENTER;
                        mTabsView.addView(tabHeaderView, i, tabParams);

                        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(shortName);
                        tabSpec.setIndicator(shortName);
                        addTab(this, mTabHost, tabSpec);
                    }
                }
            }
            // A single dictionary needs no tab strip, so the row and its shadow are shown only for
            // two or more words.
            if (mWords != null && mWords.size() >= 2) {
                mTabsView.setVisibility(View.VISIBLE);
                mAboveShadow.setVisibility(View.VISIBLE);
            } else {
                mTabsView.setVisibility(View.GONE);
                mAboveShadow.setVisibility(View.GONE);
            }

            // selectTab triggers onTabChanged only when the index actually changes.
            // updateTabSelector is therefore also called directly, so that the favorite icon and
            // header highlight refresh in the same-index case.
            selectTab(defaultTabIndex);
            updateTabSelector();
            // Measures the header again after the tab row's visibility may have changed. This
            // rebuilds the pages with the new padding height.
            mContentViewPagerAdapter.updateHeaderSize();
        }
    }

    /**
     * TabHost needs content for every tab, so each spec gets a factory that produces an empty
     * view; the dictionary pages live in the ViewPager instead.
     */
    private void addTab(QuickSearchWindow activity, TabHost tabHost, TabHost.TabSpec tabSpec) {
        if (tabHost != null) {
            tabSpec.setContent(new MyTabFactory(activity));
            if (tabSpec != null)
                tabHost.addTab(tabSpec);
        }
    }

    public static class MyTabFactory implements TabHost.TabContentFactory {
        private final Context mContext;

        public MyTabFactory(Context context) {
            mContext = context;
        }

        /**
         * Returns a zero-sized placeholder view, whatever the tag.
         */
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    /**
     * Shows the speak row only for source ids 0, 2 and 5, and hides both buttons when the current
     * word's dict type is 5. updateViews passes the dict type as the source id, so for type 5 the
     * row is shown with both its buttons hidden. Each click handler checks the other button's
     * visibility, so hiding the buttons also blocks speaking.
     */
    private void updateSpeech(int sourceID) {
        if ((sourceID == 0) || (sourceID == 2) || (sourceID == 5)) {
            speakLayout.setVisibility(View.VISIBLE);
        } else {
            speakLayout.setVisibility(View.GONE);
        }
        if (mWord.getDictType() == 5) {
            mSpeakUSBtn.setVisibility(View.GONE);
            mSpeakUKBtn.setVisibility(View.GONE);
        } else {
            mSpeakUSBtn.setVisibility(View.VISIBLE);
            mSpeakUKBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles the favorite state of the word on the current tab, keyed by its word and dict type.
     * It chooses add or remove from mFavoriteChecked rather than asking storage again, and then
     * lets updateCheck redraw the icon. With no words loaded, or no current tab, mWords.get throws
     * IndexOutOfBoundsException, which is caught so that the click does nothing.
     */
    private void setupFavoriteBtn() {
        mFavoriteBtn.setOnClickListener(v -> {

            try {
                int currentTab = mTabHost.getCurrentTab();
                WordContent wc = mWords.get(currentTab);

                SaveItem newItem = new SaveItem(wc.getWord(), wc.getDictType());
                if (!mFavoriteChecked) {
                    mLocalStorage.addFavorite(newItem);
                    Util.showToast(WorkbenchApp.getAppContext(),
                            getString(R.string.add_to_favorite), Toast.LENGTH_SHORT);
                } else {
                    mLocalStorage.removeWordStorage(newItem, true);
                    Util.showToast(WorkbenchApp.getAppContext(),
                            getString(R.string.remove_from_favorite), Toast.LENGTH_SHORT);
                }

                updateCheck();
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Swaps the US button's left icon between a spinning progress drawable and the speaker icon.
     * Any running spinner is cancelled first, so calling this with false also stops the animation.
     */
    public void updateUSProgress(boolean isShow) {
        if (mUSProgressAnim != null) {
            mUSProgressAnim.cancel();
            mUSProgressAnim = null;
        }
        if (isShow) {
            RotateDrawable frame = (RotateDrawable) getResources().getDrawable(R.drawable.progress_circle_rotate_speak);
            // A single target value makes the animator start from the drawable's current level.
            // 10000 is the top drawable level, so each 700 ms cycle turns the RotateDrawable
            // through its full rotation range, repeating until the animator is cancelled.
            ObjectAnimator anim = ObjectAnimator.ofInt(frame, "level", 10000);
            anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.setInterpolator(new LinearInterpolator());
            anim.setDuration(700);
            anim.start();
            mUSProgressAnim = anim;
            mSpeakUSBtn.setCompoundDrawablesWithIntrinsicBounds(frame, null, null, null);
        } else {
            mSpeakUSBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_speak), null, null, null);
        }
    }

    /**
     * Works the same way as updateUSProgress, for the UK button and its own animator field.
     */
    public void updateUKProgress(boolean isShow) {
        if (mUKProgressAnim != null) {
            mUKProgressAnim.cancel();
            mUKProgressAnim = null;
        }
        if (isShow) {
            RotateDrawable frame = (RotateDrawable) getResources().getDrawable(R.drawable.progress_circle_rotate_speak);
            ObjectAnimator anim = ObjectAnimator.ofInt(frame, "level", 10000);
            anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.setInterpolator(new LinearInterpolator());
            anim.setDuration(700);
            anim.start();
            mUKProgressAnim = anim;
            mSpeakUKBtn.setCompoundDrawablesWithIntrinsicBounds(frame, null, null, null);
        } else {
            mSpeakUKBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_speak), null, null, null);
        }
    }

    /**
     * Speaks the headword with the local engine for the given language; queue mode 0 flushes
     * anything already queued. isLanguageAvailable must return exactly 1, the country-level match,
     * so an engine that reports only the language or a country variant counts as unavailable, and
     * a toast is shown instead.
     */
    private void speackTTS(int lang) {
        if (lang == SpeakService.LANG_US) {
            if (WorkbenchApp.mTTS_US != null && WorkbenchApp.mTTS_US.isLanguageAvailable(Locale.US) == 1) {
                Log.d("Speech", "tts speak (human error)");
                WorkbenchApp.mTTS_US.speak(mWordTextView.getText().toString(), 0, null);
            } else {
                Util.showToast(quickSearchContext, R.string.tts_error_engine_not_found, 0);
            }
        } else {
            if (WorkbenchApp.mTTS_UK != null && WorkbenchApp.mTTS_UK.isLanguageAvailable(Locale.UK) == 1) {
                Log.d("Speech", "tts speak (human error)");
                WorkbenchApp.mTTS_UK.speak(mWordTextView.getText().toString(), 0, null);
            } else {
                Util.showToast(quickSearchContext, R.string.tts_error_engine_not_found, 0);
            }
        }
    }

    /**
     * A click does nothing unless the other button is shown and a headword is present. With the
     * default speech method "hm", the online SpeakService is tried first and the local engine only
     * when offline. With any other stored value, the local engine is tried first and the online
     * service only when the engine is unusable. If neither path works, a toast reports that no
     * engine was found.
     */
    private void setupSpeakBtn() {
        mSpeakUSBtn.setOnClickListener(v -> {
            if (mSpeakUKBtn.getVisibility() == View.VISIBLE && mWordTextView.getText().toString().length() > 0) {
                ActionLogger.log(WorkbenchApp.getAppContext(), ActionLogCode.ACTIONLOG_112106);
                if (WorkbenchApp.getAppConfig().getValue("preference_speech_method",
                        "hm").equals("hm")) {// default : human speak
                    if (WorkbenchApp.isNetworkConnected(getApplicationContext())) {
                        Log.d("Speech", "human speak");
                        SpeakService.speak(mMessenger, (quickSearchContext), mWordTextView.getText().toString(), SpeakService.SpeakLanguage.US);
                        // The spinner is shown only for audio that is not already cached; the
                        // handler clears it when SpeakService replies.
                        if (!SpeakService.isCached(mWordTextView.getText().toString(), SpeakService.SpeakLanguage.US)) {
                            updateUSProgress(true);
                        }
                    } else {
                        if (WorkbenchApp.mTTS_US != null && WorkbenchApp.mTTS_US.isLanguageAvailable(Locale.US) == 1) {
                            Log.d("Speech", "tts speak");
                            WorkbenchApp.mTTS_US.speak(mWordTextView.getText().toString(), 0, null);
                        } else {
                            Util.showToast(quickSearchContext, R.string.tts_error_engine_not_found, 0);
                        }
                    }
                } else {
                    if (WorkbenchApp.mTTS_US != null && WorkbenchApp.mTTS_US.isLanguageAvailable(Locale.US) == 1) {
                        Log.d("Speech", "tts speak");
                        WorkbenchApp.mTTS_US.speak(mWordTextView.getText().toString(), 0, null);
                    } else if (WorkbenchApp.isNetworkConnected(getApplicationContext())) {
                        Log.d("Speech", "human speak");
                        SpeakService.speak(mMessenger, (quickSearchContext), mWordTextView.getText().toString(), SpeakService.SpeakLanguage.US);
                        if (!SpeakService.isCached(mWordTextView.getText().toString(), SpeakService.SpeakLanguage.US)) {
                            updateUSProgress(true);
                        }
                    } else {
                        Util.showToast(quickSearchContext, R.string.tts_error_engine_not_found, 0);
                    }
                }
            }

        });
        mSpeakUKBtn.setOnClickListener(v -> {
            if (mSpeakUSBtn.getVisibility() == View.VISIBLE && mWordTextView.getText().toString().length() > 0) {
                ActionLogger.log(WorkbenchApp.getAppContext(), ActionLogCode.ACTIONLOG_112105);
                if (WorkbenchApp.getAppConfig().getValue("preference_speech_method", "hm")
                        .equals("hm")) {// default : human speak
                    if (WorkbenchApp.isNetworkConnected(getApplicationContext())) {
                        Log.d("Speech", "human speak");
                        SpeakService.speak(mMessenger, (quickSearchContext), mWordTextView.getText().toString(), SpeakService.SpeakLanguage.UK);
                        if (!SpeakService.isCached(mWordTextView.getText().toString(), SpeakService.SpeakLanguage.UK)) {
                            updateUKProgress(true);
                        }
                    } else {
                        if (WorkbenchApp.mTTS_UK != null && WorkbenchApp.mTTS_UK.isLanguageAvailable(Locale.UK) == 1) {
                            Log.d("Speech", "tts speak");
                            WorkbenchApp.mTTS_UK.speak(mWordTextView.getText().toString(), 0, null);
                        } else {
                            Util.showToast(quickSearchContext, R.string.tts_error_engine_not_found, 0);
                        }
                    }
                } else {
                    if (WorkbenchApp.mTTS_UK != null && WorkbenchApp.mTTS_UK.isLanguageAvailable(Locale.UK) == 1) {
                        Log.d("Speech", "tts speak");
                        WorkbenchApp.mTTS_UK.speak(mWordTextView.getText().toString(), 0, null);
                    } else if (WorkbenchApp.isNetworkConnected(getApplicationContext())) {
                        Log.d("Speech", "human speak");
                        SpeakService.speak(mMessenger, (quickSearchContext), mWordTextView.getText().toString(), SpeakService.SpeakLanguage.UK);
                        if (!SpeakService.isCached(mWordTextView.getText().toString(), SpeakService.SpeakLanguage.UK)) {
                            updateUKProgress(true);
                        }
                    } else {
                        Util.showToast(quickSearchContext, R.string.tts_error_engine_not_found, 0);
                    }
                }
            }
        });
    }

    /**
     * Hides the speak row and the word content; LoadContentAsync.onPostExecute shows both again
     * after the next successful lookup.
     */
    public void setInvisibleContent() {
        speakLayout.setVisibility(View.GONE);
        linearContent.setVisibility(View.GONE);
    }

    /**
     * Starts a lookup unless searchStr equals lastSearchText, ignoring case, while
     * Util.isChangeDict is false. The flag is cleared on both paths, so one change of dictionary
     * lets exactly one repeat through. The untrimmed argument is compared with the trimmed stored
     * text, so "run " after "run" is not treated as a repeat. The text is stored before
     * LookupAsync starts, so a repeat is refused even while the first lookup runs. searchStr must
     * not be null, because it is trimmed.
     */
    public void doSearch(String searchStr, boolean checkSearchText, boolean isMatchSearchStr
            , final boolean isStruc
            , final boolean isFromCB) {

        Log.e("", "lastSearchText : " + lastSearchText + "  /searchTExt: " + searchStr);
        if (lastSearchText != null && lastSearchText.equalsIgnoreCase(searchStr) && (!Util.isChangeDict)) {
            Util.isChangeDict = false;
            return;
        }
        Util.isChangeDict = false;

        lastSearchText = searchStr.trim();

        // A structure search uses type 0 whenever the controller holds a structure; otherwise the
        // app's active type is used.
        int typeID = WorkbenchApp.getActiveType();
        if (isStruc && Controller.getInstance().getStruc() != null) {
            typeID = 0;
        }
        LookupAsync asyncSearch = new LookupAsync(lastSearchText, typeID, isStruc, isFromCB);
        asyncSearch.execute();
    }

    /**
     * Looks up a word clicked inside an entry. It applies the same repeat check as doSearch, but
     * stores the text untrimmed. lbtypeID is the type delivered with the link; a type-2 link whose
     * text contains Vietnamese is searched as type 1 instead.
     */
    public void doSearchCross(String searchStr, boolean checkSearchText, boolean isMatchSearchStr
            , final boolean isStruc
            , int lbtypeID
    ) {

        if (lastSearchText != null && lastSearchText.equalsIgnoreCase(searchStr) && (!Util.isChangeDict)) {
            Util.isChangeDict = false;
            return;
        }
        Util.isChangeDict = false;

        lastSearchText = searchStr;

        int typeID = lbtypeID;
        if (Util.hasVietnamese(searchStr) && lbtypeID == 2) {
            typeID = 1;
        }
        LookupAsyncCross asyncSearch = new LookupAsyncCross(searchStr, typeID, isStruc);
        asyncSearch.execute();
    }

    /**
     * Refreshes the header from mWord, then realigns the pager and tabs. The first phonetic goes
     * into the UK view, and the second, when present, into the US view. With several dictionaries,
     * both are taken from the first word that has a phonetic, and a later word of dict type 2
     * overrides it. For words of types 1, 2 and 3 that each have a phonetic, the type-2 pair is
     * shown.
     */
    private void updateViews() {
        if (mWord == null) {
            return;
        }

        mPhoneticUKTextView.setText("");
        mPhoneticUSTextView.setText("");
        Log.e("updateViews", "getPhonetic : " + mWord.getPhonetic());
        if (!TextUtils.isEmpty(mWord.getPhonetic())) {
            mPhoneticUKTextView.setText(mWord.getPhonetic());
            if (!TextUtils.isEmpty(mWord.getPhonetic(false))) {
                mPhoneticUSTextView.setVisibility(View.VISIBLE);
                mPhoneticUSTextView.setText(mWord.getPhonetic(false));
            } else {
                mPhoneticUSTextView.setVisibility(View.GONE);
            }
        }
        mWordTextView.setText(mWord.getWord());

        if (mWords.size() > 1) {
            String phoneUK = "";
            String phoneUS = "";
            for (WordContent wordContent : mWords) {
                if (wordContent == null)
                    continue;

                if (!TextUtils.isEmpty(wordContent.getPhonetic())) {
                    if (phoneUK.equalsIgnoreCase("") || wordContent.getDictType() == 2) {
                        phoneUK = wordContent.getPhonetic();
                        phoneUS = wordContent.getPhonetic(false);
                    }
                }
            }
            if (!TextUtils.isEmpty(phoneUK)) {
                mPhoneticUKTextView.setVisibility(View.VISIBLE);
                mPhoneticUKTextView.setText(phoneUK);
            } else {
                mPhoneticUKTextView.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(phoneUS)) {
                mPhoneticUSTextView.setVisibility(View.VISIBLE);
                mPhoneticUSTextView.setText(phoneUS);
            } else {
                mPhoneticUSTextView.setVisibility(View.GONE);
            }
        }

        updateSpeech(mWord.getDictType());

        // The pager and the tab first move to the page of mWord's dictionary. updateTabBar then
        // rebuilds the tabs and selects defaultTabIndex, which decides the final tab.
        mWordViewPager.setCurrentItem(getCurrentPage(mWord.getDictId()), true);
        mTabHost.setCurrentTab(getCurrentPage(mWord.getDictId()));
        updateTabBar();
    }

    /**
     * Returns the index of the first word with the given dictId, or 0 when none matches. For
     * dictIds [4, 7, 2] and dictID 7 it returns 1.
     */
    private int getCurrentPage(int dictID) {
        int position = 0;
        for (WordContent wordContent : mWords) {
            if (wordContent.getDictId() == dictID) {
                return position;
            }
            position = position + 1;
        }
        return 0;
    }

    /**
     * The initial size is 80% of the display width by 70% of its height, and the minimum size is
     * 65% by 50%. On a 1080 by 1920 display that gives 864 by 1344, with a minimum of 702 by 960.
     * On the first opening the flag is saved and the computed size is stored, except when the
     * width comes out as 144. Later openings reuse the stored width, height and position when both
     * dimensions are non-zero; that stored list must hold at least four values. Without stored
     * values, the position stays Integer.MIN_VALUE.
     */
    @Override
    public StandOutLayoutParams getParams(int id, Window window) {

        Display display = mWindowManager.getDefaultDisplay();
        int deviceWidth = display.getWidth();
        int deviceHeight = display.getHeight();
        int posX = Integer.MIN_VALUE;
        int posY = Integer.MIN_VALUE;
        int startWidth = (int) (0.80f * deviceWidth);
        int startHeight = (int) (0.70f * deviceHeight);

        boolean firstOpening = WorkbenchApp.getAppConfig().getBooleanValue(
                "opening_quick_search", false);
        if (!firstOpening) {
            WorkbenchApp.getAppConfig().saveBooleanValue(
                    "opening_quick_search", true);
            startWidth = (int) (0.80f * deviceWidth);
            startHeight = (int) (0.70f * deviceHeight);
            if (startWidth != 144) {
                LocalStorage.getInstance().addFirstQuickSearch(startWidth, startHeight);
            }
        } else {
            List<Integer> list = LocalStorage.getInstance().getQuickSearchProperty();
            if (list.get(0) != 0 && list.get(1) != 0) {
                startWidth = list.get(0);
                startHeight = list.get(1);
                posX = list.get(2);
                posY = list.get(3);
            } else {
                startWidth = (int) (0.80f * deviceWidth);
                startHeight = (int) (0.70f * deviceHeight);
            }
        }
        return new StandOutLayoutParams(id, startWidth, startHeight,
                posX, posY, (int) (0.65f * deviceWidth),
                (int) (0.5f * deviceHeight));
    }

    /**
     * Adds system decoration, dragging by the body, edge limits and pinch resize to the base
     * flags, and disables the decoration's close button. The drop-down menu and the persistent
     * notification both still offer closing.
     */
    @Override
    public int getFlags(int id) {

        return super.getFlags(id)
                | StandOutFlags.FLAG_DECORATION_SYSTEM
                | StandOutFlags.FLAG_BODY_MOVE_ENABLE
                | StandOutFlags.FLAG_DECORATION_CLOSE_DISABLE
                | StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE
                | StandOutFlags.FLAG_WINDOW_PINCH_RESIZE_ENABLE;
    }

    /**
     * Tapping the hidden-window notification shows the same window id again.
     */
    @Override
    public Intent getHiddenNotificationIntent(int id) {
        return StandOutWindow.getShowIntent(this, getClass(), id);
    }

    @Override
    public int getAppIcon() {
        return R.mipmap.ic_app;
    }


    @Override
    public int getHiddenIcon() {
        return R.mipmap.ic_app;
    }

    @Override
    public String getAppName() {
        return "Laban Dictionary";
    }

    @Override
    public String getPersistentNotificationTitle(int id) {
        return WorkbenchApp.getAppContext().getString(R.string.quick_search_running_msg);
    }

    @Override
    public String getPersistentNotificationMessage(int id) {
        return WorkbenchApp.getAppContext().getString(R.string.open_quick_search_msg);
    }

    @Override
    public Intent getPersistentNotificationIntent(int id) {
        // Tapping the persistent notification closes every quick search window of this class.
        return StandOutWindow.getCloseAllIntent(this, QuickSearchWindow.class);
    }

    @Override
    public String getHiddenNotificationTitle(int id) {
        return "Quick search hidden";
    }

    @Override
    public String getHiddenNotificationMessage(int id) {
        return "Click to restore";
    }

    @Override
    public void hidePerform() {
        super.hidePerform();
    }

    /**
     * Offers two actions. The first unfocuses this window and then starts MainActivity in a new or
     * reordered task, with fromQS set to true. The second closes all windows.
     */
    @Override
    public List<StandOutWindow.DropDownListItem> getDropDownItems(final int id) {
        final Window window = this.getWindow(id);
        List<StandOutWindow.DropDownListItem> items = new ArrayList<StandOutWindow.DropDownListItem>();

        items.add(new StandOutWindow.DropDownListItem(
                WorkbenchApp.getAppContext().getString(R.string.open_main_app), () -> {
            unfocus(window);
            Intent openLABA = new Intent(WorkbenchApp.getAppContext(),
                    MainActivity.class);
            openLABA.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            openLABA.putExtra("fromQS", true);
            startActivity(openLABA);
        }));
        items.add(new StandOutWindow.DropDownListItem(
                WorkbenchApp.getAppContext().getString(R.string.close_hint), () -> closeAll()));

        return items;
    }

    /**
     * Stores the "word" extra before the base class handles the intent, so the field is already
     * set if that handling builds the view and calls createAndAttachView.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            mWordOutSide = intent.getStringExtra("word");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Searches the shared clipboard text, cut to its first 300 characters. On API 26 and later,
     * the system clipboard is read again 500 ms later and searched if Util.checkAvailableText
     * accepts it; that second text is not cut to 300 characters. Because doClipboardTask compares
     * against lastClipboardText, the second pass starts a new lookup only when its trimmed text
     * differs or a translate flag is set.
     */
    @Override
    public void onShowLargeContent() {
        String clipText = Util.clipText;
        if (clipText.length() > 300) {
            clipText = clipText.substring(0, 300);
        }
        doClipboardTask(clipText);
        if (Build.VERSION.SDK_INT >= 26) {
            final Handler handler = new Handler();
            handler.postDelayed(() -> {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = clipboard.getPrimaryClip();
                if (clip != null) {
                    ClipData.Item item = clip.getItemAt(0);
                    if (item.getText() != null) {
                        if (!Util.checkAvailableText(QuickSearchWindow.this, item.getText().toString()))
                            return;

                        doClipboardTask(item.getText().toString().trim());
                    }
                }
            }, 500L);
        }
    }

    /**
     * New clipboard text, or any text while translateMode or isVisibleTranslate is set, is copied
     * into window 0's edit field, selected, and searched with isFromCB true. Otherwise, including
     * for null, the last search is repeated, which doSearch lets through only when
     * Util.isChangeDict is set.
     */
    private void doClipboardTask(String clipText) {
        if (clipText != null && (!clipText.trim().equals(lastClipboardText) || translateMode || isVisibleTranslate)) {
            lastClipboardText = clipText.trim();
            Util.mStartTranslate = true;
            isVisibleTranslate = false;
            getWindow(0).getEDT().setText(clipText);
            getWindow(0).getEDT().selectAll();
            getWindow(0).setClearAdapter();
            doSearch(lastClipboardText, false, false, false, true);
            // Unless the user has resized window 0, it is docked at full display width and 325
            // pixels tall, at position (0, 58). The other branch does the same only when there has
            // been no earlier search.
            if (!getWindow(0).data.getBoolean("isResized")) {
                getWindow(0).edit().setSize(getWindow(0).getDisplayWidth(), 325).setPosition(0, 58).commit();
            }
        } else {
            if (!TextUtils.isEmpty(lastSearchText)) {
                doSearch(lastSearchText, false, false, false, false);
            } else {
                if (!getWindow(0).data.getBoolean("isResized")) {
                    getWindow(0).edit().setSize(getWindow(0).getDisplayWidth(), 325).setPosition(0, 58).commit();
                }
            }
        }
    }

    /**
     * Sets lastSearchText directly, which changes what doSearch and doSearchCross treat as a
     * repeat.
     */
    public void setLastText(String text) {
        this.lastSearchText = text;
    }

    /**
     * Returns the trimmed text up to its first space, or null for null input. For example, "  look
     * up " gives "look".
     */
    private String getFirstText(CharSequence text) {
        if (text != null) {
            String getText = text.toString().trim();
            if (getText.indexOf(' ') > -1) {
                return getText.substring(0, getText.indexOf(' '));
            }
            return getText;
        }
        return null;
    }

    /**
     * Scrolls the tab strip to its right end for tabs after index 3 and to its left end for tabs
     * before it; tab 3 leaves the scroll where it is. The pager then moves to the same index. That
     * move does nothing when the pager is already there, so this method and onPageSelected stop
     * calling each other.
     */
    @Override
    public void onTabChanged(String tabId) {
        int pos = mTabHost.getCurrentTab();
        if (pos > 3) {
            scrollTab.fullScroll(View.FOCUS_RIGHT);
        }
        if (pos < 3) {
            scrollTab.fullScroll(View.FOCUS_LEFT);
        }
        mWordViewPager.setCurrentItem(pos);
        updateTabSelector();
    }

    public void selectTab(int position) {
        mTabHost.setCurrentTab(position);
    }

    /**
     * Sets the favorite icon for the word on the current tab. Tab 0, or no tab at all, uses mWord
     * instead of mWords.get(0). When there is no word, storage is queried with an empty word and
     * 0. The dict type, not the dict id, is what goes into Util.mActiveDictId and the SaveItem
     * key.
     */
    private void updateCheck() {
        String word = "";
        int dictID = 0;

        if (mWords != null) {
            if (mTabHost.getCurrentTab() > 0) {
                word = mWords.get(mTabHost.getCurrentTab()).getWord();
                dictID = mWords.get(mTabHost.getCurrentTab()).getDictType();
            } else {
                if (mWord != null) {
                    word = mWord.getWord();
                    dictID = mWord.getDictType();

                    Log.e("updateCheck", word + " : " + dictID);
                }
            }
        }
        Util.mActiveDictId = dictID;
        SaveItem newItem = new SaveItem(word, dictID);
        if (mLocalStorage.isExistWordStorage(newItem, true)) {
            mFavoriteBtn.setImageResource(R.drawable.favorite);
            mFavoriteChecked = true;
        } else {
            mFavoriteBtn.setImageResource(R.drawable.unfavorite);
            mFavoriteChecked = false;
        }
    }

    /**
     * Refreshes the favorite icon, and marks as selected only the header whose child index equals
     * the current tab. Headers whose root view is not a NewRobotoTextView are left as they are.
     */
    public void updateTabSelector() {
        int pos = mTabHost.getCurrentTab();
        updateCheck();
        for (int i = 0; i < mTabsView.getChildCount(); i++) {
            View v = mTabsView.getChildAt(i);
            if (v instanceof NewRobotoTextView) {
                ((NewRobotoTextView) v).setSelected(pos == i);
            }
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    /**
     * Moves the tab to match a swiped page, which in turn triggers onTabChanged.
     */
    @Override
    public void onPageSelected(int i) {
        int cur = mWordViewPager.getCurrentItem();
        mTabHost.setCurrentTab(cur);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public Animation getCloseAnimation(int id) {
        return null;
    }

    /**
     * Looks up searchStr off the UI thread. On success it starts a fresh single-word adapter,
     * followed by LoadContentAsync.
     */
    private class LookupAsync extends AsyncTask<Void, Void, Void> {
        String searchStr;
        int typeID;
        boolean isStruc;
        boolean isFromCB;

        public LookupAsync(String text, int type, boolean struc, boolean fromCB) {
            searchStr = text;
            typeID = type;
            isStruc = struc;
            isFromCB = fromCB;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                // Words are counted by splitting on single spaces, so "a  b" counts three pieces.
                // Clipboard text with more than eight pieces or more than 100 characters is not
                // looked up. Such text, or any exception in the lookup, leaves mWord null, because
                // mWord is cleared first.
                int wordCount = searchStr.split(" ").length;
                mWord = null;
                Log.e("doInBackground", "wordCount " + wordCount);
                if (isFromCB && (wordCount > 8 || searchStr.length() > 100)) {
                    return null;
                }
                mWord = mDictManager.getWordQuickSearch(searchStr, MainActivity.SearchType.CROSS, typeID);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            Log.e("searchStr", "searchStr : " + searchStr);
            // With no result, the search text is put into the focused window's edit field and
            // selected. Searches started from the clipboard also clear Util.mStartTranslate and
            // set Util.mFromClipboard. Nothing else changes, so the previous entry stays on
            // screen.
            if (mWord == null) {
                mWindow = QuickSearchWindow.this.getFocusedWindow();
                if (mWindow == null) {
                    return;
                } else {
                    try {
                        if (isFromCB) {
                            Util.mStartTranslate = false;
                            Util.mFromClipboard = true;
                        }
                        mWindow.getEDT().setText(searchStr);
                        mWindow.getEDT().selectAll();
                    } catch (Exception e) {
                    }
                    return;
                }
            } else {
                if (mWindow != null) {
                    mWindow.getEDT().dismissDropDown();
                }
            }

            // Past this point the lookup succeeded. The word is saved as a recent item with its
            // dict type, and mWords holds just this word until LoadContentAsync adds the other
            // dictionaries.
            Util.QSlastText = searchStr;

            Log.e("doSearch", "mWord : " + mWord.getContent());

            LocalStorage localStorage = LocalStorage.getInstance();
            String word = mWord.getWord();
            int dictID = mWord.getDictType();
            localStorage.addRecent(new SaveItem(word, dictID, 0));

            mWords.clear();
            mWords.add(mWord);

            // A structure search passes the selected structure text, so that each page can find
            // it, mark it and scroll to it.
            if (isStruc && Controller.getInstance().getStruc() != null) {
                fromStruc = true;
                String selectedStructure = Controller.getInstance().getStruc().getStructure();

                Log.e("ContentViewPagerAdapter", "selectedStructure :" + selectedStructure);
                mContentViewPagerAdapter = new ContentViewPagerAdapter(WorkbenchApp.getAppContext(),
                        mViewHeader, mWords, selectedStructure);
            } else {
                fromStruc = false;
                mContentViewPagerAdapter = new ContentViewPagerAdapter(WorkbenchApp.getAppContext(),
                        mViewHeader, mWords, "");
            }

            // Setting a new adapter drops all pages of the previous word before LoadContentAsync
            // refills mWords.
            mWordViewPager.setAdapter(mContentViewPagerAdapter);
            LoadContentAsync loadTabsAsync = new LoadContentAsync();
            loadTabsAsync.execute();

        }
    }

    /**
     * Follows the same flow as LookupAsync, for clicked links. A failed lookup changes nothing on
     * screen. The edit field and Util.QSlastText are left alone, and fromStruc keeps its previous
     * value.
     */
    private class LookupAsyncCross extends AsyncTask<Void, Void, Void> {
        String searchStr;
        int typeID;
        boolean isStruc;
        WordContent crossWord;

        public LookupAsyncCross(String s, int type, boolean struc) {
            searchStr = s;
            typeID = type;
            isStruc = struc;
        }

        @Override
        protected Void doInBackground(Void... params) {

            crossWord = mDictManager.getWordOrRelatedWord(searchStr, MainActivity.SearchType.CROSS, typeID);

            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (crossWord == null) {
                return;
            }

            mWord = crossWord;

            Log.e("doSearchCROSS", "crossWord : " + crossWord.getWord());

            LocalStorage localStorage = LocalStorage.getInstance();
            localStorage.addRecent(new SaveItem(crossWord.getWord(), crossWord.getDictType(), 0));
            mWords.clear();
            mWords.add(crossWord);

            if (isStruc && Controller.getInstance().getStruc() != null) {
                String selectedStructure = Controller.getInstance().getStruc().getStructure();
                Log.e("ContentViewPagerAdapter", "selectedStructure :" + selectedStructure);
                mContentViewPagerAdapter = new ContentViewPagerAdapter(WorkbenchApp.getAppContext(),
                        mViewHeader, mWords, selectedStructure);
            } else {
                mContentViewPagerAdapter = new ContentViewPagerAdapter(WorkbenchApp.getAppContext(),
                        mViewHeader, mWords, "");
            }

            mWordViewPager.setAdapter(mContentViewPagerAdapter);
            LoadContentAsync loadTabsAsync = new LoadContentAsync();
            loadTabsAsync.execute();
        }
    }

    /**
     * Builds one list page per entry of the shared mWords list. getItemPosition returns
     * POSITION_NONE, so every notifyDataSetChanged destroys and rebuilds all live pages; this is
     * how a refilled mWords and a new header height reach the pages. saveState returns null, so no
     * page state is kept.
     */
    class ContentViewPagerAdapter extends PagerAdapter {

        private final Context mContext;
        private final View mViewHeader;
        private final List<WordContent> mWords;
        private final LayoutInflater mLayoutInflater;
        /**
         * Row to scroll to. It is shared by all pages and is read by the delayed runnable at the
         * moment that runnable runs.
         */
        private int posStruct;
        /**
         * Height of the overlaid header, 0 until the first layout. Each page's padding view takes
         * this height when the page is built.
         */
        private int mHeightHeader;
        private View[] mPaddingHeaderViews = new View[6];
        private final String mSelectedStructure;

        public ContentViewPagerAdapter(
                Context context, View viewHeader, List<WordContent> words, String selectedStructure) {
            mContext = context;
            mWords = words;
            mViewHeader = viewHeader;
            mLayoutInflater = LayoutInflater.from(mContext);

            mHeightHeader = 0;
            // Measures the header once, after the next layout pass, and then removes itself. Pages
            // built before that get zero padding.
            mViewHeader.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            mViewHeader.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                            mHeightHeader = mViewHeader.getMeasuredHeight();
                        }
                    });
            mSelectedStructure = selectedStructure;
        }

        @Override
        public int getCount() {
            return mWords.size();
        }

        /**
         * Measures the header again after the next layout, then rebuilds all pages so that their
         * padding views take the new height.
         */
        public void updateHeaderSize() {
            mViewHeader.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mViewHeader.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    mHeightHeader = mViewHeader.getHeight();
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * Inflates a page whose list starts with a blank view as tall as the header, so the first
         * entry is not hidden under it, then fills the list through setContent. When the tab row
         * is visible, the page's own padding is removed.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View view = mLayoutInflater.inflate(R.layout.fragment_content, container, false);
            final WordContentListView listView = view.findViewById(R.id.list_word_part);

            // One padding view is kept per page position in an array that starts at six and
            // grows when a later position is built. mWords can exceed six when LoadContentAsync
            // finds the word in many dictionaries.
            if (position >= mPaddingHeaderViews.length) {
                mPaddingHeaderViews = Arrays.copyOf(mPaddingHeaderViews, position + 1);
            }
            mPaddingHeaderViews[position] = new View(mContext);
            mPaddingHeaderViews[position].setMinimumHeight(mHeightHeader);
            listView.addHeaderView(mPaddingHeaderViews[position]);
            listView.setViewHeader(mViewHeader);
            listView.setBackgroundColor(Color.TRANSPARENT);
            listView.setCacheColorHint(Color.TRANSPARENT);
            setContent(mContext, position, listView);
            if (mTabsView.getVisibility() == View.VISIBLE) {
                view.setPadding(0, 0, 0, 0);
            }
            // The page is added at index 0 of the container. isViewFromObject matches pages by
            // identity with this returned view.
            container.addView(view, 0);
            return view;
        }

        /**
         * Returns the header to its resting place by clearing its vertical translation.
         */
        public void resetBar() {
            if (mViewHeader != null) {
                mViewHeader.setTranslationY(0);
            }
        }

        /**
         * Fills a page's list with the parts of mWords.get(position). With a selected structure,
         * the first part whose content equals it is marked. The marked range ends just before the
         * first later part that is not a meaning, meaning link, example, example explanation or
         * structure note. For parts [phrase, structure, meaning, example, phrase] the range is 1
         * to 3. When no such later part exists, the range runs to the last part.
         */
        private void setContent(final Context context, int position, final WordContentListView listView) {

            if (mWords.get(position) == null)
                return;
            int dictID = mWords.get(position).getDictType();

            final List<ChildPart> childWordParts = mWords.get(position).getContents();

            int selectedStructurePosition = -1;
            int endOfSelectedStructureIndex = childWordParts.size() - 1;
            if (!TextUtils.isEmpty(mSelectedStructure)) {
                for (int i = 0; i < childWordParts.size(); i++) {
                    if (selectedStructurePosition < 0) {
                        if (mSelectedStructure.equals(childWordParts.get(i).getContent())) {
                            selectedStructurePosition = i;
                        }
                    } else {
                        ChildPart.LINE_TYPE type = childWordParts.get(i).getType();
                        if (type == ChildPart.LINE_TYPE.MEANING_LINK ||
                                type == ChildPart.LINE_TYPE.EXAMPLE ||
                                type == ChildPart.LINE_TYPE.EX_EXPLAIN
                                || type == ChildPart.LINE_TYPE.STRUCTURE_NOTE
                                || type == ChildPart.LINE_TYPE.MEANING) {
                            continue;
                        }
                        endOfSelectedStructureIndex = i - 1;
                        break;
                    }
                }
            }

            ListChildPartAdapter adapter = new ListChildPartAdapter(context, null, childWordParts, dictID);
            if (selectedStructurePosition > -1) {
                adapter.setSelectedStructurePosition(selectedStructurePosition);
                adapter.setEndOfSelectedStructureIndex(endOfSelectedStructureIndex);
            }
            adapter.setInfo(dictID, false);
            // A clicked link starts a cross search 300 ms later, using the type delivered with the
            // link. A single space or an empty word is ignored.
            adapter.setOnClickableSpanClickListener((word, crossVE) -> {
                if (word.equals(" "))
                    return;

                ActionLogger.log(mContext, ActionLogCode.ACTIONLOG_102109);
                new Handler().postDelayed(() -> {
                    if (TextUtils.isEmpty(word)) return;
                    doSearchCross(word, true, true, false, crossVE);
                }, 300);
            });
            listView.setAdapter(adapter);
            // Scrolls so that some context above the structure shows. Past index 3, each of the
            // three previous parts counts as its length / 40 + 1. A total of 3, meaning all three
            // are under 40 characters, keeps two parts above the structure; anything longer keeps
            // one. A structure at 10 with previous lengths 20, 35 and 10 gives 3 and row 8, while
            // one 90-character part gives 5 and row 9. setSelection counts the padding view as row
            // 0.
            if (selectedStructurePosition > -1) {
                int divide = 0;
                if (selectedStructurePosition > 3) {
                    divide = childWordParts.get(selectedStructurePosition - 1).getContent().length() / 40 + 1 +
                            childWordParts.get(selectedStructurePosition - 2).getContent().length() / 40 + 1 +
                            childWordParts.get(selectedStructurePosition - 3).getContent().length() / 40 + 1;

                    if (divide <= 3) {
                        divide = 2;
                    } else {
                        divide = 1;
                    }
                }

                posStruct = selectedStructurePosition - divide;
                if (posStruct < 0) posStruct = selectedStructurePosition;
                listView.postDelayed(() -> {
                    Log.e("ContentViewPagerAdapter", "posStruct : " + posStruct + "   " + listView.getLastVisiblePosition());
                    listView.setSelection(posStruct);
                }, 300);
            }
        }

        /**
         * Clears the slot for this position; the slot exists because instantiateItem grew the
         * array for that position.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            mPaddingHeaderViews[position] = null;
            container.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }
    }

    /**
     * Hides the tabs and shows a spinner, gathers the current word from the dictionaries of its
     * type, swaps the result into mWords, and redraws through updateViews.
     */
    private class LoadContentAsync extends AsyncTask<Void, Void, Void> {

        private final ArrayList<WordContent> mLoadedWords = new ArrayList<WordContent>();
        /**
         * Source and destination ids of the last dictionary seen in the first loop. Both stay -1
         * when there is none, which skips the changed-dictionary step.
         */
        private int srcId = -1;
        private int desId = -1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mTabsView.setVisibility(View.GONE);
            mAboveShadow.setVisibility(View.GONE);
            mLoadingWordsView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (mWord != null) {
                List<DictStoreItem> items = Util.getDictsByTypeforSection(mWord.getDictType());
                if (items != null) {
                    for (DictStoreItem item : items) {
                        addWord(mWord, item.getId());
                        srcId = item.getmSrcId();
                        desId = item.getmDesId();
                    }
                }
                // When the last dictionary's source and destination differ and
                // Util.checkExistDesDictWordView accepts it, the dictionaries in Util.changedDicts
                // are searched as well.
                if (srcId != desId) {
                    if (Util.checkExistDesDictWordView(srcId, srcId)) {
                        for (DictStoreItem item : Util.changedDicts) {
                            addWord(mWord, item.getId());
                        }
                    }
                }
                // Words of dict type 2 or 9 are also looked up in the dictionaries of type 0,
                // appended after the others.
                if (mWord.getDictType() == 2 || mWord.getDictType() == 9) {
                    List<DictStoreItem> dictItems = Util.getDictsByTypeforSection(0);
                    if (dictItems != null) {
                        for (DictStoreItem item : dictItems) {
                            addWord(mWord, item.getId());
                        }
                    }

                }

                Log.e("WVF", "addWord : " + mLoadedWords.size());
            }

            return null;
        }

        /**
         * Reuses the found word for its own dictionary and looks it up afresh in any other. A
         * dictionary that lacks the word adds nothing, and a dictionary reached twice adds the
         * word twice.
         */
        private void addWord(WordContent word, int sectionId) {
            Log.e("WVF", "addWord : " + word.getWord() + " : " + sectionId);
            if (word.getDictId() == sectionId) {
                mLoadedWords.add(word);
            } else {
                DictManager dictManager = DictManager.getInstance();
                final WordContent similarWord = dictManager.getWord(word.getWord(),
                        sectionId);
                if (similarWord != null) {
                    mLoadedWords.add(similarWord);
                }
            }
        }

        /**
         * Replaces mWords with the gathered list, which is empty if no dictionary matched. It then
         * shows the content and speak row and rebuilds the pages before updateViews realigns the
         * header and tabs. It relies on a lookup having already set mContentViewPagerAdapter.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mLoadingWordsView.setVisibility(View.GONE);
            mWords.clear();
            mWords.addAll(mLoadedWords);
            linearContent.setVisibility(View.VISIBLE);
            speakLayout.setVisibility(View.VISIBLE);
            mContentViewPagerAdapter.notifyDataSetChanged();
            updateViews();
        }
    }
}

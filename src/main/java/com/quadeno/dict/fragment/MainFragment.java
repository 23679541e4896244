/*
 * Home screen of MainActivity: a search box that switches to the search fragment, a voice search
 * button, a word-of-day card pager and a list of recent words. The word list is loaded in onCreate
 * and reloaded in onResume, and the cards are rebuilt only when that list grows. Recent words load
 * on a background AsyncTask; the list then gets a blank header view as tall as the floating header
 * (llHeader), and the scroll listener shifts that header with the list. removeWodView hides the
 * cards, shrinks that padding and counts closes toward offering to turn word-of-day off. The quick
 * search window is hidden on resume and may be shown again on pause.
 */
package com.quadeno.dict.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obleto.ActionLogger;
import com.quadeno.dict.adapter.LocalListAdapter;
import com.quadeno.dict.app.MainActivity;
import com.quadeno.dict.app.R;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.core.ActionLogCode;
import com.quadeno.dict.core.WordContent;
import com.quadeno.dict.db.LocalStorage;
import com.quadeno.dict.util.Util;
import com.quadeno.dict.view.CardViewPager;
import com.quadeno.dict.view.ToolTip;
import com.quadeno.dict.view.ToolTipView;
import com.quadeno.dict.wordofday.WordOfDayCardAdapter;
import com.quadeno.dict.wordofday.WordOfDayContentActivity;
import com.quadeno.dict.wordofday.WordOfDayUtils;
import com.quadeno.dict.wordofday.db.WordOfDay;
import com.quadeno.dict.wordofday.db.WordOfDayDb;
import com.quadeno.standout.QuickSearchWindow;
import com.quadeno.standout.StandOutWindow;

import java.util.List;

public class MainFragment extends Fragment
{
    private EditText mEdtSearchMain;
    private ImageView mVoiceSearchButton;
    private ListView mHistoryList;
    private View mEmpty;
    /**
     * Written by HistoryAsync on its background thread and read in onPostExecute on the main
     * thread.
     */
    List<WordContent> mItems;
    private MainActivity mActivity;
    private HistoryAsync mHistoryAsync;
    private ImageView mOpenLeftMenuButton;

    private LocalStorage mLocalStorage;

    private TextView mHistoryTitle;

    private View mHeaderView;

    private View mPaddingView;

    private View mWodLayout;
    private CardViewPager mCardsView;
    private List<WordOfDay> mWords;

    public static final String KEY_LAST_TIME_SHOWN = "key_last_time_shown_main_fragment";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Loaded here because initMainFragment hands this list to the card adapter and uses its
        // size.
        mWords = WordOfDayDb.getInstance().genListWithNewWord();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        mLocalStorage = LocalStorage.getInstance();

        initMainFragment(view);

        return view;
    }

    /**
     * Needs mActivity, which onAttach sets before onCreateView, for the menu button, voice search
     * and the display metrics below.
     */
    private void initMainFragment(View view)
    {
        mHeaderView = view.findViewById(R.id.llHeader);

        mOpenLeftMenuButton = view.findViewById(R.id.open_left_menu);
        mOpenLeftMenuButton.setOnClickListener((view1) ->
        {
            ActionLogger.log(mActivity, ActionLogCode.ACTIONLOG_OPEN_LEFT_MENU);
            mActivity.openLeftMenu();
        });

        mEdtSearchMain = view.findViewById(R.id.editSearchMain);

        mEdtSearchMain.setOnClickListener((v) -> ((MainActivity) getActivity()).switchFragment(
                                                MainActivity.FRAGMENT_TYPE.SEARCH, true, true, false, 0));

        mEdtSearchMain.setOnLongClickListener((v) ->
                    {
                        ((MainActivity) getActivity()).switchFragment(
                                MainActivity.FRAGMENT_TYPE.SEARCH, true, true, false, 0);
                        return false;
                    });

        mEdtSearchMain.setLongClickable(false);

        mVoiceSearchButton = view.findViewById(R.id.voice_btn);
        mVoiceSearchButton.setOnClickListener((view1) ->
        {
            ActionLogger.log(mActivity, ActionLogCode.ACTIONLOG_VOICE_INPUT);
            // Hides the quick search window before voice input starts.
            if (WorkbenchApp.getAppConfig().getIntValue("pref_qs_opened", 0) != 0)
            {
                StandOutWindow.setVisibleQS(0, false, MainActivity.isFromShare, QuickSearchWindow.class);
            }
            mActivity.startVoiceSearch();
        });

        mHistoryTitle = view.findViewById(R.id.list_history_title);
        mHistoryList = view.findViewById(R.id.list_history);
        mEmpty = view.findViewById(R.id.empty);
        mHistoryList.setOnItemClickListener((adapterView, view1, position, id1) ->
        {
            String count;
            // Pads to two digits for the log code, e.g. position 3 gives "03" and 12 gives "12".
            // Positions include the padding header, so the logged value is one more than the index
            // in mItems.
            if(position < 10)
                count = "0" + position;
            else
                count = position + "";
            ActionLogger.log(mActivity, ActionLogCode.ACTIONLOG_CLICK_ON_RECENT_ITEM + count);

            // getAdapter returns the header-wrapping adapter, whose getItem gives null for the
            // padding header at position 0; the null check below skips that row.
            WordContent word = (WordContent) mHistoryList.getAdapter().getItem(position);

            if(word != null && mActivity != null)
            {
                mActivity.interpreted(word, MainActivity.SearchType.SEARCH);
            }
        });
        mHistoryList.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            // Remembers the previous first visible position to detect the list crossing between
            // row 0 (the padding header) and row 1.
            private int mOldFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                final View firstView = mHistoryList.getChildAt(0);

                if (null == firstView) return;

                // While the word-of-day area is hidden, the header is neither hidden nor moved.
                if(mWodLayout.getVisibility() == View.GONE) return;

                if (mOldFirstVisibleItem == 0 && firstVisibleItem == 1)
                {
                    // action item 0 -> 1
                    mHeaderView.setVisibility(View.GONE);
                }
                if (mOldFirstVisibleItem == 1 && firstVisibleItem == 0)
                {
                    // action 1 -> 0
                    mHeaderView.setVisibility(View.VISIBLE);
                }
                // The first child's top is zero or negative while scrolling, e.g. 40 px into the
                // first row gives -40, so the header slides up by the same 40 px.
                final int offset = firstView.getTop();
                mHeaderView.setTranslationY(offset);

                mOldFirstVisibleItem = firstVisibleItem;
            }
        });

        // card view
        DisplayMetrics metrics = new DisplayMetrics();
        // The default display's metrics are handed to the card pager.
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mCardsView = view.findViewById(R.id.viewpager);
        WordOfDayCardAdapter adapter = new WordOfDayCardAdapter(getContext(), mWords);
        mCardsView.setAdapter(adapter);
        mCardsView.setDisplayMetrics(metrics);
        mCardsView.setOffscreenPageLimit(3);
        mCardsView.setClipToPadding(false);
        mCardsView.setPageMargin(12);
        // Starts at size × 10000, e.g. 70000 for 7 words, a multiple of the list size.
        mCardsView.setCurrentItem(mWords.size() * 10000);
        mCardsView.setOnItemClickListener((parent, view1, position, id) ->
        {
            // Passes the position reported by the pager's click listener.
            WordOfDayContentActivity.startForResult(getActivity(), position);
            ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_110102);
            WorkbenchApp.setWodInteractTime();
        });
        mCardsView.setInterceptTouch(true);
        mCardsView.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {

            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                // Any change of scroll state counts as an interaction with the word-of-day cards.
                WorkbenchApp.setWodInteractTime();
            }
        });

        mWodLayout = view.findViewById(R.id.rlWod);

        // With the default of 0 for the stored version and no tooltip flag set, the screen
        // switches straight to search.
        if (WorkbenchApp.getAppConfig().getIntValue("preferences_help_previous_version", 0) < 171
                && !isShownTooltip())
        {
            ((MainActivity) getActivity()).switchFragment(MainActivity.FRAGMENT_TYPE.SEARCH, true, true, false, 0);
        }
    }

    private boolean isShownTooltip()
    {
        return WorkbenchApp.getAppConfig().getBooleanValue("preferences_help_tooltip", false);
    }

    /**
     * Replaces the padding header with one as tall as the history title only, minus 2 px, without
     * the card height, since the cards are gone.
     */
    public void removeWodView()
    {
        mWodLayout.setVisibility(View.GONE);
        if (mPaddingView != null)
        {
            mHistoryList.removeHeaderView(mPaddingView);
            mPaddingView = new View(mActivity);
            mPaddingView.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.history_title_height) - 2);
            mHistoryList.addHeaderView(mPaddingView);
        }
        // Must run before setCloseWodFragmentTime so the day distance is measured from the
        // previous close, not this one.
        suggestTurnOffWodNotification();
        WorkbenchApp.setCloseWodFragmentTime();
    }

    private void suggestTurnOffWodNotification()
    {
        // Once the suggestion has been made, later closes are no longer counted.
        if (WorkbenchApp.haveSuggestedTurnOffWod()) return;
        // A close counts only when the last close was one day away.
        if (WordOfDayUtils.getDayDistance(WorkbenchApp.getCloseWodFragmentTime()) == 1)
        {
            WorkbenchApp.increaseCloseWodTimes();
        }
        // On exactly the third counted close, the flag is set and the word-of-day list fragment
        // opens with 1 as its last argument.
        if (WorkbenchApp.getCloseWodTimes() == 3)
        {
            WorkbenchApp.setHaveSuggestedTurnOffWod();
            mActivity.switchFragment(MainActivity.FRAGMENT_TYPE.LIST_WORD_OF_DAY, true, false,
                                        false, 1);
        }
    }

    @Override
    @Deprecated
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        mActivity = (MainActivity) activity;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (mActivity == null) return;

        int oldSize = mWords.size();
        mWords = WordOfDayDb.getInstance().genListWithNewWord();
        // Rebuilds only when the list grew, e.g. from 7 to 8 words, then jumps to item 80000; a
        // list of the same or smaller size keeps the old adapter.
        if (mWords.size() > oldSize)
        {
            WordOfDayCardAdapter adapter = new WordOfDayCardAdapter(getContext(), mWords);
            mCardsView.setAdapter(adapter);
            mCardsView.setCurrentItem(mWords.size() * 10000);
        }

        if(!WorkbenchApp.canShowTodayWordOfDay())
        {
            mWodLayout.setVisibility(View.GONE);
        }
        else
        {
            // When today's word can be shown, the activity's word-of-day menu is shown as well.
            mActivity.showWodMenu();
            mWodLayout.setVisibility(View.VISIBLE);
        }

        // History is reloaded on every resume.
        updateHistory();

        if (WorkbenchApp.getAppConfig().getIntValue("pref_qs_opened", 0) != 0)
        {
            StandOutWindow.setVisibleQS(0, false, MainActivity.isFromShare, QuickSearchWindow.class);
        }
    }

    public void updateHistory()
    {
        // A new task each time, since an AsyncTask instance can run only once.
        mHistoryAsync = new HistoryAsync();
        mHistoryAsync.execute();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Skipped while voice search is open, because the voice button hid the window on purpose.
        if (WorkbenchApp.getAppConfig().getIntValue("pref_qs_opened", 0) != 0 && !MainActivity.VOICE_SEARCH_OPENED)
        {
            StandOutWindow.setVisibleQS(0, true, !MainActivity.isQSOpened || MainActivity.isFromShare
                    || MainActivity.APP == 0, QuickSearchWindow.class);
        }
    }

    private class HistoryAsync extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... voids)
        {
            mItems = mLocalStorage.getAllRecentWords();
            // Util.sortList sets the order of mItems, and the list adapter keeps that order.
            mItems = Util.sortList(mItems);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            // A null result leaves the views as they are.
            if(mItems == null) return;

            if (mItems.size() < 1)
            {
                // no recent set
                mHistoryList.setVisibility(View.GONE);
                mHistoryTitle.setVisibility(View.GONE);
                mEmpty.setVisibility(View.VISIBLE);
            }
            else
            {
                mHistoryList.setVisibility(View.VISIBLE);
                mHistoryTitle.setVisibility(View.VISIBLE);
                mEmpty.setVisibility(View.GONE);
                if (mActivity != null)
                {
                    // Detaching the adapter first lets the header be swapped before the new
                    // adapter is attached; older Android versions required headers to be added
                    // before setAdapter.
                    mHistoryList.setAdapter(null);

                    // paddingView để tạo thành view cho padding của Header.
                    // note: xóa header cũ trước khi thêm để tránh lặp nhiều header

                    if(mHistoryList.getHeaderViewsCount() == 1)
                    {
                        mHistoryList.removeHeaderView(mPaddingView);
                    }
                    mPaddingView = new View(mActivity);
                    // 0 when the fragment is detached, because getResources would throw then.
                    // Otherwise it is the title height minus 2 px, plus the card height if today's
                    // word is shown, e.g. 48 − 2 + 200 = 246 px.
                    int padding = (mItems.isEmpty() || !isAdded())? 0:
                                   getResources().getDimensionPixelSize(R.dimen.history_title_height) - 2
                                   + ((WorkbenchApp.canShowTodayWordOfDay())? getResources().getDimensionPixelSize(R.dimen.wod_height):0);
                    mPaddingView.setMinimumHeight(padding);
                    mHistoryList.addHeaderView(mPaddingView);
                    mHistoryList.setAdapter(new LocalListAdapter(mActivity, mItems));
                    // Reset to visible because the scroll listener may have hidden it.
                    mHeaderView.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    private void showToolTipViewWithParent(final EditText editText, final int gravity, final ViewGroup mainView)
    {
        // Tooltip text is "Tool tip for " plus the field's current text, on a black background
        // with no delay.
        showToolTipView(editText, mainView, gravity, "Tool tip for " + editText.getText(), Color.BLACK, 0);
    }

    private void showToolTipView(final View view, final ViewGroup mainView, final int gravity
                                        , CharSequence text, int color, long delay)
    {
        // The anchor's tag holds the tooltip now on show, so a second call removes it and clears
        // the tag instead of opening another; the anchor must not use its tag for anything else.
        if (view.getTag() != null)
        {
            ((ToolTipView) view.getTag()).remove();
            view.setTag(null);
            return;
        }

        final ToolTip toolTip = createToolTip(text, color);
        final ToolTipView toolTipView = createToolTipView(toolTip, view, mainView, gravity);
        // A positive delay shows it after that many milliseconds; zero or less shows it at once.
        if (delay > 0)
        {
            toolTipView.showDelayed(delay);
        }
        else
        {
            toolTipView.show();
        }
        view.setTag(toolTipView);
        // Clearing the tag on click means the next call builds a new tooltip rather than removing
        // one.
        toolTipView.setOnToolTipClickedListener((view1) -> view.setTag(null));
    }

    /**
     * White text on the given background color, with equal padding on all four sides; padding,
     * text size and corner radius come from dimension resources.
     */
    private ToolTip createToolTip(CharSequence text, int color)
    {
        Resources res = getResources();
        final int toolTipPadding = res.getDimensionPixelSize(R.dimen.padding);

        final int toolTipTextSize = res.getDimensionPixelSize(R.dimen.text_size);

        final int toolTipRadius = res.getDimensionPixelSize(R.dimen.radius);

        final ToolTip.Builder builder = new ToolTip.Builder().withText(text).withTextColor(Color.WHITE)
                .withTextSize(toolTipTextSize).withBackgroundColor(color)
                .withPadding(toolTipPadding, toolTipPadding, toolTipPadding, toolTipPadding)
                .withCornerRadius(toolTipRadius);

        return builder.build();
    }

    private ToolTipView createToolTipView(ToolTip toolTip, View view, ViewGroup mainView, final int gravity)
    {
        // Anchors the tooltip to the view inside mainView at the given gravity, using mActivity as
        // context, so the fragment must be attached.
        final ToolTipView toolTipView = new ToolTipView.Builder(mActivity)
                .withAnchor(view)
                .withParent(mainView)
                .withToolTip(toolTip)
                .withGravity(gravity)
                .build();

        return toolTipView;
    }

}

/*
 * Drives the search screen of a dictionary app: a text field whose input feeds a SearchModule that
 * fills a suggestion list, a list of recent lookups, a voice search button and a popup for
 * choosing the active dictionary type. onCreateView builds every view in initView, wires them into
 * the SearchModule and starts a background load of recent words. onResume either launches speech
 * recognition, when the fragment was created with ARG_START_VOICE_SEARCH, or refreshes the
 * dictionary names, the popup adapter and the recents. Chosen words go to the host MainActivity
 * through interpreted or lookupWordSuggest, and the typed text is kept in the Controller singleton
 * across pauses. Several values are shared statics in Util, WorkbenchApp and MainActivity, such as
 * Util.currentPos for the selected popup row and MainActivity.VOICE_SEARCH_OPENED for the
 * recognizer state.
 */
package com.quadeno.dict.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obleto.ActionLogger;
import com.obleto.StatLogger;
import com.quadeno.dict.adapter.LocalListAdapter;
import com.quadeno.dict.app.MainActivity;
import com.quadeno.dict.app.MainActivity.SearchType;
import com.quadeno.dict.app.R;
import com.quadeno.dict.app.StoreActivity;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.controller.Controller;
import com.quadeno.dict.core.ActionLogCode;
import com.quadeno.dict.core.AppConfig;
import com.quadeno.dict.core.DictStoreItem;
import com.quadeno.dict.core.SearchModule;
import com.quadeno.dict.core.WordContent;
import com.quadeno.dict.db.DictManager;
import com.quadeno.dict.db.LocalStorage;
import com.quadeno.dict.spelling.SpellingView;
import com.quadeno.dict.util.Util;
import com.quadeno.dict.view.NewRobotoTextView;
import com.quadeno.dict.view.ToolTip;
import com.quadeno.dict.view.ToolTipView;
import com.quadeno.standout.QuickSearchWindow;
import com.quadeno.standout.StandOutWindow;

import java.util.ArrayList;
import java.util.List;

// Fragment dealing with a EditText and showing the list of results.
public class SearchFragment extends Fragment {

    private static final String TAG = "SearchFragment";

    // Argument value that starts voice search
    public static final int ARG_START_VOICE_SEARCH = 1;

    // Instance state key
    private static final String KEY_INPUT_TEXT = "inputText";
    /**
     * Request code matched in onActivityResult to tell the recognizer's reply apart from other
     * results delivered to this fragment.
     */
    private static final int REQUEST_CODE_VOICE_ACTIVITY = 111;

    private ListView mLvSearchResult;

    private MainActivity mActivity;

    // Searching module
    private SearchModule mSearchModule;

    // The input EditText
    private EditText mEdtSearch;

    // Voice Button
    private View mBtVoice;

    private TextView btnChangeDict;

    private ImageView btChangeDict;

    // Back to previous page Button
    private ImageView mBackToPreviousButton;

    // Text Clearing Button
    private View mBtClearText;

    // Translate button
    private View mTranslatingUI;

    // Recently view title
    private View mTVRecentsTitle;

    // Recent searches
    private ListView mLVRecents;

    // Text restored from the saved instance state
    private String mInputText;

    // Argument contains information of sub task that need to be done after starting
    private int mArgument;

    /**
     * Dictionary-type dropdown, built once at the end of initView; both change-dictionary click
     * listeners show this same instance.
     */
    private PopupWindow mPopup;

    /**
     * List inside the popup, assigned in popupWindow(); onResume and the selector click replace
     * its adapter so the names follow the current display language.
     */
    private ListView lvSpinner;

    private RelativeLayout viewSelectDict;

    private DictSelectAdapter lvAdapter;

    private String[] items;

    private int iCurrentSelection;

    /**
     * Set by getName to whether the current active type still has at least one active dictionary;
     * when false, callers fall back to type 0.
     */
    private boolean hasActive = true;

    private final boolean isShownKB = false;

    private ToolTip toolTips;

    private FrameLayout toolTip;

    private ToolTipView toolTipView;

    // Constructor
    public SearchFragment() {
    }

    // Constructor to get some arguments
    public SearchFragment(int argument) {
        // Only ARG_START_VOICE_SEARCH has an effect; onAttach and onResume check for it, and
        // onActivityResult resets it to 0 so later resumes take the normal path.
        mArgument = argument;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_search, container, false);

        // A restored text is searched at the end of initView, after the SearchModule has been
        // built.
        if (savedInstanceState != null) {
            mInputText = savedInstanceState.getString(KEY_INPUT_TEXT);
        }

        initView(mView);
        // Recents are also reloaded on every onResume, so on first display this task runs twice.
        new LoadRecentSearchTask().execute();
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mEdtSearch != null) {
            // Put input into bundle.
            outState.putString(KEY_INPUT_TEXT, mEdtSearch.getText().toString());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("SearchFragment", "onPause");

        // Storing only non-empty text keeps the last real query in the Controller when the field
        // was cleared; initView reads it back into the field.
        String currentText = mEdtSearch.getText().toString();
        if (!currentText.equalsIgnoreCase("")) {
            Controller.getInstance().setSearchText(currentText);
        }

        // Hide keyboard
        InputMethodManager inputManager = (InputMethodManager) mActivity.
                getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(
                mEdtSearch.getWindowToken(), 0);

        // update quickSearch

        if (MainActivity.isQSOpened && !MainActivity.isFromShare) {
            // The quick-search window is made visible again only when it was open, the screen was
            // not reached through sharing and MainActivity.APP is non-zero.
            if (MainActivity.APP != 0) {
                StandOutWindow.setVisibleQS(0, true, false, QuickSearchWindow.class);
            }
        }
    }

    public void updateResult() {
        if (mSearchModule != null)
            mSearchModule.updateResults();
    }

    /**
     * Rebuilds both spinner name lists from scratch, keeping only dictionary types that have at
     * least one active dictionary. The English and other-language lists grow in step, so the same
     * position names the same type in both. For example, with types [0, 1, 2] where only 0 and 2
     * have active dictionaries, both lists get two names and hasActive is true only if the active
     * type is 0 or 2.
     */
    private void getName() {
        Util.spnTypeNamesEV.clear();
        Util.spnTypeNamesVE.clear();
        hasActive = false;
        for (int i = 0; i < Util.dictTypeIds.size(); i++) {
            if (Util.mActiveDicts.get(Util.dictTypeIds.get(i)).size() > 0) {
                Util.spnTypeNamesEV.add(Util.dictTypeNamesEV.get(i));
                Util.spnTypeNamesVE.add(Util.dictTypeNamesVE.get(i));
                if (WorkbenchApp.getActiveType() == Util.dictTypeIds.get(i))
                    hasActive = true;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("SearchFragment", "onResume");

        if (mActivity == null)
            return;

        // Start recognizer to search by voice
        if (mArgument == ARG_START_VOICE_SEARCH) {
            if (!MainActivity.VOICE_SEARCH_OPENED) {
                startVoiceSearch();
            }
            return;
        } else {
            if (mEdtSearch != null) {
                // The tooltip is shown once: after showing it, the flag is saved as true, so later
                // resumes skip it. The stored previous-version value picks the text, with 0 giving
                // tooltip2 and any other value tooltip1.
                int versionPreHelp = WorkbenchApp.getAppConfig().getIntValue("preferences_help_previous_version", 0);

                boolean hasTooltip = WorkbenchApp.getAppConfig().getBooleanValue("preferences_help_tooltip", false);
                if (!hasTooltip) {
                    showToolTipViewWithParent(mEdtSearch, Gravity.BOTTOM, toolTip, versionPreHelp);
                    WorkbenchApp.getAppConfig().saveBooleanValue("preferences_help_tooltip", true);
                    WorkbenchApp.getAppConfig().saveIntValue("preferences_help_previous_version", 172);
                }

                // Selecting the whole query lets the next keystroke replace it instead of
                // appending.
                mEdtSearch.selectAll();
            }
            boolean isLeftMenuOpened = mActivity.mIsSideMenuOpened;
            // The keyboard is kept down while the side menu is open so it does not cover the menu.
            if (isLeftMenuOpened == false) {
                showKeyboard();
            }

            getName();
            // When no dictionary of the active type is active any more, the active type falls back
            // to 0 with source 0 and destination 1, and the popup selection returns to the first
            // row.
            if (!hasActive) {
                Log.e("hasActive", "Change dict -----------> EV");
                WorkbenchApp.setActiveType(0);
                WorkbenchApp.setSrcDesDict(0, 1);
                Util.currentPos = 0;
            }
            setIcon();

            // onResume already runs on the UI thread, so runOnUiThread runs this block at once
            // instead of queueing it. The store list is reloaded and every type is registered with
            // the DictManager before the selected row and the adapter are recomputed from the
            // refreshed names.
            mActivity.runOnUiThread(() -> {
                Util.reloadDictStoreList();
                for (int i = 0; i < Util.dictTypeIds.size(); i++) {
                    DictManager.getInstance().addDictByType(mActivity, Util.dictTypeIds.get(i));
                }
                // The selected row is found by matching the active type's display name against the
                // popup rows; see getListIndex for how rows are scanned.
                Util.currentPos = getListIndex(lvSpinner, Util.getDictNameByDictId(WorkbenchApp.getActiveType()));

                if (AppConfig.getDisplayLanguage().equalsIgnoreCase("en"))
                    lvAdapter = new DictSelectAdapter(mActivity, Util.spnTypeNamesEV);
                else
                    lvAdapter = new DictSelectAdapter(mActivity, Util.spnTypeNamesVE);

                lvSpinner.setAdapter(lvAdapter);
                setIcon();
            });
        }

        // A stored non-zero quick-search status forwards MainActivity.isFromShare to setVisibleQS;
        // otherwise false is passed for that argument.
        int qs_status = WorkbenchApp.getAppConfig().getIntValue(
                "pref_qs_opened", 0);
        Log.e("SearchFragment", "value : " + qs_status);
        if (qs_status != 0) {
            StandOutWindow.setVisibleQS(0, false, MainActivity.isFromShare, QuickSearchWindow.class);
        } else {
            StandOutWindow.setVisibleQS(0, false, false, QuickSearchWindow.class);
        }

        // Re-runs the current query so the suggestions reflect a dictionary type that may have
        // changed while the screen was hidden.
        if (!TextUtils.isEmpty(Controller.getInstance().getSearchText()))
            mSearchModule.onActiveDictChanged();
        new LoadRecentSearchTask().execute();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must be a MainActivity; any other activity makes this cast throw
        // ClassCastException.
        mActivity = (MainActivity) activity;

        if (mArgument == ARG_START_VOICE_SEARCH) {
            startVoiceSearch();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_VOICE_ACTIVITY) {
            // Clears the shared open flag whatever the result code, so a cancelled recognition
            // does not block the next voice search.
            markVoiceSearchOn(false);

            mArgument = 0;
            if (resultCode == Activity.RESULT_OK) {
                final Activity activity = getActivity();

                // A successful result with no data intent, or one with an empty match list, only
                // logs an action code and does nothing else.
                if (data == null) {
                    ActionLogger.log(activity, "10110203");
                    return;
                }

                ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                if (matches.size() > 0) {
                    // Search by top word
                    String wordInput = matches.get(0);
                    // All recognized alternatives go to the SearchModule, and the word it resolves
                    // is handed to MainActivity as a VOICE lookup.
                    mSearchModule.doVoiceSearch(matches, wordContent -> {
                        if (activity != null) {
                            if (activity != null) {
                                MainActivity act = (MainActivity) activity;
                                act.interpreted(wordContent, SearchType.VOICE);
                            }
                        }
                    });
                } else {
                    ActionLogger.log(activity, "10110203");
                }
            }
        }
    }

    /**
     * Set extra argument
     *
     * @param argument argument that describe action that will be done in onResume()
     */
    public void setArgument(final int argument) {
        mArgument = argument;
    }

    /**
     * Builds a free-form speech recognition intent fixed to the en-US language tag, with the app
     * name as the prompt. On success the shared flag is set before the reply arrives and the
     * keyboard is hidden. When no app can handle the intent, ActivityNotFoundException is caught,
     * the flag is cleared and a toast says the device has no speech-to-text.
     */
    public void startVoiceSearch() {
        final String languageCode = "en-US";
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.application_name));
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageCode);
        try {
            startActivityForResult(intent, REQUEST_CODE_VOICE_ACTIVITY);
            markVoiceSearchOn(true);
            hideKeyboard();
        } catch (ActivityNotFoundException ex) {
            markVoiceSearchOn(false);
            Util.showToast(getActivity(), R.string.your_device_doesn_t_support_speech_to_text, Toast.LENGTH_SHORT);
        }
    }


    /**
     * Initialize view
     *
     * @param view return from inflateView function
     */
    private void initView(final View view) {
        // The selector area rebuilds the popup adapter in the current display language before
        // showing it, so a language change since the last open is picked up. The offset of -10
        // raises the dropdown slightly over the anchor.
        viewSelectDict = view.findViewById(R.id.viewSelectDict);
        viewSelectDict.setOnClickListener(v -> {
            if (AppConfig.getDisplayLanguage().equalsIgnoreCase("en"))
                lvAdapter = new DictSelectAdapter(mActivity, Util.spnTypeNamesEV);
            else
                lvAdapter = new DictSelectAdapter(mActivity, Util.spnTypeNamesVE);

            lvSpinner.setAdapter(lvAdapter);

            mPopup.showAsDropDown(v, 0, -10);
        });

        btnChangeDict = view.findViewById(R.id.btnChangeDict);
        btChangeDict = view.findViewById(R.id.btChangeDict);
        // The arrow icon shows the popup as it is, without rebuilding the adapter.
        btChangeDict.setOnClickListener(v -> mPopup.showAsDropDown(v));


        // Initialize search input
        mEdtSearch = view.findViewById(R.id.edtSearch);

        // Restores the last non-empty query saved in the Controller, for example by onPause or a
        // suggestion click.
        if (!TextUtils.isEmpty(Controller.getInstance().getSearchText())) {
            mEdtSearch.setText(Controller.getInstance().getSearchText());
        }

        // Add special key to finish searching
        mEdtSearch.setOnEditorActionListener((v, actionId, event) -> {
            // On the keyboard's search key the first suggestion is opened. When there are no
            // suggestions and the trimmed text holds more than one space-separated word,
            // translation runs instead: "good morning" gives two tokens and is translated, while a
            // single unmatched word does nothing. The handler returns true for the search action
            // whatever happens, and false for other actions so the default handling continues.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (!mEdtSearch.getText().toString().equalsIgnoreCase("")) {
                    Controller.getInstance().setSearchText(mEdtSearch.getText().toString());
                }

                String text = mEdtSearch.getText().toString();
                if (TextUtils.isEmpty(text))
                    return true;
                Adapter adapter = mLvSearchResult.getAdapter();
                if (adapter != null && adapter.getCount() > 0) {
                    WordContent wc = (WordContent) adapter.getItem(0);
                    if (mActivity != null) {
                        mActivity.interpreted(wc, SearchType.SEARCH);
                        hideKeyboard();
                        ActionLogger.log(mActivity, ActionLogCode.ACTIONLOG_CLICK_ON_SUGGESTION_ITEM
                                + "0");
                    }
                } else {
                    String[] ss = text.trim().replace("\\s+", " ").split(" ");
                    if (ss != null && ss.length > 1) {
                        mSearchModule.performTranslating();
                    }
                }
                return true;
            }

            return false;
        });


        // Returning false leaves the touch to the EditText itself, so cursor placement and focus
        // still work after the keyboard is requested.
        mEdtSearch.setOnTouchListener((v, event) -> {
            Log.e("setOnTouchListener", "setOnTouchListener");
            showKeyboard();
            return false;
        });


        // Initialize search result list
        mLvSearchResult = view.findViewById(R.id.list_words);

        // Initialize voice button
        mBtVoice = view.findViewById(R.id.btVoice);


        // Initialize text clearing button
        mBtClearText = view.findViewById(R.id.btClearText);

        // Same fallback as in onResume, run before setIcon so the first label already shows a
        // usable dictionary type.
        getName();

        if (!hasActive) {
            Log.e("hasActive", "Change dict -----------> EV");
            WorkbenchApp.setActiveType(0);
            WorkbenchApp.setSrcDesDict(0, 1);
        }
        setIcon();


        // Back to previous page button setting
        mBackToPreviousButton = view.findViewById(R.id.back_to_previous);
        mBackToPreviousButton.setOnClickListener(view1 -> {
            ActionLogger.log(mActivity, ActionLogCode.ACTIONLOG_OPEN_LEFT_MENU);
            hideKeyboard();
            mActivity.backToHome();
        });

        // Create spelling view and hide it
        SpellingView spellingView = new SpellingView(getActivity(), 0, new SpellingView.ClickableSpanGenerator() {
            @Override
            public ClickableSpan generate(final String word) {
                return new ClickableSpan() {
                    final String mWord = word;

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                    }

                    @Override
                    public void onClick(View widget) {
                        if (!mWord.equals(" ")) {
                            hideKeyboard();

                            String mCurrentText = mEdtSearch.getText().toString();
                            if (!mCurrentText.equalsIgnoreCase("")) {
                                Controller.getInstance().setSearchText(mCurrentText);
                            }

                            new Handler().postDelayed(() -> {
                                if (mWord == null || mWord.length() == 0) {
                                    return;
                                }
                                FragmentActivity activity = getActivity();
                                if (activity != null) {
                                    MainActivity act = (MainActivity) activity;
                                    act.lookupWordSuggest(mWord, SearchType.CROSS);
                                    act.trackingWordLookup("cross_lookup", mWord);
                                }
                            }, 150);
                        }
                    }
                };
            }
        });
        spellingView.setVisibility(View.GONE);
        ((LinearLayout) view.findViewById(R.id.llSpelling)).addView(spellingView);

        // Set onClickListener for Voice Button
        mBtVoice.setOnClickListener(view12 -> {
            ActionLogger.log(mActivity, ActionLogCode.ACTIONLOG_VOICE_INPUT);
            int qs_status = WorkbenchApp.getAppConfig().getIntValue(
                    "pref_qs_opened", 0);
            if (qs_status != 0) {
                StandOutWindow.setVisibleQS(0, false, MainActivity.isFromShare, QuickSearchWindow.class);
            }
            closeToolTip();
            startVoiceSearch();
        });

        // Set onItemClickListener for ListResult
        mLvSearchResult.setOnItemClickListener((parent, view13, position, id) -> {
            hideKeyboard();
            closeToolTip();
            StatLogger.log(mActivity, ActionLogCode.STAT_100);

            String mCurrentText = mEdtSearch.getText().toString();
            if (!mCurrentText.equalsIgnoreCase("")) {
                Controller.getInstance().setSearchText(mCurrentText);
            }

            try {
                WordContent wordContent = (WordContent) mLvSearchResult.getAdapter().getItem(position);
                if (mActivity != null) {
                    mActivity.interpreted(wordContent, SearchType.SEARCH);
                    ActionLogger.log(mActivity, ActionLogCode.ACTIONLOG_CLICK_ON_SUGGESTION_ITEM
                            + position);
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        });

        // The keyboard is hidden when the list content moves up: either the same first row's top
        // moved up (for example from 0 to -20 pixels) or a later row became first. Scrolling back
        // toward the top leaves the keyboard alone. The previous first row and top are kept in
        // this listener's own fields between calls.
        mLvSearchResult.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int mOldTop;
            private int mOldFirstVisibleItem;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                View currentFirstChild = mLvSearchResult.getChildAt(0);
                int newTop = currentFirstChild == null ? 0 : currentFirstChild
                        .getTop();

                if (firstVisibleItem == mOldFirstVisibleItem) {
                    if (newTop < mOldTop) {
                        hideKeyboard();
                    }
                } else if (firstVisibleItem > mOldFirstVisibleItem) {
                    hideKeyboard();
                }

                mOldTop = newTop;
                mOldFirstVisibleItem = firstVisibleItem;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

        // Initialize translating module
        mTranslatingUI = view.findViewById(R.id.btTranslate);

        // The SearchModule owns the typing-to-results flow; it gets the input field, the clear
        // button, the result list capped at 50 suggestions, the translate area, the spelling view
        // and the empty-result title. Views it must hide while searching are passed to
        // addHideView, which here are the voice button and the recent block.
        mSearchModule = new SearchModule();
        mSearchModule.setClearTextView(mBtClearText)
                .setInputEditText(mEdtSearch)
                .setMaxSuggestionDisplay(50)
                .setResultListView(mLvSearchResult)
                .setTranslateUI(view.findViewById(R.id.rlTranslate))
                .setCorrectionSuggestionView(spellingView)
                .setResultTitle((TextView) view.findViewById(R.id.tvEmpty));

        // Add view that need to be hidden when searching
        mSearchModule.addHideView(mBtVoice, view.findViewById(R.id.llRecent));

        // Init translating module
        mSearchModule
                .setTranslateButton(mTranslatingUI)
                .setTranslateResultView((TextView) view.findViewById(R.id.tvTranslateResult));
        // Translation is switched on last, once the translate button and result view have been
        // set.
        mSearchModule.turnOnTranslator(getActivity(), new TranslateFragment.LockViewOnTranslatorWorking(
                getActivity()));

        if (!TextUtils.isEmpty(mInputText)) {
            Log.e("SEAF", "mInputText : " + mInputText);
            mSearchModule.search(mInputText);
        }

        toolTip = view.findViewById(R.id.tool_tip_view_holder);

        mTVRecentsTitle = view.findViewById(R.id.tvRecentTitle);
        mLVRecents = view.findViewById(R.id.lvRecents);
        mLVRecents.setOnItemClickListener((parent, view2, position, id) -> {
            if (mActivity != null) {
                // Pads the position to two digits for the action log code, so position 5 logs as
                // "05" and position 12 as "12".
                String code = position < 10 ? "0" + position : String.valueOf(position);
                ActionLogger.log(mActivity,
                        ActionLogCode.ACTIONLOG_CLICK_ON_RECENT_ITEM + code);
                WordContent wordContent = ((LocalListAdapter) mLVRecents.getAdapter()).getItem(position);
                if (wordContent != null)
                    mActivity.interpreted(wordContent, SearchType.SEARCH);
                hideKeyboard();
            }
        });

        mLVRecents.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int mOldTop;
            private int mOldFirstVisibleItem;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                View currentFirstChild = mLVRecents.getChildAt(0);
                int newTop = currentFirstChild == null ? 0 : currentFirstChild
                        .getTop();

                if (firstVisibleItem == mOldFirstVisibleItem) {
                    if (newTop < mOldTop) {
                        hideKeyboard();
                    }
                } else if (firstVisibleItem > mOldFirstVisibleItem) {
                    hideKeyboard();
                }

                mOldTop = newTop;
                mOldFirstVisibleItem = firstVisibleItem;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

        // Created last because popupWindow() reads the name lists filled by getName above; the
        // selector click listeners only reach mPopup once a click happens, after this line has
        // run.
        mPopup = popupWindow();
    }

    /**
     * Builds the dictionary dropdown: a ListView of type names in the display language, followed
     * by a "more" footer row. Tapping the footer, the last position, opens StoreActivity with
     * fromSelect set; tapping another row that differs from Util.currentPos switches the active
     * type and reloads results, then marks the row with a check icon and stores it as the new
     * selection. The popup is focusable so it closes on outside taps, and its width is the list's
     * unconstrained measured width.
     */
    public PopupWindow popupWindow() {
        // initialize a pop up window type
        PopupWindow popupWindow = new PopupWindow(getActivity());

        // the drop down list is a list view
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_spinner, null);

        lvSpinner = view.findViewById(R.id.lvSpinner);


        if (AppConfig.getDisplayLanguage().equalsIgnoreCase("en"))
            lvAdapter = new DictSelectAdapter(mActivity, Util.spnTypeNamesEV);
        else
            lvAdapter = new DictSelectAdapter(mActivity, Util.spnTypeNamesVE);

        lvSpinner.setAdapter(lvAdapter);


        // Computed before the footer is added, so the scan covers only the name rows present at
        // this point.
        Util.currentPos = getListIndex(lvSpinner, Util.getDictNameByDictId(WorkbenchApp.getActiveType()));

        View view1 = inflater.inflate(R.layout.item_spinner, null);
        if (view1 != null) {
            NewRobotoTextView spinnerTextView = view1.findViewById(R.id.item_spinner);
            spinnerTextView.setText(mActivity.getResources().getString(R.string.more));
            lvSpinner.addFooterView(view1);
        }

        lvSpinner.setOnItemClickListener((parent, clickedView, currentPos, id) -> {
            int lastIndex = lvSpinner.getCount();
            if (currentPos == lastIndex - 1) {
                Intent intent = new Intent(mActivity, StoreActivity.class);
                intent.putExtra("fromSelect", true);
                mActivity.startActivity(intent);
            } else {
                if (Util.currentPos != currentPos) {

                    // The name is always taken from the English-label list and matched with
                    // endsWith against each store item's English language name; the first match
                    // supplies type, source and destination. If no item matches, the defaults type
                    // 0, source 0 and destination 1 are used.
                    String dict = Util.spnTypeNamesEV.get(currentPos);
                    Log.e("SearchFragment", "dict : " + dict);
                    int activeType = 0;
                    int srcId = 0;
                    int desId = 1;
                    for (int k = 0; k < Util.mDictsList.size(); k++) {
                        if (Util.mDictsList.get(k).getLanguageEV().endsWith(dict)) {
                            activeType = Util.mDictsList.get(k).getType();
                            srcId = Util.mDictsList.get(k).getmSrcId();
                            desId = Util.mDictsList.get(k).getmDesId();
                            break;
                        }
                    }

                    WorkbenchApp.setActiveType(activeType);
                    WorkbenchApp.setSrcDesDict(srcId, desId);
                    // Runs only when the row actually changed, so reselecting the current
                    // dictionary does not re-run the search.
                    toggleDict();
                }
                Drawable image = getResources().getDrawable(R.drawable.ic_check_quicksearch);
                ((TextView) clickedView.findViewById(R.id.item_spinner)).setCompoundDrawablesWithIntrinsicBounds(null, null, image, null);
                Util.currentPos = currentPos;
                setIcon();
            }
            popupWindow.dismiss();
        });
        // Focusable lets the popup take touches and close when the user taps outside it.
        popupWindow.setFocusable(true);
        lvSpinner.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        popupWindow.setWidth(lvSpinner.getMeasuredWidth());
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(mActivity.getDrawable(R.drawable.border));
        popupWindow.setContentView(lvSpinner);

        return popupWindow;
    }

    public void requestFocus() {
        if (mEdtSearch != null) {
            mEdtSearch.requestFocus();
        }
    }

    public void setEnableFocus() {
        if (mEdtSearch != null) {
            mEdtSearch.setFocusable(true);
        }
    }

    public void setDisableFocus() {
        if (mEdtSearch != null) {
            mEdtSearch.setFocusable(false);
        }
    }

    /**
     * Reset search text
     */
    public void resetSearchText() {
        if (mEdtSearch != null) {
            mEdtSearch.setText("");
        }
    }

    public void hideKeyboard() {
        if (mEdtSearch == null) {
            return;
        }
        // Clearing focus first stops the field from calling the keyboard back up right after it is
        // hidden.
        mEdtSearch.clearFocus();
        Util.hideKeyboard(mActivity, mEdtSearch.getWindowToken());
    }

    /**
     * The 150 ms delay gives the field time to be laid out and focused; the mActivity check inside
     * the task skips the work when the fragment has detached meanwhile. SHOW_FORCED asks for the
     * keyboard even when the system would not open it on its own.
     */
    public void showKeyboard() {
        if (mEdtSearch == null) {
            return;
        }

        mEdtSearch.postDelayed(() -> {
            if (mActivity != null) {
                if (!mEdtSearch.isFocused())
                    mEdtSearch.requestFocus();
                InputMethodManager imm =
                        (InputMethodManager) mActivity
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEdtSearch, InputMethodManager.SHOW_FORCED);
            }
        }, 150);
    }

    /**
     * Selects the whole query so the next keystroke replaces it.
     */
    public void expanded() {
        if (mEdtSearch != null && !TextUtils.isEmpty(mEdtSearch.getText()))
            mEdtSearch.setSelection(0, mEdtSearch.getText().length());
    }

    private void toggleDict() {
        ActionLogger.log(mActivity, ActionLogCode.ACTIONLOG_101101);

        // Reload search result
        mSearchModule.onActiveDictChanged();
    }

    /**
     * Sets the short dictionary label on the change button from the store item whose type equals
     * the active type. If none matches, the labels "E-V" and "A-V" are used; the first is shown
     * for the English display language, the second otherwise.
     */
    private void setIcon() {

        if (btnChangeDict != null) {
            String value = "E-V";
            String value1 = "A-V";
            for (DictStoreItem item : Util.mDictsList) {
                if (item.getType() == WorkbenchApp.getActiveType()) {
                    value = item.getShortLanguageEV();
                    value1 = item.getShortLanguageVE();
                    break;
                }
            }

            if (AppConfig.getDisplayLanguage().equalsIgnoreCase("en"))
                btnChangeDict.setText(value);
            else
                btnChangeDict.setText(value1);
        }
    }

    /**
     * Returns the last matching position, or 0 when nothing matches. The scan stops one short of
     * the adapter count, so the last position is never compared; once the "more" footer is added,
     * that position is the footer row. With three names and the footer, the count is 4 and
     * positions 0 to 2 are checked.
     */
    private int getListIndex(ListView listView, String value) {
        int index = 0;

        for (int i = 0; i < listView.getAdapter().getCount() - 1; i++) {
            if (listView.getItemAtPosition(i).equals(value)) {
                index = i;
            }
        }
        return index;
    }


    private int getIndex(Spinner spinner, String myString) {
        int index = 0;

        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(myString)) {
                index = i;
            }
        }
        return index;
    }


    /**
     * The flag is static on MainActivity, so it persists across fragment instances and is what
     * onResume reads to avoid a second launch.
     */
    private void markVoiceSearchOn(final boolean isOn) {
        MainActivity.VOICE_SEARCH_OPENED = isOn;
    }

    public void closeToolTip() {
        if (toolTipView != null)
            toolTipView.remove();
    }

    /**
     * Chooses the tooltip text from the stored help version: 0 gives tooltip2, any other value
     * gives tooltip1; both use the tool_tip color and no delay.
     */
    private void showToolTipViewWithParent(final EditText v, final int gravity, final ViewGroup parent, final int versionPreHelp) {
        if (versionPreHelp == 0) {
            showToolTipView(v, parent, gravity,
                    mActivity.getResources().getString(R.string.tooltip2), mActivity.getResources()
                            .getColor(R.color.tool_tip), 0);
        } else {
            showToolTipView(v, parent, gravity,
                    mActivity.getResources().getString(R.string.tooltip1), mActivity.getResources()
                            .getColor(R.color.tool_tip), 0);
        }
    }

    /**
     * Works as a toggle through the anchor's tag: if a tooltip is already stored there, it is
     * removed, the tag is cleared and nothing new is shown. Otherwise a new tooltip is built,
     * handed to the SearchModule, shown at once or after the delay, and stored in the tag;
     * clicking it clears the tag so the next call shows a fresh one.
     */
    private void showToolTipView(final View v, final ViewGroup parent, final int gravity, final CharSequence text, final int color, final long delay) {
        if (v.getTag() != null) { // close toolTips if exists
            ((ToolTipView) v.getTag()).remove();
            v.setTag(null);
            return;
        }
        toolTips = createToolTip(text, color);
        toolTipView = createToolTipView(toolTips, (View) v, parent,
                gravity);
        mSearchModule.setToolTipView(toolTipView);
        if (delay > 0) {
            toolTipView.showDelayed(delay);
        } else {
            toolTipView.show();
        }
        v.setTag(toolTipView);
        toolTipView.setOnToolTipClickedListener(view -> v.setTag(null));
    }

    /**
     * Builds the bubble with white text on the given background color; padding, text size and
     * corner radius come from dimension resources.
     */
    private ToolTip createToolTip(final CharSequence text,
                                  final int backgroundColor) {
        // res
        Resources resources = getResources();

        int padding = resources.getDimensionPixelSize(R.dimen.padding);

        int textSize = resources.getDimensionPixelSize(R.dimen.text_size);

        int radius = resources.getDimensionPixelSize(R.dimen.radius);

        return new ToolTip.Builder().withText(text)
                .withTextColor(Color.WHITE).withTextSize(textSize)
                .withBackgroundColor(backgroundColor)
                .withPadding(padding, padding, padding, padding)
                .withCornerRadius(radius).build();
    }

    private ToolTipView createToolTipView(final ToolTip toolTip,
                                          final View anchorView, final ViewGroup parentView,
                                          final int gravity) {
        // init tool tip view
        return new ToolTipView.Builder(mActivity).withAnchor(anchorView)
                .withParent(parentView).withToolTip(toolTip)
                .withGravity(gravity).build();
    }

    /**
     * Asynchronous task to load all recent actions
     */
    private class LoadRecentSearchTask extends AsyncTask<Void, Void, Void> {

        List<WordContent> mItems;


        /**
         * Reads all recent words from LocalStorage and sorts them with Util.sortList off the UI
         * thread; the views are touched only in onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... params) {
            mItems = LocalStorage.getInstance().getAllRecentWords();

            mItems = Util.sortList(mItems);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // A null list leaves the title and list as they were; an empty list hides the title
            // but still installs an empty adapter.
            if (mItems == null) {
                return;
            }

            if (mItems.size() < 1) {
                mTVRecentsTitle.setVisibility(View.GONE);
            } else {
                mTVRecentsTitle.setVisibility(View.VISIBLE);
            }

            // The adapter is set only while the fragment is attached, because LocalListAdapter
            // needs the activity as context.
            if (mActivity != null) {
                mLVRecents.setAdapter(new LocalListAdapter(mActivity, mItems));
            }
        }
    }

    /**
     * Adapter for the dictionary popup rows; getItem reads mList, which is the list passed to the
     * constructor or later to setData.
     */
    class DictSelectAdapter extends ArrayAdapter<String> {
        private final Context mContext;
        private List<String> mList;

        public DictSelectAdapter(Context context, List<String> list) {
            super(context, R.layout.spinner_dict, list);
            mContext = context;
            mList = list;
        }

        @Override
        public String getItem(int position) {
            return mList.get(position);
        }

        public void setData(List<String> list) {
            mList = list;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        /**
         * Rows reuse recycled views, so the check icon is cleared before the row is bound;
         * otherwise a recycled row could keep the check from another position. The check is then
         * set in a posted task, only for the row whose position equals Util.currentPos, so it uses
         * the selection stored when the task runs.
         */
        public View getCustomView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = ((AppCompatActivity) mContext).getLayoutInflater()
                        .inflate(R.layout.item_spinner, parent, false);
            }

            final NewRobotoTextView spinnerTextView = convertView.findViewById(R.id.item_spinner);
            spinnerTextView.setText(getItem(position));
            spinnerTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            spinnerTextView.post(() -> {

                if (mActivity != null) {
                    Drawable image = mActivity.getResources().getDrawable(R.drawable.ic_check_quicksearch);
                    if (position == Util.currentPos) {
                        Log.e("getItem(position)", position + "  :" + getItem(position));
                        spinnerTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, image, null);
                    } else
                        spinnerTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            });
            return convertView;
        }
    }
}

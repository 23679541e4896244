/*
 * Runs the dictionary search screen. Text typed into either a plain EditText or a
 * CustomAutoCompleteTextView reaches updateViews. That method toggles the clear button, the result
 * list and the registered hide views, then either resets the screen, opens the translate panel for
 * input of eight or more words, or starts a SearchTask on the thread pool. SearchTask queries
 * DictManager one dictionary and mode at a time on a background thread, streams each batch into
 * the shared adapter through publishProgress, and stops when the deduplicating ResultSet reaches
 * the suggestion limit; its onPostExecute then picks spelling corrections, the translate prompt or
 * an empty-result title, and in quick search it also refreshes the drop-down. State is shared
 * through static Util flags (QSlastText, isChangeDict, mFromClipboard, mStartTranslate,
 * isPerformSearch), so the views must be wired with the chained setters, and turnOnTranslator
 * called, before input arrives.
 */
package com.quadeno.dict.core;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obleto.ActionLogger;
import com.obleto.StatLogger;
import com.rmtheis.yandtran.language.LanguageYandex;
import com.quadeno.dict.adapter.SuggestionListAdapter;
import com.quadeno.dict.app.R;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.controller.Controller;
import com.quadeno.dict.db.DictManager;
import com.quadeno.dict.db.StructureManager;
import com.quadeno.dict.spelling.SpellingView;
import com.quadeno.dict.util.Util;
import com.quadeno.dict.view.ToolTipView;
import com.quadeno.standout.QuickSearchWindow;
import com.quadeno.standout.ShortWordListAdapter;
import com.quadeno.standout.ui.CustomAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Search Module
 */
public class SearchModule {

    // Constants
    private static final int MAX_DISPLAY = 50;
    /**
     * Named active-type values; TYPE_ENG and TYPE_VIE select cases in the translate-language
     * switches, while the other types there are matched by literal numbers.
     */
    private static final int TYPE_ENG = 0;
    private static final int TYPE_VIE = 1;
    private static final int TYPE_CHN = 2;
    private static final int TYPE_FRA = 3;
    private static final int TYPE_JPN = 4;
    // mVars
    private final DictManager mDictManager;
    /**
     * Views shown while the trimmed query is empty and hidden while it has text; VoiceSearchTask
     * also disables them for the length of a voice lookup.
     */
    private final List<View> mHideViews;
    /**
     * Single adapter shared by the result ListView and the auto-complete field. SearchTask clears
     * and fills it on the UI thread, and in quick search it is cast to ShortWordListAdapter for a
     * bulk refresh.
     */
    private ArrayAdapter mAdapter;
    /**
     * Null until turnOnTranslator runs and again after turnOffTranslator; openTranslator and the
     * post-search translate prompt do nothing while it is null.
     */
    private Translator mTranslator;
    // Views
    private ToolTipView mToolTipView;
    private ListView mResultListView;
    private TextView mResultTitle;
    private EditText mInputText;
    private SpellingView mCorrectionSuggestion;
    private View mTranslateUI;
    private TextView mTranslateResult;
    private View mClearTextView;
    private View mTranslateBtn;
    private CustomAutoCompleteTextView mCustomAutoCompleteTextView;

    // Values
    private boolean mIsOnQS = false;
    /**
     * Set together with mIsOnQS by setQuickSearchWindow; a non-null window turns on the
     * quick-search rules in updateViews and SearchTask.onPostExecute.
     */
    private QuickSearchWindow mQSWindow;
    // Running tasks
    private SearchTask mSearchTask;
    /**
     * At most one voice search is kept; doVoiceSearch and onStop cancel the previous one before
     * dropping it.
     */
    private VoiceSearchTask mVoiceSearchTask;
    /**
     * Upper bound on the results one search collects. Every query is asked for only the room left
     * (limit minus current result count), and shouldStop ends the search once the limit is
     * reached.
     */
    private int mMaxSuggestionDisplay = MAX_DISPLAY;
    // Caches
    private String mLastString = "";

    /**
     * Only the hide list and the DictManager singleton are bound here; views, adapter and
     * translator arrive later through the setters.
     */
    public SearchModule() {
        mHideViews = new ArrayList<>();
        mDictManager = DictManager.getInstance();

    }

    /**
     * A null varargs array is ignored; duplicates are not filtered, so a view added twice is shown
     * and hidden twice per update with the same end state.
     */
    public void addHideView(View... views) {
        if (views != null) {
            Collections.addAll(mHideViews, views);
        }
    }

    public SearchModule setToolTipView(ToolTipView toolTipView) {
        mToolTipView = toolTipView;
        return this;
    }

    /**
     * Passing null also drops the shared adapter. Otherwise an existing adapter is reused rather
     * than replaced, so the list and the auto-complete field keep showing the same data.
     */
    public SearchModule setResultListView(ListView resultListView) {
        mResultListView = resultListView;

        if (mResultListView == null) {
            mAdapter = null;
            return this;
        }

        if (mAdapter == null) {
            mAdapter = new SuggestionListAdapter(WorkbenchApp.getAppContext());
        }
        mResultListView.setAdapter(mAdapter);

        return this;
    }

    /**
     * Binds the auto-complete field to the shared adapter, creating one if none exists, and
     * registers a watcher that reruns the search on each text change. A null field clears the
     * adapter and skips the watcher.
     */
    public SearchModule setCustomAutoCompleteTextView(final CustomAutoCompleteTextView customAutoCompleteTextView) {
        mCustomAutoCompleteTextView = customAutoCompleteTextView;

        if (mCustomAutoCompleteTextView == null) {
            mAdapter = null;
            return this;
        }

        if (mAdapter == null) {
            mAdapter = new SuggestionListAdapter(WorkbenchApp.getAppContext());
        }
        mCustomAutoCompleteTextView.setAdapter(mAdapter);

        mCustomAutoCompleteTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Only shows the clear button here; hiding it again when the text becomes empty is
                // left to updateViews.
                if (charSequence.length() > 0 && mClearTextView != null) {
                    showView(mClearTextView);
                }
                // A change caused by picking a completion, or by code that set
                // Util.mStartTranslate or Util.isPerformSearch before writing the text, does not
                // trigger a search. Both flags are one-shot and are cleared here, so the next
                // change searches normally.
                if (mCustomAutoCompleteTextView.isPerformingCompletion() || Util.mStartTranslate || Util.isPerformSearch) {
                    Util.mStartTranslate = false;
                    Util.isPerformSearch = false;
                    return;
                } else {
                    // In quick search, text that differs from the last searched text first hides
                    // the stale title, corrections and translation, so they never sit beside
                    // results for the new query.
                    if (!mCustomAutoCompleteTextView.getText().toString().trim().equalsIgnoreCase(Util
                            .QSlastText) && mIsOnQS) {
                        hideView(mResultTitle);
                        hideView(mCorrectionSuggestion);
                        hideView(mTranslateUI);
                        setText(mTranslateResult, "");
                        hideView(mTranslateResult);
                    }
                    updateViews();
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        return this;
    }

    /**
     * Replaces the shared adapter and rebinds it to whichever of the two views is set. Only a
     * SuggestionListAdapter receives the keyword in updateResultList, and quick-search refresh
     * expects a ShortWordListAdapter.
     */
    public SearchModule setResultListAdapter(ArrayAdapter adapter) {
        mAdapter = adapter;

        if (mResultListView != null) {
            mResultListView.setAdapter(adapter);
        }

        if (mCustomAutoCompleteTextView != null) {
            mCustomAutoCompleteTextView.setAdapter(adapter);
        }

        return this;
    }

    /**
     * Quick-search mode simply follows whether a window is given; passing null turns it off.
     */
    public SearchModule setQuickSearchWindow(QuickSearchWindow qsWindow) {
        mQSWindow = qsWindow;
        mIsOnQS = mQSWindow != null;

        return this;
    }

    public SearchModule setResultTitle(TextView resultTitle) {
        mResultTitle = resultTitle;

        return this;
    }

    /**
     * The EditText must be non-null. The tooltip is removed on every keystroke, but the search
     * runs in afterTextChanged, so it reads the final text after the edit.
     */
    public SearchModule setInputEditText(final EditText editText) {
        mInputText = editText;
        mInputText.setSelectAllOnFocus(true);

        mInputText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (mToolTipView != null) {
                    mToolTipView.remove();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateViews();
            }
        });
        return this;
    }

    public SearchModule setCorrectionSuggestionView(SpellingView correctionSuggestionView) {
        mCorrectionSuggestion = correctionSuggestionView;

        return this;
    }

    /**
     * When both inputs exist the auto-complete field is cleared, and Util.QSlastText is reset with
     * it. In either case focus and the soft keyboard are requested in a post delayed by 150 ms
     * instead of inline with the text reset.
     */
    public SearchModule setClearTextView(View clearTextView) {
        mClearTextView = clearTextView;

        if (mClearTextView != null) {
            mClearTextView.setOnClickListener(v -> {
                hideView(mClearTextView);

                if (mCustomAutoCompleteTextView != null) {
                    Util.QSlastText = "";
                    mCustomAutoCompleteTextView.setText("");
                    mCustomAutoCompleteTextView.postDelayed(() -> {
                        mCustomAutoCompleteTextView.requestFocus();
                        Context context = mCustomAutoCompleteTextView.getContext();
                        Util.showKeyboard(context, mCustomAutoCompleteTextView);
                    }, 150);
                } else {
                    mInputText.setText("");
                    mInputText.postDelayed(() -> {
                        mInputText.requestFocus();
                        Context context = mInputText.getContext();
                        Util.showKeyboard(context, mInputText);
                    }, 150);
                }
            });
        }

        return this;
    }

    public SearchModule setTranslateResultView(TextView textView) {
        mTranslateResult = textView;

        return this;
    }

    /**
     * Read by each new SearchTask. A value of zero or less makes shouldStop true at once, so none
     * of the dictionary loops issue a query.
     */
    public SearchModule setMaxSuggestionDisplay(int max) {
        mMaxSuggestionDisplay = max;

        return this;
    }

    public SearchModule setTranslateUI(View translateUI) {
        mTranslateUI = translateUI;

        return this;
    }

    public SearchModule setTranslateButton(View translateBtn) {
        mTranslateBtn = translateBtn;

        return this;
    }

    /**
     * Creates a new Translator bound to the result view and button already set, so
     * setTranslateResultView and setTranslateButton have to be called before this. The click
     * handler reads the query, picks a language pair from the active type and whether the text
     * contains Vietnamese, logs the action, translates, and then hides the keyboard.
     */
    public void turnOnTranslator(Activity activity,
                                 Translator.OnTransatorTaskHandler handler) {
        mTranslator = new Translator(activity, handler);
        mTranslator.setResultTextView(mTranslateResult)
                   .setTranslateButton(mTranslateBtn);

        if (mTranslateBtn != null) {
            mTranslateBtn.setOnClickListener(v -> {
                // Get input string
                String searchString = "";
                // When both inputs exist, the auto-complete text read below overrides this value.
                if (mInputText != null) {
                    mInputText.clearFocus();
                    searchString = mInputText.getText().toString();
                    mInputText.clearFocus();
                }

                if (mCustomAutoCompleteTextView != null) {
                    searchString = mCustomAutoCompleteTextView.getText().toString();
                }

                // An empty query ends the click before any language is chosen or any action is
                // logged.
                if (TextUtils.isEmpty(searchString)) {
                    return;
                }

                // Get translate languages
                // If has Vietnamese -> translate to English as default
                if (Util.hasVietnamese(searchString)) {
                    // Check active dict
                    switch (WorkbenchApp.getActiveType()) {
                        // With Vietnamese text, Vietnamese is the source language except for
                        // active types 5 and 7, where it is the target. For example, active type 6
                        // translates Vietnamese to French, and any type not listed falls back to
                        // Vietnamese to English.
                        case TYPE_VIE:
                            mTranslator.setDestLanguage(LanguageYandex.ENGLISH)
                                       .setSrcLanguage(LanguageYandex.VIETNAMESE);
                            break;
                        case 5:
                            mTranslator.setDestLanguage(LanguageYandex.VIETNAMESE)
                                       .setSrcLanguage(LanguageYandex.FRENCH);
                            break;
                        case 6:
                            mTranslator.setDestLanguage(LanguageYandex.FRENCH)
                                       .setSrcLanguage(LanguageYandex.VIETNAMESE);
                            break;
                        case 7:
                            mTranslator.setDestLanguage(LanguageYandex.VIETNAMESE)
                                       .setSrcLanguage(LanguageYandex.JAPANESE);
                            break;
                        case 8:
                            mTranslator.setDestLanguage(LanguageYandex.JAPANESE)
                                       .setSrcLanguage(LanguageYandex.VIETNAMESE);
                            break;
                        default:
                            mTranslator.setDestLanguage(LanguageYandex.ENGLISH)
                                       .setSrcLanguage(LanguageYandex.VIETNAMESE);
                            break;
                    }
                } else {
                    // Without Vietnamese text the target is Vietnamese in every case; only the
                    // source changes, to French for type 5, Japanese for type 7 and English
                    // otherwise.
                    switch (WorkbenchApp.getActiveType()) {
                        case 5:
                            mTranslator.setDestLanguage(LanguageYandex.VIETNAMESE)
                                       .setSrcLanguage(LanguageYandex.FRENCH);
                            break;
                        case 7:
                            mTranslator.setDestLanguage(LanguageYandex.VIETNAMESE)
                                       .setSrcLanguage(LanguageYandex.JAPANESE);
                            break;
                        case TYPE_ENG:
                            mTranslator.setDestLanguage(LanguageYandex.VIETNAMESE)
                                       .setSrcLanguage(LanguageYandex.ENGLISH);
                            break;
                        default:
                            mTranslator.setDestLanguage(LanguageYandex.VIETNAMESE)
                                       .setSrcLanguage(LanguageYandex.ENGLISH);
                            break;
                    }
                }

                // Quick search shows a toast as feedback while the translation runs.
                if (mIsOnQS) {
                    Util.showToast(WorkbenchApp.getAppContext(),
                            WorkbenchApp.getResString(R.string.translating),
                            Toast.LENGTH_SHORT);
                }

                // An action log entry and a stat entry are written on each translation that passes
                // the empty check.
                ActionLogger.log(WorkbenchApp.getAppContext(),
                        ActionLogCode.ACTIONLOG_107105);
                StatLogger.log(WorkbenchApp.getAppContext(), ActionLogCode.STAT_102);

                mTranslator.doTranslate(searchString);

                // Keyboard hiding is posted to the UI thread of the given activity; with a null
                // activity that step is skipped and the translation still runs.
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        Log.e("HIDE", "HIVE KEY");
                        Util.hideKeyboardForFocusedView(activity);
                    });
                }
            });
        }
    }

    /**
     * Clicks only while the button is visible, so programmatic translation follows the same
     * visibility as the on-screen button.
     */
    public void performTranslating() {
        if (mTranslateBtn != null && mTranslateBtn.getVisibility() == View.VISIBLE) {
            mTranslateBtn.performClick();
        }
    }

    /**
     * Needs a prior turnOnTranslator, because mTranslator is dereferenced directly. Removing the
     * click listener makes later performTranslating clicks do nothing.
     */
    public void turnOffTranslator() {
        mTranslator.off();
        mTranslator = null;
        if (mTranslateBtn != null) {
            mTranslateBtn.setOnClickListener(null);
        }
    }

    /**
     * Sets Util.isChangeDict, so the updateViews call below bypasses the quick-search same-text
     * skip and searches the unchanged text in the newly active dictionary. Nothing happens when
     * neither input view is set.
     */
    public void onActiveDictChanged() {
        if (mInputText == null && mCustomAutoCompleteTextView == null) {
            return;
        }
        if (mInputText != null) {
            mInputText.requestFocus();
        }

        Util.isChangeDict = true;
        if (!Util.hasVietnamese(mLastString)) {
            mLastString = "";
        }

        updateViews();
    }

    /**
     * Call this method to start doing voice search
     */
    public void doVoiceSearch(List<String> results,
                              OnVoiceSearchedResult listener) {
        // A voice search still pending is cancelled before the new one starts, so only the latest
        // listener can be called.
        if (mVoiceSearchTask != null) {
            mVoiceSearchTask.cancel(true);
            mVoiceSearchTask = null;
        }
        mVoiceSearchTask = new VoiceSearchTask(results, listener);
        mVoiceSearchTask.execute();
    }

    /**
     * Only fills the plain EditText; its watcher then starts the search. Empty strings are
     * ignored, and so is a setup that has only the auto-complete field.
     */
    public void search(String searchString) {
        if (mInputText != null && !TextUtils.isEmpty(searchString)) {
            mInputText.setText(searchString);
        }
    }

    /**
     * Reruns the full routing in updateViews for the text currently in the inputs.
     */
    public void updateResults() {
        updateViews();
    }

    /**
     * cancelTask also interrupts the dictionary the running search is querying, so stopping does
     * not wait for the current query to finish.
     */
    public void onStop() {
        if (mSearchTask != null) {
            mSearchTask.cancelTask();
            mSearchTask = null;
        }

        if (mVoiceSearchTask != null) {
            mVoiceSearchTask.cancel(true);
            mVoiceSearchTask = null;
        }
    }

    /**
     * Reads the query, with the auto-complete field winning when both inputs are set, and routes
     * it. Empty text resets the screen, eight or more words open the translator, and anything else
     * clears old output and starts a dictionary search.
     */
    private void updateViews() {
        String searchText = "";
        if (mInputText != null) {
            searchText = mInputText.getText().toString();
        }

        if (mCustomAutoCompleteTextView != null) {
            searchText = mCustomAutoCompleteTextView.getText().toString();
        }

        // In quick search, text equal to the last searched text is not searched again. A
        // dictionary change or clipboard input bypasses this check. The dictionary-change flag is
        // cleared once this check has run.
        if (searchText.trim().equalsIgnoreCase(Util.QSlastText) && mIsOnQS &&
                !Util.isChangeDict && !Util.mFromClipboard) {
            Util.isChangeDict = false;
            return;
        }
        // Reaching this point consumes any pending dictionary-change flag, so it bypasses the skip
        // above only once.
        Util.isChangeDict = false;

        // The trimmed query is kept in mLastString, which onActiveDictChanged checks for
        // Vietnamese.
        mLastString = searchText.trim();
        // Visibility depends only on the trimmed text; a query of spaces alone counts as empty and
        // brings the hide views back.
        if (TextUtils.isEmpty(mLastString)) {
            hideView(mClearTextView);
            hideView(mResultListView);

            for (View view : mHideViews) {
                showView(view);
            }
        } else {
            showView(mClearTextView);
            showView(mResultListView);

            for (View view : mHideViews) {
                hideView(view);
            }
        }

        // An empty query clears QSlastText, so the next non-empty query can never match it and be
        // skipped as a repeat.
        if (mLastString.length() == 0) {
            Util.QSlastText = "";

            hideView(mResultTitle);
            hideView(mCorrectionSuggestion);
            hideView(mTranslateUI);
            setText(mTranslateResult, "");
            hideView(mTranslateResult);
        } else if (Util.getWordsInString(mLastString).length >= 8) {
            // Eight or more words skip the dictionary entirely; a pasted sentence, for instance,
            // goes straight to the translate panel, and the clipboard flag is consumed here.
            Log.e("updateViews", "mFromClipBoard");
            openTranslator();
            Util.mFromClipboard = false;
        } else {
            // In quick search the content area is hidden, this text becomes the last searched
            // text, and the old drop-down is closed before new results arrive.
            if (mIsOnQS) {
                mQSWindow.setInvisibleContent();
                Util.QSlastText = mLastString;
                if (mCustomAutoCompleteTextView != null) {
                    mCustomAutoCompleteTextView.dismissDropDown();
                }

            }

            // Output left over from the previous query is hidden before the new search fills the
            // list.
            hideView(mResultTitle);
            hideView(mCorrectionSuggestion);
            hideView(mTranslateUI);
            setText(mTranslateResult, "");
            hideView(mTranslateResult);

            // Run searching task
            updateResultList(mLastString);
        }
    }

    /**
     * Does nothing until turnOnTranslator has run. After that it swaps the result list and title
     * for the translate panel and button with an empty result text; in quick search it sets
     * isChangeDict so the next updateViews is not skipped as a repeat.
     */
    private void openTranslator() {
        if (mTranslator != null) {
            if (mQSWindow != null) {
                Util.isChangeDict = true;
                mQSWindow.setInvisibleContent();
            }
            // mTranslateResult is used without a null check, so a translator setup needs
            // setTranslateResultView with a real view.
            mTranslateResult.setText("");
            showView(mTranslateUI);
            showView(mTranslateBtn);
            hideView(mResultTitle);
            hideView(mResultListView);

        }
    }

    /**
     * Cancels any unfinished search first, so only one SearchTask at a time adds batches to the
     * shared adapter.
     */
    private void updateResultList(String keyword) {
        // Stop currently running task
        if (mSearchTask != null && mSearchTask.getStatus() != AsyncTask.Status
                .FINISHED) {
            mSearchTask.cancelTask();
            mSearchTask = null;
        }

        // The adapter gets the new keyword and is emptied before the task starts, even when the
        // keyword turns out to be empty.
        if (mAdapter != null) {
            if (mAdapter instanceof SuggestionListAdapter) {
                ((SuggestionListAdapter) mAdapter).updateKeyword(keyword);
            }

            mAdapter.clear();
            mAdapter.notifyDataSetChanged();

            System.gc();
        }

        if (TextUtils.isEmpty(keyword)) {
            return;
        }

        // For active types 0, 1 and 2 special characters are stripped. If that leaves nothing, no
        // task runs and the searching title is shown instead.
        if (WorkbenchApp.getActiveType() == 0 ||
                WorkbenchApp.getActiveType() == 1 ||
                WorkbenchApp.getActiveType() == 2) {
            keyword = Util.removeSpecialCharacter(keyword).trim();
        }

        if (!TextUtils.isEmpty(keyword)) {
            mSearchTask = new SearchTask(keyword);
            // The thread-pool executor lets this task run alongside other AsyncTasks instead of
            // waiting in the default serial queue.
            mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            setText(mResultTitle, WorkbenchApp.getResString(R.string.title_searching));
            showView(mResultTitle);
        }
    }

    /**
     * Null-tolerant, so optional views that were never set can be passed freely.
     */
    private void showView(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * GONE also removes the view from layout, so the neighbouring views close the gap.
     */
    private void hideView(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * TextView is tested first, so a SpellingView that is also a TextView would take the first
     * branch; any other view type is ignored.
     */
    private void setText(View view, String text) {
        if (view == null) {
            return;
        }
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        } else if (view instanceof SpellingView) {
            ((SpellingView) view).setItemInfo(text, 0);
        }
    }

    /**
     * Called on the UI thread with the first voice result that resolves to a word; it is not
     * called when nothing matches.
     */
    public interface OnVoiceSearchedResult {

        void onSearched(WordContent wordContent);
    }

    /**
     * Task to do voice search
     */
    private class VoiceSearchTask extends AsyncTask<Void, Void, WordContent> {

        /**
         * Candidate phrases, tried in list order against the active dictionary.
         */
        private final List<String> mKeywords;
        private final OnVoiceSearchedResult mListener;

        public VoiceSearchTask(List<String> keywords,
                               OnVoiceSearchedResult listener) {
            mKeywords = keywords;
            mListener = listener;
        }

        /**
         * Needs mInputText set, since it is disabled here along with every hide view until
         * onPostExecute re-enables them.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Disable views
            mInputText.setEnabled(false);
            for (View view : mHideViews) {
                view.setEnabled(false);
            }
        }

        /**
         * Runs only if the task was not cancelled, so a cancelled voice search leaves the views as
         * they were set before.
         */
        @Override
        protected void onPostExecute(WordContent result) {
            super.onPostExecute(result);

            // Enable views
            mInputText.setEnabled(true);
            for (View view : mHideViews) {
                view.setEnabled(true);
            }

            // Check listener
            if (result != null && mListener != null) {
                mListener.onSearched(result);
            }
        }

        /**
         * Returns the first keyword the active dictionary resolves; a null list, or no match at
         * all, gives null and the listener is skipped.
         */
        @Override
        protected WordContent doInBackground(Void... params) {
            if (mKeywords == null) {
                return null;
            }

            String keyword;
            for (String string : mKeywords) {
                keyword = string;
                WordContent content = mDictManager
                        .query(WorkbenchApp.getActiveType(), keyword);
                if (content != null) {
                    return content;
                }

                content = mDictManager.query(WorkbenchApp.getActiveType(), keyword);
                if (content != null) {
                    return content;
                }
            }

            return null;
        }
    }

    /**
     * Search keyword and update result to UI
     */
    private class SearchTask extends
            AsyncTask<Void, List<? extends WordContent>, Void> {

        /**
         * Deduplicated running results. Their count drives shouldStop and the limit passed to
         * every query.
         */
        private final Set<WordContent> mResultSet;

        /**
         * Filled only by searchCorrection; when non-empty, onPostExecute shows suggestions instead
         * of the result list.
         */
        private List<String> mCorrections = new ArrayList<>();
        /**
         * Scratch holder for the latest batch in the single-mode helpers.
         */
        private List<WordContent> queriedItems;
        /**
         * Source and destination dictionary ids, read once from WorkbenchApp at the start of
         * doInBackground.
         */
        int srcDictId;
        int desDictId;
        /**
         * Set when nothing matched and the query has two or more words; onPostExecute then offers
         * translation.
         */
        private boolean mShowTranslateUI = false;
        private boolean mKeywordHasVietnamese;
        private String mSearchString;
        private int typeId;
        /**
         * True once structure items have been added; passed to the quick-search adapter.
         */
        private boolean mHasStructure = false;
        /**
         * Id of the dictionary being queried. The helpers read it instead of taking a parameter,
         * so loops must set it before each call, and cancelTask passes it to interrupt.
         */
        private int mInSearchDict;
        /**
         * Number of structure items, subtracted from the result count reported to Controller in
         * quick search.
         */
        private int mStructureCount = 0;
        /**
         * Maps each structure's position in the result order to the Structure itself.
         */
        private Map<Integer, Structure> mStructures = new HashMap<>();


        /**
         * Dictionaries searched in order; branches may swap it for Util.changedDicts partway
         * through.
         */
        private List<DictStoreItem> currentList = new ArrayList<>();

        /**
         * The search string is trimmed once here, and later steps match against the trimmed form.
         */
        public SearchTask(String searchString) {
            mResultSet = new ResultSet();

            mSearchString = searchString;
            if (!TextUtils.isEmpty(mSearchString)) {
                mSearchString = mSearchString.trim();
            }
        }

        /**
         * Cancelling stops the loops through shouldStop, and interrupt stops the query DictManager
         * is running on mInSearchDict.
         */
        public void cancelTask() {
            cancel(true);
            // Stop searching is running
            mDictManager.interrupt(mInSearchDict);
        }

        /**
         * Uses mAdapter directly, so a search needs an adapter from one of the setters.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Show result title
            showView(mResultTitle);
            setText(mResultTitle, WorkbenchApp.getResString(R.string.title_searching));
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
        }

        /**
         * Runs only when the task was not cancelled, so a superseded search never changes the
         * visible state.
         */
        @Override
        protected void onPostExecute(Void voids) {
            super.onPostExecute(voids);

            // Quick search refills the adapter from mResultSet in one pass and reports counts and
            // structures to Controller. The 150 ms delayed refresh prints and swallows any
            // exception, such as an adapter of another type.
            if (mIsOnQS) {
                mAdapter.clear();
                Log.e("mIsOnQS", "mResultSet :" + mResultSet.size());
                Controller.getInstance().setCurrentCount(mResultSet.size() - mStructureCount);
                if (mStructures.isEmpty()) {
                    Controller.getInstance().setStructures(null);
                } else {
                    Controller.getInstance().setStructures(mStructures);
                }
                mCustomAutoCompleteTextView.requestFocus();
                mCustomAutoCompleteTextView.postDelayed(() -> {
                    try {
                        ((ShortWordListAdapter) mAdapter).refreshAdapter(mResultSet);

                        ((ShortWordListAdapter) mAdapter).setIsStructure(mHasStructure);

                        mCustomAutoCompleteTextView.showDropDown();
                        mAdapter.notifyDataSetChanged();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }


                }, 150);
            }

            // Refresh correction suggestions
            if (!mCorrections.isEmpty()) {

                // Checked in this order: corrections first, then the translate prompt, then the
                // empty message. A one-word miss that has corrections shows them and hides the
                // list.
                if (mIsOnQS && mQSWindow != null) {
                    mQSWindow.setInvisibleContent();
                }

                showView(mCorrectionSuggestion);

                // Suggestions are shown as a single comma-separated line.
                setText(mCorrectionSuggestion, TextUtils.join(", ",
                        mCorrections.toArray(
                                new String[mCorrections.size()])));
                setText(mResultTitle, WorkbenchApp.getResString(R.string.title_suggest));

                hideView(mResultListView);

                // Show result title
                showView(mResultTitle);
            } else if (mShowTranslateUI && mTranslator != null) {

                // Setting isChangeDict lets the next updateViews rerun even on unchanged text.
                if (mIsOnQS && mQSWindow != null) {
                    Util.isChangeDict = true;
                    mQSWindow.setInvisibleContent();
                }

                showView(mTranslateUI);
                showView(mTranslateBtn);

                hideView(mResultTitle);
                hideView(mResultListView);
            } else if (mResultSet.isEmpty()) {
                // Reached only with no corrections and no translate prompt.
                setText(mResultTitle, WorkbenchApp.getResString(R.string.search_empty));
                // Show result title
                showView(mResultTitle);
            }
        }

        /**
         * Runs on the UI thread for each publishProgress. Batches that arrive after cancellation,
         * and empty batches, are dropped, so a stale task cannot add to a newer query's list.
         */
        @Override
        protected void onProgressUpdate(List<? extends WordContent>... values) {
            super.onProgressUpdate(values);
            if (isCancelled()) {
                return;
            }

            if (values == null || values.length < 1 || values[0].isEmpty()) {
                return;
            }

            // Remove result title
            hideView(mResultTitle);

            // Update to UI
            for (int i = 0; i < values[0].size(); i++) {
                WordContent content = values[0].get(i);
                // Items are appended one by one in batch order, so the list order is the query
                // order.
                mAdapter.add(content);
            }

            mAdapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // An empty string ends the task at once, and onPostExecute then shows the empty title.
            if (TextUtils.isEmpty(mSearchString)) {
                return null;
            }

            // Branches: Vietnamese text with destination 0 or 1 and a source other than 3 is
            // lowercased and gets the searchExtraVE pass. Otherwise type 1, source 4, source 3 and
            // a default branch each run their own mix of queries and fallbacks.
            mKeywordHasVietnamese = Util.hasVietnamese(mSearchString);

            // Any exception ends the search silently; batches already published stay visible.
            try {
                typeId = WorkbenchApp.getActiveType();
                currentList = Util.getDictsByType(typeId);
                srcDictId = WorkbenchApp.getSrcDictId();
                desDictId = WorkbenchApp.getDesDictId();
                if (mKeywordHasVietnamese && (desDictId == 0
                ||
                            desDictId == 1)
                        && srcDictId != 3) {
                mSearchString = mSearchString.toLowerCase();

                // With a non-empty list where checkExistDesDict(src, 1) holds, Util.changedDicts
                // is searched instead.
                if (currentList.size() > 0 && Util.checkExistDesDict(srcDictId, 1)) {
                    currentList = Util.changedDicts;
                }

                // Each mode-0 query asks only for the room left. With a limit of 50 and 12 results
                // so far, the next dictionary gets a limit of 38.
                for (int i = 0; i < currentList.size() && !shouldStop(); i++) {
                    mInSearchDict = currentList.get(i).getId();
                    List<WordContent> newData = mDictManager
                            .query(mInSearchDict, 0, mSearchString, mMaxSuggestionDisplay - mResultSet.size());
                    if (!newData.isEmpty()) {
                        publishProgress(newData);
                        mResultSet.addAll(newData);
                    }
                }
                    searchExtraVE();

                // Two or more words with no hits turn on the translate prompt.
                String[] wordList = Util.getWordsInString(mSearchString);
                if (mResultSet.size() < 1 && wordList.length >= 2) {
                    mShowTranslateUI = true;
                }
            } else {
                // Type 1 searches the active list and its extra passes first. Only if that is
                // still empty does it search Util.changedDicts, and then it adds structures and
                // corrections.
                if (typeId == 1) {
                    for (int i = 0; i < currentList.size() && !shouldStop(); i++) {
                        mInSearchDict = currentList.get(i).getId();
                        List<WordContent> newData = mDictManager
                                .query(mInSearchDict, 0, mSearchString, mMaxSuggestionDisplay - mResultSet.size());
                        if (!newData.isEmpty()) {
                            publishProgress(newData);
                            mResultSet.addAll(newData);
                        }
                    }

                    searchExtraVE();

                    if (mResultSet.size() < 1 && Util.checkExistDesDict(srcDictId, desDictId)) {
                        currentList = Util.changedDicts;

                        for (int i = 0; i < currentList.size() && !shouldStop(); i++) {
                            mInSearchDict = currentList.get(i).getId();
                            List<WordContent> newData = mDictManager
                                    .query(mInSearchDict, 0,
                                            mSearchString, mMaxSuggestionDisplay - mResultSet.size());
                            if (!newData.isEmpty()) {
                                publishProgress(newData);
                                mResultSet.addAll(newData);
                            }
                        }
                        searchExtraDict();
                    }

                    // Structures are searched once if the list now in use contains dictionary id
                    // 0; searchStructure checks shouldStop itself.
                    for (int i = 0; i < currentList.size(); i++) {
                        mInSearchDict = currentList.get(i).getId();
                        if (mInSearchDict == 0) {
                                // searchStructure and add to publish
                                searchStructure();
                            break;
                        }
                    }

                    // Corrections are only attempted when nothing at all was found.
                    if (mResultSet.size() < 1) {
                        searchSuggestion();
                    }
                    String[] wordList = Util.getWordsInString(mSearchString);
                    if (mResultSet.size() < 1 && wordList.length >= 2) {
                        mShowTranslateUI = true;
                    }
                } else if (srcDictId == 4) {

                    // Source 4 uses query mode 5 for its main pass, then searchExtraVE.
                    for (int i = 0; i < currentList.size() && !shouldStop(); i++) {
                        mInSearchDict = currentList.get(i).getId();
                        List<WordContent> newData = mDictManager
                                .query(mInSearchDict, 5, mSearchString, mMaxSuggestionDisplay - mResultSet.size());
                        if (!newData.isEmpty()) {
                            publishProgress(newData);
                            mResultSet.addAll(newData);
                        }
                    }

                    searchExtraVE();

                    if (mResultSet.size() < 1 && Util.checkExistDesDict(srcDictId, desDictId)) {
                        currentList = Util.changedDicts;

                        // The fallback reruns searchExtraVE over Util.changedDicts when the first
                        // passes found nothing.
                        searchExtraVE();
                    }

                    String[] wordList = Util.getWordsInString(mSearchString);
                    if (mResultSet.size() < 1 && wordList.length >= 2) {
                        mShowTranslateUI = true;
                    }
                } else if (srcDictId == 3) {

                    // Source 3 follows the same shape as source 4 but with mode 0 for the main
                    // pass.
                    for (int i = 0; i < currentList.size() && !shouldStop(); i++) {
                        mInSearchDict = currentList.get(i).getId();
                        List<WordContent> newData =
                                mDictManager
                                .query(mInSearchDict, 0, mSearchString, mMaxSuggestionDisplay - mResultSet.size());
                        if (!newData.isEmpty()) {
                            publishProgress(newData);
                            mResultSet.addAll(newData);
                        }
                    }

                    searchExtraVE();

                    if (mResultSet.size() < 1 && Util.checkExistDesDict(srcDictId, desDictId)) {
                        currentList = Util.changedDicts;

                        searchExtraVE();
                    }

                    String[] wordList = Util.getWordsInString(mSearchString);
                    if (mResultSet.size() < 1 && wordList.length >= 2) {
                        mShowTranslateUI = true;
                    }
                } else {
                    // Default branch: mode 0 across the active list, then the extra passes chosen
                    // by source.
                    for (int i = 0; i < currentList.size() && !shouldStop(); i++) {
                        mInSearchDict = currentList.get(i).getId();
                        List<WordContent> newData = mDictManager
                                .query(mInSearchDict, 0, mSearchString, mMaxSuggestionDisplay - mResultSet.size());
                        if (!newData.isEmpty()) {
                            publishProgress(newData);
                            mResultSet.addAll(newData);
                        }
                    }

                    // Source 1 takes searchExtraVE; other sources use searchExtraDict, which
                    // includes the inflection steps.
                    if (srcDictId == 1) {
                            searchExtraVE();
                    } else {
                        searchExtraDict();
                    }

                    // While still below the limit, Util.changedDicts is also searched when
                    // checkExistDesDict(src, src) holds.
                    if (mResultSet.size() < mMaxSuggestionDisplay && Util.checkExistDesDict(srcDictId, srcDictId)) {
                        currentList = Util.changedDicts;
                        searchExtraDict();
                    }

                    // Still empty: the destination-side list is used when available. Destination 4
                    // queries with mode 5; any other destination runs searchExtraDict.
                    if (mResultSet.size() < 1) {
                        if (Util.checkExistDesDict(srcDictId, desDictId)) {
                            currentList = Util.changedDicts;
                        }

                        if (desDictId == 4) {

                            for (int i = 0; i < currentList.size() && !shouldStop(); i++) {
                                mInSearchDict = currentList.get(i).getId();
                                List<WordContent> newData = mDictManager
                                        .query(mInSearchDict, 5, mSearchString, mMaxSuggestionDisplay - mResultSet.size());
                                if (!newData.isEmpty()) {
                                    publishProgress(newData);
                                    mResultSet.addAll(newData);
                                }
                            }
                        } else {
                            searchExtraDict();
                        }
                    }
                    // In this branch corrections are only offered when the active type is 0.
                    if (mResultSet.size() < 1 && typeId == 0) {
                        searchSuggestion();
                    }
                    String[] wordList = Util.getWordsInString(mSearchString);
                    if (mResultSet.size() < 1 && wordList.length >= 2) {
                        mShowTranslateUI = true;
                    }
                }
            }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Corrections are computed only when the query splits into fewer than two words; longer
         * misses are left to the translate prompt.
         */
        private void searchSuggestion() {
            String[] wordList = Util.getWordsInString(mSearchString);
            if (wordList.length < 2) {
                searchCorrection();
            }
        }

        /**
         * Runs one query mode (here 6) against mInSearchDict, limited to the room left. A
         * non-empty batch is published before it is added to mResultSet.
         */
        private void firstVESearch() {
            if (shouldStop()) {
                return;
            }

            queriedItems = mDictManager
                    .query(mInSearchDict, 6, mSearchString, mMaxSuggestionDisplay - mResultSet.size());
            if (!queriedItems.isEmpty()) {
                publishProgress(queriedItems);
                mResultSet.addAll(queriedItems);
            }
        }

        /**
         * Same pattern as firstVESearch with mode 8.
         */
        private void firstFVSearch() {
            if (shouldStop()) {
                return;
            }

            queriedItems = mDictManager
                    .query(mInSearchDict, 8, mSearchString, mMaxSuggestionDisplay
                            - mResultSet.size());
            if (!queriedItems.isEmpty()) {
                publishProgress(queriedItems);
                mResultSet.addAll(queriedItems);
            }
        }

        /**
         * Same pattern with mode 1.
         */
        private void firstSearch() {
            if (shouldStop()) {
                return;
            }
            queriedItems = mDictManager
                    .query(mInSearchDict, 1, mSearchString, mMaxSuggestionDisplay
                            - mResultSet.size());
            if (!queriedItems.isEmpty()) {
                publishProgress(queriedItems);
                mResultSet.addAll(queriedItems);
            }
        }

        /**
         * Same pattern with mode 7.
         */
        private void secondVESearch() {
            if (shouldStop()) {
                return;
            }
            queriedItems = mDictManager
                    .query(mInSearchDict, 7, mSearchString, mMaxSuggestionDisplay
                            - mResultSet.size());
            if (!queriedItems.isEmpty()) {
                publishProgress(queriedItems);
                mResultSet.addAll(queriedItems);
            }
        }

        /**
         * Same pattern with mode 2.
         */
        private void secondSearch() {
            if (shouldStop()) {
                return;
            }
            queriedItems = mDictManager
                    .query(mInSearchDict, 2, mSearchString, mMaxSuggestionDisplay
                            - mResultSet.size());
            if (!queriedItems.isEmpty()) {
                publishProgress(queriedItems);
                mResultSet.addAll(queriedItems);
            }
        }

        /**
         * Walks the candidate infinitives with index backup. Empty entries, entries equal to the
         * query, and misses are removed from the list; hits are published and the index advances.
         * For candidates [a, b, c] where b misses: a hits (index 1), b is removed so c moves to 1,
         * c hits (index 2 equals size), and the loop stops. The list must be mutable.
         */
        private void infinityWordSearch() {
            List<String> words = Inflector
                    .getInstance()
                    .getAllPossibleInfinitives(mSearchString);
            int backup = 0;
            while (!shouldStop()) {
                if (words == null || words.isEmpty()) {
                    break;
                }

                String modifiedKeyword = words.get(backup);

                if (TextUtils.isEmpty(modifiedKeyword) || modifiedKeyword.equals(mSearchString)) {
                    words.remove(backup);
                } else {
                    WordContent wordContent = mDictManager.query(mInSearchDict, modifiedKeyword);
                    if (wordContent != null) {
                        // Add first found item to result
                        List<WordContent> list = new ArrayList<>();
                        list.add(wordContent);
                        publishProgress(list);
                        mResultSet.add(wordContent);
                        backup = backup + 1;
                    } else {
                        words.remove(backup);
                    }
                }

                if (backup >= words.size()) {
                    break;
                }
            }
        }

        /**
         * Mode 3 query, guarded by the shared stop check.
         */
        private void thirdSearch() {
            if (shouldStop()) {
                return;
            }


            // STOP condition
            if (shouldStop()) {
                return;
            }
            queriedItems = mDictManager
                    .query(mInSearchDict, 3, mSearchString, mMaxSuggestionDisplay
                            - mResultSet.size());
            if (!queriedItems.isEmpty()) {
                publishProgress(queriedItems);
                mResultSet.addAll(queriedItems);
            }

            // STOP condition
            if (shouldStop()) {
                return;
            }
        }

        /**
         * Mode 4 query, guarded by the shared stop check.
         */
        private void fourthSearch() {
            if (shouldStop()) {
                return;
            }
            queriedItems = mDictManager
                    .query(mInSearchDict, 4, mSearchString, mMaxSuggestionDisplay
                            - mResultSet.size());
            if (!queriedItems.isEmpty()) {
                publishProgress(queriedItems);
                mResultSet.addAll(queriedItems);
            }

            // STOP condition
            if (shouldStop()) {
                return;
            }
        }

        /**
         * Runs searchDict's four modes for every candidate infinitive, stopping as soon as
         * shouldStop holds.
         */
        private void infinitiveFamily() {
            List<String> allPossibleInfinitives =
                    Inflector.getInstance().getAllPossibleInfinitives(mSearchString);
            for (String keyword : allPossibleInfinitives) {
                // STOP condition
                if (shouldStop()) {
                    return;
                }
                searchDict(mInSearchDict, keyword);
            }
        }

        /**
         * Each mode is run across the whole list before the next mode starts, so results are
         * ordered by mode first and dictionary second: modes 6, 7, 1, 2, 3, 4.
         */
        private void searchExtraVE() {
            for (int i = 0; i < currentList.size() && !shouldStop(); i++) {
                mInSearchDict = currentList.get(i).getId();
                firstVESearch();
            }

            for (int i = 0; i < currentList.size() && !shouldStop(); i++) {
                mInSearchDict = currentList.get(i).getId();
                secondVESearch();
            }

            for (int i = 0; i < currentList.size() && !shouldStop(); i++) {
                mInSearchDict = currentList.get(i).getId();
                firstSearch();
            }

            for (int i = 0; i < currentList.size() && !shouldStop(); i++) {
                mInSearchDict = currentList.get(i).getId();
                secondSearch();
            }

            for (int i = 0; i < currentList.size() && !shouldStop(); i++) {
                mInSearchDict = currentList.get(i).getId();
                thirdSearch();
            }
            for (int i = 0; i < currentList.size() && !shouldStop(); i++) {
                mInSearchDict = currentList.get(i).getId();
                fourthSearch();
            }
        }

        /**
         * Order: modes 1 and 2, inflected lookups, modes 3 and 4, inflection families, then
         * structures for type 0. The inflection loops break at the first dictionary whose type is
         * neither 0 nor 2, so only a leading run of such dictionaries gets them.
         */
        private void searchExtraDict() {
            for (int i = 0; i < currentList.size() && !shouldStop(); i++) {
                mInSearchDict = currentList.get(i).getId();
                firstSearch();
            }

            for (int i = 0; i < currentList.size() && !shouldStop(); i++) {
                mInSearchDict = currentList.get(i).getId();
                secondSearch();
            }

            for (int i = 0; i < currentList.size() && !shouldStop(); i++) {
                if (currentList.get(i).getType() != 0 && currentList.get(i).getType() != 2) break;
                mInSearchDict = currentList.get(i).getId();
                infinityWordSearch();
            }

            for (int i = 0; i < currentList.size() && !shouldStop(); i++) {
                mInSearchDict = currentList.get(i).getId();
                thirdSearch();
            }
            for (int i = 0; i < currentList.size() && !shouldStop(); i++) {
                mInSearchDict = currentList.get(i).getId();
                fourthSearch();
            }

            for (int i = 0; i < currentList.size() && !shouldStop(); i++) {
                if (currentList.get(i).getType() != 0 && currentList.get(i).getType() != 2)
                    break;
                mInSearchDict = currentList.get(i).getId();
                infinitiveFamily();
            }

            if (typeId == 0) {
                for (int i = 0; i < currentList.size(); i++) {
                    mInSearchDict = currentList.get(i).getId();
                    if (mInSearchDict == 0) {
                        searchStructure();
                        break;
                    }
                }
            }
        }


        /**
         * Single-dictionary form of searchExtraDict's sequence against mInSearchDict: modes 1 and
         * 2, inflected lookups, modes 3 and 4, then searchDict for each candidate left in words.
         */
        private void searchExtra() {
            if (shouldStop()) {
                return;
            }

            // First search
            queriedItems = mDictManager
                    .query(mInSearchDict, 1, mSearchString, mMaxSuggestionDisplay
                            - mResultSet.size());
            if (!queriedItems.isEmpty()) {
                publishProgress(queriedItems);
                mResultSet.addAll(queriedItems);
            }

            // Second search
            queriedItems = mDictManager
                    .query(mInSearchDict, 2, mSearchString, mMaxSuggestionDisplay
                            - mResultSet.size());
            if (!queriedItems.isEmpty()) {
                publishProgress(queriedItems);
                mResultSet.addAll(queriedItems);
            }

            // Try to search with infinitive words
            // STOP condition
            if (shouldStop()) {
                return;
            }
            List<String> words = Inflector
                    .getInstance()
                    .getAllPossibleInfinitives(mSearchString);
            int backup = 0;
            while (!shouldStop()) {
                if (words == null || words.isEmpty()) {
                    break;
                }

                String modifiedKeyword = words.get(backup);

                if (TextUtils.isEmpty(modifiedKeyword) || modifiedKeyword.equals(mSearchString)) {
                    words.remove(backup);
                } else {
                    WordContent wordContent = mDictManager.query(mInSearchDict, modifiedKeyword);
                    if (wordContent != null) {
                        // Add first found item to result
                        List<WordContent> list = new ArrayList<>();
                        list.add(wordContent);
                        publishProgress(list);
                        mResultSet.add(wordContent);
                        backup = backup + 1;
                    } else {
                        words.remove(backup);
                    }
                }

                if (backup >= words.size()) {
                    break;
                }
            }

            // STOP condition
            if (shouldStop()) {
                return;
            }
            queriedItems = mDictManager
                    .query(mInSearchDict, 3, mSearchString, mMaxSuggestionDisplay
                            - mResultSet.size());
            if (!queriedItems.isEmpty()) {
                publishProgress(queriedItems);
                mResultSet.addAll(queriedItems);
            }

            // STOP condition
            if (shouldStop()) {
                return;
            }
            queriedItems = mDictManager
                    .query(mInSearchDict, 4, mSearchString, mMaxSuggestionDisplay
                            - mResultSet.size());
            if (!queriedItems.isEmpty()) {
                publishProgress(queriedItems);
                mResultSet.addAll(queriedItems);
            }

            // STOP condition
            if (shouldStop()) {
                return;
            }
            for (String keyword : words) {
                // STOP condition
                if (shouldStop()) {
                    return;
                }
                searchDict(mInSearchDict, keyword);
            }
        }

        /**
         * Records each structure under the result index it will take. With 7 results already,
         * three structures map to 7, 8 and 9. mStructures is reset first, so only the latest batch
         * is kept.
         */
        private void searchStructure() {
            if (shouldStop()) {
                return;
            }

            List<Structure> items = StructureManager.getInstance().getSuggestion
                    (mSearchString, mMaxSuggestionDisplay - mResultSet.size());

            if (!items.isEmpty()) {
                int count =  mResultSet.size() - 1;
                mStructureCount = items.size();
                mStructures.clear();
                for (int i = 0; i < mStructureCount; i++) {
                    count +=1;
                    Log.e("structure ", mStructures.size() + "    " + count + " - " + items.get(i).getStructure());
                    mStructures.put(count, items.get(i));
                    mHasStructure = true;
                }

                publishProgress(items);
                mResultSet.addAll(items);
            }
        }

        /**
         * True once the task is cancelled or the result set has reached the suggestion limit;
         * every search loop checks it.
         */
        private boolean shouldStop() {
            if (isCancelled()) {
                return true;
            }

            return mResultSet.size() >= mMaxSuggestionDisplay;
        }

        /**
         * Runs modes 0 to 3 against the given dictionary id and publishes even empty batches,
         * which onProgressUpdate ignores.
         */
        private void searchDict(int type, String keyword) {
            // Query modes 0 to 3
            for (int mode = 0; mode < 4; mode++) {
                if (isCancelled()) {
                    return;
                }

                // If reach max result items, stop searching
                if (mResultSet.size() >= mMaxSuggestionDisplay) {
                    return;
                }

                List<WordContent> queriedItems = mDictManager
                        .query(type, mode, keyword, mMaxSuggestionDisplay
                                - mResultSet.size());
                publishProgress(queriedItems);
                mResultSet.addAll(queriedItems);
            }
        }

        /**
         * Replaces the list with a fresh one from CorrectionSuggester for the current query.
         */
        private void searchCorrection() {
            mCorrections.clear();
            mCorrections = new CorrectionSuggester().getSuggestions(WorkbenchApp.getAppContext(), mSearchString);
        }
    }

    /**
     * List-backed set that ignores duplicate items.
     */
    private static class ResultSet implements Set<WordContent> {

        /**
         * Backing list that keeps insertion order; membership uses WordContent.equals, so each add
         * is linear in the current size.
         */
        private final ArrayList<WordContent> mData;

        public ResultSet() {
            mData = new ArrayList<>();
        }

        /**
         * A duplicate is rejected and reports false, so the set size counts unique items only.
         */
        @Override
        public boolean add(WordContent wordContent) {
            if (mData.contains(wordContent)) {
                return false;
            }

            mData.add(wordContent);
            return true;
        }

        /**
         * Null or empty input returns false; any other input returns true, even if every item was
         * already present.
         */
        @Override
        public boolean addAll(Collection<? extends WordContent> items) {
            if (items == null || items.isEmpty()) {
                return false;
            }

            for (WordContent wordContent : items) {
                add(wordContent);
            }

            return true;
        }

        @Override
        public void clear() {
            mData.clear();
        }

        @Override
        public boolean contains(Object object) {
            return mData.contains(object);
        }

        @Override
        public boolean containsAll(Collection<?> collection) {
            return mData.containsAll(collection);
        }

        @Override
        public boolean isEmpty() {
            return mData.isEmpty();
        }

        @Override
        public Iterator<WordContent> iterator() {
            return null;
        }

        @Override
        public boolean remove(Object object) {
            return mData.remove(object);
        }

        @Override
        public boolean removeAll(Collection<?> collection) {
            return mData.removeAll(collection);
        }

        @Override
        public boolean retainAll(Collection<?> collection) {
            return mData.retainAll(collection);
        }

        /**
         * Counts unique items; shouldStop and every query limit depend on this value.
         */
        @Override
        public int size() {
            return mData.size();
        }

        @Override
        public Object[] toArray() {
            return mData.toArray();
        }

        @Override
        public <T> T[] toArray(T[] array) {
            return null;
        }
    }
}

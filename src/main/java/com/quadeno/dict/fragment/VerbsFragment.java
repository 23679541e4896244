/*
 * Shows a filterable list of irregular verbs inside MainActivity; tapping a row looks up that
 * verb's infinitive through the host activity. Typing in the filter box narrows the adapter on
 * each change, and scrolling the list down or stopping the screen hides the soft keyboard. While
 * the screen is resumed, and only when the quick-search preference is nonzero, it calls
 * StandOutWindow.setVisibleQS with false, and with true on pause. The host must be a MainActivity,
 * because onAttach casts to it and the click, lookup and keyboard code all use that reference.
 */
package com.quadeno.dict.fragment;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.obleto.ActionLogger;
import com.obleto.StatLogger;
import com.quadeno.dict.app.MainActivity;
import com.quadeno.dict.app.R;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.core.ActionLogCode;
import com.quadeno.dict.list.ListVerbAdapter;
import com.quadeno.dict.util.Util;
import com.quadeno.dict.verbs.IrregularVerb;
import com.quadeno.primary.CertificateKey;
import com.quadeno.standout.QuickSearchWindow;
import com.quadeno.standout.StandOutWindow;

public class VerbsFragment extends Fragment implements CertificateKey,
        AbsListView.OnScrollListener {

    /**
     * First visible row index and its top offset from the previous scroll callback, used to tell
     * whether the list content moved up.
     */
    private int oldFirstVisibleItem;
    private int oldTop;

    private ListVerbAdapter mAdapter = null;
    private EditText searchView;
    private ListView mList;
    private MainActivity mActivity;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_verbs, null);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If mActivity is missing, the whole refresh is skipped. Otherwise the adapter is created
        // if there is none, and an existing one is told to refresh its rows.
        if (mActivity == null) {
            return;
        }
        if (mList != null) {
            if (mAdapter == null) {
                mAdapter = new ListVerbAdapter(mActivity, mList);
                mList.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
        if (WorkbenchApp.getAppConfig().getIntValue("pref_qs_opened", 0) != 0) {
            StandOutWindow.setVisibleQS(0, false, MainActivity.isFromShare, QuickSearchWindow.class);
        }
        showKeyboard();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (WorkbenchApp.getAppConfig().getIntValue("pref_qs_opened", 0) != 0) {
            StandOutWindow.setVisibleQS(0, true, MainActivity.isFromShare, QuickSearchWindow.class);
        }
    }

    public void showKeyboard() {
        // Acts only when the filter already has text: it selects all of it, so new typing replaces
        // the old query, then after 160 ms focuses the box and shows the keyboard.
        if (searchView != null && !TextUtils.isEmpty(searchView.getText().toString())) {
            searchView.selectAll();
            searchView.postDelayed(() -> {
                if (mActivity == null) {
                    return;
                }
                if (!searchView.isFocused())
                    searchView.requestFocus();
                InputMethodManager mgr = (InputMethodManager) mActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(searchView, 0);
            }, 160);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Util.hideKeyboardNew(mActivity);
    }

    public void initViews(View rootView) {
        mList = rootView.findViewById(R.id.list_words);
        // mActivity is already set here, because onAttach runs before onCreateView.
        mAdapter = new ListVerbAdapter(mActivity, mList);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener((arg0, view, position, id) -> {
            // The log code depends on whether the filter was empty when the row was tapped.
            if (searchView.getText().toString().equalsIgnoreCase("")) {
                ActionLogger.log(mActivity, ActionLogCode.ACTIONLOG_105104);
            } else {
                ActionLogger.log(mActivity, ActionLogCode.ACTIONLOG_10510501);
            }
            final ListAdapter adapter = mList.getAdapter();
            String word;
            // The word comes from the IrregularVerb's infinitive, or from column 1 of a Cursor row
            // when the list holds a different adapter.
            if (adapter instanceof ListVerbAdapter) {
                word = ((IrregularVerb) adapter.getItem(position))
                        .getInfinitive();
            } else {
                word = ((Cursor) adapter.getItem(position)).getString(1);
            }
            StatLogger.log(getContext(), ActionLogCode.STAT_105);
            mActivity.lookupWord(word, MainActivity.SearchType.IRRE_VERB, 0);
            mActivity.trackingWordLookup("irregular_verb_lookup", word);
        });
        mList.setOnScrollListener(this);

        ImageView backToPrevious = (ImageView) rootView
                .findViewById(R.id.back_to_previous);
        backToPrevious.setOnClickListener(v -> {
            if (mActivity != null)
                mActivity.onBackPressed();
        });
        searchView = rootView.findViewById(R.id.filter);
        if (searchView != null) {
            searchView.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start,
                        int before, int count) {
                    if (mAdapter != null) {
                        // Filters on each keystroke using the trimmed text, so "  go " filters as
                        // "go".
                        mAdapter.filter(s.toString().trim());
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            searchView.setOnEditorActionListener((v, actionId, event) -> {
                // The search key only hides the keyboard and consumes the event; other actions
                // return false and get the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    ActionLogger.log(mActivity, ActionLogCode.ACTIONLOG_105105);
                    Util.hideKeyboard(mActivity,
                            searchView.getWindowToken());
                    return true;
                }
                return false;
            });
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        switch (view.getId()) {
            case R.id.list_words:
                // respond to top edge visibility
                final int firstViewTop = view.getChildAt(0) != null ? view
                        .getChildAt(0).getTop() : 0;
                // The keyboard is hidden when the content moves up: the same first row with a
                // smaller top (for example, from 0 to -40), or a larger first index. Moving back
                // toward the top leaves the keyboard alone.
                if (firstVisibleItem == oldFirstVisibleItem) {
                    if (firstViewTop <= oldTop) {
                        if (firstViewTop < oldTop) {
                            Util.hideKeyboardNew(mActivity);
                        }
                    }
                } else if (firstVisibleItem < oldFirstVisibleItem) {
                } else {
                    Util.hideKeyboardNew(mActivity);
                }
                // Stored on every callback, so the next comparison is made against this position.
                oldTop = firstViewTop;
                oldFirstVisibleItem = firstVisibleItem;
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    @Deprecated
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Casting to MainActivity throws ClassCastException if any other activity hosts this
        // fragment.
        mActivity = (MainActivity) getActivity();
    }

    @Override
    public String getCertificateKey() {
        return "YOUR_CERTIFICATE_KEY";
    }

}

/*
 * Shows the word-of-day history as a list and lets the user switch the word-of-day notification on
 * or off from a popup menu. onAttach keeps the host MainActivity, onCreateView wires the list,
 * adapter and popup, and onViewCreated opens the stop-notification dialog right away when the
 * fragment was created with that action. onResume starts GetWordOfDayListTask only when
 * shouldReloadWordList says so. The fragment, its adapter and the task all share the single mWords
 * list. The task clears that list and then refills it one word at a time on the main thread.
 */
package com.quadeno.dict.wordofday;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obleto.ActionLogger;
import com.quadeno.dict.app.MainActivity;
import com.quadeno.dict.app.R;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.core.ActionLogCode;
import com.quadeno.dict.util.Util;
import com.quadeno.dict.view.CustomDialog;
import com.quadeno.dict.wordofday.db.WordOfDay;
import com.quadeno.dict.wordofday.db.WordOfDayDb;
import com.quadeno.standout.QuickSearchWindow;
import com.quadeno.standout.StandOutWindow;

import java.util.ArrayList;
import java.util.List;

public class ListWordOfDayFragment extends Fragment {

    /**
     * Action codes for mActionOnAttachedToScreen. ACTION_SHOW_CONFIRM_STOP_NOTIFICATION_DIALOG
     * makes onViewCreated open the confirm dialog. The dialog resets the code to ACTION_NONE once
     * it is answered, so the special log codes fire once only.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_SHOW_CONFIRM_STOP_NOTIFICATION_DIALOG = 1;

    private static final String KEY_FIRST_VISIBLE_POSITION = "first_visible_position";

    /**
     * This same instance is handed to ListWordOfDayAdapter and mutated in place by the task, so it
     * must never be reassigned.
     */
    private final List<WordOfDay> mWords = new ArrayList<>();
    private ProgressBar mLoadingBar;
    private ListWordOfDayAdapter mAdapter;
    private View mLoadingView;
    private ListView mListView;
    private View mEmptyView;
    private ImageView mImageDelete;
    private PopupWindow mDeleteAll;
    private TextView mMenuText;
    /**
     * Snapshot of the notification setting, taken when the popup is built and again on each tap of
     * the menu icon. The menu click uses it to choose between asking for confirmation and simply
     * turning notifications on.
     */
    boolean needShowWordOfDay;
    private MainActivity mActivity;
    /**
     * Set through the constructor or setActionOnAttachedToScreen, and read in onViewCreated and by
     * the dialog handlers to pick log codes.
     */
    private int mActionOnAttachedToScreen;

    public ListWordOfDayFragment() {
    }

    public ListWordOfDayFragment(int actionOnAttachedToScreen) {
        mActionOnAttachedToScreen = actionOnAttachedToScreen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_word_of_day, container, false);
        ImageView imgBack = view.findViewById(R.id.back_to_previous);
        imgBack.setOnClickListener(v -> {
            if (mActivity != null) {
                mActivity.onBackPressed();
            }
        });
        mListView = view.findViewById(R.id.lvWords);
        mAdapter = new ListWordOfDayAdapter(getContext(), mWords);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener((parent, view1, position, id) -> {
            // Guards against a negative position before it is used to build the pager index.
            if (position < 0) {
                return;
            }
            // Position offset into the looping word pager
            WordOfDayContentActivity.startForResult(getActivity(), mWords.size() * 500 + position);
            ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_111102);
        });

        mLoadingView = view.findViewById(R.id.flLoadingView);
        mLoadingBar = view.findViewById(R.id.progressBar1);
        // Tints the indeterminate spinner with a MULTIPLY colour filter.
        mLoadingBar.getIndeterminateDrawable()
                .setColorFilter(0xFF0C7CEA, PorterDuff.Mode.MULTIPLY);
        mEmptyView = view.findViewById(R.id.tvEmpty);

        // Restores the scroll position that onSaveInstanceState stored. Zero is the default, so it
        // needs no setSelection call.
        int lastVisiblePosition = 0;
        if (savedInstanceState != null) {
            lastVisiblePosition = savedInstanceState.getInt(KEY_FIRST_VISIBLE_POSITION);
        }
        if (lastVisiblePosition > 0) {
            mListView.setSelection(lastVisiblePosition);
        }
        mImageDelete = view.findViewById(R.id.imgDeleteAll);
        mImageDelete.setOnClickListener(v -> {
            // Re-read at each tap so the menu handler acts on the current setting, even though the
            // label was fixed when the popup was built or on the last toggle.
            needShowWordOfDay = WorkbenchApp.isShowWordOfDayNotificationOn();
            mDeleteAll.showAsDropDown(v, -5, 0);
        });
        // Built once per view creation. popupWindow dereferences mActivity, so onAttach must
        // already have run.
        mDeleteAll = popupWindow();
        return view;
    }

    /**
     * Builds a one-item menu whose text names the opposite of the current state: with
     * notifications on, it offers the off action. It stores the text view in mMenuText so the
     * confirm dialog can relabel it later.
     */
    public PopupWindow popupWindow() {
        PopupWindow popup = new PopupWindow(getActivity());
        View layout = ((LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_delete_all, null);
        mMenuText = layout.findViewById(R.id.customTxtView);

        // Assigns and tests the setting in one step, so needShowWordOfDay and the label start out
        // in agreement.
        if (needShowWordOfDay = WorkbenchApp.isShowWordOfDayNotificationOn()) {
            mMenuText.setText(mActivity.getResources().getString(R.string.notification_off));
        } else {
            mMenuText.setText(mActivity.getResources().getString(R.string.notification_on));
        }
        mMenuText.setOnClickListener(view -> {
            // The popup is dismissed before the dialog opens, so the two are never on screen
            // together.
            popup.dismiss();
            if (needShowWordOfDay) {
                showConfirmTurnOffNotificationDialog();
            } else {
                // Turning notifications on needs no confirmation. needShowWordOfDay is not updated
                // here, so the next icon tap re-reads it instead.
                WorkbenchApp.setShowWordOfDay(true);
                Util.showToast(mActivity, R.string.turn_on_wod_notification_notice, Toast.LENGTH_SHORT);
                mMenuText.setText(mActivity.getResources().getString(R.string.notification_off));
            }
        });
        popup.setFocusable(true);
        popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(mActivity.getDrawable(R.drawable.border));
        popup.setContentView(mMenuText);
        return popup;
    }

    /**
     * OK writes the setting off, relabels the menu and shows a toast. The No button and a
     * back-cancel both write it back on. Each button logs one of two codes, depending on whether
     * the dialog was opened by the attach-time action, and clears that action so later openings
     * log the ordinary codes.
     */
    private void showConfirmTurnOffNotificationDialog() {
        CustomDialog dialog = new CustomDialog(getActivity());
        dialog.show();
        dialog.setTitleDialog(R.string.word_of_day_stop_notification);
        dialog.setMessageDialog(R.string.word_of_day_confirm_stop_notification);
        dialog.setOkText(R.string.cap_yes);
        dialog.setCancelText(R.string.cap_no);
        dialog.setOnClickOk(v -> {
            WorkbenchApp.setShowWordOfDay(false);
            mMenuText.setText(mActivity.getResources().getString(R.string.notification_on));
            Util.showToast(mActivity, R.string.turn_off_wod_notification_notice, Toast.LENGTH_SHORT);
            if (mActionOnAttachedToScreen == ACTION_SHOW_CONFIRM_STOP_NOTIFICATION_DIALOG) {
                mActionOnAttachedToScreen = ACTION_NONE;
                ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_11010501);
            } else {
                ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_11110301);
            }
            dialog.dismiss();
        });
        dialog.setOnClickCancel(v -> {
            WorkbenchApp.setShowWordOfDay(true);
            if (mActionOnAttachedToScreen == ACTION_SHOW_CONFIRM_STOP_NOTIFICATION_DIALOG) {
                mActionOnAttachedToScreen = ACTION_NONE;
                ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_11010502);
            } else {
                ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_11110302);
            }
            dialog.dismiss();
        });
        // A back press or outside touch still re-enables notifications and clears the pending
        // action, but logs nothing.
        dialog.setOnCancelListener(dialog1 -> {
            if (mActionOnAttachedToScreen == ACTION_SHOW_CONFIRM_STOP_NOTIFICATION_DIALOG) {
                mActionOnAttachedToScreen = ACTION_NONE;
            }
            WorkbenchApp.setShowWordOfDay(true);
            dialog.dismiss();
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mListView != null) {
            outState.putInt(KEY_FIRST_VISIBLE_POSITION, mListView.getFirstVisiblePosition());
        }
    }

    @Override
    @Deprecated
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a MainActivity; any other activity throws
        // ClassCastException here.
        mActivity = (MainActivity) activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Placed after view creation because the dialog's OK handler writes mMenuText, which
        // popupWindow sets during onCreateView.
        if (mActionOnAttachedToScreen == ACTION_SHOW_CONFIRM_STOP_NOTIFICATION_DIALOG) {
            showConfirmTurnOffNotificationDialog();
        }
    }

    /**
     * Only takes effect if called before onViewCreated, since only that method and the dialog
     * handlers read the code.
     */
    public void setActionOnAttachedToScreen(int actionOnAttachedToScreen) {
        mActionOnAttachedToScreen = actionOnAttachedToScreen;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mActivity == null) {
            return;
        }

        // When pref_qs_opened is nonzero, the quick-search window is hidden while this screen is
        // resumed, and onPause shows it again.
        if (WorkbenchApp.getAppConfig().getIntValue("pref_qs_opened", 0) != 0) {
            StandOutWindow.setVisibleQS(0, false, MainActivity.isFromShare, QuickSearchWindow.class);
        }

        WorkbenchApp.markWordOfDayLastTimeUpdate();

        if (shouldReloadWordList()) {
            GetWordOfDayListTask getWordOfDayListTask = new GetWordOfDayListTask();
            getWordOfDayListTask.execute();
        }
    }

    /**
     * Reloads when the list is empty, or when its first word is dated today and not every word has
     * been seen. For example, a first word from today with unseen words triggers a reload, while a
     * first word from yesterday does not. mWords is final and initialised, so the null test never
     * succeeds.
     */
    private boolean shouldReloadWordList() {
        boolean isAllWordSeen = WorkbenchApp.isAllWordOfDaySeen();
        return mWords == null || mWords.isEmpty() ||
                (DateUtils.isToday(mWords.get(0).getDate()) && !isAllWordSeen);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (WorkbenchApp.getAppConfig().getIntValue("pref_qs_opened", 0) != 0) {
            StandOutWindow.setVisibleQS(0, true, false, QuickSearchWindow.class);
        }
    }

    private class GetWordOfDayListTask extends AsyncTask<Void, WordOfDay, Void> {
        private final WordOfDayDb mDb = WordOfDayDb.getInstance();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Clears the shared list and notifies the adapter before the loading view replaces the
            // list, so stale rows are not shown against the emptied list.
            mWords.clear();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            if (mLoadingView != null && mListView != null) {
                mLoadingView.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            }
            if (mEmptyView != null && mEmptyView.getVisibility() != View.GONE) {
                mEmptyView.setVisibility(View.GONE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The database query runs off the main thread. Each word is published separately, so
            // mWords is only modified in onProgressUpdate on the main thread.
            List<WordOfDay> listWords = mDb.genListWithNewWord();
            for (WordOfDay word : listWords) {
                publishProgress(word);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(WordOfDay... values) {
            super.onProgressUpdate(values);

            if (values == null || values.length < 1) {
                return;
            }

            // Each publishProgress call carries exactly one word, so only the first value is used.
            mWords.add(values[0]);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (mLoadingView != null && mLoadingView.getVisibility() != View.GONE) {
                mLoadingView.setVisibility(View.GONE);
            }
            if (mListView != null && mListView.getVisibility() != View.VISIBLE) {
                mListView.setVisibility(View.VISIBLE);
            }
            if (mEmptyView != null) {
                // mAdapter is created in onCreateView, so this assumes the view exists. When
                // nothing loaded, the empty view replaces the list.
                if (mAdapter.isEmpty()) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                } else {
                    mEmptyView.setVisibility(View.GONE);
                }
            }
        }
    }
}

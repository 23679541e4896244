/*
 * Shows the stored recent lookups, or the favourites when mFavourite is set, and lets the user
 * open a word, swipe one away with undo, or clear them all. onCreateView builds the views and
 * starts GetRecentsWord, which reads the words off the main thread and then installs a
 * LocalListAdapter. A swipe first removes the row from the adapter only. Storage is changed when
 * the undo popup discards it, and undo puts the row back at its old index. onResume and onPause
 * pass false and true to StandOutWindow.setVisibleQS while pref_qs_opened is non-zero.
 */
package com.quadeno.dict.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.obleto.ActionLogger;
import com.quadeno.dict.adapter.LocalListAdapter;
import com.quadeno.dict.app.MainActivity;
import com.quadeno.dict.app.R;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.core.ActionLogCode;
import com.quadeno.dict.core.WordContent;
import com.quadeno.dict.db.LocalStorage;
import com.quadeno.dict.local.SaveItem;
import com.quadeno.dict.view.CustomDialog;
import com.quadeno.dict.view.SwipeDismissList;
import com.quadeno.standout.QuickSearchWindow;
import com.quadeno.standout.StandOutWindow;

import java.util.List;

public class RecentsFragment extends Fragment implements View.OnClickListener {

    private MainActivity mActivity;
    private LocalStorage mLocalStorage;
    private LocalListAdapter mListAdapter = null;
    private ListView mList = null;
    private SwipeDismissList mSwipeDismissList;
    private ImageView mImageDelete;
    /**
     * Index of the last swiped row, used by undoItem to reinsert it there; -1 until the first
     * swipe.
     */
    private int mOldPosistion = -1;
    /**
     * The swiped word still waiting for undo or discard. It is reset to null by either path, so
     * the other one then does nothing.
     */
    public WordContent mDeleteItem;
    private GetRecentsWord recentsWordAsyn;
    /**
     * Set by FavoritesFragment: the screen then lists, opens and removes favourites instead.
     */
    protected boolean mFavourite;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_recents, null);
        mLocalStorage = LocalStorage.getInstance();
        initViews(v);
        recentsWordAsyn = new GetRecentsWord();
        // Runs on the thread pool rather than the default serial executor, so the load does not
        // queue behind other AsyncTasks.
        recentsWordAsyn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return v;
    }

    public void initViews(View _view) {
        mList = _view.findViewById(R.id.list_words);

        mSwipeDismissList = new SwipeDismissList(
                mList,
                onListCallback);
        mSwipeDismissList.setRequireTouchBeforeDismiss(false);
        mSwipeDismissList.setAutoHideDelay(3000);
        mSwipeDismissList.setSwipeDirection(SwipeDismissList.SwipeDirection.START);

        mImageDelete = _view.findViewById(R.id.imgDeleteAll);
        mImageDelete.setOnClickListener(this);

        // ListView shows this view whenever its adapter is null or empty, which includes the time
        // before the background load finishes.
        mList.setEmptyView(_view.findViewById(R.id.empty));
        mList.setOnItemClickListener(onClickListView);
        ((ImageView)_view.findViewById(R.id.open_left_menu)).setOnClickListener(v -> {
            ActionLogger.log(getContext(), ActionLogCode.ACTIONLOG_103102);
            if (mActivity != null) {
                mActivity.openLeftMenu();
            }
        });
    }

    @Override
    @Deprecated
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast needs the host to be MainActivity; any other host throws ClassCastException
        // here.
        mActivity = (MainActivity) getActivity();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mActivity != null) {
            mActivity.startGuide(2);
        }
    }
    @Override
    public void onSaveInstanceState(Bundle _outState) {
        super.onSaveInstanceState(_outState);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imgDeleteAll) {
            ActionLogger.log(getContext(), ActionLogCode.ACTIONLOG_103104);
            final CustomDialog dialog = new CustomDialog(mActivity);
            dialog.show();
            dialog.setTitleDialog(R.string.delete_all);
            dialog.setMessageDialog(mFavourite ? R.string.delete_all_favorite : R.string.delete_all_recent);
            dialog.setOnClickOk(v1 -> {
                ActionLogger.log(getContext(), ActionLogCode.ACTIONLOG_10310401);
                dialog.dismiss();
                // Every row is about to be removed, so the delete-all button is hidden straight
                // away.
                mImageDelete.setVisibility(View.GONE);
                if (mListAdapter != null) {
                    for (WordContent item : mListAdapter.getItems()) {
                        // Each word is removed from storage by word and dictionary type, from
                        // favourites or recents depending on mFavourite, before the adapter is
                        // emptied.
                        mLocalStorage.removeWordStorage(new SaveItem(item.getWord(), item.getDictType()), mFavourite);
                    }
                    mListAdapter.clearItems();
                }
            });
            dialog.setOnClickCancel(v1 -> {
                ActionLogger.log(getContext(), ActionLogCode.ACTIONLOG_10310402);
                dialog.dismiss();
            });
            // Back acts like Cancel. Returning true consumes every key, so other keys do nothing
            // while the dialog is open.
            dialog.setOnKeyListener((dialog1, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    ActionLogger.log(getContext(), ActionLogCode.ACTIONLOG_10310402);
                    dialog.dismiss();
                }
                return true;
            });
        }
    }

    private final AdapterView.OnItemClickListener onClickListView = (parent, arg1, position, id) -> {
        // Position is appended to the log code as at least two digits
        String strPosition = position < 10 ? "0" + position : String.valueOf(position);
        ActionLogger.log(getContext(), ActionLogCode.ACTIONLOG_103105 + strPosition);
        WordContent item = (WordContent) mListAdapter.getItem(position);
        if (item != null && mActivity != null) {
            // The search type and the tracking label both follow mFavourite, so favourites and
            // recents are reported apart.
            mActivity.interpreted(item, mFavourite ? MainActivity.SearchType.FAVORITE : MainActivity.SearchType.RECENT);
            mActivity.trackingWordLookup(mFavourite ? "favorite_lookup" : "recent_lookup", item.getWord());
        }
    };

    private final SwipeDismissList.OnDismissCallback onListCallback = (view, position) -> {
        ActionLogger.log(getContext(), ActionLogCode.ACTIONLOG_103106);
        mOldPosistion = position;
        // The item is read before deleteItem shifts the adapter, because afterwards that position
        // would hold the next row.
        mDeleteItem = (WordContent) mListAdapter.getItem(position);
        mListAdapter.deleteItem(position);
        return new SwipeDismissList.Undoable() {

            @Override
            public String getTitle() {
                if (mDeleteItem != null) {
                    // Building the popup title also hides delete-all when the swipe emptied the
                    // list. The title falls back to an empty word once mDeleteItem has been
                    // cleared.
                    if (mList.getCount() == 0) {
                        mImageDelete.setVisibility(View.GONE);
                    }
                    return String.format(getString(R.string.deleted_word), mDeleteItem.getWord());
                }

                return String.format(getString(R.string.deleted_word), "");
            }


            @Override
            public void undo() {
                ActionLogger.log(getContext(), ActionLogCode.ACTIONLOG_103107);
                undoItem(false);
                // The restored row means the list is non-empty again, so delete-all is shown.
                mImageDelete.setVisibility(View.VISIBLE);
            }

            @Override
            public void discard() {
                if (mDeleteItem != null) {
                    // This is the only place a swiped word leaves storage. Until then it exists
                    // only in mDeleteItem.
                    mLocalStorage.removeWordStorage(new SaveItem(mDeleteItem.getWord(), mDeleteItem.getDictType()), mFavourite);
                    mDeleteItem = null;
                }
            }
        };
    };

    private class GetRecentsWord extends AsyncTask<Void, Void, Void> {
        List<WordContent> items;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a worker thread, so mFavourite must already be set before onCreateView
            // starts this task.
            items = mFavourite ? mLocalStorage.getAllFavouriteWords() : mLocalStorage.getAllRecentWords();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The adapter is built only when the words were read and the activity is attached.
            // Otherwise mListAdapter keeps its earlier value, which is null on first load.
            if(items != null && mActivity != null){
                mListAdapter = new LocalListAdapter(mActivity, items);
            }
            if (mList != null) {
                mList.setAdapter(mListAdapter);
                if (mListAdapter != null) {
                    mListAdapter.notifyDataSetChanged();
                }
                // The delete-all button is shown only while the list has at least one row.
                if (mList.getCount() == 0) {
                    mImageDelete.setVisibility(View.GONE);
                } else {
                    mImageDelete.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    /**
     * Does nothing when no swipe is pending. Otherwise the word goes back at mOldPosistion, and
     * clearing mDeleteItem stops a later discard from deleting it from storage.
     */
    public void undoItem(boolean _isUndoImmediate) {
        if (mDeleteItem == null) {
            return;
        }
        mListAdapter.undoDelete(mDeleteItem, mOldPosistion);
        mDeleteItem = null;
    }

    @Override
    public void onDestroy() {
        // Closes any pending undo popup before the fragment is destroyed.
        mSwipeDismissList.dismissUndoPopup();

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The preference is read again on every resume and pause, so changes made elsewhere take
        // effect on the next transition.
        if (WorkbenchApp.getAppConfig().getIntValue(
                "pref_qs_opened", 0) != 0) {
            StandOutWindow.setVisibleQS(0, false, MainActivity.isFromShare, QuickSearchWindow.class);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (WorkbenchApp.getAppConfig().getIntValue(
                "pref_qs_opened", 0) != 0) {
            StandOutWindow.setVisibleQS(0, true, MainActivity.isFromShare, QuickSearchWindow.class);
        }
    }

}

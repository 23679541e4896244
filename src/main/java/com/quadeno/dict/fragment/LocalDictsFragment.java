/*
 * Shows the locally stored dictionaries in an expandable drag-and-drop list hosted by
 * StoreActivity. When its view is built, it hands its tag to the activity, reloads the store list
 * through Util, then creates the adapter and fills it with Util.dictsEV if the display language is
 * "en" and Util.dictsVE otherwise. refreshData repeats that choice on every resume and re-expands
 * all groups, and changeView passes a mode to the adapter and redraws it. While pref_qs_opened is
 * nonzero, the quick search window is toggled with this fragment's pause and resume.
 */
package com.quadeno.dict.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.obleto.ActionLogger;
import com.quadeno.dict.app.MainActivity;
import com.quadeno.dict.app.R;
import com.quadeno.dict.app.StoreActivity;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.core.ActionLogCode;
import com.quadeno.dict.core.AppConfig;
import com.quadeno.dict.expandablelistview.DragNDropAdapter;
import com.quadeno.dict.expandablelistview.DragNDropListView;
import com.quadeno.dict.util.Util;
import com.quadeno.standout.QuickSearchWindow;
import com.quadeno.standout.StandOutWindow;

import java.util.List;

public class LocalDictsFragment extends Fragment
{
    private StoreActivity mActivity;

    private DragNDropAdapter mAdapter;
    private DragNDropListView mListManage;
    private List<String> typeNames;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View mView = inflater.inflate(R.layout.fragment_store_manage, container, false);

        String tag = getTag();
        ((StoreActivity)getActivity()).setLocalFragment(tag);

        // Runs before init, which reads the Util.dictsEV or Util.dictsVE lists.
        Util.reloadDictStoreList();
        init(mView);

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Passes true here and false in onResume, so the quick search window flips each time this
        // fragment leaves or regains the foreground.
        if(WorkbenchApp.getAppConfig().getIntValue("pref_qs_opened",0) != 0)
            StandOutWindow.setVisibleQS(0,true, MainActivity.isFromShare, QuickSearchWindow.class);
    }

    @Override
    @Deprecated
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Reads getActivity() rather than the parameter; the cast throws ClassCastException if the
        // host is not a StoreActivity, and init and refreshData both need this reference.
        mActivity = (StoreActivity) getActivity();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Skips refreshing if the fragment never got a StoreActivity reference.
        if(this.mActivity == null) return;

        refreshData();
        if(WorkbenchApp.getAppConfig().getIntValue("pref_qs_opened",0) != 0)
            StandOutWindow.setVisibleQS(0,false,MainActivity.isFromShare, QuickSearchWindow.class);
    }

    public void changeView(int lastDownloadMode)
    {
        // Does nothing before onCreateView has built the adapter.
        if (mAdapter != null)
        {
            mAdapter.changeView(lastDownloadMode);
            // Posting the redraw lets callers use this from a background thread.
            mActivity.runOnUiThread(new Runnable()
            {
                public void run ()
                {
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void init(View rootView)
    {
        Util.loadDictNameType();

        mAdapter = new DragNDropAdapter(getActivity());

        // onCreateView runs on the main thread, where runOnUiThread executes at once, so the data
        // is set before getGroupCount is read below.
        mActivity.runOnUiThread(() -> {
            if(AppConfig.getDisplayLanguage().equalsIgnoreCase("en")) {
                mAdapter.setData(Util.dictsEV);
            } else {
                mAdapter.setData(Util.dictsVE);
            }
        });

        mListManage = rootView.findViewById(R.id.expandListManage);
        mListManage.setDragHandleId(R.id.ivFuntion);
        mListManage.setAdapter(mAdapter);

        for(int i=0; i < mAdapter.getGroupCount(); i++)
            mListManage.expandGroup(i);

        // Logs only when the clicked group is not expanded at click time; returning false keeps
        // the list's default expand or collapse.
        mListManage.setOnGroupClickListener((parent, v, groupPosition, id) ->
                    {
                        if (!parent.isGroupExpanded(groupPosition)) {
                            ActionLogger.log(mActivity, ActionLogCode.ACTIONLOG_STORE_LOCAL_GROUP_COLLAPSE);
                        }
                        return false;
                    });
    }

    public void refreshData()
    {
        // Does nothing before the fragment is attached.
        if(mActivity != null)
        {
            mActivity.runOnUiThread(() ->
            {
                if (AppConfig.getDisplayLanguage().equalsIgnoreCase("en"))
                {
                    mAdapter.setData(Util.dictsEV);
                } else
                {
                    mAdapter.setData(Util.dictsVE);
                }
                mAdapter.notifyDataSetChanged();
            });

            for (int i = 0; i < mAdapter.getGroupCount(); i++)
                mListManage.expandGroup(i);
        }
    }

}

/*
 * Backup and restore screen with two pager tabs, one listing local backups and one listing cloud
 * backups, plus a button that opens NewBackupActivity to create a new backup. Both lists are
 * reloaded in onStart; tapping an entry opens RestoreDialog and runs a RestoreTask, and a long
 * press offers deletion through the entry's own backup manager. The restore task lives in a static
 * field so that a recreated activity can reattach to it in onResume and show the progress dialog
 * again, which onPause dismisses. Each onResume also reloads favourite and recent words in the
 * background to decide whether the backup button is enabled.
 */
package com.quadeno.dict.app;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quadeno.dict.backup.BackupAdapter;
import com.quadeno.dict.backup.BackupException;
import com.quadeno.dict.backup.BackupPreferences;
import com.quadeno.dict.backup.BaseCloudActivity;
import com.quadeno.dict.backup.DriveAuthActivity;
import com.quadeno.dict.backup.data.BackupInfo;
import com.quadeno.dict.backup.data.async.RestoreTask;
import com.quadeno.dict.backup.data.async.StatedAsyncTask;
import com.quadeno.dict.backup.data.local.LocalBackupManager;
import com.quadeno.dict.backup.dialog.BackupLoadingDialog;
import com.quadeno.dict.backup.dialog.RestoreDialog;
import com.quadeno.dict.checkupdateapp.NetworkUtils;
import com.quadeno.dict.core.WordContent;
import com.quadeno.dict.db.LocalStorage;
import com.quadeno.dict.util.Util;
import com.quadeno.dict.view.CustomDialog;
import com.quadeno.dict.view.PagerSlidingTabStrip;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BackupActivity extends BaseCloudActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        View.OnClickListener {

    /**
     * Request code for DriveAuthActivity; its result, whatever the outcome, reruns onStart so the
     * cloud tab reflects the new sign-in state.
     */
    private static final int REQUEST_AUTHEN = 3002;
    private ListView mLocalbackupList, mCloudBackupList;

    /**
     * Null when the LocalBackupManager constructor throws IOException; onStart then shows an
     * external-storage error instead of reloading the local list.
     */
    private LocalBackupManager mLocalManager;
    private BackupAdapter mCloudAdapter;
    private BackupAdapter mLocalAdapter;

    private LocalStorage mLocalStorage;
    private BackupPreferences.PrefCache mPrefCache;

    private Button backupBtn;


    /**
     * Filled on the UI thread by LoadDataItemsTask; only its emptiness is used, to enable or
     * disable the backup button.
     */
    private final ArrayList<WordContent> mDataItems = new ArrayList<WordContent>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_backup);
        mPrefCache = BackupPreferences.PrefCache.getInstance(this);

        mLocalbackupList = findViewById(R.id.list_backups);
        mCloudBackupList = findViewById(R.id.list_cloud_backup);

        mLocalbackupList.setOnItemClickListener(this);
        mLocalbackupList.setOnItemLongClickListener(this);
        mLocalbackupList.setEmptyView(findViewById(R.id.text_empty_local));
        mLocalbackupList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mCloudBackupList.setOnItemClickListener(this);
        mCloudBackupList.setOnItemLongClickListener(this);
        mCloudBackupList.setEmptyView(findViewById(R.id.view_empty_cloud));
        // The footer makes the ListView wrap mCloudAdapter in a HeaderViewListAdapter, which is
        // why doDeleteBackup has to unwrap it, and the footer row's item is null, which the null
        // checks in the click handlers rely on.
        mCloudBackupList.addFooterView(getLayoutInflater().inflate(R.layout.bk_restore_cloud_footer, null));
        mCloudBackupList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        findViewById(R.id.btn_cloud_sign_out).setOnClickListener(this);
        findViewById(R.id.btn_cloud_empty_sign_out).setOnClickListener(this);
        findViewById(R.id.btn_cloud_setup).setOnClickListener(this);
        findViewById(R.id.btn_backup).setOnClickListener(this);

        mLocalStorage = LocalStorage.getInstance();

        try {
            mLocalManager = new LocalBackupManager(this);
        } catch (IOException e) {
            mLocalManager = null;
        }

        mLocalAdapter = new BackupAdapter(this);
        mLocalAdapter.setManager(mLocalManager);

        mLocalbackupList.setAdapter(mLocalAdapter);

        mPager = findViewById(R.id.pager_backup);
        // A limit of 3 with only two pages keeps both pages attached, so PageAdapter is never
        // asked to destroy and rebuild them.
        mPager.setOffscreenPageLimit(3);
        mPager.setAdapter(new PageAdapter());

        PagerSlidingTabStrip tabs = findViewById(R.id.tabs);
        tabs.setDeactivateTextColor(0x60FFFFFF);
        tabs.setIndicatorHeight(getResources()
                .getDimensionPixelSize(R.dimen.bk_res_sms_tab_height));
        tabs.setIndicatorColor(Color.WHITE);
        tabs.setAllCaps(false);
        tabs.setShouldExpand(true);
        tabs.setViewPager(mPager);
        tabs.setTabSwitch(true);
        // This later setAllCaps(true) is the one that takes effect over the earlier
        // setAllCaps(false).
        tabs.setAllCaps(true);
        tabs.setTextSize(getResources().getDimensionPixelSize(R.dimen.tab_text_size));
        backupBtn = findViewById(R.id.btn_backup);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // reload the local backup list
        if (mLocalManager != null) {
            // Passing null means the local reload reports no result to this activity; only the
            // cloud reload uses a callback.
            mLocalAdapter.reload(null);
        } else {
            ((TextView)findViewById(R.id.text_empty_local))
                    .setText(R.string.err_external_storage_not_avail);
        }

        // When no cloud account is connected, the backup-to-cloud preference is switched off so it
        // cannot stay on without an account.
        if (isCloudConnected() ) {
            reloadCloud();
        } else {
            mPrefCache.setUpBackupToCloud(false);
        }
    }

    private static final int MY_PERMISSIONS_REQUEST_ACCOUNTS = 6; // account

    /**
     * Below Android M, or when GET_ACCOUNTS is already granted, goes straight to cloud setup;
     * otherwise it only requests the permission, either after an OK on the explanation dialog or
     * directly, and does not start setup itself.
     */
    public void checkContactsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.GET_ACCOUNTS)) {
                // Explain to the user before requesting the permission
                String message = getResources().getString(R.string.permission_accounts);
                showMessageOKCancel(message, (dialog, which) -> {

                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.GET_ACCOUNTS},
                            MY_PERMISSIONS_REQUEST_ACCOUNTS);
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.GET_ACCOUNTS},
                        MY_PERMISSIONS_REQUEST_ACCOUNTS);
            }
        } else {
            doCloudSetup();
        }
    }

    /**
     * Cancel has no listener, so it just closes the dialog without requesting anything.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the activity is recreated while a restore runs, this shows the progress dialog
        // again and points the task at the new instance, so later callbacks update this activity
        // rather than the old one.
        if (sRestoreTask != null && sRestoreTask.getStatus() == AsyncTask.Status.RUNNING) {
            showRestoreProgressDialog();
            sRestoreTask.setTaskContext(this);
        }
        // Runs on every resume, so returning from NewBackupActivity or a restore refreshes the
        // backup button state.
        new LoadDataItemsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onPause() {
        // Dismissing here also clears the reference, so the next showRestoreProgressDialog builds
        // a fresh dialog for the current window.
        dismissRestoreProgressDialog();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static so that it outlives a single activity instance; onResume and the task callbacks reach
     * the current activity through getTaskContext.
     */
    private static RestoreTask sRestoreTask;

    /**
     * Setting ViewPager
     */
    private class PageAdapter extends PagerAdapter {
        /**
         * Returns the views already present in the activity layout rather than inflating new ones,
         * and isViewFromObject matches them by identity.
         */
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            switch (position) {
                case TAB_LOCAL_BACKUP:
                    return findViewById(R.id.layout_backup);

                case TAB_CLOUD_BACKUP:
                    return findViewById(R.id.switcher_cloud);
            }

            return super.instantiateItem(collection, position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case TAB_LOCAL_BACKUP:
                    return getString(R.string.local);

                case TAB_CLOUD_BACKUP:
                    return getString(R.string.cloud);

            }
            return super.getPageTitle(position);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    private static final int TAB_LOCAL_BACKUP = 0;
    private static final int TAB_CLOUD_BACKUP = 1;
    private ViewPager mPager;

    /**
     * Shows the restore progress dialog while restoring runs in background
     */
    public void showRestoreProgressDialog() {
        // Builds the dialog lazily on first use and afterwards only shows it again while the
        // reference is still held.
        if (mProgressDialog == null) {
            mProgressDialog = BackupLoadingDialog.show(
                    this, getString(R.string.please_wait)
            );
        } else {
            mProgressDialog.show();
        }
    }

    public void dismissRestoreProgressDialog() {
        // The reference is cleared only when the dialog was showing; a hidden dialog stays
        // referenced and is reshown by showRestoreProgressDialog.
        if (mProgressDialog != null
                && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    public void updateRestoreProgessDialog(String... progress) {
        if (mProgressDialog != null
                && mProgressDialog.isShowing()) {
            // Only the first progress string is shown; the rest are ignored.
            mProgressDialog.setMessage(progress[0]);
        }
    }

    private BackupLoadingDialog mProgressDialog;

    private void reloadCloud() {
        ViewSwitcher switcher = findViewById(R.id.switcher_cloud);
        // Child 1 of the switcher is the cloud list; child 0 is the setup view restored by
        // handleCloudSignOut.
        switcher.setDisplayedChild(1);

        // A new adapter is made on each reload, bound to the cloud manager from BaseCloudActivity.
        mCloudAdapter = new BackupAdapter(this);
        mCloudAdapter.setManager(mCloudManager);

        mCloudBackupList.setAdapter(mCloudAdapter);

        findViewById(R.id.layout_loading_cloud).setVisibility(View.VISIBLE);
        StatedAsyncTask.ResultCallback<List<BackupInfo>> callback = new StatedAsyncTask.ResultCallback<List<BackupInfo>>() {

            final TextView text = findViewById(R.id.text_empty_cloud);
            final View loading = findViewById(R.id.layout_loading_cloud);

            @Override
            public void onFailed(Throwable t) {
                loading.setVisibility(View.GONE);
                text.setText(t.getLocalizedMessage());
            }

            @Override
            public void onSuccess(List<BackupInfo> result) {
                loading.setVisibility(View.GONE);
                text.setText(R.string.no_backup_notification);
            }
        };
        // With no network the adapter is not reloaded at all; the callback is failed directly so
        // the loading view hides and the empty text shows the network message.
        if (!NetworkUtils.isNetworkConnected(BackupActivity.this)) {
            callback.onFailed(new RuntimeException(getString(R.string.network_not_connected)));
        } else {
            mCloudAdapter.reload(callback);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_AUTHEN:
                // Rerunning onStart reloads the local list and either loads the cloud list or
                // turns cloud backup off, depending on the sign-in state after authentication.
                onStart();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> list, View v, int pos, long id) {
        if (list == mLocalbackupList || list == mCloudBackupList) {
            final BackupInfo info = (BackupInfo) list.getItemAtPosition(pos);
            // A null item means the footer row of the cloud list was tapped, so nothing is
            // restored.
            if (info == null) {
                return;
            }
            // RestoreDialog hands back the chosen restore option, which is passed unchanged to the
            // RestoreTask.
            RestoreDialog.show(this, info, option -> {
                        doRestore(info, option);
                    }
            );
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> list, View v, int pos, long id) {
        // Returns false for the footer row so the long press is not consumed; otherwise true, so
        // no normal click follows.
        final BackupInfo info = (BackupInfo) list.getItemAtPosition(pos);
        if (info == null) {
            return false;
        }
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setItems(new CharSequence[]{
                getString(R.string.store_delete_ok)
        }, (dialogInterface, which) -> {
            // The list itself is passed on so the deleted entry is removed from the adapter that
            // actually shows it.
            doDeleteBackup((ListView) list, info);
        });
        dialog.show();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both sign-out buttons, the one in the list view and the one in the empty view, lead
            // to the same confirmation.
            case R.id.btn_cloud_empty_sign_out:
                confirmSignOutCloud();
                break;

            case R.id.btn_cloud_sign_out:
                confirmSignOutCloud();
                break;

            case R.id.btn_cloud_setup:
                // Setup goes through the GET_ACCOUNTS check first; DriveAuthActivity starts from
                // there only when no request is needed.
                checkContactsPermission();
                break;

            case R.id.btn_backup:
                Intent intent = new Intent (this, NewBackupActivity.class);
                startActivity(intent);
                break;
        }
    }

    private void confirmSignOutCloud() {
        CustomDialog customDialog = new CustomDialog(this);
        customDialog.show();
        customDialog.setTitleDialog(R.string.dialog_sign_out_title);
        customDialog.setMessageDialog(R.string.dialog_sign_out_content);
        customDialog.setCancelable(true);
        customDialog.setCanceledOnTouchOutside(true);
        customDialog.setOnClickCancel(view -> {
            customDialog.dismiss();
        });
        customDialog.setOnClickOk(view -> {
            // The dialog is dismissed before signing out so it does not stay over the switched
            // view.
            customDialog.dismiss();
            handleCloudSignOut();
        });
    }

    private void showNetworkWarningDialog(String messages) {
        // Acts only when the message matches the network-not-connected string exactly; any other
        // failure message shows nothing.
        if (messages.equals(getResources().getString(R.string.network_not_connected))) {
            CustomDialog customDialog = new CustomDialog(this);
            customDialog.show();
            customDialog.setCancelable(true);
            customDialog.setCanceledOnTouchOutside(true);
            customDialog.setTitleDialog(R.string.network_not_available_title);
            customDialog.setMessageDialog(R.string.network_not_available_content);
            // Both buttons are hidden, so the dialog closes only by back or by touching outside
            // it.
            customDialog.setGoneCancel();
            customDialog.setGoneOk();
        }
    }

    private void handleCloudSignOut() {
        signOutCloud();
        ViewSwitcher switcher = findViewById(R.id.switcher_cloud);
        // Switches back to the setup view, and the following onStart, now seeing no connection,
        // switches cloud backup off.
        switcher.setDisplayedChild(0);
        onStart();
    }

    private void doRestore(BackupInfo info, int opts) {
        // Each callback fetches the activity from getTaskContext instead of capturing this one,
        // because onResume may have swapped in a recreated instance.
        sRestoreTask = new RestoreTask(this, opts) {

            @Override
            protected void onPreExecute() {
                ((BackupActivity) getTaskContext()).showRestoreProgressDialog();
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                ((BackupActivity) getTaskContext()).updateRestoreProgessDialog(progress);
            }

            @Override
            public void onSuccess(Void result) {
                ((BackupActivity) getTaskContext()).dismissRestoreProgressDialog();
                final BackupActivity activity = (BackupActivity) getTaskContext();
                // If the context is gone or the activity is finishing, the result is shown as a
                // toast on the application context instead of a dialog.
                if (!isNullContext() && !activity.isFinishing()) {
                    CustomDialog customDialog = CustomDialog.showMessage(activity, activity.getString(R.string.restored_success_), activity.getString(R.string.restore));
                    customDialog.setOnClickOk(view -> {
                        if (customDialog != null && customDialog.isShowing() && !isNullContext() && !BackupActivity.this.isFinishing()) {
                            customDialog.dismiss();
                        }
                    });
                } else {
                    Toast.makeText(WorkbenchApp.getAppContext(), R.string.restored_success_, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailed(Throwable e) {
                e.printStackTrace();
                ((BackupActivity) getTaskContext()).dismissRestoreProgressDialog();

                final BackupActivity activity = (BackupActivity) getTaskContext();
                if (!isNullContext() && !activity.isFinishing()) {
                    CustomDialog customDialog = CustomDialog.showMessage(activity, activity.getString(R.string.restore_fail_, e.getLocalizedMessage()), activity.getString(R.string.restore));
                    customDialog.setOnClickOk(view -> {
                        if (customDialog != null && customDialog.isShowing() && !isNullContext()) {
                            customDialog.dismiss();
                        }
                    });
                } else {
                    // Unlike the dialog branch, this toast shows the bare failure text without the
                    // exception message.
                    Toast.makeText(WorkbenchApp.getAppContext(), R.string.restore_fail_, Toast.LENGTH_SHORT).show();
                }
            }
        };
        // The BackupInfo is the only argument; the restore option was fixed in the constructor.
        sRestoreTask.executeParallel(info);
    }

    private void doDeleteBackup(ListView list, BackupInfo info) {
        // Deletion runs in the background through the manager stored in the BackupInfo itself, so
        // the same code serves local and cloud entries.
        new StatedAsyncTask<Void, Void, Void>() {

            private BackupLoadingDialog mProgress;

            @Override
            protected void onPreExecute() {
                mProgress = BackupLoadingDialog.show(BackupActivity.this, BackupActivity.this.getString(R.string.processing));
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    info.getBackupManager().delete(info);
                } catch (BackupException e) {
                    e.printStackTrace();
                    // The BackupException is handed to fail(e) instead of being thrown, so the
                    // task still returns normally.
                    fail(e);
                }
                return null;
            }

            @Override
            public void onSuccess(Void result) {
                mProgress.dismiss();
                // The local list holds a BackupAdapter directly; the cloud list's adapter is a
                // HeaderViewListAdapter because of its footer, so the wrapped adapter is unwrapped
                // first.
                if (list.getAdapter() instanceof BackupAdapter) {
                    try {
                        ((BackupAdapter) list.getAdapter()).remove(info);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        ((BackupAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).remove(info);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onFailed(Throwable t) {
                // The progress dialog is dismissed first; a warning dialog is shown only for the
                // network-not-connected message.
                mProgress.dismiss();
                if (t != null) {
                    t.printStackTrace();
                    showNetworkWarningDialog(t.getMessage());
                }
            }
        }.executeParallel();
    }

    private void doCloudSetup() {
        startActivityForResult(new Intent(this, DriveAuthActivity.class), REQUEST_AUTHEN);
    }


    /**
     * Publishes each word as progress so mDataItems is only ever changed on the UI thread, from
     * onPreExecute and onProgressUpdate.
     */
    private class LoadDataItemsTask extends AsyncTask<Void, WordContent, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing before the background work starts keeps items from an earlier resume from
            // being counted twice.
            mDataItems.clear();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            List<WordContent> favWords = mLocalStorage.getAllFavouriteWords();
            List<WordContent> recentWords = mLocalStorage.getAllRecentWords();
            // The loaded lists are also kept in static Util fields for use elsewhere.
            Util.recentWords = recentWords;
            Util.favorWords = favWords;

            // A word present in both lists is added twice, which does not matter because only the
            // total size is checked.
            for (WordContent item : favWords) {
                publishProgress(item);
            }

            for (WordContent item : recentWords) {
                publishProgress(item);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(WordContent... values) {
            super.onProgressUpdate(values);
            if (values != null && values.length >= 1) {
                WordContent item = values[0];
                mDataItems.add(item);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // With no favourite and no recent words, for example 0 and 0, the button is disabled
            // and shows the nothing-to-back-up text; one word in either list enables it.
            if (mDataItems.size() > 0) {
                backupBtn.setEnabled(true);
                backupBtn.setText(R.string.backup_now);
            } else {
                backupBtn.setEnabled(false);
                backupBtn.setText(R.string.messages_empty_to_backup);
            }
        }
    }
}

/*
 * Lets the user choose which word lists to back up (favorites, recent) and where to store them
 * (device, cloud), then runs a BackupTask over the chosen BackupManager targets. The cloud choice
 * starts disabled and is turned on and checked by onCloudServiceConnected, but only when some
 * words exist. The local manager is built in onCreate and is left null if that fails, which
 * silently drops the device target. The task shows a progress dialog, then a result dialog, or a
 * toast when the activity has already gone away.
 */
package com.quadeno.dict.app;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.Toast;

import com.quadeno.dict.backup.BaseCloudActivity;
import com.quadeno.dict.backup.data.BackupManager;
import com.quadeno.dict.backup.data.async.BackupTask;
import com.quadeno.dict.backup.data.local.LocalBackupManager;
import com.quadeno.dict.backup.dialog.BackupLoadingDialog;
import com.quadeno.dict.util.Util;
import com.quadeno.dict.view.CustomDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NewBackupActivity extends BaseCloudActivity implements View.OnClickListener {
    public static final String EXTRA_THREAD_ID_KEY =  "newBackup_threadId";
    public static final String EXTRA_THREAD_ID_MODIFY_KEY =  "newBackup_modify_selected_threadId";

    private CheckBox mUpload2CloudCheck;
    private CheckBox mSave2DeviceCheck;

    private CheckBox mBackupRecentCheck;
    private CheckBox mBackupFavoriteCheck;

    private View mUploadToCloudView;

    private LocalBackupManager mLocalManager;

    /**
     * Created in onPreExecute and dismissed in onSuccess or onFailed; it is a field so every task
     * callback can reach it.
     */
    BackupLoadingDialog mProgress;

    /**
     * Stays true only when both Util.favorWords and Util.recentWords are empty; it keeps the cloud
     * option disabled even after the service connects.
     */
    private boolean mIsAllDataEmpty = true;
    /**
     * Passed unchanged to the BackupTask constructor in doBackup.
     */
    private List<String> mSelectedThreadIds;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_new_backup);
        findViewById(R.id.btn_backup).setOnClickListener(this);

        mUpload2CloudCheck = findViewById(R.id.check_upload_cloud);
        mSave2DeviceCheck = findViewById(R.id.check_upload_local);

        mBackupRecentCheck = findViewById(R.id.check_choose_backup_recent);
        mBackupFavoriteCheck = findViewById(R.id.check_choose_backup_favor);

        // With no words at all, the recent box is disabled and the empty flag is left set.
        if (Util.favorWords.size() + Util.recentWords.size() == 0) {
            mBackupRecentCheck.setEnabled(false);
        } else {
            mIsAllDataEmpty = false;
        }

        setOnClickForParentView();

        // An IOException leaves mLocalManager null, and doBackup then skips the device target even
        // when its box is checked.
        try {
            mLocalManager = new LocalBackupManager(this);
        } catch (IOException ex) {
            mLocalManager = null;
        }

    }

    private void setOnClickForParentView() {
        View viewFavor = findViewById(R.id.v_choose_backup_favor_word);
        View viewRecent = findViewById(R.id.v_choose_backup_recent_word);

        mUploadToCloudView = findViewById(R.id.v_upload_cloud);

        // Enabled again once the cloud service is connected
        mUploadToCloudView.setEnabled(false);

        // Each row gets the click listener only when the layout contains it.
        if (viewFavor != null) {
            viewFavor.setOnClickListener(this);
        }

        if (viewRecent != null) {
            viewRecent.setOnClickListener(this);
        }

        if (mUploadToCloudView != null) {
            mUploadToCloudView.setOnClickListener(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onCloudServiceConnected(String cloudId) {
        super.onCloudServiceConnected(cloudId);
        // When there is no data, the cloud row and box stay disabled even though the service is
        // connected.
        if (!mIsAllDataEmpty) {
            mUploadToCloudView.setEnabled(true);
            mUploadToCloudView.setClickable(true);
            mUploadToCloudView.setOnClickListener(this);

            mUpload2CloudCheck.setEnabled(true);
            mUpload2CloudCheck.setChecked(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        switch (id) {
            case R.id.btn_backup: {
                clickButtonBackup();
                break;
            }

            case R.id.v_choose_backup_favor_word: {
                // Tapping the row toggles the box, as the cloud row below does.
                mBackupFavoriteCheck.setChecked(!mBackupFavoriteCheck.isChecked());
                break;
            }

            case R.id.v_choose_backup_recent_word: {
                mBackupRecentCheck.setChecked(!mBackupRecentCheck.isChecked());
                break;
            }

            case R.id.v_upload_cloud: {
                mUpload2CloudCheck.setChecked(!mUpload2CloudCheck.isChecked());
                break;
            }

            default: {
                break;
            }

        }
    }

    private void clickButtonBackup() {
        int backupType;
        // Worked values: both boxes checked give 1, favorites only gives 3, recent only gives 0 |
        // 2 = 2, and neither gives 0.
        if (mBackupRecentCheck.isChecked() && mBackupFavoriteCheck.isChecked()) {
            backupType = 1;
        } else {

            if (mBackupFavoriteCheck.isChecked()) {
                backupType = 3;
            } else {
                backupType = 0;
            }
            if (mBackupRecentCheck.isChecked()) {
                backupType = backupType | 2;
            }
        }
        // 0 means no data box is checked, so a message is shown instead of starting a task.
        if (backupType == 0) {
            CustomDialog.showMessage(this,
                    getString(R.string.must_choose_at_least_1_data_type),
                    getString(R.string.backup));
        } else {
            doBackup(backupType);
        }
    }

    private void doBackup(int backupType) {

        // Each callback checks that the activity is still alive before touching its dialogs,
        // because the task can end after the user has left the screen.
        BackupTask t = new BackupTask(this, backupType, mSelectedThreadIds) {
            @Override
            protected void onPreExecute() {
                mProgress = BackupLoadingDialog.show(NewBackupActivity.this,
                        getString(R.string.please_wait));
            }

            @Override
            protected void onProgressUpdate(String... values) {
                if (mProgress != null && mProgress.isShowing() && !isNullContext()
                        && !NewBackupActivity.this.isFinishing()) {
                    // values[0] carries the progress message text.
                    mProgress.setMessage(values[0]);
                }
            }

            @Override
            public void onSuccess(Void result) {
                if (mProgress != null && mProgress.isShowing() && !isNullContext()
                        && !NewBackupActivity.this.isFinishing()) {
                    mProgress.dismiss();
                }
                if (!isNullContext() && !NewBackupActivity.this.isFinishing()) {
                    CustomDialog dialog =
                            CustomDialog.showMessage(
                            NewBackupActivity.this,
                            getString(R.string.backed_up_success),
                            getString(R.string.backup));
                    // Pressing OK after a success dismisses the dialog and closes the screen.
                    // After a failure, OK only dismisses the dialog, so the user stays and can try
                    // again.
                    dialog.setOnClickOk(v -> {
                        if (dialog != null && dialog.isShowing() &&
                                !isNullContext() && !NewBackupActivity.this.isFinishing()) {
                            dialog.dismiss();
                        }
                        if (NewBackupActivity.this != null) {
                            NewBackupActivity.this.finish();
                        }
                    });
                } else {
                    // With the activity gone, the result is reported through an
                    // application-context toast, which needs no window.
                    Toast.makeText(WorkbenchApp.getAppContext(), R.string.backed_up_success, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailed(Throwable e) {
                if (mProgress != null && mProgress.isShowing() && !isNullContext()
                        && !NewBackupActivity.this.isFinishing()) {
                    mProgress.dismiss();
                }
                if (!isNullContext() && !NewBackupActivity.this.isFinishing()) {
                    CustomDialog dialog =
                            CustomDialog.showMessage(NewBackupActivity.this,
                                    getString(R.string.backed_up_data_failed_, e.getLocalizedMessage()),
                                    getString(R.string.backup));
                    dialog.setOnClickOk(v -> {
                        if (dialog != null && dialog.isShowing() &&
                                !isNullContext() && !NewBackupActivity.this.isFinishing()) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    Toast.makeText(WorkbenchApp.getAppContext(), R.string.backed_up_data_failed_, Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Targets are collected device first, then cloud, and each is added only if its box is
        // checked and its manager exists.
        List<BackupManager> managers = new ArrayList<>();
        if (mSave2DeviceCheck.isChecked() && mLocalManager != null) {
            managers.add(mLocalManager);
        }
        if (mUpload2CloudCheck.isChecked() && mCloudManager != null) {
            managers.add(mCloudManager);
        }

        // Empty when neither target is checked or the checked one has a null manager; the message
        // then uses the restore title string.
        if (managers.isEmpty()) {
            CustomDialog.showMessage(NewBackupActivity.this,
                    getString(R.string.err_external_storage_not_avail),
                    getString(R.string.restore));
        } else {
            t.execute(
                    managers.toArray(new BackupManager[managers.size()]));
        }
    }

}

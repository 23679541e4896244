/*
 * Base class for screens that use cloud backup; it tracks whether a cloud service is connected and
 * holds the BackupManager for it. On each start, if the screen is not yet connected and the stored
 * setup names Google Drive, it connects by fetching the Drive manager. Signing out clears the
 * stored setup and account, resets the Drive manager and marks the screen disconnected.
 */
package com.quadeno.dict.backup;

import static com.quadeno.dict.backup.BackupPreferences.GOOGLEDRIVE;
import static com.quadeno.dict.backup.BackupPreferences.KEY_AUTH;
import static com.quadeno.dict.backup.BackupPreferences.KEY_CLOUD_SETUP;
import static com.quadeno.dict.checkupdateapp.PrefUtils.clearPref;
import static com.quadeno.dict.checkupdateapp.PrefUtils.getStringPreference;

import androidx.appcompat.app.AppCompatActivity;

import com.quadeno.dict.backup.data.BackupManager;
import com.quadeno.dict.backup.data.googledrive.DriveBackupManager;

public abstract class BaseCloudActivity extends AppCompatActivity {
    protected BackupManager mCloudManager;
    protected boolean mIsCloudConnected = false;

    @Override
    protected void onStart() {
        super.onStart();
        if (!isCloudConnected()
                && GOOGLEDRIVE.equals(getStringPreference(this, KEY_CLOUD_SETUP, null))) {
            // Subclasses can override onCloudServiceConnected to react to the connection; the base
            // version marks the screen connected and sets mCloudManager.
            onCloudServiceConnected(GOOGLEDRIVE);
        }
    }

    protected boolean isCloudConnected() {
        return mIsCloudConnected;
    }

    protected boolean isGoogleCloudInUse() {
        return GOOGLEDRIVE.equals(getStringPreference(this, KEY_CLOUD_SETUP, null));
    }

    protected void signOutCloud() {
        clearPref(this, KEY_CLOUD_SETUP);
        clearPref(this, KEY_AUTH);
        DriveBackupManager.clear(this);
        mIsCloudConnected = false;
    }

    protected void onCloudServiceConnected(String serviceName) {
        mIsCloudConnected = true;
        // Any other service name still marks the screen connected but leaves mCloudManager
        // unchanged.
        if (GOOGLEDRIVE.equals(serviceName)) {
            mCloudManager = DriveBackupManager.instance(this);
        }
    }
}

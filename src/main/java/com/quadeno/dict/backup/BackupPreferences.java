/*
 * Stores the cloud backup settings in preferences and locates the external folder used for local
 * backups. The value under KEY_CLOUD_SETUP records which cloud is in use, and KEY_AUTH holds the
 * signed-in account. Signing out clears both keys and resets the Drive manager. PrefCache wraps
 * the default SharedPreferences and holds the upload-to-cloud switch.
 */
package com.quadeno.dict.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.quadeno.dict.app.R;
import com.quadeno.dict.backup.data.googledrive.DriveBackupManager;
import com.quadeno.dict.checkupdateapp.PrefUtils;

import java.io.File;
import java.io.IOException;

public class BackupPreferences {
    /* Storing values */
    public static final String KEY_CLOUD_SETUP = "KEY_CLOUD_SETUP";
    public static final String KEY_AUTH = "KEY_AUTH_INFO";
    public static final String KEY_LAST_SYNC_DATA = "KEY_LAST_SYNC_DATA";

    /* Cloud name hints */
    public static final String GOOGLEDRIVE = "GOOGLEDRIVE";

    public static boolean isCloudSetup(Context context) {
        // True when a non-empty cloud name is stored; a missing key reads as null and counts as
        // not set up.
        return !TextUtils.isEmpty(PrefUtils.getStringPreference(context, KEY_CLOUD_SETUP, null));
    }

    static String getCloudAccount(Context context) {
        // Returns the value stored under KEY_CLOUD_SETUP, which is a cloud name such as
        // GOOGLEDRIVE, or null when nothing is stored.
        return PrefUtils.getStringPreference(context, KEY_CLOUD_SETUP, null);
    }

    public static void signoutCloud(Context context) {
        PrefUtils.clearPref(context, KEY_CLOUD_SETUP);
        PrefUtils.clearPref(context, KEY_AUTH);
        DriveBackupManager.clear(context);
    }

    public static File getExternalLabanDir(Context context) throws IOException {
        // The mount state is checked only for removable storage; built-in storage is used without
        // that check.
        if (Environment.isExternalStorageRemovable()) {
            //We do need to check SD card if removable
            String state = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                throw new IOException(context.getString(R.string.err_external_storage_not_avail));
            }
        }
        File temp = new File(Environment.getExternalStorageDirectory(), "LabanDict");
        if (!temp.exists()) {
            // mkdirs also creates any missing parent folders.
            temp.mkdirs();
        }
        return temp;
    }

    /**
     * A convenient class to read and write some preferences.
     */
    public static class PrefCache {
        private static PrefCache sInstance;

        private final SharedPreferences mSharedPreferences;

        private static final String KEY_UPLOAD_BACKUP_TO_CLOUD = "KEY_UPLOAD_BACKUP_TO_CLOUD";

        public static PrefCache getInstance(Context context) {
            synchronized (PrefCache.class) {
                // Created lazily and only once, under a class lock; the context passed on that
                // first call supplies the default preferences from then on.
                if (sInstance == null) {
                    sInstance = new PrefCache(context);
                }
            }
            return sInstance;
        }

        private PrefCache(Context context) {
            mSharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
        }

        /**
         * Allow to use cloud to keep backups
         */
        public void setUpBackupToCloud(boolean value) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean(KEY_UPLOAD_BACKUP_TO_CLOUD, value);
            // commit writes synchronously, so the new value is stored by the time this returns.
            editor.commit();
        }

        /**
         * See if {@link #setUpBackupToCloud(boolean)} is set.
         */
        public boolean isUpBackupToCloud() {
            // Reads false until the switch has been set.
            return mSharedPreferences.getBoolean(KEY_UPLOAD_BACKUP_TO_CLOUD,
                    false);
        }
    }; // SINGLETON CLASS
}

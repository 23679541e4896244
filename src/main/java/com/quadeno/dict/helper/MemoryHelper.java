package com.quadeno.dict.helper;

import android.os.Environment;

import com.quadeno.dict.core.AppConstants;

import java.io.File;

/**
 * Free and total space, in bytes, of the internal storage (where the app's databases folder is)
 * and of the external storage.
 */
public class MemoryHelper {

    public static long getAvailableInternalMemorySize() {
        return new File(AppConstants.INTERNAL_DB_PATH).getUsableSpace();
    }

    public static long getTotalInternalMemorySize() {
        return new File(AppConstants.INTERNAL_DB_PATH).getTotalSpace();
    }

    /**
     * 0 when the external storage is not mounted.
     */
    public static long getAvailableExternalMemorySize() {
        File dir = FileUtilsHelper.getExternalStorageDirectory();
        return dir == null ? 0 : dir.getUsableSpace();
    }
}

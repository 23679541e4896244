package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Stand-in for the Play expansion-file library's Helpers: the names and the folder Play gives an
 * app's expansion files, main.<version>.<package>.obb (or patch.…) under
 * <external storage>/Android/obb/<package>/.
 */
public class Helpers {

    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    public static String generateSaveFileName(Context c, String fileName) {
        return Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator
                + "obb" + File.separator + c.getPackageName() + File.separator + fileName;
    }
}

package com.quadeno.dict.helper;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * File checks, copies and deletes, and the external storage folders.
 */
public class FileUtilsHelper {

    /**
     * The external storage folder, or null when it is not mounted.
     */
    public static File getExternalStorageDirectory() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return Environment.getExternalStorageDirectory();
    }

    /**
     * The public Downloads folder, where the download manager saves dictionary zips.
     */
    public static String getDownloadPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    public static boolean doesFileExist(String path) {
        return new File(path).exists();
    }

    /**
     * True when the file exists and is exactly size bytes long. A file of another length is
     * deleted when deleteOnMismatch is set.
     */
    public static boolean doesFileExist(String path, long size, boolean deleteOnMismatch) {
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        if (file.length() == size) {
            return true;
        }
        if (deleteOnMismatch) {
            file.delete();
        }
        return false;
    }

    /**
     * Deletes the file if it exists.
     *
     * @throws IOException when the file exists and cannot be deleted
     */
    public static void deleteFile(String path) throws IOException {
        File file = new File(path);
        if (file.exists() && !file.delete()) {
            throw new IOException("Cannot delete " + path);
        }
    }

    /**
     * Copies src over dst.
     */
    public static void copy(File src, File dst) throws IOException {
        try (FileChannel in = new FileInputStream(src).getChannel();
             FileChannel out = new FileOutputStream(dst).getChannel()) {
            long size = in.size();
            for (long done = 0; done < size; ) {
                done += in.transferTo(done, size - done, out);
            }
        }
    }
}

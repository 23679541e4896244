/*
 * Extracts a zip archive into a directory in one of two ways. unpackZip streams entries with
 * java.util.zip and sends each entry name through resolveEntry, which rejects any path that
 * resolves outside the target's directory, before it creates folders or writes files. unZip hands
 * the whole archive to zip4j and sets the password only when the archive reports that it is
 * encrypted.
 */
package com.quadeno.dict.helper;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class ZipHelper {

    /**
     * The target string is joined directly to each entry name, so it should end with a separator,
     * for example "/data/out/". The method returns true on every normal exit; any failure is
     * thrown as an IOException.
     */
    public static boolean unpackZip(String source, String target) throws IOException {
        FileInputStream is;
        ZipInputStream zis;
        String filename;
        is = new FileInputStream(source);
        zis = new ZipInputStream(new BufferedInputStream(is));
        try {
        ZipEntry ze;
        byte[] buffer = new byte[1024];
        int count;
        while ((ze = zis.getNextEntry()) != null) {
            filename = ze.getName();

            // Need to create directories if not exists, or
            // it will generate an Exception...
            if (ze.isDirectory()) {
                File fmd = resolveEntry(target, filename);
                fmd.mkdirs();
                continue;
            }

            // Parent directories are created here as well, since archives may omit directory
            // entries.
            File outFile = resolveEntry(target, filename);
            File parentDir = outFile.getParentFile();
            if (parentDir != null) {
                parentDir.mkdirs();
            }
            FileOutputStream fout = new FileOutputStream(outFile);

            try {
                // A read of -1 marks the end of the current entry, not of the whole archive, so
                // the outer loop goes on to the next entry.
                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }
            } finally {
                fout.close();
            }
            zis.closeEntry();
        }

        } finally {
            zis.close();
        }
        return true;

    }

    /**
     * The base directory is the parent of target+"x". For "/data/out/" that gives "/data/out". For
     * "/data/out" it gives "/data", so the check is looser when the separator is missing. A null
     * parent falls back to the working directory. The prefix gets a trailing separator so that
     * "/data/outer/a" does not pass for base "/data/out".
     */
    private static File resolveEntry(String target, String filename) throws IOException {
        File parent = new File(target + "x").getParentFile();
        String basePath = (parent != null ? parent : new File("")).getCanonicalPath();
        File dest = new File(target + filename);
        String destPath = dest.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!destPath.equals(basePath) && !destPath.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target directory: " + filename);
        }
        return dest;
    }
    public static void unZip(String mPath, String destPath, String password) throws ZipException {
        /*- extract zip file */
        Log.e("unZip", " START unZip ");
        File file = new File(mPath);

        ZipFile mZipFile = new ZipFile(file);

        if (mZipFile.isEncrypted()) {
            mZipFile.setPassword(password);
        }
        mZipFile.extractAll(destPath);
    }
}

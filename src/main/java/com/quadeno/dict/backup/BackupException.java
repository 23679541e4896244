/*
 * Wraps another Throwable as a checked exception for backup work and offers two static checks that
 * throw it. The message and each printStackTrace variant come from the wrapped throwable, so
 * traces show where the original error arose. The wrapped throwable is not passed to Exception as
 * its cause; getSourceThrowable is how callers reach it.
 */
package com.quadeno.dict.backup;

import android.content.Context;

import com.quadeno.dict.app.R;
import com.quadeno.dict.app.WorkbenchApp;

import java.io.PrintStream;
import java.io.PrintWriter;

public class BackupException extends Exception {
    private static final long serialVersionUID = 1L;

    private final Throwable mException;

    public BackupException(Throwable e) {
        mException = e;
    }

    public Throwable getSourceThrowable() {
        return mException;
    }

    @Override
    public String getMessage() {
        return mException.getMessage();
    }

    @Override
    public void printStackTrace() {
        mException.printStackTrace();
    }

    @Override
    public void printStackTrace(PrintStream s) {
        mException.printStackTrace(s);
    }

    @Override
    public void printStackTrace(PrintWriter s) {
        mException.printStackTrace(s);
    }

    /**
     * Requires an exact class match, so an instance of a subclass of clazz also fails; p must not
     * be null.
     */
    public static void assetClass(Object p, Class<?> clazz) throws BackupException {
        if (!p.getClass().equals(clazz)) {
            throw new BackupException(new IllegalArgumentException("Illegal parameter"));
        }
    }

    public static void assetNetworkConnection(Context context) throws BackupException {
        if (!WorkbenchApp.isNetworkConnected(context)) {
            throw new BackupException(new RuntimeException(context.getString(R.string.message_network_disconnect)));
        }
    }
}

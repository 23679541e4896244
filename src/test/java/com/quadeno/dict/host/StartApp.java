package com.quadeno.dict.host;

import android.content.Context;

import com.quadeno.dict.app.WorkbenchApp;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * WorkbenchApp as the start command runs it: before the app starts, the files it left at the last
 * start (kept in {@link Start#STATE}) are put back, as a device keeps them between starts.
 * Robolectric gives each run fresh folders.
 */
public class StartApp extends WorkbenchApp {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            Host.restore(Start.STATE, base);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

/*
 * Answers a notification click by bringing the cached quick-search window with id 0 into focus and
 * expanding it to its large content.
 */
package com.quadeno.dict.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.standout.QuickSearchWindow;
import com.quadeno.standout.ui.Window;

/**
 * Receive action on notification click.
 */
public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Window w = QuickSearchWindow.sWindowCache.getCache(0, QuickSearchWindow.class);
        // Nothing happens when no window is cached or while WorkbenchApp.sRunning is true.
        if (w != null && !WorkbenchApp.sRunning) {
            w.onFocus(true);
            w.showLargeContent();
        }
    }
}

/*
 * Watches the primary clipboard and, when copied text passes checkAvailableText and the translate
 * preference is on, shows or reuses a floating quick-search popup. When no dictionaries are
 * loaded, the listener starts InitDictAsyncTask, whose onPostExecute re-reads the clipboard
 * through startCB. Otherwise the listener hands the first clip item to a single-thread executor
 * running TextRunnable. TextRunnable filters the text, stores it in Util.clipText, checks whether
 * the app is in the foreground and posts the window work to the main thread. A static flag limits
 * handling to one event per 500 ms, and onDestroy unregisters the listener and stops the executor.
 */
package com.quadeno.dict.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.Patterns;

import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.core.AppConfig;
import com.quadeno.dict.db.DictManager;
import com.quadeno.dict.db.LocalStorage;
import com.quadeno.dict.util.Util;
import com.quadeno.standout.QuickSearchWindow;
import com.quadeno.standout.StandOutWindow;
import com.quadeno.standout.ui.Window;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ClipboardSearchService extends Service {

    public static final String ACTION_CLIPBOARD_STATE = "com.quadeno.dict.CLIPBOARD_ACTION";
    private static final String TAG = "ClipboardSearchService";
    /**
     * This is a single-thread executor, so TextRunnables run one at a time in the order copies
     * arrive; once onDestroy shuts it down, startCB stops submitting.
     */
    private final ExecutorService mThreadPool;
    ClipboardManager mClipboardManager;
    /**
     * Static, so it is shared by all service instances; false means an event was handled within
     * the last 500 ms and new events are dropped.
     */
    static boolean isExpireData = true;

    static class hasExpireData implements Runnable {
        @Override
        public void run() {
            isExpireData = true;
        }
    }

    private ClipboardManager.OnPrimaryClipChangedListener mListener;

    public ClipboardSearchService() {
        mThreadPool = Executors.newSingleThreadExecutor();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    private void initifClosed() {
        InitDictAsyncTask init = new InitDictAsyncTask();
        init.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startCB() {
        // Called after dictionary loading finishes, so the clip that triggered loading still gets
        // handled; only the first item is examined.
        final ClipData clip = mClipboardManager.getPrimaryClip();
        if (clip != null) {
            ClipData.Item item = clip.getItemAt(0);
            if (item.getText() != null && !mThreadPool.isShutdown()) {
                mThreadPool.execute(new TextRunnable(item));
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mClipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        mListener = () -> {
            // With an empty dictionary list the copied text is not queued here; startCB picks it
            // up again after loading.
            if (Util.mDictsList.size() == 0) {
                Log.e("onCreate", "initifClosed");
                // The Thread is used only as a Runnable: the Handler calls its run on the looper
                // of the thread that created the Handler, so no new thread starts. Example: an
                // event at 0 ms is handled and clears the flag, an event at 200 ms is dropped, and
                // the reset posted at 0 ms fires at 500 ms, so an event at 600 ms is handled.
                Thread run = new Thread(new hasExpireData());
                Handler handler = new Handler();
                handler.postDelayed(run, 500);
                if (isExpireData) {
                    isExpireData = false;
                    initifClosed();
                }
            } else {
                final ClipData clip = mClipboardManager.getPrimaryClip();
                if (clip != null) {
                    ClipData.Item item = clip.getItemAt(0);
                    if (item.getText() != null) {
                        Thread run = new Thread(new hasExpireData());
                        Handler handler = new Handler();
                        handler.postDelayed(run, 500);
                        if (isExpireData) {
                            isExpireData = false;
                            mThreadPool.execute(new TextRunnable(item));
                        }
                    }
                }
            }
        };

        mClipboardManager.addPrimaryClipChangedListener(mListener);
    }

    /**
     * The constructor only keeps the item. run() does the checks on the executor thread and posts
     * the popup work to the main thread.
     */
    private class TextRunnable implements Runnable {
        private final ClipData.Item item;

        public TextRunnable(ClipData.Item item) {
            this.item = item;
        }

        @Override
        public void run() {
            Log.e("onPrimaryClipChanged", "text : " + item.getText().toString());
            if (checkAvailableText(item.getText().toString())) {
                // The trimmed text goes into shared Util.clipText; text made only of whitespace
                // never reaches this point because it has no letter.
                Util.clipText = item.getText().toString().trim();
                // Popups appear only when the preferences_translate setting is 1; the default of 0
                // leaves them off.
                if (WorkbenchApp.getAppConfig().getIntValue("preferences_translate", 0) == 1) {
                    ForegroundCheckTask task = new ForegroundCheckTask();

                    try {
                        // get() blocks this executor thread until the foreground check returns;
                        // isShow is true when a process named after this app's package is in the
                        // foreground, and then no popup is shown.
                        boolean isShow = task.execute(WorkbenchApp.getAppContext()).get();
                        new Handler(Looper.getMainLooper()).post(() -> {
                            Window window = QuickSearchWindow.sWindowCache.getCache(0, QuickSearchWindow.class);
                            if (window != null && !WorkbenchApp.sRunning && !isShow) { // reuse the existing translate popup
                                // An existing window only animates its small popup back into view
                                // when it is in small-content mode.
                                if (window.smallContent != null && window.isSmallContent) {
                                    StandOutWindow.isVisibleTranslate = true;
                                    window.smallContent.playAnimationPopup(false);
                                }
                            } else if (!isShow) {
                                // Reached when there is no cached window or sRunning is set:
                                // window id 0 is shown and its popup marked visible.
                                StandOutWindow.show(ClipboardSearchService.this, QuickSearchWindow.class, 0);
                                StandOutWindow.setVisiblePopup(0, true, QuickSearchWindow.class);
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering first stops new events from reaching the executor, which shutdown then
        // closes to new tasks; tasks already queued still run.
        mClipboardManager.removePrimaryClipChangedListener(mListener);
        mThreadPool.shutdown();
    }

    /**
     * Rejects text copied under the label tested first, text without any letter, and text that
     * wholly matches an email, web address or phone pattern or starts with #. Example: 12345 has
     * no letter and is rejected, while cat is accepted when the clip is plain text or HTML.
     */
    final boolean checkAvailableText(String text) {
        ClipDescription desc = mClipboardManager.getPrimaryClipDescription();
        if (desc != null) {
            // @note ignore self app copy text
            if (desc.getLabel() != null && desc.getLabel().equals("Laban Dictionary")) {
                return false;
            }

            if (desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
                    || desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)) {   // @note should check this first to prevent parse cost
                boolean containAlphabet = false;
                for (char c : text.toCharArray()) {
                    if (Character.isLetter(c)) {
                        containAlphabet = true;
                        break;
                    }
                }

                // @note ignore without alphabet
                if (!containAlphabet)
                    return false;

                // @note ignore email addresses
                if (Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
                    return false;
                }

                // matches() requires the whole text to fit the pattern, so a sentence that merely
                // contains a link still passes.
                if (Patterns.WEB_URL.matcher(text).matches()) {
                    return false;
                }

                if (Patterns.PHONE.matcher(text).matches()) {
                    return false;
                }

                // @note ignore strings starting with #
                if (text.startsWith("#")) {
                    return false;
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Sets the process default locale and resources to English when the display language is en,
     * and to Vietnamese otherwise, then reloads the dictionary list. Errors there are printed, but
     * the DictManager and LocalStorage singletons are still obtained. onPostExecute runs on the
     * main thread and re-reads the clipboard through startCB.
     */
    class InitDictAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (AppConfig.getDisplayLanguage().equalsIgnoreCase("en")) {
                    Locale locale = new Locale("en");
                    Configuration config = new Configuration();
                    config.locale = locale;
                    Locale.setDefault(locale);
                    getResources().updateConfiguration(config, getResources().getDisplayMetrics());
                } else {
                    Locale locale = new Locale("vi");
                    Configuration config = new Configuration();
                    config.locale = locale;
                    Locale.setDefault(locale);
                    getResources().updateConfiguration(config, getResources().getDisplayMetrics());
                }

                Util.reloadDictStoreList();
            } catch (Exception e) {
                e.printStackTrace();
            }

            DictManager.getInstance();
            LocalStorage.getInstance();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            startCB();
        }
    }

    /**
     * Polling loop: run calls doTask back to back with no wait until cancel clears mKeepRunning
     * and interrupts the thread. Unlike TextRunnable, doTask stores untrimmed text and opens the
     * cached window's large content directly.
     */
    private class MonitorTask extends Thread {
        private volatile boolean mKeepRunning = false;
        private final String mOldClip = null;

        public MonitorTask() {
            super("ClipboardMonitor");
        }

        public void cancel() {
            mKeepRunning = false;
            interrupt();
        }

        @Override
        public void run() {
            mKeepRunning = true;
            do {
                doTask();
            }
            while (mKeepRunning);
        }

        private void doTask() {
            ClipData clip = mClipboardManager.getPrimaryClip();
            if (clip != null) {
                ClipData.Item item = clip.getItemAt(0);
                if (item != null && checkAvailableText(item.getText().toString())) {
                    Util.clipText = item.getText().toString();
                    Window window = QuickSearchWindow.sWindowCache.getCache(0, QuickSearchWindow.class);
                    if (window != null && !WorkbenchApp.sRunning) {
                        window.onFocus(true);
                        window.showLargeContent();
                    }
                }
            }
        }
    }

    /**
     * Scans running processes for one named after this app's package with foreground importance; a
     * null process list counts as not in the foreground.
     */
    static class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Context... params) {
            final Context context = params[0].getApplicationContext();
            return isAppOnForeground(context);
        }

        private boolean isAppOnForeground(Context context) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses == null) {
                return false;
            }
            final String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        }
    }
}

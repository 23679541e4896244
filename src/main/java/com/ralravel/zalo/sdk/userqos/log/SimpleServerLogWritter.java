/*
 * Sends each log as soon as it is written, as a one-element batch, through SubmitLogAsyncTask;
 * BatchServerLogWritter builds on it and overrides writeLog to buffer. Logs written while not
 * running are dropped.
 */
package com.ralravel.zalo.sdk.userqos.log;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ralravel.zalo.sdk.userqos.util.Log;
import com.ralravel.zalo.sdk.userqos.util.QOSUtils;

import java.util.ArrayList;
import java.util.Map;

public class SimpleServerLogWritter extends LogWritter implements SubmitLogAsyncTask.SubmitLogListener {

    public SimpleServerLogWritter(Context context, String appId) {
        super(context, appId);
    }

    Handler mainHandler;

    @Override
    public void writeLog(Map<String, Object> log) {

        if (!isRunning())
            return;

        ArrayList<Map<String, Object>> logs = new ArrayList<Map<String, Object>>();
        logs.add(log);

        submitLogToServer(logs);
    }

    protected void submitLogToServer(final ArrayList<Map<String, Object>> logs) {

        if (logs != null) {
            try {
                String logs_json = QOSUtils.toJSONObject(logs).toString();
                Log.i("*****submit logs: ******* : " + logs_json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // With no tracking URL, nothing is sent and the batch is reported as successful, so a
        // batching subclass still clears its buffer.
        if (TextUtils.isEmpty(trackingUrl)) {
            onComplete(true, logs);
            return;
        }

        try {
            // Once mainHandler is set, every later batch is posted to the main thread, and its
            // task is created there.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        doSumitLog(logs);
                    }
                });
            } else {
                doSumitLog(logs);
            }
        } catch (ExceptionInInitializerError e) {
            // AsyncTask could not be initialized off the main thread; retry via the main looper
            mainHandler = new Handler(Looper.getMainLooper());
            submitLogToServer(logs);
        }
    }

    private void doSumitLog(ArrayList<Map<String, Object>> logs) {
        try {
            // The task gets this writer as its listener, so onComplete runs after the request
            // finishes; failures to create or start the task are only printed.
            SubmitLogAsyncTask task = new SubmitLogAsyncTask(context, trackingUrl, appId, params, logs, this);
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Empty here; subclasses override it to react to results.
     */
    @Override
    public void onComplete(boolean isSuccess, ArrayList<Map<String, Object>> logs) {
    }
}

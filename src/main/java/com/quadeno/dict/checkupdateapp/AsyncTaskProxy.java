/*
 * Starts an AsyncTask on the shared AsyncTask.THREAD_POOL_EXECUTOR, so it can run in parallel with
 * other tasks rather than queue behind them on the default serial executor. A task can be wrapped
 * and run through execute, or run directly through the static executeParallel. Both paths return
 * quietly when the task is null.
 */
package com.quadeno.dict.checkupdateapp;

import android.os.AsyncTask;

public class AsyncTaskProxy<Params, Progress, Result> {
    private AsyncTask<Params, Progress, Result> mTask;

    private AsyncTaskProxy(final AsyncTask<Params, Progress, Result> task) {
        mTask = task;
    }

    public static <Params, Progress, Result> AsyncTaskProxy<Params, Progress, Result> wrap(final AsyncTask<Params, Progress, Result> task) {
        return new AsyncTaskProxy<>(task);
    }

    private void executePreHoneyComb(final Params... params) {
        if (null != this.mTask) {
            this.mTask.execute(params);
        }
    }

    private void executePostHoneyComb(final Params... params) {
        if (null != this.mTask) {
            this.mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
    }

    public void execute(final Params... params) {
        executePostHoneyComb(params);
    }

    public static <PARAM> void executeParallel(final AsyncTask<PARAM, ?, ?> task, final PARAM... params) {
        if (null == task) {
            return;
        }

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}

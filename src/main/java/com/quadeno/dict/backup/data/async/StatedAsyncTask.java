package com.quadeno.dict.backup.data.async;

import android.os.AsyncTask;

/**
 * Lets doInBackground record an error with fail() so that the result arrives through onSuccess or
 * onFailed on the UI thread.
 */
public abstract class StatedAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {

	private Throwable mException;

	/**
	 * Mark current task as failed. Failed task would just invoke
	 * {@link #onFailed(Throwable)} when finished.
	 * 
	 * @param e
	 */
	protected void fail(Throwable e) {
		// Each call replaces the previous exception, so only the last one reaches onFailed.
		mException = e;
	}

	@Override
	protected void onPostExecute(Result result) {
		if (mException != null)
			onFailed(mException);
		else
			onSuccess(result);
	}

	/**
	 * Invoke when successfully done running task.
	 * 
	 * @param result
	 *            result of this task
	 */
	public abstract void onSuccess(Result result);

	/**
	 * Invoke when failing to done running task or invoking
	 * {@link #fail(Throwable)}
	 * 
	 * @param exception
	 */
	public abstract void onFailed(Throwable exception);

	/**
	 * Uses the shared thread pool, so this task can run concurrently with others instead of on the
	 * default serial executor.
	 */
	public void executeParallel(Params... params) {
		executeOnExecutor(THREAD_POOL_EXECUTOR, params);
	}

	/**
	 * Encapsulate result of succeeded tasks or exception of failed tasks of
	 * {@link StatedAsyncTask} before notify result to the caller.
	 * 
	 * @param <Result>
	 *            result of {@link StatedAsyncTask}
	 */
	public interface ResultCallback<Result> {

		public abstract void onSuccess(Result result);

		public abstract void onFailed(Throwable exception);
	}

}

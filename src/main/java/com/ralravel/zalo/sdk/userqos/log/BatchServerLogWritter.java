/*
 * Buffers logs in memory and sends them in batches through the parent's submitLogToServer, either
 * when the buffer reaches maxLogs or on a fixed-rate timer started by start. Only one batch is in
 * flight at a time: submitLogToServer sets isSubmittingLog and onComplete clears it. Sent entries
 * are removed only on success, so failed ones go out again with the next batch.
 */
package com.ralravel.zalo.sdk.userqos.log;

import android.content.Context;

import com.ralravel.zalo.sdk.userqos.util.Log;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BatchServerLogWritter extends SimpleServerLogWritter {

	private static final long DEFAULT_DISPATCH_INTERVAL = 60 * 1000; // ms
	private static final int DEFAULT_MAX_LOGS_STORED = 50;

	private boolean isSubmittingLog;
	private long submitInterval = DEFAULT_DISPATCH_INTERVAL;
	private int maxLogs = DEFAULT_MAX_LOGS_STORED;

	private Timer dispatchTimer;
	private ArrayList<Map<String, Object>> logs = new ArrayList<Map<String, Object>>();

	public BatchServerLogWritter(Context context, String appId) {
		super(context, appId);
	}

	@Override
	public void start() {
		super.start();
		scheduleSubmitLogToServer();
	}

	@Override
	public void stop() {
		super.stop();
		// Buffered logs are flushed before the timer is cancelled.
		submitLogToServer();
		cancelDispatchTimer();
	}

	@Override
	public void writeLog(Map<String, Object> log) {
		boolean isFull;
		synchronized (this) {
			logs.add(log);
			// With the default of 50, the 50th buffered log triggers a send, which runs outside
			// the lock.
			isFull = logs.size() >= maxLogs;
		}
		if (isFull) {
			submitLogToServer();
		}
	}

	private void scheduleSubmitLogToServer() {

		if (!isRunning())
			return;

		Log.v("schedule dispatch timer");

		cancelDispatchTimer();

		try {
			dispatchTimer = new Timer();

			TimerTask timerTask = new TimerTask() {
				public void run() {
					submitLogToServer();
				}
			};

			// The first run comes one interval after scheduling, then one every interval; the new
			// Timer replaces any previous one.
			dispatchTimer.scheduleAtFixedRate(timerTask, submitInterval, submitInterval);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void cancelDispatchTimer() {

		if (dispatchTimer != null) {
			Log.v("cancel dispatch timer");

			dispatchTimer.cancel();
			dispatchTimer = null;
		}
	}

	private void submitLogToServer() {

		Log.i("BatchServerLogWritter.java submitLogToServer called");
		ArrayList<Map<String, Object>> snapshot;
		synchronized (this) {
			// Skips when a batch is already in flight or nothing is buffered.
			if (isSubmittingLog || logs.size() == 0)
				return;

			isSubmittingLog = true;

			// Submit a snapshot so logs written meanwhile are not removed on completion
			snapshot = new ArrayList<Map<String, Object>>(logs);
		}
		submitLogToServer(snapshot);
	}

	@Override
	public void onComplete(boolean isSuccess, ArrayList<Map<String, Object>> logs) {

		super.onComplete(isSuccess, logs);

		synchronized (this) {
			isSubmittingLog = false;

			if (isSuccess) {
				ArrayList<Map<String, Object>> _logs = new ArrayList<Map<String, Object>>(this.logs);
				// Only entries from the submitted snapshot are removed; logs added during the
				// request stay.
				_logs.removeAll(logs);

				this.logs = _logs;
			}
		}
	}

	public long getSubmitInterval() {
		return submitInterval;
	}

	public void setSubmitInterval(long submitInterval) {

		this.submitInterval = submitInterval;

		// The timer restarts at once with the new interval, but only while running.
		scheduleSubmitLogToServer();
	}

	public int getMaxLogs() {
		return maxLogs;
	}

	public void setMaxLogs(int maxLogs) {
		this.maxLogs = maxLogs;
	}
}

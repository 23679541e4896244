/*
 * Background job that reads the recent and favourite words from LocalStorage, uses the flag to
 * choose which lists to include, and passes the set to each non-null BackupManager in turn.
 * Exceptions and an empty set are reported through fail, so StatedAsyncTask calls onFailed after
 * the run instead of onSuccess; both callbacks here do nothing. Only a full backup records its
 * finish time in preferences.
 */
package com.quadeno.dict.backup.data.async;

import android.content.Context;
import android.text.format.DateUtils;

import com.quadeno.dict.app.R;
import com.quadeno.dict.backup.data.BackupManager;
import com.quadeno.dict.backup.data.BackupableWord;
import com.quadeno.dict.backup.data.Backupables;
import com.quadeno.dict.checkupdateapp.PrefUtils;
import com.quadeno.dict.db.LocalStorage;

import java.util.Calendar;
import java.util.List;

public class BackupTask extends StatedAsyncTask<BackupManager, String, Void> {
	private static final String TAG = "BackupTask";
	private final Context mContext;
	private final int mFlags;

	/**
	 * Returns the milliseconds from now until the next hour:minute, or 0 when the current minute
	 * already matches. For example, at 10:30:00.000 with a target of 09:00, the target is earlier
	 * today, so a day is added: 24h + 9h - 10.5h = 22.5h.
	 */
	private static long getTriggeredTime(int hour, int minute) {
		Calendar current = Calendar.getInstance();
		int currentHour = current.get(Calendar.HOUR_OF_DAY);
		int currentMinute = current.get(Calendar.MINUTE);
		long currentTime = (currentHour * DateUtils.HOUR_IN_MILLIS) + (currentMinute * DateUtils.MINUTE_IN_MILLIS)
				+ (current.get(Calendar.SECOND) * DateUtils.SECOND_IN_MILLIS) + current.get(Calendar.MILLISECOND);

		long triggerTime;
		// can exec now
		if ((hour == currentHour) && (minute == currentMinute)) {
			triggerTime = 0;
		} else {
			if (hour > currentHour || (hour == currentHour && minute > currentMinute)) {
				triggerTime = 0;
			} else {
				triggerTime = DateUtils.DAY_IN_MILLIS;
			}
			triggerTime += (hour * DateUtils.HOUR_IN_MILLIS) + (minute * DateUtils.MINUTE_IN_MILLIS);
			triggerTime -= currentTime;
		}
		return triggerTime;
	}

	public BackupTask(Context context, int flags, List<String> nameWaletList) {
		mContext = context;
		mFlags = flags;
	}

	public BackupTask(Context context, int flags) {
		this(context, flags, null);
	}

	@Override
	protected Void doInBackground(BackupManager... backupManagers) {
		Backupables backupables = new Backupables();
		publishProgress(mContext.getString(R.string.fetching_messages));
		List<BackupableWord> recentWords = LocalStorage.getInstance()
				.getAllRecentBackupWords();
		List<BackupableWord> favorWords = LocalStorage.getInstance()
				.getAllFavouriteBackupWords();
		// Flag 1 includes both lists, 2 only the recent list, and 3 only the favourites. Any other
		// value leaves the set empty, which ends in the failure branch below.
		if(mFlags == 1){
			backupables.addRecentWords(recentWords);
			backupables.addFavorWords(favorWords);
		}
		if(mFlags == 2){
			backupables.addRecentWords(recentWords);
		}
		if(mFlags == 3){
			backupables.addFavorWords(favorWords);
		}
		

		if ((backupables.getRecentWords() != null && !backupables.getRecentWords().isEmpty()   )
				|| (backupables.getFavorWords() != null && !backupables.getFavorWords().isEmpty())) {
			try {
				// Managers run in order. The first exception stops the loop, so the managers after
				// it receive nothing and the sync time is not saved.
				for (BackupManager backupManager : backupManagers) {
					if (backupManager == null) {
						continue;
					}
					publishProgress(mContext.getString(R.string.backing_up_data_to_cloud));
					backupManager.backup(backupables);
				}
			} catch (Throwable e) {
				fail(e);
				return null;
			}
			
			long exectime = System.currentTimeMillis();
			// Only a backup of both lists stores the finish time under KEY_LAST_SYNC_DATA.
			if(mFlags == 1){
				PrefUtils.setLongPreference(mContext, "KEY_LAST_SYNC_DATA", exectime);
			}
		} else {
			error("BackupSchedule - Stop backup because of empty message list.");
			fail(new Throwable("Empty inbox - stop backing up."));
			return null;
		}

		return null;
	}

	@Override
	public void onSuccess(Void result) {
	}

	@Override
	public void onFailed(Throwable exception) {
	}

	public Context getTaskContText() {
		return mContext;
	}

	public boolean isNullContext() {
		return getTaskContText() == null;
	}

	private static void error(String msg) {
	}
}

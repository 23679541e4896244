/*
 * Holds the metadata for one stored backup: the device name, the time, the file size, and the
 * counts of recent and favourite words, which set copies from a Backupables. Each subclass
 * supplies the BackupManager that handles that backup. toJSON throws UnsupportedOperationException
 * unless a subclass overrides it.
 */
package com.quadeno.dict.backup.data;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BackupInfo{
	
	protected String mDeviceName;
	protected long mTime;
	protected int mRecentCount;
	protected int mFavorCount;
	protected int mFileSize;
	
	public static class SortByTimeComparator implements Comparator<BackupInfo> {

		@Override
		public int compare(BackupInfo lhs, BackupInfo rhs) {
			// Sorts newest first by subtracting lhs from rhs and taking the sign. For example, lhs
			// time 100 and rhs time 300 give 1, so lhs sorts after rhs.
			return Long.signum(rhs.getTime() - lhs.getTime());
		}
	}
	
	public void set(Backupables backupables) {
		mRecentCount = backupables.getRecentWords().size();
		mFavorCount = backupables.getFavorWords().size();
	}

	public String getDeviceName() {
		return mDeviceName;
	}
	public void setDeviceName(String deviceName) {
		this.mDeviceName = deviceName;
	}

	public long getTime() {
		return mTime;
	}

	public void setTime(long time) {
		this.mTime = time;
	}

	public int getRecentCount() {
		return mRecentCount;
	}
	public int getFavorCount() {
		return mFavorCount;
	}
	
	public int getSize() {
		return mFileSize;
	}
	
	public void setSize(int mFileSize) {
		this.mFileSize = mFileSize;
	}

	public JSONObject toJSON() throws JSONException {
		throw new UnsupportedOperationException();
	}
	public abstract BackupManager getBackupManager();
	
}

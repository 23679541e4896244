/*
 * Describes one local backup: a file path plus the metadata fields inherited from BackupInfo,
 * converted to and from rows of the backup table. toValues keys its values by column name for
 * inserts. populate reads a cursor row by fixed column index, so the cursor must be queried with
 * ALL_COLS. Neither method sets mManager; LocalBackupManager sets it.
 */
package com.quadeno.dict.backup.data.local;

import android.content.ContentValues;
import android.database.Cursor;

import com.quadeno.dict.backup.data.BackupInfo;
import com.quadeno.dict.backup.data.BackupManager;
import com.quadeno.dict.backup.data.local.Tables.BACKUP;

public class LocalBackupInfo extends BackupInfo {
  /**
   * Set by LocalBackupManager; it stays null for rows built by populate until the manager assigns
   * it.
   */
  protected LocalBackupManager mManager;
  protected final String mPath;

  public LocalBackupInfo(String path) {
    this.mPath = path;
  }

  @Override
  public BackupManager getBackupManager() {
    return mManager;
  }

  public ContentValues toValues() {
    ContentValues values = new ContentValues();
    values.put(BACKUP.PATH, mPath);
    values.put(BACKUP.DEVICE, mDeviceName);
    values.put(BACKUP.TIME, mTime);
    values.put(BACKUP.SIZE, mFileSize);
    values.put(BACKUP.RECENT, mRecentCount);
    values.put(BACKUP.FAVOR, mFavorCount);
    return values;
  }

  public static LocalBackupInfo populate(Cursor c) {
    String path = c.getString(BACKUP.PATH_COL_IDX);
    // The _id column is never read, so the path is the only key this object carries.
    LocalBackupInfo info = new LocalBackupInfo(path);
    info.mTime = c.getLong(BACKUP.TIME_COL_IDX);
    info.mFileSize = c.getInt(BACKUP.SIZE_COL_IDX);
    info.mDeviceName = c.getString(BACKUP.DEVICE_COL_IDX);
    info.mRecentCount = c.getInt(BACKUP.RECENT_COL_IDX);
    info.mFavorCount = c.getInt(BACKUP.FAVOR_COL_IDX);
    return info;
  }
}

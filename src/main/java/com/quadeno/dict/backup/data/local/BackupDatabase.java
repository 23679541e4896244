/*
 * Keeps an SQLite index of local backup files in a database file that lives in the external backup
 * directory, not in the app's private database folder. When that file is missing, initDb has the
 * helper build the schema in the private location, copies that file into the directory and then
 * opens the copy by its path. Each public method calls initDb first, so a deleted file is rebuilt
 * before the next query, insert or delete. getBackups also pushes the newest qualifying backup
 * time into the last-sync preference.
 */
package com.quadeno.dict.backup.data.local;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quadeno.dict.backup.BackupPreferences;
import com.quadeno.dict.backup.data.local.Tables.BACKUP;
import com.quadeno.dict.checkupdateapp.PrefUtils;
import com.quadeno.dict.util.Commons;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

class BackupDatabase {
  private static final String DATABASE_NAME = "backupDb.db";
  private static final int VERSION = 1;

  private static BackupDatabase sLocalInstance;
  /**
   * Builds the shared instance on the first call from the external directory; later calls return
   * that same instance whatever context is passed.
   */
  public static BackupDatabase getLocalBackupDb(Context appContext) throws IOException {
    if (sLocalInstance == null) {
      File dir = BackupPreferences.getExternalLabanDir(appContext);
      String dirPath = dir.getPath();
      sLocalInstance = new BackupDatabase(appContext, dirPath);
    }
    return sLocalInstance;
  }

  final Context mContext;
  /**
   * Stays null until initDb opens the copied file; initDb also nulls it after closing the helper's
   * connection.
   */
  private SQLiteDatabase mDb;
  final String mDirPath;

  public BackupDatabase(Context context, String dirPath) {
    mContext = context.getApplicationContext();
    mDirPath = dirPath;
    initDb();
  }

  private void initDb() {
    File file = new File(mDirPath, DATABASE_NAME);
    File f = new File(mDirPath, DATABASE_NAME);
    // When the file is missing, any open handle is closed, because it points at a file that is
    // gone.
    if (!f.exists()) {
      if (mDb != null) {
        mDb.close();
      }
      OpenHelper helper = new OpenHelper(mContext);
      mDb = helper.getWritableDatabase();
      mDb.close();
      // Nulling mDb makes the check below open the copied file instead of keeping the helper's
      // connection to the private database.
      mDb = null;
      helper.copyTo(mContext, mDirPath);
    }
    if (mDb == null) {
      // Flag 0 for OPEN_READWRITE plus NO_LOCALIZED_COLLATORS gives a read-write connection that
      // skips locale collator setup.
      mDb = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }
  }

  public List<LocalBackupInfo> getBackups() {
    initDb();
    List<LocalBackupInfo> results = new ArrayList<>();

    // Rows come back newest first, and each is read by column index, so ALL_COLS must keep the
    // order that populate expects.
    Cursor c = mDb.query(BACKUP.TABLE, BACKUP.ALL_COLS, null, null, null, null, BACKUP.TIME + " DESC");
    if (c != null && c.moveToFirst()) {
      do {
        LocalBackupInfo info = LocalBackupInfo.populate(c);
        results.add(info);
        // update Sync Date setting from the stored backups
        restoreLastTimeBackupIfNeeded(info);
      } while (c.moveToNext());
    }
    Commons.tryClose(c);
    return results;
  }

  public void insertBackup(LocalBackupInfo info) {
    initDb();
    mDb.insert(BACKUP.TABLE, null, info.toValues());
  }

  public void deleteBackup(LocalBackupInfo info) {
    initDb();
    // Rows are matched by file path, so every row with the same path is removed.
    mDb.delete(BACKUP.TABLE, BACKUP.PATH + "=?", new String[]{ info.mPath });
  }

  private static class OpenHelper extends SQLiteOpenHelper {
    public OpenHelper(Context context) {
      super(context, DATABASE_NAME, null, VERSION);
    }

    @Override public void onCreate(SQLiteDatabase db) {
      db.execSQL(BACKUP.CREATE());
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Copies the freshly created app database into the given directory
    void copyTo(Context context, String dirPath) {
      try {
        File sd = new File(dirPath);
        if (!sd.exists()) {
          // mkdir creates only the last folder, so the parent must already exist.
          sd.mkdir();
          sd = new File(dirPath);
        }
        if (sd.canWrite()) {
          File currentDB = context.getDatabasePath(DATABASE_NAME);
          File backupDB = new File(sd, DATABASE_NAME);
          // The target is created even when there is no source to copy, which leaves an empty
          // file.
          backupDB.createNewFile();
          if (currentDB.exists()) {
            FileInputStream inputStream = new FileInputStream(currentDB);
            FileChannel src = inputStream.getChannel();
            FileOutputStream outputStream = new FileOutputStream(backupDB);
            FileChannel dst = outputStream.getChannel();
            // Copies all bytes of the source, from position 0, into the new file.
            dst.transferFrom(src, 0, src.size());
            Commons.tryClose(src);
            Commons.tryClose(dst);
          }
        }
      } catch (Exception e) {
        // Errors are only printed, so initDb goes on to open whatever sits at the target path.
        e.printStackTrace();
      }
    }
  }

  /**
   * Raises KEY_LAST_SYNC_DATA to this backup's time, and only when the favor count is positive. A
   * missing key counts as -1. For example, a stored value of 1000 and backups at 2000 and 1500 end
   * with 2000.
   */
  private void restoreLastTimeBackupIfNeeded(LocalBackupInfo info) {
    long time = info.getTime();
    if (info.getFavorCount() > 0 || info.getFavorCount() > 0) {
      if (time > PrefUtils.getLongPreference(mContext, "KEY_LAST_SYNC_DATA", -1)) {
        PrefUtils.setLongPreference(mContext, "KEY_LAST_SYNC_DATA", time);
      }
    }
  }
}

/*
 * Implements BackupManager on device storage. backup writes the JSON form of the data to a
 * timestamped file in the external directory and records its metadata through BackupDatabase.
 * queryAllBackups lists the recorded rows whose files still exist. restore parses a file back into
 * Backupables, and delete removes both the file and its row. Checked JSON and I/O failures are
 * wrapped in BackupException.
 */
package com.quadeno.dict.backup.data.local;

import android.content.Context;

import com.quadeno.dict.backup.BackupException;
import com.quadeno.dict.backup.BackupPreferences;
import com.quadeno.dict.backup.data.BackupInfo;
import com.quadeno.dict.backup.data.BackupManager;
import com.quadeno.dict.backup.data.Backupables;
import com.quadeno.dict.util.Commons;
import com.quadeno.dict.util.DeviceUtils;
import com.quadeno.dict.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalBackupManager implements BackupManager {
  private final BackupDatabase mDb;
  private final Context mContext;

  public LocalBackupManager(Context appContext) throws IOException {
    mDb = BackupDatabase.getLocalBackupDb(appContext);
    mContext = appContext;
  }

  @Override
  public List<BackupInfo> queryAllBackups() {
    List<BackupInfo> results = new ArrayList<>();
    for (LocalBackupInfo info : mDb.getBackups()) {
      // Skip backups whose file has been deleted
      File file = new File(info.mPath);
      if(!file.exists()){
        continue;
      }
      // Rows read from the database have no manager, so one is attached here before the row is
      // handed out.
      info.mManager = this;
      results.add(info);
    }
    return results;
  }

  @Override
  public BackupInfo backup(Backupables backupables) throws BackupException {
    try {
      JSONObject json = backupables.toJSON();
      File dir = BackupPreferences.getExternalLabanDir(mContext);
      // The file name carries the current time in milliseconds.
      File file = new File(dir, "backup_" + System.currentTimeMillis() + ".bckup");
      file.createNewFile();
      FileOutputStream outputStream = new FileOutputStream(file);
      try {
        outputStream.write(json.toString().getBytes(StandardCharsets.UTF_8));
      } finally {
        Commons.tryClose(outputStream);
      }

      LocalBackupInfo info = new LocalBackupInfo(file.getPath());
      info.mManager = this;
      info.setDeviceName(DeviceUtils.getDeviceName());
      // The recorded time is taken after the write, so it can be a little later than the stamp in
      // the file name.
      info.setTime(System.currentTimeMillis());
      // The length is cast to int to fit the size field.
      info.setSize((int) file.length());
      info.set(backupables);

      mDb.insertBackup(info);
      return info;

    } catch (JSONException e) {
      throw new BackupException(e);
    } catch (IOException e) {
      throw new BackupException(e);
    }
  }

  @Override
  public Backupables restore(BackupInfo info) throws BackupException {
    // The info must be a LocalBackupInfo; the class check runs before the cast below.
    BackupException.assetClass(info, LocalBackupInfo.class);
    LocalBackupInfo i = (LocalBackupInfo) info;
    try {
      String json = IOUtils.readFromLocal(i.mPath);
      return Backupables.createFromJson(new JSONObject(json));
    } catch (IOException e) {
      throw new BackupException(e);
    } catch (JSONException e) {
      throw new BackupException(e);
    }
  }

  @Override public void delete(BackupInfo... backups) throws BackupException {
    for (BackupInfo back : backups) {
      BackupException.assetClass(back, LocalBackupInfo.class);
      LocalBackupInfo info = (LocalBackupInfo) back;
      File file = new File(info.mPath);
      // The result of the file delete is ignored, so the row is removed even when the file stays.
      file.delete();

      mDb.deleteBackup(info);
    }
  }
}

/*
 * Entry point for update checks; as a ContextWrapper, it serves as the Context for preference
 * reads and for the task it starts. checkUpdateVersion first reads the cached force-update flag.
 * If the flag is set, it shows the dialog from cached data alone. Otherwise it starts
 * CheckVersionInfoAsync, at most once an hour per instance and not while a previous task is still
 * running.
 */
package com.quadeno.dict.checkupdateapp;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.text.TextUtils;

public class UpdateChecker extends ContextWrapper {

  private CheckVersionInfoAsync mCheckVersionAsync;

  /**
   * Starting at -1 makes the first difference larger than CHECK_CALL_TIME_INTERVAL, so the first
   * call on an instance always starts a task.
   */
  private long mLastCheckVersionCallTime = -1;

  public UpdateChecker(Context base) {
    super(base);
  }

  public void checkUpdateVersion() {
    int forceUpdate = PrefUtils.getIntPreference(this, CheckVersionInfoAsync.FORCE_UPDATE_PREFS, CheckVersionInfoAsync.DO_NOT_FORCE_UPDATE);
    if (forceUpdate != CheckVersionInfoAsync.DO_NOT_FORCE_UPDATE) {
      // show dialog
      forceCheckVersionDialogAndGetLatestVersionInfo();
    } else {
      // request get latest versionInfo
      tryToCheckUpdateVersionInfo(true, false);
    }
  }

  private void forceCheckVersionDialogAndGetLatestVersionInfo() {
    try {
      String destPkgName = PrefUtils.getStringPreference(this, CheckVersionInfoAsync.LATEST_UPDATE_APP_ID, getPackageName());
      int destVersionCode = PrefUtils.getIntPreference(this, CheckVersionInfoAsync.LATEST_APP_VERSION, 1);
      String currentPkgName = getPackageName();
      if (TextUtils.isEmpty(currentPkgName)) {
        return;
      }
      int currentVersionCode = ApplicationUtils.getVersionCode(this, currentPkgName);
      // This reads as (stored AppId non-empty and different) or (stored version newer than
      // installed). The stored version defaults to 1, so with nothing cached the second part is
      // false for any installed version code of 1 or more.
      if (!TextUtils.isEmpty(destPkgName) && !currentPkgName.equals(destPkgName) || (destVersionCode > currentVersionCode)) {
        // show dialog update
        String updateMessage = PrefUtils.getStringPreference(this, CheckVersionInfoAsync.LATEST_UPDATE_MESSAGE, "");
        UpdateDialogActivity.start(this, destPkgName, updateMessage, CheckVersionInfoAsync.FORCE_UPDATE);
      } else {
        // request new versionInfo
        tryToCheckUpdateVersionInfo(true, false);
      }
    } catch (Exception e) {
    }
  }

  private void tryToCheckUpdateVersionInfo(boolean checkNetwork, boolean nativeCall) {
    // retrieve latest app version
    boolean shouldStart = mCheckVersionAsync == null 
        || mCheckVersionAsync.getStatus() != AsyncTask.Status.RUNNING;
    if (!shouldStart) {
      return;
    }

    long currentTime = System.currentTimeMillis();
    // Both callers pass nativeCall false, so a repeat call within an hour returns here without a
    // request.
    if ((currentTime - mLastCheckVersionCallTime) <= CheckVersionInfoAsync.CHECK_CALL_TIME_INTERVAL && !nativeCall) {
      return;
    } else {
      mLastCheckVersionCallTime = currentTime;
    }

    mCheckVersionAsync = new CheckVersionInfoAsync(this);
    AsyncTaskProxy.executeParallel(mCheckVersionAsync);
  }
}

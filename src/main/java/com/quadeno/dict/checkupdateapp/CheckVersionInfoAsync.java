/*
 * Fetches version information in the background, at most once a day, and then decides on the main
 * thread whether to open UpdateDialogActivity. doInBackground checks the network and the daily
 * gate. executeRequest downloads the text with readStringFromUrl, parses it through
 * VersionInfo.readVersionInfo and caches the result in the default shared preferences.
 * onPostExecute compares the result with the installed app. UpdateChecker later reads the cached
 * keys to show a forced-update dialog without a network request.
 */
package com.quadeno.dict.checkupdateapp;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.quadeno.dict.core.AppConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckVersionInfoAsync extends AsyncTask<Void, Void, CheckVersionInfoAsync.VersionInfo> {

  private static final String TAG = "CheckVersionInfoAsync";

  private static final String versionInfoUrl = "https://dl.app-updates.example/lbdict-version.info";

  private static final String VERSION_INFO_FILE_NAME = "lbdict-version.info";
  public static final String LATEST_UPDATE_APP_ID = "latest_update_app_id";
  public static final String LATEST_UPDATE_MESSAGE = "latest_update_message";
  public static final String LATEST_APP_VERSION = "latest_update_app_version";
  public static final String FORCE_UPDATE_PREFS = "force_update";

  /**
   * Time in milliseconds of the last check that returned non-empty text; only executeRequest
   * writes it.
   */
  public static final String LAST_TIME_CHECK_VERSION = "last_time_check_version";
  /**
   * Time of the last dialog shown for a newer version of this same package, used for the
   * remind-days gate.
   */
  private static final String LAST_TIME_SHOW_DIALOG_UPDATE = "last_time_show_dialog_update";

  /**
   * 1 hour
   */
  public static final long CHECK_CALL_TIME_INTERVAL = 60 * 60 * 1000;

  /**
   * Values stored under FORCE_UPDATE_PREFS; UpdateChecker takes its forced path for any value
   * other than DO_NOT_FORCE_UPDATE.
   */
  public static final int DO_NOT_FORCE_UPDATE = 0;
  public static final int FORCE_UPDATE = 1;

  private final Context mContext;

  public CheckVersionInfoAsync(Context context) {
    this.mContext = context;
  }

  @Override
  protected VersionInfo doInBackground(Void... param) {
    if (!NetworkUtils.isNetworkConnected(mContext)) {
      return null;
    }

    long currentTime = System.currentTimeMillis();
    // Passing currentTime as the default gives a difference of zero when nothing is stored.
    // Example: a check stored at 10:00 and a call at 09:00 the next day differ by 23 hours, which
    // is less than aDay, so null is returned and no dialog appears.
    long lastTimeCheckVersion = PrefUtils.getLongPreference(mContext, LAST_TIME_CHECK_VERSION, currentTime);
    long aDay = 1000 * 60 * 60 * 24;
    // only check version after 1 day; a zero difference means no check has been stored yet
    if ((currentTime - lastTimeCheckVersion) == 0 || (currentTime - lastTimeCheckVersion) >= aDay) {
      return executeRequest(currentTime);
    }

    return null;
  }

  @Override
  protected void onPostExecute(VersionInfo result) {
    if (result == null) {
      return;
    }

    // A different AppId means another package is offered in place of this app. That dialog uses
    // replaceMsg and appears after every successful check, with no remind-days gate.
    if (!result.appId.equals(mContext.getPackageName())) {
      UpdateDialogActivity.start(mContext, result.appId, result.replaceMsg, result.forceUpdate);
    } else {
      boolean isApplicationNewVersion = (ApplicationUtils.getVersionCode(mContext, mContext.getPackageName()) < result.versionCode);
      if (isApplicationNewVersion) {
        // show dialog
        long currentTime = System.currentTimeMillis();
        long lastTimeShowDialogUpdate = PrefUtils.getLongPreference(mContext, LAST_TIME_SHOW_DIALOG_UPDATE, currentTime);
        // only show dialog after remindDays
        long remindTime = result.remindDays * 86400000L;
        if ((currentTime - lastTimeShowDialogUpdate) == 0 || (currentTime - lastTimeShowDialogUpdate) >= remindTime) {
          // The stamp is saved before the dialog starts, so the next remind period counts from
          // this showing.
          PrefUtils.setLongPreference(mContext, LAST_TIME_SHOW_DIALOG_UPDATE, currentTime);
          UpdateDialogActivity.start(mContext, result.appId, result.updateMsg, result.forceUpdate);
        }
      }
    }
  }

  private VersionInfo executeRequest(long currentTime) {
    VersionInfo versionInfo = null;
    try {
      String encryptedInfo = readStringFromUrl(AppConstants.serverUrl(versionInfoUrl));
      if (!TextUtils.isEmpty(encryptedInfo)) {
        // The time is stored as soon as any text arrives, even if parsing then fails, so a
        // malformed response still waits a day before the next request. An empty or failed
        // download stores nothing, and the next call tries again.
        PrefUtils.setLongPreference(mContext, LAST_TIME_CHECK_VERSION, currentTime);
        versionInfo = VersionInfo.readVersionInfo(encryptedInfo);
        if (versionInfo != null) {
          updateLocalCheckVersionInfo(versionInfo);
        }
      }
    } catch (Exception e) {
      error(e);
    }
    return versionInfo;
  }

  private void updateLocalCheckVersionInfo(VersionInfo versionInfo) {
    if (versionInfo == null) {
      return;
    }

    PrefUtils.setStringPreference(mContext, LATEST_UPDATE_APP_ID, versionInfo.appId);
    PrefUtils.setIntPreference(mContext, LATEST_APP_VERSION, versionInfo.versionCode);
    PrefUtils.setIntPreference(mContext, FORCE_UPDATE_PREFS, versionInfo.forceUpdate);
    // The cached message follows the same choice as onPostExecute, so a later forced dialog shows
    // the text that matches the stored AppId.
    if (!versionInfo.appId.equals(mContext.getPackageName())) {
      PrefUtils.setStringPreference(mContext, LATEST_UPDATE_MESSAGE, versionInfo.replaceMsg);
    } else {
      PrefUtils.setStringPreference(mContext, LATEST_UPDATE_MESSAGE, versionInfo.updateMsg);
    }
  }

  private static void error(Exception e) {

  }

  public static class VersionInfo {
    public String appId;
    public int versionCode;
    public String versionName;
    public int remindDays;
    public int forceUpdate;
    public String updateMsg;
    public String replaceMsg;

    /**
     * @param jsonStr
     * @return the version info parsed from a JSON object, or null if it is malformed
     */
    public static VersionInfo readVersionInfo(String jsonStr) {
      try {
        JSONObject root = new JSONObject(jsonStr);
        VersionInfo info = new VersionInfo();
        info.appId = root.getString("AppId");
        info.versionCode = root.getInt("VersionCode");
        info.versionName = root.getString("VersionName");
        info.remindDays = root.getInt("RemindDays");
        info.updateMsg = root.getString("UpdateMsg");
        info.replaceMsg = root.getString("ReplaceMsg");
        // ForceUpdate is optional: a missing or non-integer value falls back to
        // DO_NOT_FORCE_UPDATE. Any other missing field throws JSONException, and null is returned.
        try {
          info.forceUpdate = root.getInt("ForceUpdate");
        } catch (Exception e) {
          info.forceUpdate = DO_NOT_FORCE_UPDATE;
        }

        return info;
      } catch (JSONException e) {
        CheckVersionInfoAsync.error(e);
      }

      return null;
    }
  }

  /**
   * @param requestUrl
   * @return request a URL and return its content
   */
  public static String readStringFromUrl(String requestUrl) {
    BufferedReader reader = null;
    try {
      URL url = new URL(requestUrl);
      // The stream is decoded with the platform default charset and read in 1024-char chunks until
      // end of stream.
      reader = new BufferedReader(new InputStreamReader(url.openStream()));

      StringBuffer buffer = new StringBuffer();
      int read;
      char[] chars = new char[1024];
      while ((read = reader.read(chars)) != -1) {
        buffer.append(chars, 0, read);
      }

      return buffer.toString();
    } catch (Exception e) {
      CheckVersionInfoAsync.error(e);
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          error(e);
        }
      }
    }

    // Any failure while opening or reading ends here with null, which executeRequest treats like
    // an empty response.
    return null;
  }
}

package com.quadeno.dict.checkupdateapp;

import android.content.Context;

import com.quadeno.dict.app.WorkbenchApp;

public class NetworkUtils {

  /**
   * @return true when a network is available; the same check as WorkbenchApp's
   */
  public static boolean isNetworkConnected(Context context) {
    return WorkbenchApp.isNetworkConnected(context);
  }
}

package com.quadeno.dict.checkupdateapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static helpers over the default SharedPreferences. A null context makes getters return defVal
 * and setters do nothing. Setters use commit(), which writes synchronously on the calling thread.
 */
public class PrefUtils {
  /**
   * @param ctx
   * @param k key
   * @param defVal if key does not exist
   * @return boolean
   */
  public static boolean getBooleanPreference(Context ctx, String k, boolean defVal) {
    if (ctx == null) {
      return defVal;
    }
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
    return sp.getBoolean(k, defVal);
  }

  public static void setBooleanPreference(Context ctx, String k, boolean v) {
    if (ctx == null) {
      return;
    }
    SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
    sp.putBoolean(k, v).commit();
  }

  /**
   * @param ctx
   * @param k key
   * @param defVal if key does not exist
   * @return int
   */
  public static int getIntPreference(Context ctx, String k, int defVal) {
    if (ctx == null) {
      return defVal;
    }
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
    return sp.getInt(k, defVal);
  }

  public static void setIntPreference(Context ctx, String k, int v) {
    if (ctx == null) {
      return;
    }
    SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
    sp.putInt(k, v).commit();
  }

  /**
   * @param ctx
   * @param k key
   * @param defVal if key does not exist
   * @return long
   */
  public static long getLongPreference(Context ctx, String k, long defVal) {
    if (ctx == null) {
      return defVal;
    }
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
    // A value stored under k with another type makes getLong throw ClassCastException.
    return sp.getLong(k, defVal);
  }

  public static void setLongPreference(Context ctx, String k, long v) {
    if (ctx == null) {
      return;
    }
    SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
    sp.putLong(k, v).commit();
  }

  /**
   * @param ctx
   * @param k
   * @param defVal
   * @return String
   */
  public static String getStringPreference(Context ctx, String k, String defVal) {
    if (ctx == null) {
      return defVal;
    }
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
    return sp.getString(k, defVal);
  }

  public static void setStringPreference(Context ctx, String k, String v) {
    if (ctx == null) {
      return;
    }
    SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
    sp.putString(k, v).commit();
  }

  /**
   * This method has no null-context shortcut, so context must be non-null.
   */
  public static void clearPref(Context context, String key) {
    SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(context).edit();
    sp.remove(key).commit();
  }
}

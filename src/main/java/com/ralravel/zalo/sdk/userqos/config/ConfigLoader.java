/*
 * Holds the current Config for an app, persists it as JSON in private SharedPreferences and
 * reports load results to a listener. Subclasses implement loadConfig, while the constructor
 * restores any cached copy straight away; isConfigValid decides whether that copy may be reused,
 * and saveConfigToCache writes back whatever config currently holds.
 */
package com.ralravel.zalo.sdk.userqos.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralravel.zalo.sdk.userqos.test.Test;
import com.ralravel.zalo.sdk.userqos.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class ConfigLoader {

    private static final String ZUQ_CONFIG_KEY = "zuq_config_v2";
    private static final String ZUQ_CONFIG_JSON_KEY = "zuq_config_json_v2";

    public Map<String, Object> params;
    /**
     * Candidate Test classes that parseConfig matches by cmd when a config item names no class.
     */
    public List<Class<? extends Test>> testClasses;
    public ConfigLoaderListener configListener;
    public Config config;
    protected final Context context;

    public final String appId;

    public ConfigLoader(final Context context, final String appId) {
        this.appId = appId;
        this.context = context;
        loadConfigFromCache();
    }

    /**
     * Valid means the expiry lies in the future but less than 7 days (604,800,000 ms) away; e.g.
     * an expiry 10 days ahead counts as invalid, just like one already passed.
     */
    public boolean isConfigValid() {
        if (config == null) {
            return false;
        } else if (config.expireDate > System.currentTimeMillis()) {
            // Valid only if it expires within the next 7 days
            if (config.expireDate - System.currentTimeMillis() <  7 * 24 * 3600 * 1000) {
                return true;
            }
        }

        return false;
    }

    public abstract void loadConfig();

    public void loadConfigFromCache() {

        Log.v("Load config from cache!");
        // This read and saveConfigToCache use the same preference file and key, so they round-trip
        // the output of Config.toJSON.
        final SharedPreferences prefs = context.getSharedPreferences(ZUQ_CONFIG_KEY, Context.MODE_PRIVATE);
        String cachedString = prefs.getString(ZUQ_CONFIG_JSON_KEY, null);

        if (cachedString == null || cachedString.length() == 0)
            return;
        try {
            JSONObject json = new JSONObject(cachedString);
            config = new Config();
            config.parseConfig(json, testClasses);
        } catch (Exception e) {
            // A cache that fails to parse leaves no config rather than a half-filled one.
            config = null;
            Log.e(e);
        }
    }

    public void saveConfigToCache() {

        Log.v("Save config " + config + " to cache!");

        if (config == null)
            return;

        try {
            JSONObject json = config.toJSON();
            String jsonData = json.toString();
            Log.v("config: " + jsonData);
            SharedPreferences prefs = context.getSharedPreferences(ZUQ_CONFIG_KEY,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString(ZUQ_CONFIG_JSON_KEY, jsonData);
            // commit writes synchronously on the calling thread.
            prefsEditor.commit();
        } catch (Exception e) {
            Log.e(e);
        }

    }

    public void removeTest(Test test) {
        if (config == null)
            return;
        // The list is copied and swapped rather than edited in place, so code still holding the
        // old list sees no change; remove drops only the first element equal to test.
        List<Test> tests = new ArrayList<Test>(config.tests);
        tests.remove(test);
        config.tests = tests;
    }

    protected void notifyListenerSuccess(final Config config) {

        if (configListener == null)
            return;

        configListener.onSuccessLoadConfig(config);
    }

    protected void notifyListenerFailure(int error) {

        if (configListener == null)
            return;

        configListener.onFailLoadConfig(error);
    }
}

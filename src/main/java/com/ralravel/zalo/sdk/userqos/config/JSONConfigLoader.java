/*
 * Applies a config JSON object handed in at construction, synchronously on the calling thread,
 * with the same error codes as the network loader.
 */
package com.ralravel.zalo.sdk.userqos.config;

import android.content.Context;

import com.ralravel.zalo.sdk.userqos.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tai config truc tiep tu JSON RAW data
 */
public class JSONConfigLoader extends ConfigLoader {

    private JSONObject json;
    public JSONConfigLoader(final Context context, final String appId, final JSONObject json) {
        super(context, appId);
        this.json = json;
    }

    @Override
    public void loadConfig() {

        try {
            // Without JSON, the cached config is reported if it is still valid; otherwise failure
            // -60001 is reported.
            if (json == null) {
                if (isConfigValid())
                    notifyListenerSuccess(config);
                else
                    notifyListenerFailure(-60001);
                return;
            }

            int errorCode = json.getInt("errorCode");

            if (errorCode < 0) {
                throw new JSONException("Server return error: " + errorCode);
            }

            if (config == null) {
                config = new Config();
            }
            // Parsing, caching and notifying follow the same order as a server reply: config is
            // saved before the listener hears of it.
            config.parseConfig(json, testClasses);
            saveConfigToCache();
            notifyListenerSuccess(config);

        } catch (JSONException e) {
            Log.e(e);
            notifyListenerFailure(-60001);
        } catch (Exception e) {
            Log.e(e);
            notifyListenerFailure(-60000);
        }

    }
}

package com.quadeno.dict.util;

import android.util.Log;

import com.quadeno.dict.core.AppConstants;
import com.quadeno.dict.helper.DictUtil;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches a JSON object over HTTP.
 */
public class JSONParser {
    private static final int TIMEOUT = 15 * 1000;

    /**
     * GETs url (through the server setting) and parses the answer as a JSON object.
     *
     * @return the object, or null when the request or the parsing fails
     */
    public JSONObject getJSONFromUrl(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(AppConstants.serverUrl(url)).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return new JSONObject(DictUtil.getStringFromInputStream(connection.getInputStream()));
        } catch (Exception e) {
            Log.e("JSONParser", "getJSONFromUrl " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

/*
 * An HTTP content test item: the constructor reads url, method and the end-test status codes from
 * a config item, and toJSON writes them back with cmd 2 so the cached config reads the same values
 * again.
 */
package com.ralravel.zalo.sdk.userqos.test;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * cmd 2: fetches url and reports its content (HttpContentTestRunner).
 */
public class HttpContentTest extends Test {
    public static int getCMD() {
        return 2;
    }

    public String url;
    public String method;
    public int[] endTestStatusCode;

    public HttpContentTest(JSONObject json) {
        super(json);
        url = json.optString("url");
        method = json.optString("method", "get");
        // A missing array becomes an empty int array, not null, so toJSONArray has an array to
        // loop over.
        endTestStatusCode = toIntArray(json.optJSONArray("endTestStatusCode"));
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = super.toJSON();
        json.put("cmd", getCMD());
        json.put("url", url);
        json.put("method", method);
        json.put("endTestStatusCode", toJSONArray(endTestStatusCode));
        return json;
    }
}

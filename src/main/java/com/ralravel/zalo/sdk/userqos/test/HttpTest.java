/*
 * An HTTP test item: the constructor reads url, method, the expected status and content length and
 * the end-test status codes from a config item, and toJSON writes the same keys back with cmd 1.
 */
package com.ralravel.zalo.sdk.userqos.test;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * cmd 1: requests url and checks the final status and content length (HttpTestRunner).
 */
public class HttpTest extends Test {
    public static int getCMD() {
        return 1;
    }

    public String url;
    public String method;
    public int expectedStatusCode;
    public int expectedContentLength;
    public int[] endTestStatusCode;

    public HttpTest(JSONObject json) {
        super(json);
        url = json.optString("url");
        method = json.optString("method", "get");
        // optInt gives 0 for a missing or non-numeric value, so an absent expectation is held and
        // written back as 0.
        expectedStatusCode = json.optInt("expectedStatusCode");
        expectedContentLength = json.optInt("expectedContentLength");
        // No endTestStatusCode array gives an empty one.
        endTestStatusCode = toIntArray(json.optJSONArray("endTestStatusCode"));
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = super.toJSON();
        json.put("cmd", getCMD());
        json.put("url", url);
        json.put("method", method);
        json.put("expectedStatusCode", expectedStatusCode);
        json.put("expectedContentLength", expectedContentLength);
        json.put("endTestStatusCode", toJSONArray(endTestStatusCode));
        return json;
    }
}

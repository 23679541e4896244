/*
 * A DNS lookup test item, read from a config item and written back to JSON with cmd 5 and its
 * host.
 */
package com.ralravel.zalo.sdk.userqos.test;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * cmd 5: resolves host (DNSLokkupTestRunner).
 */
public class DNSLookupTest extends Test {
    public static int getCMD() {
        return 5;
    }

    public String host;

    public DNSLookupTest(JSONObject json) {
        super(json);
        // A missing host key gives an empty string, not null.
        host = json.optString("host");
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = super.toJSON();
        json.put("cmd", getCMD());
        json.put("host", host);
        return json;
    }
}

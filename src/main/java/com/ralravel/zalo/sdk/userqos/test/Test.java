package com.ralravel.zalo.sdk.userqos.test;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item of the config's "data". Each subclass has a public (JSONObject) constructor, which
 * Config calls by reflection, and its own public static getCMD(), which Config matches against
 * the item's "cmd". toJSON writes "clazz" too, so the cached config finds the class by name.
 */
public abstract class Test {
    public static int getCMD() {
        throw new UnsupportedOperationException("Subclass of Test must implement method public static int getCMD()");
    }

    /** As the server sent it (number or string), so results carry the same value back. */
    public Object id;
    public int loop;
    public long endDate;

    public Test(JSONObject json) {
        id = json.opt("id");
        loop = json.optInt("loop", 1);
        endDate = json.optLong("endDate", 0);
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("clazz", getClass().getName());
        json.put("id", id);
        json.put("loop", loop);
        json.put("endDate", endDate);
        return json;
    }

    protected static int[] toIntArray(JSONArray arr) {
        int[] values = new int[arr == null ? 0 : arr.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = arr.optInt(i);
        }
        return values;
    }

    protected static JSONArray toJSONArray(int[] values) {
        JSONArray arr = new JSONArray();
        for (int v : values) {
            arr.put(v);
        }
        return arr;
    }
}

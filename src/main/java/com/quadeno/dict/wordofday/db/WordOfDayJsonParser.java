/*
 * Turns the downloaded JSON text into a version number and a list of WordOfDay entries, one per
 * element of the data array. It returns null for empty input, an empty data array, or any JSON
 * error, including a missing version.
 */
package com.quadeno.dict.wordofday.db;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WordOfDayJsonParser {
    private static final String KEY_JSON_VERSION = "version";
    private static final String KEY_JSON_DATA = "data";

    public static class WordOfDayJsonParseResult {
        public int version;
        public List<WordOfDay> data;

        public WordOfDayJsonParseResult(int version, List<WordOfDay> data) {
            this.version = version;
            this.data = data;
        }
    }

    public static WordOfDayJsonParseResult parse(final String input) {
        List<WordOfDay> result = new ArrayList<>();

        if (TextUtils.isEmpty(input)) {
            return null;
        }

        int version;
        try {
            JSONObject root = new JSONObject(input);
            JSONArray datas = root.getJSONArray(KEY_JSON_DATA);
            int numItem = datas.length();
            if (numItem < 1) {
                return null;
            }

            // An element without content still yields an entry, with its fields left unset.
            for (int index = 0; index < numItem; index++) {
                JSONObject word = datas.getJSONObject(index);
                WordOfDay wp = new WordOfDay(word);
                result.add(wp);
            }
            // The version is read after the loop, so a missing version discards all the parsed
            // words.
            version = root.getInt(KEY_JSON_VERSION);
        } catch (JSONException e) {
            return null;
        }

        return new WordOfDayJsonParseResult(version, result);
    }
}

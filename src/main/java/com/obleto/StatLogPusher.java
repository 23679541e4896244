/*
 * Collects every stored stat entry, turns each into a JSON object tagged with two device ids, and
 * posts them all in one request to sBaseUrl. WorkerService calls shouldRun, then run, and calls
 * onDone only when run returns true. Entries are deleted only after the post returns without
 * throwing.
 */
package com.obleto;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends every logged stat to sBaseUrl, one record each. It runs only on Wi-Fi and at most once per
 * twelve hours.
 */
class StatLogPusher extends ConditionalWorker.TimeConditionalWorker {
    private static final String TIME = "time";
    private static final String VERSION_CODE = "version_code";
    private static final String VERSION_NAME = "version_name";
    private static final String UID = "uid";
    private static final String ACTION = "action_code";
    private static final String ACTION_RESULT = "action_result";
    private static final String DEVICE_ZID = "zid";

    static String sBaseUrl;

    /**
     * Throws when sBaseUrl is null or empty; run never calls this, so setup code must call it
     * before pushes start.
     */
    public static void assertSetup() {
        if (TextUtils.isEmpty(sBaseUrl)) {
            throw new IllegalStateException("Must set the endpoint url!");
        }
    }

    /**
     * Copies five fields of the entry; the entry's id is not sent, and run adds the two device ids
     * to each record.
     */
    private static JSONObject genJson(StatLog log) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put(VERSION_NAME, log.versionName);
        jsonObject.put(VERSION_CODE, log.versionCode);
        jsonObject.put(ACTION, log.action);
        jsonObject.put(TIME, log.time);
        jsonObject.put(ACTION_RESULT, log.actionResult);
        return jsonObject;
    }

    @Override
    public boolean shouldRun(Context context) {
        // Both checks must pass: the inherited time check and a Wi-Fi connection.
        return super.shouldRun(context) && NetworkUtils.isWifiConnected(context);
    }

    @Override
    public boolean run(Context context) {
        final LogDb db = LogDb.getInstance(context);

        final List<StatLog> statLogList = db.queryAllStatLog();
        if (statLogList.isEmpty()) {
            // An empty table counts as success, so runWorkers still calls onDone.
            return true;
        }
        // Entries come back in ascending time order: everything up to the last one is sent.
        final long endCriteria = statLogList.get(statLogList.size() - 1).time;

        // Both ids are read once and put into every record.
        final String deviceId = WorkerService.getDeviceID(context);
        final String deviceZid = LoggerUtils.getZaloSDKID();
        final JSONArray jsonArray = new JSONArray();
        try {
            for (StatLog log : statLogList) {
                final JSONObject jsonObject = genJson(log);
                jsonObject.put(UID, deviceId);
                jsonObject.put(DEVICE_ZID, deviceZid);
                jsonArray.put(jsonObject);
            }
        } catch (JSONException e) {
            // One bad entry stops the whole push: nothing is sent or deleted, and returning false
            // means onDone is not called.
            return false;
        }

        final List<NameValuePair> params = new ArrayList<>(1);
        // The whole array goes as one string in the single form field "data".
        params.add(new BasicNameValuePair("data", jsonArray.toString()));
        try {
            // If the post throws, nothing is deleted and the same stats are sent again next time.
            RESTUtility.post(sBaseUrl, params, null, 30000);
            db.deleteStatLogOlder(endCriteria);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected long getFrequency() {
        return TWELVE_HOURS_IN_MILISEC;
    }

    @Override
    protected String getLastRunPrefKey() {
        return "LAST_TIME_PUSH_STAT_LOG";
    }

}

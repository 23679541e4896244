/*
 * Uploads queued action logs to a server once the time-based schedule allows it and Wi-Fi is
 * connected. run reads all action logs oldest first and turns each consecutive pair into one JSON
 * record with both device identifiers added. It posts the whole array as a single form field to
 * sBaseUrl, and only after that post returns does it delete the uploaded rows. The newest log is
 * kept so it can start the next pair. sBaseUrl is shared static state that ActionLogger sets.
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

class ActionLogPusher extends ConditionalWorker.TimeConditionalWorker {
    private static final String TIME = "time";
    private static final String VERSION_CODE = "version_code";
    private static final String VERSION_NAME = "version_name";
    private static final String UID = "uid";
    private static final String ACTION_SRC = "action_code_src";
    private static final String ACTION_DST = "action_code_dst";
    private static final String ACTION_RESULT = "action_result";
    private static final String DEVICE_ZID = "zid";

    static String sBaseUrl;

    /**
     * ActionLogger.log calls this before every insert, so logging fails fast when no endpoint was
     * set.
     */
    public static void assertSetup() {
        if (TextUtils.isEmpty(sBaseUrl)) {
            throw new IllegalStateException("Must set the endpoint url!");
        }
    }

    /**
     * Version, time and result come from the start log; only the destination action is taken from
     * the following log.
     */
    private static JSONObject genJson(ActionLog startLog, ActionLog endLog) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put(VERSION_NAME, startLog.versionName);
        jsonObject.put(VERSION_CODE, startLog.versionCode);
        jsonObject.put(ACTION_SRC, startLog.action);
        jsonObject.put(ACTION_DST, endLog.action);
        jsonObject.put(TIME, startLog.time);
        jsonObject.put(ACTION_RESULT, startLog.actionResult);
        return jsonObject;
    }

    @Override
    public boolean shouldRun(Context context) {
        // Both conditions must hold: enough time since the last recorded run, and a Wi-Fi
        // connection.
        return super.shouldRun(context) && NetworkUtils.isWifiConnected(context);
    }

    @Override
    public boolean run(Context context) {
        final LogDb db = LogDb.getInstance(context);

        //query action log
        final List<ActionLog> statLogList = db.queryAllActionLog();
        // Fewer than two logs cannot form a pair, so this counts as success with nothing sent or
        // deleted.
        if (statLogList.size() < 2) {
            return true;
        }
        // because we will request for 2 action at a time, ignore the last one
        final long endCriteria = statLogList.get(statLogList.size() - 2).time;

        //format them into json array
        final String deviceId = WorkerService.getDeviceID(context);
        final String deviceZid = LoggerUtils.getZaloSDKID();
        final JSONArray jsonArray = new JSONArray();
        try {
            // The loop stops one short of the end, so every log except the last is a source.
            // Example: logs at times 100, 200 and 300 give pairs 100→200 and 200→300. The cutoff
            // is 200, so deletion leaves only the log at 300.
            for (int ii = 0; ii < statLogList.size() - 1; ++ii) {
                final JSONObject jsonObject = genJson(statLogList.get(ii), statLogList.get(ii + 1));
                jsonObject.put(UID, deviceId);
                jsonObject.put(DEVICE_ZID, deviceZid);
                jsonArray.put(jsonObject);
            }
        } catch (JSONException e) {
            // A JSON failure abandons the whole batch and leaves the table unchanged.
            return false;
        }

        //Push data to server
        final List<NameValuePair> params = new ArrayList<>(1);
        // The entire array is serialized into one parameter named data.
        params.add(new BasicNameValuePair("data", jsonArray.toString()));
        try {
            // Deletion comes after the post, so rows are removed only when post returns without
            // throwing. Any exception keeps them for the next run and reports failure.
            RESTUtility.post(sBaseUrl, params, null, 30000);
            // flush data locally
            db.deleteActionLogOlder(endCriteria);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected long getFrequency() {
        // Minimum gap between runs, checked by the base class against the stored last-run time.
        return SIX_HOURS_IN_MILISEC;
    }

    @Override
    protected String getLastRunPrefKey() {
        // Preference key for this worker's last-run time; it must differ from other workers' keys
        // or their schedules would overwrite each other.
        return "LAST_TIME_PUSH_ACTION_LOG";
    }

}

/*
 * Posts one batch of log maps to the tracking URL off the main thread and reports the outcome back
 * on the main thread. doInBackground wraps the list as {"data": [...]}, adds device and app
 * details as query parameters and sends a gzip-flagged JSON body. onPostExecute then hands the
 * same list instance to the listener.
 */
package com.ralravel.zalo.sdk.userqos.log;

import android.content.Context;
import android.os.AsyncTask;

import com.ralravel.zalo.sdk.userqos.TestManager;
import com.ralravel.zalo.sdk.userqos.util.HttpClientRequest;
import com.ralravel.zalo.sdk.userqos.util.Log;
import com.ralravel.zalo.sdk.userqos.util.QOSUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class SubmitLogAsyncTask extends AsyncTask<Void, Void, Boolean> {

	private final Context mContext;
	private final String mTrackingUrl;
	private final String mAppId;
	private final Map<String, Object> mSubmitParams;
	private final ArrayList<Map<String, Object>> mLogs;
	private final SubmitLogListener mListener;

	public SubmitLogAsyncTask(final Context context, final String trackingUrl, final String appId,
			final Map<String, Object> submitParams, final ArrayList<Map<String, Object>> logs, final SubmitLogListener listener) {
		mContext = context;
		mSubmitParams = submitParams;
		mAppId = appId;
		mLogs = logs;
		mListener = listener;
		mTrackingUrl = trackingUrl;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			Map<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("data", mLogs);

			JSONObject obj = QOSUtils.toJSONObject(dataMap);
			String json = obj.toString();
			String pl = QOSUtils.getPlatform();
			String deviceId = TestManager.shareInstance().getDeviceId();
			String deviceModel = QOSUtils.getDeviceModel();
			String connectionType = QOSUtils.getConnectionType(mContext);
			String mno = QOSUtils.getMobileNetworkCode(mContext);
			String osv = QOSUtils.getOSVersion();

			HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.POST, mTrackingUrl);
			request.gzip = true;
			request.addQueryParams("appId", mAppId);
			request.addQueryParams("dId", deviceId);
			request.addQueryParams("pl", pl);
			request.addQueryParams("mod", deviceModel);
			request.addQueryParams("conn", connectionType);
			request.addQueryParams("mno", mno);
			request.addQueryParams("osv", osv);
			request.addQueryParams("sdkv", "1.0.0907");
			request.addHeader("Content-Type", "application/json; charset=UTF-8");

			// The extra parameters map must be non-null here; a null map throws, and the catch
			// turns that into a false result.
			for (String key : mSubmitParams.keySet()) {
				request.addQueryParams(key, String.valueOf(mSubmitParams.get(key)));
			}

			request.setBody(json);

			// The response text is only logged; any reply that does not throw counts as success.
			String result = request.getText();
			Log.i("SimpleServerLogWritter.java" + " === submit log result: " + result);

		} catch (final Exception e) {
			Log.e(e);
			// Any failure while collecting details, building or sending the request yields false,
			// which the listener sees as an unsent batch.
			return false;
		}

		return true;
	}

	@Override
	protected void onPostExecute(Boolean isSuccess) {
		super.onPostExecute(isSuccess);
		if (mListener != null) {
			// The original mLogs instance is passed back, so a batching writer can remove exactly
			// the entries it submitted.
			mListener.onComplete(isSuccess, mLogs);
		}
	}

	/**
	 * Implemented by SimpleServerLogWritter; onComplete is called on the main thread after each
	 * request.
	 */
	interface SubmitLogListener {
		void onComplete(boolean isSuccess, ArrayList<Map<String, Object>> logs);
	}
}

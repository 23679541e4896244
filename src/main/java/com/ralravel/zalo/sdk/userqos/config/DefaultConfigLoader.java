/*
 * Loads config on a background thread, reusing the cached copy while isConfigValid holds and
 * otherwise fetching it with a GET request carrying device details. A successful reply is parsed
 * into config, saved to cache and reported. Listener callbacks from either path are posted to the
 * main looper, so listeners run on the main thread. removeTest also persists the shortened list.
 */
package com.ralravel.zalo.sdk.userqos.config;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralravel.zalo.sdk.userqos.TestManager;
import com.ralravel.zalo.sdk.userqos.test.Test;
import com.ralravel.zalo.sdk.userqos.util.HttpClientRequest;
import com.ralravel.zalo.sdk.userqos.util.Log;
import com.ralravel.zalo.sdk.userqos.util.QOSUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultConfigLoader extends ConfigLoader {

	public DefaultConfigLoader(final Context context, final String appId) {
		super(context, appId);
	}

	Thread mThread;

	@Override
	public void loadConfig() {

		// An earlier load that is still running is interrupted before its thread reference is
		// replaced.
		if (mThread != null && mThread.isAlive()) {
			mThread.interrupt();
		}

		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (isConfigValid()) {

					Log.i("Config in cache still valid, use it");

					notifyListenerSuccess(config);
					return;
				}
				loadFromServer();

			}
		});
		mThread.start();
	}

	public void loadFromServer() {

		Log.i("Load config from server");

		try {
			String pl = QOSUtils.getPlatform();
			String deviceId = TestManager.shareInstance().getDeviceId();
			String deviceModel = QOSUtils.getDeviceModel();
			String connectionType = QOSUtils.getConnectionType(context);
			String mno = QOSUtils.getMobileNetworkCode(context);
			String osv = QOSUtils.getOSVersion();

			HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.GET,
					"http://qos-config.example/qos/get-list");

			request.addQueryParams("appId", appId);
			request.addQueryParams("pl", pl);
			request.addQueryParams("dId", deviceId);
			request.addQueryParams("mod", deviceModel);
			request.addQueryParams("conn", connectionType);
			request.addQueryParams("mno", mno);
			request.addQueryParams("osv", osv);
			request.addQueryParams("sdv", "1.0.0907");

			// The checksum of the config held now is sent along; a reply with ismodify false then
			// leaves the existing tests untouched in parseConfig.
			if (config != null && config.checksum != null) {
				request.addQueryParams("checksum", config.checksum);
			}

			// Caller-supplied params are added after the fixed ones, each value turned into text
			// with String.valueOf.
			if (this.params != null) {
				for (String key : this.params.keySet()) {
					request.addQueryParams(key, String.valueOf(this.params.get(key)));
				}
			}
			Log.i("Load config from server cc: " + "1111111");
			JSONObject json = request.getJSON();
			if (json != null) {
				Log.i("Load config from server cc: " + json.toString());
			} else {
				Log.i("Load config from server null data: ");
			}

			// A null reply fails here with a NullPointerException, reported as -60000; a missing
			// or negative errorCode goes through JSONException and is reported as -60001.
			int errorCode = json.getInt("errorCode");

			if (errorCode < 0) {
				throw new JSONException("Server return error: " + errorCode);
			}

			// An existing config is reused so that fields kept by parseConfig survive a reply that
			// carries no changes.
			if (config == null) {
				config = new Config();
			}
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

	@Override
	public void removeTest(Test test) {
		super.removeTest(test);
		saveConfigToCache();
	}

	@Override
	protected void notifyListenerSuccess(final Config config) {
		// Posting to the main looper makes the callback asynchronous even when the caller is
		// already on the main thread.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				DefaultConfigLoader.super.notifyListenerSuccess(config);
			}
		});
	}

	@Override
	protected void notifyListenerFailure(int code) {
		Handler handler = new Handler(Looper.getMainLooper());
		final int errorCode = code;
		handler.post(new Runnable() {
			@Override
			public void run() {
				DefaultConfigLoader.super.notifyListenerFailure(errorCode);
			}
		});
	}

}

/*
 * Turns a config JSON object into a list of Test instances plus expiry, checksum, tracking link
 * and command codes, and writes the same state back as JSON. parseConfig resolves each data item
 * to a Test subclass, either by the class name in clazz or by matching cmd against getCMD() of the
 * supplied classes, then builds it through its JSONObject constructor. toJSON emits the fields
 * parseConfig reads, always with ismodify true, so a cached copy rebuilds its tests when parsed
 * again.
 */
package com.ralravel.zalo.sdk.userqos.config;

import com.ralravel.zalo.sdk.userqos.test.Test;
import com.ralravel.zalo.sdk.userqos.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config {
	public List<Test> tests = new ArrayList<Test>();
	public String checksum;
	/**
	 * Absolute expiry time in milliseconds since the epoch, compared against
	 * System.currentTimeMillis().
	 */
	public long expireDate;
	public String trackingUrl;
	public int[] appCMDs;

	public void parseConfig(JSONObject json, List<Class<? extends Test>> testClasses) throws JSONException {

		// checksum is the only required key: getString throws JSONException when it is missing,
		// before any field of this object has changed.
		String checksum = json.getString("checksum");
		boolean newVersion = json.optBoolean("ismodify", false);
		long expiredTime = json.optLong("expiredTime", 0);
		this.expireDate = json.optLong("expireDate", 0);
		String trackingUrl = json.optString("trackingLink");
		JSONArray dataArr = json.optJSONArray("data");
		JSONArray cmdArr = json.optJSONArray("app_cmds");
		// When ismodify is false, the tests and appCMDs from the previous parse are kept; expiry,
		// tracking link and checksum are still replaced below.
		if (newVersion) {

			List<Test> testsTmp = new ArrayList<Test>();
			if (dataArr != null) {
				for (int i = 0; i < dataArr.length(); i++) {
					JSONObject item = dataArr.getJSONObject(i);
					int cmd = item.optInt("cmd", 0);
					String clazzName = item.optString("clazz", null);
					Class<?> clazz = null;
					if (clazzName != null && clazzName.length() > 0) {
						try {
							// Passing false loads the class without running its static
							// initializer; names that fail to load or are not Test subtypes leave
							// clazz null.
							Class<?> named = Class.forName(clazzName, false, Config.class.getClassLoader());
							if (Test.class.isAssignableFrom(named)) {
								clazz = named;
							}
						} catch (Exception e) {
							Log.e(e);
						}
					} else {
						// Find the test class whose static getCMD() matches the cmd
						for (Class<? extends Test> testClass : testClasses) {
							try {
								// The first class whose getCMD() returns cmd wins; a class without
								// a public getCMD() callable with a null target throws here, is
								// logged and skipped.
								Method getCMD = testClass.getMethod("getCMD");
								getCMD.setAccessible(true);
								int tmp = (Integer) getCMD.invoke(null, (Object[]) null);
								if (tmp == cmd) {
									clazz = testClass;
									break;
								}
							} catch (Exception e) {
								Log.e(e);
							}
						}
					}
					if (clazz == null) {
						Log.w("Could not found test class with cmd " + cmd);
					} else {
						try {
							// Each Test needs a public constructor taking the item JSONObject; a
							// failing constructor only drops that item.
							Test obj = (Test) clazz.getConstructor(JSONObject.class).newInstance(item);
							testsTmp.add(obj);
						} catch (Exception e) {
							Log.e(e);
						}
					}
				}
			}
			// tests is replaced as a whole, so an empty or missing data array clears the list.
			this.tests = testsTmp;
			if (cmdArr != null) {
				appCMDs = new int[cmdArr.length()];
				for (int i = 0; i < cmdArr.length(); i++) {
					// optInt yields 0 for entries that are not numbers.
					appCMDs[i] = cmdArr.optInt(i);
				}
			}
		}
		// A positive expireDate is kept as is; otherwise expiredTime is a duration from now, e.g.
		// expiredTime 3600000 gives an expiry one hour ahead, and 0 gives an expiry of now.
		if (this.expireDate <= 0) {
			this.expireDate = System.currentTimeMillis() + expiredTime;
		}

		this.trackingUrl = trackingUrl;
		this.checksum = checksum;
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("checksum", this.checksum);
		json.put("ismodify", true);
		// The absolute expireDate is stored instead of expiredTime, so reloading from cache keeps
		// the original deadline.
		json.put("expireDate", this.expireDate);
		json.put("trackingLink", this.trackingUrl);
		JSONArray arr = new JSONArray();
		if (this.tests != null) {
			for (Test o : this.tests) {
				JSONObject obj = o.toJSON();
				arr.put(obj);
			}
		}
		json.put("data", arr);

		JSONArray appCMDsJSON = new JSONArray();
		if (this.appCMDs != null) {
			for (int i : this.appCMDs) {
				appCMDsJSON.put(i);
			}
		}
		json.put("app_cmds", appCMDsJSON);
		return json;
	}
}

/*
 * Reads device facts from Build and system services. These are the maker, the model and a display
 * name built from them, the OS release and SDK-level checks, the screen size in pixels and the
 * telephony device id. It can also briefly wake the screen.
 */
package com.quadeno.dict.util;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import java.util.Locale;

public class DeviceUtils {

	public static void wakeScreenOn(Context context) {
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);

		// The wake lock is taken only when the screen is not interactive. ACQUIRE_CAUSES_WAKEUP
		// turns the screen on, and ON_AFTER_RELEASE keeps it lit a little longer after the
		// immediate release.
		if (!pm.isInteractive()) {

			PowerManager.WakeLock wl = pm
					.newWakeLock(
							PowerManager.FULL_WAKE_LOCK
									| PowerManager.ACQUIRE_CAUSES_WAKEUP
									| PowerManager.ON_AFTER_RELEASE,
							"FULL WAKE LOCK");
			wl.acquire();
			wl.release();
		}

	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	@SuppressWarnings("deprecation")
	public static int[] getDisplaySize(final Context context) {
		int[] size = new int[2];

		final WindowManager w = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		final Display d = w.getDefaultDisplay();

		// Uses the deprecated Display getters; index 0 holds the width and index 1 the height.
		size[0] = d.getWidth();
		size[1] = d.getHeight();

		return size;
	}

	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// A model name that already contains the manufacturer, ignoring case, is returned alone so
		// the maker is not repeated.
		if (model.toLowerCase(Locale.US).contains(
				manufacturer.toLowerCase(Locale.US))) {
			return model;
		} else {
			return manufacturer + " " + model;
		}
	}

	public static String getDeviceIMEI(Context context) {
		TelephonyManager mTelephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String id = mTelephonyMgr.getDeviceId();
		return id;
	}

	public static boolean hasJellybean() {
		return getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean hasJellyBeanMR1() {
		return getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	public static boolean hasJellyBeanMR2() {
		return getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static boolean hasKitKat() {
		return getSdkVersion() >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean hasICS() {
		return getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
}

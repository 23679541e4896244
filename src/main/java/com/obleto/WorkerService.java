package com.obleto;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * Runs the log pushers each time JobScheduler starts it (see WorkerServiceScheduler). Each worker
 * checks for itself whether its turn has come.
 */
public class WorkerService extends JobService {
    private static final String KEY_TYPE_ID = "WORKER_DEVICE_ID_TYPE";
    private static final String KEY_DEVICE_ID = "WORKER_DEVICE_ID";
    private static final String TYPE_MAC = "mac";
    /**
     * What Android 6 and later report in place of the Wi-Fi MAC address.
     */
    private static final String HIDDEN_MAC = "02:00:00:00:00:00";

    private static final ConditionalWorker[] sWorkers = {
            new ActionLogPusher(),
            new StatLogPusher()
    };

    /**
     * Sets which id getDeviceID sends: "mac" is the Wi-Fi MAC address.
     */
    public static void setTypeID(Context context, String type) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .edit().putString(KEY_TYPE_ID, type).apply();
    }

    /**
     * The id of this device, kept once found. Where the type's id cannot be read (the MAC address
     * is hidden from apps since Android 6), a random id stands in for it.
     */
    public static synchronized String getDeviceID(Context context) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            if (TYPE_MAC.equals(prefs.getString(KEY_TYPE_ID, TYPE_MAC))) {
                final WifiManager wifi = (WifiManager) context.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                id = wifi == null ? null : wifi.getConnectionInfo().getMacAddress();
            }
            if (id == null || HIDDEN_MAC.equals(id)) {
                id = UUID.randomUUID().toString();
            }
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    static void runWorkers(Context context) {
        for (ConditionalWorker worker : sWorkers) {
            if (worker.shouldRun(context) && worker.run(context)) {
                worker.onDone(context);
            }
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        final Context context = getApplicationContext();
        // The pushers use the network, so they run off the main thread.
        new Thread(() -> {
            runWorkers(context);
            jobFinished(params, false);
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}

package com.obleto;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

public class WorkerServiceScheduler {
    private static final int JOB_ID = 0x0b1e70;

    /**
     * Has JobScheduler start WorkerService about once an hour while an unmetered network is up.
     * A job that is already scheduled is kept, since scheduling it again would restart its period.
     */
    public static void doScheduledJob(Context context) {
        final JobScheduler scheduler = (JobScheduler) context
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getId() == JOB_ID) {
                return;
            }
        }
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, WorkerService.class))
                .setPeriodic(AlarmManager.INTERVAL_HOUR)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                .build());
    }
}

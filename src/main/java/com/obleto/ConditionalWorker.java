/*
 * Describes a worker a caller can poll. shouldRun decides whether to run, run does the work and
 * reports success, and onDone records completion. TimeConditionalWorker stores the last completion
 * time in default shared preferences under a key chosen by the subclass. It allows a run once
 * getFrequency milliseconds have passed.
 */
package com.obleto;

import android.content.Context;
import android.preference.PreferenceManager;

interface ConditionalWorker {
    boolean shouldRun(Context context);

    boolean run(Context context);

    void onDone(Context context);

    abstract class TimeConditionalWorker implements ConditionalWorker {
        protected static final long SIX_HOURS_IN_MILISEC = 1000 * 60 * 60 * 6;
        protected static final long TWELVE_HOURS_IN_MILISEC = 1000 * 60 * 60 * 12;

        public long getLastTimeRun(Context context) {
            return PreferenceManager
                    .getDefaultSharedPreferences(context.getApplicationContext())
                    .getLong(getLastRunPrefKey(), 0);
        }

        protected abstract long getFrequency();

        protected abstract String getLastRunPrefKey();

        @Override
        public boolean shouldRun(Context context) {
            // With no stored time the default of 0 makes the gap huge, so the first check passes.
            return System.currentTimeMillis() - getLastTimeRun(context) >= getFrequency();
        }

        @Override
        public void onDone(Context context) {
            // commit writes synchronously, so the new time is stored before onDone returns.
            PreferenceManager
                    .getDefaultSharedPreferences(context.getApplicationContext())
                    .edit()
                    .putLong(getLastRunPrefKey(), System.currentTimeMillis())
                    .commit();
        }
    }
}

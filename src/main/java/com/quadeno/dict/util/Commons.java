package com.quadeno.dict.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.io.Closeable;

/**
 * Helpers for closing streams and showing times.
 */
public class Commons {

    /**
     * Closes c, if not null, ignoring any error.
     */
    public static void tryClose(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception e) {
            // nothing to do
        }
    }

    /**
     * How long ago time was, in the context's language, e.g. "5 minutes ago" or "2 days ago, 10:15".
     */
    public static String formatTimeSince(Context context, long time) {
        return DateUtils.getRelativeDateTimeString(context, time, DateUtils.MINUTE_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS, 0).toString();
    }
}

package com.quadeno.dict.wordofday;

import java.util.Calendar;

public class WordOfDayUtils {

    /**
     * The number of calendar days from the day of time to today, in the default time zone: 0 for
     * a time today, 1 for yesterday.
     */
    public static int getDayDistance(long time) {
        long today = startOfDay(System.currentTimeMillis());
        // Rounded, as a day across a daylight-saving change is an hour shorter or longer.
        return (int) Math.round((today - startOfDay(time)) / (double) (24 * 60 * 60 * 1000L));
    }

    private static long startOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}

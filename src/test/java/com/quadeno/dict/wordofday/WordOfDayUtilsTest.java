package com.quadeno.dict.wordofday;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class WordOfDayUtilsTest {

    /** A new word of the day is due once the last one is from an earlier calendar day. */
    @Test public void dayDistanceCountsCalendarDaysAcrossMidnight() {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long today = midnight.getTimeInMillis();

        assertEquals(0, WordOfDayUtils.getDayDistance(System.currentTimeMillis()));
        assertEquals(0, WordOfDayUtils.getDayDistance(today));
        assertEquals(1, WordOfDayUtils.getDayDistance(today - 1));
        midnight.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(2, WordOfDayUtils.getDayDistance(midnight.getTimeInMillis() - 1));
    }
}

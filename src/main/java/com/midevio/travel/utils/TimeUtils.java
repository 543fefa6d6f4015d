package com.midevio.travel.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Dates for cache keys.
 */
public class TimeUtils {

    /** Today at 00:00:00.000 local time: the same Date all day long. */
    public static Date getDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}

/*
 * Date arithmetic helper.
 */
package com.jalrero.cloud.barscryptor.client.utils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateUtils {

    /**
     * Whole days from the first date to the second (negative when the second is earlier).
     */
    public static long getDifferenceDays(Date from, Date to) {
        // toDays truncates toward zero: 36 hours gives 1 and minus 36 hours gives -1. Null dates
        // throw NullPointerException.
        return TimeUnit.MILLISECONDS.toDays(to.getTime() - from.getTime());
    }
}

/*
 * Formats a date as year-month-day text.
 */
package com.evnorex.cloud.core.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /**
     * 格式化为 yyyy-MM-dd
     */
    public static String shortDate(Date date) {
        // A new formatter is made on each call, because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

}

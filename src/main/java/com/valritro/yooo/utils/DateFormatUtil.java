/*
 * Formats epoch milliseconds in the device's default time zone. A fresh SimpleDateFormat per call
 * means no formatter is shared between threads.
 */
package com.valritro.yooo.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtil {

    public static String defaultTime2DateStr(long time) {
        return time2DateStr("yyyy-MM-dd HH:mm", time);
    }

    public static String time2DateStr(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
    }
}

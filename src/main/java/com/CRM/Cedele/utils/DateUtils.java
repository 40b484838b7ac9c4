/*
 * Formats dates with a new SimpleDateFormat on each call, using either a default pattern or one
 * supplied by the caller.
 */
package com.CRM.Cedele.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /**
     * The default pattern has no zone field, so the output is local time in the JVM's default
     * zone.
     */
    public static String DEFAULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    public static String getFormattedDateString(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat(DEFAULT_DATE_FORMAT );
        return formatter.format(date);
    }

    public static String getFormattedDateString(Date date, String dateFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        return formatter.format(date);
    }

}

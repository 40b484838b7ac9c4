/*
 * Returns the current moment as a Date, read from a Calendar built for the default time zone and
 * locale.
 */
package com.peldetia.android.cafe.updateApp.util;

import java.util.Calendar;
import java.util.Date;

public class DateTimeUtils {
    public static final String TAG = "DateTimeUtils";

    public static Date getCurrentDate(){
        Calendar calendar = Calendar.getInstance();
        Date today = calendar.getTime();
        return today;
    }
}

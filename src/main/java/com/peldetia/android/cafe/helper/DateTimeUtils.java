package com.peldetia.android.cafe.helper;

import java.util.Calendar;
import java.util.Date;

/**
 * Contains constant values and static methods to manage DateTime.
 */
public class DateTimeUtils {

	/**
	 * Tag for log messages.
	 */
	public static final String TAG = "DateTimeUtils";

	/**
	 * Computed in int arithmetic. 86,400,000 still fits in an int, so it does not overflow before
	 * widening to long.
	 */
	public static final long ONE_DAY_IN_MILLIS = 1000 * 60 * 60 * 24;
	public static final long ONE_HOUR_IN_MILLIS = 1000 * 60 * 60;
	public static final long ONE_MINUTE_IN_MILLIS = 1000 * 60;

	/**
	 * Retrieves the current local date and time.
	 * @return the current date and time
	 */
	public static Date getCurrentDate() {
		Calendar c = Calendar.getInstance();
		return c.getTime();
	}

	/**
	 * Converts the given value into the number of days.
	 * @param value Value in milliseconds.
	 * @return Number of days.
	 */
	public static long convertToDayNumber(long value) {
		// Integer division truncates toward zero. 129,600,000 ms (1.5 days) gives 1, and -1.5 days
		// gives -1. It counts fixed 24-hour spans, not calendar days, so DST shifts are ignored.
		return (value / ONE_DAY_IN_MILLIS);
	}
	
}

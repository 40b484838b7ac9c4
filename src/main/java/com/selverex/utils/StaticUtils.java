/*
 * Builds date strings for today, tomorrow, the current week and the current month, converts
 * timestamps of the form yyyy-MM-dd'T'HH:mm:ss into shorter forms, and maps order status labels to
 * colors and lowercase keys. Range methods return two formatted dates joined by '#', start first,
 * so callers split on that character. Parsers catch ParseException and print its trace instead of
 * throwing. Apart from the constant INTERVAL no state is kept between calls, and dates are read
 * and formatted in the device's default time zone.
 */
package com.selverex.utils;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldetia.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class StaticUtils {
    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, well inside int range, so the int
     * product does not overflow.
     */
    private static final long INTERVAL = 1000 * 60 * 60 * 24;

    /**
     * Formats the current moment with the full month name, for example "March 05, 2024" in an
     * English locale.
     */
    public static String getTodaysDate() {
        final Calendar c = Calendar.getInstance(Locale.ENGLISH);
        Date timestamp = new Date(System.currentTimeMillis());
        c.setTime(timestamp);
        final String strDate = DateFormat.format("MMMM dd, yyyy", c).toString();
        return strDate;
    }

    /**
     * Adds a fixed 86,400,000 ms to the current time rather than one calendar day, then formats it
     * like getTodaysDate.
     */
    public static String getNextDaysDate1() {
        final Calendar c = Calendar.getInstance(Locale.ENGLISH);
        Date timestamp = new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000);
        c.setTime(timestamp);
        final String strDate = DateFormat.format("MMMM dd, yyyy", c).toString();
        return strDate;
    }


    /**
     * Returns Monday through Sunday of the current week as "MMMM dd, yyyy#MMMM dd, yyyy"; the time
     * of day is kept from now and both dates are also printed to standard output.
     */
    public static String getWeekDates1() {
        Calendar calendar = Calendar.getInstance();
        // Moves to Monday of the current week, treating Monday as the first day of the week.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        // Because the week starts on Monday, a call on Sunday 10 March 2024 moves back to Monday 4
        // March, and adding 6 days below gives Sunday 10 March.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy",
                Locale.getDefault());
        String startDt = dateFormat.format(calendar.getTime());
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        String endDt = dateFormat.format(calendar.getTime());
        System.out.println("Start Date = " + startDt);
        System.out.println("End Date = " + endDt);
        return startDt + "#" + endDt;

    }

    /**
     * Tomorrow as dd-MM-yyyy, for example "06-03-2024" when called on 5 March 2024, again by
     * adding a fixed 86,400,000 ms.
     */
    public static String getNextDaysDate() {
        final Calendar c = Calendar.getInstance(Locale.ENGLISH);
        Date timestamp = new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000);
        c.setTime(timestamp);
        final String strDate = DateFormat.format("dd-MM-yyyy", c).toString();
        return strDate;
    }


    /**
     * Parses a dd-MM-yyyy string such as "23-09-2022" to midnight of that day in the default time
     * zone; returns null when parsing fails.
     */
    public static Date getOrderCurrentDate(String date) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
        Date dt = null;
        try {
            dt = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dt;
    }

    /**
     * Parses a local timestamp such as "2022-09-23T09:50:12", which has no zone part, in the
     * device's default time zone; returns null when parsing fails.
     */
    public static Date getOrderCreatedDate(String date1) {

//        2022-09-23T09:50:12
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy HH:mm");
        Date date = null;
        try {
            date = formatter.parse(date1);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public static Date getStartDate() {
        Date timestamp = new Date(System.currentTimeMillis());
        return timestamp;
    }

    public static Date getEndDate() {
        Date timestamp = new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000);
        return timestamp;
    }

    /**
     * Parses yyyy-MM-dd to midnight of that day; unlike the other parsers it falls back to the
     * current time, not null, when parsing fails, because date1 starts as new Date().
     */
    public static Date getStartDate1(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date1 = new Date();

        try {
            date1 = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();

        }
        System.out.println(date1);
        return date1;
    }

    /**
     * Same Monday-to-Sunday range as getWeekDates1 but as yyyy-MM-dd, for example
     * "2024-03-04#2024-03-10" for any day from 4 to 10 March 2024.
     */
    public static String getWeekDates() {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
                Locale.getDefault());
        String startDt = dateFormat.format(calendar.getTime());
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        String endDt = dateFormat.format(calendar.getTime());
        System.out.println("Start Date = " + startDt);
        System.out.println("End Date = " + endDt);
        return startDt + "#" + endDt;

    }

    /**
     * Reduces a timestamp to its date part, "2022-09-23T09:50:12" becoming "2022-09-23"; parse and
     * format both use the default time zone, so the day shown matches the day in the input text.
     */
    public static String getOrderDateTime1(String date12) {
        String str = null;
//        2022-09-23T09:50:12
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = formatter.parse(date12);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        str = outputFormat.format(date);

        Log.i("DATE", str + "");
        return str;
    }

    /**
     * Formats as "MMM dd, yyyy", so "2022-09-23T09:50:12" becomes "Sep 23, 2022" in an English
     * locale.
     */
    public static String getOrderDateTime(String date12) {
        String str = null;
//        2022-09-23T09:50:12
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, yyyy");
        Date date = null;
        try {
            date = formatter.parse(date12);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        str = outputFormat.format(date);

        Log.i("DATE", str + "");
        return str;
    }

    /**
     * Today as dd-MM-yyyy, the same form getOrderCurrentDate parses and getOrderDateTime12
     * produces.
     */
    public static String getTodaysDateTime12() {
        final Calendar c = Calendar.getInstance(Locale.ENGLISH);
        Date timestamp = new Date(System.currentTimeMillis());
        c.setTime(timestamp);
        final String strDate = DateFormat.format("dd-MM-yyyy", c).toString();
        return strDate;
    }

    /**
     * Takes epoch milliseconds; the 0 that MyPref.getLastUpdatedTime returns when nothing is
     * stored formats as "01 Jan 1970 12:00 AM" in UTC, or a 31 Dec 1969 time in zones west of UTC.
     */
    public static String setLastupdateTime(long value) {
        final Calendar c = Calendar.getInstance(Locale.ENGLISH);
        c.setTimeInMillis(value);
        // Uses 12-hour "hh" with "a", for example "05 Mar 2024 02:30 PM".
        final String strDate = DateFormat.format("dd MMM yyyy hh:mm a", c).toString();
        return strDate;
    }

    /**
     * Turns "2022-09-23T09:50:12" into "23-09-2022", the same dd-MM-yyyy form that
     * getTodaysDateTime12 and getNextDaysDate produce.
     */
    public static String getOrderDateTime12(String date12) {
        String str = null;
//        2022-09-23T09:50:12
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy");
        Date date = null;
        try {
            date = formatter.parse(date12);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        str = outputFormat.format(date);

        Log.i("DATE", str + "");
        return str;
    }

    /**
     * Returns the first and last day of the current month as "MMMM dd, yyyy#MMMM dd, yyyy"; in
     * February 2024 that is "February 01, 2024#February 29, 2024", and in April the end is the
     * 30th.
     */
    public static String getMonthDates1() {
        Calendar calendar = Calendar.getInstance();
        // Adding 0 months leaves the calendar unchanged, so the range is the current month.
        calendar.add(Calendar.MONTH, 0);

        calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        Date date1 = calendar.getTime();

        // getActualMaximum reads the length of the month already set, 28 to 31, so leap years and
        // short months come out right.
        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        Date date2 = calendar.getTime();

        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy");
        String startDate = dateFormat.format(date1);

        String endDate = dateFormat.format(date2);
        Log.e("DateFirstLast", startDate + " " + endDate);
        return startDate + "#" + endDate;
    }

    /**
     * Same month range as getMonthDates1 in yyyy-MM-dd form, for example "2024-02-01#2024-02-29";
     * getThisMonthDates builds the same string.
     */
    public static String getMonthDates() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 0);

        calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        Date date1 = calendar.getTime();

        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        Date date2 = calendar.getTime();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String startDate = dateFormat.format(date1);

        String endDate = dateFormat.format(date2);
        Log.e("DateFirstLast", startDate + " " + endDate);
        return startDate + "#" + endDate;
    }

    /**
     * Sets a TextView or LinearLayout to the given width in pixels and wrap_content height; any
     * other view type is left unchanged, and the view must already have layout params.
     */
    public static void setTvHeigthWidth(View view, int width) {
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            /*to get the height wrap_content in previous height*/
            tv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            tv.getLayoutParams().width = width;
            // requestLayout is needed because changing the params object in place does not by
            // itself trigger a new measure and layout pass.
            tv.requestLayout();
        } else if (view instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout) view;
            /*to get the height wrap_content in previous height*/
            layout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layout.getLayoutParams().width = width;
            layout.requestLayout();
        }
    }

    public static String getTimerOrderTaken0() {
        final Calendar c = Calendar.getInstance(Locale.ENGLISH);
        Date timestamp = new Date(System.currentTimeMillis());
        c.setTime(timestamp);
        final String strDate = DateFormat.format("yyyy-MM-dd", c).toString();
        return strDate;
    }

    /**
     * Tomorrow as yyyy-MM-dd, for example "2024-03-06" on 5 March 2024.
     */
    public static String getTommorrowDate() {
        final Calendar c = Calendar.getInstance(Locale.ENGLISH);
        Date timestamp = new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000);
        c.setTime(timestamp);
        final String strDate = DateFormat.format("yyyy-MM-dd", c).toString();
        return strDate;
    }

    public static String getThisMonthDates() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 0);

        calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        Date date1 = calendar.getTime();

        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        Date date2 = calendar.getTime();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String startDate = dateFormat.format(date1);

        String endDate = dateFormat.format(date2);
        Log.e("DateFirstLast", startDate + " " + endDate);
        return startDate + "#" + endDate;
    }

    /**
     * Identical to getWeekDates: Monday to Sunday of the current week as yyyy-MM-dd joined by '#'.
     */
    public static String getThisWeekDates() {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
                Locale.getDefault());
        String startDt = dateFormat.format(calendar.getTime());
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        String endDt = dateFormat.format(calendar.getTime());
        System.out.println("Start Date = " + startDt);
        System.out.println("End Date = " + endDt);
        return startDt + "#" + endDt;

    }

    /**
     * Converts density-independent pixels to pixels by multiplying by the screen density, then the
     * cast truncates toward zero: 10 dp at density 2.625 gives 26.25, returned as 26.
     */
    public static int dpToint(Activity activity, float dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                activity.getResources().getDisplayMetrics());
    }

    /**
     * Matches the exact, case-sensitive label; any label not listed, such as "pending" in lower
     * case, gets v1_gray, and a null type throws NullPointerException from the string switch.
     */
    public static int getColorByType(Context context, String type) {
        switch (type) {
            // Pending and On-Hold share blue; Processing, Driver Assigned and Out for Delivery
            // share yellow; Completed is green; Cancelled, Refunded, Failed and both
            // returned-order spellings are red.
            case "Pending":
                return context.getResources().getColor(R.color.v1_blue);
            case "Processing":
                return context.getResources().getColor(R.color.v1_yellow);
            case "On-Hold":
                return context.getResources().getColor(R.color.v1_blue);
            case "Completed":
                return context.getResources().getColor(R.color.v1_green);
            case "Cancelled":
                return context.getResources().getColor(R.color.v1_red);
            case "Refunded":
                return context.getResources().getColor(R.color.v1_red);
            case "Failed":
                return context.getResources().getColor(R.color.v1_red);
            // Both spellings of the returned-order label are accepted, as in getStatusBuilder.
            case "Order Returned":
            case "Order returned":
                return context.getResources().getColor(R.color.v1_red);
            case "Driver Assigned":
                return context.getResources().getColor(R.color.v1_yellow);
            case "Out for Delivery":
                return context.getResources().getColor(R.color.v1_yellow);
        }

        return context.getResources().getColor(R.color.v1_gray);
    }

    /**
     * Turns a display label into its lowercase hyphenated form, for example "Out for Delivery"
     * into "out-for-delivery"; labels not listed give an empty string, and null throws
     * NullPointerException.
     */
    public static String getStatusBuilder(String type) {
        switch (type) {
            case "Pending":
                return "pending";
            case "Processing":
                return "processing";
            case "On-Hold":
                return "on-hold";
            case "Completed":
                return "completed";
            case "Cancelled":
                return "cancelled";
            case "Refunded":
                return "refunded";
            case "Failed":
                return "failed";
            case "Order returned":
            case "Order Returned":
                return "order-returned";
            case "Driver Assigned":
                return "driver-assigned";
            case "Out for Delivery":
                return "out-for-delivery";

        }

        return "";
    }
}

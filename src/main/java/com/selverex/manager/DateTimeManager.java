/*
 * A lazily created singleton that caches today's date, tomorrow's date and the week and month
 * start and end dates as strings produced by StaticUtils. getDateTimeInstance creates the instance
 * and, only on that first call, fills the static fields through preconfigureData. The getters just
 * return those cached fields, so the values stay fixed until preconfigureData is called again. The
 * custom start and end fields are never assigned in this class, so their getters return null
 * unless something else sets them.
 */
package com.selverex.manager;

import com.selverex.utils.StaticUtils;

public class DateTimeManager {
    private static DateTimeManager dateTimeManager;
    private static String startWeekDate;
    private static String endWeekDate;
     private static String startMonthDate;
    private static String endMonthDate;


    /* Single TOn Class Init*/
    public static DateTimeManager getDateTimeInstance(){
        if(dateTimeManager == null){
            dateTimeManager = new DateTimeManager();
             // Runs only when the instance is first created, so later calls reuse the dates
             // computed at that moment.
             preconfigureData();
        }
        return dateTimeManager;
    }
     private static String toDaysDate;
    private static String tommorowsDate;
    private static String startCustomDate;
    private static String endCustomDate;

    /**
     * Public, so callers can recompute every cached date, for example after the day has changed.
     */
    public static void  preconfigureData(){
        toDaysDate = StaticUtils.getTodaysDate();
        tommorowsDate = StaticUtils.getNextDaysDate1();


        String weekDate = StaticUtils.getWeekDates1();
        String monthDate = StaticUtils.getMonthDates1();

        // The week and month helpers are split on "#" as "start#end"; if a string had no "#",
        // index 1 would throw ArrayIndexOutOfBoundsException.
        String[] weekDateParts = weekDate.split("#");
        startWeekDate = weekDateParts[0];
        endWeekDate = weekDateParts[1];

        String[] monthDateData = monthDate.split("#");
        startMonthDate = monthDateData[0];
        endMonthDate = monthDateData[1];
    }

    public String getTodaysDate(){
        return  toDaysDate;
    }

    public String getTomorrowsdate(){
        return tommorowsDate;
    }
    public String getMonthStartDate(){
        return  startMonthDate;
    }

    public String getMonthEndDate(){
        return endMonthDate;
    }

    public String getWeekStartDate(){
        return startWeekDate;
    }

    public String getWeekEndDate(){
        return endWeekDate;
    }

    public String getCustomStartDate(){
        return startCustomDate;
     }

    public String getCustomEndDate(){
        return endCustomDate;
    }
}

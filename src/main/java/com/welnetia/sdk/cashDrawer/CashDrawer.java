/*
 * Summarises the cash drawer log that OpenCashDrawerLog stores on disk. getCashDrawerLog groups
 * the records in a time window by user name and counts them per open type, getCashDrawerCount
 * returns only the number of records, and sortLogByTime orders records by timestamp. Both
 * time-window methods leave filtering and the rule that a start time of 0 means no filter to
 * readFile.
 */
package com.welnetia.sdk.cashDrawer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CashDrawer {
    public static List<UserCashDrawerCount> getCashDrawerLog(String device, long startTime, long endTime) {
        List<OpenCashDrawerLog> log;
        Map<String, UserCashDrawerCount> userCount = new HashMap<>();
        log = OpenCashDrawerLog.readFile(startTime, endTime);
        if ((log != null) || (log.size() > 0)) {
            for (OpenCashDrawerLog info : log) {
                String push;
                // Groups by userName: the first record for a user creates that user's counter, and
                // later records increment it. For example, records Ann/AUTO, Ann/MANUAL and
                // Bob/AUTO give Ann 1 auto and 1 manual and Bob 1 auto.
                if (userCount.containsKey(info.userName)) {
                    push = info.userName;
                    userCount.get(push).inc(info.type);
                }
                else {
                    UserCashDrawerCount user = new UserCashDrawerCount(info.userName);
                    user.inc(info.type);
                    userCount.put(user.getUser(), user);
                }
            }
        }
        if (userCount.size() > 0) {
            // The list follows HashMap iteration order, so users come back in no defined order.
            return new ArrayList<>(userCount.values());
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Number of log records with timestamps in (startTime, endTime]; a startTime of 0 counts every
     * record in the file.
     */
    public static int getCashDrawerCount(long startTime, long endTime) {
        List<OpenCashDrawerLog> log;
        log = OpenCashDrawerLog.readFile(startTime, endTime);

        if (log != null)
            return log.size();

        return 0;
    }

    /**
     * Sorts the given list in place, oldest first, and returns that same list.
     */
    private static List<OpenCashDrawerLog> sortLogByTime(List<OpenCashDrawerLog> log) {
        Collections.sort(log, new Comparator<OpenCashDrawerLog>() {
            @Override
            public int compare(OpenCashDrawerLog lhs, OpenCashDrawerLog rhs) {
                return Long.valueOf(lhs.timestamp).compareTo(
                        Long.valueOf(rhs.timestamp));
            }
        });

        return log;
    }
}

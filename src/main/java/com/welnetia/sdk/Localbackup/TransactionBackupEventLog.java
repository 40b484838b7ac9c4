/*
 * Writes today's event log to a pipe-separated text file and parses such files back into Event
 * objects. doBackUpEventLog reads today's events from the manager's event data source, writes one
 * line per event as id|level|createTime|tag|msg and saves the text under a yyyyMMdd.txt name.
 * readFileByDate finds the file under WelneTia/<first 8 characters of the device
 * id>/log/<year>/<month>/<day> and parses it line by line. Both sides share the line layout and
 * the 1-based month in the file name.
 */
package com.welnetia.sdk.Localbackup;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Event;
import com.welnetia.sdk.setting.PrefManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

public class TransactionBackupEventLog {
    private static final String EXT = "txt";
    private static final String TAG = "TransactionBackupEventLog";
    private DishManager manager;
    Context context;

    public TransactionBackupEventLog(Context context, DishManager manager) {
        this.manager = manager;
        this.context = context;
    }

    /**
     * The folder and the file name both use month+1, matching the name doBackUpEventLog gives
     * the file it writes.
     */
    public List<Event> readFileByDate(int year, int month, int day) {
        // expected file : 2017/09/26/20170926.txt
        Calendar filterDate = Calendar.getInstance();
        // The lenient Calendar normalises the folder date, but the file name is built from the raw
        // arguments. For example, month 8, day 31 of 2017 looks in /2017/10/01 for 20170931.txt.
        filterDate.set(Calendar.YEAR, year);
        filterDate.set(Calendar.MONTH, month);
        filterDate.set(Calendar.DAY_OF_MONTH, day);

        String pathFolder = "/"+filterDate.get(Calendar.YEAR) + "/" + String.format("%02d", (filterDate.get(Calendar.MONTH) + 1)) + "/" + String.format("%02d", filterDate.get(Calendar.DAY_OF_MONTH));
        String fileName = String.format("%d%02d%02d", Integer.valueOf(year), Integer.valueOf(month + 1), Integer.valueOf(day)) + ".txt";
        // Returns null if the log root or the day folder is missing.
        if (this.getLogPath() != null) {
            File eventLogFolder = new File(this.getLogPath(), pathFolder);
            if (eventLogFolder.exists()) {
                return readLogEventDataFromFile(eventLogFolder.getAbsolutePath(), fileName);
            }
        }
        return null;
    }

    /**
     * Returns the parsed events, or null when the file is missing or an IOException occurs. The
     * reader is closed both after the loop and in finally, and a second close on a BufferedReader
     * has no effect.
     */
    private List<Event> readLogEventDataFromFile(String dirPath, String fileName) {

        List<Event> eventList = new ArrayList<>();
        BufferedReader reader = null;
        try {
            File file = new File(dirPath, fileName);
            FileInputStream fis = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(fis));
            String line;

            while ((line = reader.readLine()) != null) {
                String[] eventDataRow = line.split(Pattern.quote("|"), 5);
                // Fields are id|level|createTime|tag|msg. The message, the last field, keeps any
                // "|" it contains, and a line with fewer than 5 fields throws.
                long index = Long.parseLong(eventDataRow[0]);
                int level = Integer.parseInt(eventDataRow[1]);
                long dateTime = Long.parseLong(eventDataRow[2]);
                String chapter = eventDataRow[3];
                String msg = eventDataRow[4];
                Event itemRow = new Event();
                itemRow.setId(index);
                itemRow.setLevel(level);
                itemRow.setCreateTime(dateTime);
                itemRow.setEvent(chapter, msg);
                eventList.add(itemRow);
                Log.d("==aDataRow", line);
            }
            reader.close();
            return eventList;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }


    /**
     * Returns the log folder only if it already exists; the device id needs at least 8 characters
     * for substring.
     */
    private String getLogPath() {
        String device = PrefManager.getDevice();
        String groupUid = device.substring(0, 8);
        String orderPath = groupUid + "/log";
        File extDirectory = Environment.getExternalStoragePublicDirectory("WelneTia/" + orderPath);

        if (extDirectory.exists()) {
            return extDirectory.getAbsolutePath();
        }

        return null;
    }

    public void doBackUpEventLog() {
        try {
            Calendar fromCal = Calendar.getInstance();
            fromCal.set(
                    fromCal.get(Calendar.YEAR),
                    fromCal.get(Calendar.MONTH),
                    fromCal.get(Calendar.DAY_OF_MONTH),
                    0, 0, 0);

            Calendar toCal = Calendar.getInstance();
            // Hour 24 rolls over to the next day, so on 5 March the range ends at 6 March 00:00.
            toCal.set(
                    toCal.get(Calendar.YEAR),
                    toCal.get(Calendar.MONTH),
                    toCal.get(Calendar.DAY_OF_MONTH),
                    24, 0, 0);

            List<Event> items = this.manager.getEventDataSource().getEventLogByTime(
                    fromCal.getTimeInMillis(),
                    toCal.getTimeInMillis());

            StringBuilder logEvent = new StringBuilder();

            // Each non-null event becomes one line ending in a newline. The tag must not contain
            // "|", because the reader splits the first four fields on it; the message may contain
            // it.
            for (Event item : items) {
                if (item != null) {
                    logEvent.append(item.getId() + "|");
                    logEvent.append(item.getLevel() + "|");
                    logEvent.append(item.getCreateTime() + "|");
                    logEvent.append(item.getTag() + "|");
                    logEvent.append(item.getMsg());
                    logEvent.append("\n");
                }
            }

            Log.d("Total size: ", String.valueOf(items.size()));

            int day = fromCal.get(Calendar.DAY_OF_MONTH);
            int month = fromCal.get(Calendar.MONTH) + 1; // Calendar months start at 0
            int year = fromCal.get(Calendar.YEAR);
            // 5 March 2024 gives 20240305.txt, the same name readFileByDate builds for month 2,
            // day 5.
            String fileName = String.format("%d%02d%02d", year, month, day) + ".txt";

            this.manager.getUI().saveToLocal(manager.getContext(), 0, fileName, logEvent.toString());

        } catch (Exception e) {
            // Any failure, including one from the data source or from saveToLocal, is reported
            // through DishManager.eventError with the exception class and message instead of being
            // thrown.
            DishManager.eventError(TAG, "write EventLogBackUp has Encountered " + e.getClass().getSimpleName() + ":" + e.getMessage());
        }

    }

}

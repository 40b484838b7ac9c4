/*
 * Writes today's employee activity history to a date-named file of JSON lines through the UI
 * layer's saveToLocal, and looks up such files by date under WelneTia/<first 8 characters of the
 * device id>/employee. doBackUpEmployee gathers every employee's activity for today and serialises
 * each history entry. readFileByDate turns a date into a year/month/day folder and a file name,
 * then opens that file. Writing and reading both put the 0-based month in the file name.
 */
package com.welnetia.sdk.Localbackup;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Employee;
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

import org.json.JSONException;

/**
 * Reads and writes per-day employee activity under the WelneTia/<group>/employee folder.
 */
public class TransactionBackUpEmployee {
    private static final String TAG = "TransactionBackUpEmployee";
    private DishManager manager;
    Context context;

    public TransactionBackUpEmployee(Context context, DishManager manager) {
        this.manager = manager;
        this.context = context;

    }

    /**
     * Month is 0-based for Calendar but is printed raw in the file name, so the folder uses
     * month+1 and the name does not. For example, month 8 gives folder 09 and name yyyy08dd.json.
     */
    public List<Employee> readFileByDate(Context context, int year, int month, int day) {
        // expected file : 2017/09/26/20170926.json
        Calendar filterDate = Calendar.getInstance();
        // The lenient Calendar normalises out-of-range values for the folder path only, while the
        // file name uses the raw arguments. For example, year 2017, month 8, day 31 gives folder
        // /2017/10/01 but name 20170831.json.
        filterDate.set(Calendar.YEAR, year);
        filterDate.set(Calendar.MONTH, month);
        filterDate.set(Calendar.DAY_OF_MONTH, day);

        String pathFolder = "/"+filterDate.get(Calendar.YEAR) + "/" + String.format("%02d", (filterDate.get(Calendar.MONTH) + 1)) + "/" + String.format("%02d", filterDate.get(Calendar.DAY_OF_MONTH));
        String fileName = String.format("%d%02d%02d", Integer.valueOf(year), Integer.valueOf(month), Integer.valueOf(day)) + ".json";
        // Returns null when the employee root folder or the day folder is missing; the root path
        // is looked up twice, once for the check and once to build the folder.
        if (this.getEmployeePath() != null) {
            File folder = new File(this.getEmployeePath(), pathFolder);
            if (folder.exists()) {
                return readLogEventDataFromFile(context, folder.getAbsolutePath(), fileName);
            }
        }
        return null;
    }

    /**
     * Each line is only logged, so on success the returned list is empty; null comes back when the
     * file is missing or cannot be read.
     */
    private List<Employee> readLogEventDataFromFile(Context context, String dirPath, String fileName) {

        List<Employee> eventList = new ArrayList<>();
        try {
            File file = new File(dirPath, fileName);
            FileInputStream fis = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            try {
                String line;

                while ((line = reader.readLine()) != null) {
                    Log.d("==aDataRow", line);
                }
            } finally {
                reader.close();
            }
            return eventList;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the employee folder only if it already exists and never creates it; the device id
     * needs at least 8 characters for substring.
     */
    private String getEmployeePath() {
        String device = PrefManager.getDevice();
        String groupUid = device.substring(0, 8);
        String orderPath = groupUid + "/employee";
        File extDirectory = Environment.getExternalStoragePublicDirectory("WelneTia/" + orderPath);

        if (extDirectory.exists()) {
            return extDirectory.getAbsolutePath();
        }

        return null;
    }

    public void doBackUpEmployee() {
        try {
            Calendar fromCal = Calendar.getInstance();
            fromCal.set(
                    fromCal.get(Calendar.YEAR),
                    fromCal.get(Calendar.MONTH),
                    fromCal.get(Calendar.DAY_OF_MONTH),
                    0, 0, 0);

            fromCal.setTime(fromCal.getTime());
            Calendar toCal = Calendar.getInstance();
            toCal.setTime(fromCal.getTime());
            // Adding one calendar day keeps the range to the whole local day, even across a
            // daylight-saving change.
            toCal.add(Calendar.DAY_OF_MONTH, 1);

            int day = fromCal.get(Calendar.DAY_OF_MONTH);

            // The month stays 0-based in the name, so 26 September 2017 is written as
            // 20170826.json, the same name readFileByDate builds for month 8.
            int month = fromCal.get(Calendar.MONTH);
            int year = fromCal.get(Calendar.YEAR);
            String fileName = String.format("%d%02d%02d", year, month, day) + ".json";

            List<Employee> items = Employee.listActivity(context,
                    fromCal.getTimeInMillis(),
                    toCal.getTimeInMillis());

            StringBuilder logEmployee = new StringBuilder();

            // History entries from all employees are joined with a newline between them and none
            // at the end. Null entries are skipped, and with no entries an empty string is saved.
            for (Employee item : items) {

                for (Employee.Info info : item.getHistory()) {

                    if (info != null) {

                        if (logEmployee.length() > 0) {
                            logEmployee.append("\n");
                        }

                        logEmployee.append(info.toJSON());
                    }
                }
            }


            manager.getUI().saveToLocal(manager.getContext(), 4, fileName, logEmployee.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}

/*
 * Builds today's sales and inventory summary as HTML, saves it as a date-named file, and reads
 * saved reports back. doReportBackup loads an HTML template, sets it on a ReportLocal, scopes that
 * to today's range, appends the inventory summary to the sales summary and hands the text to the
 * UI layer's saveToLocal. The reading side works on the folder WelneTia/<first 8 characters of the
 * device id>/report on external storage. It expects that folder to hold year folders, then month
 * folders, then the report files.
 */
package com.welnetia.sdk.Localbackup;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.ReportLocal;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.util.ReportLanguage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TransactionBackUpDailyReport {

    private static final String TAG = "TransactionBackupEventLog";
    private DishManager manager;
    private ReportLocal reportManager;
    private String mBackupFileName;
    private String template;
    Context context;

    public TransactionBackUpDailyReport(Context context, DishManager manager) {
        this.manager = manager;
        this.context = context;
    }

    public void doReportBackup() {
        createReport();
    }

    private void createReport() {
        Calendar fromCal = Calendar.getInstance();
        // Midnight at the start of today. Milliseconds are not cleared by set, so both bounds
        // clear them separately.
        fromCal.set(
                fromCal.get(Calendar.YEAR),
                fromCal.get(Calendar.MONTH),
                fromCal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        fromCal.set(Calendar.MILLISECOND, 0);


        Calendar toCal = Calendar.getInstance();
        // The lenient Calendar accepts hour 24 and rolls it into the next day, so on 5 March toCal
        // becomes 6 March 00:00:00.000, the end of today.
        toCal.set(
                toCal.get(Calendar.YEAR),
                toCal.get(Calendar.MONTH),
                toCal.get(Calendar.DAY_OF_MONTH),
                24, 0,0);
        toCal.set(Calendar.MILLISECOND, 0);

        long fromTime = fromCal.getTimeInMillis();
        long toTime = toCal.getTimeInMillis();

        template = ReportLanguage.getTemplateHtml(manager.getCurrentActivity(), "sampleV11.html");
        reportManager = new ReportLocal(manager);

        reportManager.setTemplate(context, template);
        // The end of the range is passed first and the start second; the returned manager is the
        // one used for the summaries below.
        reportManager = reportManager.getManager(toCal, fromCal, -1L);

        // An empty or missing template skips the whole report, so nothing is saved on this run;
        // any exception while building or saving is only printed.
        if (!TextUtils.isEmpty(template)) {
            try {
                Calendar toDate = Calendar.getInstance();
                toDate.setTimeInMillis(toTime);
                toDate.add(Calendar.MINUTE, -1);
                StringBuilder shift = reportManager.getSalesSummary(true, false);

                shift.append(reportManager.getInventorySummary());


                Calendar fileDate = Calendar.getInstance();
                fileDate.setTimeInMillis(System.currentTimeMillis());

                int day = fileDate.get(Calendar.DAY_OF_MONTH);
                int month = fileDate.get(Calendar.MONTH) + 1;
                int year = fileDate.get(Calendar.YEAR);
                // The name comes from the current date with Calendar's 0-based month raised by 1,
                // so 5 March 2024 gives 20240305.html.
                mBackupFileName = String.format("%d%02d%02d", year, month, day) + ".html";


                manager.getUI().saveToLocal(manager.getContext(), 3, mBackupFileName, shift.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up the existing report folder without creating it and returns null if it is absent;
     * the device id must be at least 8 characters long or substring throws.
     */
    public String getReportPath() {
        String device = PrefManager.getDevice();
        String groupUid = device.substring(0, 8);
        String orderPath = groupUid + "/report";
        File extDirectory = Environment.getExternalStoragePublicDirectory("WelneTia/" + orderPath);

        if (extDirectory.exists()) {
            return extDirectory.getAbsolutePath();
        }
        return null;

    }

    /**
     * Collects every entry found three levels down (year, then month, then file) and returns an
     * empty list when the report folder is missing; entries under the root and under each year are
     * descended into as folders.
     */
    public List<File> getTotalLocalReportFiles() {
        List<File> files = new ArrayList<>();
        String reportPath = getReportPath();
        if (reportPath == null) {
            return files;
        }
        File folder = new File(reportPath);
        if (folder.exists()) {
            File[] rootPath = folder.listFiles();
            if (rootPath.length > 0) {
                for (File year : rootPath) {
                    File[] yearFolder = year.listFiles();
                    for (File month : yearFolder) {
                        File[] monthFolder = month.listFiles();
                        for (File file : monthFolder) {
                            files.add(file);
                        }
                    }
                }
            }
        }
        return files;
    }

    /**
     * Joins the file's lines with no separator, since readLine drops line endings, and returns
     * null if the file cannot be opened or read.
     */
    public String readDataFromFile(String dirPath, String fileName) {
        try {
            File file = new File(dirPath, fileName);
            FileInputStream fis = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            String str = "";
            StringBuilder stringBuilder = new StringBuilder();

            try {
                while ((str = reader.readLine()) != null) {

                    stringBuilder.append(str);
                }
            } finally {
                reader.close();
            }
            return stringBuilder.toString ();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void getFirstTime(){
        long keyTime = manager.getOrderDataSource().getFirstCreateTime();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(keyTime);
        SimpleDateFormat sdfh = new SimpleDateFormat("HH:mm");
        SimpleDateFormat sdfd = new SimpleDateFormat("dd MMM yyyy");
        String date = sdfd.format(cal.getTimeInMillis()); // date
        String time = String.format("%s - %s", sdfh.format(cal.getTime()), sdfh.format(cal.getTime()));

        Log.d("====time", time);
        Log.d("====date", date);
    }

}

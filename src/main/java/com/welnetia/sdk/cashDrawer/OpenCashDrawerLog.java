/*
 * Keeps a text log of cash drawer openings in the public Documents folder, one pipe-separated line
 * per opening: time|deviceId|deviceName|userName|type. writeCashDrawerLogFile appends a line,
 * readFile parses the lines that fall in a time window back into objects, and cleanLogFile drops
 * lines at or before a deadline by copying the survivors to a .bak file and renaming it over the
 * log. All three work on the same fixed path and file names.
 */
package com.welnetia.sdk.cashDrawer;

import android.os.Environment;
import android.text.TextUtils;

import com.welnetia.sdk.DishManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class OpenCashDrawerLog {
    final static String TAG = "OpenCashDrawerLog";
    private static final String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath()  + "/WelneTia/";
    private static final String fileName = "CashDrawerLog.txt";
    private static final String fileNameBak = "CashDrawerLog.bak";

    /**
     * Open types stored in the last field; readFile leaves OTHERS in place when the type is
     * missing or cannot be parsed.
     */
    public final static int OTHERS = 0;
    public final static int AUTO = 1;
    public final static int MANUAL = 2;
    public long timestamp;
    public String deviceId;
    public String deviceName;
    public String userName;
    public int type;

    public OpenCashDrawerLog(long timestamp, String deviceId,
                             String deviceName, String userName) {
        this.timestamp = timestamp;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.userName = userName;
        // Starts every record as OTHERS; readFile sets the real type afterwards with setType.
        this.type = OTHERS;
    }

    public void setType(int type) {
        this.type = type;
    }

    public static boolean writeCashDrawerLogFile(String deviceId, String deviceName, String userName, int type, long time) {
        try {
            // Strips '|' from the names so they cannot add extra fields, e.g. time 1000, device
            // "D1", name "Front", user "Ann", type 2 gives "1000|D1|Front|Ann|2".
            String log = (time + "|") + (deviceId + "|") + (deviceName.replace("|", "") + "|") +
                    (userName.replace("|", "") + "|") + type;

            File fx = new File(path);
            if (!fx.exists()) {
                // mkdirs also creates any missing parent directories.
                fx.mkdirs();
            }

            fx = new File(path + fileName);
            if (!fx.exists()) {
                fx.createNewFile();
                DishManager.eventInfo(TAG, "Create the open cash drawer log file:" + fx.getAbsolutePath());
            }

            // FileWriter in append mode keeps earlier entries, and close flushes the buffered line
            // to disk.
            BufferedWriter buf = new BufferedWriter(new FileWriter(fx,true));
            buf.append(log);
            buf.newLine();
            buf.close();

            return true;
        } catch (Exception e) {
            DishManager.eventError(TAG, "writeCashDrawerLogFile has Encountered " + e.getClass().getSimpleName() + ":" + e.getMessage());
        }

        return false;
    }

    /**
     * Keeps only lines whose timestamp is strictly greater than deadline. With deadline 1000, a
     * line at 900 is dropped and a line at 1100 is kept.
     */
    public static void cleanLogFile(long deadline) {

        BufferedReader buf = null;
        BufferedWriter output = null;

        try {
            File fx = new File(path + fileName);
            if (!fx.exists())
                return;

            // The .bak file receives every kept line; when nothing is dropped it is left beside
            // the log as a copy and the log stays untouched.
            File bak = new File(path + fileNameBak);

            bak.createNewFile();
            output = new BufferedWriter(new FileWriter(bak,false));

            FileInputStream is = new FileInputStream(new File(path + fileName));
            buf = new BufferedReader(new InputStreamReader(is));

            String read;
            int toBeDeleted = 0;

            while ((read = buf.readLine()) != null) {
                if (TextUtils.isEmpty(read))
                    continue;

                // Pattern.quote is needed because split takes a regex, in which a bare "|" is
                // alternation and would split between every character.
                String sp[] = read.split(Pattern.quote("|"));
                // A line with an unparsable timestamp throws and jumps to the catch, so the log is
                // not replaced on that run.
                if (Long.parseLong(sp[0]) > deadline) {
                    output.append(read);
                    output.newLine();
                } else
                    toBeDeleted++;
            }

            // The reader is closed before the original is deleted, and the writer is closed before
            // the rename, so that the .bak is fully flushed when it takes the log's name.
            buf.close();
            if (toBeDeleted > 0) {
                fx.delete();
            }
            output.close();
            if (toBeDeleted > 0) {
                bak.renameTo(fx);
                DishManager.eventInfo(TAG, "clean the cash drawer log file:" + fx.getAbsolutePath());
            }
            return;
        } catch (Exception e) {
            DishManager.eventError(TAG, "Encountered " + e.getClass().getSimpleName() + " when clean cleanLogFile:" + e.getMessage());
        } finally {
            try {
                if (buf != null)
                    buf.close();
            } catch (Exception e) {
                ;
            }
            try {
                if (output != null)
                    output.close();
            } catch (Exception e) {
                ;
            }
        }

    }

    /**
     * Parses the log into records with timestamps in (startTime, endTime]; a startTime of 0
     * disables the window. A missing file gives an empty list, never null.
     */
    public static List<OpenCashDrawerLog> readFile(long startTime, long endTime) {
        List<OpenCashDrawerLog> cdd = new ArrayList<>();

        FileInputStream is;
        BufferedReader buf;
        String read;

        try {
            File file = new File(path + fileName);
            if (file.exists()) {
                is = new FileInputStream(file);

                buf = new BufferedReader(new InputStreamReader(is));
                try {
                    read = "";
                    while ((read = buf.readLine()) != null) {
                        try {
                        if (TextUtils.isEmpty(read))
                            continue;

                        String sp[] = read.split(Pattern.quote("|"));
                        long tt = Long.parseLong(sp[0]);

                        // With startTime 100 and endTime 200, a line at 100 is skipped, lines at
                        // 150 and 200 are kept, and a line at 201 is skipped.
                        if (startTime != 0 && (tt <= startTime || tt > endTime))
                            continue;

                        // Fewer than four fields throws here, and only this line is skipped.
                        OpenCashDrawerLog l = new OpenCashDrawerLog(tt, sp[1], sp[2], sp[3]);
                        // When a line has exactly four fields, sp[4] throws inside the inner try,
                        // which is swallowed, so the record keeps type OTHERS.
                        if (sp.length >= 4) {
                            try {
                                l.setType(Integer.parseInt(sp[4]));
                            } catch (Exception e) {
                                ;
                            }
                        }

                        cdd.add(l);
                        } catch (Exception e) {
                            DishManager.eventError(TAG, "readFile has Encountered " + e.getClass().getSimpleName() + ":" + e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    DishManager.eventError(TAG, "readFile has Encountered " + e.getClass().getSimpleName() + ":" + e.getMessage());
                }

                is.close();
                buf.close();
            }
        } catch (Exception e) {
            DishManager.eventError(TAG, "readFile has Encountered " + e.getClass().getSimpleName() + ":" + e.getMessage());
        }

        return cdd;
    }
}

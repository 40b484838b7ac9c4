/*
 * Saves today's per-user cash-drawer counts as a pipe-separated text file named after the date. It
 * asks CashDrawer for this device's log between today's midnight and the next, formats one row per
 * user and passes the text to the UI layer's saveToLocal.
 */
package com.welnetia.sdk.Localbackup;

import android.content.Context;
import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cashDrawer.CashDrawer;
import com.welnetia.sdk.cashDrawer.UserCashDrawerCount;
import com.welnetia.sdk.setting.PrefManager;

import java.util.Calendar;
import java.util.List;

public class TransactionBackupCashDrawer {

    private static final String TAG = "TransactionBackupCashDrawer";
    private DishManager manager;
    Context context;

    public TransactionBackupCashDrawer(Context context, DishManager manager) {
       this.manager = manager;
       this.context = context;
    }

    public void cashDrawerBackup(){
        List<UserCashDrawerCount> countListNow;

        Calendar fromCal = Calendar.getInstance();
        fromCal.set(
                fromCal.get(Calendar.YEAR),
                fromCal.get(Calendar.MONTH),
                fromCal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        fromCal.setTime(fromCal.getTime());
        fromCal.set(Calendar.MILLISECOND, 0);


        Calendar toCal = Calendar.getInstance();
        toCal.setTime(fromCal.getTime());
        // Adding one calendar day to the cleared start gives the next midnight, so the range
        // covers today in local time.
        toCal.add(Calendar.DAY_OF_MONTH, 1);

        String device = PrefManager.getDevice();

        countListNow = CashDrawer.getCashDrawerLog(device,
                fromCal.getTimeInMillis(),
                toCal.getTimeInMillis());

        int day = fromCal.get(Calendar.DAY_OF_MONTH);
        int month = fromCal.get(Calendar.MONTH) + 1;
        int year = fromCal.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so 1 is added; 5 March 2024 produces "20240305.txt".
        String fileName = String.format("%d%02d%02d", year, month, day) + ".txt";

        StringBuilder logCashDrawer = new StringBuilder();

        // Each row is user|auto|manual|unknown and is preceded by a newline, so any non-empty
        // result starts with a line break; with no rows the saved content is empty.
        for (int index = 0; index < countListNow.size(); index++) {
            UserCashDrawerCount counts = countListNow.get(index);
            logCashDrawer.append("\n");
            logCashDrawer.append(counts.getUser() + "|");
            logCashDrawer.append(counts.getAuto() + "|");
            logCashDrawer.append(counts.getManual() + "|");
            logCashDrawer.append(counts.getUnknown());
        }

        Log.d("===Cash Drawer", logCashDrawer.toString());

        // Saves with the stored Context rather than the manager's.
        manager.getUI().saveToLocal(context, 6, fileName, logCashDrawer.toString());
    }
}

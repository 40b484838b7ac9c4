/*
 * Entry point for the local backups. It creates one writer for each kind of data (orders,
 * inventory, event log, cash drawer, daily report, employee activity), and all of them share the
 * same Context and DishManager. Each public method forwards to one writer, and only when the
 * plan's local-backup level from MyPlan is above 1. The methods are independent, so callers may
 * run any subset in any order. The plan is read again on every call, so a change to it takes
 * effect on the next backup.
 */
package com.welnetia.sdk.Localbackup;

import android.content.Context;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.MyPlan;

public class TransactionBackUpAppManager {
    private static final String TAG = "TransactionBackUpAppManager";

    private TransactionBackupOrder transactionBackupOrder = null;
    private TransactionBackupInventory transactionBackupInventory = null;
    private TransactionBackupEventLog transactionBackupEventLog = null;
    private TransactionBackupCashDrawer transactionBackupCashDrawer = null;
    private TransactionBackUpDailyReport transactionBackUpDailyReport = null;
    private TransactionBackUpEmployee transactionBackUpEmployee = null;
    private Context context;
    private DishManager manager;


    /**
     * Every writer is built here, so the null checks in the backup methods pass for any instance
     * made through this constructor.
     */
    public TransactionBackUpAppManager(Context context, DishManager manager) {
        this.context = context;
        this.manager = manager;
        transactionBackupOrder = new TransactionBackupOrder(context, manager);
        transactionBackupInventory = new TransactionBackupInventory(context, manager);
        transactionBackupEventLog = new TransactionBackupEventLog(context, manager);
        transactionBackupCashDrawer = new TransactionBackupCashDrawer(context, manager);
        transactionBackUpDailyReport = new TransactionBackUpDailyReport(context, manager);
        transactionBackUpEmployee = new TransactionBackUpEmployee(context, manager);
    }

    public void orderBackup() {

        // A plan level of 1 or less skips the backup without any message; for example, level 1
        // does nothing and level 2 runs it.
        if (transactionBackupOrder != null && MyPlan.getPlanLocalBackup(context) > 1)
            transactionBackupOrder.orderBackup();
    }

    public void inventoryBackup() {
        if (transactionBackupInventory != null && MyPlan.getPlanLocalBackup(context) > 1)
            transactionBackupInventory.inventoryBackup();
    }

    public void eventLogBackup() {
        if (transactionBackupEventLog != null && MyPlan.getPlanLocalBackup(context) > 1)
            transactionBackupEventLog.doBackUpEventLog();
    }

    public void cashDrawerBackup() {
        if (transactionBackupCashDrawer != null && MyPlan.getPlanLocalBackup(context) > 1)
            transactionBackupCashDrawer.cashDrawerBackup();
    }

    public void dailyReportBackup() {
        if (transactionBackUpDailyReport != null && MyPlan.getPlanLocalBackup(context) > 1)
            transactionBackUpDailyReport.doReportBackup();
    }

    public void employeeBackup() {
        if (transactionBackUpEmployee != null && MyPlan.getPlanLocalBackup(context) > 1)
            transactionBackUpEmployee.doBackUpEmployee();
    }

}

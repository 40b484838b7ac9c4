/*
 * Declares a notification contract: showing table, order, remote-request, error, upload and
 * attention notifications, clearing them by group, and reading or setting an on/off flag through
 * getNotificaition and setNotificaition. The NOTI_ constants give each notification kind an int
 * id.
 */
package com.welnetia.sdk;

import android.content.Intent;

import com.welnetia.sdk.data.Order;

public interface AbstractNotiManager {
    int NOTI_BILL = 812731;
    int NOTI_WAITER = 812732;
    int NOTI_CHEF= 812733;
    int NOTI_ORDER= 812734;
    int NOTI_GRABFOOD= 812735;
    int NOTI_FOODPANDA= 812736;
    int NOTI_GPAY= 812737;
    /**
     * Aliases NOTI_GPAY, so PandaGo and GPay notifications share the id 812737 and cannot be told
     * apart by id alone.
     */
    int NOTI_PANDAGO = NOTI_GPAY;
    int NOTI_QR = 812738;

    public void autoShowNotificationTable(String with, String tableName, String message);
    public void showNotificationOrder(final long time, int type, String title, String name);
    public void showNotificationTable(String with, String tableName, String message);
    public void showNotificationRemoteRequest(int id, String title, final String title_short, String text);
    public void notifyTableUsage(Order detail, int quantity);
    public void autoShowRemoteNotification(int id, String with, final String title, String text);
    public void autoShowTableUsage(String with, String message);
    public boolean getNotificaition();
    public void setNotificaition(boolean notify);
    public void clearTableNotification();
    public void clearAllNotification();
    public void clearEventNotification();
    public void clearErrorNotification();

    public void showNotificationError(String msg, String msg_short, String description, Intent data);

    public void uploadingNotificationStart(String text);
    /**
     * Progress arrives as two doubles, a total and an amount processed, rather than as a
     * ready-made percentage.
     */
    public void uploadNotificationProgress(String text, double total, double processed);

    public void uploadNotificationError(String text, String title);

    public void showNotificationAttendion(String text, String title);
}

package com.peldetia.android.cafe.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import com.peldetia.android.cafe.manager.data.Sender;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.ReportCloud;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.setting.PrefManager;
import com.parse.ParseObject;
import org.json.JSONObject;

/**
 * Turns incoming text commands into order, verify, status, cancel and menu actions.
 */
public class SMSManager extends BroadcastReceiver {

    String lastMessage = null;
    JSONObject lastMessageObj = null;

    private boolean takeOrder(Context ctx, DishManager manager, Sender sender, String data) {
        String[] arr = null;
        // API clients separate items with ';', plain SMS senders with ','
        if (!TextUtils.isEmpty(sender.getAPIKey())) {
            arr = data.split(";");
        } else {
            arr = data.split(",");
        }
        int value = PrefManager.getOnlineAutoAccept2(ctx);
        return takeOrder(ctx, manager, sender, stringAslist(arr), true, null, "sms", null, null, null, 0, null, 0L, true, false, 0, 0L, -1, false,  new Order(), value, null) != null;
    }
    
    private boolean verify(Context ctx, DishManager manager, Sender sender, String code) {
        if (manager != null && manager.getCloudManager() != null) {
            ReportCloud cloud = manager.getCloudManager().getReportManager();
            ParseObject row = cloud.getOrder(code);
            if (row == null) {
                send(ctx, sender, "Invalid Verification Code: " + code);
                return false;
            } else if (row.has("success")) {
                Log.d("SMSManager", "already verified:" + code);
                addErrorToSent(ctx, sender, "Verification Code has expired: " + code);
                // A code used before still returns true, so the caller treats it as handled, while
                // the sender is told it has expired.
                return true;
            }
            sender.pin = code;
            // Orders held in the cloud row are always split on ',', whatever kind of sender is
            // verifying them.
            String[] arr = row.getString("order").split(",");

            // Cleared so the values saved to the cloud row come only from this order attempt, not
            // from an earlier message.
            lastMessage = null;
            lastMessageObj = null;
            int value = PrefManager.getOnlineAutoAccept2(ctx);
            boolean result = takeOrder(ctx, manager, sender, stringAslist(arr), true, null, "sms", null, null, null, 0, null, 0L, true, false, 0, 0L, -1, false,  new Order(), value, null) != null;
            row.put("success", result);
            if (lastMessage != null) {
                row.put("lastMessage", lastMessage);
            }
            // The error object is stored only when the order failed.
            if (!result && lastMessageObj != null) {
                row.put("lastMessageObj", lastMessageObj.toString());
            }

            // A failed cloud save reports failure even if the order itself was taken.
            if (!cloud.saveOrder(row)) {
                addErrorToSent(ctx, sender, "Failed to save the order to cloud.");
                return false;
            }
            return true;
        }
        return false;
    }

    private final static int ACTION_TAKE_ORDER = 1;
    private final static int ACTION_CHECK_STATUS = 2;
    private final static int ACTION_CANCEL_ORDER = 3;
    private final static int ACTION_MENU = 4;
    private final static int ACTION_VERIFY = 5;
    private boolean parseMsg(Context ctx, Sender sender) {
        String msg = sender.message.trim().toLowerCase();
        String[] arr = msg.split(" ");
        // A leading number followed by more words is read as an order, so "2 burger" becomes "add
        // 2 burger" before the keyword checks below.
        if (arr.length > 1 && TextUtils.isDigitsOnly(arr[0])) {
            msg = "add " + msg;
        }
        int action;
        // A message made only of digits is taken as a verification code, and the keyword is
        // prefixed so the same split logic applies.
        if (TextUtils.isDigitsOnly(msg)) {//Verify Order
            action = ACTION_VERIFY;
            msg = "verify " + msg;
        } else if (msg.startsWith("add") || msg.startsWith("order") || msg.startsWith("+")) {//Order
            action = ACTION_TAKE_ORDER;

            // The spam check runs only for senders that carry an IP address.
            if (!TextUtils.isEmpty(sender.ip) && checkSpam(sender)) {
                lastMessage = "Similar Order has been received within a period of 1min. Please try again later!";
                lastMessageObj = createError(lastMessage, null);
                return false;
            }
        } else if (msg.startsWith("check") || msg.startsWith("?") || msg.startsWith("status")) {//Check Order
            action = ACTION_CHECK_STATUS;
        } else if (msg.startsWith("cancel") || msg.startsWith("-")) {//Cancel Order
            action = ACTION_CANCEL_ORDER;
        } else if (msg.startsWith("menu") || msg.startsWith("help")) {
            action = ACTION_MENU;
            // Menu takes no argument, so a dummy word is added to get past the two-part check
            // after the keyword switch.
            msg = "menu menu";
        } else {
            Log.e("SMSManager", "Invalid message!" + msg);
            return false;
        }

        // The limit of 2 keeps the whole remainder, spaces included, as the argument for the
        // chosen action.
        arr = msg.split(" ", 2);
        if (arr.length < 2 || arr[1].isEmpty()) {
            Log.e("SMSManager", "Invalid message! " + msg);
            return false;
        }
        msg = arr[1].trim();
        DishManager manager = DishManager.getInstance();
        if (manager == null) {
            Log.e("SMSManager", "SMS Taking System is not ready!");
            send(ctx, sender, "System is not ready, please try again later!");
            return false;
        }

        switch (action) {
            case ACTION_VERIFY:
                return verify(ctx, manager, sender, msg);
            case ACTION_TAKE_ORDER:
                return takeOrder(ctx, manager, sender, msg);
            case ACTION_CHECK_STATUS:
                return checkOrder(ctx, manager, sender, msg);
            case ACTION_CANCEL_ORDER:
                return cancelOrder(ctx, manager, sender, msg);
            case ACTION_MENU:
                String url = PrefManager.getOnlineMenuUrl(ctx);
                if (TextUtils.isEmpty(url)) {
                    send(ctx, sender, "Menu is not available!");
                } else {
                    send(ctx, sender, "Click the link to view menu " + url);
                }
                return true;
        }
        return false;
    }

}

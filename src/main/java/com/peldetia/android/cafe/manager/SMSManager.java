package com.peldetia.android.cafe.manager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.data.ExpiredLinkHashMap;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.Localbackup.TransactionBackUpAppManager;
import com.welnetia.sdk.cloud.Email;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.setting.PrefManager;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class SMSManager extends BroadcastReceiver {

    public static final int DUPLICATE = 11;
    public static final int RECEIPT = 3;
    public static final int ORDER_NUMBER = 1;
    public static final int EMPTY_ORDER = 2;
    public static final int SUCCESS = 0;
    public static final int PENDING = 10;
    public static final int ERROR_INVALID_COMMAND = -100;
    public static final int ERROR_NOT_FOUND = -200;
    public static final int ERROR_TEMP_NOT_AVAILABLE = -201;
    public static final int ERROR_NO_PERMISSION = -300;
    public static final int ERROR_GENERAL = -500;
    public static final int ERROR_PRINTER = -600;
    public static final int ERROR_NO_RESOURCE = -700;
    public static final int ERROR_SAVE_ERROR = -701;
    static final int MAX_PAYLOAD_LENGTH = 2000;
    static final String PREFIX_FORWARD_MSG = "From: ";
    static final int exponentDefault = -1;
    static final int exponentGrabFood = 2;
    public static long lastSuccessfullyCheck = 0;
    String lastMessage = null;
    JSONObject lastMessageObj = null;
    Messaging messageManager = null;
    TelegramManager telegramManager = null;
    TransactionBackUpAppManager transactionBackUpAppManager = null;
    String onlineSever = null;
    int onlineInterval = 10;

    public SMSManager() {
    }

    private static final String ACTION_SMS = "android.provider.Telephony.SMS_RECEIVED";
    public static final String ACTION_ONLINE = "com.peldetia.android.online";
    static final String ACTION_PARSE_PUSH = "com.peldetia.PARSE_PUSH";
    private static final String ACTION_SENT = "com.peldetia.SMS_SENT";
    private static final String ACTION_DELIVERED = "com.peldetia.SMS_DELIVERED";

    private static final String TAG = "SMSManager";

    public static final long SMSExpiryTime = 5 * 1000;
    public static final long TranExpiryTime = 30 * 60 * 1000;
    public static final long PendingExpiryTime = 10 * 60 * 1000;
    /**
     * These maps are shared by all instances; each one is constructed with its own expiry time: 5
     * seconds, 30 minutes and 10 minutes.
     */
    static LinkedHashMap<String, Long> spam = new ExpiredLinkHashMap(SMSExpiryTime);
    static LinkedHashMap<String, Long> tranMap = new ExpiredLinkHashMap(TranExpiryTime);
    static LinkedHashMap<String, Long> pendingMap = new ExpiredLinkHashMap(PendingExpiryTime);
    static AtomicBoolean onlineBusy = null;
    int onlineTempInterval = 0;
    long startOnlineTempInterval = 0;


    public DecimalFormat formatter = null;

    static SMSManager manager = null;

    public SMSManager(Context ctx) {

        // onlineBusy is static but replaced by each new instance, so a flag held by a running
        // processBotty is dropped when another SMSManager is created.
        onlineBusy = new AtomicBoolean(false);
        messageManager = new Messaging(DishManager.getInstance());
        telegramManager = new TelegramManager(DishManager.getInstance(), messageManager);
        transactionBackUpAppManager = new TransactionBackUpAppManager(ctx, DishManager.getInstance());
        formatter = DishManager.getInstance().getCurrencyFormat(false);
        if (PrefManager.isOnlineOrdering(ctx)) {
            new HttpServerThread().start();
        }

    }

    static Messaging getMessagingManager() {
        SMSManager m = SMSManager.getInstance();
        if (m != null && m.messageManager != null) {
            return m.messageManager;
        }
        return null;
    }


    public boolean processBotty(Context ctx, String message) {

        if (onlineBusy == null) {
            DishManager.eventError("SMSManager", "Online not initialized");
            return false;

        }
        // getAndSet makes the busy check and the claim one atomic step, so two overlapping calls
        // cannot both run; the finally block below is what releases the flag, on every exit path
        // including the early returns.
        boolean last = onlineBusy.getAndSet(true);
        if (last) {
            Log.d("SMSManager", "processBotty is busy");
            return false;

        }
        try {

            // Any message containing "reset", in any case, clears both stored markers, so the URL
            // below is built with hour 0 and code 0 and the server may resend every order it still
            // holds.
            if (message.toLowerCase().contains("reset")) {
                PrefManager.setOnlineBottyLastSuccess(ctx, 0);
                PrefManager.setOnlineBottyLastTransaction(ctx, 0);
            }


            long current = System.currentTimeMillis();
            long dateTime = PrefManager.getOnlineBottyLastSuccess(ctx);


            int autoAccept = PrefManager.getOnlineAutoAccept2(ctx);

            // hour of the last successful check, only when it happened on the same day
            int fromHour = 0;
            if (dateTime > 0) {
                Calendar c1 = Calendar.getInstance();
                c1.setTimeInMillis(dateTime);
                int now = c1.get(Calendar.DAY_OF_YEAR);

                Calendar c2 = Calendar.getInstance();
                c2.setTimeInMillis(current);

                // Only the day of the year is compared, not the year, so a last success exactly
                // one year earlier also counts as today. A last success at 14:05 today gives
                // fromHour 14; one on an earlier day gives 0.
                if (now == c2.get(Calendar.DAY_OF_YEAR)) {
                    fromHour = c1.get(Calendar.HOUR_OF_DAY);
                }
            }

            DishManager dishManager = DishManager.getInstance();
            long lastTran = PrefManager.getOnlineBottyLastTransaction(ctx);

            /*SEND BOTTY*/
            String tableList = Order.TABLE_FOR_BOTTY;
            String userList = Order.TABLE_FOR_BOTTY;
            String dtFormat = "dd-MMM / HH:mm";
            String botty = null;


            String customer = PrefManager.getSMSMobileNumber(ctx);
            if (!TextUtils.isEmpty(customer)) {
                for (String sub : customer.split("#")) {
                    // Keys are matched with contains(), checked in this order, so a pair whose
                    // text holds several key words is taken by the first match.
                    if (sub.contains("botty")) {
                        String[] parts = sub.split(":", 2);
                        if (parts.length == 2) botty = parts[1];
                    } else if (sub.contains("timeFormat")) {
                        String[] parts = sub.split(":", 2);
                        if (parts.length == 2) dtFormat = parts[1];
                    } else if (sub.contains("table")) {
                        String[] parts = sub.split(":", 2);
                        if (parts.length == 2) tableList = parts[1];
                    } else if (sub.contains("agent") || sub.contains("user")) {
                        String[] parts = sub.split(":", 2);
                        if (parts.length == 2) userList = parts[1];
                    }
                }
            }


            if (TextUtils.isEmpty(botty)) {
                Log.d("SMSManager", "Botty URL is not defined!");
                return false;
            }

            // The tokens are replaced as plain text: with fromHour 14 and lastTran 1203, "%hour%"
            // becomes "14" and "%code%" becomes "1203".
            String url = botty.replace("%hour%", Integer.toString(fromHour)).replace("%code%", Long.toString(lastTran));

            String reply = Email.getData(url);
            if (reply == null) {
                Log.d("SMSManager", "processBotty has returned empty!");
                return false;
            }

            /*LAST SUCCESS TIME*/
            lastSuccessfullyCheck = System.currentTimeMillis();

            JSONArray orderArray = new JSONArray(reply);
            SimpleDateFormat sdfIn = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
            SimpleDateFormat sdfOut = new SimpleDateFormat(dtFormat);

            for (int i = 0; i < orderArray.length(); i++) {
                JSONObject jsonObject = orderArray.getJSONObject(i);
                String code = jsonObject.getString("code");
                long tranCode = Long.parseLong(code);
                // Codes at or below the stored watermark were handled in an earlier run; this
                // relies on the server issuing increasing numeric codes, and a non-numeric code
                // throws and ends the whole batch.
                if (tranCode <= lastTran) {
                    if (PrefManager.isDebug()) {
                        DishManager.eventInfo("SMSManager", "already process code " + code);
                    }
                    continue;
                }
                // getString throws when the key is missing, so these unused reads still make every
                // order require those fields.
                jsonObject.getString("tran_id");
                String pickup = jsonObject.getString("pickup");
                long ts = 0;
                try {
                    // When pickup does not match yy-MM-dd HH:mm:ss, ts stays 0 and the raw text is
                    // shown unchanged.
                    Date date = sdfIn.parse(pickup);
                    ts = date.getTime();
                    pickup = sdfOut.format(date);
                } catch (Exception e) {
                    // keep the pickup text as received
                }

                JSONObject info = new JSONObject(jsonObject.getString("json"));
                info.optString("outlet_id", "");
                String name = info.optString("name", "???");
                String callName = info.optString("callname", "");
                JSONArray items = info.getJSONArray("items");
                JSONObject payment = info.optJSONObject("payment");
                String paymentString = info.optString("payment", null);
                double total;
                PaymentDetail pDetail;
                if (payment != null) {
                    String paymentType = payment.optString("paymentType", payment.optString("type", "Not Defined"));
                    // The first key found is used: subTotal, then amount, otherwise 0. With no
                    // payment object the total is 0, so any order with priced items logs the
                    // mismatch warning below.
                    total = payment.optDouble("subTotal", payment.optDouble("amount", 0.0));
                    pDetail = new PaymentDetail();
                    pDetail.set(total, total, paymentType);
                } else {
                    total = 0.0;
                    pDetail = null;
                }

                JSONArray orderItems = new JSONArray();
                double sum = 0.0;
                for (int k = 0; k < items.length(); k++) {
                    JSONObject item = items.getJSONObject(k);
                    item.getString("name");
                    double price = item.getDouble("price");
                    int qty = item.optInt("quantity", 1);
                    item.put("qty", qty);
                    int id = item.getInt("id");
                    int sku = item.optInt("sku", id);
                    // amounts are rounded to 4 decimal places
                    sum += Math.round(price * 10000.0 * qty) / 10000.0;
                    item.put("id", sku);
                    item.put("orgId", id);
                    if (item.has("items")) {
                        JSONArray subItems = item.optJSONArray("items");
                        JSONArray newSubItems = new JSONArray();
                        for (int j = 0; j < subItems.length(); j++) {
                            try {
                                JSONObject subItem = subItems.getJSONObject(j);
                                int subId = subItem.getInt("id");
                                int subSku = Integer.parseInt(subItem.optString("sku", Integer.toString(subId)));
                                double subPrice = subItem.optDouble("price", 0.0);
                                int subQty = subItem.optInt("quantity", 1);
                                subItem.put("qty", subQty);
                                if (subPrice > 0.0) {
                                    // The price of a sub item is multiplied by both its own
                                    // quantity and the parent item's quantity; sub items that are
                                    // free or have no price add nothing.
                                    sum += Math.round(subPrice * qty * 10000.0 * subQty) / 10000.0;
                                }
                                subItem.put("id", subSku);
                                subItem.put("orgId", subId);
                                newSubItems.put(subItem);
                            } catch (Exception e) {
                                DishManager.eventError("SMSManager", "sub Item has failed to decode: " + subItems.getJSONObject(j).toString());
                            }
                        }
                        if (newSubItems.length() > 0) {
                            item.put("items", newSubItems);
                        } else {
                            item.remove("items");
                        }
                    }
                    orderItems.put(item);
                }

                if (sum != total) {
                    DishManager.eventWarning("SMSManager", "The calculated total (" + Double.toString(sum)
                            + ") is not the same given total (" + Double.toString(total) + ").");
                }

                // keep only the last digits of the name as the queue number
                try {
                    int queueDigitNo = PrefManager.getQueueDigitNo(ctx);
                    // For example, a name of "A10042" with 3 digits becomes "042"; names that are
                    // already short enough are kept whole.
                    if (name.length() > queueDigitNo) {
                        name = name.substring(name.length() - queueDigitNo, name.length());
                    }
                } catch (Exception e) {
                    Log.d("SMSManager", "Parse NoOfDigit SubString has encountered " + e.getClass().getSimpleName() + ":" + e.getMessage());
                }

                String customerMsg = callName.toLowerCase().compareTo("pickup") == 0
                        ? "Pickup [f:" + name + "]\n" + pickup
                        : callName + " [f:" + name + "]\n" + pickup;
                String pendingRef = "f:" + name;

                JSONObject result = takeOnlineOrder(ctx, dishManager, jsonObject, false, tableList, customerMsg, 0, pendingRef, userList, pDetail, paymentString, orderItems, ts, autoAccept);
                // Only code 1 counts as accepted, and a missing code defaults to 2. In every other
                // case result is read in the error branch, so a null result throws there and ends
                // the batch.
                if (result != null && result.optInt("code", 2) == 1) {
                    DishManager.eventInfo("SMSManager", result.toString());
                } else {
                    AsyncTaskPrinter2 printer = new AsyncTaskPrinter2(null, ctx, null, false,
                            "####################\n\nFoodster Error\n==============\n\nDate/Time: "
                                    + sdfOut.format(new Date(System.currentTimeMillis()))
                                    + "\n\nError Msg:\n" + result.toString()
                                    + "\n\nReceived Info:\n" + jsonObject.toString()
                                    + "\n\n####################",
                            PrefManager.getPaidPrinter(ctx));
                    // The error ticket is printed only when a network printer is attached; the
                    // error event is logged either way.
                    if (printer.hasNetworkPrinterAttached()) {
                        printer.printNow();
                    }
                    DishManager.eventError("SMSManager", result.toString());
                }
                // The transaction watermark is saved after each order, whether it was taken or
                // failed, so a later run skips it either way; an exception partway through the
                // array leaves the earlier orders marked as done.
                PrefManager.setOnlineBottyLastTransaction(ctx, tranCode);
            }

            // The success time is written only when the whole array was processed; it is the value
            // the next call turns into fromHour, so a failed run repeats the same hour window.
            PrefManager.setOnlineBottyLastSuccess(ctx, current);
            return true;

        } catch (Exception e) {
            DishManager.eventError("SMSManager", "processBotty has encountered " + e.getClass().toString() + ": " + e.getMessage());
        } finally {
            onlineBusy.set(false);
        }

        return false;
    }

    /**
     * Copies the year, month and day of src into dst and keeps dst's time of day, then returns dst
     * itself.
     */
    static Calendar setDay(Calendar dst, Date src) {
        Calendar d = Calendar.getInstance();
        d.setTime(src);
        dst.set(Calendar.YEAR, d.get(Calendar.YEAR));
        dst.set(Calendar.MONTH, d.get(Calendar.MONTH));
        dst.set(Calendar.DAY_OF_YEAR, d.get(Calendar.DAY_OF_YEAR));

        return dst;
    }


    /**
     * Logs the timestamp produced for every date and time string pair; a stamp of 0 is reported as
     * an error.
     */
    public static void testTimeStamp() {
        long current = System.currentTimeMillis();

        String[] inbound = {
                "5 Dec 2020",
                "2020/12/05",
                "5 Dec 2020 (today)",
                "2020/12/05 (tomorrow)",
                "2020-12-05",
                "2020-12-05 (today)",
                "Tomorrow/\u660e\u5929",
                "Today/\u4eca\u5929",
        };
        String[] outbound = {
                "now",
                "7pm - 8pm",
                "7pm",
                "19:00 - 20:00",
                "7:20pm - 8:30pm",
                "7.30am",
                "Now/\u73b0\u5728",
                "Now/\u73b0\u5728"
        };


        SimpleDateFormat sdfEnd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (String msg : inbound) {
            for (String time : outbound) {
                long stamp = getTimestamp(current, msg, time);
                String result = "In: " + msg + " | " + time;
                Log.d("TESTING", result);

                if (stamp == 0) Log.d("TESTING", "Out: ERROR");
                else {
                    result = sdfEnd.format(new Date(stamp));
                    Log.d("TESTING", "Out: " + result);
                }
            }
        }
    }


}

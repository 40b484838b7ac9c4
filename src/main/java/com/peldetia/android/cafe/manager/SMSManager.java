/*
 * Collects orders from several entry paths and turns each one into a saved Order. The paths are
 * SMS and push broadcasts, a small HTTP server running on its own threads, a remote order feed
 * polled by processBotty, and cloud order rows polled on an alarm timer. Text item lines go to
 * takeOrder, JSON items to takeOrderJson, and cloud rows to Online.processOrder, which passes
 * their item lines on to takeOrder; all three end in saveOrder, which numbers, saves and prints.
 * Replies leave through send, either as an SMS or as lastMessage for the HTTP reply, or as
 * setMessage JSON codes. Static expiring maps keep spam timestamps and tran_id progress across
 * request threads. register must run first: it creates the instance that getInstance, the timer
 * and makePayment rely on, and it schedules the first timer tick.
 */
package com.peldetia.android.cafe.manager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.data.ExpiredLinkHashMap;
import com.welnetia.sdk.AbstractNotiManager;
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
import android.graphics.Bitmap;
import com.peldetia.android.cafe.manager.data.JSONMap;
import com.peldetia.android.cafe.manager.data.Sender;
import com.welnetia.sdk.CRM.Pineapple.Pref;
import com.welnetia.sdk.CRM.Pineapple.Setup;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.cloud.ReportCloud;
import com.welnetia.sdk.data.ErrorException;
import com.parse.ParseObject;
import java.util.ArrayList;
import java.util.List;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.telephony.SmsManager;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.OrderDetail;
import com.peldetia.android.cafe.printer.PrintOrderGeneric;
import com.peldetia.android.cafe.printer.PrintReceiptGeneric;
import com.peldetia.android.cafe.printer.PrinterResource;
import com.welnetia.sdk.data.PaymentMode;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.TableInfo;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrinterSetting;
import com.welnetia.sdk.setting.TempNetworkPrinter;
import org.json.JSONException;
import java.util.HashMap;
import com.welnetia.sdk.CRM.Eber.EberMember;
import com.welnetia.sdk.CRM.Pineapple.PineappleMember;
import com.welnetia.sdk.data.AbstractJSONMember;
import com.welnetia.sdk.data.CategoryMaster;
import java.util.HashSet;
import java.util.Map;
import com.CRM.eber.activity.AsyncRedeemEber;
import com.peldetia.android.cafe.asyncTask.AsyncTaskMemberClosedBill;
import com.welnetia.sdk.CRM.Eber.RedeemResults;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.data.Department;
import com.welnetia.sdk.printer.PrintJob;
import org.json.JSONTokener;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;
import com.peldetia.android.R;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import java.net.Socket;
import java.util.Iterator;
import com.peldetia.android.cafe.helper.UrlHelper;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import com.welnetia.sdk.cloud.FoodPandaManager;
import com.welnetia.sdk.cloud.GrabFoodManager;
import com.welnetia.sdk.data.TerminalPaymentData;
import java.net.ServerSocket;
import com.elmezo.androidmads.telegrambotlibrary.Telegram;
import com.elmezo.androidmads.telegrambotlibrary.Utils.TelegramCallback;
import com.elmezo.androidmads.telegrambotlibrary.models.Message;
import com.welnetia.sdk.CRM.Pineapple.SocialMember;
import java.net.URLEncoder;
import okhttp3.Call;

/**
 * Receives order messages. The two processWelneTia overloads share the onlineBusy guard, so at
 * most one of them processes orders at any moment.
 *
 * Turns incoming text commands into order, verify, status, cancel and menu actions.
 *
 * Broadcast receiver that turns incoming orders into saved orders. It prints them and replies to
 * the sender with the receipt or order HTML.
 */
public class SMSManager extends BroadcastReceiver {

    /**
     * Result codes that setMessage writes into the "code" field of every JSON reply, and that
     * ErrorException carries. processBotty treats 1 (ORDER_NUMBER) as a taken order. The values 2,
     * 3, 10 and 11 report other outcomes, and every negative value is a failure whose text is in
     * "msg".
     */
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
    /**
     * Upper bound for a POST /json body. The reader in HttpResponseThread rejects any declared
     * Content-Length above 2000 with its own local constant of the same value.
     */
    static final int MAX_PAYLOAD_LENGTH = 2000;
    /**
     * Prefix that fowardMsg puts in front of every forwarded copy. receiver drops incoming texts
     * that start with the same text, so a forwarded copy that comes back as an SMS is not parsed
     * as an order.
     */
    static final String PREFIX_FORWARD_MSG = "From: ";
    /**
     * Decimal-place arguments for getAmount. With -1, amounts are read as plain decimals; with 2,
     * they are integer minor units, so 1250 becomes 12.5. The Grabfood parser uses 2 when the
     * payload gives no currency exponent.
     */
    static final int exponentDefault = -1;
    static final int exponentGrabFood = 2;
    /**
     * Wall-clock time of the last poll that got a reply. processBotty sets it as soon as the
     * remote reply arrives, and both processWelneTia overloads set it after a pass completes.
     */
    public static long lastSuccessfullyCheck = 0;
    /**
     * Reply text of the latest send and its JSON error form. send and the Online pass write them,
     * and verify copies them into the cloud row. HttpResponseThread clears lastMessage under a
     * lock on this instance before calling parseMsg, so it can return that reply as the HTTP body.
     */
    String lastMessage = null;
    JSONObject lastMessageObj = null;
    /**
     * Helpers built once in the constructor. On each timer tick, onReceive uses messageManager to
     * poll the online server and telegramManager to push updates.
     */
    Messaging messageManager = null;
    TelegramManager telegramManager = null;
    TransactionBackUpAppManager transactionBackUpAppManager = null;
    /**
     * Online server and polling interval in seconds, both filled by register from the plan. When
     * the server is empty, no timer tick is ever scheduled.
     */
    String onlineSever = null;
    int onlineInterval = 10;

    public SMSManager() {
    }

    /**
     * Broadcast actions this receiver handles. onReceive, send and register use the same strings
     * as literals, so a change here must be made there as well.
     */
    private static final String ACTION_SMS = "android.provider.Telephony.SMS_RECEIVED";
    public static final String ACTION_ONLINE = "com.peldetia.android.online";
    static final String ACTION_PARSE_PUSH = "com.peldetia.PARSE_PUSH";
    private static final String ACTION_SENT = "com.peldetia.SMS_SENT";
    private static final String ACTION_DELIVERED = "com.peldetia.SMS_DELIVERED";

    private static final String TAG = "SMSManager";

    /**
     * Expiry spans in milliseconds: 5 s for the spam check, 30 min for remembered tran_id results,
     * and 10 min for tran_id values still being processed.
     */
    public static final long SMSExpiryTime = 5 * 1000;
    public static final long TranExpiryTime = 30 * 60 * 1000;
    public static final long PendingExpiryTime = 10 * 60 * 1000;
    /**
     * These maps are static, so every request thread shares them. spam maps sender text to its
     * last accepted time. tranMap maps a tran_id to the receipt number it produced, so a repeat is
     * answered DUPLICATE. pendingMap maps a tran_id in progress to its start time, so a concurrent
     * repeat is answered PENDING.
     */
    static LinkedHashMap<String, Long> spam = new ExpiredLinkHashMap(SMSExpiryTime);
    static LinkedHashMap<String, Long> tranMap = new ExpiredLinkHashMap(TranExpiryTime);
    static LinkedHashMap<String, Long> pendingMap = new ExpiredLinkHashMap(PendingExpiryTime);
    /**
     * Guard shared by processBotty and both processWelneTia overloads. Each one claims it with
     * getAndSet and clears it in finally. It stays null until an instance is built; in that case
     * they log an error and return without polling.
     */
    static AtomicBoolean onlineBusy = null;
    /**
     * Temporary polling interval in seconds, and the time it was set. getPollingInterval uses it
     * in place of onlineInterval for five minutes.
     */
    int onlineTempInterval = 0;
    long startOnlineTempInterval = 0;


    /**
     * Currency format from DishManager. Payment amounts, grouped totals and receipt summaries are
     * rounded through getPriceFormatted with it.
     */
    public DecimalFormat formatter = null;

    /**
     * Instance created by register and returned by getInstance. The timer thread and makePayment
     * reach this receiver through it.
     */
    static SMSManager manager = null;

    /**
     * Builds the helpers from the DishManager singleton, which must exist before register runs,
     * because getCurrencyFormat is called on it. The embedded HTTP listener starts only when
     * online ordering is enabled, and HttpServerThread checks that setting again on its own
     * thread.
     */
    public SMSManager(Context ctx) {

        onlineBusy = new AtomicBoolean(false);
        messageManager = new Messaging(DishManager.getInstance());
        telegramManager = new TelegramManager(DishManager.getInstance(), messageManager);
        transactionBackUpAppManager = new TransactionBackUpAppManager(ctx, DishManager.getInstance());
        formatter = DishManager.getInstance().getCurrencyFormat(false);
        if (PrefManager.isOnlineOrdering(ctx)) {
            new HttpServerThread().start();
        }

    }

    /**
     * Returns null when register has not run yet or the helper was never built.
     */
    static Messaging getMessagingManager() {
        SMSManager m = SMSManager.getInstance();
        if (m != null && m.messageManager != null) {
            return m.messageManager;
        }
        return null;
    }


    /**
     * Polls an order URL taken from the SMS mobile-number setting and turns each new entry into an
     * online order through takeOnlineOrder. It keeps two stored checkpoints: the highest processed
     * "code" and the time of the last full pass. Returns false when busy, not configured,
     * unreachable, or on any exception. Entries processed before an exception keep their advanced
     * code checkpoint.
     */
    public boolean processBotty(Context ctx, String message) {

        if (onlineBusy == null) {
            DishManager.eventError("SMSManager", "Online not initialized");
            return false;

        }
        // getAndSet tests and claims the flag in one atomic step. A second caller therefore
        // returns false here and never clears the flag that the first caller holds.
        boolean last = onlineBusy.getAndSet(true);
        if (last) {
            Log.d("SMSManager", "processBotty is busy");
            return false;

        }
        try {

            // A message containing "reset" clears both checkpoints, so the fetch below asks from
            // hour 0 and code 0, and every entry in the reply counts as new.
            if (message.toLowerCase().contains("reset")) {
                PrefManager.setOnlineBottyLastSuccess(ctx, 0);
                PrefManager.setOnlineBottyLastTransaction(ctx, 0);
            }


            long current = System.currentTimeMillis();
            long dateTime = PrefManager.getOnlineBottyLastSuccess(ctx);


            int autoAccept = PrefManager.getOnlineAutoAccept2(ctx);

            // hour of the last successful check, only when it happened on the same day
            int fromHour = 0;
            // fromHour is the hour of the last full pass, but only when that pass fell on the same
            // day of the year as now. A last pass at 09:40 today sends 9; one made yesterday sends
            // 0.
            if (dateTime > 0) {
                Calendar c1 = Calendar.getInstance();
                c1.setTimeInMillis(dateTime);
                int now = c1.get(Calendar.DAY_OF_YEAR);

                Calendar c2 = Calendar.getInstance();
                c2.setTimeInMillis(current);

                if (now == c2.get(Calendar.DAY_OF_YEAR)) {
                    fromHour = c1.get(Calendar.HOUR_OF_DAY);
                }
            }

            DishManager dishManager = DishManager.getInstance();
            // Codes at or below this stored value were already handled and are skipped in the loop
            // below. The value is read once, so every entry in one reply is compared with the same
            // starting checkpoint.
            long lastTran = PrefManager.getOnlineBottyLastTransaction(ctx);

            /*SEND BOTTY*/
            String tableList = Order.TABLE_FOR_BOTTY;
            // Defaults for the table type and the source passed to takeOnlineOrder. The "table"
            // entry and the "agent" or "user" entry of the setting below can replace them.
            String userList = Order.TABLE_FOR_BOTTY;
            String dtFormat = "dd-MMM / HH:mm";
            String botty = null;


            // The setting is a '#'-separated list of name:value entries. Each entry is split only
            // at its first colon, so values may contain colons. For
            // "botty:<url>#timeFormat:HH:mm#table:T", botty is the URL, dtFormat is "HH:mm" and
            // tableList is "T". Entries are matched with contains in the order botty, timeFormat,
            // table, agent/user.
            String customer = PrefManager.getSMSMobileNumber(ctx);
            if (!TextUtils.isEmpty(customer)) {
                for (String sub : customer.split("#")) {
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


            // Without a botty entry there is nothing to poll, so the pass ends without touching
            // either checkpoint.
            if (TextUtils.isEmpty(botty)) {
                Log.d("SMSManager", "Botty URL is not defined!");
                return false;
            }

            // The URL placeholders are filled from the checkpoints. With fromHour 9 and lastTran
            // 1042, "...h=%hour%&c=%code%" becomes "...h=9&c=1042".
            String url = botty.replace("%hour%", Integer.toString(fromHour)).replace("%code%", Long.toString(lastTran));

            // A null reply ends the pass as a failure and leaves both checkpoints unchanged, so
            // the same range is requested again next time.
            String reply = Email.getData(url);
            if (reply == null) {
                Log.d("SMSManager", "processBotty has returned empty!");
                return false;
            }

            /*LAST SUCCESS TIME*/
            lastSuccessfullyCheck = System.currentTimeMillis();

            // The reply must be a JSON array of objects, each with "code", "tran_id", "pickup" and
            // a nested "json" string. A reply in any other form throws and ends in the catch
            // below.
            JSONArray orderArray = new JSONArray(reply);
            SimpleDateFormat sdfIn = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
            SimpleDateFormat sdfOut = new SimpleDateFormat(dtFormat);

            for (int i = 0; i < orderArray.length(); i++) {
                JSONObject jsonObject = orderArray.getJSONObject(i);
                String code = jsonObject.getString("code");
                // code is parsed as a long. A non-numeric code throws and ends the whole pass, and
                // the entries after it wait for the next pass.
                long tranCode = Long.parseLong(code);
                // The stored checkpoint below takes each processed code in turn. After a normal
                // pass it therefore holds the code of the last entry handled.
                if (tranCode <= lastTran) {
                    if (PrefManager.isDebug()) {
                        DishManager.eventInfo("SMSManager", "already process code " + code);
                    }
                    continue;
                }
                // getString throws when "tran_id" is missing, which ends the pass. takeOnlineOrder
                // reads the same key again to register the transaction.
                jsonObject.getString("tran_id");
                String pickup = jsonObject.getString("pickup");
                // If the "yy-MM-dd HH:mm:ss" parse fails, ts stays 0 and pickup keeps its received
                // text. On success, "20-12-05 19:30:00" sets ts to that instant, and pickup is
                // reformatted with dtFormat, e.g. "05-Dec / 19:30" with the default pattern and an
                // English locale.
                long ts = 0;
                try {
                    Date date = sdfIn.parse(pickup);
                    ts = date.getTime();
                    pickup = sdfOut.format(date);
                } catch (Exception e) {
                    // keep the pickup text as received
                }

                // The order details sit in a JSON string under "json", so they are parsed as a
                // second object. "items" is required, and its absence throws.
                JSONObject info = new JSONObject(jsonObject.getString("json"));
                info.optString("outlet_id", "");
                String name = info.optString("name", "???");
                String callName = info.optString("callname", "");
                JSONArray items = info.getJSONArray("items");
                JSONObject payment = info.optJSONObject("payment");
                String paymentString = info.optString("payment", null);
                double total;
                PaymentDetail pDetail;
                // When "payment" is an object, its paymentType (or type) and subTotal (or amount)
                // become a PaymentDetail whose amount and total are equal. When it is a plain
                // string, optJSONObject gives null: no payment is attached and total stays 0. In
                // both cases optString passes the text form on as the memo.
                if (payment != null) {
                    String paymentType = payment.optString("paymentType", payment.optString("type", "Not Defined"));
                    total = payment.optDouble("subTotal", payment.optDouble("amount", 0.0));
                    pDetail = new PaymentDetail();
                    pDetail.set(total, total, paymentType);
                } else {
                    total = 0.0;
                    pDetail = null;
                }

                // Each item is rewritten in place before it is passed on. "quantity" is copied to
                // "qty", the "sku" (or the id when there is no sku) becomes "id", and the original
                // id is kept as "orgId". {"id":12,"sku":3452,"price":4.5,"quantity":2} becomes id
                // 3452, orgId 12, qty 2, and adds 9.0 to sum.
                JSONArray orderItems = new JSONArray();
                double sum = 0.0;
                for (int k = 0; k < items.length(); k++) {
                    JSONObject item = items.getJSONObject(k);
                    item.getString("name");
                    // The getString on "name" just above and getDouble here both throw when an
                    // item lacks a name or a price, which ends the pass.
                    double price = item.getDouble("price");
                    int qty = item.optInt("quantity", 1);
                    item.put("qty", qty);
                    int id = item.getInt("id");
                    int sku = item.optInt("sku", id);
                    // amounts are rounded to 4 decimal places
                    sum += Math.round(price * 10000.0 * qty) / 10000.0;
                    item.put("id", sku);
                    item.put("orgId", id);
                    // Sub-items get the same rewrite. Their price counts toward sum multiplied by
                    // both the parent quantity and their own: a 0.50 sub-item with quantity 3
                    // under an item with quantity 2 adds 3.0.
                    if (item.has("items")) {
                        JSONArray subItems = item.optJSONArray("items");
                        JSONArray newSubItems = new JSONArray();
                        for (int j = 0; j < subItems.length(); j++) {
                            try {
                                JSONObject subItem = subItems.getJSONObject(j);
                                int subId = subItem.getInt("id");
                                // A sub-item's sku is read as text and parsed as an int, so a
                                // non-numeric sku throws. The catch logs that sub-item and leaves
                                // it out instead of failing the order.
                                int subSku = Integer.parseInt(subItem.optString("sku", Integer.toString(subId)));
                                double subPrice = subItem.optDouble("price", 0.0);
                                int subQty = subItem.optInt("quantity", 1);
                                subItem.put("qty", subQty);
                                // Zero or negative sub-item prices are not added to sum.
                                if (subPrice > 0.0) {
                                    sum += Math.round(subPrice * qty * 10000.0 * subQty) / 10000.0;
                                }
                                subItem.put("id", subSku);
                                subItem.put("orgId", subId);
                                newSubItems.put(subItem);
                            } catch (Exception e) {
                                DishManager.eventError("SMSManager", "sub Item has failed to decode: " + subItems.getJSONObject(j).toString());
                            }
                        }
                        // An item whose sub-items all failed loses its "items" key, so
                        // takeOrderJson does not look for set items under it.
                        if (newSubItems.length() > 0) {
                            item.put("items", newSubItems);
                        } else {
                            item.remove("items");
                        }
                    }
                    orderItems.put(item);
                }

                // A mismatch between the summed item prices and the payment's subTotal is only
                // logged, and the order is still taken. With no payment object, total is 0, so any
                // priced order logs this warning.
                if (sum != total) {
                    DishManager.eventWarning("SMSManager", "The calculated total (" + Double.toString(sum)
                            + ") is not the same given total (" + Double.toString(total) + ").");
                }

                // keep only the last digits of the name as the queue number
                try {
                    // queueDigitNo is the number of trailing characters kept: with 3, the name
                    // "A10023" becomes "023". Names no longer than that are kept whole.
                    int queueDigitNo = PrefManager.getQueueDigitNo(ctx);
                    if (name.length() > queueDigitNo) {
                        name = name.substring(name.length() - queueDigitNo, name.length());
                    }
                } catch (Exception e) {
                    Log.d("SMSManager", "Parse NoOfDigit SubString has encountered " + e.getClass().getSimpleName() + ":" + e.getMessage());
                }

                // The callname "pickup" (in any case) gives the fixed label "Pickup". Any other
                // callname is shown as given, e.g. "Table 5 [f:023]", followed by the formatted
                // pickup time on a second line. This text becomes the table number of the order.
                String customerMsg = callName.toLowerCase().compareTo("pickup") == 0
                        ? "Pickup [f:" + name + "]\n" + pickup
                        : callName + " [f:" + name + "]\n" + pickup;
                String pendingRef = "f:" + name;

                JSONObject result = takeOnlineOrder(ctx, dishManager, jsonObject, false, tableList, customerMsg, 0, pendingRef, userList, pDetail, paymentString, orderItems, ts, autoAccept);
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
                    if (printer.hasNetworkPrinterAttached()) {
                        printer.printNow();
                    }
                    DishManager.eventError("SMSManager", result.toString());
                }
                PrefManager.setOnlineBottyLastTransaction(ctx, tranCode);
            }

            PrefManager.setOnlineBottyLastSuccess(ctx, current);
            return true;

        } catch (Exception e) {
            DishManager.eventError("SMSManager", "processBotty has encountered " + e.getClass().toString() + ": " + e.getMessage());
        } finally {
            onlineBusy.set(false);
        }

        return false;
    }

    static Calendar setDay(Calendar dst, Date src) {
        Calendar d = Calendar.getInstance();
        d.setTime(src);
        dst.set(Calendar.YEAR, d.get(Calendar.YEAR));
        dst.set(Calendar.MONTH, d.get(Calendar.MONTH));
        dst.set(Calendar.DAY_OF_YEAR, d.get(Calendar.DAY_OF_YEAR));

        return dst;
    }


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



	static long getTimestamp(long timestamp, String date, String time) {
		Calendar mydate = Calendar.getInstance();
		mydate.setTimeInMillis(timestamp);
		mydate.set(Calendar.SECOND, 0);
		Calendar tmpdate = null;

		if (!TextUtils.isEmpty(date)) {
			String day = date.trim().toLowerCase();
			if (day.contains("(")) {
				int pos = day.indexOf("(");
				day = day.substring(0, pos).trim();
			}
			// "now" and "today" keep the given day
			if (!day.contains("now") && !day.contains("today")) {
				if (day.contains("tomorrow")) {
					mydate.add(Calendar.DATE, 1);
				} else if (day.matches(".*[a-zA-Z]+.*")) {
					try {
						// Format type 01 16 jan 2013
						day = day.trim();
						mydate = setDay(mydate,
								new SimpleDateFormat("dd MMM yyyy").parse(day));
					} catch (Exception e) {
						try {
							// Format type 01 16 january 2013
							mydate = setDay(mydate,
									new SimpleDateFormat("dd MMMM yyyy")
											.parse(day));
						} catch (Exception e1) {
							DishManager.eventWarning("SMSManager", "Encountered "
									+ e1.getClass().getSimpleName()
									+ "when decode date (" + date + "): "
									+ e1.getMessage());
							mydate = null;
						}
					}
				} else {
					try {
						// Format type 1 2013-02-01
						day = day.replaceAll("/", "-").trim();
						mydate = setDay(mydate,
								new SimpleDateFormat("yyyy-MM-dd").parse(day));
					} catch (Exception e) {
						try {
							mydate = setDay(mydate,
									new SimpleDateFormat("yyyy-M-dd").parse(day));
						} catch (Exception e1) {
							DishManager.eventWarning("SMSManager", "Encountered "
									+ e1.getClass().getSimpleName()
									+ "when decode date (" + date + "): "
									+ e1.getMessage());
							mydate = null;
						}
					}
				}
			}
		}
		if (!TextUtils.isEmpty(time)) {
			if (!time.toLowerCase().contains("now")) {
				try {
					String t = time.trim().toLowerCase();
					if (t.contains("-")) {
						int pos = t.indexOf("-");
						t = t.substring(0, pos).trim();
					}
					boolean ispm = t.contains("pm");
					t = t.replaceAll("pm", "");
					t = t.replaceAll("am", "");
					t = t.replaceAll(":", ".");
					String temp[] = t.split("\\.");
					int hour = temp.length >= 1 ? Integer.parseInt(temp[0]) : 0;
					int min = temp.length >= 2 ? Integer.parseInt(temp[1]) : 0;
					mydate.set(Calendar.HOUR_OF_DAY, ispm && hour < 12 ? hour + 12 : hour);
					mydate.set(Calendar.MINUTE, min);
					tmpdate = mydate;
				} catch (Exception e) {
					DishManager.eventWarning("SMSManager", "Encountered "
							+ e.getClass().getSimpleName()
							+ "when decode time (" + time + "): "
							+ e.getMessage());
				}
			} else
				tmpdate = mydate;
		} else if (mydate != null) {
			mydate.set(Calendar.HOUR_OF_DAY, 0);
			mydate.set(Calendar.MINUTE, 0);
			tmpdate = mydate;
		}
		
		if (tmpdate == null)
			return 0;
		return tmpdate.getTimeInMillis();
	}

	Double getAmount(DishManager mm, JSONObject jObj, String key, int decPlace) {
		if (jObj.has(key)) {
			if (decPlace == -1)
				return jObj.optDouble(key, 0);
			else {
				int val;
				val = jObj.optInt(key, 0);
				if (val == 0)
					return null;

				if (val != 0) {
					Double amount = new Double(val);
					for (int i = 0; i < decPlace; ++i)
						amount /= 10;
					return amount;
				}
				return null;
			}
		}
		return null;
	}

	Double getAmount(String val, int decPlace) {
		if (decPlace == -1)
			return Double.parseDouble(val);

		int value = Integer.parseInt(val);
		Double amount = new Double(value);
		for (int i = 0; i < decPlace; ++i)
			amount /= 10;
		return amount;
	}

	static public String generateReceiptLink(Context context, DishManager mm,
			Order order) {
		String bodyorg = (String) getReceipt(context, mm, order, 1, 48, false);
		if (!TextUtils.isEmpty(bodyorg)) {
			String title = PrefManager.getReceiptHeader(context);
			if (!TextUtils.isEmpty(title)) {
				for (String line : title.split("\n")) {
					title = line.trim();
					if (!TextUtils.isEmpty(title))
						break;
				}
			}
			String body = bodyorg;
			if (bodyorg.indexOf("<body>") > 0 && bodyorg.indexOf("</body>") > 0)
				body = body.substring(bodyorg.indexOf("<body>") + 6,
						bodyorg.indexOf("</body>"));
			String filename = PrefManager.getDevice()
					+ System.currentTimeMillis() * 1000L;
			bodyorg = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
					+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
					+ "<link rel=\"shortcut icon\" href=\"https://www.welnetia.com/public/img/favicon.png\"/>"
					+ "<title>"
					+ title
					+ "</title>"
					+ "<meta name=\"og:title\" content=\""
					+ title
					+ "\"/>"
					+ "<meta name=\"og:type\" content=\"Restaurant Supply\"/>"
					+ "<meta name=\"og:site_name\" content=\""
					+ title
					+ "\"/>"
					+ "<meta charset=\"utf-8\">"
					+ "</head><body>"
					+ body.replace("\n", "<br>")
					+ "</body></html>";
			return Email.uploadFile(true, filename + ".html", "html", bodyorg);

		} else {
			return null;
		}
	}

	static public String generateReceiptBitmapLink(Context context,
			DishManager mm, Order order) {
		Bitmap bodyorg = (Bitmap) getReceipt(context, mm, order, 2, 576, false);
		if (bodyorg != null) {
			String filename = PrefManager.getDevice()
					+ System.currentTimeMillis() * 1000L;
			return Email.uploadFile(true, filename, bodyorg);
		} else {
			return null;
		}
	}

	public int processWelneTia(Context context, String key,
			JSONObject jsonuserdata, boolean syncDevice, String threadName) {

		if (onlineBusy == null) {
			DishManager.eventError("SMSManager", "Online not initialized");
			return -1;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
		if (!onlineBusy.getAndSet(true)) {
			long currentCheck = 0;
			try {
				int membership = MyPlan.getPlanMembership(context);
				Setup setup = null;
				if (membership == 10
						|| membership == 11
						|| membership == 100)
					setup = (new Pref(context)).getSetup();
				int verification = PrefManager.getOnlineVerification(context);
				long membertagexpired = 0;
				if (verification == 2)
					membertagexpired = PrefManager.getOnlineTagExpiredTime(context);

				boolean rejectAutoIfNotInTable = PrefManager
						.getOnlineRejectOrderNotInTablelist(context);
				int onlineBookMark = PrefManager.getOnlineBookmark(context);
				int autodecline = PrefManager
						.getOnlineAutoAccept2(context);
				
				currentCheck = System.currentTimeMillis();
				long expiredTime = PrefManager.getOnlineExpiredTime(context);
				DishManager mm = DishManager.getInstance();
				if (PrefManager.getOnlineWelneTiaLastTransaction(context) == 0)
					PrefManager.getOpeningTimeOfTheDay(context, true);
				if (mm.getCloudManager().getReportManager() != null) {
					String title = PrefManager.getReceiptHeader(context);
					if (!TextUtils.isEmpty(title)) {
						for (String line : title.split("\n")) {
							title = line.trim();
							if (!TextUtils.isEmpty(title))
								break;
						}
					}
					if (TextUtils.isEmpty(title))
						title = "ZapsOrder";
					if (jsonuserdata.has("key"))
						DishManager.eventInfo("SMSManager", "Start:"
								+ jsonuserdata.get("key"));

					Online online = new Online();
					online.processOrder(//
							mm, //
							context, //
							setup, //
							title, //
							sdf, //
							verification, //
							membertagexpired, //
							new ParseJsonObject(jsonuserdata, key), //
							currentCheck, //
							expiredTime, //
							false, //
							rejectAutoIfNotInTable, //
							onlineBookMark, //
							false, //
							autodecline //
					);
				} else
					throw new ErrorException(ERROR_NO_RESOURCE,
							"The cloud manager is not ready!");

				lastSuccessfullyCheck = System.currentTimeMillis();
				PrefManager
						.setOnlineWelneTiaLastSuccess(context, currentCheck);

			} catch (Exception e) {
				DishManager.eventError("SMSManager",
						"processWelneTia has encountered "
								+ e.getClass().toString() + ":" + e.getMessage());
				AsyncTaskPrinter2 printer = new AsyncTaskPrinter2(null,
						context,
						null,
						false,
						"####################\n\n"
								+ "WelneTia Online Error\n==============\n\n"
								+ "Date/Time: "
								+ sdf.format(new Date(System.currentTimeMillis()))
								+ "\n\n"
								+ "Error:\n"
								+ e.getClass().toString()
								+ "\n\n"
								+ "Details:\n"
								+ e.getMessage()
								+ "\n\n\n"
								+ e.getStackTrace()[0].toString()
								+ "\n"
								+ e.getStackTrace()[1].toString()
								+ "####################",
						PrefManager.getReceiptPrinter(context));
				if (printer.hasNetworkPrinterAttached())
					printer.printNow();
				return -1;
			} finally {
				onlineBusy.set(false);
			}
			return 1;
		} else {
			Log.e("SMSManager", "processWelneTia is busy - called by " + threadName);
			return 0;
		}

	}

	public boolean processWelneTia(Context context, String threadName) {
		if (onlineBusy == null) {
			DishManager.eventError("SMSManager", "Online not initialized");
			return false;
		}
		int membership = MyPlan.getPlanMembership(context);
		Setup setup = null;
		if (membership == 10
				|| membership == 11
				|| membership == 100)
			setup = (new Pref(context)).getSetup();

		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
		int verification = PrefManager.getOnlineVerification(context);
		long membertagexpired = 0;
		if (verification == 2)
			membertagexpired = PrefManager.getOnlineTagExpiredTime(context);
		boolean rejectAutoIfNotInTable = PrefManager
				.getOnlineRejectOrderNotInTablelist(context);
		int onlineBookMark = PrefManager.getOnlineBookmark(context);
		int autodecline = PrefManager
				.getOnlineAutoAccept2(context);
		if (!onlineBusy.getAndSet(true)) {
			long currentCheck = 0;
			try {
				if (threadName.toLowerCase().contains("reset"))
					PrefManager.setOnlineWelneTiaLastTransaction(context, 0);

				currentCheck = System.currentTimeMillis();
				PrefManager.getOnlineWelneTiaLastSuccess(context);
				long expiredTime = PrefManager.getOnlineExpiredTime(context);
				DishManager mm = DishManager.getInstance();
				long lastTransactionTime = PrefManager
						.getOnlineWelneTiaLastTransaction(context);
				if (lastTransactionTime == 0)
					lastTransactionTime = PrefManager.getOpeningTimeOfTheDay(context, true);
				ReportCloud report = mm.getCloudManager()
						.getReportManager();
				if (report != null) {
					List<ParseObject> list = report
							.getListOrderPending(lastTransactionTime);
					if (list != null) {
						String title = PrefManager.getReceiptHeader(context);
						if (!TextUtils.isEmpty(title)) {
							for (String line : title.split("\n")) {
								title = line.trim();
								if (!TextUtils.isEmpty(title))
									break;
							}
						}
						if (TextUtils.isEmpty(title))
							title = "ZapsOrder";
						for (ParseObject jobj : list) {
							if (jobj.has("key")) {
								DishManager
										.eventInfo("SMSManager", "lastTransactionTime: "
												+ lastTransactionTime);
								DishManager.eventInfo("SMSManager", "Start:"
										+ jobj.get("key"));
							}

							Online online = new Online();
							online.processOrder(//
									mm, //
									context, //
									setup, //
									title, //
									sdf, //
									verification, //
									membertagexpired, //
									new ParseJsonObject(report, jobj), //
									currentCheck, //
									expiredTime, //
									true, //
									rejectAutoIfNotInTable, //
									onlineBookMark, //
									false, //
									autodecline //
							);
						}

						lastSuccessfullyCheck = System.currentTimeMillis();
						PrefManager
								.setOnlineWelneTiaLastSuccess(context, currentCheck);
					}
				} else
					throw new ErrorException(ERROR_NO_RESOURCE,
							"The cloud manager is not ready!");

			} catch (Exception e) {
				DishManager.eventError("SMSManager",
						"processWelneTia has encountered "
								+ e.getClass().toString() + ":" + e.getMessage());
				AsyncTaskPrinter2 printer = new AsyncTaskPrinter2(null,
						context,
						null,
						false,
						"####################\n\n"
								+ "WelneTia Online Error\n==============\n\n"
								+ "Date/Time: "
								+ sdf.format(new Date(System.currentTimeMillis()))
								+ "\n\n"
								+ "Error:\n"
								+ e.getClass().toString()
								+ "\n\n"
								+ "Details:\n"
								+ e.getMessage()
								+ "\n\n\n"
								+ e.getStackTrace()[0].toString()
								+ "\n"
								+ e.getStackTrace()[1].toString()
								+ "####################",
						PrefManager.getReceiptPrinter(context));
				if (printer.hasNetworkPrinterAttached())
					printer.printNow();
				return false;
			} finally {
				onlineBusy.set(false);
			}
			return true;
		} else {
			Log.e("SMSManager", "processWelneTia is busy");
			return false;
		}
	}

	List<String> stringAslist(String[] from) {
		// Create a List from String Array elements
		
		List<String> to = new ArrayList<String>();
		for(String aItem : from)
			to.add(aItem);
		return to;
	}
	
	/*
	 * Merges consecutive "key qty [tag]" entries with the same key and tag
	 * by summing their quantities.
	 */
	List<String> preOrderCheck(String into, boolean noCombine) {
		List<String> items = null;

		if (into == null)
			return null;

		items = stringAslist(into.split(","));

		if (items != null && items.size() == 1 || noCombine)
			return items;

		List<String> aNewItems = null;
		try {
			int i = 0, amount1, amount2;
			String key1, key2, tag1, tag2;
			aNewItems = new ArrayList<String>();

			for (i = 0; i < items.size(); ) {

				String[] fItem = items.get(i).trim().split(" ", 3);

				key1 = fItem[0].trim();
				amount1 = 1;
				tag1 = "";

				if (fItem.length > 1) {
					amount1 = Integer.parseInt(fItem[1]);
					tag1 = fItem.length > 2 ? fItem[2].trim() : "";
				}

				for (i += 1; i < items.size(); ) {
					String[] sItem = items.get(i).trim().split(" ", 3);

					key2 = sItem[0].trim();
					amount2 = 1;
					tag2 = "";

					if (sItem.length > 1) {
						amount2 = Integer.parseInt(sItem[1]);
						tag2 = sItem.length > 2 ? sItem[2].trim() : "";
					}

					if (key1.compareTo(key2) == 0 && tag1.compareTo(tag2) == 0) {
						amount1 += amount2;
						i += 1;
					} else {
						break;
					}
				}


				if (TextUtils.isEmpty(tag1))
					aNewItems.add(String.format("%s %d", key1, amount1));
				else
					aNewItems.add(String.format("%s %d %s", key1, amount1, tag1));
			}

			return aNewItems;
		} catch (Exception e) {
			DishManager.eventError("SMSManager",
					"preOrderCheck has encountered "
							+ e.getClass().toString() + ": " + e.getMessage());
		}

		return items;
	}

	private boolean checkSpam(Sender sender) {
		Long last = new Long(System.currentTimeMillis());
		if (spam.containsKey(sender.toString())) {

			if (spam.get(sender.toString()) + 5 * 1000 > last) {

				return true;
			}
		}
		spam.put(sender.toString(), last);
		return false;
	}

	public boolean firebaseMessaging(JSONMap jmap) {
		try {
			final Sender sender = new Sender();
			if (jmap.containsKey("user"))
				sender.ip = jmap.get("user");
			else {
				sender.name = jmap.get("name");
				sender.facebook = jmap.get("email");
			}

			if (jmap.containsKey("authKey"))
				sender.setAPIKey(jmap.get("authKey"));

			sender.enable = true;
			sender.message = jmap.get("key");
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					parseMsg(DishManager.getInstance().getContext(), sender);
				}

			});
			t.start();
			return true;
		} catch (Exception e) {
			DishManager.eventError("SMSManager",
					"firebaseMessaging has encountered "
							+ e.getClass().toString() + ": " + e.getMessage());
		}
		return false;
	}

	public JSONObject takeOnlineOrder(Context ctx, DishManager dishManager, JSONObject jsonObject, boolean option, String info1,
			String info2, int number, String info3, String info4, PaymentDetail paymentDetail, String info5, JSONArray jsonArray, long value, int extra) {
		String tranId = null;
		try {
			if (jsonObject.has("tran_id")) {
				try {
					tranId = jsonObject.getString("tran_id");
				} catch (Exception e) {
				}
				if (!TextUtils.isEmpty(tranId)) {
					pendingMap.put(tranId, System.currentTimeMillis());
				}
			}

			final Order order = takeOrderJson(ctx, dishManager, option, info1, info2, number, info3, info4, paymentDetail, info5, jsonArray, value, extra);
			final JSONObject result;
			if (order != null) {
				result = setMessage(ORDER_NUMBER, DishManager.formatOrderNo(order.getReceiptNo()));
				if (!TextUtils.isEmpty(tranId)) {
					tranMap.put(tranId, order.getReceiptNo());
					DishManager.eventInfo("SMSManager", "tran_id:" + tranId + " , order No:" + order.getReceiptNo());
				}
			} else {
				result = setMessage(EMPTY_ORDER, "Empty Order");
			}
			return result;
		} catch (ErrorException e) {
			return setMessage(e.code, e.msg);
		} catch (Exception e) {
			return setMessage(ERROR_GENERAL, "Encountered error (" + e.getClass().toString() + ") while taking order: " + e.getMessage());
		} finally {
			if (!TextUtils.isEmpty(tranId)) {
				pendingMap.remove(tranId);
			}
		}
	}

	private boolean cancelOrder(Context ctx, DishManager dishManager, Sender sender, String strOrderNo) {
		try {
			final long orderNo = Long.parseLong(strOrderNo);
			final List<OrderDetail> orderList = dishManager.getOrderDataSource().getOrderList(orderNo);

			if (orderList.isEmpty()) {
				final String msg = "No order has been found for Order No " + strOrderNo + ".";
				this.send(ctx, sender, msg);
				return false;
			} else {
				final StringBuilder success = new StringBuilder();
				boolean isAllow = true;
				boolean isOwner = true;

				if (TextUtils.isEmpty(sender.ip) == false) {
					success.append("<h1>#Order No: " + orderNo +"</h1>");
				} else {
					success.append("#Order No: " + orderNo);
				}

				//check whether it's cancencellable
				for ( OrderDetail order : orderList) {
					if (sender.compareInfo(order.getTableNo()) == false) {
						isOwner = false;
						isAllow = false;
						break;
					}

					if (order.getStatus() >= OrderDetail.STATUS.COOKING) {
						isAllow = false;
						break;
					}

					order.setStatus(OrderDetail.STATUS.CANCEL);
					order.setDirty(true);
				}

				if (!isAllow) {
					if (!isOwner) {
						success.append("\nCancel is not allowed because only owner can do it.");
					}
					else {
						success.append("\nCancel is not allowed because your order has already been processed.");
					}
					if (TextUtils.isEmpty(sender.ip) == false) {
						success.append("\n\n<a href=\"/welnetia?check " + orderNo + "\">[ Check Status ]</a>");
					} else {
						success.append("\nTo check status, reply <check " + orderNo + ">");
					}
				} else {
					final int count = orderList.size();
					for (int i=0; i< count; i++) {
						final OrderDetail order = orderList.get(i);
						order.setStatus(OrderDetail.STATUS.CANCEL);
						order.setDirty(true);

						//last order
						if (i == count - 1)
							dishManager.updateOrder(order, false, true, true);
						else
							dishManager.updateOrder(order, false, false, true);
					}
					success.append("\nYour order has been cancelled.");

					//print out
					final AsyncTaskPrinter2 asyncTaskPrinter2 = new AsyncTaskPrinter2(null, ctx, null, true, orderList, -1,  null);
					if (asyncTaskPrinter2.hasNetworkPrinterAttached()) {
						final String strResult = asyncTaskPrinter2.printNow();
						if (TextUtils.isEmpty(strResult) == false) {
							this.addErrorToSent(ctx, sender, "Printer\n" + strResult);
						}
					}

				}
				this.send(ctx, sender, success.toString());
			}
		} catch (Exception e) {
			final String msg = "Invalid Order No (" + (TextUtils.isEmpty(sender.ip) ? strOrderNo : TextUtils.htmlEncode(strOrderNo)) + ").";
			this.send(ctx, sender, msg);
			return false;
		}

		return true;
	}

	private boolean checkOrder(Context ctx, DishManager dishManager, Sender sender, String strOrderNo) {
		try {
			final long orderNo = Long.parseLong(strOrderNo);
			final List<OrderDetail> orderList = dishManager.getOrderDataSource().getOrderList(orderNo);

			if (orderList.isEmpty()) {
				final String msg = "No order has been found for Order No " + strOrderNo + ".";
				this.send(ctx, sender, msg);
				return false;
			} else {
				final StringBuilder success = new StringBuilder();
				boolean isOwner = true;

				if (TextUtils.isEmpty(sender.ip) == false) {
					success.append("<h1>#Order No: " + orderNo +"</h1>");
				} else {
					success.append("#Order No: " + orderNo);
				}

				for (OrderDetail order : orderList ) {
					if (sender.compareInfo(order.getTableNo())) {
						if (TextUtils.isEmpty(sender.ip) == false) {
							success.append("<p>" + OrderDetail.convertStatusToShortString_v2(order.getStatus()) + " - " + order.getDishName() + "</p>");
						} else {
							success.append("\n" + OrderDetail.convertStatusToShortString_v2(order.getStatus()) + " - " + order.getDishName());
						}
					} else {
						isOwner = false;
						break;
					}
				}//end for all

				if (!isOwner) {
					final String msg = "Order No: " + orderNo + "\n" + "Check status failed because you are not the owner!";
					this.send(ctx, sender, msg.toString());
					return true;
				}
				if (TextUtils.isEmpty(sender.ip) == false) {
					success.append("\n\n<a href=\"/welnetia?check " + orderNo + "\">[ Refresh ]</a>");
				}
				this.send(ctx, sender, success.toString());
			}

		} catch (Exception e) {
			final String msg = "Invalid Order No (" + (TextUtils.isEmpty(sender.ip) ? strOrderNo : TextUtils.htmlEncode(strOrderNo)) + ").";
			this.send(ctx, sender, msg);
			return false;
		}
		return true;
	}


	private String printTime(final int totalMin) {
		final int h = totalMin / 60, m = totalMin % 60;
		return String.format("%d:%02d", h, m);
	}

	void addSetItem(final OrderDetail item, final Dish it, int qty, double set_price, String set_comment) {
		double price = item.getPriceValue();
		final StringBuilder nameBuilder = new StringBuilder();
		final StringBuilder preNameBuilder = new StringBuilder();
		final StringBuilder sufNameBuilder = new StringBuilder();
		final StringBuilder set_comment_builder = new StringBuilder();

		set_comment_builder.append(item.getComment(true, false));
		if (item.getPriceValue() > 0) {

	        final String [] preName = item.getDishName().split("\n");

	        if (preName[0].compareTo("-") != 0) {
	        	nameBuilder.append(preName[0]);
	        }
	        if (preName.length > 1) {
	        	if (preName[1].compareTo("-") != 0)
	        		preNameBuilder.append(preName[1]);
	        	if (preName.length > 2) {
	        		if (preName[2].compareTo("-") != 0)
	        			sufNameBuilder.append(preName[2]);
	        	}
        	}
		}

        final String [] sufName = it.getName().split("\n");
        if (sufName[0].compareTo("-") != 0) {
	        for (int i=0; i< qty; i++)
	        	nameBuilder.append(sufName[0]);
        }
        if (sufName.length > 1) {
        	if (sufName[1].compareTo("-") != 0) {
        		if (qty == 1)
        			preNameBuilder.append(sufName[1]);
        		else {
        			for (int i=0; i< qty; i++)
        				preNameBuilder.append(sufName[1]);
        		}
        	}
        	if (sufName.length > 2) {
        		if (sufName[2].compareTo("-") != 0) {
        			for (int i=0; i< qty; i++)
        				sufNameBuilder.append(sufName[2]);
        		}
        	}
        }

       	if (set_comment_builder.length() != 0)
    		set_comment_builder.append(", ");
        set_comment_builder.append(set_comment);

        price = price + (qty * set_price);

        if (preNameBuilder.length() > 0) {
        	nameBuilder.append("\n" + preNameBuilder.toString());
        	if (sufNameBuilder.length() > 0)
        		nameBuilder.append("\n" + sufNameBuilder.toString());
        }
        else if (sufNameBuilder.length() > 0) {
        	nameBuilder.append("\n-\n" + sufNameBuilder.toString());
        }

        item.setDishName(nameBuilder.toString());
        item.setPriceValue(price);
        item.setComment(set_comment_builder.toString());
	}

	public int getPollingInterval()
	{
		if (System.currentTimeMillis() - this.startOnlineTempInterval > 5*60000) {
			this.resetPollingInterval();
		}

		if (this.onlineTempInterval > 0)
			return this.onlineTempInterval;

		return this.onlineInterval;
	}

	public void setPollingIntervalTemp(int interval)
	{
		this.onlineTempInterval = interval;
		this.startOnlineTempInterval = System.currentTimeMillis();
	}

	public void resetPollingInterval()
	{
		this.startOnlineTempInterval = 0;
		this.onlineTempInterval = 0;
	}

	private void scheduleNextOnline(int interval)
	{
		final DishManager dishManager = DishManager.getInstance();
		if (dishManager == null)
			return;
		final Context ctx = dishManager.getApplicationContext();

		final long startTimeMilis = System.currentTimeMillis();
		final Intent intent = new Intent();
		intent.setAction("com.peldetia.android.online");

		PendingIntent sender;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			sender = PendingIntent.getBroadcast(ctx, 34567890, intent, PendingIntent.FLAG_IMMUTABLE);
		} else {
			sender = PendingIntent.getBroadcast(ctx, 34567890, intent, 0);
		}

		final AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startTimeMilis);
		cal.add(Calendar.MILLISECOND, getPollingInterval() * 1000 * interval);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
		Log.d("SMSManager", "Next online is scheduled sec later:" + this.onlineInterval);
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final DishManager dishManager = DishManager.getInstance();

		if (dishManager == null || (intent != null && intent.getAction() != null && intent.getAction().compareTo(Intent.ACTION_BOOT_COMPLETED) == 0)) {
			if (dishManager == null) {
				Thread t = new Thread(new Runnable() {
					public void run() {
						Log.d("SMSManager", "Receive ACTION_BOOT_COMPLETED Intent");
						Intent startIntent = new Intent(context, DishManager.class);
						context.startService(startIntent);
					}
				});
				t.start();
			}
			return;
		}

		if (intent != null ) {
			// com.peldetia.android.online
			if (intent.getAction().compareTo("com.peldetia.android.online") == 0) {

				final Thread t = new Thread(new Runnable() {
					public void run() {
						int nextWakeup = 1;
						try {
							if (!TextUtils.isEmpty(onlineSever)
									&& SMSManager.this.messageManager.processMessage(onlineSever, "Timer") == 0)
								nextWakeup = 2;

							if (SMSManager.this.telegramManager != null && SMSManager.this.telegramManager.telegram != null)
								SMSManager.this.telegramManager.sendTelegramUpdate(SMSManager.manager);

						} catch (final Exception e) {
							DishManager.eventError("SMSManager", "onReceive has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
						} finally {
							SMSManager.this.scheduleNextOnline(nextWakeup);
						}
					}
				});

				t.setName("OnlineMessaging");
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
			}
			else {
				if (intent.getAction().compareTo("com.peldetia.SMS_SENT") == 0) {
					switch (getResultCode()) {
					case Activity.RESULT_OK:
						Log.d("SMSManager", "SMS SENT");
						break;
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
						Log.e("SMSManager", "SMS GENERIC_FAILURE");
						DishManager.eventError("SMSManager", "SMS GENERIC_FAILURE");
						break;
					case SmsManager.RESULT_ERROR_RADIO_OFF:
						Log.e("SMSManager", "SMS RADIO_OFF");
						DishManager.eventError("SMSManager", "SMS RADIO_OFF");
						break;
					case SmsManager.RESULT_ERROR_NULL_PDU:
						Log.e("SMSManager", "SMS NULL_PDU");
						DishManager.eventError("SMSManager", "SMS NULL_PDU");
						break;
					case SmsManager.RESULT_ERROR_NO_SERVICE:
						Log.e("SMSManager", "SMS NO_SERVICE");
						DishManager.eventError("SMSManager", "SMS NO_SERVIC");
						break;
					}
					return;
				}
				if (intent.getAction().compareTo("com.peldetia.SMS_DELIVERED") == 0) {
					switch (getResultCode()) {
					case Activity.RESULT_OK:
						Log.d("SMSManager", "SMS delivered");
						break;
					case Activity.RESULT_CANCELED:
						Log.e("SMSManager", "SMS not delivered");
						DishManager.eventError("SMSManager", "SMS not delivered");
						break;
					}
					return;
				}
				if (intent.getAction().compareTo("com.peldetia.PARSE_PUSH") == 0) {
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(intent.getExtras().getString("com.parse.Data"));
						final String controler = jsonObject.getString("controller");
						final String key = jsonObject.getString("key");
						final String fbname = jsonObject.getString("fbName");
						final String userid = jsonObject.getString("fbId");

						if (PrefManager.isDebug())
							Log.d("SMSManager", "Rx Notification:" + jsonObject.toString());
						if (controler.compareTo(PrefManager.getDevice()) == 0) {
							final Sender sender = new Sender();
							sender.facebook = userid;
							sender.name = fbname;
							sender.enable = true;

							sender.message = key;
							new Thread(new Runnable() {
								@Override
								public void run() {
									SMSManager.this.parseMsg(context, sender);
								}
							}).start();
						}
					}catch(Exception e) {
						if (jsonObject != null)
							DishManager.eventError("SMSManager", "Error while parsing data from PUSH:" + jsonObject.toString());
						else
							DishManager.eventError("SMSManager", "Error while parsing data from PUSH: null");
					}
					return;
				}
			}

		}

		if (PrefManager.isClient())
			return;
		
		Thread t = new Thread(new Runnable() {
			public void run() {

				if (intent != null && intent.getAction() != null &&  
						intent.getAction().compareTo("android.provider.Telephony.SMS_RECEIVED") == 0) {
					if (PrefManager.isSMSVerifyEnable(context)) {
						SMSManager.this.receiver(context, intent);
					}
				}
			}
		});
		t.start();
	}

	private Sender checkSender(Context context, String number, String msg) {

		// check if no-trust sender
		boolean bAccept = false;
		String strAccept = PrefManager.getSMSAcceptNumber(context);

		if (TextUtils.isEmpty(strAccept) == false) {
			final String any[] = strAccept.split(",");
			for (int i=0; i< any.length; i++) {
				String tmp = any[i].trim();
				if (!TextUtils.isEmpty(tmp) && number.startsWith(tmp)) {
					bAccept = true;
					break;
				}
			}
		} else {
			bAccept = true;
		}

		final Sender sender = new Sender();
		sender.phone = number;

		if (bAccept) {
			sender.name = getContactName(context, number);

			if (TextUtils.isEmpty(sender.name) == false && sender.name.compareTo(number) == 0) {
				sender.name = null;
			}

			final String strBlocked = PrefManager.getSMSBlock(context);

			if (TextUtils.isEmpty(strBlocked) == false) {
				final String []any = strBlocked.split(",");
				final String tempName = (sender.name != null)?sender.name.toLowerCase() : null;

				for (int i=0; i< any.length; i++) {
					String temp = any[i].trim();
					if (!TextUtils.isEmpty(temp)) {

						temp = temp.toLowerCase();
						if (number.startsWith(temp) || (tempName != null && tempName.startsWith(temp))) {
							bAccept = false;
							break;
						}
					}
				}
			}
		} else {
			sender.name = null;
		}

		sender.enable = bAccept;
		sender.message = msg;
		return sender;
	}


    /**
     * Adds one JSON item to the order, either as an order detail or as a set item of the parent
     * @param manager
     * @param order
     * @param parent set meal the item belongs to, or null
     * @param jsonItem
     * @param asSetItem add the item as a set item of the parent
     * @param allowSoldOut accept the item even when the dish is disabled
     * @return the order detail, or null when added as a set item
     * @throws JSONException
     * @throws ErrorException
     */
    private OrderDetail takeOrderJson( DishManager manager, Order order, OrderDetail parent, JSONObject jsonItem,
                                       boolean asSetItem, boolean allowSoldOut ) throws JSONException, ErrorException {

        if(!jsonItem.has("id")) {
            throw new ErrorException(ERROR_INVALID_COMMAND, "Missing items-id");
        }
        if(!jsonItem.has("id")) {
            throw new ErrorException(ERROR_INVALID_COMMAND, "Missing items-id");
        }
        long skuId = jsonItem.getLong("id");
        String sku = Long.toString(skuId);
        int qty = jsonItem.optInt("qty", 1);
        if(parent!=null) {
            qty *= parent.getQuantity();
        }
        String special = jsonItem.optString("special", null);
        double price = jsonItem.optDouble("price", 0.0);
        // last digit of the sku is the price index, the rest is the dish id
        int priceIndex = (int)(skuId % 10L);
        long dishId = skuId / 10L;
        String name = jsonItem.optString("name", null);
        List<Dish> listDish = manager.listDish();
        String nameLower = !TextUtils.isEmpty(name) ? name.toLowerCase() : null;

        // match by master item code, else by SMS dish id, else an open dish whose name starts with the given name
        Dish dish = null;
        boolean openDish = false;
        for(Dish item : listDish) {
            String masterItemCode = item.getMasterItemCode();
            if(!TextUtils.isEmpty(masterItemCode)) {
                if(masterItemCode.compareTo(sku)==0) {
                    dish = item;
                    priceIndex = 0;
                    openDish = item.isOpen();
                    break;
                }
            }else if(item.getSmsDishIdPref()==dishId) {
                dish = item;
                break;
            }
            if(item.isOpen() && !TextUtils.isEmpty(name) && item.getName().toLowerCase().startsWith(nameLower)) {
                dish = item;
                priceIndex = 0;
                openDish = true;
                break;
            }
        }

        if(dish==null) {
            throw new ErrorException(ERROR_NOT_FOUND, "Not found for dish id ("+dishId+") sku ("+sku+")");
        }
        if(!allowSoldOut && !dish.isEnable()) {
            throw new ErrorException(ERROR_TEMP_NOT_AVAILABLE, "Sorry, your order has been rejected because "+dish.getName()+"("+dishId+") has been sold out.");
        }
        if(priceIndex>=dish.getListPrices().size()) {
            throw new ErrorException(ERROR_NOT_FOUND, "Not found for dish id ("+dishId+") with price index ("+priceIndex+") sku("+sku+")");
        }
        Price priceItem = dish.getListPrices().get(priceIndex);

        if(asSetItem) {
            addSetItem(parent, dish, qty, price, "");
            return null;
        }

        OrderDetail detail = order.findOrderDetail(dish, manager.pricesName.getPrintableName(priceItem.getNameId()), priceItem.getValue(), -1L, priceItem.getUsages(1, false), null, null);
        order.createTimeNext();
        detail.setQuantity(detail.getQuantity()+qty);
        if(price>0) {
            detail.setOriginalPriceVal(detail.getPriceValue());
            detail.setPriceValue(price);
        }
        if(openDish && !TextUtils.isEmpty(name)) {
            detail.setDishName(name);
        }else{
            detail.setDishName(dish.getName());
        }
        detail.setItemCode(sku);

        StringBuilder comment = new StringBuilder();
        if(!TextUtils.isEmpty(detail.getComment(true, false))) {
            comment.append(detail.getComment(true, false)+" ");
        }
        if(special!=null) {
            comment.append(special);
        }
        if(comment.length()>0) {
            detail.setComment(comment.toString());
        }

        if(parent!=null) {
            detail.setAsSetmeal(dish, parent, -1L, null);
        }else{
            detail.setDishSort((dish.getOrder()+1L)*100000000000L + order.getCount()*1000000000L);
        }
        order.addDetail(detail, false, false);
        return detail;
    }


    /**
     * API method for take
     * @param context
     * @param manager
     * @param findExisting add to an existing order of the table if there is one
     * @param tableType
     * @param tableNo
     * @param pax
     * @param device
     * @param source
     * @param paymentDetail
     * @param memo
     * @param arrayJson
     * @param addDate
     * @param saveType
     * @return the saved order, or null
     * @throws JSONException
     * @throws ErrorException
     */
    private Order takeOrderJson( Context context,
                                 DishManager manager,
                                 boolean findExisting,
                                 String tableType, String tableNo, int pax, String device, String source,
                                 PaymentDetail paymentDetail,
                                 String memo,
                                 JSONArray arrayJson,
                                 long addDate,
                                 int saveType ) throws JSONException, ErrorException {

        Order order = null;

        TableInfo tableInfo = new TableInfo();
        tableInfo.setTable(tableType, tableNo);

        List<Order> listOrders = null;

        if(findExisting) {
            // find any existing order
            listOrders = manager.getExistingOrder(tableInfo.toString());
        }

        if(listOrders!=null&&!listOrders.isEmpty()) {
            order = listOrders.get(0);
        }else{
            order = new Order();
            order.getTable().set(tableInfo);
            order.setNoPax(pax);
            order.setAgentCode(device, true);

            if(paymentDetail==null) {
                // add discount & tax
                String paymentTypeAlias = PrefManager.getOnlinePaymentType(context);
                if(!TextUtils.isEmpty(paymentTypeAlias)) {
                    PaymentSetting paymentSetting = PaymentSetting.get(paymentTypeAlias);

                    if(paymentSetting!=null) {
                        order.setDiscount(paymentSetting.getDiscountPer());
                        if(paymentSetting.getDiscountPer()!=0 && !TextUtils.isEmpty(PrefManager.getDiscountDefaultName(context))) {
                            order.setDiscountNote(PrefManager.getDiscountDefaultName(context));
                        }

                        if(paymentSetting.getTaxBeforeStatus()!=PaymentSetting.DISABLE) {
                            order.setTaxBefore(PrefManager.getTaxBeforeName(context), PrefManager.getTaxBeforePercentage(context));
                        }else{
                            order.setTaxBefore(0);
                        }
                        if(paymentSetting.getTax1Status()!=PaymentSetting.DISABLE) {
                            order.setTax1(PrefManager.getTax1Name(context), PrefManager.getTax1Percentage(context));
                        }else{
                            order.setTax1(0);
                        }
                        if(paymentSetting.getTax2Status()!=PaymentSetting.DISABLE) {
                            order.setTax2(PrefManager.getTax2Name(context), PrefManager.getTax2Percentage(context),PrefManager.getTax2IncludeTaxBefore(context));
                        }else{
                            order.setTax2(0);
                        }
                    }
                }
            }
        }

        boolean yes = paymentDetail!=null;

        for (int i=0;i<arrayJson.length();i++) {
            JSONObject setmeal = arrayJson.getJSONObject(i);
            if(setmeal==null) {
                throw new ErrorException(ERROR_INVALID_COMMAND, "Missing items");
            }

            OrderDetail parent = takeOrderJson(manager, order, null, setmeal, false, yes);

            if(setmeal.has("items")) {
                JSONArray items = setmeal.optJSONArray("items");
                for(int j=0;j<items.length();j++) {
                    JSONObject item = items.getJSONObject(j);
                    if(item!=null) {
                        if(!TextUtils.isEmpty(source)) {
                            if(source.contains(Order.TABLE_FOR_BOTTY)) {
                                takeOrderJson(manager, order, parent, item, true, yes);
                            }else{
                                takeOrderJson(manager, order, parent, item, false, yes);
                            }
                        }else{
                            takeOrderJson(manager, order, parent, item, false, yes);
                        }
                    }
                }
            }
        }

        if(order.hasNewDish()) {

            // update payment setting & discount & tax
            order.scanPromo(manager);

            if(paymentDetail!=null) {

                double discount = -1;
                double taxBeforeDiscount = -1;
                double tax1 = -1;
                double tax2 = -1;

                if(paymentDetail.getTag()!=null&&paymentDetail.getTag() instanceof JSONObject) {
                    JSONObject jsonTAX = (JSONObject)paymentDetail.getTag();
                    taxBeforeDiscount = jsonTAX.optDouble("taxBeforeDiscount", -1);
                    discount = jsonTAX.optDouble("discount", -1);
                    tax1 = jsonTAX.optDouble("tax1", -1);
                    tax2 = jsonTAX.optDouble("tax2", -1);
                }

                // update order - payment
                PaymentSetting paymentSetting = PaymentSetting.get(paymentDetail.getType().toString());
                if(paymentSetting!=null) {

                    if(paymentSetting.getDiscountStatus()!=PaymentSetting.DISABLE) {
                        if(discount>=0) {
                            order.setDiscount(discount);
                        }else{
                            order.setDiscount(paymentSetting.getDiscountPer());
                        }

                        order.setDiscountNote(PrefManager.getDiscountDefaultName(context));
                    }else{
                        order.setDiscount(0);
                    }

                    if(paymentSetting.getTaxBeforeStatus()!=PaymentSetting.DISABLE) {
                        if(taxBeforeDiscount>=0) {
                            order.setTaxBefore(PrefManager.getTaxBeforeName(context), taxBeforeDiscount);
                        }else{
                            order.setTaxBefore(PrefManager.getTaxBeforeName(context), PrefManager.getTaxBeforePercentage(context));
                        }
                    }else{
                        order.setTaxBefore(0);
                    }

                    if(paymentSetting.getTax1Status()!=PaymentSetting.DISABLE) {
                        if(tax1>=0) {
                            order.setTax1(PrefManager.getTax1Name(context), tax1);
                        }else {
                            order.setTax1(PrefManager.getTax1Name(context), PrefManager.getTax1Percentage(context));
                        }
                    }else{
                        order.setTax1(0);
                    }
                    if(paymentSetting.getTax2Status()!=PaymentSetting.DISABLE) {
                        if(tax2>0) {
                            order.setTax2(PrefManager.getTax2Name(context), tax2, PrefManager.getTax2IncludeTaxBefore(context));
                        }else {
                            order.setTax2(PrefManager.getTax2Name(context), PrefManager.getTax2Percentage(context),PrefManager.getTax2IncludeTaxBefore(context));
                        }
                    }else{
                        order.setTax2(0);
                    }

                }else{
                    DishManager.eventError("SMSManager", "Invalid payment type: "+paymentDetail.getType().toString());
                }

                PaymentMode paymentMode = new PaymentMode(order);
                paymentMode.add(paymentDetail.getType().toString(), paymentDetail.getAmount(), paymentDetail.getAmount());
                order.setPaidMode(paymentMode);

                order.setPrintedSubTotal(manager.getPriceFormatted(formatter, order.getSubTotalAmount()));
                double paidRounding = manager.getPriceFormatted(formatter, order.getTotalAmount());
                order.setPaidRounding(paidRounding);
                order.setPrintedTotal(paidRounding);
                order.setPrintedActualTotal(paymentDetail.getAmount());
                if(paymentDetail.getAmount()>paidRounding) {
                    order.setPaidTip(manager.getPriceFormatted(formatter, paymentDetail.getAmount()-paidRounding));
                }else{
                    order.setPaidTip(0);
                }
            }


            if(saveOrder(order, manager, context, true, source, paymentDetail, memo, addDate, saveType)) {
                return order;
            }
        }
        return  null;
    }


    public static Object getReceipt(Context ctx, DishManager dishManager, Order order, int printerType, int col, boolean receiptCountInvolved) {
        try {
            List<PrinterSetting> printers = new ArrayList<PrinterSetting>();
            PrinterSetting printerTemp = new TempNetworkPrinter(ctx);

            if(printerType==2) {
                if(col>=100) {
                    printerTemp.setCol(col);
                }else{
                    throw new Exception("Invalid bill_col. For graphics print, bill_col must be more then 100");
                }
            }else{
                if(col<=100) {
                    printerTemp.setCol(col);
                }else{
                    throw new Exception("Invalid bill_col. For text print, bill_col must be less then 100");
                }
            }
            printerTemp.setBrand("internal");
            printerTemp.setAddess("127.0.0.1");
            printerTemp.setType(PrinterResource.getPrinterType(ctx, 1, 0, false));

            printers.add(printerTemp);

            if(receiptCountInvolved) {
                order.resetPayment();
            }

            PrintReceiptGeneric printReceipt = new PrintReceiptGeneric(printers, 1, dishManager, order);
            if(printReceipt.getCurPrinter()!=null) {
                if(printerType==1) {
                    return printReceipt.getPrint(null);
                }else {
                    return printReceipt.getPrint(printReceipt.getCurPrinter());
                }
            }

        } catch (Exception e) {
            DishManager.eventError("SMSManager", "getReceipt encountered "+e.getClass().toString()+": "+e.getMessage());
        }
        return null;
    }


    public static Object getOrderSlip(Context ctx, DishManager dishManager, List<OrderDetail> listDish, long orderFirstCreateTime, int printerType, int col, boolean printSecondaryLanguage, boolean isTextOrderSlipHtml) {
        try {
            List<PrinterSetting> printers = new ArrayList<PrinterSetting>();
            PrinterSetting printerTemp = new TempNetworkPrinter(ctx);

            if(printerType==2) {
                if(col>=100) {
                    printerTemp.setCol(col);
                }else{
                    throw new Exception("Invalid bill_col. For graphics print, bill_col must be more then 100");
                }
            }else{
                if(col<=100) {
                    printerTemp.setCol(col);
                }else{
                    throw new Exception("Invalid bill_col. For text print, bill_col must be less then 100");
                }
            }
            printerTemp.setBrand("internal");
            printerTemp.setAddess("127.0.0.1");
            printerTemp.setType(PrinterResource.getPrinterType(ctx, 1, 0, false));

            printers.add(printerTemp);


            PrintOrderGeneric printerOrderSlip = new PrintOrderGeneric(printers, 1, dishManager, listDish);
            printerOrderSlip.setOrderFirstCreateTime(orderFirstCreateTime);
            if(printerType == 1) {
                printerOrderSlip.setHTML(isTextOrderSlipHtml);
            }
            if(printSecondaryLanguage) {
                printerOrderSlip.setSecondaryProgress();
            }
            if(printerOrderSlip.getCurPrinter()!=null) {
                return printerOrderSlip.getPrint(printerOrderSlip.getCurPrinter());

            }

        } catch (Exception e) {
            DishManager.eventError("SMSManager", "getOrderSlip encountered "+e.getClass().toString()+": "+e.getMessage());
        }
        return null;
    }


    public static Order getOrderByTable(DishManager manager, String tableType, String tableNo) {

        TableInfo tableInfo = new TableInfo();
        tableInfo.setTable(tableType, tableNo);

        Order orderMain = null;

        List<Order> listOrders = manager.getExistingOrder(tableInfo.toString());
        if(listOrders!=null&&!listOrders.isEmpty()) {
            orderMain = listOrders.get(0);
            List<OrderDetail> listDish = null;
            for(int i=1;i<listOrders.size();i++) {
                listDish = listOrders.get(i).getAll(false);
                for(OrderDetail dish1 : listDish) {
                    if(dish1!=null) {
                        dish1.setReceiptNo(orderMain.getReceiptNo());
                        orderMain.addDetail(dish1, false, false);
                    }
                }
            }
        }

        return orderMain;
    }

    /**
     * API method for list table
     * @param manager
     * @param tableType
     * @param tableNo
     * @return
     */
    private String listTableJson( DishManager manager, String tableType, String tableNo ) {

        String response = null;

        Order orderMain = getOrderByTable(manager, tableType, tableNo);

        JSONArray listJSON = new JSONArray();
        if(orderMain!=null) {
            List<OrderDetail> listDish = orderMain.getAll(true);
            for(OrderDetail dish : listDish) {
                if(dish!=null) {
                    try {
                        listJSON.put(dish.toJSON());
                    } catch (Exception e) { }
                }
            }
        }

        response = listJSON.toString();
        return response;
    }


    /**
     * API method for listing the order details of a table
     * @param manager
     * @param tableType
     * @param tableNo
     * @return
     */
    private String listOrderJson( DishManager manager, String tableType, String tableNo ) {

        String response = null;

        Order orderMain = getOrderByTable(manager, tableType, tableNo);

        JSONObject json;
        JSONArray listJSON = new JSONArray();
        if(orderMain!=null) {
            List<OrderDetail> listDish = orderMain.getAll(true);
            for(OrderDetail dish : listDish) {
                if(dish!=null) {
                    try {

                        json = new JSONObject();
                        json.put("id", dish.getId());
                        json.put("dish_id", dish.getDishId());
                        json.put("dish_name", dish.getDishName());
                        json.put("status", dish.getStatus());
                        json.put("status_progress", dish.getStatusProgress());
                        json.put("status_partner", dish.getStatusPartner());
                        json.put("status_partner_msg", dish.getStatusPartnerMsg());
                        json.put("prices_name", dish.getPriceName());
                        json.put("prices_value", dish.getPriceValue());
                        json.put("qty", dish.getQuantity());
                        json.put("item_code", dish.getItemCode());
                        json.put("create", dish.getCreateTime());
                        json.put("modify", dish.getModifiedTime());
                        json.put("dish_sort", dish.getDishSort());
                        json.put("comment", dish.getComment(true, false));
                        json.put("agent_code", dish.getAgentCode());
                        json.put("parent_id", dish.getParentGlobalId());
                        json.put("global_id", dish.getGlobalId());
                        listJSON.put(json);

                    } catch (Exception e) { }
                }
            }
        }

        response = listJSON.toString();
        return response;
    }


    /**
     * API method for payment info
     * @param manager
     * @param source
     * @param tableType
     * @param tableNo
     * @param paymentInfo
     * @param col
     * @param paymentCount
     * @return
     * @throws ErrorException
     */
    private String payment( DishManager manager, String source, String tableType, String tableNo, JSONObject paymentInfo, int col, int paymentCount ) throws ErrorException {

        return payment(manager, getOrderByTable(manager, tableType, tableNo), source, paymentInfo, col, paymentCount);

    }


    private String payment( DishManager manager, Order orderMain, String source, JSONObject paymentInfo, int col, int paymentCount ) throws ErrorException {

        if(orderMain!=null&&paymentInfo!=null) {

            Context ctx = manager.getContext();

            orderMain.resetCache();

            double tax1 = orderMain.getTax1();
            double tax2 = orderMain.getTax2();
            double discount = orderMain.getDiscount();
            double taxBeforeDiscount = orderMain.getTaxBefore(true);

            String paymentType = paymentInfo.optString("paymentType", null);
            taxBeforeDiscount = paymentInfo.optDouble("taxBeforeDiscount", taxBeforeDiscount);
            String taxBeforeName = paymentInfo.optString("taxBeforeDiscountName", PrefManager.getTaxBeforeName(ctx));
            discount = paymentInfo.optDouble("discount", discount);
            String discountName = paymentInfo.optString("discountName", PrefManager.getDiscountDefaultName(ctx));
            tax1 = paymentInfo.optDouble("tax1", tax1);
            tax2 = paymentInfo.optDouble("tax2", tax2);

            double subTotal = paymentInfo.optDouble("subTotal", 0);
            double total = paymentInfo.optDouble("total", 0);
            double tips = paymentInfo.optDouble("tips", 0);

            double actualTotal = paymentInfo.optDouble("collected", 0);

            String note = paymentInfo.optString("note", null);
            String cardNo = paymentInfo.optString("paymentId", null);
            String member = paymentInfo.optString("member", null);


            PaymentSetting paymentSetting = PaymentSetting.get(paymentType);
            if(paymentSetting==null) {
                paymentSetting = PaymentSetting.getDefault();
            }

            if(taxBeforeDiscount!=0) {
                orderMain.setTaxBefore(taxBeforeName, taxBeforeDiscount);
            }else{
                orderMain.setTaxBefore(0);
            }
            if(discount!=0) {
                orderMain.setDiscount(discount);
                orderMain.setDiscountNote(discountName);
            }else{
                orderMain.setDiscount(0);
            }

            if(tax1!=0) {
                orderMain.setTax1(PrefManager.getTax1Name(ctx), tax1);
            }else{
                orderMain.setTax1(0);
            }
            if(tax2!=0) {
                orderMain.setTax2(PrefManager.getTax2Name(ctx), tax2, PrefManager.getTax2IncludeTaxBefore(ctx));
            }else{
                orderMain.setTax2(0);
            }

            double doubleTOTAL = orderMain.getTotalAmount();

            if(paymentSetting.getCurrencyRoundingStatus()!=0) {
                doubleTOTAL = manager.getPriceRoundingValue(PrefManager.getCurrencyRounding(ctx), doubleTOTAL);
                doubleTOTAL = manager.getPriceFormatted(orderMain.getFormatterCurrency(), doubleTOTAL);
            }

            if(orderMain.getSubTotalAmount()!=subTotal) {
                DishManager.eventError("SMSManager", "API payment, Order no ("+orderMain.getReceiptNo()+") Table ("+orderMain.getTable().toString()+")"+": Given subtotal("+ manager.formatPrice(subTotal, false)+")  and Cal subtotal("+manager.formatPrice(orderMain.getSubTotalAmount(), false)+") not tally ");
            }

            if(doubleTOTAL!=total) {
                DishManager.eventError("SMSManager", "API payment, Order no ("+orderMain.getReceiptNo()+") Table ("+orderMain.getTable().toString()+")"+": Given total("+ manager.formatPrice(total, false)+")  and Cal total("+manager.formatPrice(doubleTOTAL, false)+") not tally ");
            }

            PaymentMode paymentMode = new PaymentMode(orderMain);
            paymentMode.add(paymentType, actualTotal, actualTotal);
            orderMain.setPaidMode(paymentMode);
            orderMain.setPrintedSubTotal(manager.getPriceFormatted(orderMain.getFormatterCurrency(), orderMain.getSubTotalAmount()));
            double paidRounding = manager.getPriceFormatted(orderMain.getFormatterCurrency(), orderMain.getTotalAmount());
            orderMain.setPaidRounding(paidRounding);
            orderMain.setPrintedTotal(paidRounding);
            orderMain.setPrintedActualTotal(actualTotal);
            if(actualTotal>paidRounding&&tips>0) {
                orderMain.setPaidTip(manager.getPriceFormatted(orderMain.getFormatterCurrency(), actualTotal-total));
            }else{
                orderMain.setPaidTip(0);
            }

            if(taxBeforeDiscount!=0) {
                orderMain.setPrintedTaxBefore(manager.getPriceFormatted(orderMain.getFormatterCurrency(), orderMain.getTaxBeforeDiscountAmount(false)));
            }else{
                orderMain.setPrintedTaxBefore(0);
            }

            if(discount!=0) {
                orderMain.setPrintedDiscount(manager.getPriceFormatted(orderMain.getFormatterCurrency(), orderMain.getDiscountAmount()));
            }else{
                orderMain.setPrintedDiscount(0);
            }

            if(tax1!=0) {
                orderMain.setPrintedTax1(manager.getPriceFormatted(orderMain.getFormatterCurrency(), orderMain.getTax1Amount()));
            }else{
                orderMain.setPrintedTax1(0);
            }

            if(tax2!=0) {
                orderMain.setPrintedTax2(manager.getPriceFormatted(orderMain.getFormatterCurrency(), orderMain.getTax2Amount()));
            }else{
                orderMain.setPrintedTax2(0);
            }

            if(!TextUtils.isEmpty(member)) {
                orderMain.setMembership(member);
            }

            String tagMemo = "";
            if(!TextUtils.isEmpty(cardNo)) {
                if(!TextUtils.isEmpty(tagMemo)) {
                    tagMemo += "; ";
                }
                tagMemo += "Payment ID:"+cardNo;
            }
            if(!TextUtils.isEmpty(note)) {
                if(!TextUtils.isEmpty(tagMemo)) {
                    tagMemo += "; ";
                }
                tagMemo += "Note:"+note;
            }

            if(saveOrder(orderMain, manager, ctx, true, source, paymentMode.getList().get(0), tagMemo, 0L, paymentCount)) {

                Object dataOrderSlip = getReceipt(ctx, manager, orderMain, 0, col, false);

                if(dataOrderSlip!=null&&dataOrderSlip instanceof String) {
                    return (String)dataOrderSlip;
                }
            }

        }
        return null;
    }


    /**
     * API method for getting receipt
     * @param tableType
     * @param tableNo
     * @param col
     * @return the order with the receipt text as its tag, or null
     */
    public static Order getReceipt(String tableType, String tableNo, int col) {

        Order orderMain = null;

        DishManager manager = DishManager.getInstance();
        if(manager!=null) {
            Context ctx = manager.getContext();
            orderMain = getOrderByTable(manager, tableType, tableNo);
            if(orderMain!=null) {
                Object dataOrderSlip = getReceipt(ctx, manager, orderMain, 0, col, true);

                if(dataOrderSlip!=null&&dataOrderSlip instanceof String) {
                    orderMain.setTag(dataOrderSlip);
                    return orderMain;
                }
            }
        }
        return null;
    }
	
	public static Order makePayment(String gateway, String id, String reference, JSONObject jsonEx) throws ErrorException {
		try {
			DishManager manager = DishManager.getInstance();
			if(manager != null) {
				SMSManager sms = getInstance();
				if(sms != null) {
					int onlineAutoAccept = PrefManager.getOnlineAutoAccept2(manager.getContext());
					Order order = getOrderByTable(manager, id, reference);
					String orderCheckKey = sms.payment(manager, order, gateway, jsonEx, 32, onlineAutoAccept);
					if(orderCheckKey != null) {
						order.setTag(orderCheckKey);
					}
				}
			}
		} catch(Exception e) {

		}
		return null;
	}

	private String billJson(Context context, DishManager manager, String id, String reference, int printerNo) {
		Order order = getOrderByTable(manager, id, reference);
		if(order != null) {
			Object tmp = getReceipt(context, manager, order, 0, printerNo, true);
			if(tmp != null) {
				if(tmp instanceof String) {
					return (String)tmp;
				} 
			}
		}
		return null;
	}
	
	private String billJson2(Context context, DishManager manager, String gateway, String id, String reference, int printerNo) {
		Order order = getOrderByTable(manager, id, reference);
		if(order != null) {
			order.resetCache();
			
			PaymentSetting setting = PaymentSetting.get(gateway);
			if(setting == null) {
				setting = PaymentSetting.getDefault();
			}
			
			if(setting.getTaxBeforeStatus() != PaymentSetting.DISABLE) {
				order.setTaxBefore(PrefManager.getTaxBeforeName(context), PrefManager.getTaxBeforePercentage(context));
			} else {
				order.setTaxBefore(0.0);
			}
			if(setting.getDiscountStatus() != PaymentSetting.DISABLE) {
				order.setDiscount(setting.getDiscountPer());
				order.setDiscountNote(PrefManager.getDiscountDefaultName(context));
			} else {
				order.setDiscount(0.0);
			}
			if(setting.getTax1Status() != PaymentSetting.DISABLE) {
				order.setTax1(PrefManager.getTax1Name(context), PrefManager.getTax1Percentage(context));
			} else {
				order.setTax1(0.0);
			}
			if(setting.getTax2Status() != PaymentSetting.DISABLE) {
				order.setTax2(PrefManager.getTax2Name(context), PrefManager.getTax2Percentage(context), PrefManager.getTax2IncludeTaxBefore(context));
			} else {
				order.setTax2(0.0);
			} 

			double collected = order.getTotalAmount();
			if(setting.getCurrencyRoundingStatus() != 0) {
				collected = manager.getPriceRoundingValue(PrefManager.getCurrencyRounding(context), collected);
				collected = manager.getPriceFormatted(order.getFormatterCurrency(), collected);
			}
			order.setPrintedActualTotal(collected);
			
			PaymentMode paid = new PaymentMode(order);
			paid.add(gateway, collected, collected);
			order.setPaidMode(paid);
			
			Object tmp = getReceipt(context, manager, order, 0, printerNo, false);
			if(tmp != null) {
				if(tmp instanceof String) {
					try {
						JSONObject json = new JSONObject();		
							json.put("orderNo", order.getReceiptNo());
							json.put("subTotal", order.getSubTotalAmount());
							json.put("paymentType", order.getPaidMode().getPaidType(false));
							json.put("taxBeforeDiscountName", order.getTaxBeforeName());
							json.put("taxBeforeDiscount", order.getTaxBefore(true));
							json.put("discountName", order.getDiscountNote());
							json.put("discount", order.getDiscount());
							json.put("tax1", order.getTax1());
							json.put("tax2", order.getTax2());
							json.put("total", manager.getPriceFormatted(order.getFormatterCurrency(), order.getTotalAmount()));
							json.put("collected", collected);
							json.put("receipt", (String)tmp);
						return json.toString();
					} catch(Exception e) {
						return null;
					}
				} 
			}
		}
		return null;
	}

	private String listJson(Context context, DishManager manager, String listing, int printerNo) throws JSONException {
		HashMap<String, Double> list = new HashMap<String, Double>();
		
		int type = 0;
		if(listing.compareTo("agent") == 0) {
			type = 1;
		} else if(listing.compareTo("waiter") == 0) {
			type = 2;
		} else if(listing.compareTo("cashier") == 0) {
			type = 3;
		} else if(listing.compareTo("tab") == 0) {
			type = 4;
		} else if(listing.compareTo("table") == 0) {
			type = 5;
		}
		
		if(type > 0) {
			List<OrderDetail> items = manager.getListOrderByDepartment(-1L, printerNo, null);
			if(items != null) {		
				for(OrderDetail item: items) {
					double subtotal = item.getQuantity() * item.getPriceValue();
					String name = "unknown";
					if(type == 5) {
						name = item.getTableNo();
					} else if(type == 4) {
						TableInfo info = new TableInfo();
							info.set(item.getTableNo());
						name = info.getTableNote();	
					} else if(type == 3) {
						String username = item.getUsername("PAID");
						if(!TextUtils.isEmpty(username)) {
							name = username;
						} else {
							String taken = item.getUser();
							if(!TextUtils.isEmpty(taken)) {
								name = taken;
							}
						}
					} else if(type == 2) {
						String taken = item.getUser();
						if(!TextUtils.isEmpty(taken)) {
							name = taken;
						}
					} else if(type == 1) {
						String code = item.getAgentCode();
						if(!TextUtils.isEmpty(code)) {
							name = code;
						}
					}
					if(!TextUtils.isEmpty(name)) {
						Double grouped = list.get(name);
						if(grouped == null) {
							grouped = new Double(0.0);
						}
						list.put(name, grouped + subtotal);
					}				
				}
			}
			JSONArray json = new JSONArray();
			for(String key: list.keySet()) {
				Double grouped = list.get(key);
				JSONObject tmp = new JSONObject();
					tmp.put("id", key);
					tmp.put("value", manager.getPriceFormatted(formatter, grouped));
				json.put(tmp);
			}
			return json.toString();
		}
		return null;
	}
	
	JSONObject createError(String message, String success) {
		JSONObject error = new JSONObject();
		try {
			error.put("message", message);
			if(!TextUtils.isEmpty(success)) {
				JSONArray arr = new JSONArray();
					arr.put(success);
				error.put("items", arr.toString());
			}
		} catch(Exception e) {
			try {
				error.put("message", "Encountered " + e.getClass().getSimpleName() + ":" + e.getMessage());
			} catch(Exception ee) {
				
			}
		}
		return error;
	}

	String getValue(String info, String word) {
		String itemsArr[] = info.toLowerCase().split("\n");
		word = word.toLowerCase();
		
		for (String item : itemsArr) {
			if(!TextUtils.isEmpty(item)) {
				if(item.startsWith(word)) {		
					String itemArr[] = item.split(":");			
					if(itemArr.length == 2) {
						String values = itemArr[1].trim();
						Double quantity = null;
						
						try {
							if(!TextUtils.isEmpty(values)) {
								quantity = Double.parseDouble(values);
							} else {
								return null;
							}
						} catch(Exception e) {
							return null;
						}
						if(quantity != null) {
							return values;
						}
					}
				}
			}
		}	
		return null;
	}

	class CompareQty {
		int qty;
		String order;

		CompareQty(int qty, String order) {
			this.qty = qty;
			this.order = order;
		}
	}

	class CompareAmountDiscount {
		double amount;
		int discount;
		String note;

		CompareAmountDiscount(double amount, int discount, String note) {
			this.amount = amount;
			this.discount = discount;
			this.note = note;
		}
	}

	class CompareAmount {
		double amount;
		String order;

		CompareAmount(double amount, String order) {
			this.amount = amount;
			this.order = order;
		}
	}

	private Order takeOrder(Context context, DishManager dm, Sender sender,
			List<String> order, boolean eberDiscount, String agentCode,
			String actorCode, AbstractJSONMember member,
			PaymentDetail paymentDetail, String onlineOrderingData,
			int done, String specialNote, long createdTime, boolean acceptOrder,
			boolean checkTable, int orderNo, long pickup, int maxPrice,
			boolean waiterOrdering, Order order2, int waiterStatus,
			String reference) {
		String msg = null;
		List<SMSManager.CompareAmount> list_c_am = new ArrayList<SMSManager.CompareAmount>();
		List<SMSManager.CompareQty> list_c_qty = new ArrayList<SMSManager.CompareQty>();
		List<SMSManager.CompareAmountDiscount> list_c_discount = new ArrayList<SMSManager.CompareAmountDiscount>();
		Map<String, String> category_price_map = null;
		double amount_to_min = 0.0;
		String amount_to_min_msg = null;


		if (paymentDetail != null) {
			PaymentSetting ps = paymentDetail.getType().getPaymentSetting();
			if (ps != null) {
				order2.setPaymentSettingDefault(ps);
				msg = ps.getPaymentTerminal();
			}
		} else {
			String paymentSettingId = PrefManager.getOnlinePaymentType(context);
			if (!TextUtils.isEmpty(paymentSettingId)) {
				PaymentSetting ps = PaymentSetting.get(paymentSettingId);
				if (ps != null) {
					order2.setPaymentSettingDefault(ps);

					order2.setDiscount(ps.getDiscountPer());
					if (ps.getDiscountPer() != 0) {
						if (!TextUtils
								.isEmpty(PrefManager.getDiscountDefaultName(context))) {
							order2.setDiscountNote(PrefManager
									.getDiscountDefaultName(context));
						}
					}

					if (ps.getTaxBeforeStatus() != PaymentSetting.DISABLE) {
						order2.setTaxBefore(PrefManager.getTaxBeforeName(context),
								PrefManager.getTaxBeforePercentage(context));
					}else{
						order2.setTaxBefore(0);
					}
					if (ps.getTax1Status() != PaymentSetting.DISABLE) {
						order2.setTax1(PrefManager.getTax1Name(context),
								PrefManager.getTax1Percentage(context));
					}else{
						order2.setTax1(0);
					}
					if (ps.getTax2Status() != PaymentSetting.DISABLE) {
						order2.setTax2(PrefManager.getTax2Name(context),
								PrefManager.getTax2Percentage(context),
								PrefManager.getTax2IncludeTaxBefore(context));
					}else{
						order2.setTax2(0);
					}

					msg = ps.getPaymentTerminal();
				}
			}
		}
		String online_preprocess = PrefManager.getOnlinePreProcess(context);
		if (!TextUtils.isEmpty(online_preprocess)) {
			if(msg == null){
				msg = online_preprocess;
			}else{
				msg += "\n"+online_preprocess;
			}
		}

		String origMsg = onlineOrderingData;
		if (!TextUtils.isEmpty(msg) && !TextUtils.isEmpty(origMsg)) {

			String[] terminals = msg.split("\n");
			for (String str : terminals) {
				String[] cmd = str.split("#", 4);
				if (cmd[0].compareToIgnoreCase("online") == 0 && cmd.length >= 4) {
					String search = cmd[1].toLowerCase();
					if (onlineOrderingData.toLowerCase().contains(search)) {
						//found
						String cppcmd = cmd[2].toLowerCase();
						if (cppcmd.compareTo("additem") == 0) {
							String key = cmd[3];
							for (Dish d : dm.listDish()) {
								if (d.getMasterItemCode().compareTo(key) == 0) {
									String value = d.isOpen() ? getValue(onlineOrderingData, search) : null;
									if (TextUtils.isEmpty(value)) {
										order.add(Long.toString(d.getId()*10)+ " " + 1);
									} else {
										order.add(Long.toString(d.getId()*10)+"#"+value+ " " + 1);
									}
									break;
								}
							}
						} else if (cppcmd.compareTo("additemamountgreater") == 0) {
							String[] param = cmd[3].split("#",2);
							if(param.length < 2){
								continue;
							}
							String key = param[0];
							String odr = null;
							for (Dish d : dm.listDish()) {
								if (d.getMasterItemCode().compareTo(key) == 0) {
									String value = d.isOpen() ? getValue(onlineOrderingData, search) : null;
									if (TextUtils.isEmpty(value)) {
										odr = Long.toString(d.getId()*10)+ " " + 1;
									} else {
										odr = Long.toString(d.getId()*10)+"#"+value+ " " + 1;
									}
									break;
								}
							}
							if(TextUtils.isEmpty(odr)){
								continue;
							}
							try {
								double v = Double.parseDouble(param[1]);
								list_c_am.add(new CompareAmount(v, odr));
							} catch (Exception e) {
								DishManager.eventError("SMSManager", "Error when parsing command additemamountgreater "+e.getClass().getSimpleName()+": "+e.getMessage());
							}
						} else if (cppcmd.compareTo("additemqtygreater") == 0) {
							String[] param = cmd[3].split("#",2);
							if(param.length < 2){
								continue;
							}
							String key = param[0];
							String odr = null;
							for (Dish d : dm.listDish()) {
								if (d.getMasterItemCode().compareTo(key) == 0) {
									String value = d.isOpen() ? getValue(onlineOrderingData, search) : null;
									if (TextUtils.isEmpty(value)) {
										odr = d.getId() * 10+ " " + 1;
									} else {
										odr = d.getId() * 10+"#"+value+ " " + 1;
									}
									break;
								}
							}
							if(TextUtils.isEmpty(odr)){
								continue;
							}
							try {
								int v = Integer.parseInt(param[1]);
								list_c_qty.add(new CompareQty(v, odr));
							} catch (Exception e) {
								DishManager.eventError("SMSManager", "Error when parsing command additemamountqty "+e.getClass().getSimpleName()+": "+e.getMessage());
							}
						} else if (cppcmd.compareTo("billdis") == 0 ||
								cppcmd.compareTo("billdisc") == 0) {

							String[] param = cmd[3].split("#", 3);
							try {
								int v = Integer.parseInt(param[0]);
								double amount = 0;
								String note = null;
								if (param.length >= 2) {
									note = param[1];

									if (param.length > 2) {
										amount = Double.parseDouble(param[2]);
									}
								}
								list_c_discount.add(new CompareAmountDiscount(amount, v, note));
							} catch (Exception e) {
								DishManager.eventError("SMSManager", "Decode Bill Discount has encountered " + e.getClass().getSimpleName() + ": " +
										e.getMessage());
							}

						} else if (cppcmd.compareTo("addremarks") == 0) {
							String str_remarks = cmd[3].replace("\\n", "\n");
							onlineOrderingData += "\n" + str_remarks;
						} else if (cppcmd.compareTo("mintotal") == 0) {
							String[] tmp = cmd[3].split("#", 2);
							if (tmp.length >= 2) {
								try {
									amount_to_min = Double.parseDouble(tmp[0]);
									amount_to_min_msg = tmp[1];
								} catch (Exception e) {
									DishManager.eventError("SMSManager", "Error when parsing command mintotal "+e.getClass().getSimpleName()+": "+e.getMessage());
								}
							}
						}else if (cppcmd.compareTo("promo") == 0) {
							HashSet<String> cats = new HashSet<>();
							for(int j = 0; j<order.size(); j++){
								String li = order.get(j).trim();
								if(TextUtils.isEmpty(li)){
									continue;
								}
								String[] ar = li.split(" ",2);
								if(ar.length > 0){

									try{
										long id = 0;
										String key = ar[0];
										try{
											if(key.startsWith("b")){
												continue;
											}
											if(key.startsWith("a")){
												continue;
											}
											id = Long.parseLong(key);
										}catch (Exception ex){

										}
										if(id <= 0){
											continue;
										}
										long mod = id %10;

										String cat = null;
										if(mod == 9){
											if(category_price_map == null){
												category_price_map = dm.loadPriceCategoryMasterMap();
											}
											cat = category_price_map.get(Long.toString(id));
										}
										if(!TextUtils.isEmpty(cat)){
											cats.add(cat);
										}else{
											cats.add("Regular");
										}
									}catch (Exception e){

									}
								}
							}
							if(cats.size()>0) {
								String[] cmds = cmd[3].split("#");
								if(cmds.length >= 2) {
									int chr = Integer.parseInt(cmds[0]);
									if (cats.size() > chr) {
										int popcnt = cats.size() - chr;

										String search_key = cmds[1];
										for (Dish d : dm.listDish()) {
											if (d.getMasterItemCode().compareTo(
													search_key) == 0) {
												String cat_string = null;
												for(String cat:cats){
													if(cat_string == null){
														cat_string = cat;
													}else{
														cat_string += "; "+cat;
													}
												}
												order.add(Long.toString(d.getId() * 10) + " " + popcnt + " " + cat_string);
												break;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		if (!TextUtils.isEmpty(agentCode)) {
			order2.setAgentCode(agentCode, true);
		}

		TableInfo ti = order2.getTable();

		if(!TextUtils.isEmpty(sender.facebook)){
			ti.setFacebook(sender.getSenderInfo());
		}else if(!TextUtils.isEmpty(sender.ip)){
			ti.setIP(sender.getSenderInfo());
		}else {
			ti.setMobile(sender.getSenderInfo());
		}

		String table = null;
		String name = null;

		if (!TextUtils.isEmpty(sender.table)) {
			table = sender.table;
			if (!TextUtils.isEmpty(sender.tag)) {
				name = sender.tag;
			}
			if (!TextUtils.isEmpty(sender.pin)) {
				name = sender.pin;
			}
		} else if (!TextUtils.isEmpty(sender.tag)) {
			name = sender.tag;
			table = sender.tag;
			if (!TextUtils.isEmpty(sender.pin)) {
				name = sender.pin;
			}
		}

		if (checkTable) {
			boolean supported = false;
			if (!TextUtils.isEmpty(table)) {
				String table_list = PrefManager.getTableList(context);
				String[] tables = table_list.split(",");

				int idx = table.indexOf("[");

				String search = table;
				if (idx > 0) {
					search = table.substring(0, idx);
				}
				search = search.trim();

				for (String tbl : tables) {
					int idx2 = tbl.indexOf("[");
					String t = tbl;
					if (idx2 > 0) {
						t = tbl.substring(0, idx2);
					}
					if (search.compareTo(t.trim()) == 0) {
						supported = true;
						break;
					}
				}
			}
			if (!supported) {
				String sms = "Invalid Table No/Tag: " + table;
				send(context, sender, sms, createError(sms, null));
				return null;
			}
		}

		if (!TextUtils.isEmpty(sender.verificationCode)) {
			if (name != null) {
				name = name + "#code=" + sender.verificationCode + "#";
			} else {
				name = "#code=" + sender.verificationCode + "#";
			}
		}

		if (!TextUtils.isEmpty(sender.pax)) {
			try{
				order2.setNoPax(Integer.parseInt(sender.pax));
			}catch (Exception e){

			}
		}

		if (!TextUtils.isEmpty(table)) {
			if (!TextUtils.isEmpty(name)) {
				ti.setTable(table, name);
			} else {
				ti.setTable(table);
			}
		}

		long tempCreateTime = System.currentTimeMillis();
		long tempCreateTime2 = System.currentTimeMillis();
		String cancelReason = null;
		OrderDetail setmaeParent = null;
		int qty = 0;
		int isSetMeal = 0;
		double amount = 0;

		for (int i = 0; i <= order.size(); i++) {
			String odr = null;
			if(i < order.size()) {
				odr = order.get(i).trim();
			}else{
				// after the last item: apply bill discounts and the amount/quantity add-on rules
				if(list_c_discount.size() > 0){
					for(CompareAmountDiscount cp:list_c_discount){
						if(amount >= cp.amount){
							order2.setDiscount(cp.discount);
							if(!TextUtils.isEmpty(cp.note)){
								order2.setDiscountNote(cp.note);
								break;
							}
						}
					}
				}

				if(list_c_am.size() > 0){
					CompareAmount cp = null;
					for(CompareAmount c:list_c_am){
						if(amount >= c.amount){
							if(cp == null || cp.amount <= c.amount){
								cp = c;
							}
						}
					}
					if(cp!=null){
						odr = cp.order;
					}
				}

				if(odr == null) {
					if (list_c_qty.size() > 0) {
						CompareQty cp = null;
						for (CompareQty c : list_c_qty) {
							if (qty >= c.qty) {
								if(cp == null || cp.qty <= c.qty) {
									cp = c;
								}
							}
						}
						if (cp != null) {
							odr = cp.order;
						}
					}
				}
			}
			if (!TextUtils.isEmpty(odr) == false) {
				continue;
			}

			String[] inc = odr.split(" ", 2);
			List<Dish> dishList = dm.listDish();
			if (inc.length > 0) {
				String itemCode = null;
				Double newPrice = null;
				String promo_id = null;
				double promo_dis = 0;
				boolean datasetSetMealItem = false;
				String newComment = "";
				String dishCode = null;
				Integer priceIndex = null;
				Long dishId = null;

				try {
					try {
						itemCode = inc[0].trim();

						String[] item = itemCode.split("#", 2);

						if (item.length > 1) {
							itemCode = item[0];
							newPrice = getAmount(item[1], maxPrice);
						}
					} catch (Exception e) {
						itemCode = "";
						throw e;
					}


					if (itemCode.startsWith("b")) {
						isSetMeal++;
						itemCode = itemCode.replaceFirst("b", "");
						datasetSetMealItem = true;

						if(newPrice !=null){
							newPrice = 0d;
						}
					} else if (itemCode.startsWith("a")) {
						isSetMeal++;
						itemCode = itemCode.replaceFirst("a", "");
						if(newPrice !=null){
							newPrice = 0d;
						}
					} else {
						cancelReason = null;
						isSetMeal = 0;
					}


					// open item: "o" + code + 5-digit price in cents, optionally followed by "-" and a comment
					String idCode = itemCode;
					if (itemCode.startsWith("o")) {
						String[] part = itemCode.split("-", 2);
						if (part.length > 1) {
							newComment = part[1];
						}
						idCode = part[0];
						if (idCode.length() > 7) {
							int pos = idCode.length() - 5;
							String price = idCode.substring(pos, pos + 5);
							dishCode = idCode.substring(1, pos);
							newPrice = dm.getPriceFormatted(
									order2.getFormatterCurrency(),
									Double.parseDouble(price) / 100);
						}
					}

					if (dishCode == null) {
						long tmp_id = Long.parseLong(idCode);
						// ids ending in 9 carry a promotion with its discount percentage
						if (tmp_id % 10 == 9) {
							if(category_price_map == null){
								category_price_map = dm.loadPriceCategoryMasterMap();
							}
							if(category_price_map == null){
								String sms = "Invalid Promotion";
								send(context,sender,sms,createError(sms, itemCode));
								return null;
							}
							promo_id = category_price_map.get(Long.toString(tmp_id));
							if(!TextUtils.isEmpty(promo_id)){
								CategoryMaster cm = dm.findCategoryMaster(promo_id);
								if(cm!=null){
									if(dm.checkCategoryMasterEnable(cm,createdTime) == false){
										String sms = "Promotion ("+promo_id+") is not available!";
										send(context,sender,sms,createError(sms,itemCode));
										return null;
									}
								}else{
									String sms = "Invalid Promotion ("+tmp_id+")";
									send(context,sender,sms,createError(sms, itemCode));
									return null;
								}
							}else {
								String sms = "Invalid Promotion (" + tmp_id + ")";
								send(context, sender, sms, createError(sms, itemCode));
								return null;
							}
							tmp_id = tmp_id/10;
							if(newPrice == null){
								promo_dis = tmp_id % 100000 /100;
							}
							tmp_id = tmp_id /100000;
						}
						dishCode = Long.toString(tmp_id);
						priceIndex = (int) (tmp_id % 10);
						dishId = tmp_id / 10;
					}
				} catch (Exception e) {
					String sms = "Invalid dish id (" + inc[0] + ")";
					send(context, sender, sms, createError(sms, itemCode));
					return null;
				}

				int quantity = 1;
				boolean isEberDiscount = false;
				String specialComment = null;

				if (inc.length > 1) {
					specialComment = inc[1].trim();
					String[] wtf = specialComment.split(" ", 2);
					if (wtf != null && wtf.length > 0) {
						try {
							quantity = Integer.parseInt(wtf[0]);
							if (wtf.length > 1 && eberDiscount) {

								specialComment = wtf[1].trim();

								if (specialComment.contains("[EberDiscount]")) {
									isEberDiscount = true;
									specialComment = specialComment.replace("[EberDiscount]", "");
									specialComment = specialComment.trim();
								}
							} else {
								specialComment = null;
							}
						} catch (Exception e) {

						}
					}
				}
				
				if(!TextUtils.isEmpty(specialNote)){
					if(specialComment == null){
						specialComment = specialNote;
					}else{
						specialComment+="\n"+specialNote;
					}
				}
				if(!TextUtils.isEmpty(newComment)){
					if(specialComment == null){
						specialComment = newComment;
					}else{
						specialComment = newComment+"\n"+specialComment;
					}
				}
				
				Price itemPrx = null;
				Dish itemName = null;
				
				
				for (Dish dish : dishList) {
					if (dishId != null && dish.getOnlineDishIdPref() == dishId) {
						itemName = dish;
						break;
					}
					if(!TextUtils.isEmpty(dish.getMasterItemCode()) && dish.getMasterItemCode().compareTo(dishCode) == 0){
						itemName = dish;
						priceIndex = 0;
						break;
					}

					if(dishId != null) {
						if (isSetMeal > 0) {
							if(dish.getId() == dishId){
								itemName = dish;
								break;
							}
						}
					}
				}
				if(itemName == null){
					String sms = "Not found for dish id "+inc[0]+"";
					send(context,sender,sms,createError(sms, itemCode));
					return null;
				}
				if(!waiterOrdering) {
					if (isSetMeal == 0) {
						if (!itemName.isEnable() && done != 2) {
							if (done == 0) {
								String sms = "Your order has been rejected because " + itemName.getName() + "(" + inc[0] + ") has been sold out.";
								send(context, sender, sms, createError(sms, itemCode));
								return null;
							}
							cancelReason = "Sold Out";
						}
					}
					if (itemName.isStockAlert() && done != 2) {
						if (done == 0) {
							String sms = "Your order has been rejected because " + itemName.getName() + "(" + inc[0] + ") has been out of stock.";
							send(context, sender, sms, createError(sms, itemCode));
							return null;
						}
						cancelReason = "Out Of Stock";
					}
				}

				if (priceIndex >= itemName.getListPrices().size()) {
					String sms = "Not found for dish id (" + inc[0] + ") with price index (" + priceIndex + ")";
					send(context, sender, sms, createError(sms, itemCode));
					return null;
				}
				itemPrx = itemName.getListPrices().get(priceIndex);
				if(newPrice == null) {
					newPrice = itemPrx.getValue();
				}

				String dishName = itemName.getName();

				if (datasetSetMealItem) {
					newPrice = 0d;
				}


				// open-price dish: comment starts with the price, the rest becomes the dish name
				if (newPrice != null && itemName.isOpen() && !TextUtils.isEmpty(specialComment)) {
					inc = specialComment.split(" ", 2);
					try {
						newPrice = Double.parseDouble(inc[0]);
						if (inc.length > 1) {
							specialComment = inc[1];
						}
					} catch (Exception e) {

					}
					dishName = specialComment;
					specialComment = null;
				}

				tempCreateTime--;
				tempCreateTime2++;
				OrderDetail orderDetail = order2.findOrderDetail(
						itemName, dm.pricesName.getPrintableName(itemPrx.getNameId()), newPrice, tempCreateTime,
						itemPrx.getUsages(1, false), promo_id, specialComment);

				orderDetail.setQuantity(orderDetail.getQuantity() + quantity);
				
				if (isEberDiscount) {
					orderDetail.setIsEberDiscount(isEberDiscount);
				}
				
				orderDetail.setItemCode(dishCode);
				if (!itemName.getMasterItemCode().isEmpty()) {
					orderDetail.setItemCode(itemName.getMasterItemCode());
				}

				orderDetail.setDishName(dishName);
				orderDetail.setLabel(orderNo);
				orderDetail.setTempCreateTime(tempCreateTime2);
				orderDetail.setItemOnlineCode(itemCode);
				orderDetail.setPickup(pickup);

				if (!TextUtils.isEmpty(promo_id)){
					orderDetail.setCategoryMaster(promo_id);
				}

				StringBuilder comment = new StringBuilder();
				if (!TextUtils.isEmpty(orderDetail.getComment(true,false))){
					comment.append(orderDetail.getComment(true,false)+" ");
				}

				if (specialComment != null){
					comment.append(specialComment);
				}

				if (comment.length()>0){
					orderDetail.setComment(comment.toString());
				}


				if (setmaeParent != null && isSetMeal > 0) {
					orderDetail.setAsSetmeal(itemName, setmaeParent,
							tempCreateTime, null);
				} else {
					setmaeParent = orderDetail;
				}

				if(promo_dis >0){
					orderDetail.setOriginalPriceVal(orderDetail.getPriceValue());
					orderDetail.logAction("item_discount_log",PrefManager.getActorInfo(context));
					if(!TextUtils.isEmpty(promo_id)){
						orderDetail.setItemDiscountNote(promo_id+" ("+dm.formatPercent(promo_dis)+")");
						orderDetail.setMessage(promo_id+" ("+dm.formatPercent(promo_dis)+")");
					}else {
						orderDetail.setItemDiscountNote(dm.formatPercent(promo_dis)+" OFF");
						orderDetail.setMessage(dm.formatPercent(promo_dis)+" OFF");
					}
					orderDetail.setPriceValue(dm.getPriceFormatted(order2.getFormatterCurrency(), orderDetail.getPriceValue() * (100 - promo_dis) / 100));
				}

				order2.addDetail(orderDetail, false, false);
				if (orderDetail.getParentGlobalId() > 0) {
					for (OrderDetail pd : order2.getAll(false)) {
						if (pd.getKey().equals(orderDetail.getParentGlobalKey())) {
							pd.setTempCreateTime(orderDetail.getTempCreateTime() +1);
							tempCreateTime2++;
							break;
						}
					}
				}

				if (!TextUtils.isEmpty(cancelReason)) {
					orderDetail.setStatus(OrderDetail.STATUS.CANCEL);
					orderDetail.setCancelNote(cancelReason);
					orderDetail.setPrintReceipt(1);
					if(isSetMeal == 0) {
						cancelReason = orderDetail.getDishName() + " ("+cancelReason+")";
					}
				} else {
					qty += orderDetail.getQuantity();
					amount +=orderDetail.getPriceValue() * orderDetail.getQuantity();
				}
			}
		}

		if (order2.getAll(false).size() > 0) {
			order2.scanPromo(dm);
			if (!acceptOrder) {
				for (OrderDetail od : order2.getAll(false)) {
					od.setId(OrderDetail.CLOUD_READ_ONLY);
				}
			}

			if(member != null) {
				order2.setMember(member);

				if(paymentDetail == null){
					if(member instanceof PineappleMember){
						if(((PineappleMember) member).getTierDiscount() > 0) {
							order2.setDiscount(((PineappleMember) member).getTierDiscount());
						}
					}

				}



				if(member instanceof EberMember){
					EberMember eber_member = (EberMember)order2.getMember();
					if (eber_member.getRewardOnlineOrdering().length() > 0) {
						JSONArray eberReward = eber_member.getRewardOnlineOrdering();

						for (int i = 0; i < eberReward.length(); i++) {
							try {
								JSONObject object = eberReward.getJSONObject(i);
								switch (eber_member.getRewardType(object)) {
									case "BILL_DISCOUNT_AMOUNT":
										addEberItemDiscount(order2, "Eber #" + object.getString("redeem_name"), "[DA]", -object.optInt("pos_redeem_amount"));
										order2.setMember(eber_member);
										break;
									case "BILL_DISCOUNT_PERCENTAGE":
										int discountPercent = object.optInt("pos_redeem_percentage");
										String redeemName = object.getString("redeem_name");
										order2.setDiscount(discountPercent);
										order2.setDiscountNote("Eber #" + redeemName);
										break;
									case "ITEM_DISCOUNT_SKU_AMOUNT":
										for (OrderDetail orderDetail : order2
												.getAll(false)) {
											if(orderDetail.getIsEberDiscount() == true) {
												String itemSKUCode = object.getString("pos_redeem_sku");
												if(orderDetail.getItemCode() != null) {
													if (orderDetail.getItemCode().equals(itemSKUCode)) {
														int discountAmount = object
																.optInt("pos_redeem_amount");
														setItemDiscount(orderDetail,
																"Eber #"
																		+ object.getString("redeem_name"),
																discountAmount);
													}
												}
											}
										}
										break;
									case "ITEM_DISCOUNT_SKU_PERCENTAGE":
										for (OrderDetail orderDetail : order2
												.getAll(false)) {
											if(orderDetail.getIsEberDiscount() == true) {
												String itemSKUCode = object.getString("pos_redeem_sku");
												if (orderDetail.getItemCode() != null) {
													if (orderDetail.getItemCode().equals(itemSKUCode)) {
														int discountPercentage = object
																.optInt("pos_redeem_percentage");
														setItemPercentageDiscount(orderDetail,
																"Eber #"
																		+ object.getString("redeem_name"),
																discountPercentage);
													}
												}
											}
										}
										break;
									case "ITEM_DISCOUNT_CATEGORY_AMOUNT":
										for (OrderDetail orderDetail : order2
												.getAll(false)) {
											if(orderDetail.getIsEberDiscount() == true) {
												String itemCategory = object.getString("pos_redeem_category");
												if (orderDetail.getCategoryNameWithoutFilter(true) != null)
												{
													if (itemCategory.contains(orderDetail.getCategoryNameWithoutFilter(true))) {
														int discountAmount = object
																.optInt("pos_redeem_amount");
														setItemDiscount(orderDetail,
																"Eber #"
																		+ object.getString("redeem_name"),
																discountAmount);
													}
												}
											}
										}
										break;
									case "ITEM_DISCOUNT_CATEGORY_PERCENTAGE":
										for (OrderDetail orderDetail : order2
												.getAll(false)) {
											if(orderDetail.getIsEberDiscount() == true) {
												String itemCategory = object.getString("pos_redeem_category");
												if (orderDetail.getCategoryNameWithoutFilter(true) != null)
												{
													if (itemCategory.contains(orderDetail.getCategoryNameWithoutFilter(true))) {
														int discountPercentage = object
																.optInt("pos_redeem_percentage");
														setItemPercentageDiscount(orderDetail,
																"Eber #"
																		+ object.getString("redeem_name"),
																discountPercentage);
													}
												}
											}
										}
										break;
								}
							} catch (JSONException e) {

								DishManager.eventInfo("SMSManager","Parse JSON has encountered" + e.getMessage());
							}
						}
					}
				}

			}

			if (!TextUtils.isEmpty(specialNote)) {
				order2.setSpecialNote(specialNote, true);
			}

			if(!TextUtils.isEmpty(reference)){
				order2.setDeliveryNote(reference);
			}

			try {
				if (paymentDetail != null) {

					double taxBeforeAmount = -1;
					double discountAmount = -1;
					double tax1Amount = -1;
					double tax2Amount = -1;
					if (paymentDetail.getTag() != null && paymentDetail.getTag() instanceof JSONObject) {
						JSONObject obj = (JSONObject) paymentDetail.getTag();

						taxBeforeAmount = obj.optDouble("taxBeforeDiscount", -1);
						discountAmount = obj.optDouble("discount", -1);
						tax1Amount = obj.optDouble("tax1", -1);
						tax2Amount = obj.optDouble("tax2", -1);
					}

					PaymentSetting ps = PaymentSetting.get(paymentDetail.getType().toString());
					if (ps != null) {
						if (order2.getDiscount() == 0) {
							if (ps.getDiscountStatus() != PaymentSetting.DISABLE) {
								if (discountAmount >= 0) {
									order2.setDiscount(discountAmount);
								} else {
									order2.setDiscount(ps.getDiscountPer());
								}

								order2.setDiscountNote(PrefManager.getDiscountDefaultName(context));
							}else{
								order2.setDiscount(0);
							}
						}
						if (ps.getTaxBeforeStatus() != PaymentSetting.DISABLE) {
							if (taxBeforeAmount >= 0){
								order2.setTaxBefore(PrefManager.getTaxBeforeName(context),taxBeforeAmount);
							}else {
								order2.setTaxBefore(PrefManager.getTaxBeforeName(context),PrefManager.getTaxBeforePercentage(context));
							}
						}else{
							order2.setTaxBefore(0);
						}
						if (ps.getTax1Status() != PaymentSetting.DISABLE) {
							if (tax1Amount >= 0) {
								order2.setTax1(PrefManager.getTax1Name(context),tax1Amount);
							} else {
								order2.setTax1(PrefManager.getTax1Name(context),PrefManager.getTax1Percentage(context));
							}
						}else{
							order2.setTax1(0);
						}
						if (ps.getTax2Status() != PaymentSetting.DISABLE) {
							if (tax2Amount > 0){
								order2.setTax2(PrefManager.getTax2Name(context),tax2Amount,PrefManager.getTax2IncludeTaxBefore(context));
							}else {
								order2.setTax2(PrefManager.getTax2Name(context),PrefManager.getTax2Percentage(context),PrefManager.getTax2IncludeTaxBefore(context));
							}
						}else{
							order2.setTax2(0);
						}
						order2.resetCache();
						order2.getPaymentCache(false);
					}  else {
						DishManager.eventError("SMSManager","Invalid payment type: "+ paymentDetail.getType().toString());
					}
					PaymentMode paymentMode = new PaymentMode(order2);
					paymentMode.add(paymentDetail.getType().toString(), paymentDetail.getAmount(), paymentDetail.getAmount());

					order2.setPaidMode(paymentMode);
					order2.setPrintedSubTotal(dm.getPriceFormatted(order2.getFormatterCurrency(), order2.getSubTotalAmount()));
					double auto_rounding = dm.getPriceFormatted(order2.getFormatterCurrency(), order2.getTotalAmount());
					order2.setPaidRounding(auto_rounding);
					order2.setPrintedTotal(auto_rounding);
					order2.setPrintedActualTotal(paymentDetail.getAmount());
					order2.setPrintedTaxBefore(dm.getPriceFormatted(order2.getFormatterCurrency(), order2.getTaxBeforeDiscountAmount(false)));
					order2.setPrintedDiscount(dm.getPriceFormatted(order2.getFormatterCurrency(), order2.getDiscountAmount()));
					order2.setPrintedTax1(dm.getPriceFormatted(order2.getFormatterCurrency(), order2.getTax1Amount()));
					order2.setPrintedTax2(dm.getPriceFormatted(order2.getFormatterCurrency(), order2.getTax2Amount()));
					if (paymentDetail.getAmount() > auto_rounding) {
						order2.setPaidTip(dm.getPriceFormatted(order2.getFormatterCurrency(), paymentDetail.getAmount() - auto_rounding));
					} else {
						order2.setPaidTip(0);
					}
				}else{
					if(amount_to_min > 0){
						if(amount_to_min > order2.getSubTotalAmount()){
							String sms = String.format( amount_to_min_msg, dm.formatPrice(order2.getSubTotalAmount(),false));
							send(context, sender, sms, createError(sms, null));
							return null;
						}
					}
				}
				if (!saveOrder(order2, dm, context, false, actorCode, paymentDetail, onlineOrderingData, 0, waiterStatus)) {
					return null;
				}
				return  order2;
			}catch (ErrorException e){

			}

		}

		return null;
	}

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
                return true;
            }
            sender.pin = code;
            String[] arr = row.getString("order").split(",");

            lastMessage = null;
            lastMessageObj = null;
            int value = PrefManager.getOnlineAutoAccept2(ctx);
            boolean result = takeOrder(ctx, manager, sender, stringAslist(arr), true, null, "sms", null, null, null, 0, null, 0L, true, false, 0, 0L, -1, false,  new Order(), value, null) != null;
            row.put("success", result);
            if (lastMessage != null) {
                row.put("lastMessage", lastMessage);
            }
            if (!result && lastMessageObj != null) {
                row.put("lastMessageObj", lastMessageObj.toString());
            }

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
        if (arr.length > 1 && TextUtils.isDigitsOnly(arr[0])) {
            msg = "add " + msg;
        }
        int action;
        if (TextUtils.isDigitsOnly(msg)) {//Verify Order
            action = ACTION_VERIFY;
            msg = "verify " + msg;
        } else if (msg.startsWith("add") || msg.startsWith("order") || msg.startsWith("+")) {//Order
            action = ACTION_TAKE_ORDER;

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
            msg = "menu menu";
        } else {
            Log.e("SMSManager", "Invalid message!" + msg);
            return false;
        }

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

    private boolean saveOrder(Order order, DishManager dm, Context context, boolean throwException, String tableNo, PaymentDetail paymentDetail
            , String note, long pickupTime, int pos) throws ErrorException {
        long now = System.currentTimeMillis();
        boolean printWaiting = true;
        switch (pos) {
            case -1:
                printWaiting = PrefManager.getGrabFoodStatus(context) != 0;
                break;
            case 0:
                printWaiting = true;
                break;
            case 1:
                printWaiting = false;
                break;
            case 2:
                if (order.getMember() != null) {
                    printWaiting = true;
                } else {
                    printWaiting = false;
                }
                break;
            case 3:
                if (paymentDetail != null) {
                    printWaiting = true;
                } else {
                    printWaiting = false;
                }
                break;
            case 4:
                if (order.getMember() == null && paymentDetail == null) {
                    printWaiting = false;
                } else {
                    printWaiting = true;
                }
                break;
        }

        Sender sender = tableInfo2Sender(order.getTable());
        List<OrderDetail> toPrint = new ArrayList<>();
        List<OrderDetail> toPrint_w_pari = new ArrayList<>();
        JSONObject jso;
        long receiptNo = 0;
        long no = -1;
        long groupNo = 0;
        // number of items numbered under the current order no
        int groupCount = 0;
        if (paymentDetail != null) {
            jso = PrefManager.getActorInfo(context, tableNo);
        } else {
            jso = null;
        }

        if (order.getLabel() == OrderDetail.LABEL.ACTION_REQUIRED && printWaiting) {
            order.setLabel(OrderDetail.LABEL.STARRED);
        }
        if (order.getStatusPartner() == OrderDetail.STATUS_PARTNER.WAITING_CONFIRMATION) {
            order.setLabel(OrderDetail.LABEL.ACTION_REQUIRED);
        }

        for (OrderDetail od : order.getAll(false)) {

            if (od.getStatus() == OrderDetail.STATUS.CANCEL) {
                continue;
            }

            if (od.getStatus() < 0) {
                if (od.getId() != OrderDetail.CLOUD_READ_ONLY) {
                    if (no <= 0) {
                        no = dm.getNextOrderNo();
                        if (no > 0) {
                            if (order.getReceiptNo() <= 0) {
                                if (dm.separateReceiptNo()) {
                                    receiptNo = dm.getNextReceiptNo();
                                    if (receiptNo < 0) {
                                        throw new ErrorException(ERROR_NO_RESOURCE, "System is busy (fail to get receipt no), please try again later!");
                                    } else {
                                        order.setReceiptNo(receiptNo);
                                    }
                                } else {
                                    order.setReceiptNo(no);
                                }
                            }
                            groupNo = no * 100;
                        } else {
                            if (throwException) {
                                throw new ErrorException(ERROR_NO_RESOURCE, "System is busy (fail to get order no), please try again later!");
                            } else {
                                send(context, sender, "System is busy, please try again later!");
                            }
                            return false;
                        }
                    } else {
                        if (groupCount >= 100) {
                            no = dm.getNextOrderNo();
                            if (no > 0) {
                                groupNo = no * 100;
                                groupCount = 0;
                            } else {
                                if (throwException) {
                                    throw new ErrorException(ERROR_NO_RESOURCE, "System is busy, please try again later!");
                                } else {
                                    send(context, sender, "System is busy, please try again later!");
                                }
                                return false;
                            }
                        }
                    }
                }
                od.setDevice(PrefManager.getDevice());
                od.setUser(tableNo);
                od.setReceiptNo(order.getReceiptNo());
                od.setTableNo(order.getTable().toString());
                od.setPax(order.getNoPax());
                od.setGlobalId(groupNo);
                od.setVerCode(0);
                groupNo++;
                groupCount++;
                Dish dish = dm.getDish(od.getDishId());
                if (dish != null) {
                    if (od.getDepartmentId() <= 0) {
                        List<Department> list = dish.getListDepartments();
                        if (list != null && !list.isEmpty()) {
                            od.setDepartmentId(list.get(0).getId());
                        }
                    }
                    if (TextUtils.isEmpty(od.getCategory(false))) {
                        od.setCategory(dish.getListCategories());
                    }
                    if (TextUtils.isEmpty(od.getDishName())) {
                        od.setDishName(dish.getName());
                    }
                } else {
                    od.setDishName("not found");
                }
                toPrint.add(od);
            }
            od.setDiscount(order.getDiscount(), true);
            od.setBillTaxBefore(order.getTaxBeforeName(), order.getTaxBefore(true));
            od.setTax1(order.getTax1Name(), order.getTax1());
            od.setTax2(order.getTax2Name(), order.getTax2(), order.getTax2BeforeTax());
            od.setMembership(order.getMembership());
            od.setLabel(order.getLabel());
            od.setOnlineObjectId(order.getOnlineObject());
            od.setStatusPartner(order.getStatusPartner(), order.getStatusPartnerMsg());
            if (!TextUtils.isEmpty(note)) {
                od.setSpecialNote(note);
            }

            if (paymentDetail != null) {
                od.setPaidSubTotal(order.getSubTotalAmount());
                od.setPaidMode(order.getPaidMode());

                od.setPaidActualTotal(paymentDetail.getAmount());
                od.setPaidRounding(paymentDetail.getAmount());
                od.setPaidTotal(paymentDetail.getAmount());

                if (od.getStatus() == OrderDetail.STATUS.WAITING_CONFIRMATION) {
                    toPrint_w_pari.add(od);
                }

                dm.getUI().setOrderStatus(od, -1);
                order.setStatus(OrderDetail.STATUS.PAID);
                od.setStatus(OrderDetail.STATUS.PAID);
                od.logAction("PAID", jso);

                if (od.getId() < 0) {
                    if (printWaiting) {
                        od.setStatusProgress(2);
                    } else {
                        od.setStatusProgress(0);
                    }
                }
            } else if (od.getStatus() < 0) {
                if (printWaiting) {
                    dm.getUI().setOrderStatus(od, -1);
                } else {
                    dm.getUI().setOrderStatus(od, OrderDetail.STATUS.WAITING_CONFIRMATION);
                }
            }
            if (pickupTime > 0) {
                od.setPickup(pickupTime);
            }
            if (od.getCreateTime() <= 0) {
                od.setCreateTime(now);
            }
            od.setDirty(true);
        }
        if (order.getMember() instanceof EberMember) {
            EberMember mem = (EberMember) order.getMember();

            if (mem.getRewardOnlineOrdering().length() > 0) {

                JSONArray rewardOnlineOrdering = mem.getRewardOnlineOrdering();

                for (int i = 0; i < rewardOnlineOrdering.length(); i++) {
                    try {
                        JSONObject j = rewardOnlineOrdering.getJSONObject(i);

                        j.put("user_id", mem.getMemberId());
                        j.put("reward_id", j.getString("redeem_code"));
                        j.put("quantity", "1");
                        j.put("custom_store_id", PrefManager.getDevice());
                        j.put("custom_staff_id", DishManager.getUsername());
                        j.put("transaction_no", order.getReceiptNo());
                        j.put("notify", "1");
                        mem.addRequestRedeemReward(j);
                        if (j != null) {
                            order.setRedeemReward(new RedeemResults(j));
                        }

                        String type = mem.getRewardType(j);
                        int itemDiscountType = -1;
                        switch (type) {
                            case "BILL_DISCOUNT_AMOUNT":
                                itemDiscountType = 0;
                                break;
                            case "BILL_DISCOUNT_PERCENTAGE":
                                itemDiscountType = 1;
                                break;
                            case "ITEM_DISCOUNT_SKU_AMOUNT":
                                itemDiscountType = 2;
                                break;
                            case "ITEM_DISCOUNT_SKU_PERCENTAGE":
                                itemDiscountType = 3;
                                break;
                            case "ITEM_DISCOUNT_CATEGORY_AMOUNT":
                                itemDiscountType = 4;
                                break;
                            case "ITEM_DISCOUNT_CATEGORY_PERCENTAGE":
                                itemDiscountType = 5;
                                break;
                        }

                        switch (itemDiscountType) {
                            case 0:
                                double amount = -j.optInt("pos_redeem_amount", 0);
                                String desc = "Eber #" + j.getString("redeem_name");

                                addEberItemDiscount(order, desc, "[DA]", amount);
                                order.setMember(mem);
                                break;
                            case 1:
                                int percentage = j.optInt("pos_redeem_percentage", 0);
                                String desc_1 = j.getString("redeem_name");
                                order.setDiscount(percentage);
                                order.setDiscountNote("Eber #" + desc_1);
                                break;
                            case 2:
                                for (OrderDetail detail : order.getAll(false)) {
                                    if (!detail.getIsEberDiscount()) {//如果不是优惠activity忽略
                                        continue;
                                    }
                                    String sku = j.getString("pos_redeem_sku");
                                    if (detail.getItemCode() != null && detail.getItemCode().equals(sku)) {
                                        int amount_1 = j.optInt("pos_redeem_amount", 0);
                                        String desc_2 = j.getString("redeem_name");
                                        setItemDiscount(detail, "Eber #" + desc_2, amount_1);
                                    }

                                }
                                break;
                            case 3:
                                for (OrderDetail detail : order.getAll(false)) {
                                    if (!detail.getIsEberDiscount()) {//如果不是优惠activity忽略
                                        continue;
                                    }
                                    String sku = j.getString("pos_redeem_sku");
                                    if (detail.getItemCode() != null && detail.getItemCode().equals(sku)) {
                                        int percentage_amount = j.optInt("pos_redeem_percentage", 0);
                                        String desc_2 = j.getString("redeem_name");
                                        setItemPercentageDiscount(detail, "Eber #" + desc_2, percentage_amount);
                                    }
                                }
                                break;
                            case 4:
                                for (OrderDetail detail : order.getAll(false)) {
                                    if (!detail.getIsEberDiscount()) {//如果不是优惠activity忽略
                                        continue;
                                    }
                                    String categories = j.getString("pos_redeem_category");
                                    if (detail.getCategoryNameWithoutFilter(true) != null && categories.contains(detail.getCategoryNameWithoutFilter(true))) {
                                        int amount_1 = j.optInt("pos_redeem_amount", 0);
                                        String desc_2 = j.getString("redeem_name");
                                        setItemDiscount(detail, "Eber #" + desc_2, amount_1);
                                    }
                                }
                                break;
                            case 5:
                                for (OrderDetail detail : order.getAll(false)) {
                                    if (!detail.getIsEberDiscount()) {//如果不是优惠activity忽略
                                        continue;
                                    }
                                    String categories = j.getString("pos_redeem_category");
                                    if (detail.getCategoryNameWithoutFilter(true) != null && categories.contains(detail.getCategoryNameWithoutFilter(true))) {
                                        int percentage_amount = j.optInt("pos_redeem_percentage", 0);
                                        String desc_2 = j.getString("redeem_name");
                                        setItemPercentageDiscount(detail, "Eber #" + desc_2, percentage_amount);
                                    }
                                }
                                break;
                            default:
                        }
                    } catch (JSONException e) {
                        DishManager.eventInfo("SMSManager", "Parse JSON has encountered" + e.getMessage());
                    }
                }
            }
            order.setMember(mem);
            order.setMembership(mem.getMemberId());
            order.updateMemberOrderDetails(mem);
        }
        if (!TextUtils.isEmpty(note)) {
            order.setSpecialNote(note, true);
        }

        if (dm.saveOrder(order, true)) {//执行real save order操作

            boolean needSendRedeem = false;
            // 会员赠品功能支持
            if (order.getStatus() == OrderDetail.STATUS.PAID && order.getMember() instanceof EberMember) {
                //支付后赠品
                DishManager.eventInfo("SMSManager", "Redeem Reward");
                if (order.getRedeemReward() == null || order.getRedeemReward().toString() == null || order.getRedeemReward().toString().isEmpty()) {
                    needSendRedeem = false;
                } else {
                    needSendRedeem = true;
                }

                if (needSendRedeem) {

                    RedeemResults redeemResults = null;

                    try {
                        String jsonString = order.getRedeemReward().toString();
                        Object json = new JSONTokener(jsonString).nextValue();
                        JSONObject jObject = null;
                        if (json instanceof JSONObject) {
                            jObject = (JSONObject) json;
                        }
                        redeemResults = new RedeemResults(jObject);
                        CloudManager cloudMar = new CloudManager(dm.getCurrentActivity(), dm);
                        cloudMar.getPlanManager();
                        AsyncRedeemEber asy = new AsyncRedeemEber(((EberMember) order.getMember()).getMemberId(), redeemResults.getRewardId()
                                , redeemResults.getQuantity(), redeemResults.getCustomStoreId(), MyPlan.getPlanOption1EberID(dm.getCurrentActivity())
                                , dm.getCurrentActivity(), order, null, "0", null);
                        DishManager.eventInfo("SMSManager", "Redeem Reward Success " + asy.autoDoWork());
                    } catch (JSONException e) {
                        DishManager.eventInfo("SMSManager", "Parse Reward Failed " + e.getMessage());
                    }

                    Activity cur = dm.getCurrentActivity();
                    EberMember eberMember = (EberMember) order.getMember();
                    String result = new AsyncTaskMemberClosedBill(cur, eberMember, dm, order, null, false).doWork();
                    if (result == null) {
                        DishManager.eventInfo("SMSManager", "Issue Point Reward Success");
                    } else {
                        DishManager.eventInfo("SMSManager", "Issue Point Reward Success " + result);
                    }
                }
            }

            if (!order.isCloud()) {
                order.refreshStatus();
                if (toPrint.size() > 0) {
                    if (printWaiting) {
                        if (PrefManager.getPrintWaitingOrder(context) && PrefManager.getPrintWaitingOrderLocation(context) == 1) {
                            PrinterSetting setting = PrefManager.getOrderPrinter(context, 1);
                            setting.setTag(toPrint);
                            AsyncTaskPrinter2 task = new AsyncTaskPrinter2(null, context, null,
                                    true, false, toPrint, setting);
                            if (task.hasNetworkPrinterAttached()) {
                                String ret = task.printNow();
                                if (!TextUtils.isEmpty(ret)) {
                                    if (throwException) {
                                        throw new ErrorException(ERROR_PRINTER, ret);
                                    } else {
                                        addErrorToSent(context, sender, "Printer\n" + ret);
                                    }
                                }
                            }
                        }

                        AsyncTaskPrinter2 task = new AsyncTaskPrinter2(null, context, null,
                                true, toPrint, -1, order);
                        if (task.hasNetworkPrinterAttached()) {
                            String ret = task.printNow();
                            if (!TextUtils.isEmpty(ret)) {
                                if (throwException) {
                                    throw new ErrorException(ERROR_PRINTER, ret);
                                } else {
                                    addErrorToSent(context, sender, "Printer\n" + ret);
                                }
                            }
                        }
                    } else {//打印普通单
                        if (PrefManager.getPrintWaitingOrder(context)) {
                            if (PrefManager.getPrintWaitingOrderLocation(context) == 0) {
                                AsyncTaskPrinter2 task = new AsyncTaskPrinter2(null, context, null,
                                        true, toPrint, -1, order);
                                if (task.hasNetworkPrinterAttached()) {
                                    String ret = task.printNow();
                                    if (!TextUtils.isEmpty(ret)) {
                                        if (throwException) {
                                            throw new ErrorException(ERROR_PRINTER, ret);
                                        } else {
                                            addErrorToSent(context, sender, "Printer\n" + ret);
                                        }
                                    }
                                }
                            } else {
                                PrinterSetting setting = PrefManager.getOrderPrinter(context, 1);
                                setting.setTag(toPrint);
                                AsyncTaskPrinter2 task = new AsyncTaskPrinter2(null, context, null,
                                        true, false, toPrint, setting);
                                if (task.hasNetworkPrinterAttached()) {
                                    String ret = task.printNow();
                                    if (!TextUtils.isEmpty(ret)) {
                                        if (throwException) {
                                            throw new ErrorException(ERROR_PRINTER, ret);
                                        } else {
                                            addErrorToSent(context, sender, "Printer\n" + ret);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (toPrint_w_pari.size() > 0) {
                    PrinterSetting setting = PrefManager.getOrderPrinter(context, 1);
                    setting.setTag(toPrint);
                    AsyncTaskPrinter2 task = new AsyncTaskPrinter2(null, context, null,
                            true, false, toPrint_w_pari, setting);
                    if (task.hasNetworkPrinterAttached()) {
                        String ret = task.printNow();
                        if (!TextUtils.isEmpty(ret)) {
                            if (throwException) {
                                throw new ErrorException(ERROR_PRINTER, ret);
                            } else {
                                addErrorToSent(context, sender, "Printer\n" + ret);
                            }
                        }
                    }
                }

                //当支付选项打开
                if (paymentDetail != null && PrefManager.getOnlinePrintReceipt(context)) {
                    int additionalPaidCopy = 1;
                    try {
                        PrinterSetting receiptPrinter = PrefManager.getReceiptPrinter(context);
                        String special = receiptPrinter.getSpecial();
                        if (!TextUtils.isEmpty(special)) {
                            String[] settings = special.split("\n");
                            for (String str : settings) {
                                str = str.toLowerCase();
                                if (str.startsWith("onlinepaidcopy")) {
                                    String[] para = str.split(":");
                                    if (para.length > 1) {
                                        additionalPaidCopy = Integer.parseInt(para[1].trim());
                                        break;
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        DishManager.eventError("SMSManager",
                                "Print pending receipt has Encountered " + e.getClass().getSimpleName() + ": "
                                        + e.getMessage());
                    }
                    AsyncTaskPrinter2 task = new AsyncTaskPrinter2(null, context, null, true, order, false, false
                            , additionalPaidCopy);
                    if (task.hasNetworkPrinterAttached()) {
                        String ret = task.printNow();
                        if (!TextUtils.isEmpty(ret)) {
                            if (throwException) {
                                throw new ErrorException(ERROR_PRINTER, ret);
                            } else {
                                addErrorToSent(context, sender, "Printer\n" + ret);
                            }
                        }
                    }
                } else if (paymentDetail == null && PrefManager.getOnlinePrintReceiptPending(context)) {//如果支付选项没打开 但是Pending选项打开
                    int additionalPaidCopy = 1;
                    try {
                        PrinterSetting receiptPrinter = PrefManager.getReceiptPrinter(context);
                        String special = receiptPrinter.getSpecial();
                        if (!TextUtils.isEmpty(special)) {
                            String[] settings = special.split("\n");
                            for (String str : settings) {
                                str = str.toLowerCase();
                                if (str.startsWith("onlinependingcopy")) {
                                    String[] para = str.split(":");
                                    if (para.length > 1) {
                                        additionalPaidCopy = Integer.parseInt(para[1].trim());
                                        break;
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        DishManager.eventError("SMSManager",
                                "Print pending receipt has Encountered " + e.getClass().getSimpleName() + ": "
                                        + e.getMessage());
                    }
                    order.resetPayment();
                    AsyncTaskPrinter2 task = new AsyncTaskPrinter2(null, context, null, true, order, false, false
                            , additionalPaidCopy);
                    if (task.hasNetworkPrinterAttached()) {
                        String ret = task.printNow();
                        if (!TextUtils.isEmpty(ret)) {
                            if (throwException) {
                                throw new ErrorException(ERROR_PRINTER, ret);
                            } else {
                                addErrorToSent(context, sender, "Printer\n" + ret);
                            }
                        }
                    }
                }

            }
            String receiptHTML = PrefManager.getOnlinePublishPriceMode(context) >= 1 ?
                    PrintJob.getReceiptHTML(dm, order, false, false) : PrintJob.getOrderHTML(dm, order.getAll(true));
            return send(context, sender, String.valueOf(receiptHTML));
        } else {
            if (throwException) {
                throw new ErrorException(ERROR_NO_RESOURCE, "Failed to save the order.");
            } else {
                return false;
            }
        }
    }

	private boolean send(Context context, Sender sender, String message, JSONObject payment) {
		boolean result = send(context, sender, message);
		this.lastMessageObj = payment;
		return result;
	}

	private boolean send(Context context, Sender sender, String message) {
		boolean validSent = false;
		if (!TextUtils.isEmpty(sender.phone)) {

			String num = sender.phone;
			Log.d("SMSManager", "SEND: num: "+num+"; message: " + message);
			DishManager.eventInfo("SMSManager", "Tel:"+num+"\nMsg:"+message);
			 //If message is too long messages to be sent back-to back
			SmsManager smsMgr = SmsManager.getDefault();
			ArrayList<String> parts = smsMgr.divideMessage(message);
			ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
			ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();
			for (String part : parts) {
				Intent sentIntent = new Intent("com.peldetia.SMS_SENT");
				sentIntent.putExtra("msg", part);
				sentIntent.putExtra("number", num);
				sentIntents.add(PendingIntent.getBroadcast(context, 0, sentIntent, 0));
				Intent deliveryIntent = new Intent("com.peldetia.SMS_DELIVERED");
				deliveryIntent.putExtra("msg", part);
				deliveryIntent.putExtra("number", num);
				deliveryIntents.add(PendingIntent.getBroadcast(context, 0, deliveryIntent, 0));
			}
			smsMgr.sendMultipartTextMessage(num, null, parts, sentIntents, deliveryIntents);
			//Record the message in the SMS sent box
			addMessageToSent(context, num, message);
			
			validSent = true;
			this.lastMessage = message;
			createError(message, null);

		} else {
			DishManager.eventInfo("SMSManager", sender.getSenderInfo()+"\nMsg:"+message);
			this.lastMessage = message;
			createError(message, null);
			validSent = true;
		}
		
		return validSent;
	}

	
	private static Sender tableInfo2Sender(TableInfo info) {
		if (info == null)
			return null;
		
		Sender sender = new Sender();
		String[] parts = info.getContent().split(",");
		if (parts.length >= 2)
			sender.name = parts[1].trim();
		if (info.getSource().compareTo("f") == 0) {
			if ( parts.length >= 1)
				sender.facebook = parts[0].trim();
		} else if (info.getSource().compareTo("s") == 0) {
			if (parts.length >= 1)
				sender.phone = parts[0].trim();
		} else if (info.getSource().compareTo("i") == 0) {
			if (parts.length >= 1)
				sender.ip = parts[0].trim();
		}
		return sender;
	}
	
	public void addEberItemDiscount(Order order, String note, String price, double value) {
		OrderDetail detail;
		boolean found = false;
		int status = 0;
		for (Iterator<OrderDetail> iterator = order.getAll(false).iterator(); iterator.hasNext();) {
			detail = iterator.next();
			status = detail.getStatus();
			if (detail.getDishId() == OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) {
				detail.setDishName(note);
				detail.setQuantity(1);
				detail.setDishSort(9223372036854775806L);
				detail.setStatus(status); //inherit from existing order item
				detail.setItemDiscountNote(note);
				found = true;
			}
		}
		
		if (found)
			return;
		
		OrderDetail discountDetail = new OrderDetail(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL, price, value, System.currentTimeMillis());
		discountDetail.setDishName(note);
		discountDetail.setQuantity(1);
		discountDetail.setDishSort(9223372036854775806L);
		discountDetail.setStatus(status); //for new order item
		discountDetail.setItemDiscountNote(note);
		order.addDetailItemDiscount(discountDetail, false, false);
		order.setDiscount(0);
		order.setPrintedDiscount(0);
	}
	

	private void setItemDiscount(OrderDetail detail, String note, double value) {
		if (detail.getDishName() != null && detail.getDishName().contains("[ND]"))
			return;
		if (detail.getPriceName() != null && detail.getPriceName().contains("[ND]"))
			return;
		
		if (value == 0) {
			detail.setPriceValue(detail.getOriginalPriceVal(false));
			detail.setMessage("");
			detail.setItemDiscountNote("");
		} else {
			double originalPrice = detail.getOriginalPriceVal(false);
			double price = (originalPrice == 0) ? detail.getPriceValue() : originalPrice;

			if (!detail.hasOriginalPriceVal(false) || (originalPrice == 0 && price > 0))
				detail.setOriginalPriceVal(price);

			if (price < 0) {
				DishManager.eventError("SMSManager", "Price("+Double.toString(price)+")is negative so cannot give discount");
			} else if (price == 0) {
				if (value == 100) {
					detail.setPriceValue(new Double(0));
					if (note.endsWith("#")) {
						detail.setItemDiscountNote(note.substring(0, note.length()-1));
					} else {
						detail.setItemDiscountNote(note);
					}
				}
			} else {
				detail.setPriceValue(price - value);
				if (note.endsWith("#")) {
					detail.setItemDiscountNote(note.substring(0, note.length()-1)+value);
				} else {
					detail.setItemDiscountNote(note+"#"+value);
				}
			}
		}
		//after setItemDiscountNote
		detail.setDirty(true);
	}
	
	private void setItemPercentageDiscount(OrderDetail detail, String note, double value) {
		if (detail.getDishName() != null && detail.getDishName().contains("[ND]"))
			return;
		if (detail.getPriceName() != null && detail.getPriceName().contains("[ND]"))
			return;
		
		if (value == 0) {
			detail.setPriceValue(detail.getOriginalPriceVal(false));
			detail.setMessage("");
			detail.setItemDiscountNote("");
		} else {
			double originalPrice = detail.getOriginalPriceVal(false);

			DishManager mgr = DishManager.getInstance();
			
			Dish dish = mgr.getDish(detail.getDishId());
			double price = (originalPrice == 0) ? detail.getPriceValue() : originalPrice;
			if (note.endsWith("#")) {
				detail.setItemDiscountNote(note.substring(0, note.length()-1));
			} else {
				detail.setItemDiscountNote(note + " (" + mgr.formatPercent(value) + ")");
			}
			
			if (!detail.hasOriginalPriceVal(false) || (originalPrice == 0 && price > 0))
				detail.setOriginalPriceVal(price);
			
			if (price < 0) {
				DishManager.eventError("SMSManager", "Price("+Double.toString(price)+")is negative so cannot give discount");
			} else if (price == 0) {
				if (value == 100) {
					detail.setPriceValue(new Double(0));
					if (note.endsWith("#")) {
						detail.setItemDiscountNote(note.substring(0, note.length()-1));
					} else {
						detail.setItemDiscountNote(note);
					}
				}
			} else {
				if (value == 100) {
					detail.setPriceValue(new Double(0));
					if (note.endsWith("#")) {
						detail.setItemDiscountNote(note.substring(0, note.length()-1));
					} else {
						detail.setItemDiscountNote(note+" @ "+mgr.formatPrice(price,false));
					}
				} else {
					detail.setPriceValue(mgr.getPriceFormatted(null, (100.0 - value) * price / 100.0));
					if (note.endsWith("#")) {
						detail.setItemDiscountNote(note.substring(0, note.length()-1));
					} else {
						String sOff = mgr.formatPercent(value);
						if (dish != null && dish.isOpen()) {
							detail.setItemDiscountNote(note+" "+sOff);
						} else {
							detail.setItemDiscountNote(note+" "+sOff+" @ "+mgr.formatPrice(price,false));
						}
					}
				}
			}
		}
		//after setItemDiscountNote
		detail.setDirty(true);
	}

	private String getDiscountNameByVoucher(Context context, Order order) {
		boolean isEmember = order.getMember() != null && order.getMember() instanceof EberMember;
		
		if (isEmember) {
			return "Voucher Redeemed";
		} else {
			return PrefManager.getDiscountDefaultName(context);
		}
	}

	private void addErrorToSent(Context context, Sender sender, String message) {		
		if (!TextUtils.isEmpty(sender.facebook))
			DishManager.eventError("SMSManager", "FB:"+sender.name+"\nMsg:"+message);
		else
			DishManager.eventError("SMSManager", "SMS:"+sender.phone+"\nMsg:"+message);
	}

	//Record the message in the SMS sent box (only up to API 18)
	@SuppressWarnings("deprecation")
	private void addMessageToSent(Context context, String num, String message) {
		if (Build.VERSION.SDK_INT <= 18) {
			ContentValues value = new ContentValues();
			value.put("address", num);
			value.put("body", message);
			context.getContentResolver().insert(
					Uri.parse("content://sms/sent"), value);		
		}
	}

	private boolean receiver(Context context, Intent intent) {
		boolean anyFwd = false;
		Bundle b = intent.getExtras();
		if (b != null) { // Bundle exists
			try {
				Object[] pdusObj = (Object[]) b.get("pdus"); // Retrieve the pdus for the extra prop
				for (int i = 0; i < pdusObj.length; i++) { // Loop through the pdus to read message parts
					SmsMessage currentMessage = SmsMessage
							.createFromPdu((byte[]) pdusObj[i]); // Retrieve sms message from the pdu
					String senderNum = currentMessage
							.getDisplayOriginatingAddress(); // Retrieve sender number
					String message = currentMessage.getDisplayMessageBody(); // Retrieve message content
					Log.d("SMSManager", "RX: senderNum: " + senderNum + "; message: " + message);
					
					Sender sender = checkSender(context, senderNum, message);
					//Ignore if not authorized sender, otherwise fwd message
					if (sender.enable && !message.startsWith("From: ")) {
						
						if (checkSpam(sender)) {
							addErrorToSent(context, sender, "Similar SMS has been received within a period of 2min. It is ignored.");
							continue;
						}
						
						fowardMsg(context, message, sender, null);
						
						// verify the message
						if (PrefManager.isSMSVerifyEnable(context)) {
							anyFwd = parseMsg(context, sender);
						}
						
					} else {
						addErrorToSent(context, sender, "The number is not allowed OR SPAM.");
					}
				}

			} catch (Exception e) {
				Log.e("SMSManager","Exception smsReceiver" + e, e);

			}
		}
		
		return anyFwd;
	}
	
	private String getContactName(Context context, String phoneNumber) {
		ContentResolver cr = context.getContentResolver();
		String[] projection = new String[] {
		        ContactsContract.PhoneLookup.DISPLAY_NAME, 
		        ContactsContract.PhoneLookup._ID};
		Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		Cursor cursor = cr.query(contactUri, projection, null, null, null);
		String contactName = null;

		if (cursor != null) {
		    if (cursor.moveToFirst()) {
		    	if (!cursor.isNull(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME))) {
		    		contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		    	}
		    } else {
	            Log.v("SMSManager", "Contact Not Found @ " + phoneNumber);
		    }
		    cursor.close();
		}
		
		return contactName;
	}


	public static class SendEmail extends Thread {

		String fromEmail;
		String senderEmail;
		String subject;
		String content;
		
		public SendEmail(String senderEmail, String subject, String content) {
			this.fromEmail = null;
			this.senderEmail = senderEmail;
			this.subject = subject;
			this.content = content.replace("\n", "<br/>");
		}
		
		public SendEmail(String fromEmail, String senderEmail, String subject, String content) {
			this.senderEmail = senderEmail;
			this.fromEmail = fromEmail;
			this.subject = subject;
			this.content = content.replace("\n", "<br/>");
		}

		@Override
		public void run() {
			
			if (!Email.postData(this.senderEmail, this.subject, this.content, fromEmail))
				DishManager.eventError("SMSManager", "Failed to forward the message (" + this.content + ") via email");
		}
		
	}
	
	
	private boolean fowardMsg(Context context, String message, Sender sender,
			String reply) {

		if (!TextUtils.isEmpty(PrefManager.getSMSForward(context))) {
			String forwardNum = PrefManager.getSMSForward(context);
			Sender forwardSender = checkSender(context, forwardNum, "From: " + sender.getSenderInfo() + " " + '\n' + message);
			send(context, forwardSender, "From: " + sender.getSenderInfo() + " " + '\n' + message);
		}
		
		if (!TextUtils.isEmpty(PrefManager.getEmailForward(context))) {
			StringBuilder content = new StringBuilder();
			content.append("\nDate: " + new SimpleDateFormat("dd-MMM / HH:mm").format(new Date()));
			content.append("\nFrom: " + sender.getSenderInfo());
			
			content.append("\n============================\n");
			content.append(message);
			content.append("\n============================\n\n");
			if (!TextUtils.isEmpty(reply)) {
				content.append("\nReply:\n\n");
				content.append(reply);
			}
			
			new SendEmail(PrefManager.getEmailForward(context), "[WelneTia] Online Ordering", content.toString()).start();
		}
		
		if (PrefManager.isSMSPrintAll(context)) {
			
			String subject = "MessageResponse";
			
			PrinterSetting printer = PrefManager.getOrderPrinter(context, 1);
			
			if (printer != null) {
				StringBuilder content = new StringBuilder();
				content.append(subject);
				content.append('\n');
				content.append("\nDate: " + new SimpleDateFormat("dd-MMM / HH:mm").format(new Date()));
				content.append("\nFrom: " + sender.getSenderInfo());
				
				content.append("\n============================\n");
				content.append(message);
				content.append("\n============================\n\n");
				
				AsyncTaskPrinter2 print = new AsyncTaskPrinter2(null, context, new OnCompleteListener() {

					@Override
					public void notifySuccess() {
					}

					@Override
					public void notifyFailure() {
						DishManager.eventError("SMSManager", "Failed to print the SMS!");
					}
					
				}, true, content.toString(), printer);
				
				print.autoPrint(context.getString(R.string.msg_printer_sms_not_setup));
			}
		}
		return true;
	}

	JSONObject setMessage(int code, String msg) {
		JSONObject result = new JSONObject();
		try {
			result.put("code", code);
			result.put("msg", msg);
		} catch (Exception e) {
			// NOT NEED TO KNOW
		}
		return result;
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		throw (T) thrown;
	}

	public class HttpResponseThread extends Thread {
		Socket socket;
		Context context = DishManager.getInstance().getContext();

		HttpResponseThread(Socket socket) {
			this.socket = socket;
		}
		
		PaymentDetail getPayment(JSONObject payment) {
			if (payment.has("payment")) {
				PaymentDetail result = new PaymentDetail();
				try {
					double amount = payment.optDouble("amount", 0d);
					String type = payment.optString("type", "online");
					result.set(amount, amount, type);
					result.setTag(payment);
					return result;
				} catch (Exception e) {
					DishManager.eventError("SMSManager", "getPayment has encountered "+e.getClass().toString() + ":" + e.getMessage());
				}
			}
			return null;
		}
		
		String getPaymentNote(JSONObject payment) {
			if (payment.has("payment")) {
				try {
					String note = payment.optString("payment", null);
					return note;
				} catch (Exception e) {
					DishManager.eventError("SMSManager", "getPaymentNote has encountered "+e.getClass().toString() + ":" + e.getMessage());
				}
			}
			return null;
		}



        public HttpResponseThread() {
            super();
            context = DishManager.getInstance().getContext();
        }

        public void run() {
            // Read client request
            try {
                InputStream input = socket.getInputStream();
                InputStreamReader inputReader = new InputStreamReader(input);
                BufferedReader reader = new BufferedReader(inputReader);
                String line = reader.readLine();
                if (TextUtils.isEmpty(line)) {
                    return;
                }

                String[] tokens = line.split(" ");
                String response = "Invalid Command";
                String msg = null;
                String senderIP = null;
                String apiKey = null;
                String payload = null;
                JSONObject echo = null;
                boolean debug = false;
                if (tokens.length == 3) {
                    if (tokens[0].toLowerCase().compareTo("get") == 0) {
                        if (tokens[1].startsWith("/welnetia?")) {
                            msg = tokens[1];
                            msg = Uri.parse(msg).getEncodedQuery();
                            msg = URLDecoder.decode(msg, "UTF-8");
                            senderIP = ((InetSocketAddress) socket.getRemoteSocketAddress()).getAddress().toString().replace("/", "");
                        } else if (tokens[1].startsWith("/api?")) {
                            Map<String, String> result = UrlHelper.splitQuery(tokens[1].split("\\?")[1]);
                            senderIP = result.get("user");
                            apiKey = result.get("authKey");
                            msg = result.get("cmd");
                        } else if (tokens[1].startsWith("/remote?")) {
                            Map<String, String> result = UrlHelper.splitQuery(tokens[1].split("\\?")[1]);
                            String cmd = result.get("cmd");
                            msg = cmd;
                            if (cmd.contains("all") || cmd.contains("botty")) {
                                boolean ret = processBotty(context, cmd);
                                if (ret) {
                                    echo = setMessage(SUCCESS, "Success");
                                } else {
                                    echo = setMessage(ERROR_GENERAL, "System is busy!");
                                }
                            }
                            if (cmd.contains("all") || cmd.contains("welnetia")) {
                                boolean ret = processWelneTia(context, cmd);
                                if (ret) {
                                    if (echo == null
                                            || echo.optInt("code", 0) != 0) {
                                        echo = setMessage(SUCCESS, "Success");
                                    }
                                } else {
                                    echo = setMessage(ERROR_GENERAL, "System is busy!");
                                }
                            }
                        }
                    }

                    if (tokens[0].toLowerCase().compareTo("post") == 0) {
                        StringBuilder sb = new StringBuilder();
                        String str;
                        if (tokens[1].startsWith("/json")) {
                            int length = 0;
                            while (true) {
                                if ((str = reader.readLine()).length() == 0) {
                                    break;
                                }
                                sb.append("\n" + str);
                                if (!TextUtils.isEmpty(str)) {
                                    String temp = str.toLowerCase();
                                    int pos = temp.indexOf("content-length:");
                                    if (pos > -1) {
                                        try {
                                            // skip the header name and the space after the colon
                                            pos = temp.indexOf("content-length:") + "content-length:".length() + 1;
                                            String value = temp.substring(pos, temp.length());
                                            length = new Integer(value).intValue();
                                        } catch (Exception e) {
                                            DishManager.eventError("SMSManager", "Error in processing the Content-Length: " + str);
                                        }
                                    }
                                }
                            }
                            if (length > 0) {
                                int MAX_LENGTH = 2000;
                                if (length <= MAX_LENGTH) {
                                    char[] bodybuf = new char[length];
                                    int readTotal = 0;
                                    while (readTotal < length && new String(bodybuf, 0, readTotal).getBytes().length < length) {
                                        int n = reader.read(bodybuf, readTotal, length - readTotal);
                                        if (n < 0) {
                                            break;
                                        }
                                        readTotal += n;
                                    }
                                    payload = new String(bodybuf, 0, readTotal);
                                    try {
                                        payload = payload.trim();
                                        JSONObject pson = new JSONObject(payload);
                                        debug = pson.optInt("debug", 0) == 1;
                                        int debugLevel = pson.optInt("debug", 0);
                                        if (debug) {
                                            DishManager.eventInfo("POST DATA HEADER", sb.toString());
                                            DishManager.eventInfo("POST DATA", payload.toString());
                                        }
                                        String cmd = pson.optString("cmd", "echo");
                                        String key = pson.optString("key", null);
                                        if (TextUtils.isEmpty(key)) {
                                            echo = setMessage(ERROR_NO_PERMISSION, "Invalid partner key");
                                        } else if (cmd.compareTo("echo") == 0) {
                                            response = "echo payload: " + TextUtils.htmlEncode(payload);
                                        } else if (cmd.compareTo("add") == 0) {
                                            echo = handleAdd(pson, debug, debugLevel);
                                        } else {
                                            echo = handleCommand(pson, cmd, debugLevel, senderIP);
                                        }
                                    } catch (Exception e) {
                                        echo = setMessage(ERROR_GENERAL, "Encountered error (" + e.getClass().toString() + ":" + e.getMessage() + ") while parsing the payload: " + payload);
                                    }
                                } else {
                                    echo = setMessage(ERROR_GENERAL, "Exceed the maximum payload" + MAX_LENGTH);
                                }
                            } else {
                                echo = setMessage(ERROR_GENERAL, "Nothing to process as payload is zero.");
                            }
                        }
                    }
                }
                if (echo == null) {
                    if (!TextUtils.isEmpty(msg)) {
                        Sender sender = new Sender();
                        sender.ip = senderIP;
                        sender.message = msg;
                        if (!TextUtils.isEmpty(apiKey)) {
                            sender.setAPIKey(apiKey);
                        }
                        synchronized (SMSManager.this) {
                            lastMessage = null;
                            parseMsg(context, sender);
                            if (!TextUtils.isEmpty(lastMessage))
                                response = lastMessage;
                        }
                        fowardMsg(context, msg, sender, response);
                    }
                }

                String replyText;
                if (echo == null) {
                    replyText = "<html><head><link href=\"https://cafe.example/v10_mobile/public/layout/css/call_mobile.css\" rel=\"stylesheet\"></head><body>" + response.replace("\n", "<br>") + "</body></html>";
                } else {
                    replyText = echo.toString();
                }

                if (debug) {
                    if (replyText != null) {
                        DishManager.eventInfo("SMSManager", "Response:" + replyText);
                    }
                }
                // Send data back to client
                OutputStream os = socket.getOutputStream();
                PrintWriter pw = new PrintWriter(os, true);
                pw.print("HTTP/1.0 200\r\n");
                pw.print("Content type: text/html\r\n");
                pw.print("Access-Control-Allow-Origin: *\r\n");
                pw.print("Content length: " + replyText.length() + "\r\n");
                pw.print("\r\n");
                pw.print(replyText + "\r\n");
                pw.flush();
            } catch (IOException e) {
            } finally {
                closeSocket();
            }
        }

        private void closeSocket() {
            if (socket != null) {
                // Close socket
                try {
                    socket.close();
                } catch (Exception e) {
                }
            }
        }

        private JSONObject handleAdd(JSONObject pson, boolean debug, int debugLevel) {
            String table = pson.optString("table", "");
            String tableNote = pson.optString("table_note", "");
            int pax = pson.optInt("pax", 0);
            JSONArray items = pson.optJSONArray("items");
            boolean addTable = pson.optBoolean("add_table", true);
            PaymentDetail payment = getPayment(pson);
            String ip = ((InetSocketAddress) socket.getRemoteSocketAddress()).getAddress().toString().replace("/", "");
            String tranId = null;
            JSONObject echo = null;
            try {
                if (pson.has("tran_id")) {
                    try {
                        tranId = pson.getString("tran_id");
                    } catch (Exception e) {
                        tranId = null;
                    }
                    if (!TextUtils.isEmpty(tranId)) {
                        if (pendingMap.containsKey(tranId)) {
                            echo = setMessage(PENDING, "Start timestamp:" + String.valueOf(pendingMap.get(tranId)));
                            // the earlier request still owns this pending entry
                            tranId = null;
                        } else if (tranMap.containsKey(tranId)) {
                            echo = setMessage(DUPLICATE, "tran_id " + tranId + " has already been used.");
                        } else {
                            // processing
                            pendingMap.put(tranId, System.currentTimeMillis());
                        }
                    }
                }

                if (echo == null) {
                    int autoAccept = PrefManager.getOnlineAutoAccept2(context);
                    Order order = takeOrderJson(context, DishManager.getInstance(), addTable, table, tableNote, pax, ip, ip,
                            payment, getPaymentNote(pson), items, 0L, autoAccept);
                    if (order != null) {
                        JSONObject result = setMessage(ORDER_NUMBER, DishManager.formatOrderNo(order.getReceiptNo()));
                        if (!TextUtils.isEmpty(tranId)) {
                            tranMap.put(tranId, order.getReceiptNo());
                            if (debug) {
                                DishManager.eventInfo("SMSManager", "tran_id:" + tranId + " , order No:" + order.getReceiptNo());
                            }
                        }
                        echo = result;
                    } else {
                        echo = setMessage(EMPTY_ORDER, "Empty Order");
                    }
                }
            } catch (ErrorException e) {
                echo = setMessage(e.code, e.msg);
            } catch (Exception e) {
                echo = setMessage(ERROR_GENERAL, "Encountered error (" + e.getClass().toString() + ") while taking order: " + e.getMessage());
            } finally {
                if (!TextUtils.isEmpty(tranId)) {
                    pendingMap.remove(tranId);
                }
            }
            return echo;
        }

        private JSONObject handleCommand(JSONObject pson, String cmd, int debugLevel, String senderIP) throws JSONException {
            JSONObject echo = null;
            if (cmd.compareTo("check") == 0) {
                if (pson.has("tran_id")) {
                    String tranId = pson.getString("tran_id");
                    if (!TextUtils.isEmpty(tranId)) {
                        if (tranMap.containsKey(tranId)) {
                            long orderNo = tranMap.get(tranId).longValue();
                            echo = setMessage(ORDER_NUMBER, DishManager.formatOrderNo(orderNo));
                        } else if (debugLevel > 0 && pendingMap.containsKey(tranId)) {
                            long start = pendingMap.get(tranId).longValue();
                            echo = setMessage(PENDING, "Start timestamp:" + start);
                        } else {
                            echo = setMessage(ERROR_NOT_FOUND, "Not found or already expired for tran_id:" + tranId);
                        }
                    } else {
                        echo = setMessage(-200, "tran_id is empty");
                    }
                } else {
                    echo = setMessage(ERROR_INVALID_COMMAND, "Coming Soon");
                }
            } else if (cmd.compareTo("notification") == 0) {
                try {
                    String role = pson.optString("role", "").toLowerCase();
                    String ticker = pson.optString("ticker", "");
                    String title = pson.optString("title", "");
                    String message = pson.optString("msg", "");
                    if (!TextUtils.isEmpty(role)) {
                        int notiId = -1;
                        if (role.compareTo("chef") == 0) {
                            notiId = AbstractNotiManager.NOTI_CHEF;
                        } else if (role.compareTo("cashier") == 0) {
                            notiId = AbstractNotiManager.NOTI_BILL;
                        } else if (role.compareTo("waiter") == 0) {
                            notiId = AbstractNotiManager.NOTI_WAITER;
                        }
                        if (notiId > 0) {
                            DishManager.getInstance().getNoti().showNotificationRemoteRequest(notiId, ticker, title, message);
                            DishManager.getInstance().getNoti().autoShowRemoteNotification(notiId, ticker, title, message);
                            echo = setMessage(SUCCESS, Integer.toString(notiId));
                        }
                    }
                    if (echo == null) {
                        echo = setMessage(ERROR_INVALID_COMMAND, "tags role or/and msg are missing!");
                    }
                } catch (Exception e) {
                    echo = setMessage(ERROR_GENERAL, "Encountered error (" + e.getClass().toString() + ") while taking order: " + e.getMessage());
                }
            } else if (cmd.compareTo("table") == 0) {
                try {
                    String table = pson.optString("table", null);
                    String tableNote = pson.optString("table_note", "");
                    String result;
                    if (!TextUtils.isEmpty(table)
                            && !TextUtils.isEmpty(result = listOrderJson(DishManager.getInstance(), table, tableNote))) {
                        echo = setMessage(SUCCESS, result);
                    }
                    if (echo == null) {
                        if (debugLevel > 0) {
                            echo = setMessage(EMPTY_ORDER, "Empty table :" + table);
                        } else {
                            echo = setMessage(ERROR_NOT_FOUND, "Not found for table:" + table);
                        }
                    }
                } catch (Exception e) {
                    echo = setMessage(ERROR_GENERAL, "Encountered error (" + e.getClass().toString() + ") while taking order: " + e.getMessage());
                }
            } else if (cmd.compareTo("bill") == 0) {
                try {
                    String table = pson.optString("table", null);
                    String tableNote = pson.optString("table_note", "");
                    int billCol = pson.optInt("bill_col", 48);
                    String result;
                    if (!TextUtils.isEmpty(table)
                            && !TextUtils.isEmpty(result = billJson(context, DishManager.getInstance(), table, tableNote, billCol))) {
                        echo = setMessage(RECEIPT, result);
                    }
                    if (echo == null) {
                        echo = debugLevel > 0
                                ? setMessage(EMPTY_ORDER, "Empty table :" + table)
                                : setMessage(ERROR_NOT_FOUND, "Not found for table:" + table);
                    }
                } catch (Exception e) {
                    echo = setMessage(ERROR_GENERAL, "Encountered error (" + e.getClass().toString() + ") while taking order: " + e.getMessage());
                }
            } else if (cmd.compareTo("bill2") == 0) {
                try {
                    String table = pson.optString("table", null);
                    String tableNote = pson.optString("table_note", "");
                    String paymentType = pson.optString("paymentType", "");
                    int billCol = pson.optInt("bill_col", 48);
                    String result;
                    if (!TextUtils.isEmpty(table)
                            && !TextUtils.isEmpty(result = billJson2(context, DishManager.getInstance(), paymentType, table, tableNote, billCol))) {
                        echo = setMessage(RECEIPT, result);
                    }
                    if (echo == null) {
                        echo = debugLevel > 0
                                ? setMessage(EMPTY_ORDER, "Empty table :" + table)
                                : setMessage(ERROR_NOT_FOUND, "Not found for table:" + table);
                    }
                } catch (Exception e) {
                    echo = setMessage(ERROR_GENERAL, "Encountered error (" + e.getClass().toString() + ") while taking order: " + e.getMessage());
                }
            } else if (cmd.compareTo("paid") == 0) {
                try {
                    String table = pson.optString("table", null);
                    String tableNote = pson.optString("table_note", "");
                    JSONObject paymentJson = pson.optJSONObject("payment");
                    int billCol = pson.optInt("bill_col", 48);
                    if (!TextUtils.isEmpty(table) && paymentJson != null) {
                        int autoAccept = PrefManager.getOnlineAutoAccept2(context);
                        String result = payment(DishManager.getInstance(), senderIP, table, tableNote, paymentJson, billCol, autoAccept);
                        if (!TextUtils.isEmpty(result)) {
                            echo = setMessage(SUCCESS, result);
                        }
                    }
                    if (echo == null) {
                        echo = setMessage(EMPTY_ORDER, "Invalid payment or/and Empty table :" + table);
                    }
                } catch (Exception e) {
                    echo = setMessage(ERROR_GENERAL, "Encountered error (" + e.getClass().toString() + ") while procesing paid: " + e.getMessage());
                }
            } else if (cmd.compareTo("cancel") == 0) {
                echo = setMessage(ERROR_INVALID_COMMAND, "Coming Soon");
            } else if (cmd.compareTo("listStock") == 0) {
                try {
                    String role = pson.optString("role", null);
                    int status = pson.optInt("status", 7);
                    String result;
                    if (!TextUtils.isEmpty(role)
                            && !TextUtils.isEmpty(result = listJson(context, DishManager.getInstance(), role, status))) {
                        echo = setMessage(SUCCESS, result);
                    }
                    if (echo == null) {
                        echo = setMessage(ERROR_INVALID_COMMAND, "Missing paramters");
                    }
                } catch (Exception e) {
                    echo = setMessage(ERROR_GENERAL, "Encountered error (" + e.getClass().toString() + ") while taking order: " + e.getMessage());
                }
            } else {
                echo = setMessage(ERROR_INVALID_COMMAND, "Invalid Command");
            }
            return echo;
        }

        // rethrows any throwable without declaring it as checked
        private <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
            throw (T) thrown;
        }
	}	
	
	public static SMSManager getInstance() {
		return manager;
	}
	
	public static void register(Context context) {

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.peldetia.SMS_SENT");
        filter.addAction("com.peldetia.SMS_DELIVERED");

        filter.addAction("com.peldetia.android.online");
        
        manager = new SMSManager(context);
        context.registerReceiver(manager, filter);
        
        manager.onlineSever = MyPlan.getPlanOption1Server(context);
        
        if (!TextUtils.isEmpty(manager.onlineSever)) {

        	manager.onlineInterval = MyPlan.getPlanOption1ServerInterval(context);
        	manager.scheduleNextOnline(1);
        	DishManager.eventInfo("SMSManager", "Online Messaging is running!");
        	
        } else {
        	
        	DishManager.eventInfo("SMSManager", "TelegramBot and Online Ordering are not running!");
        }
	}

    private class HttpServerThread extends Thread {
        public void run() {
            try {
                DishManager manager = DishManager.getInstance();
                if (manager == null || manager.getContext() == null) {
                    return;
                }

                if (PrefManager.isOnlineOrdering(manager.getContext()) == false) {
                    return;
                }

                int port = 8080;
                String ip = PrefManager.getOnlineOrderingHttpEndPoint(manager.getContext());
                if (!TextUtils.isEmpty(ip)) {
                    String [] items = ip.split(":");
                    if (items != null && items.length > 1) {
                        try {
                            String szPort = items[items.length - 1];
                            port = Integer.parseInt(szPort);
                        } catch (Exception ignored) {
                        }
                    }
                }

                DishManager.eventInfo("SMSManager", "Online Order listening at port no:" + port);
                final ServerSocket m_ServerSocket = new ServerSocket(port);
                while (true) {
                    Socket socket = m_ServerSocket.accept();
                    new HttpResponseThread(socket).start();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                DishManager.eventError("SMSManager", "Has encountered " + e.getClass().toString() + " :" + e.getMessage());
            }
        }
    }

    class Online {
        Context context;
        DishManager manager;
        long orderCreateTime = 0;
        String agent = "online";
        String user = "web";

        AbstractJSONMember member = null;
        String pineapple = null;

        String contactName = null;
        String contactEmail = null;
        String contactContact = null;

        String createOrderId = "";
        String pickupTimeStr = "";
        long pickupTime = 0;
        int exponent = -1;
        StringBuilder remarks = new StringBuilder();
        String paymentNote = null;
        PaymentDetail paymentDetail = null;
        Sender sender = new Sender();
        boolean verified = true;
        TerminalPaymentData data = null;
        boolean mustAccept = false;
        Order curOrder = null;
        String deliveryNote = null;


        boolean Grabfood(JSONObject jsonItem, String what) throws JSONException {

            if (what.compareTo("grabfood") == 0) {
                String tag = null;
                tag = jsonItem.optString("shortOrderNumber", "");
                if (!TextUtils.isEmpty(tag)) {
                    sender.tag = tag;
                    agent = "grabfood";

                    if (!TextUtils.isEmpty(sender.pin)) {
                        sender.pin = tag + "/" + sender.pin;
                    }
                }

                user = "grabfood";

                JSONObject paymentJSON = jsonItem.optJSONObject("currency");
                exponent = 2;
                if (paymentJSON != null) {
                    exponent = paymentJSON.optInt("exponent", 2);
                }

                Double dSubTotal = getAmount(manager, jsonItem.optJSONObject("price"), "subtotal", exponent);
                Double dTax = getAmount(manager, jsonItem.optJSONObject("price"), "tax", exponent);
                Double dfee1 = getAmount(manager, jsonItem.optJSONObject("price"), "merchantChargeFee", exponent);
                Double dfee2 = getAmount(manager, jsonItem.optJSONObject("price"), "deliveryFee", exponent);
                Double dDiscount = getAmount(manager, jsonItem.optJSONObject("price"), "merchantFundPromo", exponent);
                Double dDiscount2 = getAmount(manager, jsonItem.optJSONObject("price"), "grabFundPromo", exponent);
                Double dtotal = getAmount(manager, jsonItem.optJSONObject("price"), "eaterPayment", exponent);

                StringBuilder szOthers = new StringBuilder();
                if (dSubTotal != null) {
                    szOthers.append("\nSubtotal: " + manager.formatPrice(dSubTotal, true));
                } else {
                    szOthers.append("\nSubtotal: " + manager.formatPrice(0.0, true));
                }

                if (dTax != null) {
                    szOthers.append("\nTax included: " + manager.formatPrice(dTax, false));
                }
                if (dfee1 != null) {
                    szOthers.append("\nMerchant additional fee: " + manager.formatPrice(dfee1, false));
                }
                if (dfee2 != null) {
                    szOthers.append("\nDelivery fee: " + manager.formatPrice(dfee2, false));
                }
                if (dDiscount != null) {
                    szOthers.append("\nPromotion funded by merchant: " + manager.formatPrice(-dDiscount, false));
                }
                if (dDiscount2 != null) {
                    szOthers.append("\nPromotion funded by grab: " + manager.formatPrice(-dDiscount2, false));
                }
                if (dtotal != null) {
                    szOthers.append("\nTotal: " + manager.formatPrice(dtotal, true));
                } else {
                    szOthers.append("\nTotal: " + manager.formatPrice(0.0, true));
                }
                String paymentType = jsonItem.optString("paymentType", "CASHLESS"); // CASH OR CASHLESS
                Double dPayment = manager.getPriceFormatted(formatter, dSubTotal);
                paymentDetail = new PaymentDetail();
                paymentDetail.set(dPayment, dPayment, "GrabFood" + " (" + paymentType + ")");

                String txnId = jsonItem.optString("orderID", null);

                paymentNote = "GrabFood";
                paymentNote += szOthers.toString();
                data = new TerminalPaymentData(new JSONObject());
                data.setProvider("grabfood");
                data.setAllowReopen(false);

                if (paymentType.compareToIgnoreCase("CASHLESS") == 0) {
                    data.setStatus("APPROVED");
                } else {
                    data.setStatus("NONE");
                }
                data.setAccount("GrabFood");
                data.setTranId(txnId);
                data.setAmount(manager.formatPrice(dPayment, false));
                data.setOthers(jsonItem.toString());


                StringBuilder detailNote = new StringBuilder();
                boolean cutlery = jsonItem.optBoolean("cutlery", false);
                String orderTime = jsonItem.optString("orderTime", null);
                String scheduledTime = jsonItem.optString("scheduledTime", null);
                detailNote.append("\n\nOrder Date: " + GrabFoodManager.displayDateTime(orderTime.trim().replaceAll("\n", " "), 1));
                if (TextUtils.isEmpty(scheduledTime) == false && scheduledTime.compareToIgnoreCase("null") != 0) {
                    detailNote.append("\nSchedule Date: " + GrabFoodManager.displayDateTime(scheduledTime.trim().replaceAll("\n", " "), 1));
                } else {
                    detailNote.append("\nSchedule Date: " + GrabFoodManager.displayDateTime(orderTime.trim().replaceAll("\n", " "), 1));
                }

                if (cutlery == true) {
                    detailNote.append("\nCutlery: YES");
                } else {
                    detailNote.append("\nCutlery: NO");
                }

                JSONObject scheduledObject = jsonItem.optJSONObject("featureFlags");
                if (scheduledObject != null) {
                    String orderAcceptedType = scheduledObject.optString("orderAcceptedType", null);
                    String orderTypeEx = scheduledObject.optString("orderType", null);
                    if (orderTypeEx != null) {
                        detailNote.append("\nOrder Type: " + orderTypeEx.trim().replaceAll("\n", " "));
                        if (orderTypeEx.toLowerCase().trim().compareTo("auto") == 0) {
                            mustAccept = true;
                        }
                    }
                    // auto accept type is shown only for debug
                    if ( PrefManager.isDebug()) {
                        if (orderAcceptedType != null) {
                            detailNote.append("\nAuto Accept: " + orderAcceptedType.trim().replaceAll("\n", " "));
                        }
                    }
                }

                scheduledObject = jsonItem.optJSONObject("dineIn");
                if (scheduledObject != null) {
                    String tableID = scheduledObject.optString("tableID", null);
                    String noOfPax = scheduledObject.optString("orderType", null);
                    if (tableID != null) {
                        detailNote.append("\nTable No: " + tableID.trim().replaceAll("\n", " "));
                    }
                    if (noOfPax != null) {
                        detailNote.append("\nNo of Pax: " + noOfPax.trim().replaceAll("\n", " "));
                    }
                }

                scheduledObject = jsonItem.optJSONObject("contact");
                if (scheduledObject != null) {
                    String contactName = scheduledObject.optString("name", null);
                    String contactsPhone = scheduledObject.optString("phones", null);
                    if (contactName != null) {
                        detailNote.append("\n\nReceiver Name: " + contactName.trim().replaceAll("\n", " "));
                    }
                    if (contactsPhone != null) {
                        detailNote.append("\nReceiver Phone: " + contactsPhone.trim().replaceAll("\n", " "));
                    }
                    JSONObject addressObject = scheduledObject.optJSONObject("address");
                    if (addressObject != null) {
                        String addressName = addressObject.optString("address", null);
                        if (addressName != null) {
                            detailNote.append("\n\nDelivery Address: " + addressName.trim().replaceAll("\n", " "));
                        }
                        String unitNumber = addressObject.optString("unitNumber", null);
                        if (unitNumber != null) {
                            detailNote.append("\nDelivery Unit No: " + unitNumber.trim().replaceAll("\n", " "));
                        }
                        String postCode = addressObject.optString("postcode", null);
                        if (postCode != null) {
                            detailNote.append("\nDelivery Postal Code: " + postCode.trim().replaceAll("\n", " "));
                        }
                        String deliveryInstruction = addressObject.optString("deliveryInstruction", null);
                        if (deliveryInstruction != null) {
                            detailNote.append("\nDelivery Instruction: " + deliveryInstruction.trim().replaceAll("\n", " "));
                        }
                    }
                }
                paymentNote += detailNote.toString();

                String callBackUrl = jsonItem.optString("callback");
                if (!TextUtils.isEmpty(callBackUrl)){
                    String token = MyPlan.getPlanOption1GrabfoodToken(context);
                    String callBackUrlEx1 = callBackUrl + "&token=" + token + "&action=Accepted";
                    String callBackUrlEx2 = callBackUrl + "&token=" + token + "&action=Rejected";
                    String statusUrl = jsonItem.optString("callbackstatus");
                    if (!TextUtils.isEmpty(statusUrl)) {
                        statusUrl = statusUrl + "&token=" + token;
                    }
                    if ( PrefManager.isDebug()) {
                        if (callBackUrlEx1 != null) {
                            paymentNote += "\nCallback Url: " + callBackUrl.trim().replaceAll("\n", " ");
                        }
                        if (!TextUtils.isEmpty(statusUrl)) {
                            paymentNote += "\nCheckstatus Url: " + statusUrl.trim().replaceAll("\n", " ");
                        }
                        DishManager.eventInfo("SMSManager", "GrabFood: " + paymentNote.toString());
                    }
                    data.setCallbackError(callBackUrlEx2);
                    data.setCallbackAccept(callBackUrlEx1);
                    data.setCheckstatus(statusUrl);
                    data.setAcceptAuto(PrefManager.getGrabFoodStatus(context));
                }

                if (!TextUtils.isEmpty(txnId)) {
                    paymentNote += "\nRef Id: " + txnId;
                    createOrderId = txnId;
                }
                return true;
            }
            return false;
        }

        boolean FoodPanda(JSONObject jsonItem, String what) throws JSONException {
            if (what.compareTo("foodpanda") == 0) {
                JSONObject jsonOrderData2 = jsonItem.getJSONObject("data");
                JSONObject jsonOrderPrice = jsonOrderData2.getJSONObject("price");
                JSONObject jsonDataPayment = jsonOrderData2.getJSONObject("payment");
                JSONObject jsonDataCustomer = jsonOrderData2.getJSONObject("customer");
                JSONObject jsonDataDelivery = jsonOrderData2.getJSONObject("delivery");
                JSONObject jsonDataComments = jsonOrderData2.getJSONObject("comments");

                String tag = null;
                jsonOrderData2.optString("shortCode", "");
                tag = jsonOrderData2.optString("code", "");
                if (!TextUtils.isEmpty(tag)) {
                    sender.tag = tag;
                    agent = "foodpanda";

                    if (!TextUtils.isEmpty(sender.pin)) {
                        sender.pin = tag + "/" + sender.pin;
                    }
                }
                user = "foodpanda";

                exponent = -1;

                Double deliveryFee = null;
                deliveryFee = getAmount(manager,jsonOrderPrice, "deliveryFee",-1);

                Double service_fee = null;
                service_fee = getAmount(manager, jsonOrderPrice, "serviceFeeTotal", exponent);

                Double service_tax = null;
                service_tax = getAmount(manager, jsonOrderPrice, "serviceTaxValue", exponent);

                Double subTotal = null;
                subTotal = getAmount(manager, jsonOrderPrice, "subTotal", exponent);

                Double vat = null;
                vat = getAmount(manager, jsonOrderPrice, "vatTotal", exponent);

                Double grandTotal = null;
                grandTotal = getAmount(manager, jsonOrderPrice, "grandTotal", exponent);

                Double discount = null;
                discount = getAmount(manager, jsonOrderPrice, "discountAmountTotal", exponent);

                Double collectfromcustomer = null;
                collectfromcustomer = getAmount(manager, jsonOrderPrice, "collectFromCustomer", exponent);


                StringBuilder szOthers = new StringBuilder();

                if (deliveryFee != null) {
                    szOthers.append("\nDelivery Fee: " + manager.formatPrice(deliveryFee, false));
                }
                if (service_fee != null) {
                    szOthers.append("\nService Fee: " + manager.formatPrice(service_fee, false));
                }
                if (service_tax != null) {
                    szOthers.append("\nService Tax : " + manager.formatPrice(service_tax, false));
                }
                if (subTotal != null) {
                    szOthers.append("\nSub Total: " + manager.formatPrice(subTotal, true));
                }
                if (vat != null) {
                    szOthers.append("\nTax: " + manager.formatPrice(vat, false));
                }

                if (grandTotal != null) {
                    szOthers.append("\nGrand Total: " + manager.formatPrice(grandTotal, true));
                } else {
                    szOthers.append("\nGrand Total: " + manager.formatPrice(0.0, true));
                }

                if (discount != null) {
                    szOthers.append("\nDiscount Total: " + manager.formatPrice(discount, false));
                }

                if (collectfromcustomer != null) {
                    szOthers.append("\nCollect From Customer: " +  manager.formatPrice(collectfromcustomer, false));
                }

                String paymentType = jsonDataPayment.optString("type", "CASHLESS"); // cash OR CASHLESS
                Double dPayment = manager.getPriceFormatted(formatter, subTotal);

                paymentDetail = new PaymentDetail();
                paymentDetail.set(dPayment, dPayment, "FoodPanda" + " (" + paymentType + ")");

                paymentNote = "FoodPanda";
                paymentNote += szOthers.toString();
                data = new TerminalPaymentData(new JSONObject());
                data.setProvider("foodpanda");
                data.setAllowReopen(false);

                if (paymentType.compareToIgnoreCase("cashless") == 0) {
                    data.setStatus("APPROVED");
                } else if (paymentType.toLowerCase().contains("cash")) {
                    data.setStatus("NONE");
                } else {
                    data.setStatus("APPROVED");
                }
                data.setAccount("FoodPanda");
                data.setTranId(tag);
                data.setAmount(manager.formatPrice(dPayment, false));
                data.setOthers(jsonOrderData2.toString());

                StringBuilder detailNote = new StringBuilder();
                String createdAt = jsonOrderData2.optString("createdAt", null);
                String expeditionType = jsonOrderData2.optString("expeditionType", "delivery");
                detailNote.append("\n\nMethod: " + expeditionType);
                detailNote.append("\nOrder Date: " + FoodPandaManager.displayDateTime(createdAt.trim().replaceAll("\n", " "), 1));

                StringBuilder deliveryAdd = new StringBuilder();
                if (jsonDataDelivery != null) {
                    boolean expressDelivery = jsonDataDelivery.optBoolean("expressDelivery", false);
                    if (expressDelivery == true) {
                        detailNote.append("\nExpress: YES");
                    } else {
                        detailNote.append("\nExpress: NO");
                    }

                    String expectedDeliveryTime = jsonDataDelivery.optString("expectedDeliveryTime", null);
                    if (expectedDeliveryTime != null) {
                        detailNote.append("\nSchedule Date: " + FoodPandaManager.displayDateTime(expectedDeliveryTime.trim().replaceAll("\n", " "), 1));
                    }

                    String riderPickupTime = jsonDataDelivery.optString("riderPickupTime", null);
                    if (riderPickupTime != null && riderPickupTime.compareToIgnoreCase("null") != 0) {
                        detailNote.append("\nPickup Date: " + FoodPandaManager.displayDateTime(riderPickupTime.trim().replaceAll("\n", " "), 1));
                    }

                    JSONObject jObjectAddress = jsonDataDelivery.optJSONObject("address");
                    if (jObjectAddress != null) {
                        String[] addressList = {"line1", "line2", "line3", "line4", "line5",
                                "street", "number", "room", "flatNumber", "building", "intercom",
                                "entrance", "structure", "floor", "district", "other",
                                "city", "postcode"};

                        StringBuilder sAddress = new StringBuilder();
                        for (String str : addressList) {
                            String tmpStr = jObjectAddress.optString(str);
                            if (!TextUtils.isEmpty(tmpStr) && tmpStr.compareToIgnoreCase("null") != 0) {
                                tmpStr = tmpStr.replace(":", ";");
                                tmpStr = tmpStr.trim();
                                if (sAddress.length() > 0) {
                                    sAddress.append("\n");
                                }
                                sAddress.append(str + "- " + tmpStr);
                            }
                        }

                        if (sAddress.length() > 0) {
                            sAddress.insert(0, "Address: \n");
                        }

                        StringBuilder sAddressEx = new StringBuilder();
                        String[] addressList2 = {"company", "deliveryMainArea", "deliveryMainAreaPostcode",
                                "deliveryArea", "deliveryAreaPostcode"};
                        for (String str : addressList2) {
                            String tmpStr = jObjectAddress.optString(str);
                            if (!TextUtils.isEmpty(tmpStr) && tmpStr.compareToIgnoreCase("null") != 0) {
                                tmpStr = tmpStr.replace(":", ";");
                                tmpStr = tmpStr.trim();
                                if (sAddressEx.length() > 0) {
                                    sAddressEx.append("\n");
                                }
                                sAddressEx.append(str + "- " + tmpStr);
                            }
                        }
                        if (sAddressEx.length() > 0) {
                            sAddress.append("\nAddress 1: \n" + sAddressEx.toString());
                        }

                        String deliveryInstructions = jObjectAddress.optString("deliveryInstructions");
                        if (!TextUtils.isEmpty(deliveryInstructions) && deliveryInstructions.compareToIgnoreCase("null") != 0) {
                            sAddress.append("\nAddress Note: " + deliveryInstructions);
                        }

                        deliveryAdd = sAddress;
                    }//jObjectAddress

                }//jsonDataDelivery

                if (jsonDataCustomer != null) {
                    String fn = jsonDataCustomer.optString("firstName", null);
                    String ln = jsonDataCustomer.optString("lastName", null);
                    if (TextUtils.isEmpty(fn)) {
                        fn = null;
                    }
                    if (!TextUtils.isEmpty(ln)) {
                        if (fn != null) {
                            ln = fn + ln;
                        }
                    } else {
                        ln = fn;
                    }

                    fn = ln;
                    String customerMobilePhone = jsonDataCustomer.optString("mobilePhone", null);
                    String customerEmail = jsonDataCustomer.optString("email", null);
                    if (fn != null) {
                        detailNote.append("\n\nName: " + fn.trim().replaceAll("\n", " "));
                    }
                    if (customerMobilePhone != null) {
                        detailNote.append("\nContact: " + customerMobilePhone.trim().replaceAll("\n", " "));
                    }
                    if (customerEmail != null) {
                        detailNote.append("\nEmail: " + customerEmail.trim().replaceAll("\n", " "));
                    }
                }

                StringBuilder otherNote = new StringBuilder();
                if (jsonDataComments != null) {
                    String customerComment = jsonDataComments.optString("customerComment", null);
                    if (!TextUtils.isEmpty(customerComment) && customerComment.compareToIgnoreCase("null") != 0) {
                        otherNote.append("Customer Comment- " + customerComment.trim().replaceAll(":", ";"));
                    }

                    String vendorComment = jsonDataComments.optString("vendorComment", null);
                    if (!TextUtils.isEmpty(vendorComment) && vendorComment.compareToIgnoreCase("null") != 0) {
                        if (otherNote.length() > 0) {
                            otherNote.append("\n");
                        }
                        otherNote.append("Vendor Comment- " + vendorComment.trim().replaceAll(":", ";"));
                    }

                    if (otherNote.length() > 0) {
                        otherNote.insert(0, "\nOther: ");
                    }
                }

                if (deliveryAdd.length() > 0) {
                    detailNote.append("\n" + deliveryAdd.toString());
                }
                paymentNote += otherNote.toString() + detailNote.toString();

                String callBackUrl = jsonItem.optString("callback");
                if (!TextUtils.isEmpty(callBackUrl)){
                    String token = MyPlan.getPlanOption1FoodPandaToken(context);
                    String callBackUrlEx1 = callBackUrl + "&token=" + token + "&action=accepted";
                    String callBackUrlEx2 = callBackUrl + "&token=" + token + "&action=rejected";
                    String callBackUrlEx3 = callBackUrl + "&token=" + token + "&action=prepare";
                    String callBackUrlEx4 = callBackUrl + "&token=" + token + "&action=picked_up";
                    String statusUrl = jsonItem.optString("callbackstatus");
                    if (!TextUtils.isEmpty(statusUrl)) {
                        statusUrl = statusUrl + "&token=" + token;
                    }
                    if ( PrefManager.isDebug()) {
                        if (callBackUrlEx1 != null || callBackUrlEx3 != null || callBackUrlEx4 != null) {
                            paymentNote += "\nCallback Url: " + callBackUrl.trim().replaceAll("\n", " ");
                        }
                        if (!TextUtils.isEmpty(statusUrl)) {
                            paymentNote += "\nCheckstatus Url: " + statusUrl.trim().replaceAll("\n", " ");
                        }
                        DishManager.eventInfo("SMSManager", "FoodPanda: " + paymentNote.toString());
                    }
                    data.setCallbackError(callBackUrlEx2);
                    data.setCallbackAccept(callBackUrlEx1);
                    data.setCallbackPrepare(callBackUrlEx3);
                    data.setCallbackPickup(callBackUrlEx4);
                    data.setCheckstatus(statusUrl);
                    data.setAcceptAuto(PrefManager.getFoodPandaStatus(context));
                }

                if (!TextUtils.isEmpty(tag)) {
                    paymentNote += "\nRef Id: " + tag;
                    createOrderId = tag;
                }
                return true;
            }
            return false;
        }
		
		void processOrder(DishManager manager, Context context, Setup setup, String prefix, SimpleDateFormat df, int qrCodeId, long qrCodeTime, ParseJsonObject msg, long curTime, long expiretime, boolean direct, boolean printError, int autoAccept, boolean eOrder, int grabfood) throws ErrorException, JSONException {
			this.orderCreateTime = curTime;
			this.manager = manager;
			this.context = context;

            System.out.println(String.valueOf(msg.toString()));
            // if success is set, then, the message is already processed.
            if(msg.has("success")) {
				DishManager.eventWarning("SMSManager", "Order Verification Code " + msg.getString("key") + " has already been processed.\n" + msg.toString());
				return;
			}
			this.orderCreateTime = msg.getCreatedAt().getTime();
			if(!direct && msg.has("type")) {
				String type = msg.getString("type");
				if(type.compareToIgnoreCase("web") == 0) {
					if(PrefManager.getQROffline(context) == 1) {
						verified = false;
						lastMessage = PrefManager.getOfflineMsg(manager.getContext());
						lastMessageObj = createError(lastMessage, null);
					}
				}else if(type.compareToIgnoreCase("gpay") == 0) {
					if(PrefManager.getGPayOffline(context) == 1) {
						verified = false;
						lastMessage = PrefManager.getOfflineMsg(manager.getContext());
						lastMessageObj = createError(lastMessage, null);
					}
				}
			}
			if(msg.has("payment")) {
				try {
					this.paymentNote = msg.getString("payment");
					JSONObject pay = new JSONObject(this.paymentNote);
					String payType = pay.getString("method").toLowerCase();
					if(payType.compareToIgnoreCase("cash") == 0) {
						this.paymentNote = null;
						mustAccept = false;
						if(PrefManager.getQROffline(context) == 1) {
							verified = false;
							lastMessage = PrefManager.getOfflineMsg(manager.getContext());
							lastMessageObj = createError(lastMessage, null);
						}
					}else if(Grabfood(pay, payType)) {
						if(PrefManager.getGrabFoodOffline(context) == 1) {
							verified = false;
							lastMessage = PrefManager.getOfflineMsg(manager.getContext());
							lastMessageObj = createError(lastMessage, null);
						}
						grabfood = -1;
					}else if(FoodPanda(pay, payType)) {
						if(PrefManager.getFoodPandaOffline(context) == 1) {
							verified = false;
							lastMessage = PrefManager.getOfflineMsg(manager.getContext());
							lastMessageObj = createError(lastMessage, null);
						}
						grabfood = 1;
					}else {
						if(!TextUtils.isEmpty(this.paymentNote)) {
							mustAccept = true;
						}
					}
				}catch (Exception ex) {
				}
			}
			if(!mustAccept && PrefManager.getOfflineStatus(manager.getContext()) == 1) {
				verified = false;
				lastMessage = PrefManager.getOfflineMsg(manager.getContext());
				lastMessageObj = createError(lastMessage, null);
			}else if(direct && !msg.has("payment") && (this.orderCreateTime + expiretime < curTime)) {
				verified = false;
				lastMessage = "Order has expired! Please order again!";
				lastMessageObj = createError(lastMessage, null);
			}else {
				if (msg.has("type")) {
					agent = msg.getString("type");
				}
				if(msg.has("social")) {
					JSONObject json = null;
					try {
						json = new JSONObject(msg.getString("social"));
						// only the "eber" provider gives an Eber member; any other or missing provider is a social login
						if (json.has("provider") && json.getString("provider").equals("eber")) {
							EberMember curMember = new EberMember(json);
							curMember.setDisplay_name(json.getString("name"));
							curMember.setMemberId(json.getString("eberId"));
							if (json.has("phone_code")) {
								if (json.has("phone")) {
									curMember.setPhone(json.getString("phone"));
									curMember.setPhone_code(json.getString("phone_code"));
								}
							}
							if (json.has("email")) {
								curMember.setEmail(json.getString("email"));
							}
							boolean hasEberId = json.has("eberId");
							if (json.has("rewards")) {
								curMember.setRewardOnlineOrdering(json.getJSONArray("rewards"));
								curMember.setRewards(json.getJSONArray("rewards"));
							}
							member = curMember;
							if (!hasEberId) {
								member = null;
							}
						} else {
							SocialMember socialMember = new SocialMember();
							member = socialMember;
							if (json.has("provider")) {
								socialMember.setSource(json.getString("provider"));
							}
							boolean provided = false;
							if (json.has("name")) {
								provided = true;
								socialMember.setName(json.getString("name"));
								contactName = json.getString("name");
							}
							if (json.has("email")) {
								provided = true;
								socialMember.setEmail(json.getString("email"));
								contactEmail = json.getString("email");
								pineapple = json.getString("email");
							}
							if (json.has("id")) {
								provided = true;
								socialMember.setId(json.getString("id"));
							}
							if (!provided) {
								member = null;
							}
						}
					} catch (Exception ex) {
					}
				}else if(verified) {
					if (msg.has("sms")) {
						sender.phone = msg.getString("sms");
						pineapple = msg.getString("sms");
                        contactContact = msg.getString("sms");
					}
					if (msg.has("email")) {
						if (TextUtils.isEmpty(sender.phone)) {
							sender.phone = msg.getString("email");
							pineapple = msg.getString("email");
                            contactEmail = msg.getString("email");
						} else {
							sender.phone = sender.phone + "(E:" + msg.getString("email") + ")";
							pineapple = msg.getString("email");
                            contactEmail = msg.getString("email");
						}
					}
					if (msg.has("fbId")) {
						sender.facebook = msg.getString("fbId");
					}
					if (msg.has("fbName")) {
						sender.name = msg.getString("fbName");
                        contactName = msg.getString("fbName");
					}
					if (msg.has("name")) {
						if (TextUtils.isEmpty(sender.name)) {
							sender.name = msg.getString("name");
						} else {
							sender.name = msg.getString("name") + " (" + sender.name + ")";
						}
                        contactName = sender.name;
					}
				}
				if(msg.has("input_email")) {
					contactEmail = msg.getString("input_email");
				}
				if (msg.has("input_time") || msg.has("input_day")) {
					String time = msg.getString("input_time");
					String day = msg.getString("input_day");
					if (!TextUtils.isEmpty(day)) {
						pickupTimeStr = day;
					}
					if (!TextUtils.isEmpty(time)) {
						if (TextUtils.isEmpty(pickupTimeStr)) {
							pickupTimeStr = time;
						} else {
							pickupTimeStr += " (" + time + ")";
						}
					}
					pickupTime = getTimestamp(orderCreateTime, day, time);
				}
				if (setup != null) {
					String name = null;
					if (msg.has("user")) {
						name = msg.getString("user");
					}
					if (!TextUtils.isEmpty(name) && name.compareToIgnoreCase("undefined") != 0 && name.compareToIgnoreCase("null") != 0) {
						PineappleMember retMember = null;
						try {
							retMember = PineappleMember.findByInfo(setup, manager, null, name);
						} catch (Exception ex) {
							DishManager.eventInfo("SMSManager", "PineappleMember.findByInfo has encountered " + ex.getClass().getSimpleName() + ":" + ex.getMessage());
							retMember = null;
							pineapple = null;
						}
						if (retMember == null) {
							if (TextUtils.isEmpty(pineapple)) {
								remarks.append("Member (" + name + ") not found! Please check with staff.\n");
							}
						} else {
							member = retMember;
							pineapple = null;
						}
					}
					if (!TextUtils.isEmpty(pineapple)) {
						List<PineappleMember> members = null;
						try {
							members = PineappleMember.listByInfo(setup, manager, null, pineapple);
						} catch (Exception ex) {
							DishManager.eventInfo("SMSManager", "PineappleMember.findByInfo has encountered " + ex.getClass().getSimpleName() + ":" + ex.getMessage());
							members = null;
							pineapple = null;
							member = null;
						}
						if (members != null && members.size() > 0) {
							if (members.size() == 1) {
								member = members.get(0);
							} else {
								DishManager.eventWarning("SMSManager", "More then one member (" + members.size() + ") has the same id:" + pineapple);
								member = null;
								pineapple = null;
							}
						} else {
							if (member != null && member instanceof SocialMember && msg.has("createPineapple")) {
								if (Boolean.parseBoolean(msg.getString("createPineapple"))) {
									PineappleMember registerMember = PineappleMember.register(manager, setup, (SocialMember) member);
									if (registerMember != null) {
										member = registerMember;
									}
								}
							}
						}
					}
					if(member instanceof EberMember) {
						DishManager.eventInfo("SMSManager", "EberMember applied to user");
					}
				}
				if (TextUtils.isEmpty(sender.ip) && msg.has("ip")) {
					sender.ip = msg.getString("ip");
					if (TextUtils.isEmpty(user)) {
						user = sender.ip;
					} else {
						user = user + ":" + sender.ip;
					}
				}
				String tag = null;
				if (msg.has("tag")) {
					tag = msg.getString("tag");
					if(tag.compareToIgnoreCase("null") != 0) {
						sender.tag = msg.getString("tag");
					}
				}
				if (msg.has("table")) {
					sender.table = msg.getString("table");
				}
				if (msg.has("input_method")) {
					if (!TextUtils.isEmpty(sender.tag)) {
						if (TextUtils.isEmpty(agent)) {
							agent = sender.tag;
						} else {
							agent += " (" + sender.tag + ")";
						}
					} else {
						sender.tag = msg.getString("input_method");
					}
				}
				if (msg.has("pax")) {
					sender.pax = msg.getString("pax");
				}
				sender.enable = true;
				if (msg.has("key")) {
					sender.pin = msg.getString("key");
				}
				if (msg.has("pin")) {
					sender.verificationCode = msg.getString("pin");
				} else {
					sender.verificationCode = null;
				}
                if(msg.has("paymentType") && msg.has("paymentAmount")) {
                    try {
                        String paymentType = msg.getString("paymentType");
                        Double amount = Double.parseDouble(msg.getString("paymentAmount"));
                        paymentDetail = new PaymentDetail();
                        paymentDetail.set(amount, amount, paymentType);
                    }catch (Exception ex) {
                    }
                }
                if (msg.has("payment")) {
                    try {
                        paymentNote = msg.getString("payment");
                        JSONObject pay = new JSONObject(paymentNote);
                        String payType = pay.getString("method").toLowerCase();
                        if(payType.compareTo("grabfood") == 0) {
                            Grabfood(pay, payType);
                        }else if(payType.compareTo("foodpanda") == 0) {
                            FoodPanda(pay, payType);
                        }else if (payType.compareTo("grab_online") == 0) {
							String amtInRm = pay.getString("amt");
							Double amount = Double.parseDouble(amtInRm) / 100;
							paymentDetail = new PaymentDetail();
							paymentDetail.set(amount, amount, "grab_online");
							String partnertxID = pay.optString("partnerTxID", null);
							paymentNote = "Payment: GrabPay";
							if (!TextUtils.isEmpty(partnertxID)) {
								paymentNote += "\nPartnerTxID: " + partnertxID;
							}
							data = new TerminalPaymentData(new JSONObject());
							data.setProvider("grab_online");
							data.setAllowReopen(false);
							data.setStatus("APPROVED");
							data.setAccount("grab_online");
							data.setTranId(partnertxID);
							data.setAmount(amtInRm);
							mustAccept = true;
						} else if (payType.compareTo("paypal") == 0) {
                            String amtInRm = pay.getString("amt");
                            Double amount = Double.parseDouble(amtInRm);
                            paymentDetail = new PaymentDetail();
                            paymentDetail.set(amount, amount, "paypal");

                            String payId = pay.optString("paymentID", null);
                            String email = pay.optString("email", null);

                            paymentNote = "Payment: PayPal";
                            if (!TextUtils.isEmpty(payId)) {
                                paymentNote += "\nPaymentID: " + payId;
                            }
                            if (!TextUtils.isEmpty(email)) {
                                paymentNote += "\nEmail: " + email;
                                contactEmail = email;
                            }
                            data = new TerminalPaymentData(new JSONObject());
                            data.setProvider("paypal");
                            data.setAllowReopen(false);
                            data.setStatus("APPROVED");
                            data.setAccount("paypal");
                            data.setTranId(payId);
                            data.setAmount(amtInRm);
                            mustAccept = true;
                        } else if (payType.compareTo("stripe") == 0) {
							String amtInRm = pay.getString("amt");
							Double amount = Double.parseDouble(amtInRm);
							paymentDetail = new PaymentDetail();
							paymentDetail.set(amount, amount, "stripe");
							String id = pay.optString("id", null);

							paymentNote = "Payment: Stripe";
							if (!TextUtils.isEmpty(id)) {
								paymentNote += "\nID: " + id;
							}
							data = new TerminalPaymentData(new JSONObject());
							data.setProvider("stripe");
							data.setAllowReopen(false);
							data.setStatus("APPROVED");
							data.setAccount("stripe");
							data.setTranId(id);
							data.setAmount(amtInRm);
							mustAccept = true;
						} else if (payType.compareTo("eghl") == 0) {
                            String amtInRm = pay.getString("amt");
                            Double amount = Double.parseDouble(amtInRm);
                            paymentDetail = new PaymentDetail();
                            paymentDetail.set(amount, amount, "eGHL");
                            String tranx = pay.optString("TransId", null);

                            paymentNote = "Payment: eGHL";
                            if (!TextUtils.isEmpty(tranx)) {
                                paymentNote += "\nTrasnId: " + tranx;
                            }
                            data = new TerminalPaymentData(new JSONObject());
                            data.setProvider("eghl");
                            data.setAllowReopen(false);
                            data.setStatus("APPROVED");
                            data.setAccount("eGHL");
                            data.setTranId(tranx);
                            data.setAmount(amtInRm);
                            mustAccept = true;
                        } else if (payType.compareTo("ipay88") == 0) {
                            String amtInRm = pay.getString("amt");
                            Double amount = Double.parseDouble(amtInRm);
                            paymentDetail = new PaymentDetail();
                            paymentDetail.set(amount, amount, "iPay88");
                            String tranx = pay.optString("TransId", null);
                            String ref = pay.optString("RefNo", null);

                            paymentNote = "Payment: iPay88";
                            if (!TextUtils.isEmpty(tranx)) {
                                paymentNote += "\n \nTransId: " + tranx;
                            }
                            if (!TextUtils.isEmpty(ref)) {
                                paymentNote += "\n \nRefNo: " + ref;
                            }
                            data = new TerminalPaymentData(new JSONObject());
                            data.setProvider("ipay88");
                            data.setAllowReopen(false);
                            data.setStatus("APPROVED");
                            data.setAmount(amtInRm);
                            data.setAccount("iPay88");
                            data.setTranId(tranx);
                            mustAccept = true;
						} else if(payType.compareTo("cash") == 0) {
							paymentNote = "Payment: Cash";
							paymentDetail = null;
                            msg.remove("payment");
                            mustAccept = false;
                        }else if(payType.compareTo("t05pay") == 0) {
                            String amtInRm = pay.getString("amt");
                            Double amount = Double.parseDouble(amtInRm);
                            paymentDetail = new PaymentDetail();
                            paymentDetail.set(amount, amount, "eT05Pay");

                            String refNo = pay.optString("refno", null);
                            String customOrderId = pay.optString("customOrderId", null);

                            paymentNote = "Payment: T05 Pay eCommerce";
                            if (!TextUtils.isEmpty(refNo)) {
                                paymentNote += "\nRef Id: " + refNo;
                                createOrderId = refNo;
                            }
                            data = new TerminalPaymentData(new JSONObject());
                            data.setProvider("t05pay");
                            data.setStatus("APPROVED");
                            data.setAllowReopen(false);
                            data.setAccount("eT05Pay");
                            data.setCustomOrderId(customOrderId);
                            data.setTranId(refNo);
                            data.setAmount(amtInRm);
                            mustAccept = true;
                        }else if(payType.compareTo("dbs") == 0) {
                            String amtInRm = pay.getString("amt");
                            Double amount = Double.parseDouble(amtInRm);
                            paymentDetail = new PaymentDetail();
                            paymentDetail.set(amount, amount, "DBS");

                            String refNo = pay.optString("refno", null);
                            String customOrderId = pay.optString("customOrderId", null);

                            paymentNote = "Payment: DBS Pay eCommerce";
                            if (!TextUtils.isEmpty(refNo)) {
                                paymentNote += "\nRef Id: " + refNo;
                                createOrderId = refNo;
                            }
                            data = new TerminalPaymentData(new JSONObject());
                            data.setProvider("dbs");
                            data.setStatus("APPROVED");
                            data.setAllowReopen(false);
                            data.setAccount("DBS");
                            data.setCustomOrderId(customOrderId);
                            data.setTranId(refNo);
                            data.setAmount(amtInRm);
                            mustAccept = true;
                        }else if(payType.compareTo("adyen") == 0) {
                            String amtInRm = pay.getString("amt");
                            Double amount = Double.parseDouble(amtInRm);
                            paymentDetail = new PaymentDetail();
                            paymentDetail.set(amount, amount, "adyen");

                            String refNo = pay.optString("refno", null);
                            String customOrderId = pay.optString("customOrderId", null);

                            paymentNote = "Payment: Adyen Pay eCommerce";
                            if (!TextUtils.isEmpty(refNo)) {
                                paymentNote += "\nREF ID: " + refNo;
                                createOrderId = refNo;
                            }
                            data = new TerminalPaymentData(new JSONObject());
                            data.setProvider("adyenlocal");
                            data.setStatus("APPROVED");
                            data.setAllowReopen(false);
                            data.setAccount("adyen");
                            data.setCustomOrderId(customOrderId);
                            data.setTranId(refNo);
                            data.setAmount(amtInRm);
                            StringBuilder note = new StringBuilder();
                            if(pay.has("cardType") && pay.has("cardValue")) {
                                note.append("\n"+pay.getString("cardType") +": "+ pay.getString("cardValue"));
                            }
                            note.append("\nAMT: "+ DishManager.getInstance().formatPrice(Double.valueOf(amtInRm), true));
                            if(pay.has("timestamp")) {
                                data.setTranDate(pay.optString("timestamp", ""));
                                note.append("\nTIME: "+data.getTranDate());
                            }
                            if(pay.has("transId")) {
                                note.append("\nTRAN ID: "+pay.optString("transId", ""));
                            }
                            if(pay.has("approvalCode")) {
                                String code = pay.optString("approvalCode", "");
                                if(!TextUtils.isEmpty(code)) note.append("\nAPPROVAL CODE: "+code);
                            }

                            paymentNote += note.toString();
                            mustAccept = true;
                        }else if(payType.compareTo("gpay") == 0) {
                            if(tag != null) {
                                agent = "gpay  (" + tag +")";
                                createOrderId = tag;
                            }else {
                                agent = "gpay";
                            }
                            user = "gpay";
                            String amtInRm = pay.getString("amt");
                            Double amount = Double.parseDouble(amtInRm);
                            paymentDetail = new PaymentDetail();
                            paymentDetail.set(amount, amount, "GooglePay");
                            String payInfo = pay.optString("info", null);
                            String user = pay.optString("contact", null);

                            paymentNote = "Payment: Google Pay";
                            data = new TerminalPaymentData(new JSONObject());
                            data.setProvider("gpay");
                            data.setAllowReopen(false);
                            data.setStatus("APPROVED");
                            data.setAmount(amtInRm);
                            data.setAccount("GooglePay");
                            data.setTranId(createOrderId);
                            mustAccept = true;
                            if(!TextUtils.isEmpty(payInfo)) {
                                String message = null;
                                try {
                                    JSONObject info = new JSONObject(payInfo);
                                    data.setMessage(payInfo);
                                    if(info.has("cardNetwork")) {
                                        String network = info.getString("cardNetwork");
                                        String details = info.getString("cardDetails");
                                        if(!TextUtils.isEmpty(network) && !TextUtils.isEmpty(details)) {
                                            message = network + "\n" + details;
                                        }
                                    }
                                }catch (Exception ex){}
                                if(message == null) {
                                    paymentNote += "\n" + payInfo;
                                }else {
                                    paymentNote += "\n" + message;
                                }
                                if(!TextUtils.isEmpty(createOrderId)) {
                                    paymentNote += "\nRef Id: " + createOrderId;
                                }
                            }
                            if(!TextUtils.isEmpty(user)) {
                                String usermsg = null;
                                try {
                                    JSONObject userInfo = new JSONObject(user);
                                    data.setUser(userInfo);
                                    if(userInfo.has("displayName")) {
                                        String name = userInfo.getString("displayName");
                                        String phoneNumber = userInfo.optString("phoneNumber", "");
                                        String email = userInfo.optString("email", "");
                                        if(!TextUtils.isEmpty(email)) contactEmail=email;
                                        if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(phoneNumber)) {
                                            usermsg =  name + "\n" + phoneNumber;
                                            contactName = name;
                                            contactContact = phoneNumber;
                                        }
                                    }
                                }catch (Exception ex){}
                                if(usermsg == null) {
                                    paymentNote += "\n" + user;
                                }else {
                                    paymentNote += "\n" + usermsg;
                                }
                            }
						} else {
                            DishManager.eventInfo("SMSManager", "Payment: unknown (" + payType + ") or not supported. " + this.paymentNote);
                        }
                        if(pay.has("user")) {
                            String userJson = pay.getString("user");
                            if(!TextUtils.isEmpty(userJson)) {
                                try {
                                    StringBuilder user = new StringBuilder();
                                    JSONObject userdata = new JSONObject(userJson);
                                    if(userdata.has("name")) {
                                        String value = userdata.getString("name");
                                        if(user.length()!=0) user.append("\n");
                                        contactName = value;
                                        user.append(value);
                                    }
                                    if(userdata.has("email")) {
                                        String value = userdata.getString("email");
                                        if(user.length()!=0) user.append("\n");
                                        contactEmail = value;
                                        user.append("Email: "+value);
                                    }
                                    if(userdata.has("contact")) {
                                        String value = userdata.getString("contact");
                                        if(user.length()!=0) user.append("\n");
                                        contactContact = value;
                                        user.append("Contact: "+value);
                                    }
                                    if(user.length()>0) {
                                        paymentNote += "\n" + user.toString();
                                    }
                                }catch (Exception ex){}
                            }
                        }
                    }catch (Exception ex) {
                        DishManager.eventError("SMSManager", "Payment Error("+ex.getClass().getSimpleName()+":+"+ex.getMessage()+") : "+msg.getString("payment"));
                    }
                }
                boolean directPrint = direct && !mustAccept && printError;
				if(direct && !mustAccept && qrCodeId > 0) {
					if(TextUtils.isEmpty(sender.verificationCode)) {
						verified = false;
						lastMessage = "Invalid QR Code(missing verification code)! Please ask for a new QR Code.";
						lastMessageObj = createError(lastMessage, null);
					}else {
						int codeState = PrefManager.onlineVerificationCodeGetSet(context, qrCodeId, qrCodeTime, sender.verificationCode);
						if (codeState == 1) {
							verified = false;
							lastMessage = "QR Code(Verification Code) has Expired! Please ask for a new QR Code.";
							lastMessageObj = createError(lastMessage, null);
						} else if (codeState == 2) {
							verified = false;
							lastMessage = "QR Code(Verification Code) has closed! Please ask for a new QR Code.";
							lastMessageObj = createError(lastMessage, null);
						} else if(codeState == 3) {
							verified = false;
							lastMessage = "Invalid QR Code(Verification Code)! Please ask for a new QR Code.";
							lastMessageObj = createError(lastMessage, null);
						}
					}
				}
				if(msg.has("delivery")) {
					try {
						deliveryNote = msg.getString("delivery");
						if(!TextUtils.isEmpty(deliveryNote)) {
							deliveryNote = deliveryNote.replaceAll("#smsObjectId#", msg.getParseObject().getObjectId());
						}
					}catch(Exception ex) {
						DishManager.eventWarning("SMSManager", "Decoding delivery has Encountered " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
					}
				}
				
				if(verified) {
					if (msg.has("remarks")) {
						remarks.append("Remarks: " + msg.getString("remarks"));
					}
					if (msg.has("method")) {
						String method = msg.getString("method");
						if(method.compareTo("takeaway") == 0 && PrefManager.getOnlineTakeaway(context) == 2) {
							if(!TextUtils.isEmpty(sender.table) && !sender.table.contains("[NPT]")) {
								sender.table += "[NPT]";
							}
							if(!TextUtils.isEmpty(sender.tag) && !sender.tag.contains("[NPT]")) {
								sender.tag += "[NPT]";
							}
						}
						if (remarks.length() > 0) {
							remarks.append("\nMethod: " + method);
						} else {
							remarks.append("Method: " + method);
						}
					}
					if (msg.has("input")) {
						if (TextUtils.isEmpty(paymentNote)) {
							paymentNote = msg.getString("input");
						} else {
							paymentNote = paymentNote + "\n" + msg.getString("input");
						}
					}
					int autoConfirm = 0;
					if (autoAccept == 1) {
						if(!mustAccept) {
							autoConfirm = 20;
						}else {
							autoConfirm = 1;
						}
					} else if (autoAccept == 3) {
						if (paymentDetail != null) {
							if (mustAccept) {
								autoConfirm = 1;
							} else {
								autoConfirm = 20;
							}
						}
					} else if (autoAccept == 2) {
						if (paymentDetail == null) {
							autoConfirm = 1;
						} else if(!mustAccept){
							autoConfirm = 20;
						}
					}
					String order = msg.getString("order");
					List<String> messages = preOrderCheck(order, eOrder);
					lastMessage = null;
					lastMessageObj = null;
					int printOptions = !mustAccept ? PrefManager.getOnlineOutOfStock(context) : 0;
					verified = false;
                    curOrder = new Order();
                    {
						ParseObject parseObject = msg.getParseObject();
						if(parseObject!=null) {
							String objId = parseObject.getObjectId();
							if (!TextUtils.isEmpty(objId)) {
								curOrder.setOnlineObject(objId);
							}
                        }
                    }
					if(data != null) {
						curOrder.addPaymentTerminal(data);
						if(data.getProvider().compareTo("grabfood") == 0) {
							curOrder.setStatusPartner(OrderDetail.STATUS_PARTNER.WAITING_CONFIRMATION, "CREATED");
						}else if(data.getProvider().compareTo("foodpanda") == 0) {
							curOrder.setStatusPartner(OrderDetail.STATUS_PARTNER.WAITING_CONFIRMATION, "CREATED");
						}
					}
					curOrder = takeOrder(context, manager, sender, messages, true, agent, user, member, paymentDetail, paymentNote, printOptions, remarks.toString(), orderCreateTime, direct, directPrint, autoConfirm, pickupTime, exponent, mustAccept, curOrder, grabfood, deliveryNote);
					if(curOrder != null) {
						if(data != null) curOrder.addPaymentTerminal(data);
						verified = true;
						if (direct) {
							msg.put("orderNo", DishManager.formatOrderNo(curOrder.getReceiptNo()));
							msg.put("amountTotal", Double.valueOf(curOrder.getTotalAmount()));
							JSONObject receipt = new JSONObject();
							if (curOrder.getSubTotalAmount() != 0) {
								receipt.put("sub", manager.getPriceFormatted(curOrder.getFormatterCurrency(), curOrder.getSubTotalAmount()));
								receipt.put("sub_name", "SubTotal");
							} else {
								receipt.put("sub", 0);
							}
							receipt.put("discount", 0);
							if (curOrder.getTaxBeforeDiscountAmount(false) != 0) {
								receipt.put("taxBefore", manager.getPriceFormatted(curOrder.getFormatterCurrency(), curOrder.getTaxBeforeDiscountAmount(false)));
								receipt.put("taxBefore_name", PrefManager.getTaxBeforeName(context));
							}
							if (curOrder.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) != null) {
								OrderDetail discountDetail = curOrder.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL);
								receipt.put("discount", manager.getPriceFormatted(formatter, discountDetail.getPriceValue()));
								receipt.put("discount_name", getDiscountNameByVoucher(context, curOrder));
								receipt.put("discount_note", discountDetail.getDishName());

							}
							if (curOrder.getTax1Amount() != 0) {
								receipt.put("tax1", manager.getPriceFormatted(formatter, curOrder.getTax1Amount()));
								receipt.put("tax1_name", PrefManager.getTax1Name(context));
							} else {
								receipt.put("tax1", 0);
							}
							if (curOrder.getTax2Amount() != 0) {
								receipt.put("tax2", manager.getPriceFormatted(formatter, curOrder.getTax2Amount()));
								receipt.put("tax2_name", PrefManager.getTax2Name(context));
							} else {
								receipt.put("tax2", 0);
							}
							if (curOrder.getTotalAmount() != 0) {
								receipt.put("total", manager.getPriceFormatted(formatter, curOrder.getTotalAmount()));
								receipt.put("total_name", "Total");
							} else {
								receipt.put("total", 0);
							}
							msg.put("receipt", receipt.toString());
						} else {
							JSONObject receipt = new JSONObject();
							if (curOrder.getSubTotalAmount() != 0) {
								receipt.put("sub", manager.getPriceFormatted(curOrder.getFormatterCurrency(), curOrder.getSubTotalAmount()));
								receipt.put("sub_name", "SubTotal");
							} else {
								receipt.put("sub", 0);
							}
							if (curOrder.getTaxBeforeDiscountAmount(false) != 0) {
								receipt.put("taxBefore", manager.getPriceFormatted(curOrder.getFormatterCurrency(), curOrder.getTaxBeforeDiscountAmount(false)));
								receipt.put("taxBefore_name", PrefManager.getTaxBeforeName(context));
							} else {
								receipt.put("taxBefore", 0);
							}
							receipt.put("discount", 0);
							if(curOrder.getDiscountAmount() != 0) {
								receipt.put("discount", manager.getPriceFormatted(formatter, curOrder.getDiscountAmount()));
								receipt.put("discount_name", getDiscountNameByVoucher(context, curOrder));
								receipt.put("discount_note", curOrder.getDiscountNote());
							}

							if (curOrder.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) != null) {
								OrderDetail discountDetail = curOrder.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL);
								receipt.put("discount", manager.getPriceFormatted(formatter, discountDetail.getPriceValue()));
								receipt.put("discount_name", getDiscountNameByVoucher(context, curOrder));
								receipt.put("discount_note", discountDetail.getDishName());
							}
							if (curOrder.getTax1Amount() != 0) {
								receipt.put("tax1", manager.getPriceFormatted(formatter, curOrder.getTax1Amount()));
								receipt.put("tax1_name", PrefManager.getTax1Name(context));
							} else {
								receipt.put("tax1", 0);
							}
							if (curOrder.getTax2Amount() != 0) {
								receipt.put("tax2", manager.getPriceFormatted(formatter, curOrder.getTax2Amount()));
								receipt.put("tax2_name", PrefManager.getTax2Name(context));
							} else {
								receipt.put("tax2", 0);
							}
							if (curOrder.getTotalAmount() != 0) {
								receipt.put("total", manager.getPriceFormatted(formatter, curOrder.getTotalAmount()));
								receipt.put("total_name", "Total");
							} else {
								receipt.put("total", 0);
							}
							msg.put("receipt", receipt.toString());
						}
						TableInfo table = curOrder.getTable();
						if (table != null) {
							msg.put("table", table.getTableNo());
							msg.put("tag", table.getTableNote());
						}
					}
				}
			}
			msg.put("createOrderId", createOrderId);
			msg.put("pickup", pickupTimeStr);
			msg.put("pickupTime", new Double(pickupTime));
			if(curOrder != null && verified) {
				if (curOrder.getStatus() > 0) mustAccept = true;
			}
			if(!mustAccept && verified && direct) {
				msg.put("merchant_status", ReportCloud.MERCHANT_STATUS.WAITING_CONFIRMATION);
				if(lastMessage != null) msg.put("merchant_remark", lastMessage);
				lastMessage = null;
			}else {
				msg.put("success", verified);
				if(verified) {
					if(msg.has("merchant_status")) {
						msg.put("merchant_status", ReportCloud.MERCHANT_STATUS.ACCEPT);
					}
					msg.put("merchant_remark", "Auto Accept");
				}else {
					msg.put("merchant_status", ReportCloud.MERCHANT_STATUS.REJECT);
					msg.put("merchant_remark", "Auto Reject");
				}
			}
			if(lastMessage != null) {
				msg.put("lastMessage", lastMessage);
			}
			if(!verified && lastMessageObj != null) {
				msg.put("lastMessageObj", lastMessageObj.toString());
			}
			if(!verified && PrefManager.getOnlinePrintMessage(manager.getContext())) {
				StringBuilder notes = new StringBuilder();
				if(msg.has("key")) {
					notes.append("Key:" + msg.getString("key") + "\n\n");
				}
				if(msg.has("tag")) {
					notes.append("Table: " + msg.getString("tag") + "\n\n");
				}
				if(msg.has("order")) {
					notes.append("Order:" + msg.getString("order") + "\n\n");
				}
				if(msg.has("payment")) {
					notes.append("Payment:" + msg.getString("payment") + "\n\n");
				}
				if(!TextUtils.isEmpty(paymentNote)) {
					notes.append("Note:"+paymentNote+"\n\n");
				}else if(msg.has("input")) {
					notes.append(msg.getString("input")+"\n\n");
				}
				if (direct) {
					AsyncTaskPrinter2 printer = new AsyncTaskPrinter2(null, context, null, false, "####################"+"\n\nOrderHub Online Error\n==============\n\nDate/Time: "+df.format(new Date(System.currentTimeMillis()))+"\n\nMessage:\n"+lastMessage+"\n\n"+notes.toString()+"####################", PrefManager.getReceiptPrinter(context));
					if(printer.hasNetworkPrinterAttached())printer.printNow();
				}
			}
			String key = "";
			if(msg.has("key")) {
				key = msg.getString("key");
			}
			if (msg.has("type") && msg.getString("type").compareToIgnoreCase("kiosk") == 0) {
				msg.put("receiptUrl", generateReceiptBitmapLink(context, manager, curOrder));
			}
			if(direct) {
				if (!TextUtils.isEmpty(contactEmail) && !TextUtils.isEmpty(lastMessage)) {
					StringBuilder message = new StringBuilder();
					String title = null;
					if (verified) {
						if (!TextUtils.isEmpty(lastMessage)) {
							title = "["+prefix+"] "+key+" You have placed an Order";
							message.append(lastMessage);
						}
					} else {
						title = "["+prefix+"] "+key+" Fail to process your Order " + key;
						message.append(lastMessage);
						if(msg.has("order")) {
							message.append("Order:" + msg.getString("order") + "\n\n");
						}
						if (msg.has("payment")) {
							message.append("\n\nPayment:" + msg.getString("payment") + "\n\n");
						}
					}
					if (message.length() > 0 && title != null) {
						message.append("\n\nPowered by orderhub.example");
						new SendEmail("orders@mail.example", contactEmail, title, message.toString()).start();
					}
				}
				String emailForward = PrefManager.getEmailForward(context);
				if(!TextUtils.isEmpty(emailForward) && !TextUtils.isEmpty(lastMessage)) {
					StringBuilder message = new StringBuilder();
					String title = null;
					if (verified) {
						title = "[" + prefix + "] " + key + " You have received an Order";
						message.append(lastMessage);
					} else {
						title = "["+prefix+"] "+key+" Fail to process an Order " + key + "\n\n";
						message.append(lastMessage+"\n\n");
						if(msg.has("order")) {
							message.append(" Order:" + msg.getString("order") + "\n\n");
						}
						if (msg.has("payment")) {
							message.append(" Payment:" + msg.getString("payment") + "\n\n");
						}
                        if(!TextUtils.isEmpty(paymentNote)) {
                            message.append(paymentNote+"\n\n");
                        }else if(msg.has("input")) {
                            message.append(" "+msg.getString("input")+"\n\n");
                        }
					}
					message.append("Powered by orderhub.example\n");
					// entries are separated by '#': "telegram|chat1;chat2" goes to Telegram chats, anything else is an e-mail address
					String[] emails = emailForward.split("#");
					String attachmentLink = null;
					String orgTitle = title;
					for(String email:emails) {
						if(email.startsWith("telegram")) {
							String[] arg = email.split("\\|");
							if(arg.length > 1) {
								if(verified && attachmentLink == null) {
									String body = message.toString();
									if (body.indexOf("<body>") > 0 && body.indexOf("</body>") > 0) {
										body = body.substring(body.indexOf("<body>") + 6, body.indexOf("</body>"));
									}
									String source = PrefManager.getDevice() + System.currentTimeMillis() * 1000;
									String html = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><link rel=\"shortcut icon\" href=\"https://www.orderhub.example/public/img/favicon.png\"/><title>"+title+"</title><meta name=\"og:title\" content=\""+title+"\"/><meta name=\"og:type\" content=\"Restaurant Supply\"/><meta name=\"og:site_name\" content=\""+title+"\"/><meta charset=\"utf-8\"></head><body>"+body.replace("\n", "<br>")+"</body></html>";
									attachmentLink = Email.uploadFile(true, source+".html", "html", html);
									if(!TextUtils.isEmpty(paymentNote)) {
										orgTitle = title + AsyncTaskPrinter2.extractNote(paymentNote, attachmentLink);
									}
								}
								Telegram telegram = new Telegram(PrefManager.getTelegramAcessToken(context));
								String[] names = arg[1].split(";");
								for(String name:names) {
									if(attachmentLink == null) {
										String msgTxt = orgTitle + "\n\n" + message;
										try {
											msgTxt = URLEncoder.encode(msgTxt, "utf-8");
										} catch (Exception ex) {
										}
										telegram.sendMessage(name, msgTxt.replace("\n", " %0A"), Telegram.ParseMode.Markdown, new TelegramCallback<Message>() {
											@Override
											public void onResponse(Call call, Message response) {
											}

											@Override
											public void onFailure(Call call, Exception ex) {
											}
										});
									}else {
										String msgTxt = attachmentLink + "\n\n" + orgTitle;
										try {
											msgTxt = URLEncoder.encode(msgTxt, "utf-8");
										} catch (Exception ex) {
										}
										telegram.sendMessage(name, msgTxt.replace("\n", " %0A"), Telegram.ParseMode.Markdown, new TelegramCallback<Message>() {
											@Override
											public void onResponse(Call call, Message response) {
											}

											@Override
											public void onFailure(Call call, Exception ex) {
											}
										});
									}
								}
							}
						}else {
							new SendEmail("orders@mail.example", email, title, message.toString()).start();
						}
					}
				}
				if(data != null) {
					if (verified) {
						if(!TextUtils.isEmpty(data.getCallbackAccept()) && data.getAutoAccept() == 1) {
							if(data.getProvider().compareTo("grabfood") == 0) {
								String ret = manager.getGrabFoodManager().updateOnlineOrder(data, true);
								if(!TextUtils.isEmpty(ret)) {
									DishManager.eventError("SMSManager", "Error GrabFood update status: "+ret);
								}
							}else if(data.getProvider().compareTo("foodpanda") == 0) {
								String ret = manager.getFoodPandaManager().updateOnlineOrder(data, 0);
								if(!TextUtils.isEmpty(ret)) {
									DishManager.eventError("SMSManager", "Error FoodPanda update status: "+ret);
								}
							}
						}
					}else {
						if(!TextUtils.isEmpty(data.getCallbackError())) {
							if(data.getProvider().compareTo("grabfood") == 0) {
								String ret = manager.getGrabFoodManager().updateOnlineOrder(data, false);
								if(!TextUtils.isEmpty(ret)) {
									DishManager.eventError("SMSManager", "Error GrabFood update status: "+ret);
								}
							}else if(data.getProvider().compareTo("foodpanda") == 0) {
								String ret = manager.getFoodPandaManager().updateOnlineOrder(data, 1);
								if(!TextUtils.isEmpty(ret)) {
									DishManager.eventError("SMSManager", "Error FoodPanda update status: "+ret);
								}
							}
						}
					}
				}
			}
			if(!msg.save()) {
				throw new ErrorException(-201, "Failed to save the online order to cloud.");
			}
			PrefManager.setOnlineWelneTiaLastTransaction(context, msg.getCreatedAt().getTime());
		}
    }
	
	class ParseJsonObject {
		ParseObject p;
		ReportCloud report;
		JSONObject j;
		String msgKey;
		ParseJsonObject(JSONObject json, String key) {
			j = json;
			msgKey = key;
		}
		ParseJsonObject(ReportCloud report, ParseObject p) {
			this.p = p;
			this.report = report;
		}
		boolean has(String key) {
			if(p != null) {
				return p.has(key);
			}else {
				return j.has(key);
			}
		}
		String getString(String key) {
			if(p != null) {
				return p.getString(key);
			}else {
				return j.optString(key, "");
			}
		}
		public Date getCreatedAt() {
			if(p != null) {
				return p.getCreatedAt();
			}else {
				Date d = null;
				long time = j.optLong("_createTime", 0);
				d = new Date();
				d.setTime(time * 1000L);
				return d;
			}
		}
		public void remove(String key) {
			if(p != null) {
				p.remove(key);
			}else {
				j.remove(key);
			}
		}
		public void put(String key, boolean value) throws JSONException {
			if(p != null) {
				p.put(key, value);
			}else {
				j.put(key, value);
			}
		}
		public void put(String key, String value) throws JSONException {
			if(p != null) {
				p.put(key, value);
			}else {
				j.put(key, value);
			}
		}
		public void put(String key, int value) throws JSONException {
			if(p != null) {
				p.put(key, value);
			}else {
				j.put(key, value);
			}
		}
		public void put(String key, Double value) throws JSONException {
			if(p != null) {
				p.put(key, value);
			}else {
				j.put(key, value);
			}
		}
		public ParseObject getParseObject() {
			return p;
		}
		public boolean save() throws JSONException {
			if(p != null) {
				return report.saveOrder(p);
			}else {
				String siteUrl = j.getString("siteUrl");
				j.put("status", "1");
				String content = Email.postDataFormData(siteUrl+"updateOrder/"+PrefManager.getDevice()+"/"+msgKey+"?accessToken="+Messaging.getOnlineAccessToken(), j.toString());
				if(content == null) {
					return true;
				}else {
					DishManager.eventInfo("SMSManager", "Failed to save msg: "+content);
					return false;
				}
			}
		}
	}
}

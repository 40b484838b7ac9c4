/*
 * Pulls commands for this device from a remote message endpoint, or receives them pushed as a
 * string map, and turns each one into local work on orders, menus, preferences, backups,
 * notifications and printing. processMessage is the polling loop: it fetches one message at a time
 * and handles the order commands (createorder, bill, verifyorder, transferorder) itself, posting a
 * JSON status back to an updateOrder URL. It sends every other command to the six-argument
 * processData. The map-based processData is the push entry point and calls the same dispatcher
 * with fromFCM set. Handlers share the result convention 1 = done, 0 = busy (retry later), -1 =
 * failed, and two static fields keep one polling loop at a time and quiet repeated fetch errors.
 */
package com.peldetia.android.cafe.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.peldetia.android.cafe.Cafe;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPublishQRMenu;
import com.peldetia.android.cafe.manager.data.JSONMap;
import com.welnetia.sdk.AbstractNotiManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.ResultSetup;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.cloud.Email;
import com.welnetia.sdk.cloud.FoodPandaManager;
import com.welnetia.sdk.cloud.GrabFoodManager;
import com.welnetia.sdk.cloud.MenuCloud;
import com.welnetia.sdk.cloud.MyDevice;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.ErrorException;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.TableInfo;
import com.welnetia.sdk.helper.FileHelper;
import com.welnetia.sdk.network.AbstractWorker;
import com.welnetia.sdk.printer.PrintJob;
import com.welnetia.sdk.setting.PrefManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Keeps the DishManager passed in for context, pending orders, order lookup, saving and HTML
 * rendering, while many processData branches reach the process-wide DishManager.getInstance()
 * instead, so both must be set up before commands arrive.
 */
public class Messaging {

    /**
     * Log tag passed to every DishManager.eventInfo and eventError call in this class.
     */
    private static final String TAG = "Messaging";

    /**
     * Being static, the flag is shared by every Messaging instance. processMessage claims it with
     * getAndSet(true) on entry and clears it in its finally block, so a second caller, including a
     * nested call through the message command, gets 0 instead of starting a parallel loop.
     */
    static AtomicBoolean processMessageBusy = new AtomicBoolean(false);

    //Last reported error class, used to avoid reporting the same error repeatedly
    static String lastErrorMessage = null;

    /**
     * Used for the application context, pending orders, the order data source and saveOrder, and
     * passed to PrintJob when rendering bill and order HTML.
     */
    DishManager manager;

    public Messaging(DishManager manager) {
        this.manager = manager;
    }

    /**
     * Delegates to the constructor's manager, so that manager must be non-null whenever a handler
     * asks for a context.
     */
    Context getApplicationContext() {
        return manager.getApplicationContext();
    }

    /**
     * Hands the lower-cased online message to the SMSManager singleton and returns its answer. It
     * returns false when no SMSManager instance exists or when the call throws; in the throw case
     * it first logs the exception class and message.
     */
    boolean processBotty(String msg, JSONMap json) {
        try {
            Context context = getApplicationContext();
            SMSManager mgr = SMSManager.getInstance();
            if (mgr != null) {
                return mgr.processBotty(context, msg);
            }
        } catch (Exception ex) {
            DishManager.eventError(TAG, "processBotty has encountered " + ex.getClass().toString()
                    + ": " + ex.getMessage());
        }
        return false;
    }

    /**
     * Same shape as processBotty, but routes to the welnetia handler of SMSManager. A missing
     * instance or an exception both give false.
     */
    boolean processWelneTia(String msg, JSONMap json) {
        try {
            Context context = getApplicationContext();
            SMSManager mgr = SMSManager.getInstance();
            if (mgr != null) {
                return mgr.processWelneTia(context, msg);
            }
        } catch (Exception ex) {
            DishManager.eventError(TAG, "processWelneTia has encountered " + ex.getClass().toString()
                    + ": " + ex.getMessage());
        }
        return false;
    }

    /**
     * Passes the raw order JSON and its message key on to SMSManager and returns that result
     * unchanged (0 busy, 1 OK, -1 failed). A missing SMSManager and any exception both map to -1,
     * so the caller treats them as failures, not as busy.
     */
    int processWelneTia(JSONObject orderJson, String keyFirebase, boolean isDebug, String calledBy) {
        try {
            Context context = getApplicationContext();
            SMSManager mgr = SMSManager.getInstance();
            if (mgr != null) {
                //Return 0 : Busy (repeat the request)
                //Return 1 : OK
                //Return -1: Failed
                return mgr.processWelneTia(context, keyFirebase, orderJson, isDebug, calledBy);
            }
        } catch (Exception ex) {
            DishManager.eventError(TAG, "processWelneTia has encountered " + ex.getClass().toString()
                    + ": " + ex.getMessage());
        }
        return -1;
    }


    /**
     * Drains the queue for this device: it fetches, handles one message, and fetches again until
     * the endpoint has nothing more. url is joined straight to "getMessage/" and "updateOrder/",
     * so it must already end with its own path separator. Returns 0 if another loop holds the busy
     * flag or the order handler reports busy. Returns -1 if a fetch fails or a status post fails.
     * Returns 1 once the queue is empty.
     */
    int processMessage(String url, String calledBy) {
        // Start time for the debug-only timing log in the finally block. The integer division
        // truncates, so 2999 ms is reported as 2 seconds.
        long  t1 =  System.currentTimeMillis();

        // The atomic test-and-set is what keeps loops from overlapping. Returning here skips the
        // try, so the finally that clears the flag never runs for the caller that was refused.
        if (processMessageBusy.getAndSet(true)) {
            // Busy
            DishManager.eventInfo(TAG, "ProcessMessage is currently busy - " + calledBy);
            return 0;
        }

        // Key of the message just fetched. It is sent in the path of the next getMessage request,
        // it names the order in each updateOrder URL, and a null value at the end of a pass stops
        // the loop.
        String keyFirebase = null;
        String urlNew = null;

        try {
            // Each pass fetches one message and handles it. The loop ends when a response is empty
            // or lacks key or data, when a pass ends with a null key (after a restart attempt), or
            // on an early return.
            while (true) {
                String jsonOutput;
                try {
                    // The first pass has no key yet and uses the short form; later passes name the
                    // previous message's key in the path.
                    if (keyFirebase != null) {
                        /**
                         * <URL>/getMessage/<DEVICE>/<FIREBASE_MESSAGING_KEY>?accessToken=<>
                         */
                        urlNew = url +
                                "getMessage/" + PrefManager.getDevice() + "/" + keyFirebase
                                + "?accessToken=" + getOnlineAccessToken();
                    } else {
                        /**
                         * <URL>/getMessage/<DEVICE>?accessToken=<>
                         */
                        urlNew = url +
                                "getMessage/" + PrefManager.getDevice() + "?accessToken=" + getOnlineAccessToken();
                    }

                    /**
                     * OUTPUT Sample:
                     *
                     * JSON Result Sample: {"data":{"msg":"{\"cmd\":\"bill\",\"tag\":\"3\"}",
                     * "device":"<DEVICE>","error_url":"","success_url":""},
                     * "key":"<FIREBASE_MESSAGING_KEY>"}
                     */
                    jsonOutput = Email.getData(urlNew);
                    // An empty body means nothing is waiting. Breaking here reaches the success
                    // return, which also clears lastErrorMessage.
                    if (TextUtils.isEmpty(jsonOutput)) {
                        break;
                    }
                    JSONObject json = new JSONObject(jsonOutput);
                    // A response without both fields is treated like an empty queue rather than as
                    // an error.
                    if (!json.has("key") || !json.has("data")) {
                        break;
                    }

                    // The key is stored before the payload is handled, so even a message whose
                    // handling throws still lets the loop go on to the next fetch.
                    keyFirebase = json.getString("key");
                    jsonOutput = json.getString("data");
                } catch (Exception ex) {
                    // Reports a fetch failure only when its exception class differs from the last
                    // reported one. For example, two IOExceptions in a row log once, and a
                    // JSONException after them logs again. The value is cleared only on a full
                    // success, so repeats stay quiet across calls until then.
                    String msgError = ex.getClass().getSimpleName();
                    if (TextUtils.isEmpty(lastErrorMessage) || lastErrorMessage.compareTo(msgError) != 0) {
                        DishManager.eventError(TAG, "processMessage has encountered " +
                                msgError + ":" + ex.getMessage());
                        lastErrorMessage = ex.getClass().getSimpleName();
                    }
                    // Abandons the whole loop on a fetch or parse failure; the finally block still
                    // releases the busy flag.
                    return -1;
                }

                try {
                    // Any exception while handling one message is caught by the outer catch,
                    // logged with its key and payload, and the loop then moves on to the next
                    // fetch instead of returning.
                    JSONObject json = new JSONObject(jsonOutput);

                    String cmd = json.getString("cmd");
                    // Lower-casing here lets the four order commands match in any case. The
                    // fallback branch rereads cmd from the map in its original case, and
                    // processData matches it case-sensitively.
                    cmd = cmd.toLowerCase();

                    //============ Create Order - Processed by Waiter Station
                    if (cmd.compareTo("createorder") == 0) {
                        //Direct JSONObject
                        json.remove("success_url");
                        // The reply URLs are stripped so they are not part of the JSON handed to
                        // processWelneTia.
                        json.remove("error_url");
                        // Called with isDebug false. On 1 nothing is posted from here, and the
                        // loop goes straight to the next fetch.
                        int rtn = processWelneTia(json, keyFirebase, false, calledBy);
                        //Return 0 : Busy (repeat the request)
                        //Return 1 : OK
                        //Return -1: Failed
                        if (rtn == 0) {
                            // Stops draining and returns 0 so the caller retries later; messages
                            // after this one stay for a later call.
                            Log.d(TAG, "processMessage is busy - called by " + calledBy);
                            return 0;
                        } else if (rtn != 1) {
                            //Unable to process
                            JSONObject jsonReturn = new JSONObject();
                            // A failed createorder is reported with status "-2" and success false,
                            // unlike the "1" status used by the other branches' replies.
                            jsonReturn.put("status", "-2");
                            jsonReturn.put("success", false);
                            jsonReturn.put("lastMessage", "Failed to process the order. Please check with the merchant");
                            /**
                             * <URL>/updateOrder/<DEVICE>/<ID>?accessToken=<>
                             */
                            String location = url + "updateOrder/" + PrefManager.getDevice() + "/" + keyFirebase + "?accessToken=" + getOnlineAccessToken();
                            // A non-null result from the post is logged as its error text and ends
                            // the loop with -1. The same rule holds for every updateOrder post
                            // below.
                            String rc2 = Email.postDataFormData(location, jsonReturn.toString());
                            if (rc2 != null) {
                                DishManager.eventInfo(TAG, "Failed to save msg: " + rc2);
                                return -1;
                            }
                        }

                    } else if (cmd.compareTo("bill") == 0) {
                        // The bill request carries the table number in tag and a comma-separated
                        // list of order numbers in order.
                        json.remove("success_url");
                        json.remove("error_url");

                        json.optString("key", null);
                        String tag = json.optString("tag", null);
                        String orderNo = json.optString("order", null);

                        JSONObject jsonReturn = new JSONObject();
                        try {
                            // Both values are required. Without them the reply still has status
                            // "1", but with success false and a missing-parameter message.
                            if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(orderNo)) {

                                // An empty or null pending list still counts as a success and
                                // replies with a no-order message.
                                List<Order> orderList = manager.getPendingOrder(tag);
                                if (orderList == null || orderList.size() == 0) {
                                    jsonReturn.put("status", "1");
                                    jsonReturn.put("success", true);
                                    jsonReturn.put("lastMessage", "No order has been found for Table/Tag " + tag + ".");
                                } else {
                                    // Set once any qualifying order's table note starts with one
                                    // of the requested order numbers; after that the note check is
                                    // skipped for the remaining orders.
                                    boolean addToBillPrint = false;
                                    //There are three conditions must be met.
                                    // - First the Table No must be the same
                                    // - Second. one of the Order No must be in the Table Notes
                                    // - Third. Merge all together
                                    StringBuilder sb = new StringBuilder();
                                    Order orderPrimary = null;
                                    // Skips null orders, orders with no details and orders whose
                                    // table number is not exactly the tag. The first order that
                                    // remains becomes the primary, and the details of each later
                                    // one are added into it. For example, three pending orders for
                                    // table 5 with 2, 0 and 3 details give a primary holding 5
                                    // details.
                                    for (Order order : orderList) {
                                        if (order == null) {
                                            continue;
                                        }

                                        if (order.getAll(false).size() == 0) {
                                            continue;
                                        }

                                        if (order.getTable().getTableNo().compareTo(tag) != 0) {
                                            continue;
                                        }

                                        if (addToBillPrint == false) {
                                            String notes = order.getTable().getTableNote();
                                            if (!TextUtils.isEmpty(notes)) {
                                                // Splits on commas and trims each part. For example,
                                                // "12, 15" checks "12" and then "15", and a note "15
                                                // window" matches on "15". The match is by prefix,
                                                // so "1" would also match that note.
                                                for (String no : orderNo.split(",")) {
                                                    no = no.trim();
                                                    if (notes.startsWith(no)) {
                                                        //Matched
                                                        addToBillPrint = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        if (orderPrimary != null) {
                                            //Merge which is One Table - Multiple Calculation
                                            for (OrderDetail detail : order.getAll(false)) {
                                                orderPrimary.addDetail(detail, false, false);
                                            }
                                        } else {
                                            orderPrimary = order;
                                        }
                                    }

                                    // The bill is rendered only when at least one order survived
                                    // the filters and a note matched. Otherwise the reply says the
                                    // orders were not confirmed or have expired, still with
                                    // success true.
                                    if (orderPrimary != null && addToBillPrint == true) {
                                        //Reset the payment before printing the bill
                                        orderPrimary.resetPayment();
                                        sb.append(PrintJob.getReceiptHTML(manager, orderPrimary, false, false));
                                        jsonReturn.put("status", "1");
                                        jsonReturn.put("success", true);
                                        jsonReturn.put("lastMessage", sb.toString());
                                    } else {
                                        jsonReturn.put("status", "1");
                                        jsonReturn.put("success", true);
                                        jsonReturn.put("lastMessage", "Table/Tag " + tag + "\n" +
                                                "<br>The order list (" + orderNo + ") has not been confirmed or has expired.");
                                    }
                                }
                            } else {
                                jsonReturn.put("status", "1");
                                jsonReturn.put("success", false);
                                jsonReturn.put("lastMessage", "Request for Bill has failed - Missing Parameter");
                            }
                        } catch (Exception ex) {
                            // An exception inside the bill logic becomes a success-false reply
                            // carrying the exception class and message. The reply is still posted
                            // below.
                            jsonReturn.put("status", "1");
                            jsonReturn.put("success", false);
                            jsonReturn.put("lastMessage", "Encountered " + ex.getClass().getSimpleName()
                                    + ": " + ex.getMessage());
                        }
                        /**
                         * <URL>/updateOrder/<DEVICE>/<ID>?accessToken=<>
                         */
                        String location = url + "updateOrder/" + PrefManager.getDevice() + "/" + keyFirebase + "?accessToken=" + getOnlineAccessToken();
                        String rc2 = Email.postDataFormData(location, jsonReturn.toString());
                        if (rc2 != null) {
                            DishManager.eventInfo(TAG, "Failed to save msg: " + rc2);
                            return -1;
                        }
                    } else if (cmd.compareTo("verifyorder") == 0) {
                        //Returning the Order Details which match the given item codes
                        /*
                        Input:
                        {"cmd":"verifyorder","device":"<DEVICE>","tag":"5","orderNo":"12","order":"78 1,80 1"},
                         */
                        json.remove("success_url");
                        json.remove("error_url");

                        String key = json.optString("key", null);
                        String tag = json.optString("tag", null);
                        // orderNo and order are read with getString, so if either is missing the
                        // exception escapes this branch before a reply is built. The outer catch
                        // then logs it, and nothing is posted for this key.
                        String orderNo = json.getString("orderNo");
                        String foodList = json.getString("order");

                        JSONObject jsonReturn = new JSONObject();
                        try {
                            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(tag) && !TextUtils.isEmpty(orderNo)) {
                                // A non-numeric order number throws NumberFormatException, and the
                                // inner catch turns it into a success-false reply.
                                long orderKey = Long.parseLong(orderNo);
                                Order order = manager.getOrderDataSource().getOrder(orderKey);
                                if (order == null) {
                                    jsonReturn.put("status", "1");
                                    jsonReturn.put("success", false);
                                    jsonReturn.put("lastMessage", "No order has been found for Order No " + orderNo + ".");
                                } else {
                                    // The order field lists entries separated by commas, each
                                    // holding an item code and a quantity separated by a space, as
                                    // in "78 1,80 1". Only the code (the first token) is compared.
                                    String[] menu = foodList.split(",");
                                    Order orderClone = new Order();
                                    // Details without an online code are skipped. The inner break
                                    // adds each detail at most once, so a detail with code "80" is
                                    // copied once even if "80" is listed twice.
                                    for (OrderDetail detail : order.getAll(false)) {
                                        String code = detail.getItemOnlineCode();
                                        if (TextUtils.isEmpty(code)) {
                                            continue;
                                        }

                                        for (String item : menu) {
                                            String[] menus = item.split(" ");
                                            if (menus[0].compareTo(code) == 0) {
                                                //Matched
                                                orderClone.addDetail(detail, true, false);
                                                break;
                                            }
                                        }
                                    }
                                    orderClone.resetCache();
                                    orderClone.getTable();
                                    // Renders only the matched details of the clone. An order that
                                    // matches nothing still gives a success reply with the HTML
                                    // for an empty list.
                                    String msg = PrintJob.getOrderHTML(manager, orderClone.getAll(true), true);

                                    jsonReturn.put("status", "1");
                                    jsonReturn.put("success", true);
                                    jsonReturn.put("lastMessage", "" + msg);
                                }
                            } else {
                                jsonReturn.put("status", "1");
                                jsonReturn.put("success", false);
                                jsonReturn.put("lastMessage", "Verify Order has failed - Missing Parameter");
                            }
                        } catch (Exception ex) {
                            jsonReturn.put("status", "1");
                            jsonReturn.put("success", false);
                            jsonReturn.put("lastMessage", "Encountered " + ex.getClass().getSimpleName()
                                    + ": " + ex.getMessage());
                        }
                        /**
                         * <URL>/updateOrder/<DEVICE>/<ID>?accessToken=<>
                         */
                        String location = url + "updateOrder/" + PrefManager.getDevice() + "/" + keyFirebase + "?accessToken=" + getOnlineAccessToken();
                        String rc2 = Email.postDataFormData(location, jsonReturn.toString());
                        if (rc2 != null) {
                            DishManager.eventInfo(TAG, "Failed to save msg: " + rc2);
                            return -1;
                        }
                    } else if (cmd.compareTo("transferorder") == 0) {

                        json.remove("success_url");
                        json.remove("error_url");

                        String key = json.optString("key", null);
                        String tag = json.optString("tag", null);
                        // Both orderNo and order are read with getString, so if either is missing
                        // the branch throws before replying, as in verifyorder.
                        String orderNo = json.getString("orderNo");
                        json.getString("order");

                        JSONObject jsonReturn = new JSONObject();
                        try {
                            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(tag) && !TextUtils.isEmpty(orderNo)) {
                                long orderKey = Long.parseLong(orderNo);
                                Order orderDo = manager.getOrderDataSource().getOrder(orderKey);
                                if (orderDo == null) {
                                    jsonReturn.put("status", "1");
                                    jsonReturn.put("success", false);
                                    jsonReturn.put("lastMessage", "No order has been found for Order No " + orderNo + ".");
                                } else {
                                    // The copy is taken before the table is changed, so tableInfo
                                    // keeps the old table number and note for the from-table
                                    // record set after the save.
                                    TableInfo oldTable = orderDo.getTable();
                                    TableInfo tableInfo = new TableInfo();
                                    tableInfo.set(oldTable);
                                    String oldTableNo = oldTable.getTableNo();

                                    // Moving to the table the order is already on is refused with
                                    // success false.
                                    if (!TextUtils.isEmpty(oldTableNo) && tag.compareTo(oldTableNo) == 0) {
                                        //This is in the same table detected
                                        jsonReturn.put("status", "1");
                                        jsonReturn.put("success", false);
                                        jsonReturn.put("lastMessage", "Same Table No " + oldTableNo);
                                    } else {
                                        StringBuilder sb = new StringBuilder();
                                        // Changes the order's own table object in place to the new
                                        // tag and keeps its note, so saveOrder persists the move.
                                        oldTable.setTable(tag, oldTable.getTableNote());

                                        // Only a successful save goes on to the transfer HTML, the
                                        // from-table record and the kitchen print; a failed save
                                        // replies with success false.
                                        boolean rtn = manager.saveOrder(orderDo, true);
                                        if (rtn) {
                                            sb.append("<h1>Transfer Table from " + oldTableNo + " to " + tag + "</h1>");
                                            sb.append(PrintJob.getOrderHTML(manager, orderDo.getAll(true)));
                                            jsonReturn.put("success", true);
                                            //======= Remember to Clone the oldtable as tableInfo
                                            orderDo.getFromTable().set(tableInfo);

                                            //Auto Print
                                            List<OrderDetail> allDetail = getAutoPrintTransferOrder(getApplicationContext(), orderDo);
                                            if (allDetail != null) {
                                                // Printing runs only when a network printer is
                                                // attached. A non-empty error is thrown as
                                                // ErrorException(-600). The catch below then
                                                // overwrites the success reply with success false
                                                // and the error text, even though the order is
                                                // already saved.
                                                AsyncTaskPrinter2 printKitchen = new AsyncTaskPrinter2(null
                                                        , getApplicationContext(), null, true, allDetail, 1, orderDo);
                                                if (printKitchen.hasNetworkPrinterAttached()) {
                                                    String err = printKitchen.printNow();
                                                    if (!TextUtils.isEmpty(err)) {
                                                        //Show the reason
                                                        throw new ErrorException(-600, err);
                                                    }
                                                }
                                            }
                                        } else {
                                            sb.append("Failed to save the order " + orderNo);
                                            jsonReturn.put("success", false);
                                        }

                                        jsonReturn.put("status", "1");
                                        jsonReturn.put("lastMessage", sb.toString());
                                    }
                                }
                            } else {
                                jsonReturn.put("status", "1");
                                jsonReturn.put("success", false);
                                jsonReturn.put("lastMessage", "Transfer Order has failed - Missing Parameter");
                            }
                        } catch (Exception ex) {
                            jsonReturn.put("status", "1");
                            jsonReturn.put("success", false);
                            jsonReturn.put("lastMessage", "Encountered " + ex.getClass().getSimpleName()
                                    + ": " + ex.getMessage());
                        }
                        /**
                         * <URL>/updateOrder/<DEVICE>/<ID>?accessToken=<>
                         */
                        String location = url + "updateOrder/" + PrefManager.getDevice() + "/" + keyFirebase + "?accessToken=" + getOnlineAccessToken();
                        String rc2 = Email.postDataFormData(location, jsonReturn.toString());
                        if (rc2 != null) {
                            DishManager.eventInfo(TAG, "Failed to save msg: " + rc2);
                            return -1;
                        }
                    } else {

                        //Direct Process Message Checking
                        JSONMap msg = new JSONMap(json);
                        String debugTemp = msg.get("debug");
                        boolean isDebug = true;
                        if (!TextUtils.isEmpty(debugTemp)) {
                            if (debugTemp.compareTo("0") == 0) {
                                isDebug = false;
                            }
                        }

                        cmd = msg.get("cmd");
                        String device = msg.get("device");

                        //Return 0 : Busy (repeat the request)
                        //Return 1 : OK
                        //Return -1: Failed
                        int rtn = processData(device, cmd, new JSONMap(json), isDebug, false, calledBy);
                        // Here a busy result ends the loop with -1 rather than 0.
                        if (rtn == 0) {
                            return -1;
                        }

                        boolean fSuccess = (rtn == 1 ? true : false);
                        String urlReturn;
                        // Posts to error_url or success_url depending on the result. A failed post
                        // is only logged, and the loop goes on.
                        if (fSuccess == false) {
                            urlReturn = msg.get("error_url");
                        } else {
                            urlReturn = msg.get("success_url");
                        }
                        if (!TextUtils.isEmpty(urlReturn)) {
                            if (Email.postData(urlReturn) == false) {
                                DishManager.eventInfo(TAG, "Error Post URL " + urlReturn);
                            } else {
                                if (isDebug) {
                                    DishManager.eventInfo(TAG, "Success Post URL " + urlReturn);
                                }
                            }
                        }

                        // A failed command, or any command other than restart, moves straight on
                        // to the next fetch.
                        if (fSuccess == false) {
                            //Continue with the next message
                            continue;
                        }
                        if (cmd.compareTo("restart") != 0) {
                            //Continue processing
                            continue;
                        }

                        /**
                         *
                         * <URL>/getMessage/<DEVICE>?accessToken=<>
                         */
                        if (keyFirebase == null) {
                            // For restart, one more getMessage request is sent with the current
                            // key before the process is recreated. This is the only fetch whose
                            // response is ignored.
                            urlNew = url + "getMessage/" + PrefManager.getDevice() +
                                    "?accessToken=" + getOnlineAccessToken();
                        } else {
                            urlNew = url + "getMessage/" + PrefManager.getDevice() + "/" +
                                    keyFirebase + "?accessToken=" + getOnlineAccessToken();
                        }

                        Email.getData(urlNew);

                        //At last
                        try {
                            // recreate ends the process through Runtime.exit, so the code after it
                            // runs only if it throws. The finally clears the key, the outer catch
                            // logs the error, and the null key then breaks the loop.
                            recreate(getApplicationContext());
                        } finally {
                            keyFirebase = null;
                        }
                    }

                } catch (Exception ex) {
                    DishManager.eventError(TAG, "While process " + keyFirebase + ":" + jsonOutput
                            + " has encountered " + ex.getClass().getSimpleName() + ":" + ex.getMessage());
                }

                if (keyFirebase == null) {
                    break;
                }
            }

            //PROCESS EVERYTHING SUCCESSFUL
            lastErrorMessage = null;
            return 1;
        } finally {
            // Runs on every return or exception after the flag was claimed, so one failure cannot
            // leave later calls busy for good.
            processMessageBusy.set(false);
            if (PrefManager.isDebug()) {
                DishManager.eventInfo(TAG,
                        "Total Time taken for processMessage in sec :"+ (System.currentTimeMillis() - t1)/1000);
            }
        }
    }

    /**
     * Builds the kitchen print list for a table transfer. It returns null when the transfer-print
     * preference is off or no from-table exists. It returns an empty list when either table number
     * is empty or both are equal. Otherwise it returns one clone per printable detail, carrying
     * the detail's id, the from and to table numbers, the pax count and the receipt number. For
     * example, an order moved from table 3 to 5 with four details, one of them a dirty
     * cancellation, gives three entries labelled 3 to 5.
     */
    private static List<OrderDetail> getAutoPrintTransferOrder(Context context, Order order) {
        List<OrderDetail> allDetail = null;
        if (PrefManager.getPrintTransferOrder(context) && order.getFromTable() != null
                && order.getFromTable() != null) {

            String newTable = order.getTable().getTableNo();
            String oldTable = order.getFromTable().getTableNo();
            allDetail = new ArrayList<>();
            if (!TextUtils.isEmpty(newTable)
                    && !TextUtils.isEmpty(oldTable)
                    && !newTable.equals(oldTable)) {

                for (OrderDetail d : order.getAll(false)) {
                    // Skips details that were changed and are now cancelled or have zero quantity,
                    // and details whose global id is zero or less.
                    if ((d.isDirty() && (d.getStatus() == OrderDetail.STATUS.CANCEL || d.getQuantity() == 0))
                            || d.getGlobalId() <= 0) {
                        continue;
                    }

                    // The clone's id is set back from the source so each printed entry keeps the
                    // stored detail's id.
                    OrderDetail detail = d.clone();
                    detail.setId(d.getId());
                    detail.setFromTableNo(order.getFromTable().getTableNo());
                    detail.setTableNo(order.getTable().getTableNo());
                    detail.setPax(order.getNoPax());
                    detail.setReceiptNo(order.getReceiptNo());
                    allDetail.add(detail);
                }
            }
        }
        return allDetail;
    }


    /**
     * Dispatches one command by exact, case-sensitive name. rc starts false, so every "rc ? 1 :
     * -1" that runs before a branch sets it gives -1. Branches that finish without returning fall
     * through to the final 1: refresh_plan, ping, reset_gto, update_parameter, ftp, apk, restart,
     * log, logout in debug, message with a 1 result, backup and call. An unknown command gives -1.
     */
    int processData(String device, String cmd, JSONMap msg, boolean isDebug, boolean fromFCM, String calledBy) {

        //Process JSON Keys
        // All parameters are defined as JSONMap msg
        //Return 0 : Busy (repeat the request)
        //Return 1 : OK
        //Return -1: Failed

        boolean rc = false;
        if (cmd.compareTo("add") == 0) {
            SMSManager mgr = SMSManager.getInstance();
            if (mgr != null) {
                // Passes the whole map to SMSManager; a missing instance counts as failure.
                rc = mgr.firebaseMessaging(msg);
            } else {
                rc = false;
            }
            return rc ? 1 : -1;
        } else if (cmd.compareTo("cancel") == 0 || cmd.compareTo("check") == 0) {
            //Not handled
            return -1;
        } else if (cmd.compareTo("refresh_plan") == 0) {
            // refresh_plan succeeds whenever the plan refresh does not throw; a missing cloud or
            // plan manager gives -1.
            if (DishManager.getInstance() == null) {
                return -1;
            }
            CloudManager cloud = DishManager.getInstance().getCloudManager();
            if (cloud == null || cloud.getPlanManager() == null) {
                return rc ? 1 : -1;
            }

            try {
                cloud.getPlanManager().refreshWithCloud();
            } catch (Exception ex) {
                return rc ? 1 : -1;
            }
        } else if (cmd.compareTo("sync_public_menu") == 0) {
            //Sync Public Menu
            DishManager mgr = DishManager.getInstance();
            if (mgr != null && mgr.getCloudManager() != null) {
                // The task is run through execute and its returned string is used only in the
                // failure log. Success is judged by the task holding a non-empty URL, and only
                // then is onSuccess called.
                AsyncTaskPublishQRMenu task = new AsyncTaskPublishQRMenu(mgr.getContext(),false, false, null);
                String result = task.execute(mgr);

                if (TextUtils.isEmpty(task.getUrl()) == false) {
                    //===============================
                    //========= OK SUCCESS ==========
                    //===============================
                    task.onSuccess();
                    rc = true;
                } else {
                    DishManager.eventError(TAG, cmd + " has failed to public menu synced: " + result);
                }
            }
            return rc ? 1 : -1;
        } else if (cmd.compareTo("sync") == 0) {
            DishManager mgr = DishManager.getInstance();
            if (mgr != null && mgr.getCloudManager() != null) {
                // The menu upload takes its lock flag from the current menu-lock preference;
                // sync_lock always passes true and sync_unlock false.
                rc = new MenuCloud(mgr.getCloudManager())
                        .upload(mgr.getContext(), PrefManager.isMenuLock(mgr.getContext()),null);
            }
            return rc ? 1 : -1;
        } else if (cmd.compareTo("sync_lock") == 0) {
            DishManager mgr = DishManager.getInstance();
            if (mgr != null && mgr.getCloudManager() != null) {
                rc = new MenuCloud(mgr.getCloudManager())
                        .upload(mgr.getContext(), true,null);
            }
            return rc ? 1 : -1;
        } else if (cmd.compareTo("sync_fulllock") == 0) {
            DishManager mgr = DishManager.getInstance();
            if (mgr != null && mgr.getCloudManager() != null) {
                //Override Full Sync Preference
                MyPlan.overrideFullCloudMenuSync = true;
                rc = new MenuCloud(mgr.getCloudManager())
                        .upload(mgr.getContext(), true,null);
                MyPlan.overrideFullCloudMenuSync = false;
            }
            return rc ? 1 : -1;
        } else if (cmd.compareTo("sync_unlock") == 0) {
            DishManager mgr = DishManager.getInstance();
            if (mgr != null && mgr.getCloudManager() != null) {
                //Override Full Sync Preference
                MyPlan.overrideFullCloudMenuSync = true;
                rc = new MenuCloud(mgr.getCloudManager())
                        .upload(mgr.getContext(), false,null);
                MyPlan.overrideFullCloudMenuSync = false;
            }
            return rc ? 1 : -1;
        } else if (cmd.compareTo("upload_device") == 0) {
            DishManager mgr = DishManager.getInstance();
            if (mgr != null && mgr.getCloudManager() != null) {
                //Upload current MyDevice
                MyDevice.updateMyDeviceToCloud(mgr.getCloudManager(), true, false);
                rc = true;
            }
            return rc ? 1 : -1;
        } else if (cmd.compareTo("delete_transaction") == 0) {
            // Only a message addressed to this exact device may delete all orders; any other
            // device value gives -1.
            if (TextUtils.isEmpty(device) || device.compareTo(PrefManager.getDevice()) != 0) {
                //DEVICE NOT MATCH - IRRELEVANT
                return -1;
            }
            DishManager mgr = DishManager.getInstance();
            if (mgr != null) {
                rc = mgr.deleteAllOrder();
            }
            // MSG - Processed Message
            return rc ? 1 : -1;
        } else if (cmd.compareTo("ping") == 0) {
            //MSG - Processed Message
        } else if (cmd.compareTo("reset_gto") == 0) {
            if (DishManager.getInstance() == null) {
                return -1;
            }
            CloudManager cloud = DishManager.getInstance().getCloudManager();
            if (cloud == null || cloud.getPlanManager() == null) {
                return rc ? 1 : -1;
            }
            //Reset GTO Adhoc
            cloud.getPlanManager().resetGTO();
            if (isDebug) {
                DishManager.eventInfo(TAG, "Reset the GTO.");
            }
        } else if (cmd.compareTo("update_parameter") == 0) {
            // A wrong or empty device gives -1 without touching preferences.
            if (TextUtils.isEmpty(device) || device.compareTo(PrefManager.getDevice()) != 0) {
                //DEVICE NOT MATCH - IRRELEVANT
                return rc ? 1 : -1;
            }
            if (DishManager.getInstance() == null) {
                return -1;
            }
            // msg must be a JSON object whose keys are preference names. Only Boolean, String and
            // Integer values are written, so {"a":true,"b":"x","c":3,"d":1.5} stores three keys
            // and skips d. commit writes them synchronously before the method returns.
            String message = msg.get("msg");
            try {
                SharedPreferences.Editor editor = PrefManager.getDefaultSharedPreferences(DishManager.getInstance().getContext()).edit();
                JSONObject json = new JSONObject(message);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = json.get(key);
                    if (value instanceof Boolean) {
                        editor.putBoolean(key, (Boolean) value);
                    } else if (value instanceof String) {
                        editor.putString(key, (String) value);
                    } else if (value instanceof Integer) {
                        editor.putInt(key, (Integer) value);
                    }
                }
                editor.commit();
            } catch (Exception e) {
                if (isDebug) {
                    DishManager.eventError(TAG, cmd + " encountered " + e.getClass().toString() + ":" + e.getMessage());
                }
                return rc ? 1 : -1;
            }
        } else if (cmd.compareTo("ftp") == 0) {
            //Get Common Message
            String message = msg.get("msg");
            // The ftp message is passed on as is; ftpBackupFile splits it into its parts.
            if (ftpBackupFile(isDebug, message)) {
            } else {
                //Send Notification
                if (isDebug) {
                    DishManager.eventError(TAG, "FTP Backup file has failed.");
                }
                return rc ? 1 : -1;
            }
        } else if (cmd.compareTo("apk") == 0) {
            //Get Common Message
            String message = msg.get("msg");
            if (updateApk(isDebug, getApplicationContext(), message)) {
            } else {
                //Send Notification
                if (isDebug) {
                    DishManager.eventError(TAG, "Request to update apk has failed.");
                }
                return rc ? 1 : -1;
            }
        } else if (cmd.compareTo("restart") == 0) {
            //Pending for restart
        } else if (cmd.compareTo("log") == 0) {
            //Get Common Message
            String email = msg.get("msg");
            // For the log command, msg holds the e-mail address that sendLog receives.
            if (sendLog(isDebug, email)) {
            } else {
                //Send Notification
                if (isDebug) {
                    DishManager.eventError(TAG, "Send Log has failed.");
                }
                return rc ? 1 : -1;
            }
        } else if (cmd.compareTo("logout") == 0) {
            if (DishManager.getInstance() == null) {
                return -1;
            }
            CloudManager cloud = DishManager.getInstance().getCloudManager();
            // Logging out needs an active login and a device match. Outside debug the logout still
            // happens but the result is -1.
            if (cloud != null && cloud.isLogin() == true) {
                if (TextUtils.isEmpty(device) || device.compareTo(PrefManager.getDevice()) != 0) {
                    //DEVICE NOT MATCH - IRRELEVANT
                    return rc ? 1 : -1;
                }
                cloud.logout();
                if (isDebug) {
                    DishManager.eventError(TAG, "Has been logout.");
                } else {
                    //Reported as not handled when not in debug mode
                    return -1;
                }
            } else {
                return -1;
            }

        } else if (cmd.compareTo("online") == 0) {
            if (TextUtils.isEmpty(device) || device.compareTo(PrefManager.getDevice()) != 0) {
                //DEVICE NOT MATCH - IRRELEVANT
                return rc ? 1 : -1;
            }

            //Get Common Message
            String message = msg.get("msg");
            // The lower-cased text is routed by prefix, and the handler's own result decides
            // between 1 and -1.
            message = message.toLowerCase();
            boolean handled = false;
            if (message.startsWith("botty")) {
                handled = processBotty(message, msg);
            } else if (message.startsWith("welnetia")) {
                handled = processWelneTia(message, msg);
            }
            // MSG - Processed FOR THIS MESSAGE
            return handled ? 1 : -1;
        } else if (cmd.compareTo("message") == 0) {
            if (TextUtils.isEmpty(device) || device.compareTo(PrefManager.getDevice()) != 0) {
                //DEVICE NOT MATCH - IRRELEVANT
                return rc ? 1 : -1;
            }

            //Get Common Message
            String message = msg.get("msg");
            //Return 0 : Busy (repeat the request)
            //Return 1 : OK
            //Return -1: Failed
            int result = processMessage(message, calledBy);
            if (fromFCM == false) {
                if (result == 0) {
                    return 0;
                }
            }
            if (result == 1) {
                //Let's exit gracefully
            } else {
                return rc ? 1 : -1;
            }
        } else if (cmd.compareTo("backup") == 0) {
            if (DishManager.getInstance() == null) {
                return -1;
            }
            CloudManager cloud = DishManager.getInstance().getCloudManager();
            if (cloud == null) {
                return rc ? 1 : -1;
            }
            // A running backup gives 0 so the caller can retry; any result type other than MSG
            // counts as failure.
            if (cloud.backupIsBusy()) {
                return 0;
            }
            ResultSetup result = cloud.backupExecute(null);
            if (result.type == ResultSetup.Type.MSG) {
                if (isDebug) {
                    DishManager.eventInfo(TAG, "Backup - OK");
                }
            } else {
                if (isDebug) {
                    DishManager.eventInfo(TAG, "Backup has failed: " + result.msg);
                }
                return rc ? 1 : -1;
            }
        } else if (cmd.compareTo("call") == 0) {
            //Get Common Message
            String message = msg.get("msg");
            // processCall returns false only when the message cannot be parsed or an exception
            // escapes; a call that produces no notification still succeeds.
            if (processCall(isDebug, message)) {
            } else {
                //Send Notification
                if (isDebug) {
                    DishManager.eventError(TAG, "Call for Action has failed.");
                }
                return rc ? 1 : -1;
            }
        } else {
            rc = false;
            return -1;
        }
        return 1;
    }

    /**
     * Push entry point: reads debug, cmd and device from the map and runs the dispatcher with
     * fromFCM true and calledBy "Firebase". The return is true only when the dispatcher gave 1; a
     * map without cmd gives false and posts nothing.
     */
    boolean processData(Map<String, String> msg) {
        //Process JSON Keys
        // All parameters are defined as JSONMap msg

        boolean rc = false;
        if (msg != null) {
            String debugTemp = msg.get("debug");
            boolean isDebug = true;
            if (!TextUtils.isEmpty(debugTemp)) {
                if (debugTemp.compareTo("0") == 0) {
                    isDebug = false;
                }
            }

            String cmd = msg.get("cmd");
            String channel = msg.get("channel");
            String device = msg.get("device");
            // The debug flag defaults to true here too, so the whole map is logged unless debug is
            // "0".
            if (isDebug) {
                DishManager.eventInfo(TAG, msg.toString());
            }

            if (!TextUtils.isEmpty(cmd)) {
                //Return 0 : Busy (repeat the request)
                //Return 1 : OK
                //Return -1: Failed
                int result = processData(device, cmd, new JSONMap(msg), isDebug, true, "Firebase");
                boolean fSuccess = (result == 1 ? true : false);
                rc = fSuccess;
                // The choice of reply URL is fixed from the command result before postData reuses
                // fSuccess, so a failed reply post does not change the returned value.
                String urlReturn = msg.get("success_url");
                if (fSuccess == false) {
                    urlReturn = msg.get("error_url");
                }
                if (!TextUtils.isEmpty(urlReturn)) {
                    fSuccess = Email.postData(urlReturn);
                    if (fSuccess == false) {
                        DishManager.eventInfo(TAG, "Error Post URL " + urlReturn);
                    } else {
                        if (isDebug) {
                            DishManager.eventInfo(TAG, "Success Post URL " + urlReturn);
                        }
                    }
                }
            }
        }

        return rc;
    }


    /**
     * Tears down the manager, waits one second, starts the Cafe activity in a fresh task and ends
     * the process. NEW_TASK is required for starting an activity from a non-activity context, and
     * CLEAR_TASK drops any existing task for it. Runtime.exit does not return, so callers never
     * get control back.
     */
    public void recreate(Context context) {
        DishManager mgr = DishManager.getInstance();
        if (mgr != null) {
            mgr.destroy(context);

            try {
                Thread.sleep(1000);
            } catch (Exception ex) {

            }
        }

        Intent i = new Intent(context, Cafe.class);
        int intentFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        i.addFlags(intentFlags);
        context.startActivity(i);
        Runtime.getRuntime().exit(0);
    }

    /**
     * Notifies the connection handler if one exists, but the result comes only from Email.sendLog.
     * The singleton must exist or the first line throws.
     */
    private boolean sendLog(boolean isDebug, String email) {
        AbstractWorker handler = DishManager.getInstance().getConnectionManager().getHandler();

        if (handler != null) {
            handler.sendNotiSendLog(email);
        }
        return Email.sendLog(isDebug, email);
    }

    /**
     * Parses msg as a JSON call request and shows a notification for it, and also prints it when
     * online message printing is on. action and type are required, and a missing one makes the
     * parse throw, giving false. Other fields use optString and are empty strings when absent.
     */
    private boolean processCall(boolean isDebug, String message) {
        DishManager mgr = DishManager.getInstance();
        try {
            JSONObject json = new JSONObject(message);

            final String ACTION = "action";
            final String TYPE = "type";
            final String HOST = "ip";
            final String MESSAGE = "msg";
            final String TABLE_TAG = "tag";
            final String TABLE_NO = "table";
            final String TABLE_NOTE = "tableNote";
            final String NAME = "name";
            final String USER = "user";

            String action = json.getString(ACTION);
            String tag = json.optString(TABLE_TAG);
            String type = json.getString(TYPE);
            String host = json.optString(HOST);

            String table = json.optString(TABLE_NO);
            String note = json.optString(TABLE_NOTE);
            String name = json.optString(NAME);
            String user = json.optString(USER);

            String alert = json.optString(MESSAGE);

            // Builds the table label used in default texts and #TAG# replacement. The table number
            // is used if present, else the tag, followed by the note, name and user. For example,
            // empty table, tag "7", note "VIP" and user "u1" give "7, VIP, u1". The name is joined
            // with two spaces.
            String temp = table;
            if (TextUtils.isEmpty(temp)) {
                temp = tag;
            }
            if (!TextUtils.isEmpty(note)) {
                temp += ", " + note;
            }

            if (!TextUtils.isEmpty(name)) {
                temp += ",  " + name;
            }
            if (!TextUtils.isEmpty(user)) {
                temp += ", " + user;
            }

            int NOTI_ID = 0;
            String title = null;
            String subtitle = null;
            String msg = null;
            // A non-empty msg field replaces the default text; in the chef, cashier and waiter
            // branches #TAG# in it becomes the table label.
            if (!TextUtils.isEmpty(alert)) {
                msg = alert;
            }

            if (action.compareTo("chef") == 0) {
                NOTI_ID = AbstractNotiManager.NOTI_CHEF;
                title = "Chef -> Tbl" + tag;
                subtitle = "[" + tag + "] call Chef";
                if (TextUtils.isEmpty(msg)) {
                    msg = "Tbl " + temp + " (" + type + ") call for Chef";
                } else {
                    msg = msg.replace("#TAG#", temp);
                }
            } else if (action.compareTo("cashier") == 0) {
                NOTI_ID = AbstractNotiManager.NOTI_BILL;
                title = "BILL -> Tbl " + tag;
                subtitle = "[" + tag + "] call Bill";
                if (TextUtils.isEmpty(msg)) {
                    //Default MSG
                    msg = "Tbl " + temp + " (" + type + ") call for Bill";
                } else {
                    msg = msg.replace("#TAG#", temp);
                }
            } else if (action.compareTo("grabfood") == 0) {

                if (PrefManager.isDebug()) {
                    DishManager.eventInfo(TAG, "GrabFood not:" + alert);
                }

                // For the two partner-order actions, -1 stays as the notification id only if the
                // alert cannot be parsed; each handled path sets the partner id.
                NOTI_ID = -1;
                try {
                    JSONObject jsonStatus = new JSONObject(alert);
                    String order = jsonStatus.optString("orderId");
                    String shortOrderNo = null;
                    try {
                        //Get from Data.shortOrderNumber as priority
                        JSONObject jsonData = jsonStatus.getJSONObject("data");
                        if (jsonData != null) {
                            // A non-empty shortOrderNumber under data wins over orderId. A missing
                            // data object is ignored by the empty catch.
                            shortOrderNo = jsonData.optString("shortOrderNumber");
                        }
                    } catch (Exception ex) {
                    }

                    String status = jsonStatus.optString("status");
                    String statusDesc = jsonStatus.optString("status_message");
                    // A status_message equal to "null" in any case is treated as absent before the
                    // status update.
                    if (statusDesc.toLowerCase().compareTo("null") == 0) {
                        statusDesc = null;
                    }

                    if (TextUtils.isEmpty(shortOrderNo) == false) {
                        //Prefer the short order number
                        order = shortOrderNo;
                    }

                    //Get the Order
                    GrabFoodManager grabFoodManager = mgr.getGrabFoodManager();
                    Order obj = grabFoodManager.getOrder(order);
                    if (obj != null) {
                        try {
                            obj = grabFoodManager.updateStatus(obj, status, statusDesc, true);
                            // After the status update, a notification is shown when the partner
                            // preference is 1 or the order is cancelled. Otherwise msg is cleared
                            // and nothing is shown or printed.
                            if (PrefManager.getGrabFoodNotification(getApplicationContext()) == 1
                                    || grabFoodManager.isCancel(obj)) {
                                //Enabled ALL
                                NOTI_ID = AbstractNotiManager.NOTI_GRABFOOD;
                                title = order + ": " + status;
                                subtitle = order + ": " + status;
                                msg = "Received GrabFood update for order " + obj.getReceiptNo() + ". "
                                        + OrderDetail.convertStatusPartnerToString(obj.getStatusPartner(), obj.getStatusPartnerMsg());
                            } else {
                                //Notification disabled
                                msg = null;
                            }
                        } catch (Exception ex) {
                            // A failed status update still notifies, with a fixed error text under
                            // the partner id.
                            NOTI_ID = AbstractNotiManager.NOTI_GRABFOOD;
                            title = order + ": " + status;
                            subtitle = order + ": " + status;
                            msg = "Encountered error when updating GrabFood order.";
                        }

                    } else {
                        NOTI_ID = AbstractNotiManager.NOTI_GRABFOOD;
                        title = order + ": " + status;
                        subtitle = order + ": " + status;
                        msg = "NOT FOUND for the GrabFood order.";
                    }

                } catch (Exception ex) {
                    // A parse failure keeps the id at -1 but sets a title and message, so the
                    // notification is still shown.
                    title = "GradFood " + ex.getClass().getSimpleName();
                    subtitle = "GradFood " + ex.getClass().getSimpleName();
                    msg = ex.getClass().getSimpleName() + ": " + ex.getMessage();
                }

            } else if (action.compareTo("delivery_hero") == 0) {

                if (PrefManager.isDebug()) {
                    DishManager.eventInfo(TAG, "Foodpanda not:" + alert);
                }

                // Same flow as the branch above, with the second partner manager, preference and
                // notification id.
                NOTI_ID = -1;
                try {
                    JSONObject jsonStatus = new JSONObject(alert);
                    String order = jsonStatus.optString("orderId");
                    String shortOrderNo = null;
                    try {
                        //Get from Data.shortOrderNumber as priority
                        JSONObject jsonData = jsonStatus.getJSONObject("data");
                        if (jsonData != null) {
                            shortOrderNo = jsonData.optString("shortOrderNumber");
                        }
                    } catch (Exception ex) {
                    }

                    String status = jsonStatus.optString("status");
                    String statusDesc = jsonStatus.optString("status_message");
                    if (statusDesc.toLowerCase().compareTo("null") == 0) {
                        statusDesc = null;
                    }

                    if (TextUtils.isEmpty(shortOrderNo) == false) {
                        //Prefer the short order number
                        order = shortOrderNo;
                    }

                    //Get the Order
                    FoodPandaManager foodPandaManager = mgr.getFoodPandaManager();
                    Order obj = foodPandaManager.getOrder(order);
                    if (obj != null) {
                        try {
                            obj = foodPandaManager.updateStatus(obj, status, statusDesc, true);
                            if (PrefManager.getFoodPandaNotification(getApplicationContext()) == 1
                                    || foodPandaManager.isCancel(obj)) {
                                //Enabled ALL
                                NOTI_ID = AbstractNotiManager.NOTI_FOODPANDA;
                                title = order + ": " + status;
                                subtitle = order + ": " + status;
                                msg = "Received FoodPanda update for order " + obj.getReceiptNo() + ". "
                                        + OrderDetail.convertStatusPartnerToString(obj.getStatusPartner(), obj.getStatusPartnerMsg());
                            } else {
                                //Notification disabled
                                msg = null;
                            }
                        } catch (Exception ex) {
                            NOTI_ID = AbstractNotiManager.NOTI_FOODPANDA;
                            title = order + ": " + status;
                            subtitle = order + ": " + status;
                            msg = "Encountered error when updating Foodpanda order.";
                        }

                    } else {
                        NOTI_ID = AbstractNotiManager.NOTI_FOODPANDA;
                        title = order + ": " + status;
                        subtitle = order + ": " + status;
                        msg = "NOT FOUND for the FoodPanda order.";
                    }

                } catch (Exception ex) {
                    title = "FoodPanda " + ex.getClass().getSimpleName();
                    subtitle = "FoodPanda " + ex.getClass().getSimpleName();
                    msg = ex.getClass().getSimpleName() + ": " + ex.getMessage();
                }
            } else if (action.compareTo("pandago") == 0) {
                if (PrefManager.isDebug()) {
                    DishManager.eventInfo(TAG, "Pandago not:" + alert);
                }
                // The third partner action needs no order lookup. It builds its text from the
                // partner id, the local order id and the status, and a cancel reason is appended
                // only when the status is exactly "CANCELLED" and the field exists.
                NOTI_ID = -1;
                try {
                    JSONObject jsonStatus = new JSONObject(alert);
                    /* JSON Result Sample: {
                        "pandago_order_id": "121222",
                        "welnetia_order_id": "2",
                        "api_key": "xxxxx",
                        "status": "ARRIVED_DROPOFF"
                    }
                    */
                    String jsonPandaGoId = jsonStatus.optString("pandago_order_id");
                    String jsonWelneTiaId = jsonStatus.optString("welnetia_order_id");
                    String status = jsonStatus.optString("status");
                    NOTI_ID = AbstractNotiManager.NOTI_PANDAGO;
                    String msgPandago = "Received Pandago (" + jsonPandaGoId + ")" + " update for Order (" + jsonWelneTiaId + ")"
                            + " Status " + " has been change to " + status;
                    if (status.equals("CANCELLED")) {
                        if (jsonStatus.has("cancel_reason")) {
                            msgPandago += "\nReason: " + jsonStatus.getString("cancel_reason");
                        }
                    }
                    title = jsonWelneTiaId + ": " + status;
                    subtitle = jsonWelneTiaId + ": " + status;
                    msg = msgPandago;
                } catch (Exception ex) {
                    title = "Pandago " + ex.getClass().getSimpleName();
                    subtitle = "Pandago " + ex.getClass().getSimpleName();
                    msg = ex.getClass().getSimpleName() + ": " + ex.getMessage();
                }
            } else {
                //ALL WAITER
                NOTI_ID = AbstractNotiManager.NOTI_WAITER;
                title = "WAITER -> Tbl " + tag;
                subtitle = "[" + tag + "] call Waiter";
                if (TextUtils.isEmpty(alert)) {
                    msg = "Tbl " + temp + " (" + type + ") call for Service";
                } else {
                    msg = alert.replace("#TAG#", temp);
                }
            }

            // An empty message suppresses both notification calls and the print, and the method
            // still returns true.
            if (TextUtils.isEmpty(msg) == false) {
                mgr.getNoti().showNotificationRemoteRequest(NOTI_ID, title, subtitle, msg);
                mgr.getNoti().autoShowRemoteNotification(NOTI_ID, title, subtitle, msg);
                //============= Auto Print Online Message  ====================
                if (PrefManager.getOnlinePrintMessage(mgr.getContext())) {
                    // The printed slip frames the subtitle, the local time as yy-MM-dd HH:mm:ss
                    // and the message. It goes to the receipt printer only if that printer is a
                    // network printer, and the print result is not checked.
                    String text = "@@@@@@@@@@@@@@@@@@@\n\n";
                    text += subtitle + "\n";
                    text += "==============\n\n";
                    SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
                    text += "Date/Time: " + sdf.format(new Date(System.currentTimeMillis())) + "\n\n";
                    text += "Details:\n" + msg + "\n\n";
                    text += "@@@@@@@@@@@@@@@@@@@";
                    AsyncTaskPrinter2 print = new AsyncTaskPrinter2(null, mgr.getContext(),
                            null, false, text, PrefManager.getReceiptPrinter(mgr.getContext()));
                    if (print.hasNetworkPrinterAttached()) {
                        print.printNow();
                    }
                }
            }
            return true;
        } catch (Exception ex) {
            DishManager.eventError(TAG, "processCall has encountered " +
                    ex.getClass().toString() + ":" + ex.getMessage());
            return false;
        }
    }

    /**
     * message holds parts separated by semicolons; the first three are passed to FileHelper and
     * any further parts are ignored. A non-empty result from the helper counts as success, and
     * fewer than three parts gives false.
     */
    private boolean ftpBackupFile(boolean isDebug, String message) {
        String[] files = message.split(";");
        if (files != null && files.length >= 3) {
            String modified = FileHelper.fptAppDataTimestamp(DishManager.getInstance().getContext(),
                    files[0], files[1], files[2]);
            if (TextUtils.isEmpty(modified) == false) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty message gives false without calling the UI, and any exception from the update is
     * swallowed and also gives false.
     */
    private boolean updateApk(boolean isDebug, Context context, String message) {
        if (TextUtils.isEmpty(message)) {
            return false;
        }
        try {
            if (DishManager.getInstance().getUI().updateApk(isDebug, context, message)) {
                return true;
            }
        } catch (Exception ex) {
            //Ignore
        }
        return false;
    }

    /**
     * Returns a fixed string; every getMessage and updateOrder URL built in processMessage appends
     * it as the accessToken query value without encoding.
     */
    public static String getOnlineAccessToken() {
        return "YOUR_ACCESS_TOKEN";
    }
}

/*
 * Connects the point-of-sale order store to a FoodPanda bridge service over plain URL requests. It
 * asks that service to refresh or report the menu, fires per-order callback URLs, polls order
 * status and maps partner states onto stored orders. Plan settings read through MyPlan supply the
 * host, token and chain vendor ID. Stored orders come from the DishManager held by the instance,
 * and updateStatus writes changes back through it. The date helpers are static and share one UTC
 * parser guarded by the class lock.
 */
package com.welnetia.sdk.cloud;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.ErrorException;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.TerminalPaymentData;
import com.welnetia.sdk.data.UniqueOrder;
import com.welnetia.sdk.setting.PrefManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class FoodPandaManager {
    final static String TAG = "FoodPandaManager";

    public FoodPandaManager(DishManager manager) {
        this.manager = manager;
    }

    /**
     * Supplies the unique-order index, the order data source, the UI hook, the Android context and
     * persistence for getOrder and updateStatus.
     */
    DishManager manager;

    /**
     * Holds no resources to release, so it only reports success.
     */
    public boolean destroy(){
        return true;
    }

    /**
     * Created on first use and reused by every caller, so it may only be touched inside the
     * synchronized parse method, because SimpleDateFormat is not thread-safe.
     */
    static SimpleDateFormat simpleDateFormat;

    /**
     * Expects timestamps with milliseconds and a literal trailing Z, read as UTC and returned as
     * epoch milliseconds. A string without the millisecond part throws ParseException, and a null
     * string fails inside parse.
     */
    public static synchronized long parseFoodPandaDate(String date) throws ParseException {
        if (simpleDateFormat == null) {
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return simpleDateFormat.parse(date).getTime();
    }

    public static String displayDateTime(String foodpandaTime, int format) {
        try {
            long utctime = parseFoodPandaDate(foodpandaTime);
            // Any non-zero format gives an absolute "dd-MMM-yyyy HH:mm" string in the device's
            // default time zone. Zero gives a relative span such as "5 minutes ago", rounded to
            // whole minutes.
            if (format != 0) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
                Date date = new Date();
                date.setTime(utctime);
                return simpleDateFormat.format(date);
            } else {
                long now = System.currentTimeMillis();
                if (!TextUtils.isEmpty(foodpandaTime)) {
                    return DateUtils.getRelativeTimeSpanString(utctime, now, DateUtils.MINUTE_IN_MILLIS).toString();
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "displayDateTime has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        // Reached when parsing fails, so null, empty or malformed input comes back unchanged. It
        // is also reached when the relative branch skips its return.
        return foodpandaTime;
    }

    /**
     * Returns null on success, or a user-facing message when the account is not linked, the reply
     * is empty, or the request or URL building throws.
     */
    public String notifyFoodPanda(Context context){
        String foodpandaHost = MyPlan.getPlanOption1FoodPandaMerchant(context);
        String chainVendorID = MyPlan.getPlanOption1FoodPandaChainVendorId(context);
        if (TextUtils.isEmpty(foodpandaHost) || TextUtils.isEmpty(chainVendorID)) {
            return "Not link to FoodPanda account. Please contact support@company.example for more information.";
        }

        try {
            String url = foodpandaHost + "/menu?token=" + MyPlan.getPlanOption1FoodPandaToken(context)
                    +"&chainVendorId="+ chainVendorID;
            String data = Email.getData(url);
            // Any non-empty body counts as success; its content is not inspected.
            if (!TextUtils.isEmpty(data)) {
                DishManager.eventInfo(TAG, "Notify FoodPanda to update menu");
            } else {
                DishManager.eventError(TAG, "notifyFoodPanda get invalid respond");
                return "Invalid Respond from FoodPanda";
            }
        } catch (Exception e) {
            DishManager.eventError(TAG, "notifyFoodPanda has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
            return "Encountered unexpected error " + e.getClass().getSimpleName() + ": " + e.getMessage();
        }
        return null;
    }

    /**
     * Returns null when the account is unlinked or the reply is empty. On an exception it returns
     * an object holding a single "error" string instead, so callers can tell a failure from an
     * unlinked account.
     */
    public JSONObject foodPandaMenu(Context context){
        String foodpandaHost = MyPlan.getPlanOption1FoodPandaMerchant(context);
        String chainVendorID = MyPlan.getPlanOption1FoodPandaChainVendorId(context);
        if (TextUtils.isEmpty(foodpandaHost) || TextUtils.isEmpty(chainVendorID)) {
            return null;
        }

        try {
            String url = foodpandaHost + "/menu-state?token=" + MyPlan.getPlanOption1FoodPandaToken(context)
                    +"&chainVendorId="+ chainVendorID;
            String data = Email.getData(url);
            if (!TextUtils.isEmpty(data)) {
                JSONObject o = new JSONObject(data);
                return o;
            } else {
                return null;
            }
        } catch (Exception e) {
            try {
                DishManager.eventError(TAG, "foodPandaMenu has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
                JSONObject obj = new JSONObject();
                obj.putOpt("error", "foodPandaMenu has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
                return obj;
            } catch (Exception ex) {
            }
        }
        // Only reached if building the error object itself throws.
        return null;
    }

    /**
     * Scans unique-order entries for the key and keeps only those whose searchTable(id) gives a
     * non-empty value. It returns the first order loaded, or null when nothing matches.
     */
    public Order getOrder(String id){
        List<UniqueOrder> orders = manager.getListUniqueOrder(id);
        Order o = null;
        if (orders != null) {
            for (UniqueOrder order : orders) {
                String orderId = order.searchTable(id);
                if(TextUtils.isEmpty(orderId))
                    continue;
                Order os = manager.getOrderDataSource().getOrder(order.getOrderNo());
                // The first match wins. A later match with a different receipt number is only
                // logged and never replaces it.
                if (o == null)
                    o = os;
                else if (o.getReceiptNo() != os.getReceiptNo()) {
                    DishManager.eventError(TAG, "Multiple orders(" + o.getReceiptNo() + "," + os.getReceiptNo() + ") have been found with the same key:" + id);
                }
            }
        }
        return o;
    }

    /**
     * Walks the order's payment terminals and stops at the first one that gives a non-null result.
     * An empty string from a terminal means the callback succeeded. If every terminal returns
     * null, or there are none, the fallback message is returned, so a non-null result never by
     * itself means failure.
     */
    public String updateOnlineOrder(Order order, int status){
        try {
            List<TerminalPaymentData> paymentData = order.getPaymentTerminal();
            if(paymentData != null)
            {
                for (TerminalPaymentData data : paymentData) {
                    String error = updateOnlineOrder(data, status);
                    if(error != null){
                        return error;
                    }
                }
            }
            return "Not found grabfood Payment Terminal";
        }  catch (Exception e){
            DishManager.eventError(TAG, "getOnlineOrderStatus has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
            return "Encountered " + e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }
    /**
     * Picks the callback by status: 0 accept, 1 error, 2 prepare, 3 pickup. Returns null when the
     * provider is not "foodpanda" or the status has no mapping, which lets the caller try the next
     * terminal.
     */
    public String updateOnlineOrder(TerminalPaymentData data, int status)  throws JSONException {
        try {
            if (data.getProvider().equals("foodpanda")) {
                String callUrl = null;
                if(status == 0) {
                    callUrl = data.getCallbackAccept();
                } else if (status == 1) {
                    callUrl = data.getCallbackError();
                } else if (status == 2) {
                    callUrl = data.getCallbackPrepare();
                } else if (status == 3) {
                    callUrl = data.getCallbackPickup();
                }

                if(callUrl != null){
                    String resp = Email.getData(callUrl);
                    if (!TextUtils.isEmpty(resp)) {
                        // Success is judged only by this exact substring in the reply body; any
                        // other non-empty body is logged and returned as an error.
                        if(resp.contains("Succesfully")) {
                            return "";
                        } else {
                            DishManager.eventError(TAG, "Invalid respond for callback(" + status + ") : " + resp);
                            return  "Invalid Resp: " + resp;
                        }
                    }else {
                        return  "Invalid Resp: empty";
                    }
                }
            }
        }catch (Exception e){
                DishManager.eventError(TAG, "getOnlineOrderStatus has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
                return "Encountered " + e.getClass().getSimpleName() + ": " + e.getMessage();
        }
        return null;
    }

    /**
     * Polls the check-status URL of each "foodpanda" terminal in turn. It returns the first
     * non-empty reply parsed as JSON. A reply that is not valid JSON throws, is logged, and yields
     * null.
     */
    public JSONObject getOnlineOrderStatus(Order order){
        try {
            List<TerminalPaymentData> paymentData = order.getPaymentTerminal();
            if(paymentData != null)
            {
                for (TerminalPaymentData data : paymentData) {
                    if (data.getProvider().compareTo("foodpanda") == 0) {
                        String callUrl = data.getCheckstatus();
                        if (callUrl != null) {
                            String resp = Email.getData(callUrl);
                            if (!TextUtils.isEmpty(resp))
                                return new JSONObject(resp);
                    }
                    }
                }
            }
        }catch (Exception e){
            DishManager.eventError(TAG, "getOnlineOrderStatus has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * Treats the three terminal failure stages as a cancellation. It reads the stage already
     * stored on the order, so updateStatus calls it only after setting the new stage.
     */
    public boolean isCancel(Order o){
        int stage = o.getStatusPartner();
        // customer cancelled, order failed or merchant rejected
        if(stage == OrderDetail.STATUS_PARTNER.CANCELLED ||
                stage == OrderDetail.STATUS_PARTNER.FAILED ||
                stage == OrderDetail.STATUS_PARTNER.REJECTED){
            return true;
        }
        return false;
    }
    /**
     * Both lower-case ack names and upper-case state names are accepted, so "picked_up", "PICK_UP"
     * and "COLLECTED" all map to COLLECTED. WAITING, "N/A" and any unknown text map to UNKNOWN. A
     * null state makes the String switch throw NullPointerException.
     */
    public Order updateStatus(Order order, String state, String reason, boolean sync) throws ErrorException {
        // map the partner's state to the internal partner status code
        int stage;
        switch (state){
            case OrderAck.Accepted:
            case OrderState.ACCEPTED:
                stage = OrderDetail.STATUS_PARTNER.ACCEPTED;
                break;
            case OrderAck.Prepare:
            case OrderState.PREPARE:
                stage = OrderDetail.STATUS_PARTNER.PREPARED;
                break;
            case OrderState.CANCELLED:
                stage = OrderDetail.STATUS_PARTNER.CANCELLED;
                break;
            case OrderState.FAILED:
                stage = OrderDetail.STATUS_PARTNER.FAILED;
                break;
            case OrderState.DRIVER_ALLOCATED:
                stage = OrderDetail.STATUS_PARTNER.DRIVER_ALLOCATED;
                break;
            case OrderState.DRIVER_ARRIVED:
                stage = OrderDetail.STATUS_PARTNER.DRIVER_ARRIVED;
                break;
            case OrderAck.PickedUp:
            case OrderState.PICKUP:
            case OrderState.COLLECTED:
                stage = OrderDetail.STATUS_PARTNER.COLLECTED;
                break;
            case OrderState.DELIVERED:
                stage = OrderDetail.STATUS_PARTNER.DELIVERED;
                break;
            case OrderAck.Rejected:
            case OrderState.REJECTED:
                stage = OrderDetail.STATUS_PARTNER.REJECTED;
                break;
            default:
                stage = OrderDetail.STATUS_PARTNER.UNKNOWN;
                break;
        }
        // Writes and saves only when the stage or the reason differs. Reasons go through compare,
        // so a null and an empty reason count as equal and cause no save.
        if(order.getStatusPartner() != stage || compare(order.getStatusPartnerMsg(),reason) != 0) {
            order.setStatusPartner(stage, reason);
            // A pending action flag is downgraded to a notification. The DELIVERED and cancel
            // branches below then override it, so their order matters.
            if(order.getLabel() == OrderDetail.LABEL.ACTION_REQUIRED)
                order.setLabel(OrderDetail.LABEL.ACTION_NOTIFICATION);
            order.setDirty(true);
            if(stage == OrderDetail.STATUS_PARTNER.DELIVERED){
                order.setLabel(OrderDetail.LABEL.NONE);
            }
            // On cancellation the order and each of its details are marked CANCEL with the same
            // note built from the stored stage and message. Each detail is also flagged for action
            // and marked dirty so the save below includes it.
            if (isCancel(order)) {
                List<OrderDetail> list = order.getAll(false);
                JSONObject jo = PrefManager.getActorInfo(manager.getContext(),"grabfood");
                String cancelNote = OrderDetail.convertStatusPartnerToString(order.getStatusPartner(), order.getStatusPartnerMsg());
                order.setCancelNote(cancelNote);
                order.setStatus(OrderDetail.STATUS.CANCEL);
                for (OrderDetail detail : list) {
                    manager.getUI().setOrderStatus(detail, OrderDetail.STATUS.CANCEL);
                    detail.setLabel(OrderDetail.LABEL.ACTION_REQUIRED);
                    detail.setCancelNote(cancelNote);

                    if (jo != null)
                        detail.logAction("CANCEL", jo);
                    detail.setDirty(true);
                }
                order.setLabel(OrderDetail.LABEL.ACTION_REQUIRED);
            }
            // A failed save throws error -701, but the order already holds the in-memory changes.
            if (!manager.saveOrder(order, sync)) {
                throw new ErrorException(-701, "Failed to save the order");
            }
        }
        return order;
    }

    /**
     * Treats null and empty as the same value and orders it after any non-empty string. For
     * example, ("", "x") gives 1, ("x", null) gives -1 and (null, "") gives 0.
     */
    int compare(String a, String b){
        if(TextUtils.isEmpty(a) && TextUtils.isEmpty(b))
            return 0;
        if(TextUtils.isEmpty(a)  && !TextUtils.isEmpty(b))
            return 1;
        if(!TextUtils.isEmpty(a)  && TextUtils.isEmpty(b))
            return -1;

        return a.compareTo(b);

    }

    /**
     * Lower-case acknowledgement names the partner sends, matched alongside OrderState in
     * updateStatus.
     */
    public interface OrderAck{
        String Accepted = "accepted";
        String PickedUp = "picked_up";
        String Prepare = "prepare";
        String Rejected = "rejected";

    }
    /**
     * Upper-case state names from the partner. WAITING and IGNORE have no case in updateStatus and
     * fall through to UNKNOWN.
     */
    public interface OrderState {
        String ACCEPTED = "ACCEPTED";
        String CANCELLED = "CANCELLED";
        String COLLECTED = "COLLECTED";
        String DELIVERED = "DELIVERED";
        String DRIVER_ALLOCATED = "DRIVER_ALLOCATED";
        String DRIVER_ARRIVED = "DRIVER_ARRIVED";
        String FAILED = "FAILED";
        String IGNORE = "N/A";
        String PICKUP = "PICK_UP";
        String PREPARE = "PREPARE";
        String REJECTED = "REJECTED";
        String WAITING = "WAITING";
    }
}

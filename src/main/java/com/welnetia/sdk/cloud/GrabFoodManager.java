/*
 * Connects the point-of-sale order store to a GrabFood bridge service over URL requests. It syncs
 * and reads the menu, fires accept or error callbacks per order, polls status and maps partner
 * states onto stored orders. Host, token and store ID come from MyPlan settings, and stored orders
 * are read and saved through the held DishManager. A shared static UTC parser handles Grab
 * timestamps under the class lock.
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

public class GrabFoodManager {
    final static String TAG = "GrabFoodManager";

    public GrabFoodManager(DishManager manager) {
        this.manager = manager;
    }

    /**
     * Used by getOrder to find and load orders and by updateStatus for the context, the UI hook
     * and saving.
     */
    DishManager manager;

    /**
     * Releases nothing; it always returns true.
     */
    public boolean destroy(){
        return true;
    }

    /**
     * A single shared instance, reached only through the synchronized parseGrabDate, because
     * SimpleDateFormat is not thread-safe.
     */
    static SimpleDateFormat simpleDateFormat;

    /**
     * Expects second-precision UTC timestamps with a literal Z and no milliseconds, returned as
     * epoch milliseconds. A string with a millisecond part leaves unparsed trailing text, which
     * parse ignores.
     */
    public static synchronized long parseGrabDate(String date) throws ParseException {
        if (simpleDateFormat == null) {
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return simpleDateFormat.parse(date).getTime();
    }

    public static String displayDateTime(String foodpandaTime, int format) {
        try {
            long utctime = parseGrabDate(foodpandaTime);
            // A non-zero format gives "dd-MMM-yyyy HH:mm" in the default time zone. Zero gives a
            // relative span at minute resolution.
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
        // The raw input comes back whenever parsing throws, including for null or empty text.
        return foodpandaTime;
    }

    /**
     * Returns null only when the reply is JSON whose "status" equals "success", ignoring case.
     * Otherwise it returns a message, and a reply that is not a JSON object throws into the catch
     * below.
     */
    public String notifyGrabFood(Context context){
        String grabHost = MyPlan.getPlanOption1GrabfoodMerchant(context);
        String merchantID = MyPlan.getPlanOption1GrabfoodStoreID(context);
        if (TextUtils.isEmpty(grabHost) || TextUtils.isEmpty(merchantID)) {
            return "Not link to GrabFood account. Please contact support@company.example for more information.";
        }

        try {
            String url = grabHost + "/menu-sync?token=" + MyPlan.getPlanOption1GrabfoodToken(context)
                    +"&merchantID="+ merchantID;
            String data = Email.getData(url);
            JSONObject obj = new JSONObject(data);
            String status = obj.optString("status");
            if (!TextUtils.isEmpty(status) && status.compareToIgnoreCase("success") == 0 ) {
                DishManager.eventInfo(TAG, "Notify GrabFood to update menu");
            } else {
                DishManager.eventError(TAG, "notifyGrabFood get invalid respond: "+ status);
                return "Invalid Respond from Grab: " + status;
            }
        } catch (Exception e) {
            DishManager.eventError(TAG, "notifyGrabFood has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
            return "Encountered unexpected error " + e.getClass().getSimpleName() + ": " + e.getMessage();
        }
        return null;
    }

    /**
     * Returns null when unlinked. Any failure, including an unparsable reply, instead yields an
     * object with a single "error" entry.
     */
    public JSONObject grabFoodMenu(Context context){
        String grabHost = MyPlan.getPlanOption1GrabfoodMerchant(context);
        String merchantID = MyPlan.getPlanOption1GrabfoodStoreID(context);
        if (TextUtils.isEmpty(grabHost) || TextUtils.isEmpty(merchantID)) {
            return null;
        }

        try {
            String url = grabHost + "/menu-state?token=" + MyPlan.getPlanOption1GrabfoodToken(context)
                    +"&merchantID="+ merchantID;
            String data = Email.getData(url);
            JSONObject o = new JSONObject(data);
            return o;
        } catch (Exception e) {
            try {
                DishManager.eventError(TAG, "grabFoodMenu has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
                JSONObject obj = new JSONObject();
                obj.putOpt("error", "GrabFoodMenu has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
                return obj;
            } catch (Exception ex) {
            }
        }
        return null;
    }

    /**
     * Returns the first stored order whose unique-order entry matches the key through searchTable.
     * Extra matches with another receipt number are only logged.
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
     * Tries each payment terminal and returns the first non-null result. An empty string means the
     * callback succeeded. When no terminal gives a result, the fallback message is returned. Any
     * exception thrown by the per-terminal call, including JSON parsing, is caught here and turned
     * into a message.
     */
    public String updateOnlineOrder(Order order, boolean status){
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
     * true fires the accept callback and false fires the error callback. Returns null for
     * non-"grabfood" terminals, a missing URL or an empty reply, so the caller moves on.
     */
    public String updateOnlineOrder(TerminalPaymentData data, boolean status)  throws JSONException {
        if(data.getProvider().compareTo("grabfood") == 0) {
            String callUrl = null;
            if(status) {
                callUrl = data.getCallbackAccept();
            }else {
                callUrl = data.getCallbackError();
            }

            if(callUrl != null){
                String resp = Email.getData(callUrl);
                if (!TextUtils.isEmpty(resp)) {
                    JSONObject object = new JSONObject(resp);
                    // Success here is a JSON object with no keys. Any key at all, such as an error
                    // field, is logged and returned as a failure.
                    if (object.names() != null && object.names().length() > 0) {
                        DishManager.eventError(TAG, "Invalid respond for callback(" + status + ") : " + resp);
                        return  "Invalid Resp: " + resp;
                    } else {
                        return "";
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first non-empty check-status reply from a "grabfood" terminal, parsed as JSON.
     * Any exception is logged and null is returned.
     */
    public JSONObject getOnlineOrderStatus(Order order){
        try {
            List<TerminalPaymentData> paymentData = order.getPaymentTerminal();
            if(paymentData != null)
            {
                for (TerminalPaymentData data : paymentData) {
                    if (data.getProvider().compareTo("grabfood") == 0) {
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
     * Cancelled, failed and rejected stages all count as a cancellation. The check reads the stage
     * already stored on the order.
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
     * Maps "Accepted" or "ACCEPTED" to ACCEPTED, and "Rejected" or "REJECTED" to REJECTED.
     * PREPARED, WAITING, UNKNOWN, "N/A" and unlisted text become UNKNOWN. A null state throws
     * NullPointerException from the String switch.
     */
    public Order updateStatus(Order order, String state, String reason, boolean sync) throws ErrorException {
        // map the partner's state to the internal partner status code
        int stage;
        switch (state){
            case OrderAck.Accepted:
            case OrderState.ACCEPTED:
                stage = OrderDetail.STATUS_PARTNER.ACCEPTED;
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
        // Nothing is written or saved unless the stage changes or the reason differs by compare.
        // Null and empty reasons count as the same.
        if(order.getStatusPartner() != stage || compare(order.getStatusPartnerMsg(),reason) != 0) {
            order.setStatusPartner(stage, reason);
            if(order.getLabel() == OrderDetail.LABEL.ACTION_REQUIRED)
                order.setLabel(OrderDetail.LABEL.ACTION_NOTIFICATION);
            order.setDirty(true);
            // DELIVERED clears the label set just above. The cancel branch sets ACTION_REQUIRED
            // last, so it wins over both.
            if(stage == OrderDetail.STATUS_PARTNER.DELIVERED){
                order.setLabel(OrderDetail.LABEL.NONE);
            }
            if (isCancel(order)) {
                List<OrderDetail> list = order.getAll(false);
                // Actor info is read under the "grabfood" key. When it is absent, details are
                // cancelled without a logged action.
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
            // Persists the order, with sync passed through; a failed save throws error -701.
            if (!manager.saveOrder(order, sync)) {
                throw new ErrorException(-701, "Failed to save the order");
            }
        }
        return order;
    }

    /**
     * Null and empty compare as equal and sort after any text. For example, compare("", "a")
     * returns 1, and compare("a", "b") returns "a".compareTo("b").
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
     * Mixed-case acknowledgement names, accepted by updateStatus alongside the upper-case states.
     */
    public interface OrderAck{
        String Accepted = "Accepted";
        String Rejected = "Rejected";

    }
    /**
     * Partner state names. PREPARED, UNKNOWN, WAITING and IGNORE have no case in updateStatus and
     * map to UNKNOWN.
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
        String PREPARED = "PREPARED";
        String REJECTED = "REJECTED";
        String UNKNOWN = "UNKNOWN";
        String WAITING = "WAITING";
    }
}

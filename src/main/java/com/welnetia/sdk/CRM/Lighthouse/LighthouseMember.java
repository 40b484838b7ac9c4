package com.welnetia.sdk.CRM.Lighthouse;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.CRM.lighthouse.service.ServiceUtils;
import com.CRM.lighthouse.service.TicketWebService;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListenerWithValue;
import com.welnetia.sdk.data.AbstractJSONMember;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Member found by a membership verification, with the events open for ticket purchase and the
 * ticket transactions done for it on this device. The event list is query data and is not kept
 * in the JSON form.
 */
public class LighthouseMember extends AbstractJSONMember {
    static final String TAG = "LighthouseMember";

    private String status = null;
    private String memberId = null;
    private String memberName = null;
    private double memberDiscount = 0;
    private String errorMessage = null;
    private String history = null;
    private List<EventItems> eventItems = new ArrayList<EventItems>();

    /**
     * Ticket transactions as objects of transactionId, transactionTag and transactionDesc, oldest
     * first.
     */
    public JSONArray committedTrans = null;

    public LighthouseMember() {}

    public LighthouseMember(JSONObject json) throws JSONException {
        fromJSON(json);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public double getMemberDiscount() {
        return memberDiscount;
    }

    public void setMemberDiscount(double memberDiscount) {
        this.memberDiscount = memberDiscount;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getHistory() {
        return history;
    }

    /**
     * Adds one history entry as a new line; an empty entry is skipped.
     */
    public void appendHistory(String entry) {
        if (TextUtils.isEmpty(entry))
            return;
        if (TextUtils.isEmpty(history)) {
            history = entry;
        } else {
            history = history + "\n" + entry;
        }
    }

    public List<EventItems> getEventItems() {
        return eventItems;
    }

    /**
     * Records a ticket transaction. An entry with the same id is updated in place, so a ticket
     * moves from one step to the next instead of being listed twice.
     */
    public void updateTransaction(String transactionId, String transactionTag, String transactionDesc) {
        try {
            if (committedTrans == null)
                committedTrans = new JSONArray();

            JSONObject obj = null;
            for (int i = 0; i < committedTrans.length(); i++) {
                JSONObject item = committedTrans.optJSONObject(i);
                if (item != null && TextUtils.equals(item.optString("transactionId", null), transactionId)) {
                    obj = item;
                    break;
                }
            }
            if (obj == null) {
                obj = new JSONObject();
                committedTrans.put(obj);
            }
            obj.put("transactionId", transactionId);
            obj.put("transactionTag", transactionTag);
            obj.put("transactionDesc", transactionDesc);
        } catch (Exception err) {
            DishManager.eventError(TAG, "updateTransaction has encountered " + err.getClass().getSimpleName() + ":" + err.getMessage());
        }
    }

    /**
     * The id of the latest transaction with the given tag, or of the latest one at all when the
     * tag is null; null when there is none.
     */
    public String getTransactionLastTransaction(String transactionTag) {
        if (committedTrans == null)
            return null;

        for (int i = committedTrans.length() - 1; i >= 0; i--) {
            JSONObject obj = committedTrans.optJSONObject(i);
            if (obj == null) continue;
            if (transactionTag != null && transactionTag.compareTo(obj.optString("transactionTag", "")) != 0)
                continue;
            return obj.optString("transactionId", null);
        }
        return null;
    }

    /**
     * Reads one "key:value" entry of an item member note such as
     * "p:lighthouse; type:purchaseTicket; n:Tan; memberId:M1; refId:R9; receiptNo:12"; returns ""
     * when the key is absent.
     */
    static String findNoteValue(String note, String key) {
        if (!TextUtils.isEmpty(note)) {
            for (String entry : note.split(";")) {
                String[] data = entry.split(":", 2);
                if (data.length > 1 && data[0].trim().compareTo(key) == 0) {
                    return data[1].trim();
                }
            }
        }
        return "";
    }

    /**
     * Reference of the ticket purchased for this line, or "" when the line holds no ticket bought
     * through this service.
     */
    static String getTicketReference(OrderDetail orderDetail) {
        if (orderDetail == null)
            return "";
        String note = orderDetail.getItemMember();
        if (findNoteValue(note, "p").compareTo("lighthouse") != 0
                || findNoteValue(note, "type").compareTo("purchaseTicket") != 0)
            return "";
        String refId = findNoteValue(note, "refId");
        // a purchase without a reference number was noted as "refId:null"
        return refId.compareTo("null") == 0 ? "" : refId;
    }

    /**
     * True when the line holds a purchased ticket, which has to be cancelled with the service
     * before the line itself is cancelled.
     */
    public static boolean needToCancel(OrderDetail orderDetail) {
        return !TextUtils.isEmpty(getTicketReference(orderDetail));
    }

    /**
     * Cancels the ticket booking of the line in the background. The listener gets the
     * CancelTicketResponse on success, or an error text on failure.
     */
    public static void cancelItem(final Activity activity, DishManager manager, final OrderDetail orderDetail,
                                  final String cancel, final OnCompleteListenerWithValue listener) {
        final String memberId = findNoteValue(orderDetail.getItemMember(), "memberId");
        final String bookingId = getTicketReference(orderDetail);
        ServiceUtils.setup(activity);

        new AsyncTask<Void, Void, CancelTicketResponse>() {
            @Override
            protected CancelTicketResponse doInBackground(Void... params) {
                return new TicketWebService().cancelTicket(memberId, bookingId);
            }

            @Override
            protected void onPostExecute(CancelTicketResponse response) {
                if (response == null) {
                    StringBuilder s = new StringBuilder();
                    s.append("There went something wrong. Please check with your provider.");
                    if (!TextUtils.isEmpty(ServiceUtils.getLastError())) {
                        s.append("\n" + ServiceUtils.getLastError());
                    }
                    listener.notifyFailure(s.toString());
                } else if (response.getStatus() != null && response.getStatus().toLowerCase().contains("success")) {
                    DishManager.eventInfo(TAG, "Cancelled ticket memberId:" + memberId + "; refId:" + bookingId
                            + "; transactionId:" + response.getTransactionId() + "; reason:" + cancel);
                    listener.notifySuccess(response);
                } else {
                    listener.notifyFailure("Cancel Ticket has encountered error.\n" + response.getErrorMessage());
                }
            }
        }.execute();
    }

    /**
     * A deep copy through the JSON form, so the event list is not copied; null if that fails.
     */
    @Override
    public LighthouseMember clone() {
        try {
            return new LighthouseMember(toJSON());
        } catch (Exception e) {
            DishManager.eventError(TAG, "clone has encountered " + e.getClass().getSimpleName() + ":" + e.getMessage());
        }
        return null;
    }

    @Override
    public String printEnquiryInfo() {
        StringBuilder message = new StringBuilder();
        message.append("Member\n");
        message.append("\nDate      : " + new SimpleDateFormat("dd-MMM-yyyy HH:mm").format(new Date()));
        message.append("\n==============================");
        message.append("\nName      :" + getMemberName());
        message.append("\nID        :" + getMemberId());
        message.append("\nDiscount  :" + getMemberDiscount());
        if (!TextUtils.isEmpty(getHistory())) {
            message.append("\n==============================\n");
            message.append(getHistory());
        }
        return message.toString();
    }

    @Override
    public String printReceiptInfo() {
        return "\nMember Name: " + getMemberName() + "\nMember ID: " + getMemberId();
    }

    @Override
    public String getMemberInfo() {
        return getMemberName() + "(" + getMemberId() + ")";
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", memberName);
        json.put("cardNo", memberId);
        json.put("status", status);
        json.put("discount", memberDiscount);
        json.put("history", history);
        if (committedTrans != null)
            json.put("listTrans", committedTrans);
        json.put("provider", getProvider());
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        memberName = json.optString("name", "");
        memberId = json.optString("cardNo", "");
        status = json.optString("status", "");
        memberDiscount = json.optDouble("discount", 0);
        history = json.optString("history", "");
        committedTrans = json.optJSONArray("listTrans");
        eventItems = new ArrayList<EventItems>();
    }

    @Override
    public String closedBill(DishManager manager, Order order) {
        return null;
    }

    @Override
    public String reopenedBill(DishManager manager, Order order) {
        return null;
    }

    @Override
    public boolean needClosedBill(DishManager manager, Order order) {
        return false;
    }

    @Override
    public boolean needReopenedBill(DishManager manager, Order order) {
        return false;
    }

    @Override
    public String getProvider() {
        return Provider.LIGHTHOUSE;
    }
}

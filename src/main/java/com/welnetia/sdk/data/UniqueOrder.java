/*
 * Builds an order record from an order number, a payment-type string, a label, a status, progress
 * values and a JSON payload, sorting payload fields into lists for payment types, payment info,
 * customer contact, customer address, tables and leftovers. Both constructors turn their progress
 * inputs into lists and hand everything to initial, which rebuilds every list and fills it. The
 * entries from KV.list on the "special_note" string are switched on their key to set delivery
 * date, delivery time and method, or to append to a list. searchTable then does a substring lookup
 * in listTables.
 */
package com.welnetia.sdk.data;

import android.text.TextUtils;

import com.welnetia.sdk.DishManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UniqueOrder {
    public long orderNo = 0;
    public int status = 0;
    public int label = 0;
    public List<String> listPaymentType = null;
    public String method = null;
    public String deliveryDate = null;
    public String deliveryTime = null;
    public List<Integer> listProgress = null;
    public List<Integer> listPartnerStatus = null;
    public List<String> listCustomerContact = null;
    public List<String> listCustomerAddress = null;
    public List<String> listPaymentInfo = null;
    public List<String> listOthers = null;
    public List<String> listTables = null;

    /**
     * The single progress value becomes a one-element list, and listPartnerStatus stays null; a
     * malformed jstr throws JSONException from the JSONObject constructor.
     */
    public UniqueOrder(long orderNo, String paymentType, int label, int status, int listProgress, String jstr) throws JSONException {
        List<Integer> listProgressLoc = new ArrayList<>();
        listProgressLoc.add(listProgress);
        initial(orderNo, paymentType, label, status, listProgressLoc, null, new JSONObject(jstr));
    }

    /**
     * Map values are copied into new lists in HashMap iteration order, not insertion order; a null
     * map becomes an empty list, so this path never leaves listPartnerStatus null.
     */
    public UniqueOrder(long orderNo, String paymentType, int label, int status, HashMap<String, Integer> listProgress, HashMap<String, Integer> listPartnerStatus, JSONObject jObj) throws JSONException {
        List<Integer> listProgressTmp = new ArrayList<>();
        List<Integer> listPartnerStatusTmp = new ArrayList<>();
        initial(orderNo, paymentType, label, status,
                listProgress != null ? new ArrayList<>(listProgress.values()) : listProgressTmp,
                listPartnerStatus != null ? new ArrayList<>(listPartnerStatus.values()) : listPartnerStatusTmp,
                jObj);
    }

    /**
     * Returns the first element that contains subStr, or null when the list is null or nothing
     * matches; an empty subStr matches the first element.
     */
    String search(List<String> list, String subStr) {
        if (list != null) {
            for (String str: list) {
                if (str.contains(subStr)) {
                    return str;
                }
            }
        }
        return null;
    }

    /**
     * After initial, listTables holds only the paymentType string, so for example paymentType
     * "Table 12" is returned for tableNo "12" and also for "1".
     */
    public String searchTable(String tableNo) {
        if (listTables != null) {
            return search(listTables, tableNo);
        }
        return null;
    }

    public void initial(long orderNo, String paymentType, int label, int status,
                        List<Integer> listProgress,
                        List<Integer> listPartnerStatus,
                        JSONObject jObj) throws JSONException {
        this.orderNo = orderNo;
        this.label = label;
        this.status = status;
        this.listProgress = listProgress;
        this.listPartnerStatus = listPartnerStatus;

        // Every list is replaced rather than cleared, so calling initial again discards earlier
        // content instead of appending to it.
        listPaymentType = new ArrayList<>();
        this.listCustomerContact = new ArrayList<>();
        listPaymentInfo = new ArrayList<>();
        this.listCustomerAddress = new ArrayList<>();
        this.listOthers = new ArrayList<>();
        listTables = new ArrayList<>();
        listTables.add(paymentType);

        // "paid_list" is optional, but each element must be an object, or getJSONObject throws;
        // elements without a non-empty "paid_type" are skipped.
        JSONArray jArrPaidInfo = jObj.optJSONArray("paid_list");
        if (jArrPaidInfo != null) {
            for (int i = 0; i < jArrPaidInfo.length(); i++) {
                JSONObject jObjTmp = jArrPaidInfo.getJSONObject(i);
                String tmpStr = jObjTmp.optString("paid_type", null);
                if (!TextUtils.isEmpty(tmpStr)) {
                    listPaymentType.add(tmpStr);
                }
            }
        }
        // Using optString with a null fallback and then TextUtils.isEmpty means absent and empty
        // fields both add nothing.
        String discountNote = jObj.optString("discount_note", null);
        if (!TextUtils.isEmpty(discountNote)) {
            listPaymentInfo.add(discountNote);
        }
        String agentCode = jObj.optString("agent_code", null);
        if (!TextUtils.isEmpty(agentCode)) {
            listPaymentInfo.add(agentCode);
        }
        String membership = jObj.optString("membership", null);
        if (!TextUtils.isEmpty(membership)) {
            this.listCustomerContact.add(membership);
        }

        String specialNoteStr = jObj.optString("special_note", null);
        // These defaults are set before the loop so that later keys override them: without
        // "Method", "Order Type" or date keys, method stays paymentType and date and time stay
        // "Now".
        this.method = paymentType;
        this.deliveryDate = "Now";
        this.deliveryTime = "Now";
        List<KV> specialNoteList = KV.list(specialNoteStr);
        // Entries are handled in list order, so a repeated date, time or method key keeps its last
        // value, while list keys append every value.
        for (KV specialNoteKV: specialNoteList) {
            if (specialNoteKV != null) {
                switch (specialNoteKV.key) {
                    case "Day":
                        this.deliveryDate = specialNoteKV.value;
                        break;
                    case "Time":
                        this.deliveryTime = specialNoteKV.value;
                        break;
                    case "Schedule Date":
                    case "Order Date":
                        // Expects e.g. "05-Mar-2024 02:30", stored as deliveryDate "2024-03-05"
                        // and deliveryTime "02:30". The "HH" pattern is 24-hour, so afternoon
                        // times read back in 0-23 form.
                        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
                        // Parsing tries the default locale first, then English; only when both
                        // fail does the outer catch run.
                        try {
                            Date date;
                            try {
                                date = formatter.parse(specialNoteKV.value);
                            } catch (ParseException e) {
                                // an English month abbreviation on a device in another language
                                date = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.ENGLISH).parse(specialNoteKV.value);
                            }
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                            System.out.println("Date: " + dateFormat.format(date));
                            System.out.println("Time: " + timeFormat.format(date));
                            this.deliveryDate = dateFormat.format(date);
                            this.deliveryTime = timeFormat.format(date);
                        } catch (ParseException e) {
                            // On failure deliveryTime is left as it was, either "Now" or the value
                            // of an earlier "Time" key.
                            DishManager.eventError("Unique Order Grabfood Order: Unable to parse the date and time ", e.getMessage());
                            // fall back to the raw value as the delivery date
                            this.deliveryDate = specialNoteKV.value;
                        }
                        break;
                    // Both keys write the same field, so whichever appears last wins.
                    case "Order Type":
                    case "Method":
                        this.method = specialNoteKV.value;
                        break;
                    case "Address":
                    case "Address Postal":
                    case "Address 1":
                    case "Delivery Address":
                    case "Delivery Instruction":
                    case "Delivery Unit No":
                    case "Delivery Postal Code":
                    case "Address Note":
                    case "Address Location":
                        this.listCustomerAddress.add(specialNoteKV.value);
                        break;
                    case "Receiver Name":
                    case "Contact":
                    case "Receiver Phone":
                    case "Email":
                        this.listCustomerContact.add(specialNoteKV.value);
                        break;
                    case "Fee":
                    case "PromoCode":
                    case "Payment Details":
                    case "Ref Id":
                        listPaymentInfo.add(specialNoteKV.value);
                        break;
                    // Unmatched keys keep only their value; the key itself is dropped, so
                    // listOthers cannot tell which field a value came from.
                    default:
                        listOthers.add(specialNoteKV.value);
                }
            }
        }
    }

    /**
     * Returns the order number that initial stored.
     */
    public long getOrderNo() {
        return orderNo;
    }
}

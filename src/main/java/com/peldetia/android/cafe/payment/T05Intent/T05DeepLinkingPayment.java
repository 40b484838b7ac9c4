/*
 * Runs a card payment through an external payment app by Android intent and records the result on
 * an order. The constructor reads print options from a '#'-separated request string.
 * requestPayment picks a receipt number, builds a reference id and a Payment query string, and
 * starts the app for a result. The hosting activity must pass its result to onActivityResult,
 * which parses the JSON "response" extra and sends it to onSuccess or onFail. Both of those finish
 * the activity with a result code and the intent given to the constructor. The reference id set in
 * requestPayment is read again in onSuccess.
 */
package com.peldetia.android.cafe.payment.T05Intent;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Log;

import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.payment.PaymentActivity;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.TerminalPaymentData;
import com.welnetia.sdk.setting.PrefManager;

import java.util.List;

import org.json.JSONObject;

public class T05DeepLinkingPayment {

    /**
     * Request code passed to startActivityForResult; onActivityResult acts only on results
     * carrying it.
     */
    public static final int T05_PAY = 20805;
    static final String TAG = "T05DeepLink";
    Activity activity;
    Order order;
    double amount;
    String paymentName;
    Intent intent;
    boolean customPrintIsEnable = false;
    long receiptNo = 0;
    String customPrintData = "";
    String refId = null;


    /**
     * allowRequest is split with a limit of 3, so the print text may itself contain '#'. For
     * example, "x#1#Hello#World" gives ["x", "1", "Hello#World"], which turns printing on with the
     * text "Hello#World". The first part is ignored. An empty or null string, or one with no '#',
     * leaves printing off with empty text.
     */
    public T05DeepLinkingPayment(Activity activity, Intent intent, String allowRequest, Order order, double amount, String paymentName) {
        this.activity = activity;
        this.order = order;
        this.amount = amount;
        this.paymentName = paymentName;
        this.intent = intent;

        // Format: "<any>#<print flag 1/0>#<custom print data>"
        if (!TextUtils.isEmpty(allowRequest)) {
            String[] s =  allowRequest.split("#", 3);

            if (s.length > 1) {
                if(s[1].compareTo("1") == 0){
                    customPrintIsEnable = true;
                }

                if (s.length > 2)
                {
                    customPrintData = s[2];
                }
            }
        }
    }

    /**
     * Returns null once the payment app has been started. Otherwise it returns an error message
     * for the caller to show.
     */
    public String requestPayment() throws Exception {


        // A final receipt number wins over a temporary one. A new number is only taken from
        // DishManager when both are 0. It is saved as the temporary number so that a retry on the
        // same order reuses it.
        if (order.getReceiptNo() == 0) {

            if(order.getTempReceiptNo() != 0){

                receiptNo = order.getTempReceiptNo();

            }

            else {

                DishManager receiptGenerator = DishManager.getInstance();

                // DishManager.getInstance() can return null here, and then the request stops with
                // a message instead of a receipt number.
                if (receiptGenerator == null) {
                    String err = "System is not ready. Please try again later.";
                    return err;
                }

                receiptNo = receiptGenerator.getNextReceiptNo();
                order.setTempReceiptNo(receiptNo);
            }

        } else {
            receiptNo = order.getReceiptNo();
        }

        // Amount in cents
        Integer t05_amount = new Integer( (int) Math.round( amount * 100 ) );

        // Reference id is the first 8 characters of the device id, the cents amount and the
        // formatted order number, joined with '-'. substring throws if the device id is shorter
        // than 8 characters.
        refId = PrefManager.getDevice().substring(0, 8) + "-" + t05_amount.toString()+"-"+DishManager.formatOrderNo(receiptNo);

        Payment orderPayment = new Payment(t05_amount, refId, customPrintIsEnable, customPrintData);

        Log.i(TAG, orderPayment.toString());

        Intent payment_intent = new Intent("com.t05.t05pay.PAY");

        // The action string and the text/plain type are what the payment app's intent filter has
        // to match for the query below to find it.
        payment_intent.setDataAndType(null, "text/plain");
        payment_intent.putExtra("queryString", orderPayment.generateQueryString());

        // Checking for a handler before starting avoids a launch that would fail.
        // ActivityNotFoundException is still caught in case the app goes away between the query
        // and the start.
        List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(payment_intent, 0);

        Log.i(TAG, activities.toString());
        boolean isIntentSafe = activities.size() > 0;

        try {
            if (isIntentSafe) {
                // Start an activity if it's safe
                activity.startActivityForResult(payment_intent, T05_PAY);
            }else {
                String err = "RequestPayment has encountered error -  T05 Payment App is not installed.";
                DishManager.eventError(TAG, err);
                return err;
            }

        } catch (ActivityNotFoundException e) {

            String err = "RequestPayment has encountered error -  T05 Payment App is not installed";
            DishManager.eventError(TAG, err);
            return  err;
        }
        return null;
    }

    /**
     * Returns true in every branch, including for other request codes. Each T05_PAY result ends in
     * exactly one call to onSuccess or onFail.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        if (requestCode == T05_PAY) {
            // A null data intent means there is no response to read. The try only guards the
            // onFail call itself.
            if (data == null) {
                try {
                    String err_msg = "The payment app was uninstalled or crashed. If happen again, please contact payment device supplier.";
                    onFail(activity, err_msg);
                    return true;
                } catch (Exception e) {
                    String err_msg = "onActivityResult has encountered " + e.getClass().getSimpleName() + " :" + e.getMessage();
                    onFail(activity, err_msg);
                    return true;
                }
            }

            String err_msg = "";

            try {
                if (resultCode == Activity.RESULT_OK) {
                    // A missing "response" extra or bad JSON throws here. The catch below turns
                    // that into a message for the onFail call after the try.
                    String response_extra = data.getStringExtra("response");
                    JSONObject orderTransactionResponse = new JSONObject(response_extra);
                    String status = orderTransactionResponse.optString("status", "");
                    // Only status "approved", in any letter case, counts as success. Any other
                    // value, including an empty one, goes to onFail.
                    if (status.compareToIgnoreCase("approved") == 0) {
                        if (PrefManager.isDebug())
                        {
                            DishManager.eventInfo(TAG, "Approved Resp:" + orderTransactionResponse.toString());
                        }

                        onSuccess(activity, orderTransactionResponse);
                        return true;
                    } else {
                        DishManager.eventInfo(TAG, "Error Resp:" + orderTransactionResponse.toString());
                        if (!TextUtils.isEmpty(status)) {
                            err_msg = "Payment has failed. Status: " + status;
                        } else {
                            err_msg = "T05 Payment App has returned invalid status: " + orderTransactionResponse.toString();
                        }

                        onFail(activity, err_msg);

                        return true;
                    }

                } else if (resultCode == Activity.RESULT_CANCELED) {
                    String response_extra = data.getStringExtra("response");
                    JSONObject orderTransactionResponse = new JSONObject(response_extra);

                    DishManager.eventInfo(TAG, "Error Resp:" + orderTransactionResponse.toString());
                    String status = orderTransactionResponse.optString("status", "");
                    String message = orderTransactionResponse.optString("message", "");
                    // A cancelled result uses the app's own status and message when both are
                    // present, e.g. "Payment has declined. Insufficient funds". Otherwise it shows
                    // the raw JSON.
                    if ((!TextUtils.isEmpty(status)) && (!TextUtils.isEmpty(message))) {
                        err_msg = "Payment has " + status + ". " + message;
                    } else {
                        err_msg = "Payment has failed. " + orderTransactionResponse.toString();
                    }
                    onFail(activity, err_msg);
                    return true;

                } else {
                    err_msg = "Payment has failed. Unknown result code: " + resultCode;
                    onFail(activity, err_msg);
                    return true;
                }
            } catch (Exception e) {
                err_msg = "onActivityResult has encountered " + e.getClass().getSimpleName() + " :" + e.getMessage();
            }

            // Reached only when an exception left the try above, with err_msg holding its type and
            // message.
            onFail(activity, err_msg);
            return true;
        }

        return true;
    }


    /**
     * The recorded amount is the one requested, not a value read from the response. Any error
     * while building the terminal data is logged and skipped, so the order is still marked paid.
     */
    public void onSuccess(Activity activity,  JSONObject orderTransactionResponse)
    {
        String type_str = "";
        double tran_amount = amount;
        StringBuilder msg_summary =  new StringBuilder();
        TerminalPaymentData terminalPaymentData = null;


        try {

            // The upper-cased payment type is used both in the account text and as the suffix on
            // the payment name below.
            type_str  =  orderTransactionResponse.optString("paymentType", "").toUpperCase();

            // Starts from an empty JSON object and fills each field in from the response.
            terminalPaymentData = new TerminalPaymentData(new JSONObject());
            terminalPaymentData.setProvider("T05D");
            terminalPaymentData.setAllowReopen(false);
            terminalPaymentData.setUser(PrefManager.getActorInfo(activity));
            terminalPaymentData.setStatus("APPROVED");

            //paymentType
            //pan
            String account = type_str;
            account += ": ";
            account += orderTransactionResponse.optString("pan", "");

            terminalPaymentData.setAccount(account);
            msg_summary.append("\n" + account);

            terminalPaymentData.setAmount( DishManager.getInstance().formatPrice(tran_amount, false) );
            msg_summary.append("\nAMT: " +  DishManager.getInstance().formatPrice(tran_amount, true));


            //customOrderId
            terminalPaymentData.setReceiptNo(orderTransactionResponse.optString("customOrderId", ""));

            //date
            String date = orderTransactionResponse.optString("date", "");
            terminalPaymentData.setTranDate(date);
            msg_summary.append("\nTIME: " +  date);

            //transactionId
            String trans_id = orderTransactionResponse.optString("transactionId", "");
            terminalPaymentData.setTranId(trans_id);
            msg_summary.append("\nTRAN ID: " +  trans_id);

            //approvalCode
            String auth_code = orderTransactionResponse.optString("approvalCode", "");
            if (!TextUtils.isEmpty(auth_code))
            {
                msg_summary.append("\nAPPROVAL CODE: " +  auth_code);
            }

            if (!TextUtils.isEmpty(refId))
            {
                msg_summary.append("\nREF ID: " +  refId);
            }




            terminalPaymentData.setUser(PrefManager.getActorInfo(activity));


        } catch (Exception e) {
            DishManager.eventError(TAG, "onSuccess  has encountered " + e.getClass().getSimpleName() + ":" + e.getMessage());

        }




        String type_info = "";

        // For example, paymentName "Card" with paymentType "visa" is recorded as "Card (VISA)".
        if ( !TextUtils.isEmpty(type_str)  )
        {
            type_info = " (" + type_str + ")";
        }

        // The first paid entry whose type matches paymentName takes the amount and the suffixed
        // name. A new entry is only added when none matches, so a repeat payment updates the entry
        // instead of adding a duplicate.
        List<PaymentDetail> paymentDetails = order.getPaidMode().getList();

        boolean modifyPaymentNameMatch = false;
        for(PaymentDetail paymentDetail: paymentDetails) {
            if (paymentDetail.getType().compareType(paymentName)) {
                paymentDetail.setAmount(tran_amount, tran_amount);
                paymentDetail.getType().set(paymentName+type_info);
                modifyPaymentNameMatch = true;
                break;
            }
        }
        if (!modifyPaymentNameMatch){
            order.getPaidMode().add(paymentName+type_info, tran_amount, tran_amount);
        }

        // Null only when creating TerminalPaymentData threw, and then the terminal record is left
        // out.
        if ( terminalPaymentData != null ) {
            order.addPaymentTerminal(terminalPaymentData);
        }
        // The receipt summary built above is stored on the order as a special note and also shown
        // in the toast.
        order.setSpecialNote(msg_summary.toString(),true);

        order.setDirty(true);

        AlertUtils.showToast(activity, "Payment Success\n" + msg_summary.toString());

        // Returns the constructor's intent so the caller gets back the same extras it sent.
        activity.setResult(PaymentActivity.PAYMENT_RESULT_CODE_SUCCESS, intent);
        activity.finish();
    }

    /**
     * Shows the reason, sets the fail result code and closes the activity. No order data is
     * changed.
     */
    public void onFail(Activity activity,  String msg)
    {
        AlertUtils.showToast(activity,"Payment Declined: " + msg);

        activity.setResult(PaymentActivity.PAYMENT_RESULT_CODE_FAIL, intent);
        activity.finish();
    }

}

/*
 * Builds and interprets one NETS terminal sale. The constructor validates the amount, picks a
 * function code and field set from the payment type, and stores the message in the inherited
 * transmit slot. After the terminal replies, the getters read fields from the inherited response.
 * onSuccess or onFail then either records the payment on the attached Order and finishes the
 * payment activity with a result, or, when no Order was given, defers to NetsPos. The Order,
 * payment name and Intent kept by the constructor are what those callbacks use later.
 */
package com.peldetia.android.cafe.payment.NetsTerminal.data;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.MessageDialogBuilder;
import com.peldetia.android.cafe.payment.NetsTerminal.AsyncNetsTerminal;
import com.peldetia.android.cafe.payment.PaymentActivity;
import com.peldetia.android.cafe.payment.PaymentException;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.TerminalPaymentData;
import com.welnetia.sdk.setting.PrefManager;

import org.json.JSONObject;

public class NetsPurchase extends NetsPos {
    /**
     * Function codes sent with the MessageTransmit; the constructor swaps the default purchase
     * code for one of the other two according to the payment type.
     */
    static String NETS_PURCHASE_FUNCTION_CODE = "30";
    static String NFP_DEBIT_FUNCTION_CODE = "24";
    static String CREDIT_CARD_FUNCTION_CODE = "I0";

    /**
     * Starts as the purchase code and is changed only in the constructor, so NETS_PURCHASE and
     * QR_PAYMENT both send it.
     */
    String functionCode = NETS_PURCHASE_FUNCTION_CODE;
    /**
     * Intent handed back to the calling activity through setResult on both success and failure.
     */
    Intent intent;
    /**
     * When null, the success and failure callbacks skip all Order handling and use the NetsPos
     * defaults.
     */
    Order order = null;
    String paymentName = null;
    String provider = null;
    /**
     * Amount in currency units as passed in; the transmitted value is this amount times 100,
     * rounded.
     */
    double amount;

    /**
     * For integrate with Order,
     * set 'order' to null if you don't integrate with Order
     * @param action
     * @param provider
     * @param paymentType
     * @param order
     * @param payMethodName
     * @param amount
     * @throws PaymentException
     */
    public NetsPurchase(Intent action, String provider, int paymentType, Order order, String payMethodName, double amount) throws PaymentException{
        // Rejects zero, negative and over-limit amounts before any field is built, so no message
        // is created for them.
        if(amount > 1000000000 || amount <= 0.0)
            throw new PaymentException("Invalid Amount (limit is 999,999,999 and must be greater then 0)");
        String type = "01";
        this.intent = action;
        this.provider = provider;
        this.amount = amount;
        // Only QR payment changes the "T2" value; flash pay and credit card change the function
        // code instead and never send "T2".
        if(paymentType == PAYMENT_TYPE.QR_PAYMENT){
            type = "04";
        }else if(paymentType == PAYMENT_TYPE.FLASH_PAY){
            functionCode = NFP_DEBIT_FUNCTION_CODE;
        }else if(paymentType == PAYMENT_TYPE.CREDIT_CARD){
            functionCode = CREDIT_CARD_FUNCTION_CODE;
        }
        this.order = order;
        this.paymentName = payMethodName;
        // Converts to the smallest unit with rounding so floating-point error cannot drop a cent;
        // for example 12.35 gives 1235, which "%012d" below pads to "000000001235".
        long stAmount = Math.round(amount * 100.0d);
        MessageTransmit mt = new MessageTransmit(functionCode);
        // Credit card sends only the amount field. Flash pay adds the order's receipt number
        // padded to ten digits, so that case needs a non-null order. Every other type sends "T2",
        // "43", the amount and a zero-filled "42".
        if( paymentType == PAYMENT_TYPE.CREDIT_CARD) {
            mt.addMessage("40", String.format("%012d", stAmount));
        }else if( paymentType == PAYMENT_TYPE.FLASH_PAY) {
            mt.addMessage("40", String.format("%012d", stAmount));
            mt.addMessage("HD", String.format("%010d", order.getReceiptNo())); // order number
        }else {
            mt.addMessage("T2", type);
            mt.addMessage("43", "0");
            mt.addMessage("40", String.format("%012d", stAmount));
            mt.addMessage("42", String.format("%012d", 0));
        }
        // Must run after all fields are added so the stored message includes every one of them.
        setTransmit(mt);
    }

    /**
     * Integer constants for the constructor's paymentType argument; any value not listed falls
     * into the same default branch as NETS_PURCHASE.
     */
    public interface PAYMENT_TYPE{
        int NETS_PURCHASE = 1;
        int QR_PAYMENT = 2;
        int FLASH_PAY = 3;
        int CREDIT_CARD = 4;
    }

    /**
     * Prefers the terminal's "RP" field and, when it is missing or empty, falls back to the
     * summary built by geCardInfo.
     */
    public String getReceipt(){
        String output = response.findData("RP");
        if(TextUtils.isEmpty(output)){
            output = geCardInfo();
        }
        return output;
    }
    /**
     * This getter and the four after it return their response field, or an empty string when it is
     * null or empty, so callers never receive null.
     */
    public String getMerchantId(){
        String output = response.findData("D1");
        return TextUtils.isEmpty(output) ? "" : output;
    }
    public String getTerminalId(){
        String output = response.findData("16");
        return TextUtils.isEmpty(output) ? "" : output;
    }
    public String getApprovalCode(){
        String output = response.findData("01");
        return TextUtils.isEmpty(output) ? "" : output;
    }
    public String getTransData(){
        String output = response.findData("C0");
        return TextUtils.isEmpty(output) ? "" : output;
    }
    public String getReferenceNo(){
        String output = response.findData("D3");
        return TextUtils.isEmpty(output) ? "" : output;
    }

    /**
     * Joins a labelled line for each of these response fields that is present and skips empty
     * ones. A newline is added only when the builder already holds text, so no blank lines occur.
     * For example, with only "30" and "01" set the result is "Card No: X\nApproval Code: Y", and
     * with none set it is an empty string.
     */
    public String geCardInfo(){
        StringBuilder output = new StringBuilder();
        String data = response.findData("L7");
        if(!TextUtils.isEmpty(data)){
            if(output.length() > 0) output.append("\n");
            output.append("Name: "+data);
        }
        data = response.findData("30");
        if(!TextUtils.isEmpty(data)){
            if(output.length() > 0) output.append("\n");
            output.append("Card No: "+data);
        }
        data = response.findData("C2");
        if(!TextUtils.isEmpty(data)){
            if(output.length() > 0) output.append("\n");
            output.append("Expiry: "+data);
        }
        data = response.findData("16");
        if(!TextUtils.isEmpty(data)){
            if(output.length() > 0) output.append("\n");
            output.append("TID: "+data);
        }
        // The date is printed alone when the time field is empty; a time without a date is not
        // printed.
        String date = response.findData("03");
        String time = response.findData("04");
        if(!TextUtils.isEmpty(date)) {
            if(output.length() > 0) output.append("\n");
            output.append("Date/Time: " + date + (TextUtils.isEmpty(time) ? "" : "/" + time));
        }
        data = response.findData("01");
        if(!TextUtils.isEmpty(data)){
            if(output.length() > 0) output.append("\n");
            output.append("Approval Code: "+data);
        }
        return output.toString();
    }

    public double getAmount() {
        return this.amount;
    }

    @Override
    public void onSuccess(Activity ctx, boolean isRefund) {
        // Without an order, the payment is left to the NetsPos success handling.
        if(this.order != null) {
            double amount = this.getAmount();
            TerminalPaymentData terminalPaymentData = null;
            // Any exception while building the terminal record is swallowed; if the constructor
            // itself throws, the record stays null and is not attached below.
            try {
                terminalPaymentData = new TerminalPaymentData(new JSONObject());

                terminalPaymentData.setProvider(provider);
                terminalPaymentData.setAllowReopen(false);

                // information that returned from payment system
                terminalPaymentData.setUser(PrefManager.getActorInfo(ctx));
                // Set to APPROVED because this path runs only on a successful terminal reply.
                terminalPaymentData.setStatus("APPROVED");
                terminalPaymentData.setMuid(getTerminalId());
                terminalPaymentData.setAccount(getMerchantId());
                terminalPaymentData.setTranId(getApprovalCode());
                terminalPaymentData.setAmount(DishManager.getInstance().formatPrice(amount,false));
                terminalPaymentData.setTranDate(getTransData());
                terminalPaymentData.setReceiptNo(getReferenceNo());
                terminalPaymentData.setMessage(geCardInfo());
            }catch(Exception e){}

            // Updates the first payment line whose type matches paymentName instead of adding
            // another, so a repeated success for the same method overwrites its amount rather than
            // duplicating it.
            boolean found = false;
            for (PaymentDetail pd : order.getPaidMode().getList()) {
                if (pd.getType().compareType(paymentName)) {
                    pd.setAmount(amount, amount);
                    pd.getType().set(paymentName);
                    found = true;
                    break;
                }
            }

            if(!found)
                order.getPaidMode().add(paymentName, amount, amount);

            if(terminalPaymentData != null)
                order.addPaymentTerminal(terminalPaymentData);
            String receipt = this.getReceipt();
            // The receipt text, or the card summary when the terminal sent none, becomes the
            // order's special note, and the order is then marked dirty.
            order.setSpecialNote(receipt, true);
            order.setDirty(true);

            AlertUtils.showToast(ctx,"Payment Success :-)");

            // send result back to the payment activity
            ctx.setResult(PaymentActivity.PAYMENT_RESULT_CODE_SUCCESS, intent);
            ctx.finish();
        }else {
            super.onSuccess(ctx, isRefund);
        }
    }

    @Override
    public void onFail(final AsyncNetsTerminal terminal, final Activity ctx, boolean isRefund, final String message) {
        // Same split as onSuccess: orders are handled here, and everything else goes to NetsPos.
        if(this.order != null) {
            final Activity activity = ctx;

            // Cashiers get a dialog to cancel or retry; other users get an immediate decline toast
            // and the fail result.
            if(DishManager.getInstance().isUserCashier()) {
                MessageDialogBuilder mdb = new MessageDialogBuilder(activity);
                // Cancel is wired to the positive button and Retry to the neutral one.
                mdb.setMessageTitle("NETS Terminal Error").setMessageMessage2(message).setPositiveText(activity.getString(R.string.button_cancel)).setNeutralText("Retry").
                        addMessageDialogListener(mdb.new MessageDialogListener() {
                            @Override
                            public void onPositiveClick(DialogInterface arg, int which) {
                                // customer Cancel transaction
                                AlertUtils.showToast(activity, "Payment Declined: " + message);
                                ctx.setResult(PaymentActivity.PAYMENT_RESULT_CODE_FAIL, NetsPurchase.this.intent);
                                ctx.finish();
                            }

                            @Override
                            public void onNegativeClick(DialogInterface arg, int which) {
                                terminal.clone().execute(2);
                            }

                            // An AsyncTask instance can run only once, so a retry executes a fresh
                            // clone of the terminal task.
                            @Override
                            public void onNeutralClick(DialogInterface arg, int which) {
                                // Trigger retry again
                                terminal.clone().execute(0);
                            }
                        }).create().show();
            }else {
                AlertUtils.showToast(activity,"Payment Declined: "+message);
                ctx.setResult(PaymentActivity.PAYMENT_RESULT_CODE_FAIL, intent);
                ctx.finish();
            }
        }else{
            super.onFail(terminal, ctx, isRefund, message);
        }
    }

    @Override
    public boolean isSuccess() {
        return super.isSuccess();
    }

    @Override
    public String getResponseMsg() {
        String message = response.findData("02");
        String code = response.findData("01");
        // Approved text, in any letter case, means there is no error to show, so an empty string
        // is returned.
        if(message != null && message.toLowerCase().contains("approved")){
            return "";
        }
        if(!TextUtils.isEmpty(code) && TextUtils.isDigitsOnly(code))
            Integer.parseInt(code);
        // Otherwise the trimmed terminal text is returned, and the parent message is used only
        // when that text is empty.
        if(!TextUtils.isEmpty(message)){
            return message.trim();
        }
        return super.getResponseMsg();
    }

    @Override
    public String commandName() {
        return "NETS Purchase";
    }
}

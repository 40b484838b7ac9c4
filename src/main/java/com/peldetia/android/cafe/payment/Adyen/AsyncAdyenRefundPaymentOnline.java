/*
 * Sends a reversal (refund) request for an earlier card transaction to an Adyen terminal through
 * the Terminal API cloud service, off the UI thread, then finishes the calling activity with a
 * success or fail result code. The constructor reads the endpoint from the terminal text and reads
 * the merchant, environment, POI id, currency and key from MyPlan settings. onPreExecute shows
 * progress. doInBackground checks those settings, builds and sends the nexo request, and encodes
 * the outcome as a JSON string. onPostExecute decodes that string and routes to onSuccess or
 * onFail, and onFail may start a fresh copy made by clone, because an AsyncTask instance can only
 * be executed once.
 */
package com.peldetia.android.cafe.payment.Adyen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.adyen.Client;
import com.adyen.Config;
import com.adyen.enums.Environment;
import com.adyen.model.nexo.MessageCategoryType;
import com.adyen.model.nexo.MessageClassType;
import com.adyen.model.nexo.MessageHeader;
import com.adyen.model.nexo.MessageType;
import com.adyen.model.nexo.OriginalPOITransaction;
import com.adyen.model.nexo.Response;
import com.adyen.model.nexo.ReversalReasonType;
import com.adyen.model.nexo.ReversalRequest;
import com.adyen.model.nexo.ReversalResponse;
import com.adyen.model.nexo.SaleToPOIRequest;
import com.adyen.model.nexo.SaleToPOIResponse;
import com.adyen.model.nexo.TransactionIdentification;
import com.adyen.model.terminal.TerminalAPIRequest;
import com.adyen.model.terminal.TerminalAPIResponse;
import com.adyen.service.TerminalCloudAPI;
import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.MessageDialogBuilder;
import com.peldetia.android.cafe.payment.PaymentActivity;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.setting.PrefManager;

import java.io.FileNotFoundException;
import java.security.SecureRandom;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.json.JSONObject;

/**
 * The String result is either a JSON object with a "status" key or, when doInBackground catches an
 * exception, the bare exception message, which may be null; onPostExecute has to tell these cases
 * apart.
 */
public class AsyncAdyenRefundPaymentOnline extends AsyncTask<Integer, String, String> {

    static final String TAG = "AsyncAdyenRefundPaymentOnline";
    /**
     * Holds 62 characters, and randomString picks uniformly among them.
     */
    static final String ALPHANUMERIC_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    /**
     * Static, so it is shared by every instance: onPreExecute sets it and onPostExecute clears it,
     * and isActive() exposes it to other code.
     */
    static boolean isActive = false;
    static SecureRandom rnd = new SecureRandom();


    Activity activity;
    ImageView imageProgress;
    TextView textProgress;
    ProgressDialog dialog;

    String terminal;
    Order order;
    Intent intent;
    String customOrderId;

    AtomicBoolean respond;
    /**
     * Becomes true only after terminalCloudAPI.sync returns, so settings failures and exceptions
     * thrown by sync leave it false.
     */
    boolean success;
    String msg;

    /**
     * An empty URL keeps the host chosen by client.setEnvironment; port and SERVER_TIMEOUT keep
     * these defaults when the terminal text has no such part or it does not parse.
     */
    String URL = "";
    String MERCHANT_ACCOUNT = "";
    String ENVIRONMENT = "";
    String POIID = "";
    String CURRENCY = "";
    String API_KEY = "";
    int port = 8888;
    String refId = null;
    int SERVER_TIMEOUT = 5;


    public AsyncAdyenRefundPaymentOnline(Activity activity,
                                   String terminal,
                                   ImageView imageProgress,
                                   TextView textProgress,
                                   Intent intent,
                                   Order order,
                                   String customOrderId) {
        // terminal is "#"-separated: [1] URL, [2] port, [3] server timeout
        if (!TextUtils.isEmpty(terminal)) {
            String[] parts = terminal.split("#");
            if (parts.length > 1) {
                this.URL = parts[1];
            }
            if (parts.length > 2) {
                // Non-numeric text is swallowed, so "a#host#abc" still yields port 8888.
                try {
                    this.port = Integer.parseInt(parts[2]);
                } catch (Exception e) {}
            }
            if (parts.length > 3) {
                try {
                    SERVER_TIMEOUT= Integer.parseInt(parts[3]);
                } catch (Exception e) {}
            }
        }
        this.activity = activity;
        this.imageProgress = imageProgress;
        this.textProgress = textProgress;
        this.terminal = terminal;
        this.order = order;
        this.intent = intent;
        this.customOrderId = customOrderId;

        respond = new AtomicBoolean(false);
        success = false;
        msg = null;

        // Client devices read the per-device Adyen settings, and other devices read the plan-level
        // ones; the result goes into the same five fields either way.
        if (PrefManager.isClient()) {
            MERCHANT_ACCOUNT = MyPlan.getAdyenPaymentMerchantAccount(activity);
            ENVIRONMENT = MyPlan.getAdyenPaymentEnvironment(activity);
            POIID = MyPlan.getAdyenPaymentPoiid(activity);
            CURRENCY = MyPlan.getAdyenPaymentCurrency(activity);
            API_KEY = MyPlan.getAdyenPaymentApiKey(activity);
        } else {
            MERCHANT_ACCOUNT = MyPlan.getPlanAdyenPaymentMerchantAccount(activity);
            ENVIRONMENT = MyPlan.getPlanAdyenPaymentEnvironment(activity);
            POIID = MyPlan.getPlanAdyenPaymentPoiid(activity);
            CURRENCY = MyPlan.getPlanAdyenPaymentCurrency(activity);
            API_KEY = MyPlan.getPlanAdyenPaymentApiKey(activity);
        }

        if (PrefManager.isDebug()) {
            DishManager.eventInfo(TAG, "URL: " + URL);
            DishManager.eventInfo(TAG, "PORT: " + this.port);
            DishManager.eventInfo(TAG, "SERVER_TIMEOUT: " + this.SERVER_TIMEOUT);

            DishManager.eventInfo(TAG, "MERCHANT_ACCOUNT: " + MERCHANT_ACCOUNT);
            DishManager.eventInfo(TAG, "ENVIRONMENT: " + ENVIRONMENT);
            DishManager.eventInfo(TAG, "POIID: " + POIID);
            DishManager.eventInfo(TAG, "CURRENCY: " + CURRENCY);
            // The key itself is never logged, only whether it is set.
            DishManager.eventInfo(TAG, "API_KEY: " + (TextUtils.isEmpty(API_KEY) ? "" : "****"));
        }
    }

    /**
     * Goes back through the constructor, so the terminal text and MyPlan settings are read again;
     * progress text goes to the same TextView, and no ImageView is passed.
     */
    public AsyncAdyenRefundPaymentOnline clone() {
        return new AsyncAdyenRefundPaymentOnline(this.activity, this.terminal, null , this.textProgress, this.intent, this.order, this.customOrderId);
    }

    /**
     * Builds a string of len characters, each drawn from the 62 alphanumerics with SecureRandom;
     * with len 10 there are 62^10 possible values.
     */
    static String randomString(int len){
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(ALPHANUMERIC_CHARS.charAt(rnd.nextInt(ALPHANUMERIC_CHARS.length())));
        return sb.toString();
    }

    @Override
    protected void onPreExecute() {
        isActive = true;
        // Without a TextView a modal dialog that cannot be cancelled is shown, and onPostExecute
        // dismisses it.
        if (textProgress == null) {
            dialog = new ProgressDialog(activity);
            dialog.setCancelable(false);
            dialog.setMessage("Checking Adyen Terminal...");
            dialog.show();
        } else {
            textProgress.setText("Checking Adyen Terminal...");
        }
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Integer... params) {
        try {
            // The checks run in field order and the first empty value wins; if both merchant
            // account and key are empty, the message is "No Merchant Account". Because success
            // stays false, onPostExecute shows this JSON text verbatim after "Terminal Error:".
            if (MERCHANT_ACCOUNT.equals("")) {
                JSONObject data = new JSONObject();
                data.put("status", "failed");
                data.put("message", "No Merchant Account");
                return data.toString();
            }
            if (ENVIRONMENT.equals("")) {
                JSONObject data = new JSONObject();
                data.put("status", "failed");
                data.put("message", "No Environment");
                return data.toString();
            }
            if (POIID.equals("")) {
                JSONObject data = new JSONObject();
                data.put("status", "failed");
                data.put("message", "No POIID");
                return data.toString();
            }
            if (CURRENCY.equals("")) {
                JSONObject data = new JSONObject();
                data.put("status", "failed");
                data.put("message", "No CURRENCY");
                return data.toString();
            }
            if (API_KEY.equals("")) {
                JSONObject data = new JSONObject();
                data.put("status", "failed");
                data.put("message", "No API KEY");
                return data.toString();
            }


            Boolean isLive = false;
            // Only the exact text "LIVE" selects the live environment; any other value, such as
            // "live" or "TEST", selects TEST.
            if (ENVIRONMENT.equals("LIVE")) isLive = true;

            Config config = new Config();
            config.setApiKey(API_KEY);

            Client client = new Client(config);
            client.setEnvironment((isLive ? Environment.LIVE : Environment.TEST), null);
            // setEnvironment sets the environment's own cloud host; a URL in the terminal text replaces it
            if (!URL.isEmpty()) {
                config.setTerminalApiCloudEndpoint(URL);
            }
            TerminalCloudAPI terminalCloudAPI = new TerminalCloudAPI(client);


            // The sale id is the device, and the service id is a fresh random 10-character value
            // for each request. The transaction id is the caller's customOrderId, and the reversal
            // is matched against the original transaction by it.
            String saleID = PrefManager.getDevice();
            String serviceID = randomString(10);
            String transactionID = customOrderId;

            SaleToPOIRequest saleToPOIRequest = new SaleToPOIRequest();

            // Add Header
            // ------------------------------------------------------------
            MessageHeader  MrTranslationRequestHeader = new MessageHeader();
            // Marks this as a reversal service request for the configured POIID under nexo
            // protocol 3.0.
            MrTranslationRequestHeader.setProtocolVersion("3.0");
            MrTranslationRequestHeader.setMessageClass(MessageClassType.SERVICE);
            MrTranslationRequestHeader.setMessageCategory(MessageCategoryType.REVERSAL);
            MrTranslationRequestHeader.setMessageType(MessageType.REQUEST);
            MrTranslationRequestHeader.setSaleID(saleID);
            MrTranslationRequestHeader.setServiceID(serviceID);
            MrTranslationRequestHeader.setPOIID(POIID);
            saleToPOIRequest.setMessageHeader(MrTranslationRequestHeader);

            // Add ReversalRequest
            // ------------------------------------------------------------
            ReversalRequest reversalRequest = new ReversalRequest();

            // Add OriginalPOITransaction
            OriginalPOITransaction originalPOITransaction = new OriginalPOITransaction();
            TransactionIdentification poiTransactionID = new TransactionIdentification();
            poiTransactionID.setTransactionID(transactionID);
            // The timestamp is the current time, not the original payment's time;
            // DatatypeFactory.newInstance can throw the DatatypeConfigurationException caught
            // below.
            poiTransactionID.setTimeStamp(DatatypeFactory.newInstance().newXMLGregorianCalendar(new java.util.GregorianCalendar()));
            originalPOITransaction.setPOITransactionID(poiTransactionID);

            reversalRequest.setOriginalPOITransaction(originalPOITransaction);
            // Every reversal sent here gives MERCHANT_CANCEL as its reason.
            reversalRequest.setReversalReason(ReversalReasonType.MERCHANT_CANCEL);

            saleToPOIRequest.setReversalRequest(reversalRequest);

            DishManager.eventInfo(TAG, "SaleToPOIVerifyRequest [Refund] saleID: "+saleID );
            DishManager.eventInfo(TAG, "SaleToPOIVerifyRequest [Refund] serviceID: "+serviceID );
            DishManager.eventInfo(TAG, "SaleToPOIVerifyRequest [Refund] transactionID: "+transactionID );


            TerminalAPIRequest request1 = new TerminalAPIRequest();
            request1.setSaleToPOIRequest(saleToPOIRequest);

            // Blocks this background thread until the cloud service replies; network and API
            // errors surface as exceptions in the catch blocks.
            TerminalAPIResponse terminalAPIResponse = terminalCloudAPI.sync(request1);

            // Set before the reply is parsed, so an exception thrown while reading it returns the
            // bare exception message with success true, and onPostExecute then treats that text as
            // a parse failure.
            success = true;

            SaleToPOIResponse saleToPOIResponse = terminalAPIResponse.getSaleToPOIResponse();

            if (saleToPOIResponse != null) {
                ReversalResponse reversalResponse = saleToPOIResponse.getReversalResponse();
                Response response = reversalResponse.getResponse();
                // The result is lowercased so that it can be compared with "success", and the same
                // text is passed on as the JSON status.
                String result = String.valueOf(response.getResult()).toLowerCase();
                DishManager.eventInfo(TAG, "Response [Refund] Result: "+response.getResult().toString() );
                DishManager.eventInfo(TAG, "Response [Refund] AdditionalResponse: "+response.getAdditionalResponse() );
                if (result.equals("success")) {
                    // On success the terminal's own transaction id from POIData is returned, and
                    // onSuccess shows it in the toast.
                    String poi_transactionid = reversalResponse.getPOIData().getPOITransactionID().getTransactionID();
                    JSONObject data = new JSONObject();
                    data.put("status", result);
                    data.put("transactionId", poi_transactionid);
                    return data.toString();
                } else {
                    JSONObject data = new JSONObject();
                    data.put("status", result);
                    // The empty-string concatenation turns a null AdditionalResponse into the text
                    // "null" instead of dropping the key.
                    data.put("message", ""+response.getAdditionalResponse());
                    return data.toString();
                }
            } else {
                // A reply with no SaleToPOIResponse is reported as a terminal timeout.
                JSONObject data = new JSONObject();
                data.put("status", "failed");
                data.put("message", "Timeout - No response from Terminal");
                return data.toString();
            }

        } catch (DatatypeConfigurationException e) {
            DishManager.eventError(TAG, "DatatypeConfigurationException has encountered "+e.getClass().getSimpleName()+":"+e.getMessage());
            // The bare message is returned instead of JSON; with success still false,
            // onPostExecute prefixes it with "Terminal Error:", or uses its own message when it is
            // null.
            return e.getMessage();
        } catch (FileNotFoundException e) {
            DishManager.eventError(TAG, "FileNotFoundException has encountered "+e.getClass().getSimpleName()+":"+e.getMessage());
            return e.getMessage();
        } catch (Exception e) {
            DishManager.eventError(TAG, "Exception has encountered "+e.getClass().getSimpleName()+":"+e.getMessage());
            return e.getMessage();
        }
    }

    public static boolean isActive() {
        return isActive;
    }

    @Override
    protected void onPostExecute(String result) {
        // The dialog is dismissed before routing, so onFail's error dialog never sits behind it.
        if (dialog != null) dialog.dismiss();
        try {
            // Three paths lead here. When success is true with a JSON result, the status is
            // checked. When success is false, the raw result is shown. When success is true with a
            // non-JSON message, the JSONObject constructor throws, and the catch below reports the
            // exception.
            if (success && !TextUtils.isEmpty(result)) {

                JSONObject data = new JSONObject(result);

                // compareTo returning 0 means an exact, case-sensitive match with "success".
                if (data.getString("status").compareTo("success") == 0) {

                    DishManager.eventInfo(TAG, "Success:" + data.getString("transactionId"));
                    onSuccess(activity, data);
                } else {
                    onFail(this, activity, "Terminal Error:" + data.getString("message"));
                }

            } else {
                if (result != null) {
                    onFail(this, activity, "Terminal Error:" + result);
                } else {
                    // Reached when doInBackground returned null, which happens when a caught
                    // exception had no message.
                    onFail(this, activity, "The connection to the terminal has closed without any respond.");
                }
            }
        } catch (Exception e) {
            onFail(this, activity, e.getClass().getSimpleName() + ":" + e.getMessage());
        }
        // Cleared on every path, because the catch above keeps exceptions from skipping this line.
        isActive = false;
    }

    public void onSuccess(Activity activity, JSONObject data) {
        AlertUtils.showToast(activity, "Refund Payment Success\n" + data.optString("transactionId", ""));
        // The calling intent is handed back as the result data before the activity closes.
        activity.setResult(PaymentActivity.PAYMENT_RESULT_CODE_SUCCESS, intent);
        activity.finish();
    }

    public void onFail(final AsyncAdyenRefundPaymentOnline terminal, final Activity activity, final String msg) {
        DishManager manager = DishManager.getInstance();
        // With no task to retry, no DishManager instance, or a user who is not a cashier, the
        // refund is declined at once and the activity closes; only cashiers get the retry dialog.
        if (terminal == null || manager == null || !manager.isUserCashier()) {
            AlertUtils.showToast(activity, "Refund Payment Declined: " + msg);
            activity.setResult(PaymentActivity.PAYMENT_RESULT_CODE_FAIL, intent);
            activity.finish();
        } else {
            MessageDialogBuilder builder = new MessageDialogBuilder(activity);
            // The positive button, labelled with the cancel string, gives up, and the neutral
            // "Retry" button runs the refund again.
            builder.setMessageTitle("Adyen Terminal Error")
                    .setMessageMessage2(msg)
                    .setPositiveText(activity.getString(R.string.button_cancel))
                    .setNeutralText("Retry")
                    .addMessageDialogListener(builder.
                            new MessageDialogListener() {
                                @Override
                                public void onPositiveClick(DialogInterface dialog, int which) {
                                    AlertUtils.showToast(activity, "Payment Declined: " + msg);
                                    activity.setResult(PaymentActivity.PAYMENT_RESULT_CODE_FAIL, intent);
                                    activity.finish();
                                }

                                @Override
                                public void onNegativeClick(DialogInterface dialog, int which) {
                                    // Runs a new copy of the task, because this instance has
                                    // already been executed.
                                    terminal.clone().execute(2);
                                }

                                @Override
                                public void onNeutralClick(DialogInterface dialog, int which) {
                                    // Retry builds a new task through clone and runs it; its
                                    // onPreExecute sets isActive again and shows fresh progress.
                                    terminal.clone().execute(0);
                                }
                            }).create().show();
        }
    }
}

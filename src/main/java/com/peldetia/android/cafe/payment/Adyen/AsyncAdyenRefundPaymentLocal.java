/*
 * Runs an Adyen Terminal API reversal of an earlier terminal transaction, identified by
 * customOrderId, over the local terminal connection and off the UI thread, then reports the
 * outcome to the hosting activity. The constructor reads endpoint settings from a '#'-separated
 * string and merchant, POI and key settings from MyPlan. onPreExecute shows progress, and
 * doInBackground checks the settings, builds and sends a SaleToPOIRequest and reduces the reply to
 * a JSON string. onPostExecute parses that string and calls onSuccess or onFail. The field success
 * and the static isActive flag carry state between these stages, and retries run on a clone
 * because an AsyncTask instance executes only once.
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
import com.adyen.model.terminal.security.SecurityKey;
import com.adyen.service.TerminalLocalAPI;
import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.MessageDialogBuilder;
import com.peldetia.android.cafe.payment.PaymentActivity;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.setting.PrefManager;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.json.JSONObject;

public class AsyncAdyenRefundPaymentLocal extends AsyncTask<Integer, String, String> {
    static final String TAG = "AsyncAdyenRefundPaymentLocal";

    /**
     * Holds 62 symbols (digits, then upper and lower case), and randomString draws each character
     * uniformly from them, so a 10-character service ID has 62^10 possible values.
     */
    static final String BASE62_ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    static SecureRandom rnd = new SecureRandom();

    String URL = "";
    String MERCHANT_ACCOUNT = "";
    String ENVIRONMENT = "";
    String POIID = "";
    String CURRENCY = "";
    String SECURITY_KEY_IDENTIFIER = "";
    String SECURITY_KEY_PASSPHRASE = "";
    int SECURITY_KEY_VERSION = 1;
    /**
     * These defaults stay when the settings string lacks the field or the field fails to parse as
     * an integer.
     */
    int port = 8888;
    int SERVER_TIMEOUT = 5;
    ProgressDialog dialog;

    Activity activity;
    ImageView imageProgress;
    TextView textProgress;
    String terminal;
    Order order;
    Intent intent;
    String customOrderId;
    AtomicBoolean respond;
    boolean success;
    String msg;
    static boolean isActive;

    public AsyncAdyenRefundPaymentLocal(Activity activity, String ip_port,
                                      ImageView imageView, TextView textProgress,
                                      Intent intent, Order order, String customOrderId) {
        // terminal settings separated by '#': [1] URL, [2] port, [3] server timeout
        if (!TextUtils.isEmpty(ip_port)) {
            // Index 0 is not read. For example, "x#url#8443#abc" gives URL "url" and port 8443,
            // while SERVER_TIMEOUT stays 5 because parsing "abc" throws and the exception is
            // caught and ignored.
            String[] lines = ip_port.split("#");
            if (lines.length>1) {
                URL = lines[1];
            }
            if (lines.length>2) {
                try {
                    port = Integer.parseInt(lines[2]);
                } catch (Exception e) {
                }
            }
            if (lines.length>3) {
                try {
                    SERVER_TIMEOUT = Integer.parseInt(lines[3]);
                } catch (Exception e) {
                }
            }
        }
        // The built-in client setting overrides any URL parsed above with the loopback address, so
        // this check has to come after the parsing.
        if (PrefManager.getBuildInClient(activity)) {
            URL = "https://127.0.0.1";
        }

        this.activity = activity;
        this.imageProgress = imageView;
        this.textProgress = textProgress;
        // The raw settings string is kept so that clone can rebuild an equivalent task for a
        // retry.
        this.terminal = ip_port;
        this.order = order;
        this.intent = intent;
        this.customOrderId = customOrderId;
        respond = new AtomicBoolean(false);
        success = false;
        msg = null;

        // Client mode and plan mode read the same seven settings through different MyPlan getters,
        // and an empty value for any of the six strings later stops doInBackground before it
        // connects.
        if (PrefManager.isClient()) {
            MERCHANT_ACCOUNT = MyPlan.getAdyenPaymentMerchantAccount(activity);
            ENVIRONMENT = MyPlan.getAdyenPaymentEnvironment(activity);
            POIID = MyPlan.getAdyenPaymentPoiid(activity);
            CURRENCY = MyPlan.getAdyenPaymentCurrency(activity);
            SECURITY_KEY_IDENTIFIER = MyPlan.getAdyenPaymentSecurityKeyIdentifier(activity);
            SECURITY_KEY_PASSPHRASE = MyPlan.getAdyenPaymentSecurityKeyPassphrase(activity);
            SECURITY_KEY_VERSION = MyPlan.getAdyenPaymentSecurityVersion(activity);
        } else {
            MERCHANT_ACCOUNT = MyPlan.getPlanAdyenPaymentMerchantAccount(activity);
            ENVIRONMENT = MyPlan.getPlanAdyenPaymentEnvironment(activity);
            POIID = MyPlan.getPlanAdyenPaymentPoiid(activity);
            CURRENCY = MyPlan.getPlanAdyenPaymentCurrency(activity);
            SECURITY_KEY_IDENTIFIER = MyPlan.getPlanAdyenPaymentSecurityKeyIdentifier(activity);
            SECURITY_KEY_PASSPHRASE = MyPlan.getPlanAdyenPaymentSecurityKeyPassphrase(activity);
            SECURITY_KEY_VERSION = MyPlan.getPlanAdyenPaymentSecurityKeyVersion(activity);
        }

        // Settings are logged only in debug mode, and the passphrase is logged only as "***" or an
        // empty string, never as its value.
        if (PrefManager.isDebug()) {
            DishManager.eventInfo(TAG, "URL: " + URL);
            DishManager.eventInfo(TAG, "PORT: " + port);
            DishManager.eventInfo(TAG, "SERVER_TIMEOUT: " + SERVER_TIMEOUT);
            DishManager.eventInfo(TAG, "MERCHANT_ACCOUNT: " + MERCHANT_ACCOUNT);
            DishManager.eventInfo(TAG, "ENVIRONMENT: " + ENVIRONMENT);
            DishManager.eventInfo(TAG, "POIID: " + POIID);
            DishManager.eventInfo(TAG, "CURRENCY: " + CURRENCY);
            DishManager.eventInfo(TAG, "SECURITY_KEY_IDENTIFIER: " + SECURITY_KEY_IDENTIFIER);
            DishManager.eventInfo(TAG, "SECURITY_KEY_PASSPHRASE: " + (TextUtils.isEmpty(SECURITY_KEY_PASSPHRASE) ? "" : "***"));
            DishManager.eventInfo(TAG, "SECURITY_KEY_VERSION: " + SECURITY_KEY_VERSION);
        }
    }

    @Override
    public AsyncAdyenRefundPaymentLocal clone() {
        return new AsyncAdyenRefundPaymentLocal(activity, terminal,
                null, textProgress, intent, order, customOrderId);
    }

    /**
     * Builds exactly size characters with the shared SecureRandom, so a size of 0 yields an empty
     * string.
     */
    static String randomString(final int size) {
        final StringBuilder sb = new StringBuilder(size);
        for (int i = 0; i < size; i++) {
            sb.append(BASE62_ALPHABET.charAt(rnd.nextInt(BASE62_ALPHABET.length())));
        }
        return sb.toString();
    }

    @Override
    protected void onPreExecute() {
        // This is set before any work so that isActive() reports true during the run, and
        // onPostExecute clears it.
        isActive = true;
        // With no progress TextView, a non-cancelable dialog is shown instead, and onPostExecute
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
    protected String doInBackground(Integer... integers) {
        try {
            if (MERCHANT_ACCOUNT.equals("")) {
                JSONObject json = new JSONObject();
                json.put("status", "failed");
                json.put("message", "No Merchant Account");
                return json.toString();
            }
            if (ENVIRONMENT.equals("")) {
                JSONObject json = new JSONObject();
                json.put("status", "failed");
                json.put("message", "No Environment");
                return json.toString();
            }
            if (POIID.equals("")) {
                JSONObject json = new JSONObject();
                json.put("status", "failed");
                json.put("message", "No POIID");
                return json.toString();
            }
            if (CURRENCY.equals("")) {
                JSONObject json = new JSONObject();
                json.put("status", "failed");
                json.put("message", "No CURRENCY");
                return json.toString();
            }
            if (SECURITY_KEY_IDENTIFIER.equals("")) {
                JSONObject json = new JSONObject();
                json.put("status", "failed");
                json.put("message", "No Security Key Identifier");
                return json.toString();
            }
            if (SECURITY_KEY_PASSPHRASE.equals("")) {
                JSONObject json = new JSONObject();
                json.put("status", "failed");
                json.put("message", "No Key Passphrase");
                return json.toString();
            }

            // Only the exact value "LIVE" selects production. Any other non-empty value, for
            // example "live", selects the test environment and the test certificate.
            Boolean isTest = true;
            if (ENVIRONMENT.equals("LIVE")) {
                isTest = false;
            }

            Config config = new Config();
            config.setMerchantAccount(MERCHANT_ACCOUNT);
            // The certificate asset matches the chosen environment. A missing asset throws
            // FileNotFoundException, which is handled below, and the stream is closed when this
            // block exits.
            try (InputStream certStream = activity.getAssets().open(isTest ? "adyen-terminalfleet-test.pem" : "adyen-terminalfleet-live.pem")) {
                config.setTerminalCertificate(certStream);
            }
            config.setTerminalApiLocalEndpoint(URL);

            Client client = new Client(config);
            client.setEnvironment(isTest? Environment.TEST : Environment.LIVE, null);

            TerminalLocalAPI terminalApiLocal = new TerminalLocalAPI(client);

            // The key is passed together with the request to terminalApiLocal.request. The crypto
            // version is fixed at 1, while the key version comes from the settings.
            SecurityKey securityKey = new SecurityKey();
            securityKey.setAdyenCryptoVersion(1);
            securityKey.setKeyIdentifier(SECURITY_KEY_IDENTIFIER);
            securityKey.setPassphrase(SECURITY_KEY_PASSPHRASE);
            securityKey.setKeyVersion(SECURITY_KEY_VERSION);

            // The service ID is generated again on every attempt, so a retry through clone sends a
            // new ten-character ID while the transaction ID stays customOrderId.
            String saleID = PrefManager.getDevice();
            String serviceID = randomString(10);
            String transactionID = this.customOrderId;

            SaleToPOIRequest saleToPOIRequest = new SaleToPOIRequest();

            // The REVERSAL category and REQUEST type match the ReversalRequest body set below. The
            // device ID, the random service ID and the terminal POIID fill the header.
            MessageHeader messageHeader = new MessageHeader();
            messageHeader.setProtocolVersion("3.0");
            messageHeader.setMessageClass(MessageClassType.SERVICE);
            messageHeader.setMessageCategory(MessageCategoryType.REVERSAL);
            messageHeader.setMessageType(MessageType.REQUEST);
            messageHeader.setSaleID(saleID);
            messageHeader.setServiceID(serviceID);
            messageHeader.setPOIID(POIID);
            saleToPOIRequest.setMessageHeader(messageHeader);

            ReversalRequest paymentRequest = new ReversalRequest();

            OriginalPOITransaction originalPOITransaction = new OriginalPOITransaction();
            TransactionIdentification transactionIdentification = new TransactionIdentification();
            // The original transaction is referenced by customOrderId, and its timestamp is the
            // current time when this request is built.
            transactionIdentification.setTransactionID(transactionID);
            // DatatypeFactory.newInstance can throw DatatypeConfigurationException, which the
            // first catch below handles.
            transactionIdentification.setTimeStamp(
                    DatatypeFactory.newInstance().
                            newXMLGregorianCalendar(
                                    new GregorianCalendar()
                            )
            );
            originalPOITransaction.setPOITransactionID(transactionIdentification);
            paymentRequest.setOriginalPOITransaction(originalPOITransaction);

            paymentRequest.setReversalReason(ReversalReasonType.MERCHANT_CANCEL);

            saleToPOIRequest.setReversalRequest(paymentRequest);

            DishManager.eventInfo(TAG, "SaleToPOIVerifyRequest [Refund] saleID: "+saleID);
            DishManager.eventInfo(TAG, "SaleToPOIVerifyRequest [Refund] serviceID: "+serviceID);
            DishManager.eventInfo(TAG, "SaleToPOIVerifyRequest [Refund] transactionID: "+transactionID);

            TerminalAPIRequest terminalAPIRequest = new TerminalAPIRequest();
            terminalAPIRequest.setSaleToPOIRequest(saleToPOIRequest);

            // Sending the request
            TerminalAPIResponse terminalAPIResponse = terminalApiLocal.request(terminalAPIRequest, securityKey);

            // Set once the terminal call has returned, so an exception after this point still
            // leaves success true. Its message then reaches onPostExecute, where text that is not
            // JSON makes parsing throw and ends in onFail with the exception's class name.
            success = true;
            SaleToPOIResponse saleToPOIResponse = terminalAPIResponse.getSaleToPOIResponse();
            // A reply without a SaleToPOIResponse is reported as a terminal timeout, with a JSON
            // failed status.
            if (saleToPOIResponse == null) {
                JSONObject json = new JSONObject();
                json.put("status", "failed");
                json.put("message", "Timeout - No response from Terminal");
                return json.toString();
            }
            ReversalResponse paymentResponse = saleToPOIResponse.getReversalResponse();
            Response response = paymentResponse.getResponse();
            // The result is lowercased because onPostExecute compares the status field against the
            // lowercase word "success".
            String adyenStatus = String.valueOf(response.getResult());
            adyenStatus = adyenStatus.toLowerCase();
            DishManager.eventInfo(TAG, "Response [Refund] Result: "+response.getResult().toString());
            DishManager.eventInfo(TAG, "Response [Refund] AdditionalResponse: "+response.getAdditionalResponse());
            if (adyenStatus.equals("success")) {
                // Only on success is the terminal's own transaction ID read from POIData and
                // returned under transactionId.
                String adyenTransactionId = paymentResponse.getPOIData().getPOITransactionID().getTransactionID();
                JSONObject json = new JSONObject();
                json.put("status", adyenStatus);
                json.put("transactionId", adyenTransactionId);
                return json.toString();
            } else {
                JSONObject json = new JSONObject();
                json.put("status", adyenStatus);
                // Prefixing with "" turns a missing additional response into the text "null"
                // rather than dropping the key, so getString("message") in onPostExecute finds a
                // value.
                json.put("message", ""+response.getAdditionalResponse());
                return json.toString();
            }
        } catch (javax.xml.datatype.DatatypeConfigurationException e) {
            DishManager.eventError(TAG, "DatatypeConfigurationException has encountered "+e.getClass().getSimpleName()+":"+e.getMessage());
            return e.getMessage();
        } catch (CertificateException e) {
            DishManager.eventError(TAG, "CertificateException has encountered "+e.getClass().getSimpleName()+":"+e.getMessage());
            return e.getMessage();
        } catch (FileNotFoundException e) {
            DishManager.eventError(TAG, "FileNotFoundException has encountered "+e.getClass().getSimpleName()+":"+e.getMessage());
            return e.getMessage();
        } catch (Exception e) {
            DishManager.eventError(TAG, "Exception has encountered "+e.getClass().getSimpleName()+":"+e.getMessage());
            return e.getMessage();
        }
    }

    /**
     * Reads the flag shared by all instances, which is true from onPreExecute until the end of an
     * instance's onPostExecute.
     */
    public static boolean isActive() {
        return isActive;
    }

    @Override
    protected void onPostExecute(String aBoolean) {
        // The dialog is dismissed first because both outcome handlers can finish the activity.
        if (dialog != null) {
            dialog.dismiss();
        }
        try {
            // JSON is parsed only after the terminal call has completed. A string that is not JSON
            // makes the JSONObject constructor throw, and control moves to the catch below.
            if (success && !TextUtils.isEmpty(aBoolean)) {
                JSONObject json = new JSONObject(aBoolean);
                if (json.getString("status").compareTo("success") == 0) {
                    DishManager.eventInfo(TAG,"Success:" + json.getString("transactionId"));
                    onSuccess(activity, json);
                } else {
                    onFail(this, activity, "Terminal Error:" + json.getString("message"));
                }
            } else {
                // Exception messages and validation JSON arrive here as text. A null result, such
                // as an exception without a message, gets the fixed closed-connection text.
                if (aBoolean != null) {
                    onFail(this, activity,"Terminal Error:" + aBoolean);
                } else {
                    onFail(this, activity,"The connection to the terminal has closed without any respond.");
                }
            }
        } catch (Exception e) {
            onFail(this, activity, e.getClass().getSimpleName()+":"+e.getMessage());
        }
        // This line is reached after an exception from parsing or from onSuccess, because the
        // catch turns such exceptions into onFail.
        isActive = false;
    }

    /**
     * Returns the stored intent with the success code and closes the activity. The toast shows an
     * empty ID when transactionId is absent.
     */
    public void onSuccess(Activity activity, JSONObject json) {
        AlertUtils.showToast(activity, "Refund Payment Success\n"+ json.optString("transactionId", ""));
        activity.setResult(PaymentActivity.PAYMENT_RESULT_CODE_SUCCESS, intent);
        activity.finish();
    }

    /**
     * When no DishManager instance exists, the user is not a cashier, or no task is given, the
     * refund is declined at once. A cashier instead gets a dialog offering cancel or retry.
     */
    public void onFail(AsyncAdyenRefundPaymentLocal terminal, Activity activity, String msg) {
        DishManager dishManager = DishManager.getInstance();

        // In this branch the fail result is set on the stored intent and the activity is finished.
        if (terminal == null || dishManager == null || !dishManager.isUserCashier()) {
            AlertUtils.showToast(activity, "Refund Declined: " + msg);
            activity.setResult(PaymentActivity.PAYMENT_RESULT_CODE_FAIL, intent);
            activity.finish();
        } else {
            MessageDialogBuilder dialogBuilder = new MessageDialogBuilder(activity);
            dialogBuilder
                    .setMessageTitle("Adyen Terminal Error")
                    .setMessageMessage2(msg)
                    .setPositiveText(activity.getString(R.string.button_cancel))
                    .setNeutralText("Retry")
                    .addMessageDialogListener(dialogBuilder.new MessageDialogListener() {
                        @Override
                        public void onPositiveClick(DialogInterface dialog, int which) {
                            AlertUtils.showToast(activity, "Payment Declined: " + msg);
                            // This intent belongs to the task that failed, which is the same task
                            // passed in as terminal when onPostExecute calls onFail.
                            activity.setResult(PaymentActivity.PAYMENT_RESULT_CODE_FAIL, AsyncAdyenRefundPaymentLocal.this.intent);
                            activity.finish();
                        }

                        @Override
                        public void onNegativeClick(DialogInterface dialog, int which) {
                            terminal.clone().execute(2);
                        }

                        @Override
                        public void onNeutralClick(DialogInterface dialog, int which) {
                            // Retry runs a clone because this instance has already executed, and
                            // doInBackground does not read the argument.
                            terminal.clone().execute(0);
                        }
                    })
                    .create().show();
        }
    }

}

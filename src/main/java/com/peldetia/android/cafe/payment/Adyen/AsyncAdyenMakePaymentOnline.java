/*
 * Takes one card payment for an order through the Adyen cloud Terminal API as a background task,
 * then records the outcome on the order and closes the calling activity. The constructor reads
 * connection overrides from a '#'-separated terminal string and merchant settings from MyPlan. The
 * background step first asks the terminal for the status of the last payment sent for this order
 * and amount. It sends a new payment only when no approved earlier one exists, and returns a small
 * JSON string. On the UI thread that string is turned into an order update with onSuccess, or a
 * decline or retry prompt with onFail. A static map of service IDs per reference, and the order's
 * stored temporary receipt number, carry over between attempts, so a retry checks the previous
 * attempt before charging again.
 */
package com.peldetia.android.cafe.payment.Adyen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import com.adyen.Client;
import com.adyen.Config;
import com.adyen.enums.Environment;
import com.adyen.model.nexo.AmountsReq;
import com.adyen.model.nexo.DocumentQualifierType;
import com.adyen.model.nexo.ErrorConditionType;
import com.adyen.model.nexo.MessageCategoryType;
import com.adyen.model.nexo.MessageClassType;
import com.adyen.model.nexo.MessageHeader;
import com.adyen.model.nexo.MessageReference;
import com.adyen.model.nexo.MessageType;
import com.adyen.model.nexo.PaymentRequest;
import com.adyen.model.nexo.PaymentResponse;
import com.adyen.model.nexo.PaymentTransaction;
import com.adyen.model.nexo.Response;
import com.adyen.model.nexo.SaleData;
import com.adyen.model.nexo.SaleToPOIRequest;
import com.adyen.model.nexo.SaleToPOIResponse;
import com.adyen.model.nexo.TransactionIdentification;
import com.adyen.model.nexo.TransactionStatusRequest;
import com.adyen.model.nexo.TransactionStatusResponse;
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
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.TerminalPaymentData;
import com.welnetia.sdk.setting.PrefManager;

import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs once per attempt, since an AsyncTask can only be executed a single time; a retry runs a
 * fresh instance made by clone.
 */
public class AsyncAdyenMakePaymentOnline extends AsyncTask<Integer, String, String> {
    final static String TAG = "AsyncAdyenMakePaymentOnline";
    /**
     * Shared by all instances: set true in onPreExecute and cleared at the end of onPostExecute,
     * so it reports whether a payment attempt is under way.
     */
    static boolean isActive = false;
    String URL="https://terminal-api-test.adyen.com";
    String MERCHANT_ACCOUNT="";
    String ENVIRONMENT="";
    String POIID="";
    String CURRENCY="";
    String API_KEY="";
    int port=8888;
    String refId=null ;
    long receiptNo = 0;
    int SERVER_TIMEOUT = 5;
    ProgressDialog dialog;
    Activity activity;
    ImageView imageProgress;
    TextView textProgress;
    String terminal;
    Order order;
    String paymentName;
    double amount;
    Intent intent;

    AtomicBoolean respond;
    /**
     * Set true once the terminal has answered a request; onPostExecute parses the result as JSON
     * only while this is true.
     */
    boolean success;
    String msg;

    public AsyncAdyenMakePaymentOnline(Activity activity, String terminal, ImageView imageProgress, TextView textProgress, Intent intent, Order order, String paymentName, double amount) {
        if (!TextUtils.isEmpty(terminal)) {
            String[] urls = terminal.split("#");

            if(urls.length>1) {
                this.URL = urls[1];
            }

            if(urls.length>2) {
                try {
                    this.port=Integer.parseInt(urls[2]);
                }
                catch (Exception e) {
                }
            }

            if(urls.length>3) {
                try {
                    this.SERVER_TIMEOUT = Integer.parseInt(urls[3]);
                } catch (Exception e) {
                }
            }
        }

        this.activity = activity;
        this.imageProgress = imageProgress;
        this.textProgress = textProgress;
        this.terminal = terminal;
        this.order = order;
        this.paymentName = paymentName;
        this.amount = amount;
        this.intent = intent;

        this.respond = new AtomicBoolean(false);
        this.success = false;
        this.msg = null;

        // Client devices read the Adyen payment settings through one set of MyPlan getters, and
        // other devices through the plan-level getters; doInBackground rejects any of the five
        // values that is empty.
        if (PrefManager.isClient()) {
            this.MERCHANT_ACCOUNT = MyPlan.getAdyenPaymentMerchantAccount(activity);
            this.ENVIRONMENT = MyPlan.getAdyenPaymentEnvironment(activity);
            this.POIID = MyPlan.getAdyenPaymentPoiid(activity);
            this.CURRENCY = MyPlan.getAdyenPaymentCurrency(activity);
            this.API_KEY = MyPlan.getAdyenPaymentApiKey(activity);
        } else {
            this.MERCHANT_ACCOUNT = MyPlan.getPlanAdyenPaymentMerchantAccount(activity);
            this.ENVIRONMENT = MyPlan.getPlanAdyenPaymentEnvironment(activity);
            this.POIID = MyPlan.getPlanAdyenPaymentPoiid(activity);
            this.CURRENCY = MyPlan.getPlanAdyenPaymentCurrency(activity);
            this.API_KEY = MyPlan.getPlanAdyenPaymentApiKey(activity);
        }

        if (PrefManager.isDebug()) {
            DishManager.eventInfo(TAG, "URL: " + this.URL);
            DishManager.eventInfo(TAG, "PORT: " + this.port);
            DishManager.eventInfo(TAG, "SERVER_TIMEOUT: " + this.SERVER_TIMEOUT);
            DishManager.eventInfo(TAG, "MERCHANT_ACCOUNT: " + this.MERCHANT_ACCOUNT);
            DishManager.eventInfo(TAG, "ENVIRONMENT: " + this.ENVIRONMENT);
            DishManager.eventInfo(TAG, "POIID: " + this.POIID);
            DishManager.eventInfo(TAG, "CURRENCY: " + this.CURRENCY);
            // The API key itself is never written to the log
            DishManager.eventInfo(TAG, "API_KEY: " + (TextUtils.isEmpty(this.API_KEY) ? "(empty)" : "****"));
        }
    }

    @Override
    public AsyncAdyenMakePaymentOnline clone() {
        // Builds a new task with the same order, amount and payment name so a retry can run; the
        // image view is passed as null while the text view is kept, so the retry reports progress
        // the same way.
        return new AsyncAdyenMakePaymentOnline(activity, terminal, null, textProgress, intent, order, paymentName, amount);
    }

    static final String BASE62_ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    static SecureRandom rnd = new SecureRandom();

    // Service ID of the last payment sent for each refId, so a later status check can find it
    static Map<String, String> lastServiceIDs = new ConcurrentHashMap<>();

    /**
     * Picks len characters from the 62-character alphabet with SecureRandom; nextInt(62) covers
     * every index of the alphabet, and len 0 returns an empty string.
     */
    static String randomString( int len ){
        StringBuilder sb = new StringBuilder( len );
        for( int i = 0; i < len; i++ )
            sb.append( BASE62_ALPHABET.charAt( rnd.nextInt(62)) );
        return sb.toString();
    }

    /**
     * Gives the first len lowercase hex digits of the MD5 hash of key in UTF-8, so the same key
     * always gives the same ID. The inner loop pads for the leading zeros that
     * BigInteger.toString(16) drops: "00" for each zero byte at the start and "0" when the first
     * non-zero byte is below 16. The padded 32-digit hex is appended once per digest byte, so the
     * string is long enough for substring as long as len is at most 32.
     */
    static String randomString( String key, int len ) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] digest = md.digest(EncodingUtils.getBytes(key, "UTF8"));

        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < digest.length; i++) {
            for (byte world : digest) {
                if (world == 0) {
                    hexString.append("00");
                } else if ((world & 0xf) == world) {
                    hexString.append("0");
                    break;
                } else {
                    break;
                }
            }
            hexString.append(new BigInteger(1, digest).toString(16));
        }

        return hexString.toString().substring(0, len);
    }


    /**
     * Decodes the terminal's Base64 additional response and parses it as a JSON object; it returns
     * null when the text is not Base64 or not a JSON object, and callers check for null before
     * reading it.
     */
    static JSONObject convertBase64ToObject(String additionalResponse) {
        JSONObject jsonObject = null;
        try {

            byte[] data = Base64.decode(additionalResponse, Base64.DEFAULT);
            String text = new String(data);
            jsonObject = new JSONObject(text);   //Make sure the string is VALID json string
        } catch (JSONException e) {
            //Not a valid json string.
        } catch (IllegalArgumentException e) {
            //Not valid base64.
        }

        return jsonObject;
    }


    @Override
    protected void onPreExecute() {
        isActive = true;

        if (textProgress == null) {
            dialog = new ProgressDialog(activity);
            dialog.setCancelable(false);
            dialog.setMessage("Checking Adyen Terminal...");
            dialog.show();
        } else {
            this.textProgress.setText("Checking Adyen Terminal...");
        }

        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Integer... params) {
        // A final receipt number is used as is; otherwise a temporary one is issued once and
        // stored on the order, so later attempts for the same order reuse it and build the same
        // refId.
        if (order.getReceiptNo() == 0) {
            if (order.getTempReceiptNo() != 0) {
                receiptNo = order.getTempReceiptNo();
            } else {
                DishManager dishManager = DishManager.getInstance();
                if (dishManager == null) {
                    return "WelneTia is not ready! Not able to issue receipt no.";
                }

                receiptNo = dishManager.getNextReceiptNo();

                order.setTempReceiptNo(receiptNo);
            }
        } else {
            receiptNo = order.getReceiptNo();
        }

        try {
            String serviceID = "";

            // Each missing setting returns a failed-status JSON while success is still false, so
            // onPostExecute shows the whole JSON text after "Terminal Error:".
            if (MERCHANT_ACCOUNT.equals("")) {
                JSONObject res = new JSONObject();
                res.put("status", "failed");
                res.put("message", "No Merchant Account");
                return res.toString();
            }

            if (ENVIRONMENT.equals("")) {
                JSONObject res = new JSONObject();
                res.put("status", "failed");
                res.put("message", "No Environment");
                return res.toString();
            }

            if (POIID.equals("")) {
                JSONObject res = new JSONObject();
                res.put("status", "failed");
                res.put("message", "No POIID");
                return res.toString();
            }

            if (CURRENCY.equals("")) {
                JSONObject res = new JSONObject();
                res.put("status", "failed");
                res.put("message", "No CURRENCY");
                return res.toString();
            }

            if (API_KEY.equals("")) {
                JSONObject res = new JSONObject();
                res.put("status", "failed");
                res.put("message", "No API KEY");
                return res.toString();
            }

            // true selects the LIVE environment
            Boolean isTest = false;
            // The match is case-sensitive: only exactly "LIVE" picks the live environment, and any
            // other value, such as "live" or "TEST", picks the test one.
            if (ENVIRONMENT.equals("LIVE")) {
                isTest = true;
            }

            // Rounds the amount to whole cents; for example 12.5 gives 1250. The reference is then
            // the first 8 characters of the device ID, the cents and the formatted receipt number
            // joined by '-', so the same order and amount always yield the same refId.
            Integer amountInCents = new Integer((int) Math.round(amount * 100));
            // substring(0, 8) throws when the device ID is shorter than 8 characters; the general
            // catch below then returns that exception's message.
            refId = PrefManager.getDevice().substring(0, 8) + "-" + amountInCents.toString() + "-" + DishManager.formatOrderNo(receiptNo);

            Calendar calendar = Calendar.getInstance();
            long milli = calendar.getTimeInMillis();

            // Set cloud endpoint and API key
            Config config = new Config();
            config.setApiKey(API_KEY);

            // Create client from configuration
            Client client = new Client(config);
            client.setEnvironment(isTest ? Environment.LIVE : Environment.TEST, null);
            // setEnvironment sets the environment's own cloud host; a URL in the terminal text replaces it
            if (terminal.split("#").length > 1) {
                config.setTerminalApiCloudEndpoint(URL);
            }

            // Create the main terminalCloudAPI object
            TerminalCloudAPI terminalCloudAPI = new TerminalCloudAPI(client);

            String version = "3.0";
            String saleInitial = PrefManager.getDevice();

            // Setup Payment service ID
            serviceID = randomString(refId, 10);

            // Create payment and verify requests
            SaleToPOIRequest saleToPOIRequest = new SaleToPOIRequest();

            SaleToPOIRequest saleToPOIVerifyRequest = new SaleToPOIRequest();

            MessageHeader messageHeader = new MessageHeader();
            messageHeader.setProtocolVersion(version);
            messageHeader.setMessageClass(MessageClassType.SERVICE);
            messageHeader.setMessageCategory(MessageCategoryType.PAYMENT);
            messageHeader.setMessageType(MessageType.REQUEST);
            messageHeader.setSaleID(saleInitial);
            messageHeader.setServiceID(serviceID);
            messageHeader.setPOIID(POIID);
            saleToPOIRequest.setMessageHeader(messageHeader);

            DishManager.eventInfo(TAG, "SaleToPOIVerifyRequest [Payment] saleID: " + saleInitial);
            DishManager.eventInfo(TAG, "SaleToPOIVerifyRequest [Payment] serviceID: " + serviceID);


            //Verify Payment start
            String saleVerifyInitial = saleInitial;
            // The status query needs its own service ID, distinct from the payment it refers to,
            // so this one is random.
            String serviceVerifyID = randomString(10);

            MessageHeader messageVerifyHeader = new MessageHeader();
            messageVerifyHeader.setProtocolVersion(version);
            messageVerifyHeader.setMessageClass(MessageClassType.SERVICE);
            messageVerifyHeader.setMessageCategory(MessageCategoryType.TRANSACTION_STATUS);
            messageVerifyHeader.setMessageType(MessageType.REQUEST);
            messageVerifyHeader.setSaleID(saleVerifyInitial);
            messageVerifyHeader.setServiceID(serviceVerifyID);
            messageVerifyHeader.setPOIID(POIID);
            saleToPOIVerifyRequest.setMessageHeader(messageVerifyHeader);

            DishManager.eventInfo(TAG, "SaleToPOIVerifyRequest [Verify Payment] saleID: " + saleVerifyInitial);
            DishManager.eventInfo(TAG, "SaleToPOIVerifyRequest [Verify Payment] serviceVerifyID: " + serviceVerifyID);

            TransactionStatusRequest transactionStatusRequest = new TransactionStatusRequest();

            // Asks the terminal to repeat the earlier payment's result, including cashier and
            // customer receipt documents, in the status response.
            transactionStatusRequest.setReceiptReprintFlag(Boolean.TRUE);

            transactionStatusRequest.getDocumentQualifier().add(DocumentQualifierType.CASHIER_RECEIPT);
            transactionStatusRequest.getDocumentQualifier().add(DocumentQualifierType.CUSTOMER_RECEIPT);

            // This points the status query at the last payment sent for this refId.
            MessageReference messageReference = new MessageReference();
            messageReference.setSaleID(saleInitial);
            messageReference.setServiceID(lastServiceIDs.containsKey(refId) ? lastServiceIDs.get(refId) : serviceID);
            messageReference.setMessageCategory(MessageCategoryType.PAYMENT);
            transactionStatusRequest.setMessageReference(messageReference);

            saleToPOIVerifyRequest.setTransactionStatusRequest(transactionStatusRequest);

            TerminalAPIRequest terminalVerifyAPIRequest = new TerminalAPIRequest();
            terminalVerifyAPIRequest.setSaleToPOIRequest(saleToPOIVerifyRequest);

            // Blocks until the cloud API answers; a response with no SaleToPOIResponse is reported
            // as a timeout and stops before any payment is sent.
            TerminalAPIResponse terminalVerifyAPIResponse = terminalCloudAPI.sync(terminalVerifyAPIRequest);
            SaleToPOIResponse saleToPOIVerifyResponse = terminalVerifyAPIResponse.getSaleToPOIResponse();
            if (saleToPOIVerifyResponse == null) {
                JSONObject res = new JSONObject();
                res.put("status", "failed");
                res.put("message", "Timeout - No response from Terminal");
                return res.toString();
            }

            TransactionStatusResponse transactionStatusResponse = saleToPOIVerifyResponse.getTransactionStatusResponse();

            Response terminalResponse = transactionStatusResponse.getResponse();
            String ResponseResult = String.valueOf(terminalResponse.getResult()).toLowerCase();
            DishManager.eventInfo(TAG, "ResponseVerify [Verify Payment] Result: " + terminalResponse.getResult().toString());

            // Success here means the terminal found the referenced earlier payment; its own
            // outcome is read from the repeated response body below.
            if (ResponseResult.equals("success")) {
                success = true;

                PaymentResponse verifyPaymentResponse = transactionStatusResponse.getRepeatedMessageResponse().getRepeatedResponseMessageBody().getPaymentResponse();
                String savedTransactionID = verifyPaymentResponse.getPOIData().getPOITransactionID().getTransactionID();

                Response response = verifyPaymentResponse.getResponse();
                DishManager.eventInfo(TAG, "ResponseVerify [Verify Payment] Result: " + response.getResult().toString());


                DishManager.eventInfo(TAG, "ResponseVerify [Verify Payment] AdditionalResponse: " + response.getAdditionalResponse().toString());
                String verifySuccess = String.valueOf(response.getResult()).toLowerCase();

                // The earlier payment was approved, so its transaction details are returned and no
                // new payment is sent, which keeps a retry from charging the customer twice.
                if (verifySuccess.equals("success")) {
                    String transactionId = savedTransactionID;
                    JSONObject res = new JSONObject();
                    res.put("status", ResponseResult);
                    res.put("customOrderId", refId);
                    res.put("transactionId", transactionId);
                    res.put("amountInCents", amountInCents);

                    JSONObject respObj = convertBase64ToObject(response.getAdditionalResponse());
                    if (respObj != null && respObj.has("additionalData") ) {
                        JSONObject additionalData = respObj.getJSONObject("additionalData");
                        if (additionalData.has("paymentMethod")) {
                            // Underscores become spaces and the text is upper-cased, so a method
                            // "a_b" is shown as "A B"; cardSummary is shown after five asterisks,
                            // and txdate and txtime are joined only when both are present.
                            String payMethod = additionalData.getString("paymentMethod").replace("_", " ").toUpperCase();
                            res.put("paymentType", payMethod);
                        }
                        if (additionalData.has("cardSummary")) {
                            String cardNo = additionalData.getString("cardSummary");
                            res.put("pan", "*****" + cardNo);
                        }
                        if (additionalData.has("txdate") && additionalData.has("txtime")) {
                            String tranDate = additionalData.getString("txdate") + " " + additionalData.getString("txtime");
                            res.put("date", tranDate);
                        }

                    }

                    return res.toString();
                } else if (verifySuccess.equals("failure")) {
                    DishManager.eventInfo(TAG, "ResponseVerify [Verify Payment] ErrorCondition: " + response.getErrorCondition().toString());
                }

                // The earlier attempt did not succeed, so a random ID is used
                // for the new payment to keep it distinct from that attempt.
                serviceID = randomString(10);

                version = "3.0";
                // Reset the payment header with the new service ID
                messageHeader.setProtocolVersion(version);
                messageHeader.setMessageClass(MessageClassType.SERVICE);
                messageHeader.setMessageCategory(MessageCategoryType.PAYMENT);
                messageHeader.setMessageType(MessageType.REQUEST);
                messageHeader.setSaleID(saleInitial);
                messageHeader.setServiceID(serviceID);
                messageHeader.setPOIID(POIID);
                saleToPOIRequest.setMessageHeader(messageHeader);

                DishManager.eventInfo(TAG, "Retry Create new Service ID: " + serviceID);
            } else {
                Response response = transactionStatusResponse.getResponse();
                ErrorConditionType error = response.getErrorCondition();

                DishManager.eventInfo(TAG, "ResponseVerify [Verify Payment] Result: " + response.getResult().toString());
                DishManager.eventInfo(TAG, "ResponseVerify [Verify Payment] AdditionalResponse: " + response.getAdditionalResponse().toString());

                if (ResponseResult.equals("failure")) {
                    DishManager.eventInfo(TAG, "ResponseVerify [Verify Payment] ErrorCondition: " + response.getErrorCondition().toString());
                }

                // NOT_FOUND means no earlier payment exists for the referenced ID, so the code
                // goes on to send a new payment with the current serviceID. Any other error
                // returns that status and the additional response as the message, with success set
                // so onPostExecute reads it as JSON.
                if (!error.toString().equals("NOT_FOUND")) {
                    success = true;

                    JSONObject res = new JSONObject();
                    res.put("status", ResponseResult);
                    res.put("message", response.getAdditionalResponse() + "" );

                    return res.toString();
                }
            }

            // The terminal transaction ID is refId with the current time as timestamp, and the
            // amount is sent in currency units rather than cents, for example 12.5 and not 1250.
            PaymentRequest paymentRequest = new PaymentRequest();

            SaleData saleData = new SaleData();
            TransactionIdentification t = new TransactionIdentification();
            t.setTransactionID(refId);
            GregorianCalendar gregorianCalendar = new GregorianCalendar();
            XMLGregorianCalendar timeStamp = DatatypeFactory.newInstance().newXMLGregorianCalendar(gregorianCalendar);
            t.setTimeStamp(timeStamp);
            saleData.setSaleTransactionID(t);
            paymentRequest.setSaleData(saleData);

            PaymentTransaction paymentTransaction = new PaymentTransaction();
            AmountsReq amountsReq = new AmountsReq();
            amountsReq.setCurrency(CURRENCY);
            amountsReq.setRequestedAmount(BigDecimal.valueOf(amount));
            paymentTransaction.setAmountsReq(amountsReq);
            paymentRequest.setPaymentTransaction(paymentTransaction);

            saleToPOIRequest.setPaymentRequest(paymentRequest);

            TerminalAPIRequest terminalAPIRequest = new TerminalAPIRequest();
            terminalAPIRequest.setSaleToPOIRequest(saleToPOIRequest);


            // Recorded before the blocking call, so that if it throws or times out, the next
            // attempt's status check refers to this exact payment instead of the derived ID.
            lastServiceIDs.put(refId, serviceID);
            TerminalAPIResponse terminalAPIResponse = terminalCloudAPI.sync(terminalAPIRequest);

            // Set as soon as the call returns, so even a missing response body or a declined
            // payment is read in onPostExecute as a JSON status.
            success = true;
            SaleToPOIResponse saleToPOIResponse = terminalAPIResponse.getSaleToPOIResponse();

            if (saleToPOIResponse == null) {
                JSONObject res = new JSONObject();
                res.put("status", "failed");
                res.put("message", "Timeout - No response from Terminal");
                return res.toString();
            }


            PaymentResponse paymentResponse = saleToPOIResponse.getPaymentResponse();
            Response terminalPaymentResponse = paymentResponse.getResponse();

            DishManager.eventInfo(TAG, "ResponseVerify [Payment] Result: " + terminalPaymentResponse.getResult().toString());
            DishManager.eventInfo(TAG, "ResponseVerify [Payment] AdditionalResponse: " + terminalPaymentResponse.getAdditionalResponse().toString());
            // The result enum is lower-cased so that it compares with "success" and "failure"; it
            // is also stored as the status that onPostExecute checks.
            String resultTerminal = String.valueOf(terminalPaymentResponse.getResult()).toLowerCase();

            if (resultTerminal.equals("success")) {
                String transactionId = paymentResponse.getPOIData().getPOITransactionID().getTransactionID();
                JSONObject res = new JSONObject();
                res.put("status", resultTerminal);
                res.put("customOrderId", refId);
                res.put("transactionId", transactionId);
                res.put("amountInCents", amountInCents);

                JSONObject respObj = convertBase64ToObject(terminalPaymentResponse.getAdditionalResponse());
                if (respObj != null && respObj.has("additionalData") ) {
                    JSONObject additionalData = respObj.getJSONObject("additionalData");
                    if (additionalData.has("paymentMethod")) {
                        String payMethod = additionalData.getString("paymentMethod").replace("_", " ").toUpperCase();
                        res.put("paymentType", payMethod);
                    }
                    if (additionalData.has("cardSummary")) {
                        String cardNo = additionalData.getString("cardSummary");
                        res.put("pan", "*****" + cardNo);
                    }
                    if (additionalData.has("txdate") && additionalData.has("txtime")) {
                        String tranDate = additionalData.getString("txdate") + " " + additionalData.getString("txtime");
                        res.put("date", tranDate);
                    }
                }

                return res.toString();
            } else if (resultTerminal.equals("failure")) {
                DishManager.eventInfo(TAG, "ResponseVerify [Payment] ErrorCondition: " + terminalPaymentResponse.getErrorCondition().toString());
            }

            // Any result other than success returns that status with the raw additional response
            // as the message; string concatenation turns a missing response into the text "null".
            JSONObject res = new JSONObject();
            res.put("status", resultTerminal);
            res.put("message", terminalPaymentResponse.getAdditionalResponse() + "");

            return res.toString();

        } catch (DatatypeConfigurationException err) {
            DishManager.eventError(TAG, "DatatypeConfigurationException has encountered " + err.getClass().getSimpleName() + ":" + err.getMessage());
            return err.getMessage();
        }
        catch (FileNotFoundException err) {
            DishManager.eventError(TAG, "FileNotFoundException has encountered " + err.getClass().getSimpleName() + ":" + err.getMessage());
            return err.getMessage();
        }
        catch (Exception err) {
            DishManager.eventError(TAG, "Exception has encountered " + err.getClass().getSimpleName() + ":" + err.getMessage());
            return err.getMessage();
        }
    }

    public static boolean isActive() {
        return isActive;
    }

    @Override
    protected void onPostExecute(String result) {
        if (dialog != null) {
            dialog.dismiss();
        }

        try {
            if (success && !TextUtils.isEmpty(result)) {
                JSONObject object = new JSONObject(result);
                if (object.getString("status").compareTo("success") == 0) {
                    DishManager.eventInfo(TAG, "Success:" + object.getString("transactionId"));
                    onSuccess(activity, object);
                } else {
                    onFail(this, activity, "Terminal Error:" + object.getString("message"));
                }
            } else if (result != null) {
                onFail(this, activity, "Terminal Error:" + result);
            } else {
                onFail(this, activity, "The connection to the terminal has closed without any respond.");
            }
        } catch (Exception e) {
            onFail(this, activity, e.getClass().getSimpleName() + ":" + e.getMessage());
        }

        isActive = false;
    }

    /**
     * Builds a terminal payment record and a receipt note from the result JSON, with each missing
     * field read as an empty string. It then updates the order's paid modes, saves the record and
     * note on the order, marks the order dirty, and finishes the activity with the success code.
     * The recorded amount is the requested amount, not a value read back from the terminal.
     */
    public void onSuccess(Activity activity, JSONObject object) {
        String cardType = "";
        double amt = amount;
        StringBuilder builder = new StringBuilder();
        boolean isFound = false;
        TerminalPaymentData paymentTerminal = null;

        try {
            cardType = object.optString("paymentType", "").toUpperCase();

            paymentTerminal = new TerminalPaymentData(new JSONObject());
            paymentTerminal.setProvider("adyenonline");
            paymentTerminal.setAllowReopen(false);
            paymentTerminal.setUser(PrefManager.getActorInfo(activity));
            paymentTerminal.setStatus("APPROVED");
            paymentTerminal.setAccount(cardType + ": " + object.optString("pan", ""));
            builder.append("\n" + paymentTerminal.getAccount());

            // formatPrice is called with false for the stored amount and true for the receipt
            // line; an exception anywhere in this block is logged, and the order is still updated
            // with whatever fields were set before it.
            paymentTerminal.setAmount(DishManager.getInstance().formatPrice(amt, false));
            builder.append("\nAMT: " + DishManager.getInstance().formatPrice(amt, true));

            paymentTerminal.setReceiptNo(object.optString("customOrderId", ""));

            paymentTerminal.setTranDate(object.optString("date", ""));
            builder.append("\nTIME: " + paymentTerminal.getTranDate());

            paymentTerminal.setTranId(object.optString("transactionId", ""));
            builder.append("\nTRAN ID: " + paymentTerminal.getTranId());

            String approvalCode = object.optString("approvalCode", "");
            if (!TextUtils.isEmpty(approvalCode)) {
                builder.append("\nAPPROVAL CODE: " + approvalCode);
            }

            if (!TextUtils.isEmpty(refId)) {
                builder.append("\nREF ID: " + refId);
            }

            paymentTerminal.setUser(PrefManager.getActorInfo(activity));
        } catch (Exception err) {
            DishManager.eventError(TAG, "onSuccess  has encountered " + err.getClass().getSimpleName() + ":" + err.getMessage());
        }

        // The card type becomes a suffix on the payment name, so "Card" with type "VISA" is
        // recorded as "Card (VISA)".
        if (!TextUtils.isEmpty(cardType)) {
            cardType = " (" + cardType + ")";
        }

        // Only the first paid-mode entry whose type matches paymentName is updated and renamed;
        // when none matches, a new entry is added with the suffixed name.
        for (PaymentDetail detail: order.getPaidMode().getList()) {
            if (detail.getType().compareType(paymentName)) {
                detail.setAmount(amt,amt);
                detail.getType().set(paymentName + cardType);
                isFound = true;
                break;
            }
        }

        if (!isFound) {
            order.getPaidMode().add(paymentName + cardType, amt, amt);
        }

        // Stays null when building the record threw before the constructor returned, and then no
        // terminal record is added to the order.
        if (paymentTerminal != null) {
            order.addPaymentTerminal(paymentTerminal);
        }

        order.setSpecialNote(builder.toString(), true);
        order.setDirty(true);

        AlertUtils.showToast(activity, "Payment Success" + "\n" + builder.toString());

        activity.setResult(PaymentActivity.PAYMENT_RESULT_CODE_SUCCESS, intent);
        activity.finish();
    }

    /**
     * Cashiers get a dialog with Cancel, which declines the payment and finishes the activity, and
     * Retry, which runs a clone of this task. Other users, or a missing DishManager, get the
     * decline straight away: a toast, the fail result code, and the activity finished.
     */
    public void onFail(AsyncAdyenMakePaymentOnline terminal, Activity activity, String msg) {
        DishManager dishManager = DishManager.getInstance();

        if (terminal != null && dishManager != null && dishManager.isUserCashier()) {
            MessageDialogBuilder messageDialogBuilder = new MessageDialogBuilder(activity);
            messageDialogBuilder
                    .setMessageTitle("Adyen Terminal Error")
                    .setMessageMessage2(msg)
                    .setPositiveText(activity.getString(R.string.button_cancel))
                    .setNeutralText("Retry")
                    .addMessageDialogListener(messageDialogBuilder.new MessageDialogListener() {
                        @Override
                        public void onPositiveClick(DialogInterface dialog, int which) {
                            AlertUtils.showToast(activity, "Payment Declined: " + msg);
                            activity.setResult(PaymentActivity.PAYMENT_RESULT_CODE_FAIL, AsyncAdyenMakePaymentOnline.this.intent);
                            activity.finish();
                        }

                        @Override
                        public void onNegativeClick(DialogInterface dialog, int which) {
                            terminal.clone().execute(2);
                        }

                        @Override
                        public void onNeutralClick(DialogInterface dialog, int which) {
                            // The clone reuses the same order, so its temporary receipt number and
                            // the stored service ID lead the new attempt to check the previous
                            // payment first.
                            terminal.clone().execute(0);
                        }
                    })
                    .create().show();
        } else {
            AlertUtils.showToast(activity, "Payment Declined: " + msg);
            activity.setResult(PaymentActivity.PAYMENT_RESULT_CODE_FAIL, intent);
            activity.finish();
        }
    }
}

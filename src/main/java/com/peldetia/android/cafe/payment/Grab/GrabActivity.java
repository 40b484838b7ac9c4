package com.peldetia.android.cafe.payment.Grab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.payment.PaymentActivity;
import com.peldetia.android.cafe.printer.Sunmi.PrintBarcode;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.TerminalPaymentData;
import com.welnetia.sdk.payment.grab.Pref;
import com.welnetia.sdk.payment.grab.Setup;
import com.welnetia.sdk.setting.PrefManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

/**
 * GrabPay payment of the current order through the Grab partner API for point-of-sale terminals.
 * A merchant QR code is created for the amount and shown to the customer, then the transaction is
 * polled until Grab reports it as paid or failed. On success the payment is written into the
 * current order and PAYMENT_RESULT_CODE_SUCCESS is returned to the caller; a cancel returns
 * PAYMENT_RESULT_CODE_FAIL. The API address and the partner credentials come from the Grab setup
 * (payment.grab Pref/Setup).
 */
public class GrabActivity extends Activity {
    static final String TAG = "GrabActivity";

    static final String API_PATH = "/grabpay/partner/v1/terminal";
    static final String CONTENT_TYPE = "application/json";
    static final int TIMEOUT = 15000;

    /**
     * Delay between two status checks, in milliseconds.
     */
    static final long POLL_INTERVAL = 2000;
    /**
     * After this many checks the manual refresh button stays visible.
     */
    static final int POLL_SHOW_REFRESH = 15;

    enum PAYMENT_STATE {
        NEW,    //QR code not created yet
        CREATE, //QR code shown, waiting for the customer
        PAID
    }

    enum MSG_TYPE {
        ERROR,
        INFO,
        PROGRESS
    }

    Intent intent;
    DishManager manager;
    Setup setup;
    Order curOrder;
    String paymentType, terminal;
    double amount;
    /**
     * Amount in the currency's minor unit, e.g. 12.34 gives 1234.
     */
    long amountVal;

    PAYMENT_STATE state = PAYMENT_STATE.NEW;
    boolean canceled = false;
    String partnerTxID = null;
    String txID = null;
    String transactionTime = null;
    int inquiryCount = 0;

    ImageView imageQR;
    TextView textProgress, textAmount;
    ProgressBar progressBar;
    Button btnCancel, btnRetry, btnRefreshPayment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grab_payment);

        imageQR = (ImageView) findViewById(R.id.printQR);
        textProgress = (TextView) findViewById(R.id.text_msg);
        textAmount = (TextView) findViewById(R.id.text_payment);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        btnCancel = (Button) findViewById(R.id.button_cancel);
        btnRetry = (Button) findViewById(R.id.button_retry);
        btnRefreshPayment = (Button) findViewById(R.id.button_refreshPaymentStatus);

        manager = DishManager.getInstance();
        if (manager == null) {
            finish();
            return;
        }
        setup = new Pref(this).getSetup();
        onNewIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        canceled = true;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            try {
                if (PaymentActivity.ACTION_PAYMENT.equals(intent.getAction())) {
                    this.intent = intent;
                    amount = intent.getDoubleExtra(PaymentActivity.AMOUNT, 0);
                    amountVal = Math.round(amount * 100);
                    paymentType = intent.getStringExtra(PaymentActivity.PAYMENT_TYPE);
                    terminal = intent.getStringExtra(PaymentActivity.TERMINAL);
                    curOrder = manager.getCurOrder();

                    String error = checkSetup();
                    if (error != null) {
                        fail(error);
                        return;
                    }
                    textAmount.setText("Amount [ " + manager.formatPrice(amount, true) + " ]");
                    state = PAYMENT_STATE.NEW;
                    payment();
                } else if (PaymentActivity.ACTION_REFUND.equals(intent.getAction())) {
                    this.intent = intent;
                    AlertUtils.showToast(this, "GrabPay refund is not supported here");
                    setResult(PaymentActivity.PAYMENT_REFUND_RESULT_CODE_FAIL, intent);
                    finish();
                } else {
                    fail("Nothing to Process");
                }
                return;
            } catch (Exception e) {
                DishManager.eventError(TAG, "onNewIntent has encountered " + e.getClass().toString() + ":" + e.getMessage());
                fail("Payment has encountered " + e.getClass().toString() + ":" + e.getMessage());
                return;
            }
        }
        super.onNewIntent(intent);
    }

    /**
     * Returns the reason the payment cannot start, or null.
     */
    String checkSetup() {
        if (curOrder == null) {
            return "No order to pay";
        }
        if (amountVal <= 0) {
            return "Invalid amount: " + amount;
        }
        if (setup == null || TextUtils.isEmpty(setup.getGrabURL()) || TextUtils.isEmpty(setup.getPartnerId())
                || TextUtils.isEmpty(setup.getSecret()) || TextUtils.isEmpty(setup.getGrabId())
                || TextUtils.isEmpty(setup.getTerminalId()) || TextUtils.isEmpty(setup.getCurrency())) {
            return "GrabPay has not been set up";
        }
        return null;
    }

    void fail(String msg) {
        AlertUtils.showToast(this, msg);
        setResult(PaymentActivity.PAYMENT_RESULT_CODE_FAIL, intent);
        finish();
    }

    /**
     * NEW creates the QR code, CREATE checks the transaction, PAID records the payment. Retry
     * re-enters it in the current state.
     */
    void payment() {
        btnRetry.setVisibility(View.GONE);
        switch (state) {
            case NEW:
                btnCancel.setVisibility(View.VISIBLE);
                btnRefreshPayment.setVisibility(View.GONE);
                new AsyncCreateQRCode().execute();
                break;
            case CREATE:
                btnCancel.setVisibility(View.VISIBLE);
                btnRefreshPayment.setVisibility(inquiryCount >= POLL_SHOW_REFRESH ? View.VISIBLE : View.GONE);
                new AsyncTransactionStatus(true).execute();
                break;
            case PAID:
                btnCancel.setVisibility(View.GONE);
                onPaymentSuccess();
                break;
        }
    }

    public void onClickRetry(View view) {
        payment();
    }

    public void onClickRefreshPayment(View view) {
        if (state == PAYMENT_STATE.CREATE) {
            new AsyncTransactionStatus(false).execute();
        }
    }

    public void onClickCancel(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure to cancel the payment?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        canceled = true;
                        // A QR code already shown is cancelled at Grab, so it cannot be paid
                        // later without the order knowing.
                        if (state == PAYMENT_STATE.CREATE && partnerTxID != null) {
                            new AsyncCancel(partnerTxID, txID).execute();
                        }
                        setResult(PaymentActivity.PAYMENT_RESULT_CODE_FAIL, intent);
                        finish();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    @Override
    public void onBackPressed() {
        //Force User press Cancel Button
        onClickCancel(null);
    }

    private void setMessage(String msg, MSG_TYPE msgType) {
        textProgress.setText(TextUtils.isEmpty(msg) ? "" : msg);
        switch (msgType) {
            case INFO:
                progressBar.setVisibility(View.GONE);
                break;
            case PROGRESS:
                progressBar.setVisibility(View.VISIBLE);
                break;
            case ERROR:
                progressBar.setVisibility(View.GONE);
                btnRetry.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * RFC 1123 date in GMT, as the Date header of the signed requests and as the transaction time.
     */
    static String getTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(new Date()) + " GMT";
    }

    /**
     * 32 hex characters, unique per request.
     */
    static String newMsgID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The API root from the setup, e.g. "https://host" gives
     * "https://host/grabpay/partner/v1/terminal". A link that already holds the partner path is
     * used as it is.
     */
    String getApiRoot() {
        String base = setup.getGrabURL().trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        if (base.endsWith("/terminal")) {
            return base;
        }
        if (base.contains("/grabpay/partner/")) {
            return base + "/terminal";
        }
        return base + API_PATH;
    }

    /**
     * Partner transaction id: device prefix, epoch seconds and receipt number, at most 32
     * characters. The receipt number is issued the same way as for the other online payments,
     * so retries of one order keep it.
     */
    String newPartnerTxID() throws Exception {
        long receiptNo;
        if (curOrder.getReceiptNo() == 0) {
            if (curOrder.getTempReceiptNo() != 0) {
                receiptNo = curOrder.getTempReceiptNo();
            } else {
                receiptNo = manager.getNextReceiptNo();
                curOrder.setTempReceiptNo(receiptNo);
            }
        } else {
            receiptNo = curOrder.getReceiptNo();
        }
        String device = PrefManager.getDevice();
        if (device == null) {
            device = "";
        }
        if (device.length() > 8) {
            device = device.substring(0, 8);
        }
        String id = (device + Long.toString(System.currentTimeMillis() / 1000) + DishManager.formatOrderNo(receiptNo))
                .replaceAll("[^A-Za-z0-9]", "");
        if (id.length() > 32) {
            id = id.substring(0, 32);
        }
        return id;
    }

    /**
     * Sends one signed request. The signature is the Base64 HMAC-SHA256, under the partner
     * secret, of method, content type, date, path with query and the Base64 SHA-256 of the body,
     * each followed by a newline; it is sent as "partnerID:signature". Returns the JSON reply, and
     * throws with Grab's message on an error status.
     */
    JSONObject request(String method, String url, JSONObject body) throws Exception {
        String payload = body == null ? "" : body.toString();
        String contentType = body == null ? "" : CONTENT_TYPE;
        String date = getTime();
        URL u = new URL(url);
        String hashedPayload = Utility.encode(Utility.SHA256(payload));
        String toSign = method + "\n" + contentType + "\n" + date + "\n" + u.getFile() + "\n" + hashedPayload + "\n";
        String signature = Utility.generateHashWithHmac256(toSign, setup.getSecret());
        if (signature == null) {
            throw new Exception("Unable to sign the request");
        }

        HttpURLConnection connection = (HttpURLConnection) u.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Date", date);
            connection.setRequestProperty("Authorization", setup.getPartnerId() + ":" + signature);
            connection.setRequestProperty("Accept", CONTENT_TYPE);
            if (body != null) {
                connection.setRequestProperty("Content-Type", contentType);
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                os.write(payload.getBytes("UTF-8"));
                os.close();
            }
            int code = connection.getResponseCode();
            InputStream is = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String response = readAll(is);
            if (PrefManager.isDebug()) {
                DishManager.eventInfo(TAG, method + " " + u.getPath() + " [" + code + "]: " + response);
            } else {
                Log.d(TAG, method + " " + u.getPath() + " [" + code + "]: " + response);
            }
            JSONObject json = TextUtils.isEmpty(response) ? new JSONObject() : new JSONObject(response);
            if (code >= 400) {
                String msg = json.optString("message", json.optString("reason", json.optString("errMsg", "")));
                throw new Exception("GrabPay error " + code + (TextUtils.isEmpty(msg) ? "" : ": " + msg));
            }
            return json;
        } finally {
            connection.disconnect();
        }
    }

    static String readAll(InputStream is) throws Exception {
        if (is == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = is.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        is.close();
        return out.toString("UTF-8");
    }

    static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Creates the merchant QR code for the amount and shows it.
     */
    private class AsyncCreateQRCode extends AsyncTask<Void, Void, String> {
        Bitmap bitmap = null;

        @Override
        protected void onPreExecute() {
            setMessage("Generating QR Code", MSG_TYPE.PROGRESS);
            imageQR.setImageDrawable(null);
        }

        @Override
        protected String doInBackground(Void... voids) {
            if (!Utility.isNetworkAvailable(GrabActivity.this)) {
                return "No Internet Connection";
            }
            try {
                String newTxID = newPartnerTxID();
                JSONObject body = new JSONObject();
                body.put("msgID", newMsgID());
                body.put("grabID", setup.getGrabId());
                body.put("terminalID", setup.getTerminalId());
                body.put("currency", setup.getCurrency());
                body.put("amount", amountVal);
                body.put("partnerTxID", newTxID);

                JSONObject res = request("POST", getApiRoot() + "/qrcode/create", body);
                String qrcode = res.optString("qrcode", null);
                if (TextUtils.isEmpty(qrcode)) {
                    return "QR Code Not Found: " + res.toString();
                }
                partnerTxID = newTxID;
                txID = res.optString("txID", null);
                transactionTime = getTime();
                bitmap = PrintBarcode.generateGrabQR(GrabActivity.this, qrcode);
                if (bitmap == null) {
                    return "Unable to draw the QR code";
                }
                return null;
            } catch (Exception e) {
                DishManager.eventError(TAG, "Create QR code has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
                return "Encountered " + e.getClass().getSimpleName() + ": " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String err) {
            if (canceled) {
                return;
            }
            if (err == null) {
                imageQR.setImageBitmap(bitmap);
                setMessage("Scan with your Grab app.", MSG_TYPE.INFO);
                state = PAYMENT_STATE.CREATE;
                inquiryCount = 0;
                payment();
            } else {
                setMessage(err, MSG_TYPE.ERROR);
            }
        }
    }

    /**
     * Asks Grab for the state of the transaction. A polled check waits first and schedules the
     * next check while the transaction is still open.
     */
    private class AsyncTransactionStatus extends AsyncTask<Void, Void, JSONObject> {
        boolean poll;
        String error = null;

        AsyncTransactionStatus(boolean poll) {
            this.poll = poll;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            if (poll) {
                try {
                    Thread.sleep(POLL_INTERVAL);
                } catch (InterruptedException e) {
                    //DO Nothing
                }
                inquiryCount++;
            }
            if (canceled || partnerTxID == null) {
                return null;
            }
            if (!Utility.isNetworkAvailable(GrabActivity.this)) {
                error = "No Internet Connection";
                return null;
            }
            try {
                String url = getApiRoot() + "/transaction/" + encode(partnerTxID)
                        + "?grabID=" + encode(setup.getGrabId())
                        + "&terminalID=" + encode(setup.getTerminalId())
                        + "&currency=" + encode(setup.getCurrency())
                        + "&txType=P2M"
                        + "&msgID=" + newMsgID();
                return request("GET", url, null);
            } catch (Exception e) {
                error = e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject res) {
            if (canceled || state != PAYMENT_STATE.CREATE) {
                return;
            }
            String status = res == null ? "" : res.optString("status", "").toLowerCase(Locale.US);
            if (status.equals("success")) {
                if (!TextUtils.isEmpty(res.optString("txID", null))) {
                    txID = res.optString("txID");
                }
                setMessage("Payment Successful!", MSG_TYPE.INFO);
                state = PAYMENT_STATE.PAID;
                payment();
            } else if (status.equals("failed") || status.equals("bounced")) {
                String reason = res.optString("reason", res.optString("errMsg", ""));
                setMessage("Payment has failed" + (TextUtils.isEmpty(reason) ? "" : ": " + reason)
                        + ". Retry to create a new QR code.", MSG_TYPE.ERROR);
                state = PAYMENT_STATE.NEW;
            } else if (poll) {
                // Still pending, unknown or not reachable: check again.
                setMessage("Checking for payment [" + inquiryCount + "]..."
                        + (error == null ? "" : "\n" + error), MSG_TYPE.INFO);
                if (inquiryCount >= POLL_SHOW_REFRESH) {
                    btnRefreshPayment.setVisibility(View.VISIBLE);
                }
                new AsyncTransactionStatus(true).execute();
            } else {
                setMessage(error == null ? "Payment has not been made yet" : error, MSG_TYPE.INFO);
            }
        }
    }

    /**
     * Cancels an unpaid QR transaction at Grab. The result is only logged, since the screen is
     * closing.
     */
    private class AsyncCancel extends AsyncTask<Void, Void, Void> {
        final String origPartnerTxID, origTxID;

        AsyncCancel(String origPartnerTxID, String origTxID) {
            this.origPartnerTxID = origPartnerTxID;
            this.origTxID = origTxID;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                JSONObject body = new JSONObject();
                body.put("msgID", newMsgID());
                body.put("grabID", setup.getGrabId());
                body.put("terminalID", setup.getTerminalId());
                body.put("currency", setup.getCurrency());
                if (origTxID != null) {
                    body.put("origTxID", origTxID);
                }
                request("PUT", getApiRoot() + "/transaction/" + encode(origPartnerTxID) + "/cancel", body);
                DishManager.eventInfo(TAG, "GrabPay transaction " + origPartnerTxID + " has been cancelled");
            } catch (Exception e) {
                DishManager.eventWarning(TAG, "Cancel " + origPartnerTxID + " has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Receipt note stored on the order.
     */
    String getReceipt() {
        StringBuilder builder = new StringBuilder();
        builder.append("Amount: " + manager.formatPrice(amount, true));
        builder.append("\nDateTime: " + transactionTime);
        builder.append("\nGrabID: " + setup.getGrabId());
        builder.append("\nTerminalID: " + setup.getTerminalId());
        if (!TextUtils.isEmpty(txID)) {
            builder.append("\nGrabTxID: " + txID);
        }
        builder.append("\nPartnerTxID: " + partnerTxID);
        return builder.toString();
    }

    /**
     * Puts the full amount on the first paid entry of this payment type, or adds one, attaches the
     * terminal data and the receipt note, and returns success to the caller.
     */
    private void onPaymentSuccess() {
        TerminalPaymentData data = null;
        try {
            data = new TerminalPaymentData(new JSONObject());
            data.setProvider(TerminalPaymentData.Provider.Grab);
            data.setUser(PrefManager.getActorInfo(this));
            data.setStatus(TerminalPaymentData.STATUS_APPROVED);
            data.setMuid(PrefManager.getDevice());
            data.setAccount(setup.getGrabId());
            data.setTranId(txID);
            data.setAmount(manager.formatPrice(amount, false));
            data.setTranDate(transactionTime);
            data.setReceiptNo(partnerTxID);
        } catch (Exception e) {
            data = null;
        }

        boolean foundPaid = false;
        for (PaymentDetail detail : curOrder.getPaidMode().getList()) {
            if (!detail.getType().compareType(paymentType))
                continue;
            detail.setAmount(amount, amount);
            foundPaid = true;
            break;
        }
        if (!foundPaid) {
            curOrder.getPaidMode().add(paymentType, amount, amount);
        }
        if (data != null) {
            curOrder.addPaymentTerminal(data);
        }
        curOrder.setSpecialNote(getReceipt(), true);
        curOrder.setDirty(true);
        DishManager.eventInfo(TAG, "GrabPay approved " + partnerTxID + " / " + txID);
        AlertUtils.showToast(this, "Payment Success :-)");
        setResult(PaymentActivity.PAYMENT_RESULT_CODE_SUCCESS, intent);
        finish();
    }
}

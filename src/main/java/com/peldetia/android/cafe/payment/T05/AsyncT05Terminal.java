/*
 * Runs a card payment on a T05 terminal over a WebSocket, as a background task started from a
 * payment screen. The constructor reads the endpoint from a '#'-separated terminal string.
 * doInBackground settles a receipt number on the order, then connectWebSocket sends the amount and
 * a reference id once the socket opens and blocks on the shared respond monitor until a message,
 * close or error wakes it. The fields msg and success carry the outcome from the socket callbacks
 * to onPostExecute, which parses the reply as JSON and routes to onSuccess or onFail. onSuccess
 * records the payment on the order and finishes the activity; onFail either finishes with a
 * failure result or, for a cashier, offers a retry that starts a fresh copy of the task.
 */
package com.peldetia.android.cafe.payment.T05;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.MessageDialogBuilder;
import com.peldetia.android.cafe.payment.PaymentActivity;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.TerminalPaymentData;
import com.welnetia.sdk.setting.PrefManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/**
 * The result string is the terminal's raw reply when a message arrived, an error description
 * otherwise, or null when the socket closed without a reply.
 */
public class AsyncT05Terminal extends AsyncTask<Integer, String, String> {
    /**
     * Static, so it is shared by every instance: set true in onPreExecute and reset at the end of
     * onPostExecute, and onProgressUpdate drops status text while it is false.
     */
    static boolean isActive;
    static final String TAG = AsyncT05Terminal.class.getSimpleName();

    String terminal;
    String URL = "192.168.8.102";
    int port = 8888;
    private WebSocketClient mWebSocketClient;
    Order order;
    String paymentName;
    String refId = null;
    double amount;
    Activity activity;
    Intent intent;
    ImageView imageProgress;
    TextView textProgress;
    ProgressDialog dialog;
    long receiptNo = 0;
    /**
     * Passed to setConnectionLostTimeout, which the WebSocket library takes in seconds; the fourth
     * field of the terminal string overrides it.
     */
    int SERVER_TIMEOUT = 5;
    /**
     * Monitor and flag shared between the socket callback thread and the background thread;
     * callbacks set it before notify, so the waiter can skip waiting if a callback already ran.
     */
    AtomicBoolean respond;
    /**
     * Only onMessage sets success, so a close or error leaves it false and msg is reported as an
     * error text.
     */
    boolean success;
    String msg;

    /**
     * The terminal string is split on '#': field 0 is not read here, field 1 is the host, field 2
     * the port and field 3 the timeout, e.g. "name#host#9000#10" gives port 9000 and timeout 10. A
     * non-numeric port or timeout keeps its default, since the parse exception is swallowed.
     */
    public AsyncT05Terminal(Activity activity, String terminal, ImageView imageProgress, TextView newText, Intent intent, Order order, String paymentName, double amount) {
        if (!TextUtils.isEmpty(terminal)) {
            String vals[] = terminal.split("#");
            if (vals.length > 1) {
                URL = vals[1];
            }
            if (vals.length > 2) {
                try {
                    port = Integer.parseInt(vals[2]);
                } catch (Exception ex1) {

                }
            }
            if (vals.length > 3) {
                try {
                    SERVER_TIMEOUT = Integer.parseInt(vals[3]);
                } catch (Exception ex1) {

                }
            }
        }
        this.activity = activity;
        this.imageProgress = imageProgress;
        this.textProgress = newText;

        this.terminal = terminal;
        this.order = order;
        this.paymentName = paymentName;
        this.amount = amount;
        this.intent = intent;
        // Each instance gets a fresh flag, so a retry copy does not start with the previous run's
        // flag already set.
        this.respond = new AtomicBoolean(false);
        success = false;
        msg = null;
    }

    /**
     * A new instance is needed for a retry because an AsyncTask can be executed only once; it
     * reuses the same order and intent but passes no image view.
     */
    public AsyncT05Terminal clone() {
        return new AsyncT05Terminal(activity, terminal, null, textProgress, intent, order, paymentName, amount);
    }

    /**
     * Runs on the UI thread; an inline text view takes precedence, and the progress dialog is used
     * only when no text view was given.
     */
    protected void onProgressUpdate(String... progress) {
        if (!isActive())
            return;
        if (progress != null && progress.length > 0) {
            String status = progress[0];
            if (textProgress != null)
                textProgress.setText(status);
            else if (dialog != null)
                dialog.setMessage(status);
        }
    }

    /**
     * A blocking, non-cancelable dialog is shown only when the caller supplied no text view to
     * write status into.
     */
    protected void onPreExecute() {
        isActive = true;
        if (textProgress == null) {
            dialog = new ProgressDialog(activity);
            dialog.setCancelable(false);
            dialog.setMessage("Checking T05 Terminal...");
            dialog.show();
        } else {
            textProgress.setText("Checking T05 Terminal...");
        }
        super.onPreExecute();
    }

    public static boolean isActive() {
        return isActive;
    }

    /**
     * Lets code running on the background thread send status text to onProgressUpdate on the UI
     * thread.
     */
    public void publishStatus(String status) {
        publishProgress(status);
    }

    /**
     * Returns the terminal's reply, the error text left in msg, or null when the socket closed
     * with no message; a malformed host or port returns the URISyntaxException text without
     * connecting.
     */
    private String connectWebSocket() {
        URI uri;
        try {
            uri = new URI("ws://" + URL + ":" + port);
        } catch (URISyntaxException e) {
            return "URISyntaxException : " + e.getMessage();
        }

        mWebSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                try {
                    // Amount is sent in cents, rounded: 12.50 becomes 1250.
                    Integer intAmt = new Integer((int) Math.round(amount * 100));
                    // Reference id is the first 8 characters of the device id, the cent amount and
                    // the formatted receipt number, e.g. "ABCDEFGH-1250-" plus the receipt; a
                    // device id shorter than 8 characters throws here and goes to onError.
                    refId = PrefManager.getDevice().substring(0, 8) + "-" + intAmt.toString() + "-" + DishManager.formatOrderNo(receiptNo);

                    JSONObject sendApp = new JSONObject();
                    sendApp.put("total", intAmt);
                    sendApp.put("customOrderId", refId);

                    mWebSocketClient.send(sendApp.toString());
                    if(PrefManager.isDebug())
                        DishManager.eventInfo(TAG, sendApp.toString());
                } catch (Exception e) {
                    // Routing any failure through onError makes sure the waiting background thread
                    // is woken.
                    this.onError(e);
                }
            }

            @Override
            public void onMessage(String s) {
                if(PrefManager.isDebug())
                    DishManager.eventInfo(TAG,"Message:" + s);

                // The first message is taken as the terminal's final answer; success is set inside
                // the same lock as the flag so the waiter sees both.
                synchronized (respond) {
                    msg = s;
                    success = true;
                    respond.set(true);
                    respond.notify();
                }
                // Closing after the reply triggers onClose, which sets the already-set flag again
                // without changing msg or success.
                close();
            }

            @Override
            public void onClose(int i, String s, boolean b) {
                if (s != null)
                    DishManager.eventInfo(TAG,"Close Connection:" + s);
                else
                    DishManager.eventInfo(TAG,"Close Connection!");

                // Wakes the waiter without touching success, so a close before any message leaves
                // msg null and onPostExecute reports that no response came.
                synchronized (respond) {
                    respond.set(true);
                    respond.notify();
                }
            }

            @Override
            public void onError(Exception e) {
                JSONObject jobj = new JSONObject();
                try {
                    jobj.put("Exception", e.getClass().getSimpleName() + ":" + e.getMessage());
                    jobj.put("EndPoint", "ws://" + URL + ":" + port);
                    msg = jobj.toString();
                } catch (Exception ignored1) {

                }

                msg = e.getClass().getSimpleName() + ":" + e.getMessage();
                // success stays false here, so onPostExecute reports msg with an "Error:" prefix.
                synchronized (respond) {
                    respond.set(true);
                    respond.notify();
                }
            }
        };
        try {
            mWebSocketClient.setConnectionLostTimeout(SERVER_TIMEOUT);
            // connect is asynchronous; the callbacks above run on the library's own thread.
            mWebSocketClient.connect();
            // Checking the flag before waiting avoids blocking forever when a callback already
            // fired between connect and this point; the wait has no timeout and ends only through
            // a callback.
            synchronized (respond) {
                if (!respond.get())
                    respond.wait();
            }
            try {
                // The socket may still be open if it was woken by onError, so it is closed here
                // before the reference is dropped.
                if (mWebSocketClient != null && mWebSocketClient.isOpen())
                    mWebSocketClient.close();
                mWebSocketClient = null;
            } catch (Exception ignored) {

            }
            return msg;
        } catch (Exception ex) {
            return ex.getClass().getSimpleName() + " : " + ex.getMessage();
        }
    }

    /**
     * Prefers the order's real receipt number, then a temporary one kept from an earlier attempt
     * so a retry reuses the same number, and only otherwise allocates a new one and stores it as
     * the temporary number.
     */
    @Override
    protected String doInBackground(Integer... integers) {
        /*
         * Validate order no
         */
        if (order.getReceiptNo() == 0) {
            if (order.getTempReceiptNo() != 0)
                receiptNo = order.getTempReceiptNo();
            else {
                DishManager menu = DishManager.getInstance();
                if (menu == null) {
                    // Returns before any connection is made, so onPostExecute shows this text as
                    // the error.
                    return "WelneTia is not ready! Not able to issue receipt no.";
                } else {
                    receiptNo = menu.getNextReceiptNo();
                    order.setTempReceiptNo(receiptNo);
                }
            }
        } else {
            receiptNo = order.getReceiptNo();
        }
        return connectWebSocket();
    }

    @Override
    protected void onPostExecute(String status) {
        // Runs on the UI thread with the value returned by doInBackground.
        if (dialog != null)
            dialog.dismiss();

        // The static flag is captured before it is reset at the end of this method.
        boolean isActive = isActive();
        try {
            // Only a received message is parsed as JSON; the status must equal "Approved" exactly,
            // since compareTo is case-sensitive.
            if (success && !TextUtils.isEmpty(status)) {
                // A reply that is not JSON, or lacks status, throws and ends in the catch below,
                // which reports the exception name and message.
                JSONObject object = new JSONObject(msg);
                if (object.getString("status").compareTo("Approved") == 0) {
                    DishManager.eventInfo(TAG,"Success:" + object.getString("transactionId"));
                    onSuccess(activity, isActive, object);
                } else {
                    onFail(this, activity, isActive, "Terminal Error:" + object.getString("message"));
                }
            } else if (status != null) {
                onFail(this, activity, isActive, "Error:" + status);
            } else {
                // Reached when the socket closed without a message or error text, leaving msg
                // null.
                onFail(this, activity, isActive, "The connection to the terminal has closed without any respond.");
            }
        } catch (Exception ex) {
            onFail(this, activity, isActive, ex.getClass().getSimpleName() + ":" + ex.getMessage());
        }
        // Assigns the static flag, so later progress updates from any instance are ignored until
        // the next onPreExecute.
        this.isActive = false;
    }

    /**
     * Strips non-digits, then keeps the first and last four digits and replaces the middle with
     * '#': "4111 1111 1111 1234" has 16 digits, so positions 4 to 12 become eight '#' giving
     * "4111########1234".
     */
    public String maskNumber(String cardNumber) {
        if (TextUtils.isEmpty(cardNumber))
            return "";
        String cardNo = cardNumber.replaceAll("\\D", ""); // Remove non-digits
        int last4Pos = cardNo.length() - 4; // What is the position of last four chars

        String toMask = StringUtils.repeat("#", last4Pos - 4); // Create mask string for the middle part

        // Concat string - start + masked + last 4 characters
        cardNo = StringUtils.overlay(cardNo, toMask, 4, last4Pos);
        return cardNo;
    }

    /**
     * The recorded amount is the requested amount, not a value read from the reply; any exception
     * while building the terminal data is only logged, and the order is still updated with what
     * was built.
     */
    public void onSuccess(Activity activity, boolean isActive, JSONObject object) {
        double totalAmount = amount;
        TerminalPaymentData terminalData = null;
        StringBuilder outputInfo = new StringBuilder();

        String type = "";
        try {
            type = object.optString("paymentType", "").toUpperCase();
            terminalData = new TerminalPaymentData(new JSONObject());
            terminalData.setProvider("T05");
            terminalData.setAllowReopen(false);
            terminalData.setUser(PrefManager.getActorInfo(activity));
            terminalData.setStatus("APPROVED");

            terminalData.setAccount(type + ": " + object.optString("pan", ""));
            outputInfo.append("\n" + terminalData.getAccount());

            terminalData.setAmount(DishManager.getInstance().formatPrice(totalAmount, false));
            outputInfo.append("\nAMT: " +  DishManager.getInstance().formatPrice(totalAmount, true));
            // Stores the customOrderId echoed in the reply, which is the refId sent in onOpen.
            terminalData.setReceiptNo(object.optString("customOrderId", ""));

            terminalData.setTranDate(object.optString("date", ""));
            outputInfo.append("\nTIME: " + terminalData.getTranDate());
            terminalData.setTranId(object.optString("transactionId", ""));
            outputInfo.append("\nTRAN ID: " + terminalData.getTranId());
            String approvalCode = object.optString("approvalCode", "");
            if (!TextUtils.isEmpty(approvalCode))
                outputInfo.append("\nAPPROVAL CODE: " + approvalCode);

            if (!TextUtils.isEmpty(refId))
                outputInfo.append("\nREF ID: " + refId);
            terminalData.setUser(PrefManager.getActorInfo(activity));
        } catch (Exception ex) {
            DishManager.eventError(TAG,"onSuccess  has encountered " + ex.getClass().getSimpleName() + ":" + ex.getMessage());

        }
        /*
         * add payment mode
         */
        if (!TextUtils.isEmpty(type))
            type = " (" + type + ")";
        boolean found = false;
        // Only the first entry whose type matches paymentName is overwritten and renamed; if none
        // matches a new entry is added, so an existing entry is not duplicated.
        for (PaymentDetail paymentDetail : order.getPaidMode().getList()) {
            if (paymentDetail.getType().compareType(paymentName)) {
                found = true;
                paymentDetail.setAmount(totalAmount, totalAmount);
                paymentDetail.getType().set(paymentName + type);
                break;
            }
        }
        if (!found) {
            order.getPaidMode().add(paymentName + type, totalAmount, totalAmount);
        }
        if (terminalData != null)
            order.addPaymentTerminal(terminalData);

        order.setSpecialNote(outputInfo.toString(), true);
        order.setDirty(true);

        AlertUtils.showToast(activity, "Payment Success\n" + outputInfo.toString());
        // The activity is finished with the success code and the intent it was created with.
        activity.setResult(PaymentActivity.PAYMENT_RESULT_CODE_SUCCESS, intent);
        activity.finish();
    }

    /**
     * Without a DishManager instance, without a terminal, or for a non-cashier user, the payment
     * is declined straight away; a cashier instead gets a dialog where Cancel declines and Retry
     * runs a new copy of the task.
     */
    public void onFail(final AsyncT05Terminal terminal, final Activity activity, boolean isActive, final String msg) {
        final DishManager instance = DishManager.getInstance();
        // A missing manager counts as a non-cashier, which forces the decline path.
        boolean isCashier = (instance == null) ? false : instance.isUserCashier();
        if (terminal == null || instance == null || !isCashier) {
            AlertUtils.showToast(activity, "Payment Declined: " + msg);
            activity.setResult(PaymentActivity.PAYMENT_RESULT_CODE_FAIL, intent);
            activity.finish();
        } else {
            final MessageDialogBuilder dialogBuilder = new MessageDialogBuilder(activity);
            dialogBuilder.setMessageTitle("T05 Terminal Error").setMessageMessage2(msg)
                    .setPositiveText(activity.getString(R.string.button_cancel))
                    .setNeutralText("Retry")
                    .addMessageDialogListener(dialogBuilder.new MessageDialogListener() {
                        @Override
                        public void onPositiveClick(DialogInterface dialogInterface, int i) {
                            AlertUtils.showToast(activity, "Payment Declined: " + msg);
                            activity.setResult(PaymentActivity.PAYMENT_RESULT_CODE_FAIL, AsyncT05Terminal.this.intent);
                            activity.finish();
                        }

                        @Override
                        public void onNegativeClick(DialogInterface dialogInterface, int i) {
                            AsyncT05Terminal clone = terminal.clone();
                            clone.execute(2);
                        }

                        @Override
                        public void onNeutralClick(DialogInterface dialogInterface, int i) {
                            // Retry runs a fresh copy because this task has already executed; the
                            // order keeps its temporary receipt number, so the retry sends the
                            // same receipt number to the terminal.
                            AsyncT05Terminal clone = terminal.clone();
                            clone.execute(0);
                        }
                    }).create()
                    .show();
        }

    }

}

/*
 * Runs one cash-machine sale as a background task against a web service reached through HTTPS
 * query URLs, then records the result on the order or offers a retry. The constructor parses the
 * terminal settings string and the login details, and onPreExecute shows progress. doInBackground
 * picks a receipt number and calls payment, which sends test, start, acknowledge and repeated
 * status requests, then either marks the operation imported or cancels it. A sale whose machine
 * total differs from the expected amount starts a nested refund run. onPostExecute routes to
 * onSuccess or onFail, while the cancel flag and the static current instance let the UI thread
 * stop the polling loop.
 */
package com.peldetia.android.cafe.payment.Cashdro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.MessageDialogBuilder;
import com.peldetia.android.cafe.payment.PaymentActivity;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.Email;
import com.welnetia.sdk.data.ErrorException;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.TerminalPaymentData;
import com.welnetia.sdk.setting.PrefManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncCashdroTerminal extends AsyncTask<Integer, String, String> {

    /**
     * JSON keys read from the service replies: code tells success, data carries the payload, and
     * operation and state describe a polled operation.
     */
    static final String TAG_CODE = "code";
    static final String TAG_DATA = "data";
    static final String TAG_OPERATION = "operation";
    static final String TAG_STATE = "state";
    static final String TAG = "AsyncCashdroTerminal";

    /**
     * Points at the most recently constructed task so the static onClickCancel handler can reach
     * its cancel flag; onPostExecute clears it.
     */
    static AsyncCashdroTerminal currentInstance = null;

    /**
     * Connection defaults, each replaced by the matching field of the terminal settings string
     * when that field is present.
     */
    String URL = "192.168.8.102";
    int port = 8888;
    String username = "";
    String password = "";
    String posId = "";
    String posUser = "";

    long receiptNo = 0;
    boolean test = false;
    /**
     * Passed to Email.getData with every request, so it bounds how long each single call may wait.
     */
    int timeout = 5000;
    /**
     * Atomic because the UI thread sets it from the dialog button or onClickCancel while the
     * background thread reads it inside the polling loop.
     */
    AtomicBoolean cancel = new AtomicBoolean(false);

    /**
     * Values captured from a verified sale, later shown in the payment note and stored as the
     * transaction date and id.
     */
    class SuccessPayment {
        String totalIn;
        String change;
        String batchId;
        String operationId;
        String dataFinish;
    }

    SuccessPayment successPayment = null;

    /**
     * URL templates; getCommand fills #IP#, #username#, #password#, #device# and #posuser#, and
     * executeCommand fills #id# and #amount#. The sale and refund templates differ only in their
     * type value.
     */
    String testRequest = "https://#IP#/Cashdro3WS/index.php?operation=doTest&name=#username#&password=#password#";
    String salesRequest = "https://#IP#/Cashdro3WS/index.php?operation=startOperation&name=#username#&password=#password#&type=4&posid=#device#&parameters=%7B%22amount%22%3A%22#amount#%22%7D&posuser=#posuser#";
    String refundRequest = "https://#IP#/Cashdro3WS/index.php?operation=startOperation&name=#username#&password=#password#&type=3&posid=#device#&parameters=%7B%22amount%22%3A%22#amount#%22%7D&posuser=#posuser#";
    String runRequest = "https://#IP#/Cashdro3WS/index.php?operation=acknowledgeOperationId&name=#username#&password=#password#&operationId=#id#";
    String checkRequest = "https://#IP#/Cashdro3WS/index.php?operation=askOperation&name=#username#&password=#password#&operationId=#id#";
    String finishRequest = "https://#IP#/Cashdro3WS/index.php?operation=setoperationImported&name=#username#&password=#password#&operationId=#id#";
    String cancelRequest = "https://#IP#/Cashdro3WS/index.php?operation=finishOperation&name=#username#&password=#password#&operationId=#id#&type=2";
    /**
     * Web pages of the machine, opened through getShowUrl and getAdminUrl; the #name# placeholder
     * in the admin URL is not filled by getCommand.
     */
    String showUrl = "https://#IP#/Cashdro3Web/index.html#/splash/true";
    String adminUrl = "https://#IP#/Cashdro3Web/index.html#/menu?name=#name#&posid=#device#";


    Activity activity;
    TextView textProgress;
    ImageView imageProgress;
    Intent intent;
    String terminal;
    String paymentName;
    double amount;
    double refundAmount;
    Order order;
    ProgressDialog dialog;
    DishManager manager;
    /**
     * Shared between payment, its nested refund call and onPostExecute; it means the last
     * completed step was verified.
     */
    boolean success;

    public AsyncCashdroTerminal(Activity activity, String terminal, ImageView imageProgress, TextView textProgress, Intent intent, Order order, String paymentName, double amount) {
        // Registered at once so a retry clone takes over the static cancel target.
        currentInstance = this;
        if (!TextUtils.isEmpty(terminal)) {
            // Settings are '#'-separated and index 0 is ignored, e.g. "x#host#8443#user#pw#10000"
            // gives URL host, port 8443, username user, password pw and timeout 10000. Missing or
            // non-numeric fields keep their defaults.
            String[] ary = terminal.split("#");
            if (ary.length > 1)
                URL = ary[1];
            if (ary.length > 2) {
                try {
                    port = Integer.parseInt(ary[2]);
                } catch (Exception err) {
                }
            }
            if (ary.length > 3)
                username = ary[3];
            if (ary.length > 4)
                password = ary[4];
            if (ary.length > 5) {
                try {
                    timeout = Integer.parseInt(ary[5]);
                } catch (Exception err) {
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
        this.manager = DishManager.getInstance();
        posUser = manager.userLogin.getUser().getUserID(true);
        // With no username in the settings string, the logged-in user's ID and password are used
        // to sign in to the machine.
        if (TextUtils.isEmpty(username)) {
            username = manager.userLogin.getUser().getUserID(true);
            password = manager.userLogin.getUser().getPassword();
        }
        posId = PrefManager.getDevice();
        // A device id longer than 8 characters is cut to its first 7, e.g. a 10-character id
        // becomes 7 characters, while an 8-character id is kept whole.
        if (posId.length() > 8)
            posId = posId.substring(0, 7);
        success = false;
    }

    @Override
    public AsyncCashdroTerminal clone() {
        // The retry copy is rebuilt from the same arguments, so it starts with a fresh cancel
        // flag, no success and no stored result; the image view is not passed on.
        return new AsyncCashdroTerminal(activity, terminal, null, textProgress, intent, order, paymentName, amount);
    }

    public String getShowUrl() {
        return getCommand(showUrl);
    }

    public String getAdminUrl() {
        return getCommand(adminUrl);
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        // Runs on the UI thread; the inline text view wins, and the dialog is used only when no
        // text view was given.
        if (progress != null && progress.length > 0) {
            String msg = progress[0];
            if (textProgress != null)
                textProgress.setText(msg);
            else if (dialog != null)
                dialog.setMessage(msg);
        }
    }

    @Override
    protected void onPreExecute() {
        // Without an inline text view a modal dialog is shown whose Cancel button only sets the
        // flag; the polling loop in payment notices it within about one second.
        if (textProgress == null) {
            dialog = new ProgressDialog(activity);
            dialog.setCancelable(false);
            dialog.setMessage("Checking Cashdro Terminal...");
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    cancel.set(true);
                    publishStatus("User has cancelled the payment.");
                }
            });
            dialog.show();
        } else {
            textProgress.setText("Checking Cashdro Terminal...");
        }

        super.onPreExecute();
    }

    public void publishStatus(String s) {
        publishProgress(s);
    }

    /**
     * Credentials, device and user are URI-encoded before substitution; the IP is inserted as is.
     */
    String getCommand(String command) {
        return command.replace("#IP#", URL).replace("#username#", Uri.encode(username))
                .replace("#password#", Uri.encode(password)).replace("#device#", Uri.encode(posId)).replace("#port#", Integer.toString(port)).replace("#posuser#", Uri.encode(posUser));
    }

    /**
     * Placeholders left empty stay in the URL, so callers pass an amount only for start requests
     * and an id only for requests about an existing operation.
     */
    JSONObject executeCommand(String command, String id, String amount) throws ErrorException, JSONException {
        command = getCommand(command);
        if (!TextUtils.isEmpty(id))
            command = command.replace("#id#", id);
        if (!TextUtils.isEmpty(amount))
            command = command.replace("#amount#", amount);

        try {
            String data = Email.getData(command, timeout);
            JSONObject object = new JSONObject(data);
            int code = object.getInt(TAG_CODE);

            // Any reply code other than 1 becomes an ErrorException carrying that code and the
            // data text.
            if (code != 1) {
                String jsonMessage = object.getString(TAG_DATA);
                throw new ErrorException(code, jsonMessage);
            }
            return object;
        } catch (Exception err) {
            // The catch also sees the ErrorException thrown just above and passes it on unchanged.
            if (err instanceof ErrorException) {
                throw err;
            }
            // Other failures (network, parsing, missing key) become code -100, with the full
            // request URL in the message replaced by its operation name, e.g. "Send (askOperation)
            // has encountered " plus the exception class name.
            String op = String.valueOf(Uri.parse(command).getQueryParameter(TAG_OPERATION));
            String msg = String.valueOf(err.getMessage()).replace(command, op);
            throw (new ErrorException(-100, "Send (" + op + ") has encountered " + err.getClass().getSimpleName() + ":" + msg));
        }
    }

    /**
     * Static so it can be bound as a view click handler; it does nothing when no task is
     * registered.
     */
    public static void onClickCancel(View v) {
        if (currentInstance != null && currentInstance.cancel != null)
            currentInstance.cancel.set(true);
    }

    /**
     * Returns null when cancelled after polling has started, or the last operation JSON otherwise;
     * success tells whether that JSON was verified and the operation marked imported.
     */
    JSONObject payment(boolean paymentMode) throws ErrorException, JSONException {
        executeCommand(testRequest, null, null);

        // Amounts go in cents, rounded, e.g. 12.50 becomes "1250" and 12.345 becomes "1235".
        JSONObject object = paymentMode ? executeCommand(salesRequest, null, Integer.toString((int) Math.round(amount * 100))) : executeCommand(refundRequest, null, Integer.toString((int) Math.round(refundAmount * 100)));
        // The start reply's data field is the operation id used by every later request.
        String operationId = object.getString(TAG_DATA);
        object = executeCommand(runRequest, operationId, null);

        success = false;
        JSONObject objOps = null;
        try {
            // Polls once per second until state F or cancellation; states other than I, Q, E and F
            // just keep the loop going without a status message.
            while (!cancel.get() && !success) {
                object = executeCommand(checkRequest, operationId, null);
                String ops = object.getString(TAG_DATA);
                // The data field holds JSON text whose operation field is itself JSON text, so
                // each level is parsed again.
                object = new JSONObject(ops);
                ops = object.getString(TAG_OPERATION);
                objOps = new JSONObject(ops);

                String state = objOps.getString(TAG_STATE);
                int code = state.compareTo("I");
                if (code == 0) {
                    throw new ErrorException(-99, "The operation does not exist!");
                } else if (state.compareTo("Q") == 0) {
                    publishStatus("The operation is queued.");
                } else if (state.compareTo("E") == 0) {
                    publishStatus("The operation is running.");
                } else if (state.compareTo("F") == 0) {
                    publishStatus("The operation is finished.");
                    success = true;
                }
                if (!cancel.get() && !success) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception err) {
                    }
                }
            }
        } catch (Exception err) {
            // Any error while polling cancels the operation on the machine before passing the
            // error on; precise rethrow lets only the declared exception types escape.
            object = executeCommand(cancelRequest, operationId, null);
            throw err;
        }
        // Reached when cancellation came before the first poll, so a cancelled task can end here
        // with code -98 instead of a null result.
        if (objOps == null) {
            object = executeCommand(cancelRequest, operationId, null);
            throw new ErrorException(-98, "Unknown Error while running the ops command.");
        }
        // The sale is checked by adding totalin and totalout (cents divided by 100) and formatting
        // the sum for the order currency before comparing it with the expected amount.
        if (paymentMode && success && objOps.has("totalin")) {
            success = false;
            String totalIn = objOps.getString("totalin");
            String totalOut = objOps.getString("totalout");
            if (!TextUtils.isEmpty(totalIn)) {
                double inAmount = Double.parseDouble(totalIn) / 100;
                double outAmount = Double.parseDouble(totalOut) / 100;
                double totalAmount = manager.getPriceFormatted(order.getFormatterCurrency(), inAmount + outAmount);
                if (totalAmount != amount) {
                    // A machine total of zero is treated as a sale cancelled on the machine, with
                    // nothing to refund.
                    if (totalAmount == 0)
                        throw new ErrorException(-53, "Sales transaction has been cancelled.");
                    DishManager.eventInfo(TAG, "amount (" + Double.toString(amount) + ") not matched with machine (" + totalAmount + "):" + objOps.toString());
                    // the machine's total differs from the sale, so the collected amount is refunded
                    refundAmount = totalAmount;
                    boolean refunded = false;
                    try {
                        refunded = payment(false) != null && success;
                    } catch (ErrorException err) {
                        success = false;
                        throw new ErrorException(-51, "Encountered Error (" + err.getMessage() + ") while refund " + manager.formatPrice(refundAmount, true));
                    } catch (Exception err) {
                        success = false;
                        throw new ErrorException(-52, "Encountered " + err.getClass().getSimpleName() + " (" + err.getMessage() + ") while refund " + manager.formatPrice(refundAmount, true));
                    }
                    success = false;
                    // Both outcomes throw, so a mismatched sale never reaches the success record:
                    // -51 if the refund was not verified, -50 if it was.
                    if (!refunded)
                        throw new ErrorException(-51, "Sales transaction has failed and refund " + manager.formatPrice(refundAmount, true) + " has not been completed.");
                    throw new ErrorException(-50, "Sales transaction has failed due to insufficient fund or change. Refund (" + manager.formatPrice(refundAmount, true) + ") has been completed.");
                }

                success = true;
                successPayment = new SuccessPayment();
                successPayment.totalIn = totalIn;
                successPayment.change = manager.formatPrice(outAmount, true);
                successPayment.batchId = objOps.getString("batchid");
                successPayment.operationId = operationId;
                String datefinish = objOps.getString("datefinish");
                String hourfinish = objOps.getString("hourfinish");
                successPayment.dataFinish = datefinish + ", " + hourfinish;
            }
        } else if (!paymentMode && success && objOps.has("totalout")) {
            success = false;
            String totalOut = objOps.getString("totalout");
            if (!TextUtils.isEmpty(totalOut)) {
                double outAmount = Double.parseDouble(totalOut) / 100;
                double totalAmount = manager.getPriceFormatted(order.getFormatterCurrency(), outAmount);
                if (totalAmount < 0)
                    totalAmount = -totalAmount;

                if (totalAmount == refundAmount) {
                    success = true;
                } else {
                    DishManager.eventInfo(TAG, "amountRefund (" + Double.toString(amount) + ") not matched with request (" + refundAmount + "):" + objOps.toString());
                }
            }
        } else {
            success = false;
        }
        // Cancellation wins over the verification result; the machine operation is cancelled and
        // null is returned.
        if (cancel.get()) {
            object = executeCommand(cancelRequest, operationId, null);
            return null;
        }
        // A verified operation is marked imported; an unverified one is cancelled but its JSON is
        // still returned, so doInBackground reports no error text and onPostExecute treats it as a
        // closed connection.
        if (success) {
            object = executeCommand(finishRequest, operationId, null);
            return objOps;
        } else {
            object = executeCommand(cancelRequest, operationId, null);
            return objOps;
        }
    }

    @Override
    protected String doInBackground(Integer... _view) {
        // Reuses the order's receipt number, then its temporary one; a new number is stored as
        // temporary so a retry on the same order keeps it.
        if (order.getReceiptNo() == 0) {
            if (order.getTempReceiptNo() != 0) {
                receiptNo = order.getTempReceiptNo();
            } else {
                DishManager dm = DishManager.getInstance();
                if (dm == null) {
                    return "WelneTia is not ready! Not able to issue receipt no.";
                }
                receiptNo = dm.getNextReceiptNo();
                order.setTempReceiptNo(receiptNo);
            }
        } else {
            receiptNo = order.getReceiptNo();
        }
        // With the test flag the machine is skipped and a fixed result is recorded after a
        // five-second wait.
        if (test) {
            if (!cancel.get() && !success) {
                try {
                    Thread.sleep(5000);
                } catch (Exception err) {
                }
            }
            success = true;
            successPayment = new SuccessPayment();
            successPayment.totalIn = manager.formatPrice(amount, true);
            successPayment.change = "$0.00";
            successPayment.batchId = "";
            successPayment.operationId = "test";
            successPayment.dataFinish = "datefinish, hourfinish";
            return null;
        }

        try {
            JSONObject objOps = payment(true);
            // A null result means the user cancelled; any error text returned here is shown by
            // onPostExecute.
            return (objOps == null) ? "Payment has been cancelled!" : null;
        } catch (ErrorException err) {
            return "Error " + err.getMessage();
        } catch (Exception err) {
            return "Error " + err.getClass().getSimpleName() + ": " + err.getMessage();
        }
    }

    @Override
    protected void onPostExecute(String err) {
        // Cleared only while it still refers to this task, so a newer task's registration is kept.
        if (currentInstance == this)
            currentInstance = null;
        if (dialog != null) {
            dialog.dismiss();
        }
        try {
            // Success needs both the verified flag and no error text; a null error with no success
            // reaches the last branch.
            if (success && TextUtils.isEmpty(err)) {
                onSuccess(activity);
            } else if (err != null) {
                onFail(this, activity, "Error:" + err);
            } else {
                onFail(this, activity, "The connection to the terminal has closed without any respond.");
            }
        } catch (Exception e) {
            // A failure inside onSuccess or onFail is shown through onFail again.
            onFail(this, activity, e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }

    public String maskNumber(String cardNumber) {
        if (TextUtils.isEmpty(cardNumber))
            return "";
        cardNumber = cardNumber.replaceAll("\\D", "");
        final int stars = cardNumber.length() - 4;
        return StringUtils.overlay(cardNumber,
                StringUtils.repeat("#", stars - 4), 4, stars);
    }


    /**
     * Records the payment on the order, finishes the activity with the success code and shows the
     * note as a toast.
     */
    public void onSuccess(Activity activity) {
        double amount = this.amount;
        StringBuilder sb = new StringBuilder();
        TerminalPaymentData paymentData = null;
        try {
            paymentData = new TerminalPaymentData(new JSONObject());
            paymentData.setProvider("CASHDRO");
            paymentData.setUser(PrefManager.getActorInfo(activity));
            paymentData.setStatus("APPROVED");
            paymentData.setAccount("Cashdro");
            sb.append("\n" + paymentData.getAccount());
            // successPayment is filled only when a sale was verified; an exception in this block
            // is logged and the payment data built so far is still attached.
            if (successPayment != null) {
                paymentData.setTranDate(successPayment.dataFinish);
                paymentData.setTranId(successPayment.operationId + "-" + successPayment.batchId);
            }
            paymentData.setAmount(DishManager.getInstance().formatPrice(Double.valueOf(amount), false));
            sb.append("\nAMT: " + DishManager.getInstance().formatPrice(Double.valueOf(amount), true));
            sb.append("\nChange: " + successPayment.change);
            sb.append("\nTranID: " + paymentData.getTranId());
            paymentData.setUser(PrefManager.getActorInfo(activity));
        } catch (Exception err) {
            DishManager.eventError(TAG, "onSuccess " + " has encountered " + err.getClass().getSimpleName() + ":" + err.getMessage());
        }
        boolean found = false;
        // An existing paid-mode entry of the same type gets the full amount; otherwise a new entry
        // is added.
        for (PaymentDetail payment : order.getPaidMode().getList()) {
            if (payment.getType().compareType(paymentName)) {
                found = true;
                payment.setAmount(amount, amount);
                payment.getType().set(paymentName);
                break;
            }
        }
        if (!found)
            order.getPaidMode().add(paymentName, amount, amount);

        if (paymentData != null)
            order.addPaymentTerminal(paymentData);
        // The note lists the account, amount, change and transaction id collected above.
        order.setSpecialNote(sb.toString(), true);
        order.setDirty(true);
        AlertUtils.showToast(activity, "Payment Success\n" + sb.toString());
        activity.setResult(PaymentActivity.PAYMENT_RESULT_CODE_SUCCESS, intent);
        activity.finish();
    }

    public void onFail(final AsyncCashdroTerminal terminal, final Activity activity, final String msg) {
        DishManager manager = DishManager.getInstance();
        // Cancelled runs, non-cashier users and a missing manager get an immediate decline;
        // cashiers get a dialog with Cancel, Admin and Retry.
        if (cancel.get() || terminal == null || manager == null || !manager.isUserCashier()) {
            AlertUtils.showToast(activity, "Payment Declined: " + msg);
            activity.setResult(PaymentActivity.PAYMENT_RESULT_CODE_FAIL, intent);
            activity.finish();
            return;
        }
        MessageDialogBuilder builder = new MessageDialogBuilder(activity);
        builder.setMessageTitle("Cashdro Terminal Error").setMessageMessage2(msg).
                setPositiveText(activity.getString(R.string.button_cancel)).
                setNegativeText("Admin").
                setNeutralText("Retry").addMessageDialogListener(builder.new MessageDialogListener() {
            @Override
            public void onPositiveClick(DialogInterface dlg, int whichButton) {
                AlertUtils.showToast(activity, "Payment Declined: " + msg);
                activity.setResult(PaymentActivity.PAYMENT_RESULT_CODE_FAIL, intent);
                activity.finish();
            }

            @Override
            public void onNegativeClick(DialogInterface dlg, int whichButton) {
                // Opens the machine's admin page in a browser, then declines the payment as Cancel
                // does.
                launchBrowser(getAdminUrl());
                AlertUtils.showToast(activity, "Payment Declined: " + msg);
                activity.setResult(PaymentActivity.PAYMENT_RESULT_CODE_FAIL, intent);
                activity.finish();
            }

            @Override
            public void onNeutralClick(DialogInterface dlg, int whichButton) {
                // Retry runs a fresh clone, so the activity stays open and receives that clone's
                // own result.
                terminal.clone().execute(Integer.valueOf(0));
            }
        }).create().show();
    }

    /**
     * An activity that cannot open the URL is reported with a toast instead of crashing.
     */
    private void launchBrowser(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception err) {
            AlertUtils.showToast(activity, R.string.error_invalid_url);
        }
    }
}

/*
 * Takes payment for the current order by showing an iPay88 QR code, then records the confirmed
 * payment on that order. The amount and payment type come from the launching intent. The gateway
 * payment method comes from intent extras or from a tap on the method grid. AsyncCreateIpay88
 * sends a signed SOAP entry request and downloads the returned QR image. AsyncTransationStatus
 * then polls a ping endpoint on the plan server and, once that endpoint returns data, confirms the
 * payment with a SOAP transaction inquiry. The fields state, pingID, sleepTime, inquiryApiCount
 * and asyncCreateResponseModel carry progress from one task to the next, and canceled stops any
 * running task from changing the UI after the user leaves.
 */
package com.peldetia.android.cafe.payment.IPay88;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.payment.PaymentActivity;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.Email;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.PaymentMode;
import com.welnetia.sdk.data.TerminalPaymentData;
import com.welnetia.sdk.payment.ipay88.Pref;
import com.welnetia.sdk.payment.ipay88.Setup;
import com.welnetia.sdk.setting.PrefManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One screen holds both the method-selection grid and the QR/status layout, and only one of them
 * is visible at a time. setupPaymentMethod, onClickPaymentMethod and onNewIntent switch between
 * them.
 */
public class IPay88Activity extends Activity {
    /**
     * Intent extra keys read in onNewIntent: the payment type picks or adds the order's paid-mode
     * entry, AMOUNT is in currency units and TERMINAL is stored in terminal.
     */
    public static final String PAYMENT_TYPE = "type";
    public static final String PROVIDER = "provider";
    public static int PAYMENT_RESULT_CODE_SUCCESS = 1;
    public static int PAYMENT_RESULT_CODE_FAIL = 0;
    public static final String AMOUNT = "amount";
    public static final String TERMINAL = "terminal";

    /**
     * These are the only actions onNewIntent acts on. ACTION_REFUND just answers with the fail
     * result code, and any other action is rejected in the same way.
     */
    public static final String ACTION_PAYMENT = "payment";
    public static final String ACTION_REFUND = "refund";

    static final String TAG = "IPayActivity";

    boolean allowExit = false;
    Intent intent;
    /**
     * Set when the activity is destroyed or the user confirms cancel. Each async task checks it so
     * that results arriving after that point are dropped.
     */
    private boolean canceled = false;
    DishManager manager;
    /**
     * The gateway method chosen for this session. Once paymentName is non-empty, onNewIntent stops
     * requiring the payment_id and payment_name extras, and paymentName is also appended to the
     * order's payment type label.
     */
    private String paymentID = null;
    private String paymentName = null;

    ProgressBar progressBar;

    Setup setup;
    Button btnCancel, btnRetry;

    /**
     * amountVal is the amount in cents, rounded; for example 12.34 gives 1234.
     */
    double amount;
    int amountVal;

    ImageView imageQR;
    TextView textProgress;
    TextView textAmount;
    /**
     * Read by payment() to decide the next step. It is set to NEW in onNewIntent and to CREATE
     * after a QR image arrives.
     */
    PAYMENT_STATE state;

    String paymentType, terminal;
    Order curOrder;
    private GridView gridViewPaymentOption;
    private View linearLayoutSelectPayment;
    private View linearLayoutnets;
    private Button btnRefreshPayment;

    /**
     * Each poll waits sleepTime and then lowers it by SLEEP_TIME_MIN, but only while it is above
     * that floor. With both values at one second, every poll waits one second.
     */
    final long SLEEP_TIME_MIN = 1 * 1000;
    final long SLEEP_TIME_INITIAL = 1 * 1000;
    final long WAIT_TIME = 2 * 1000;
    final int INITIAL_COUNT_DOWN = 10;

    int countDown;

    private CountDownTimer countDownTimer;

    /**
     * NEW means no QR has been produced yet, so payment() requests one. CREATE means a QR is on
     * screen and the payment status can be polled.
     */
    enum PAYMENT_STATE {
        NEW,
        CREATE, //Create WebPayment
        WELNETIA_LOG
    }

    /**
     * Chooses, in setMessage, whether the progress bar shows and whether the Retry button appears.
     */
    enum MSG_TYPE {
        ERROR,
        INFO,
        PROGRESS
    }

    /**
     * The mob: and mhp: prefixes are written literally into element names. They only resolve
     * because AsyncCreateIpay88 declares xmlns:mob and xmlns:mhp on the wrapper element with these
     * URIs.
     */
    private static String NAMESPACE = "https://www.mobile88.com";
    private static String NAMESPACE1 = "http://schemas.datacontract.org/2004/07/MHPHGatewayService.Model";
    private static String prefix2 = "mob:";
    private static String METHOD_NAME1 = prefix2 + "requestModelObj";


    private static String prefix1 = "mhp:";

    /**
     * Counts automatic polls across the whole session. From the fifteenth poll onward the manual
     * inquiry button is made visible.
     */
    private int inquiryApiCount = 0;

    private static String SOAP_ACTION = NAMESPACE + "/IGatewayService/EntryPageFunctionality";

    private static String NAMESPACE2 = NAMESPACE;
    private static String METHOD_NAME2 = prefix2 + "EntryPageFunctionality";

    /**
     * retryCount counts automatic re-creations after a "QRCode not found" error and goes back to
     * zero after the tenth.
     */
    private int timerCount = 0, retryCount = 0;
    /**
     * Base URL of the plan server, used for both the setPing backend URL and the getPing poll URL.
     * When it is empty, no ping id is created and only a manual inquiry can confirm the payment.
     */
    String welneTiaServer = null;
    /**
     * Fallback customer details sent in the entry request. onCreate overwrites userName and
     * userEmail with the current cloud user when that lookup succeeds.
     */
    String userName = "WelneTia", userEmail = "log@pos.example", userContact = "12345678";

    /**
     * Holds the merchant code, reference and amount that the gateway echoed back. A successful
     * inquiry later fills in the transaction id, auth code and remark. Inquiries send nothing
     * while this is null.
     */
    AsyncCreateResponseModel asyncCreateResponseModel = null;

    /**
     * Set as "ipay88-" plus the reference number when a plan server exists. Automatic polling only
     * runs while it is non-empty.
     */
    String pingID = null;

    /**
     * Returns the current time in GMT as day name, day, month name, year and clock time, followed
     * by the literal " GMT". The day and month names follow the default locale because no Locale
     * is passed.
     */
    public String getTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return (dateFormat.format(new Date()) + " GMT");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipay88);

        // The merchant key, merchant code and currency used for signing come from the stored
        // gateway setup.
        Pref pref = new Pref(this);
        setup = pref.getSetup();
        welneTiaServer = MyPlan.getPlanOption1Server(getApplicationContext());
        imageQR = (ImageView) findViewById(R.id.printQR);
        gridViewPaymentOption = (GridView) findViewById(R.id.gridviewIpay);
        linearLayoutSelectPayment = findViewById(R.id.SelectpaymentLayout);
        linearLayoutnets = (LinearLayout) findViewById(R.id.layout_nets);
        btnRefreshPayment = (Button) findViewById(R.id.button_refreshPaymentStatus);
        textProgress = (TextView) findViewById(R.id.text_msg);
        textAmount = (TextView) findViewById(R.id.text_payment);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        btnCancel = (Button) findViewById(R.id.button_cancel);
        btnRetry = (Button) findViewById(R.id.button_retry);

        // Without a DishManager instance there is no current order to pay, so the activity closes
        // at once.
        manager = DishManager.getInstance();
        if (manager != null) {
            // If reading the cloud user fails, the default userName and userEmail are kept.
            try {
                userName = manager.getCloudManager().getCurrentUser().getUsername();
                userEmail = manager.getCloudManager().getCurrentUser().getEmail();
            }catch (Exception e){
                //DO nothing
            }

            // The method grid is shown first. onNewIntent hides it straight away when the
            // launching intent already names a payment method.
            setupPaymentMethod();
            onNewIntent(getIntent());
        } else {
            finish();
            return;
        }
    }

    /**
     * Resets the layout to method selection and fills the grid from PaymentMethodAdapter. The grid
     * items are expected to call onClickPaymentMethod.
     */
    private void setupPaymentMethod() {

        linearLayoutSelectPayment.setVisibility(View.VISIBLE);
        linearLayoutnets.setVisibility(View.GONE);

        PaymentMethodAdapter paymentMethodAdapter = new PaymentMethodAdapter();
        gridViewPaymentOption.setAdapter(paymentMethodAdapter);

    }

    /**
     * The view tag must be a String of the form "id:name". Only the first colon splits it, so
     * "7:Pay A:B" gives id "7" and name "Pay A:B".
     */
    public void onClickPaymentMethod(View view) {
        if(view.getTag() instanceof String) {
            linearLayoutSelectPayment.setVisibility(View.GONE);
            linearLayoutnets.setVisibility(View.VISIBLE);

            String[] tags = ((String)view.getTag()).split(":",2);
            paymentID = tags[0];
            paymentName = tags[1];
            // Replays the launch intent. Because paymentName is now set, it passes the method
            // check and starts the payment in state NEW.
            onNewIntent(getIntent());
        }
    }

    /**
     * This is the state machine: NEW creates the QR request; CREATE starts status polling only if
     * a ping id exists; WELNETIA_LOG records success directly. The Retry button re-enters it in
     * the current state.
     */
    private void payment() {
        switch (state) {
            case NEW:
                // Every new QR request restarts the polling delay from its initial value.
                sleepTime = SLEEP_TIME_INITIAL;
                btnRetry.setVisibility(View.GONE);
                btnCancel.setVisibility(View.VISIBLE);
                btnRefreshPayment.setVisibility(View.GONE);
                new AsyncCreateIpay88().execute();
                break;
            case CREATE:
                btnRetry.setVisibility(View.GONE);
                btnCancel.setVisibility(View.VISIBLE);
                btnRefreshPayment.setVisibility(View.VISIBLE);
                // Polling starts only when a ping id exists. Without one, the manual inquiry
                // button stays visible and is the only way to confirm the payment.
                if(!TextUtils.isEmpty(pingID)) {
                    // During the first fifteen automatic polls the manual inquiry button stays
                    // hidden.
                    if(inquiryApiCount < 15){
                        btnRefreshPayment.setVisibility(View.GONE);
                    }
                    new AsyncTransationStatus(true).execute();
                }
                break;
            case WELNETIA_LOG:
                btnRetry.setVisibility(View.GONE);
                btnCancel.setVisibility(View.GONE);
                onPaymentSuccess();
                break;
        }
    }

    /**
     * Re-runs the current state. In NEW this asks for a fresh QR and in CREATE it restarts
     * polling.
     */
    public void onClickRetry(View view) {
        payment();
    }

    @Override
    protected void onDestroy() {
        // Marks the session canceled so tasks still running when the activity is destroyed skip
        // their UI updates.
        canceled = true;
        super.onDestroy();
    }

    public void onClickCancel(View view) {
        paymentConfirmationDialog();
    }


    /**
     * "Yes" sets canceled before finishing so pending tasks ignore their results. No result code
     * is set here, so the caller receives Android's default RESULT_CANCELED unless a result was
     * set earlier.
     */
    private void paymentConfirmationDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set dialog message
        alertDialogBuilder
                .setMessage("Are you sure to cancel the payment?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        canceled = true;
                        finish();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // if this button is clicked, just close
                // the dialog box and do nothing
                dialog.dismiss();
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            try {
                // A missing action makes getAction() return null and compareTo throw. The catch
                // below turns that into a fail result and closes the activity.
                if (intent.getAction().compareTo(ACTION_PAYMENT) == 0) {

                    // When no method is known yet and the intent names none, this returns with the
                    // grid still visible so the user can pick a method.
                    if(TextUtils.isEmpty(paymentName)){
                        if(!(intent.hasExtra("payment_id") && intent.hasExtra("payment_name"))){
                            return;
                        }
                        paymentID = intent.getStringExtra("payment_id");
                        paymentName = intent.getStringExtra("payment_name");

                        if(TextUtils.isEmpty(paymentName)){
                            return;
                        }
                    }

                    linearLayoutSelectPayment.setVisibility(View.GONE);
                    linearLayoutnets.setVisibility(View.VISIBLE);

                    // The intent is kept so the success path can return it with setResult.
                    this.intent = intent;
                    amount = intent.getDoubleExtra(AMOUNT, 0);
                    amountVal = (int) Math.round(amount * 100);

                    paymentType = intent.getStringExtra(PAYMENT_TYPE);
                    terminal = intent.getStringExtra(TERMINAL);
                    // The order is read once here, and a successful payment later writes into this
                    // same object.
                    curOrder = manager.getCurOrder();

                    textAmount.setText("Amount [ " + manager.formatPrice(amount, true) + " ]");

                    // Every payment intent starts from NEW, so any earlier QR or poll progress is
                    // superseded.
                    state = PAYMENT_STATE.NEW;
                    payment();
                } else if (intent.getAction().compareTo(ACTION_REFUND) == 0) {
                    AlertUtils.showToast(this, "Refund API is not ready yet");
                    setResult(PAYMENT_RESULT_CODE_FAIL, intent);
                    finish();
                } else {
                    AlertUtils.showToast(this, "Nothing to Process");
                    setResult(PAYMENT_RESULT_CODE_FAIL, intent);
                    finish();
                }
                // Because of this return, super.onNewIntent only runs for a null intent or after
                // an exception.
                return;
            } catch (Exception e) {
                setResult(PAYMENT_RESULT_CODE_FAIL, intent);
                DishManager.eventError(TAG, "onNewIntent has encountered " + e.getClass().toString() + ":" + e.getMessage());
                AlertUtils.showToast(this, "Payment has encountered " + e.getClass().toString() + ":" + e.getMessage());
                finish();
            }
        }
        super.onNewIntent(intent);
    }

    private String log;

    /**
     * Checks the gateway for the transaction status. With checkPing set, it first waits, then asks
     * the plan server's ping endpoint, and only continues to the SOAP inquiry once that endpoint
     * returns data. Any empty or unusable answer yields null, and onPostExecute then schedules the
     * next poll.
     */
    private class AsyncTransationStatus extends AsyncTask<Void, Void, Object> {
        boolean checkPing;
        String SOAP_ACTION = "https://www.mobile88.com/epayment/webservice/TxDetailsInquiryCardInfo";
        String METHOD_NAME = "TxDetailsInquiryCardInfo";
        String NAMESPACE = "https://www.mobile88.com/epayment/webservice";

        public AsyncTransationStatus(boolean checkPing) {
            this.checkPing = checkPing;
        }

        @Override
        protected Object doInBackground(Void... voids) {

            // Only automatic polls wait and count toward inquiryApiCount; a manual refresh goes
            // straight to the inquiry.
            if(checkPing) {
                try {
                    Thread.sleep(sleepTime);
                    inquiryApiCount++;
                    if (sleepTime > SLEEP_TIME_MIN)
                        sleepTime -= SLEEP_TIME_MIN;
                } catch (Exception e) {
                    //DO Nothing
                }
            }

            if (Utility.isNetworkAvailable(IPay88Activity.this)) {
                if (canceled) {
                    return null;
                }

                // The ping lookup is skipped for manual refreshes and when no ping id exists, so
                // those cases go straight to the SOAP inquiry.
                if(checkPing && !TextUtils.isEmpty(pingID)) {
                    String data = Email.getData(welneTiaServer + "getPing/" + pingID + "/success?accessToken=ACCESS_TOKEN", 1000);

                    // An empty reply means the backend notification has not arrived yet, so the
                    // poll ends with null and is repeated.
                    if (TextUtils.isEmpty(data))
                        return null;

                    try {
                        // The JSON "data" value is kept in log. getReceipt reads payerName from it
                        // and onPaymentSuccess stores it as the terminal message.
                        JSONObject object = new JSONObject(data);
                        if (!object.has("data"))
                            return null;
                        //else
                        log = object.get("data").toString();
                        DishManager.eventInfo(TAG, "PING has respoded: " + data);
                    } catch (Exception e) {
                        return null;
                    }
                }

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
                // The inquiry uses a different service path from the entry request, under the same
                // configured gateway base URL.
                HttpTransportSE httpTransportSE = new HttpTransportSE(PrefManager.getIPay88Url(IPay88Activity.this) + "/Webservice/TxInquiryCardDetails/TxDetailsInquiry.asmx");
                try {
                    SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
                    // Without the echoed values from the entry response there is nothing to look
                    // up, so the task falls through to return null.
                    if (asyncCreateResponseModel != null) {
                        request.addProperty("MerchantCode", asyncCreateResponseModel.merchant_code);
                        request.addProperty("ReferenceNo", asyncCreateResponseModel.ref_no);
                        request.addProperty("Amount", asyncCreateResponseModel.amt);
                        request.addProperty("Version", "1.0");


                        envelope.dotNet = true;
                        envelope.setOutputSoapObject(request);
                        httpTransportSE.debug = true;
                        httpTransportSE.call(SOAP_ACTION, envelope);
                        Object resultsRequestSOAP = envelope.getResponse();
                        // In debug mode the raw SOAP request and response go to the event log;
                        // otherwise they only go to logcat.
                        if (PrefManager.isDebug()) {
                            DishManager.eventInfo(TAG, "Req:" + httpTransportSE.requestDump);
                            DishManager.eventInfo(TAG, "Res:" + httpTransportSE.responseDump);
                        } else {
                            Log.d(TAG, "Req:" + httpTransportSE.requestDump);
                            Log.d(TAG, "Res:" + httpTransportSE.responseDump);
                        }

                        return resultsRequestSOAP;
                    }
                } catch (HttpResponseException e) {
                    // Transport, fault and parse failures all end as null, which onPostExecute
                    // treats the same as an unanswered poll.
                    e.printStackTrace();
                } catch (SoapFault soapFault) {
                    soapFault.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object res) {
            super.onPostExecute(res);
            // Once the user has left, the result is dropped and no further poll is scheduled,
            // which ends the polling chain.
            if (canceled) {
                return;
            }

            if (res != null) {
                SoapObject result = (SoapObject) res;
                // A non-empty Errdesc shows as an error, which also makes the Retry button visible
                // through setMessage.
                if (result.hasProperty("Errdesc")) {
                    String strMsg = String.valueOf(result.getProperty("Errdesc"));
                    if (!TextUtils.isEmpty(strMsg))
                        setMessage(strMsg, MSG_TYPE.ERROR);
                }
                        /*
                        Status: 1 : Success
                                0 : Reject
                         */

                if (result.hasProperty("Status")) {
                    // Only "0" and "1" are acted on. For any other value nothing is shown and no
                    // further poll is scheduled.
                    String status = String.valueOf(result.getProperty("Status"));

                    if (status.compareTo("0") == 0) {
                        //FAIL
                        setMessage("Checking payment status has failed. Please try again!", MSG_TYPE.ERROR);
                        btnRetry.setVisibility(View.VISIBLE);
                    } else if (status.compareTo("1") == 0) {
                        setMessage("Payment Successful!", MSG_TYPE.INFO);
                        // The inquiry response supplies the transaction id, auth code and remark
                        // that getReceipt and onPaymentSuccess read from the model.
                        asyncCreateResponseModel.TransId = result.getPrimitivePropertyAsString("TransId");
                        asyncCreateResponseModel.authCode = result.getPrimitivePropertyAsString("AuthCode");
                        asyncCreateResponseModel.remark = result.getPrimitivePropertyAsString("Remark");

                        onPaymentSuccess();
                        finish();
                        return;
                    }
                }
            } else {
                // Each unanswered automatic poll starts the next task, so polling repeats one task
                // at a time until a result arrives or the user leaves.
                if(checkPing && !TextUtils.isEmpty(pingID)) {
                    new AsyncTransationStatus(true).execute();
                    if(!TextUtils.isEmpty(pingID)) {
                        setMessage("Checking for payment [" + inquiryApiCount + "]...", MSG_TYPE.INFO);
                        // Once fifteen polls have run, the manual inquiry button appears alongside
                        // the continuing automatic polls.
                        if(inquiryApiCount >= 15){
                            btnRefreshPayment.setVisibility(View.VISIBLE);
                        }
                    }else {
                        //Advise User to refresh the status.
                        setMessage("Click [ Manually Inquiry ] when user has made payment", MSG_TYPE.INFO);
                        btnRefreshPayment.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Reached by a manual refresh, or by a poll without a ping id, that got no
                    // inquiry result; nothing further is scheduled.
                    setMessage("Data Not Available!", MSG_TYPE.ERROR);
                    return;
                }
            }
        }
    }

    /**
     * Builds the text stored as the order's special note. It requires asyncCreateResponseModel to
     * be set, and adds a "From" line only when log holds JSON with payerName.
     */
    String getReceipt() {
        StringBuilder builder = new StringBuilder();

        //Amount (Payable)
        builder.append("Amount: " + manager.formatPrice(amount, true));

        if (!TextUtils.isEmpty(log)) {
            try {
                JSONObject object = new JSONObject(log);
                if (object.has("payerName")) {
                    builder.append("\nFrom: " + object.get("payerName"));
                }
            } catch (Exception e) {
                //Do nothing
            }
        }


        builder.append("\nDateTime: " + asyncCreateResponseModel.timeStampString);

        builder.append("\nMerchantCode: " + setup.getMerchantCode());

        builder.append("\nBank AuthCode: " + asyncCreateResponseModel.authCode);
        builder.append("\nIPay88TxID: " + asyncCreateResponseModel.TransId);

        builder.append("\nWelneTiaTxID: " + asyncCreateResponseModel.ref_no);
        if (!TextUtils.isEmpty(asyncCreateResponseModel.remark)) {
            builder.append("\nRemark: " + asyncCreateResponseModel.remark);
        }

        return builder.toString();
    }

    /**
     * Writes the confirmed payment into the current order, returns the success code to the caller
     * and finishes.
     */
    private void onPaymentSuccess() {
        TerminalPaymentData data = null;
        // If building the terminal data fails partway, whatever was already set is still attached.
        // If the constructor itself fails, data stays null and no terminal entry is added.
        try {
            data = new TerminalPaymentData(new JSONObject());
            data.setProvider("IPAY88");
            data.setUser(PrefManager.getActorInfo(this));
            data.setStatus("APPROVED");
            data.setMuid(PrefManager.getDevice());
            data.setAccount(setup.getMerchantCode());

            data.setTranId(asyncCreateResponseModel.TransId);
            data.setAmount(DishManager.getInstance().formatPrice(amount, false));
            data.setTranDate(asyncCreateResponseModel.timeStampString);
            data.setReceiptNo(asyncCreateResponseModel.ref_no);
            if (!TextUtils.isEmpty(log))
                data.setMessage(log);

        } catch (Exception e) {
        }

        boolean foundPaid = false;
        // Only the first paid-mode entry whose type matches paymentType is updated. Its amount is
        // replaced, not added to.
        for (PaymentDetail detail : curOrder.getPaidMode().getList()) {
            if (!detail.getType().compareType(paymentType))
                continue;

            detail.setAmount(amount, amount);
            if(TextUtils.isEmpty(paymentName)) {
                detail.getType().set(paymentType);
            }else{
                // For example, paymentType "EWALLET" with paymentName "Pay" gives the label
                // "EWALLET (Pay)".
                detail.getType().set(paymentType + " (" + paymentName + ")");
            }
            foundPaid = true;
            break;
        }

        // When no entry matches, a new one is added with the plain paymentType, without the method
        // name.
        if (!foundPaid) {
            curOrder.getPaidMode().add(paymentType, amount, amount);
        }

        if (data != null) {
            curOrder.addPaymentTerminal(data);
        }

        // The second argument of setSpecialNote is passed as true. The order is then marked dirty
        // so the change is picked up.
        curOrder.setSpecialNote(getReceipt(), true);
        curOrder.setDirty(true);
        AlertUtils.showToast(this, "Payment Success :-)");
        setResult(PaymentActivity.PAYMENT_RESULT_CODE_SUCCESS, intent);
        finish();
    }


    /**
     * Shows msg in the status text and adjusts the progress bar and buttons. The ERROR type
     * expects msg to be non-null because it calls startsWith on it.
     */
    private void setMessage(String msg, MSG_TYPE msgType) {
        if (TextUtils.isEmpty(msg))
            textProgress.setText("");
        else
            textProgress.setText(msg);

        switch (msgType) {
            case INFO:
                progressBar.setVisibility(View.GONE);
                textProgress.setBackgroundResource(R.color.transparent);
                break;
            case PROGRESS:
                progressBar.setVisibility(View.VISIBLE);
                textProgress.setBackgroundResource(R.color.transparent);
                break;
            case ERROR:
                // A missing QR image triggers up to ten automatic re-creations through payment()
                // while state is still NEW. After that the counter resets and the user must press
                // Retry.
                if (msg.startsWith("QRCode not found")) {
                    if(retryCount < 10) {
                        retryCount++;
                        payment();
                    }else{
                        retryCount = 0;
                        btnRetry.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        textProgress.setBackgroundResource(R.color.transparent);
                    }
                } else {
                    btnRetry.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    textProgress.setBackgroundResource(R.color.transparent);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        //Force User press Cancel Button
        onClickCancel(null);
    }

    /**
     * Downloads the image at src and decodes it. Returns null on an I/O error, and the result is
     * also null when the bytes do not decode as an image. The connection is always disconnected
     * afterwards.
     */
    private static Bitmap getBitmapFromURL(String src) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                return bitmap;
            } finally {
                input.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Delay before each automatic poll. payment() resets it to SLEEP_TIME_INITIAL whenever a new
     * QR is requested.
     */
    long sleepTime;
    /**
     * Holds the values the gateway echoed back for one entry request, plus the details filled in
     * by a successful inquiry.
     */
    class AsyncCreateResponseModel{
        public AsyncCreateResponseModel(String amt, String ref_no, String merchant_code) {
            this.amt = amt;
            this.ref_no = ref_no;
            this.merchant_code = merchant_code;
            // The timestamp is taken when the entry response is parsed and becomes the receipt and
            // terminal transaction date.
            this.timeStampString = getTime();

        }
        String ref_no;
        String merchant_code;
        String amt;
        String timeStampString;

        String TransId;
        String remark;
        String authCode;
    }

    /**
     * Creates the gateway entry request for the current order and downloads its QR image. It
     * returns an error message, or null on success. onPostExecute moves to CREATE only when a
     * bitmap was obtained.
     */
    private class AsyncCreateIpay88 extends AsyncTask<Void, Void, String> {
        String res;
        Bitmap bitmap;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            setMessage("Generating QR Code", MSG_TYPE.PROGRESS);
            res = null;
        }

        @Override
        protected String doInBackground(Void... voids) {
            if (Utility.isNetworkAvailable(IPay88Activity.this)) {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
                HttpTransportSE httpTransportSE = new HttpTransportSE(PrefManager.getIPay88Url(IPay88Activity.this) + "/WebService/MHGatewayService/GatewayService.svc");
                try {
                    long receiptNo;

                    // Uses the order's real receipt number if it has one. Otherwise it uses the
                    // temporary number, or allocates a new one and stores it as temporary so later
                    // retries reuse the same number.
                    if (curOrder.getReceiptNo() == 0) {
                        if (curOrder.getTempReceiptNo() != 0) {
                            receiptNo = curOrder.getTempReceiptNo();
                        } else {
                            DishManager manager = DishManager.getInstance();
                            if (manager == null) {
                                return "WelneTia is not ready! Not able to issue receipt no.";
                            }
                            receiptNo = manager.getNextReceiptNo();
                            curOrder.setTempReceiptNo(receiptNo);
                        }
                    } else
                        receiptNo = curOrder.getReceiptNo();

                    // Reference number: device prefix, epoch seconds and order number, without dashes
                    String refNo = (PrefManager.getDevice().substring(0, 8) + "-" + Long.toString(System.currentTimeMillis() / 1000) + "-" + DishManager.formatOrderNo(receiptNo)).replace("-", "");

                    // The reference number joins the first eight characters of the device id, the
                    // epoch seconds and the formatted order number, so every attempt gets a new
                    // reference. A device id shorter than eight characters throws, and the catch
                    // below reports that as an error.
                    SoapObject request = new SoapObject("", "requestModelObj");

                    // The signed string is merchant key + merchant code + refNo + amount with two
                    // decimals and no dot + currency, hashed with SHA-256 and hex-encoded. For
                    // example, 12.5 becomes "12.50" and then "1250". Locale.US keeps the decimal
                    // separator a dot, so the dot is the character removed.
                    String strToken = setup.getMerchantKey() + setup.getMerchantCode() + refNo + String.format(Locale.US, "%.2f", amount).replace(".", "") + setup.getCurrency() + "";
                    String signature = Utility.bytesToHex(Utility.SHA256(strToken));
                    Log.d(TAG, "Signature:" + signature);
                    request.addProperty(prefix1 + "ActionType", "");
                    // This is the same two-decimal amount that was signed, but with the dot kept.
                    request.addProperty(prefix1 + "Amount", String.format(Locale.US, "%.2f", amount));


                    // The ping id embeds refNo, so each new QR request polls a fresh endpoint.
                    // Without a plan server the BackendURL is sent empty.
                    if(!TextUtils.isEmpty(welneTiaServer)) {
                        pingID = "ipay88-"+refNo;
                        //Notification END POINTS
                        request.addProperty(prefix1 + "BackendURL", welneTiaServer + "setPing/" + pingID + "/success?accessToken=ACCESS_TOKEN");
                    }else{
                        request.addProperty(prefix1 + "BackendURL", "");
                    }

                    request.addProperty(prefix1 + "CCCId", "");
                    request.addProperty(prefix1 + "CCCOriTokenId", "");
                    request.addProperty(prefix1 + "CCMonth", "");
                    request.addProperty(prefix1 + "CCName", "");
                    request.addProperty(prefix1 + "CCNo", "");
                    request.addProperty(prefix1 + "CCYear", "");
                    request.addProperty(prefix1 + "CVV2", "");
                    request.addProperty(prefix1 + "Currency", setup.getCurrency());
                    request.addProperty(prefix1 + "DiscountedAmount", "");
                    request.addProperty(prefix1 + "MTLogId", "");
                    request.addProperty(prefix1 + "MTVersion", "");
                    request.addProperty(prefix1 + "MerchantCode", setup.getMerchantCode());
                    // Carries the gateway method chosen on the grid or supplied through the intent
                    // extras.
                    request.addProperty(prefix1 + "PaymentId", paymentID);
                    request.addProperty(prefix1 + "ProdDesc", "WelneTia POS");
                    request.addProperty(prefix1 + "PromoCode", "");
                    request.addProperty(prefix1 + "RefNo", refNo);
                    request.addProperty(prefix1 + "Remark", "Payment by " + PrefManager.getUser(IPay88Activity.this.getApplicationContext()));
                    request.addProperty(prefix1 + "Signature", signature);
                    request.addProperty(prefix1 + "SignatureType", "SHA256");
                    request.addProperty(prefix1 + "TerminalID", "");
                    request.addProperty(prefix1 + "TokenId", "");
                    request.addProperty(prefix1 + "UserContact", userContact);
                    request.addProperty(prefix1 + "UserEmail", userEmail);
                    request.addProperty(prefix1 + "UserName", userName);
                    request.addProperty(prefix1 + "forexRate", "");
                    request.addProperty(prefix1 + "lang", "UTF-8");
                    request.addProperty(prefix1 + "xfield1", "");
                    request.addProperty(prefix1 + "xfield2", "");


                    // Nests the request as mob:requestModelObj inside mob:EntryPageFunctionality.
                    // The namespace attributes on this wrapper give the mob: and mhp: prefixes
                    // their meaning.
                    SoapObject wrapper = new SoapObject("", METHOD_NAME2);
                    PropertyInfo payload = new PropertyInfo();
                    payload.setName(METHOD_NAME1);
                    payload.setValue(request);
                    payload.setType(METHOD_NAME1);
                    wrapper.addProperty(payload);

                    wrapper.addAttribute("xmlns:" + "mob", NAMESPACE2);
                    wrapper.addAttribute("xmlns:" + "mhp", NAMESPACE1);

                    envelope.setOutputSoapObject(wrapper);

                    httpTransportSE.debug = true;
                    httpTransportSE.call(SOAP_ACTION, envelope);
                    Object resultsRequestSOAP = envelope.getResponse();
                    // res is kept as text so the error messages below can include the full
                    // response.
                    res = resultsRequestSOAP.toString();
                    if (PrefManager.isDebug()) {
                        DishManager.eventInfo(TAG, "Req:" + httpTransportSE.requestDump);
                        DishManager.eventInfo(TAG, "Res:" + httpTransportSE.responseDump);
                    } else {
                        Log.d(TAG, "Req:" + httpTransportSE.requestDump);
                        Log.d(TAG, "Res:" + httpTransportSE.responseDump);
                    }

                    // Only the first complex child of the response body is examined. That child is
                    // the one this code reads ErrDesc, the QR URL and the echoed fields from.
                    SoapObject soapResponse = (SoapObject) envelope.bodyIn;


                    String errDesc;
                    String strMerchantCode=null,strRefNo = null, strAmount=null;

                    int propCount = soapResponse.getPropertyCount();
                    for (int i = 0; i < propCount; i++) {
                        Object response = soapResponse.getProperty(i);
                        if (response instanceof SoapObject) {
                            SoapObject authObject = (SoapObject) response;

                            // A non-empty ErrDesc from the gateway ends the attempt and is
                            // returned as the message to show.
                            if (authObject.hasProperty("ErrDesc")) {
                                errDesc = authObject.getPrimitivePropertyAsString("ErrDesc");
                                if (!TextUtils.isEmpty(errDesc)) {
                                    return errDesc;
                                }
                            }

                            try {
                                if (authObject.hasProperty("QRCode")) {
                                    Object property = authObject.getProperty("QRCode");
                                    if (property != null) {
                                        bitmap = getBitmapFromURL(property.toString());
                                    } else {
                                        Log.d(TAG, "QRCode url not found");
                                    }
                                } else {
                                    Log.d(TAG, "No QRCode code found");
                                }


                                if (authObject.hasProperty("Amount")) {
                                    strAmount = authObject.getPrimitivePropertyAsString("Amount");
                                }
                                if (authObject.hasProperty("MerchantCode")) {
                                    strMerchantCode = authObject.getPrimitivePropertyAsString("MerchantCode");
                                }
                                if (authObject.hasProperty("RefNo")) {
                                    strRefNo = authObject.getPrimitivePropertyAsString("RefNo");
                                }
                                // The response model is created only when all three echoed values
                                // are present. Otherwise it stays as before, and status inquiries
                                // send nothing.
                                if(strRefNo!=null && strMerchantCode!=null && strAmount!=null) {
                                    asyncCreateResponseModel = new AsyncCreateResponseModel(strAmount, strRefNo, strMerchantCode);
                                }
                            } catch (Exception e) {
                                return "Error while reading the respond: " + res;
                            }

                            // This prefix makes setMessage retry automatically, up to ten times.
                            if (bitmap == null) {
                                return "QRCode not found: " + res;
                            }


                            return null;
                        }
                    }

                    // Reached when the response body has no complex child at all.
                    return "Invalid respond from server: " + res;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any other failure, including a SOAP fault or an unexpected response type, is
                    // reported with its class name and message.
                    return "Encountered " + e.getClass().getSimpleName() + ":" + e.getMessage();
                }
            }
            return "No Internet Connection";
        }

        @Override
        protected void onPostExecute(String err) {
            super.onPostExecute(err);

            if(canceled)
                return;

            // Success is judged by the bitmap alone. Moving to CREATE and calling payment() starts
            // polling if a ping id exists.
            if (bitmap != null) {
                state = PAYMENT_STATE.CREATE;
                setMessage("Scan with your " + paymentName + " app.", MSG_TYPE.INFO);
                imageQR.setImageBitmap(bitmap);

                payment();
            } else {

                // An empty error with no bitmap still shows an error, so the Retry button appears.
                if (TextUtils.isEmpty(err))
                    setMessage("QR Code Not Found", MSG_TYPE.ERROR);
                else
                    setMessage(err, MSG_TYPE.ERROR);
            }
        }
    }

    /**
     * Runs one inquiry right away, without waiting or asking the ping endpoint. If it gets no
     * result it shows "Data Not Available!" and no polling chain is started.
     */
    public void onClickRefreshPayment(View view) {
        new AsyncTransationStatus(false).execute();
    }

    /**
     * Routes the on-screen back button through the same cancel confirmation as the hardware back
     * key.
     */
    public void onClickBackPress(View view) {
        onBackPressed();
    }
}

package com.peldetia.android.cafe.payment.EBuy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.payment.PaymentActivity;
import com.zendelin.self.EBuyPref;
import com.zendelin.self.activity.SettingsActivity;
import com.zendelin.self.asyncTask.AsyncEBuy;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListenerWithValue;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.TerminalPaymentData;
import com.welnetia.sdk.setting.PrefManager;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.json.JSONObject;

import java.util.List;

public class ScanActivity extends Activity {

    Order curOrder = null;
    double amount;
    String paymentType;
    String terminal;
    String[] config = null;

    static final String TAG = "EBuyActivity";

    TextView textAmount;
    ImageView imageQR;
    TextView tvProgress;

    private IntentIntegrator qrScan;
    Intent intent;

    DishManager manager;

    /**
     * payment options
     */
    public static final String PROVIDER = "provider";
    public static final String PROVIDER_NAME = "EBuy";
    public static final String TERMINAL = "terminal";
    public static final String PAYMENT_TYPE = "type";
    public static final String AMOUNT = "amount";
    public static final String ACTION_PAYMENT = "payment";
    public static final String ACTION_REFUND = "refund";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_scan_q_r);

        DishManager.lockScreenOrientation(this);

        initIds();
        manager = DishManager.getInstance();
        // Camera Conf Setup
        qrScan = new IntentIntegrator(this);
        qrScan.setBeepEnabled(true);
        qrScan.setOrientationLocked(true);

        // Set up the log4j logging once; recreating the activity must not add another appender
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
        }

        onNewIntent(getIntent());
    }

    private void initIds() {
        imageQR = findViewById(R.id.iv_qr_code);
        tvProgress = findViewById(R.id.tv_ebuy_process);
        textAmount = findViewById(R.id.tv_ebuy_amount);
    }

    // Camera Result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {

        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, result);

        if (scanningResult != null) {
            //we have a result
            String scanContent = scanningResult.getContents();

            if (scanContent == null) {
                Toast.makeText(this, "Result Not Found", Toast.LENGTH_LONG).show();
            } else {
                new AsyncEBuy(this, "ebuy", scanContent, imageQR, tvProgress, null,
                        curOrder, paymentType, amount, new OnCompleteListenerWithValue() {
                    @Override
                    public void notifySuccess(Object result) {
                        if (result instanceof JSONObject) {
                            onSuccess(ScanActivity.this, (JSONObject) result);
                        }
                    }

                    @Override
                    public void notifyFailure(Object result) {
                        if(result instanceof String){
                            onFail(ScanActivity.this, (String)result);
                        }
                    }
                }).execute();
                tvProgress.setText("Detected From QR: " + scanContent);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, result);
        }
    }

    public void onClickGenerateQRcode(View view) {
        tvProgress.setText("");
        qrScan.initiateScan();
    }

    // Settings
    public void onClickSetting(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }


    void payment() {
        onClickGenerateQRcode(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) try {

            if (0 == intent.getAction().compareTo(ACTION_PAYMENT)) {
                // Call from local service for payment
                this.intent = intent;
                amount = intent.getDoubleExtra(AMOUNT, 0);
                paymentType = intent.getStringExtra(PAYMENT_TYPE);
                terminal = intent.getStringExtra(TERMINAL);
                config = terminal.split("#");
                terminal = config[0];
                curOrder = manager.getCurOrder();
                textAmount.setText("Amount [ " +  manager.formatPrice(amount, true) + " ]");

            } else if (0 == intent.getAction().compareTo(ACTION_REFUND)) {
                // Call from local service for refund
                AlertUtils.showToast(this, "Refund API is not ready yet");
                setResult(PaymentActivity.PAYMENT_RESULT_CODE_FAIL, (intent));
                finish();
            } else {

                AlertUtils.showToast(this, "Nothing to Process");
                setResult(PaymentActivity.PAYMENT_RESULT_CODE_FAIL, (intent));
                finish();
            }
            return;
        } catch (Exception e) {
            setResult(PaymentActivity.PAYMENT_RESULT_CODE_FAIL, (intent));
            DishManager.eventError(TAG, "onNewIntent has encountered " + e.getClass().toString() + ":" + e.getMessage());
            AlertUtils.showToast(this, "Payment has encountered " + e.getClass().toString() + ":" + e.getMessage());
            finish();
        }

        super.onNewIntent(intent);
    }

    // Async Task Success/ Fail
    public void onSuccess(final Activity parent, JSONObject jsonObject) {
        double paid = amount;

        StringBuilder featureReceipt = new StringBuilder();

        boolean hitPayment = false;
        TerminalPaymentData data = null;
        try {
            data = new TerminalPaymentData(new JSONObject());

            data.setProvider(PROVIDER_NAME);

            // account [xxxxxxxxxx]
            data.setAccount(EBuyPref.getDeviceNo(parent));
            JSONObject userData = PrefManager.getActorInfo(parent);
            data.setUser(userData);

            // status [APPROVED]
            data.setStatus("APPROVED");

            featureReceipt.append("\n" + data.getAccount());

            // amount [xxxxxxxxxx]
            data.setAmount(DishManager.getInstance().formatPrice(paid, false));
            featureReceipt.append("\nAMT: " + DishManager.getInstance().formatPrice(paid, true));

            data.setReceiptNo(jsonObject.optString("orderNo", ""));
            data.setTranDate(jsonObject.optString("transDate", ""));
            featureReceipt.append("\nTIME: " + data.getTranDate());

            data.setTranId(jsonObject.optString("traceNo", ""));
            featureReceipt.append("\nTrace No: " + data.getTranId());

            // printDetail
            JSONObject printDetail = jsonObject.optJSONObject("printDetail");
            if (null != printDetail) {
                StringBuilder msg = new StringBuilder();
                printDetail.remove("content");

                String bank = printDetail.getString("bank");
                if (!TextUtils.isEmpty(bank)) msg.append("Bank: " + bank);

                String acc = printDetail.getString("cardNo64");
                if (!TextUtils.isEmpty(acc)) msg.append("\nAcc: " + acc);

                String ref = printDetail.getString("paymentOrderNo");
                if (!TextUtils.isEmpty(ref)) msg.append("\nRef: " + ref);

                data.setMessage(msg.toString());
                featureReceipt.append("\n" + msg.toString());
            }

            userData = PrefManager.getActorInfo(parent);
            data.setUser(userData);

        } catch (Exception e) {
            DishManager.eventError(TAG, "onSuccess  has encountered " + e.getClass().getSimpleName() + ":" + e.getMessage());
        }

        // Record the paid amount on the matching payment type, or add a new one
        List<PaymentDetail> paids = curOrder.getPaidMode().getList();
        for (PaymentDetail item : paids) {
            if (item.getType().compareType(paymentType)) {
                // found
                item.setAmount(paid, paid);
                item.getType().set(paymentType);
                hitPayment = true;
                break;
            }
        }

        if (!hitPayment) {
            curOrder.getPaidMode().add(paymentType, paid, paid);
        }

        if (null != data) {
            curOrder.addPaymentTerminal(data);
        }
        curOrder.setSpecialNote(featureReceipt.toString(), true);
        curOrder.setDirty(true);

        // Success
        AlertUtils.showToast(parent, "Payment Success\n" + featureReceipt.toString());
        parent.setResult(PaymentActivity.PAYMENT_RESULT_CODE_SUCCESS, (intent));
        parent.finish();
    }

    public void onFail(final Activity parent, String data) {
        AlertUtils.showToast(parent, "Payment Declined: " + data);
        parent.setResult(PaymentActivity.PAYMENT_RESULT_CODE_FAIL, (intent));
        parent.finish();
    }
}

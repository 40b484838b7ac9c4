/*
 * Collects the details of one sales transaction and sends them to the CRM service in the
 * background. The customer ID, country code and phone number come from the Intent extras and
 * prefill their fields; the rest are typed in. The redeem button validates the required fields,
 * copies every field into the shared map and starts RedeemTask. That task posts the map through
 * CampaignService.salesTransaction while a progress dialog blocks the screen. On HTTP 200 a
 * success toast is shown; otherwise the task's exception text, a message parsed from the error
 * body, or "Unknown Error!" is shown.
 */
package com.CRM.advocado.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.CRM.advocado.service.CampaignService;
import com.CRM.advocado.service.model.APIError;
import com.CRM.advocado.service.util.ErrorUtils;
import com.peldetia.android.R;
import com.welnetia.sdk.CRM.Advocado.Customer;
import com.welnetia.sdk.CRM.Advocado.Pref;
import com.welnetia.sdk.setting.PrefManager;

import java.util.HashMap;

import org.json.JSONObject;

import retrofit2.Response;

public class CreateSalesTransactionActivity extends Activity implements View.OnClickListener {
    Button buttonRedeem;
    EditText outLetCode, posNo, outletName, cashierName, receiptNo, tranDate,
            tranType, remark, salesAmount, cashierNo, customerId, countryCode, phoneNo, cardNo;

    /**
     * Request body shared with RedeemTask: it is filled on the UI thread just before the task
     * starts and read in doInBackground. Every submit puts the same keys again, so a later submit
     * replaces all earlier values.
     */
    HashMap<String, Object> map = new HashMap<String, Object>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PrefManager.getEnableDarkMode(this)) {
            setTheme(android.R.style.Theme_Holo);
        }

        setContentView(R.layout.crm_activity_create_sales_transaction);

        Pref appPref = new Pref(this);
        appPref.getSetup();

        outLetCode = findViewById(R.id.outLetCode);
        posNo = findViewById(R.id.posNo);
        outletName = findViewById(R.id.outletName);
        cashierName = findViewById(R.id.cashierName);
        customerId = findViewById(R.id.customerId);
        cardNo = findViewById(R.id.cardNo);
        phoneNo = findViewById(R.id.phoneNo);
        countryCode = findViewById(R.id.countryCode);

        receiptNo = findViewById(R.id.receiptNo);
        tranDate = findViewById(R.id.tranDate);
        tranType = findViewById(R.id.tranType);
        remark = findViewById(R.id.remark);
        buttonRedeem = findViewById(R.id.buttonRedeem);
        salesAmount = findViewById(R.id.salesAmount);
        cashierNo = findViewById(R.id.cashierNo);


        // The button gets its own listener, so the activity's onClick does not handle it.
        buttonRedeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                redeemApiList();
            }
        });
        // The Intent must carry a Customer under BUNDLE_USER_DATA; its id fills the customer ID
        // field and is later sent as customer_id.
        Customer customer = getCustomerBundle();

        customerId.setText(customer.getId());
        countryCode.setText(getCountryCode());
        phoneNo.setText(getPhoneNo());
    }


    private Customer getCustomerBundle() {
        return (Customer) getIntent().getSerializableExtra(AdvocadoActivity.BUNDLE_USER_DATA);
    }

    private String getPhoneNo() {
        return getIntent().getStringExtra(AdvocadoActivity.BUNDLE_PHONE_NUMBER);
    }

    private String getCountryCode() {
        return getIntent().getStringExtra(AdvocadoActivity.BUNDLE_COUNTRY_CODE);
    }

    private void redeemApiList() {
        // Checks run in a fixed order and stop at the first empty field, so only one message is
        // shown. Customer ID, card number, phone, country code and remark are not required.
        if (TextUtils.isEmpty(outletName.getText().toString())) {
            Toast.makeText(this, "Enter Outlet Name.", Toast.LENGTH_LONG).show();
            return;
        } else if (TextUtils.isEmpty(outLetCode.getText().toString())) {
            Toast.makeText(this, "Enter Outlet Code.", Toast.LENGTH_LONG).show();
            return;
        } else if (TextUtils.isEmpty(posNo.getText().toString())) {
            Toast.makeText(this, "Enter Pos No.", Toast.LENGTH_LONG).show();
            return;
        } else if (TextUtils.isEmpty(cashierNo.getText().toString())) {
            Toast.makeText(this, "Enter Cashier No.", Toast.LENGTH_LONG).show();
            return;
        } else if (TextUtils.isEmpty(cashierName.getText().toString())) {
            Toast.makeText(this, "Enter Cashier Name.", Toast.LENGTH_LONG).show();
            return;
        } else if (TextUtils.isEmpty(receiptNo.getText().toString())) {
            Toast.makeText(this, "Enter Receipt No.", Toast.LENGTH_LONG).show();
            return;
        } else if (TextUtils.isEmpty(tranDate.getText().toString())) {
            Toast.makeText(this, "Enter Transaction Date.", Toast.LENGTH_LONG).show();
            return;
        } else if (TextUtils.isEmpty(tranType.getText().toString())) {
            Toast.makeText(this, "Enter Transaction Type.", Toast.LENGTH_LONG).show();
            return;
        } else if (TextUtils.isEmpty(salesAmount.getText().toString())) {
            Toast.makeText(this, "Enter Sales Amount.", Toast.LENGTH_LONG).show();
            return;
        } else {
            // Values are the raw field text, so the optional fields are sent as empty strings when
            // left blank.
            map.put("outlet_code", outLetCode.getText().toString());
            map.put("outlet_name", outletName.getText().toString());
            map.put("pos_no", posNo.getText().toString());
            map.put("cashier_no", cashierNo.getText().toString());
            map.put("cashier_name", cashierName.getText().toString());

            map.put("customer_id", customerId.getText().toString());
            map.put("card_no", cardNo.getText().toString());
            map.put("phone_number", phoneNo.getText().toString());
            map.put("country_calling_code", countryCode.getText().toString());

            map.put("receipt_no", receiptNo.getText().toString());
            map.put("transact_datetime", tranDate.getText().toString());
            map.put("transact_type", tranType.getText().toString());
            // Sales amount is sent as a float. Text such as "abc" or "." is rejected with a
            // message instead of being sent.
            try {
                // Float.parseFloat ignores surrounding spaces and accepts forms like "12.5" or
                // "1e3". The amount is stored as a Float, not as text.
                map.put("sales_amt", Float.parseFloat(salesAmount.getText().toString()));
            } catch (NumberFormatException e) {
                Toast.makeText(this, "Enter valid Sales Amount.", Toast.LENGTH_LONG).show();
                return;
            }
            map.put("remark", remark.getText().toString());

            // A new task is created for each submit, because an AsyncTask instance can be executed
            // only once.
            new RedeemTask().execute();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the reward button id is handled, and it only shows a placeholder message.
        switch (v.getId()) {

            case R.id.btnReward:
                Toast.makeText(getBaseContext(), "Coming soon....", Toast.LENGTH_LONG).show();
                break;

            default:
                break;
        }
    }

    private void setErrorMsg(String errorMsg) {
        Toast.makeText(getBaseContext(), errorMsg, Toast.LENGTH_LONG).show();
    }

    private void displayCustomerInfo(JSONObject customerJson) {

        // Any successful reply gives the same toast, whatever its content.
        Toast.makeText(this, "Create Transaction Success", Toast.LENGTH_LONG).show();
    }


    public void onClickCancel(View v) {

        onBackPressed();
    }

    public class RedeemTask extends AsyncTask<String, Void, Response<JSONObject>> {

        CampaignService mService = null;
        ProgressDialog progDailog = null;
        String error;


        @Override
        protected void onPreExecute() {
            progDailog = new ProgressDialog(CreateSalesTransactionActivity.this);
            progDailog.setTitle("Create Transaction");
            progDailog.setMessage("processing...");
            // The dialog cannot be cancelled, so the user cannot dismiss it while the request
            // runs; onPostExecute dismisses it.
            progDailog.setCancelable(false);
            progDailog.setIndeterminate(true);
            progDailog.show();
        }

        @Override
        protected Response<JSONObject> doInBackground(String... params) {
            mService = new CampaignService();

            // Any exception becomes a readable message in error and a null result, which
            // onPostExecute turns into a toast.
            try {

                return mService.salesTransaction(map);

            } catch (Exception e) {
                error = "Encountered " + e.getClass().getSimpleName() + "\n" + e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Response<JSONObject> response) {
            // Only status 200 counts as success; any other code, even another 2xx, goes to the
            // error path.
            if (response != null && response.code() == 200) {
                displayCustomerInfo(response.body());
                Log.e("Data ", "Data " + String.valueOf(response.body()));
            } else {
                // error is set only when doInBackground threw. An empty error means the server
                // answered with a failure, so its body is parsed for a message.
                if (TextUtils.isEmpty(error)) {
                    APIError apiError = ErrorUtils.parseError(response, mService.getRetrofit());
                    if (apiError != null && apiError.getMessage() != null) {
                        setErrorMsg(apiError.getMessage());
                    } else {
                        setErrorMsg("Unknown Error!");
                    }
                } else {
                    setErrorMsg(error);
                }
            }
            // The dialog is dismissed on both paths so it does not stay up after the task ends.
            if (progDailog != null && progDailog.isShowing())
                progDailog.dismiss();
        }
    }
}

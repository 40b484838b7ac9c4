/*
 * Redeems a campaign for a customer as either cashback or stored value. The campaign and the
 * customer come as serialized Intent extras. The user types the value, option ID (sent as the
 * pin), receipt number, outlet name and cashier name. The redeem button checks these, copies them
 * into fields, picks the type from the radio buttons and starts RedeemTask. That task builds the
 * request map in the background and posts it through CampaignService.cashBackRedeem. HTTP 200
 * shows a success toast; any other outcome passes its message to setErrorMsg.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.CRM.advocado.service.CampaignService;
import com.CRM.advocado.service.campaign.CampaignList;
import com.CRM.advocado.service.model.APIError;
import com.CRM.advocado.service.util.ErrorUtils;
import com.peldetia.android.R;
import com.welnetia.sdk.CRM.Advocado.Customer;
import com.welnetia.sdk.CRM.Advocado.Pref;
import com.welnetia.sdk.setting.PrefManager;

import java.util.HashMap;

import org.json.JSONObject;

import retrofit2.Response;

public class RedeemActivity extends Activity implements View.OnClickListener {
    Button buttonRedeem;
    EditText optionId, value, outletName, cashierName, receiptNumber;
    RadioButton cashback, storeValue;
    RadioGroup radioGroup;

    /**
     * These values are copied from the form by redeemApiList on the UI thread and read by
     * RedeemTask in doInBackground, so they must be set before the task starts.
     */
    float valueData = 0;
    String pinData, rNumber, oName, cName;
    /**
     * The redemption type passed to cashBackRedeem is "cashback" unless the stored-value button is
     * checked.
     */
    String type = "cashback";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PrefManager.getEnableDarkMode(this)) {
            setTheme(android.R.style.Theme_Holo);
        }
        setContentView(R.layout.crm_activity_redeem);

        Pref appPref = new Pref(this);
        appPref.getSetup();
        receiptNumber = findViewById(R.id.receiptNumber);

        outletName = findViewById(R.id.outletName);
        cashierName = findViewById(R.id.cashierName);
        buttonRedeem = findViewById(R.id.buttonRedeem);
        storeValue = findViewById(R.id.storeValue);
        cashback = findViewById(R.id.cashBack);
        value = findViewById(R.id.value);
        optionId = findViewById(R.id.optionId);
        radioGroup = findViewById(R.id.radioGroup);

        buttonRedeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                redeemApiList();
            }
        });
    }

    private CampaignList getBundle() {
        return (CampaignList) getIntent().getSerializableExtra(CampaignActivity.BUNDLE_CAMPAIGN_DATA);
    }

    private Customer getCustomerBundle() {
        return (Customer) getIntent().getSerializableExtra(AdvocadoActivity.BUNDLE_USER_DATA);
    }

    private void redeemApiList() {
        // Only the value is required; the other fields are sent as whatever text they hold, empty
        // included.
        if (TextUtils.isEmpty(value.getText())) {
            Toast.makeText(this, "Value", Toast.LENGTH_LONG).show();
            return;
        } else {
            // Input that is not a number is rejected the same way as empty input.
            try {
                // A value like "12.50" becomes 12.5f, while "abc" shows the same "Value" prompt as
                // empty input and nothing is sent.
                valueData = Float.parseFloat(value.getText().toString());
            } catch (NumberFormatException e) {
                Toast.makeText(this, "Value", Toast.LENGTH_LONG).show();
                return;
            }
            pinData = optionId.getText().toString();
            rNumber = receiptNumber.getText().toString();

            oName = outletName.getText().toString();
            cName = cashierName.getText().toString();

            // If neither button is checked, the type falls back to cashback, so type always holds
            // one of the two names.
            if (cashback.isChecked()){
                type = "cashback";
            } else if (storeValue.isChecked()){
                type = "stored-value";
            } else {
                type = "cashback";
            }

            new RedeemTask().execute();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btnReward:
                Toast.makeText(getBaseContext(), "Coming soon....", Toast.LENGTH_LONG).show();
                break;

            default:
                break;
        }
    }

    // Errors are not shown on this screen.
    private void setErrorMsg(String errorMsg) {
    }

    private void displayCustomerInfo(JSONObject customerJson) {

        Toast.makeText(this, "Redeem Success", Toast.LENGTH_LONG).show();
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
            progDailog = new ProgressDialog(RedeemActivity.this);
            progDailog.setTitle("Redeem");
            progDailog.setMessage("processing...");
            progDailog.setCancelable(false);
            progDailog.setIndeterminate(true);
            progDailog.show();
        }

        @Override
        protected Response<JSONObject> doInBackground(String... params) {
            mService = new CampaignService();

            try {
                // The extras are read inside the try, so a missing campaign or customer ends as a
                // NullPointerException message in error rather than a crash.
                CampaignList list = getBundle();
                Customer customer = getCustomerBundle();
                HashMap<String, Object> map = new HashMap<String, Object>();

                // The keys here are camelCase, unlike the snake_case keys of the sales-transaction
                // request, and the value is sent as a Float.
                map.put("customerId", customer.getId());
                map.put("campaignId", list.getId());
                map.put("pin", pinData);
                map.put("value", valueData);
                map.put("receiptNumber", rNumber);
                map.put("outletName", oName);
                map.put("cashierName", cName);

                return mService.cashBackRedeem(type, map);

            } catch (Exception e) {
                error = "Encountered " + e.getClass().getSimpleName() + "\n" + e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Response<JSONObject> response) {
            // Only status 200 counts as success; any other code goes to the error path.
            if (response != null && response.code() == 200) {
                displayCustomerInfo(response.body());
                Log.e("Data ", "Data " + String.valueOf(response.body()));
            } else {
                // error is set only when doInBackground threw. Otherwise the server's error body
                // is parsed through the service's Retrofit instance.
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
            if (progDailog != null && progDailog.isShowing())
                progDailog.dismiss();
        }
    }
}

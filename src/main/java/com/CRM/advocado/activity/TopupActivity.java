/*
 * Records a top-up for one customer and one campaign, both taken from the launching intent, either
 * as cashback (a spending amount) or as stored value (a value, an option id, or both). The radio
 * group decides which inputs are shown, and redeemApiList reads the same checked id to choose
 * validation, parsing and request keys before it starts RedeemTask. RedeemTask reads the
 * activity's shared type and map fields and calls CampaignService.cashBackTopup off the main
 * thread. A non-cancelable progress dialog stays up from onPreExecute until onPostExecute, which
 * reports success or an error by toast.
 */
package com.CRM.advocado.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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

public class TopupActivity extends Activity implements View.OnClickListener {

    EditText spendingAmount,receiptNumber,outletName,cashierName,value,optionId;
    Button redeemButton;
    RadioButton storeValue, cashback;
    RadioGroup radioGroup;
    /**
     * Overwritten on every submit and only sent for the matching type. For example, "12.50" in the
     * spending field becomes 12.5f in amount.
     */
    float amount = 0, valueData = 0;
    /**
     * type is the first argument to cashBackTopup and is recomputed from the radio buttons on
     * every submit.
     */
    String oName, rNumber, cName, type="cashback";
    /**
     * Reused across submits and cleared before each request is built, so only the keys of the
     * current type are sent.
     */
    HashMap<String, Object> map = new HashMap<>();
    /**
     * Can be an empty string when only a value is entered, and it is sent that way.
     */
    String optionIdData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the layout inflates with it; set later, it
        // would not affect the views already created.
        if (PrefManager.getEnableDarkMode(this)) {
            setTheme(android.R.style.Theme_Holo);
        }
        // The layout must contain every id looked up below, or the matching field is null.
        setContentView(R.layout.crm_activity_topup);
        Pref prf = new Pref(this);
        prf.getSetup();

        spendingAmount = (EditText) findViewById(R.id.spendingAmount);
        receiptNumber = (EditText) findViewById(R.id.receiptNumber);
        outletName = (EditText) findViewById(R.id.outletName);
        cashierName = (EditText) findViewById(R.id.cashierName);
        redeemButton = (Button) findViewById(R.id.buttonRedeem);
        storeValue = (RadioButton) findViewById(R.id.storeValue);
        cashback = (RadioButton) findViewById(R.id.cashBack);
        value = (EditText) findViewById(R.id.value);
        optionId = (EditText) findViewById(R.id.optionId);
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);


        redeemButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                redeemApiList();

            }

        });

        // Only the type-specific inputs toggle; receipt number, outlet name and cashier name stay
        // visible in both modes.
        radioGroup.setOnCheckedChangeListener (new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup rGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.cashBack:

                        spendingAmount.setVisibility(View.VISIBLE);
                        value.setVisibility(View.GONE);
                        optionId.setVisibility(View.GONE);
                        break;
                    case R.id.storeValue:
                        spendingAmount.setVisibility(View.GONE);
                        value.setVisibility(View.VISIBLE);
                        optionId.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });



    }



    /**
     * Reads the campaign that the launching activity put under
     * CampaignActivity.BUNDLE_CAMPAIGN_DATA; it returns null if that extra is absent.
     */
    private CampaignList getBundle() {
        Intent intent = getIntent();
        return (CampaignList) intent.getSerializableExtra(CampaignActivity.BUNDLE_CAMPAIGN_DATA);
    }

    /**
     * Reads the customer stored under AdvocadoActivity.BUNDLE_USER_DATA; it returns null if that
     * extra is absent.
     */
    private Customer getCustomerBundle() {
        Intent intent = getIntent();
        return (Customer) intent.getSerializableExtra(AdvocadoActivity.BUNDLE_USER_DATA);
    }


    private void redeemApiList(){
        if (radioGroup.getCheckedRadioButtonId() == R.id.cashBack) {
            if (TextUtils.isEmpty(spendingAmount.getText())) {
                Toast.makeText(this, "Enter Amount", Toast.LENGTH_LONG).show();
                return;
            }
        }else if (radioGroup.getCheckedRadioButtonId() == R.id.storeValue) {
            // Stored value passes if either field has text. For example, an empty value with
            // option id "7" gets past this check.
            if (TextUtils.isEmpty(value.getText()) && TextUtils.isEmpty(optionId.getText())) {
                Toast.makeText(this, "Enter Either option id or value", Toast.LENGTH_LONG).show();
                return;
            }
        }

        if (radioGroup.getCheckedRadioButtonId() == R.id.cashBack) {
            // Non-empty text that is not a number, such as "." or "1,5", is rejected with a prompt.
            try {
                amount = Float.parseFloat(spendingAmount.getText().toString());
            } catch (NumberFormatException e) {
                Toast.makeText(this, "Enter Amount", Toast.LENGTH_LONG).show();
                return;
            }
        }else{
            optionIdData = optionId.getText().toString();
            // An empty value is sent as 0, so the option-id-only case above sends value 0 with
            // optionId "7".
            if(TextUtils.isEmpty(value.getText().toString())){
                valueData = 0;
            }else{
                try {
                    valueData = Float.parseFloat(value.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(this, "Enter a valid value", Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
        // Receipt, outlet and cashier are optional and are sent as empty strings when left blank.
        rNumber = receiptNumber.getText().toString();
        oName = outletName.getText().toString();
        cName = cashierName.getText().toString();




        // Neither button checked falls back to "cashback", the same as the field's initial value.
        if (cashback.isChecked()) {
            type = "cashback";

        }else if(storeValue.isChecked()){
            type = "stored-value";

        }else{
            type = "cashback";
        }

        CampaignList bundle = getBundle();
        Customer cbundle = getCustomerBundle();

        map.clear();
        // The key sets differ only in spendingAmount versus optionId and value. Each branch puts
        // its own customerId and campaignId.
        if(radioGroup.getCheckedRadioButtonId() == R.id.cashBack){
            map.put("customerId", cbundle.getId());
            map.put("campaignId", bundle.getId());
            map.put("spendingAmount", amount);
            map.put("receiptNumber", rNumber);
            map.put("outletName", oName);
            map.put("cashierName", cName);
        }else if(radioGroup.getCheckedRadioButtonId() == R.id.storeValue){
            map.put("customerId", cbundle.getId());
            map.put("campaignId", bundle.getId());
            map.put("optionId", optionIdData);
            map.put("value", valueData);
            map.put("receiptNumber", rNumber);
            map.put("outletName", oName);
            map.put("cashierName", cName);
        }


        // A new task is created on every click because an AsyncTask instance can run only once.
        RedeemTask redeemTask = new RedeemTask();
        redeemTask.execute();
    }

    /**
     * Reacts only to a view with id btnReward and shows a placeholder toast; the redeem button is
     * handled by its own listener in onCreate.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnReward) {
            Toast.makeText(getBaseContext(), "Coming soon....", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Runs one top-up request. The task reads the activity's map and type at the moment
     * doInBackground runs.
     */
    public class RedeemTask extends AsyncTask<String,Void,Response<JSONObject>>
    {
        String error;
        ProgressDialog progDailog=null;
        CampaignService service=null;

        @Override
        protected Response<JSONObject> doInBackground(String... params) {

            // Kept in a field so onPostExecute can pass its Retrofit instance to ErrorUtils when
            // it parses an error body.
            service=new CampaignService();
            Response<JSONObject> response=null;

            try {

                response=service.cashBackTopup(type,map);
                return  response;
            } catch (Exception e) {
                // On a failure the response stays null and this text is shown later. For example,
                // a SocketTimeoutException with message "timeout" becomes "Encountered
                // SocketTimeoutException" followed by a newline and "timeout".
                error="Encountered "+e.getClass().getSimpleName()+"\n"+e.getMessage();
                return response;
            }

        }


        @Override
        protected void onPostExecute(Response<JSONObject> result) {
            // Only status 200 counts as success; any other code, including other 2xx codes, takes
            // the error path.
            if(result!=null && result.code()==200){
                displayCustomerInfo(result.body());
                Log.e("Data ", "Data "+ String.valueOf(result.body()));
            }else{
                // Message priority is the exception text first, then the server's parsed error
                // message, then "Unknown Error!".
                if(TextUtils.isEmpty(error)){
                    APIError apiError = ErrorUtils.parseError(result,service.getRetrofit());
                    if(apiError!=null && apiError.getMessage()!=null){
                        setErrorMsg(apiError.getMessage());
                    }else{
                        setErrorMsg("Unknown Error!");
                    }
                }else{
                    setErrorMsg(error);
                }
            }

            if(progDailog!=null && progDailog.isShowing())
                progDailog.dismiss();

        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is already showing while
            // the request runs.
            progDailog = new ProgressDialog(TopupActivity.this);
            progDailog.setTitle("TopUp");
            progDailog.setMessage("processing...");
            progDailog.setCancelable(false);
            progDailog.setIndeterminate(true);
            progDailog.show();

        }

    }

    /**
     * The response body is not read here; any 200 reply just shows the success toast.
     */
    private void displayCustomerInfo(JSONObject jobject) {
        Toast.makeText(TopupActivity.this, "TopUp Success", Toast.LENGTH_LONG).show();
    }

    private void setErrorMsg(String s) {
        Toast.makeText(TopupActivity.this, s, Toast.LENGTH_LONG).show();
    }

    /**
     * Takes a View so it can serve as a layout onClick handler; it simply leaves the screen.
     */
    public void onClickCancel(View view) {
        onBackPressed();
    }

}

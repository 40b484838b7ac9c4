/*
 * Checks a PIN against the phone number and country code that the launching intent supplies. A
 * click validates that the PIN field is not empty, stores the PIN in pinData and starts
 * RedeemTask. The task builds the request map in the background, calls CampaignService.VerifyPin,
 * and shows the outcome in a toast. onDestroy cancels any running task and closes its dialog, so
 * neither outlives the screen.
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
import android.widget.Toast;

import com.CRM.advocado.service.CampaignService;
import com.CRM.advocado.service.model.APIError;
import com.CRM.advocado.service.util.ErrorUtils;
import com.peldetia.android.R;
import com.welnetia.sdk.CRM.Advocado.Pref;
import com.welnetia.sdk.setting.PrefManager;

import java.util.HashMap;

import org.json.JSONObject;

import retrofit2.Response;

public class VerifyPinActivity extends Activity {

    private EditText editTextPin=null;
    private String pinData;
    private Button buttonRedeem=null;
    private RedeemTask redeemTask=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(PrefManager.getEnableDarkMode(this)){
            setTheme(android.R.style.Theme_Holo);
        }
        setContentView(R.layout.crm_activity_pin_verify);
        Pref pref =new Pref(VerifyPinActivity.this);
        pref.getSetup();

        editTextPin=(EditText)findViewById(R.id.editTextPin);
        buttonRedeem=(Button)findViewById(R.id.buttonRedeem);

        buttonRedeem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                redeemApiList();

            }

        });


    }




    /**
     * Returns null if the intent has no phone number extra; the value goes into the request
     * unchanged.
     */
    private String getPhoneNo()
    {
        Intent intent=getIntent();
        return intent.getStringExtra(AdvocadoActivity.BUNDLE_PHONE_NUMBER);
    }

    private String getCountryCode()
    {
        Intent intent=getIntent();
        return intent.getStringExtra(AdvocadoActivity.BUNDLE_COUNTRY_CODE);
    }


    private void redeemApiList(){
        if(TextUtils.isEmpty(editTextPin.getText())){
            Toast.makeText(this, "Enter pin", Toast.LENGTH_LONG).show();
            return;
        }
        // Copied into a field so the background thread reads a plain string instead of touching
        // the EditText.
        pinData = editTextPin.getText().toString();
        // Kept in a field so onDestroy can cancel it; each submit replaces the reference with a
        // new task.
        redeemTask=new RedeemTask();
        redeemTask.execute();
    }

    public class RedeemTask extends AsyncTask<String,Void,Response<JSONObject>>
    {
        String error;
        ProgressDialog progDailog=null;
        CampaignService service=null;

        @Override
        protected Response<JSONObject> doInBackground(String... params) {

            service=new CampaignService();
            Response<JSONObject> response=null;
            try {
                // The intent extras are read here on the background thread, at the time the
                // request is built.
                HashMap<String, Object> map = new HashMap<>();
                map.put("countryCallingCode", getCountryCode());
                map.put("phoneNumber", getPhoneNo());
                map.put("pin", pinData);
                response=service.VerifyPin(map);
                return  response;
            } catch (Exception e) {
                // The response stays null on any exception, and this text then wins over server
                // error parsing in onPostExecute.
                error="Encountered "+e.getClass().getSimpleName()+"\n"+e.getMessage();
                return response;
            }

        }


        @Override
        protected void onPostExecute(Response<JSONObject> result) {
            // Success means exactly HTTP 200; the body is only logged and is not otherwise used.
            if(result!=null && result.code()==200){
                Toast.makeText(getBaseContext(), "PIN Verify Successfully", Toast.LENGTH_LONG).show();
                Log.e("Data ", "Data "+ String.valueOf(result.body()));
            }else{
                // Message priority is the exception text first, then the parsed server message,
                // then "Unknown Error!".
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

            // The dialog is not cancelable, so it closes here or when the activity is destroyed.
            if(progDailog!=null && progDailog.isShowing())
                progDailog.dismiss();

        }

        @Override
        protected void onPreExecute() {
            progDailog = new ProgressDialog(VerifyPinActivity.this);
            progDailog.setTitle("Verifying PIN");
            progDailog.setMessage("processing...");
            progDailog.setCancelable(false);
            progDailog.setIndeterminate(true);
            progDailog.show();

        }

    }

    private void setErrorMsg(String error) {
        Toast.makeText(getBaseContext(), error, Toast.LENGTH_LONG).show();
    }

    public void onClickCancel(View view) {
        onBackPressed();
    }

    /**
     * After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the dialog has to be
     * dismissed here.
     */
    @Override
    protected void onDestroy() {
        if(redeemTask!=null){
            redeemTask.cancel(true);
            if(redeemTask.progDailog!=null && redeemTask.progDailog.isShowing())
                redeemTask.progDailog.dismiss();
            redeemTask=null;
        }
        super.onDestroy();
    }

}

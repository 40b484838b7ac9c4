/*
 * Fetches the sales transactions for one customer, identified by the country code and phone number
 * passed in the Intent. The fetch starts as soon as the screen is created. It runs in
 * GetSalesTransaction, which builds a CustomerService and calls getSalesTransaction while a
 * progress dialog blocks the screen. A successful reply is logged, and an empty body also shows a
 * "No Transaction Found." toast. Failures are shown in the error text view and as a toast.
 */
package com.CRM.advocado.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.CRM.advocado.service.CustomerService;
import com.CRM.advocado.service.model.APIError;
import com.CRM.advocado.service.util.ErrorUtils;
import com.peldetia.android.R;
import com.peldetia.android.cafe.control.AdapterLinearLayout;
import com.welnetia.sdk.setting.PrefManager;

import java.io.IOException;

import org.json.JSONObject;

import retrofit2.Response;

public class GetSalesTransactionActivity extends Activity {
    private AdapterLinearLayout recyclerView;

    private TextView errorMsg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PrefManager.getEnableDarkMode(this)) {
            setTheme(android.R.style.Theme_Holo);
        }

        setContentView(R.layout.crm_activity_sales_transaction);

        recyclerView = findViewById(R.id.recyclerView);
        errorMsg = findViewById(R.id.textError);

        // Arguments are passed in the order doInBackground reads them: country code first, then
        // phone number.
        new GetSalesTransaction().execute(getCountryCode(), getPhoneNo());
    }

    private String getPhoneNo() {
        return getIntent().getStringExtra(AdvocadoActivity.BUNDLE_PHONE_NUMBER);
    }

    private String getCountryCode() {
        return getIntent().getStringExtra(AdvocadoActivity.BUNDLE_COUNTRY_CODE);
    }

    private void setErrorMsg(String errorMsg) {
        // Empty text hides the error view instead of showing a blank line.
        if (TextUtils.isEmpty(errorMsg)) {
            this.errorMsg.setVisibility(View.GONE);
        } else {
            this.errorMsg.setText(errorMsg);
            this.errorMsg.setVisibility(View.VISIBLE);
            Toast.makeText(getBaseContext(), errorMsg, Toast.LENGTH_LONG).show();
        }
    }

    public void onClickCancel(View v) {
        onBackPressed();
    }

    class GetSalesTransaction extends AsyncTask<String, Void, Response<JSONObject>> {
        CustomerService mService = null;
        ProgressDialog progDailog = null;
        String error;

        public GetSalesTransaction() {
            super();
        }

        @Override
        protected void onPreExecute() {
            progDailog = new ProgressDialog(GetSalesTransactionActivity.this);
            progDailog.setTitle("Get Sales Transaction");
            progDailog.setMessage("processing...");
            progDailog.setCancelable(false);
            progDailog.setIndeterminate(true);
            progDailog.show();
        }

        @Override
        protected Response<JSONObject> doInBackground(String... params) {
            // Building the service can throw IOException, which is reported like a failed call.
            // mService then stays null, but error is set, so onPostExecute never reaches the
            // parseError call that needs mService.
            try {
                mService = new CustomerService();
            } catch (IOException e) {
                error = "Encountered " + e.getClass().getSimpleName() + "\n" + e.getMessage();
                return null;
            }
            try {
                // params: country code, phone number
                return mService.getSalesTransaction(params[0], params[1]);

            } catch (Exception e) {
                error = "Encountered " + e.getClass().getSimpleName() + "\n" + e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Response<JSONObject> response) {
            // isSuccessful accepts any 2xx status, unlike the 200-only check in the other CRM
            // screens.
            if (response != null && response.isSuccessful()) {

                // length() counts the top-level keys of the JSON object, so a body of {} means no
                // transactions; the log line still runs afterwards.
                if (response.body().length() == 0) {
                    Toast.makeText(getBaseContext(), "No Transaction Found.", Toast.LENGTH_LONG).show();
                }
                Log.e("Response :", "" + response.body().toString());
            } else {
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

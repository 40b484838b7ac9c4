/*
 * Issues loyalty points for a paid amount through the Eber API, then continues the checkout flow.
 * doInBackground posts email, phone, phone code and amount as JSON, hands the reply text to the
 * Order through setIssuedPoints, and returns it. onPostExecute uses the payment and typeOfPaid
 * given at construction to choose which CheckOut bill action runs, or shows a toast when there is
 * no payment or no result. Nothing runs after the request when the host activity is a BrowseQuick.
 */
package com.CRM.eber.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.v1.CheckOut;
import com.peldetia.android.cafe.v1.adapter.checkout.Payment;
import com.welnetia.sdk.data.Order;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONObject;

public class AsyncIssuePoints extends AsyncTask<String, String, String> {

    String email;
    String phone;
    String phoneCode;
    String amount;
    String points;
    String clientId;
    Activity activity;
    Order order;
    Payment payment;
    /**
     * Compared against "0" in onPostExecute to choose between the paid-bill and print-paid-bill
     * actions.
     */
    String typeOfPaid;

    public AsyncIssuePoints(String email, String phone, String phoneCode, String amount, String points, String clientId, Activity activity, Order order, Payment payment,String typeOfPaid) {
        this.email                                      = email;
        this.phone                                      = phone;
        this.phoneCode                                  = phoneCode;
        this.amount                                     = amount;
        this.points                                     = points;
        this.clientId                                   = clientId;
        this.activity                                   = activity;
        this.order                                      = order;
        this.payment                                    = payment;
        this.typeOfPaid                                 = typeOfPaid;
    }

    @Override
    public AsyncIssuePoints clone() {
        // AsyncTask instances run once, so retries need this fresh copy with identical fields.
        return new AsyncIssuePoints(email, phone, phoneCode, amount, points, clientId, activity, order, payment,typeOfPaid);
    }

    @Override
    protected String doInBackground(String... args) {

        try {

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("email",email);
            jsonBody.put("phone",phone);
            jsonBody.put("phone_code",phoneCode);
            jsonBody.put("amount",amount);
            String postBodyParams=jsonBody.toString();
            Log.d("POSTIssuePointsbody",postBodyParams);

            URL object=new URL("https://api.eber.co/v3/public/integration/issue_point");

            HttpURLConnection con = (HttpURLConnection) object.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            // clientId goes into the Basic Authorization header unchanged, so it must already be
            // encoded.
            con.setRequestProperty("Authorization", "Basic " + clientId);
            con.setDoOutput(true);
            con.setDoInput(true);

            DataOutputStream os = new DataOutputStream(con.getOutputStream());
            os.write(postBodyParams.getBytes(Charset.forName("UTF-8")));
            os.flush();
            os.close();

            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) { //response 200
                BufferedInputStream bufferedInputStream = new BufferedInputStream(con.getInputStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(bufferedInputStream));

                StringBuilder stringBuilder = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null){
                    stringBuilder.append(line);
                    // Called after every line with the growing builder, so once the loop ends the
                    // order has been handed the full body.
                    order.setIssuedPoints(stringBuilder);
                    Log.d("POSTIssue", String.valueOf(stringBuilder));
                }

                Log.d("POSTIssueContent", con.getResponseMessage());

                // An empty 200 body is reported as "No Result" so it still counts as success.
                return stringBuilder.length() > 0 ? stringBuilder.toString() : "No Result";
            }  else {
                // For 4xx and 5xx statuses getInputStream throws, so those end in the catch block
                // with an empty result.
                BufferedInputStream bufferedInputStream = new BufferedInputStream(con.getInputStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(bufferedInputStream));

                StringBuilder stringBuilder = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null){
                    stringBuilder.append(line);
                    order.setIssuedPoints(stringBuilder);
                    Log.d("POSTIssueRes", String.valueOf(stringBuilder));
                }

                Log.d("POSTIssueContent", con.getResponseMessage());

                // Other non-200 replies return their body or "Failed". Both are non-empty, so
                // onPostExecute handles them like a 200 reply.
                return stringBuilder.length() > 0 ? stringBuilder.toString() : "Failed";
            }
        } catch (Exception ex) {
            Log.d("POSTIssueEx", String.valueOf(ex));
            // Only an exception produces the empty string that onPostExecute treats as failure.
            return "";
        }

    }

    @Override
    protected void onPostExecute(String result) {
        // With a BrowseQuick host, neither the checkout action nor the toast runs.
        if (activity instanceof BrowseQuick) {
            return;
        }
        if (result != null && !result.isEmpty()) {
            if(payment != null)
            {if ("0".equals(typeOfPaid)){
                CheckOut.onClickPaidBill(activity, true, order, payment);
            }else{
                CheckOut.onClickPrintPaidBill(activity, true, order, payment);
            }}
            else {
                displayDialog(result);
                Log.d("ISSUEPOINTSERROR",result);
            }
        } else {
            displayDialog(result);
            Log.d("ISSUEPOINTSERROR",result);
        }
    }

    private void displayDialog(String status) {
        // The message is fixed, so the status argument does not change what the user sees.
        Toast.makeText(activity, "Issue Points Failed", Toast.LENGTH_LONG).show();
    }
}

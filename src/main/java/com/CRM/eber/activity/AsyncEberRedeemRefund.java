/*
 * Voids a redeemed reward on the Eber API in the background and reports the outcome in a toast.
 * doInBackground posts the issued reward id as JSON, with the client credential as a Basic
 * Authorization value. It logs each step through DishManager events and returns the reply body on
 * HTTP 200, or an empty string otherwise. onPostExecute treats only a non-empty result as success.
 */
package com.CRM.eber.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONObject;

public class AsyncEberRedeemRefund  extends AsyncTask<String, String, String> {
    static final String TAG = "AsyncEberRedeemRefund";

    String issuedRewardId;
    String clientId;
    Activity activity;
    Order order;

    /**
     * incomingValue is the issued reward id, sent as issued_reward_id.
     */
    public AsyncEberRedeemRefund(String incomingValue, String clientId, Activity activity, Order order) {
        this.issuedRewardId                             = incomingValue;
        this.clientId                                   = clientId;
        this.activity                                   = activity;
        this.order                                      = order;
    }

    @Override
    public AsyncEberRedeemRefund clone() {
        // AsyncTask instances run only once; the copy carries the same fields for a retry.
        return new AsyncEberRedeemRefund(issuedRewardId, clientId, activity, order);
    }

    @Override
    protected String doInBackground(String... params) {

        HttpURLConnection con = null;
        try {

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("issued_reward_id",issuedRewardId);
            String postBodyParams=jsonBody.toString();
            DishManager.eventInfo(TAG, "Body: " + postBodyParams);

            URL object=new URL("https://api.eber.co/v3/public/integration/used_issued_reward/void");

            con = (HttpURLConnection) object.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            // clientId is used as-is after "Basic ", so callers pass the already encoded
            // credential.
            con.setRequestProperty("Authorization", "Basic " + clientId);
            con.setDoOutput(true);
            con.setDoInput(true);

            DataOutputStream os = new DataOutputStream(con.getOutputStream());
            os.write(postBodyParams.getBytes(Charset.forName("UTF-8")));
            os.flush();
            os.close();

            // Only status 200 is success; other codes go to the else branch and produce an empty
            // result.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) { //response 200
                BufferedInputStream bufferedInputStream = new BufferedInputStream(con.getInputStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(bufferedInputStream));

                StringBuilder stringBuilder = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null){
                    stringBuilder.append(line);
                    // Logs the accumulated body after each line, so the last entry holds the whole
                    // reply.
                    DishManager.eventInfo(TAG, String.valueOf(stringBuilder));
                }

                DishManager.eventInfo(TAG, con.getResponseMessage());

                reader.close();
                // An empty 200 body becomes "No Result", which keeps the result non-empty so it is
                // shown as success.
                return stringBuilder.length() > 0 ? stringBuilder.toString() : "No Result";
            }  else {
                // For 4xx and 5xx statuses getInputStream throws, which sends those replies to the
                // catch block instead of this loop.
                BufferedInputStream bufferedInputStream = new BufferedInputStream(con.getInputStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(bufferedInputStream));

                StringBuilder stringBuilder = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null){
                    stringBuilder.append(line);
                    DishManager.eventInfo(TAG, String.valueOf(stringBuilder));
                }

                DishManager.eventInfo(TAG, con.getResponseMessage());

                reader.close();
                // The error body, or "Failed" when it is empty, is recorded; the task result stays
                // empty so the toast reports failure.
                DishManager.eventError(TAG, stringBuilder.length() > 0 ? stringBuilder.toString() : "Failed");
                return "";
            }
        } catch (Exception ex) {
            DishManager.eventError("AsyncEberRedeemRefund", "Encountered " + ex.getClass().toString() + ":" + ex.getMessage());
            return "";
        } finally {
            // Runs on the normal, error-status and exception paths alike, so an opened connection
            // is released in each case.
            if (con != null) {
                con.disconnect();
            }
        }

    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null && !result.isEmpty()) {
            displayDialog("success");
        } else {
            displayDialog("failed");
            DishManager.eventError(TAG, result);
        }
    }

    private void displayDialog(String status) {
        Toast.makeText(activity, "Refund of Redeemed reward " + status, Toast.LENGTH_LONG).show();
    }
}

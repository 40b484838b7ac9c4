/*
 * Voids a loyalty point transaction on the Eber API from a background thread and reports the
 * outcome in a toast. The constructor stores the transaction id and the client credential.
 * doInBackground posts the id as JSON, reads the reply and returns a string; only whether that
 * string is empty decides success. onPostExecute then runs on the UI thread with that string and
 * picks the toast text.
 */
package com.CRM.eber.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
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

public class AsyncEberPointRefund extends AsyncTask<String, String, String> {

    /**
     * Identifier of the earlier point transaction to void, sent as transaction_id.
     */
    String transactionId;
    /**
     * Sent unchanged after "Basic " in the Authorization header, so it must already be the encoded
     * credential.
     */
    String clientId;
    /**
     * Context for the result toast shown on the UI thread.
     */
    Activity activity;
    Order order;

    public AsyncEberPointRefund(String transactionId, String clientId, Activity activity, Order order) {
        this.transactionId                              = transactionId;
        this.clientId                                   = clientId;
        this.activity                                   = activity;
        this.order                                      = order;
    }

    @Override
    public AsyncEberPointRefund clone() {
        // An AsyncTask can execute only once, so a fresh copy with the same fields lets the same
        // refund be retried.
        return new AsyncEberPointRefund(transactionId, clientId, activity, order);
    }

    @Override
    protected String doInBackground(String... params) {

        HttpURLConnection con = null;
        DataOutputStream os = null;
        BufferedReader reader = null;
        try {

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("transaction_id",transactionId);
            String postBodyParams=jsonBody.toString();
            Log.d("POSTPointbody",postBodyParams);

            URL object=new URL("https://api.eber.co/v3/public/integration/point_transaction/void");

            con = (HttpURLConnection) object.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", "Basic " + clientId);
            con.setDoOutput(true);
            con.setDoInput(true);

            // Opening the output stream starts the request; getResponseCode below waits for the
            // reply after the body is flushed and closed.
            os = new DataOutputStream(con.getOutputStream());
            os.write(postBodyParams.getBytes(Charset.forName("UTF-8")));
            os.flush();
            os.close();

            // Only exactly 200 counts as success; any other status, including other 2xx codes,
            // goes to the else branch.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) { //response 200
                BufferedInputStream bufferedInputStream = new BufferedInputStream(con.getInputStream());

                reader = new BufferedReader(new InputStreamReader(bufferedInputStream));

                StringBuilder stringBuilder = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null){
                    stringBuilder.append(line);
                    Log.d("POSTPoint", String.valueOf(stringBuilder));
                }

                Log.d("POSTPointRefContent", con.getResponseMessage());

                // An empty 200 body becomes "No Result" so onPostExecute still reads it as
                // success.
                return stringBuilder.length() > 0 ? stringBuilder.toString() : "No Result";
            }  else {
                // HttpURLConnection.getInputStream throws for 4xx and 5xx statuses, so those
                // replies reach the catch block; either way the result is empty.
                BufferedInputStream bufferedInputStream = new BufferedInputStream(con.getInputStream());

                reader = new BufferedReader(new InputStreamReader(bufferedInputStream));

                StringBuilder stringBuilder = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null){
                    stringBuilder.append(line);
                    Log.d("POSTPointRefundRes", String.valueOf(stringBuilder));
                }

                Log.d("POSTPointRefundContent", con.getResponseMessage());

                return "";
            }
        } catch (Exception ex) {
            Log.d("POSTPointRefundEx", String.valueOf(ex));
            DishManager.eventError("AsyncEberPointRefund", "Encountered " + ex.getClass().toString() + ":" + ex.getMessage());
            return "";
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (Exception ignored) { }
            }
            if (os != null) {
                try { os.close(); } catch (Exception ignored) { }
            }
            if (con != null) {
                con.disconnect();
            }
        }
        
    }

    /**
     * Only an empty or null result counts as failure; a non-200 reply yields an empty result.
     */
    @Override
    protected void onPostExecute(String result) {
        if (result != null && !result.isEmpty()) {
            displayDialog("success");
        } else {
            displayDialog("failed");
            Log.d("REDEEMERROR",result);
        }
    }

    private void displayDialog(String status) {
        // The status word is appended, giving "Refund of Issued points success" or the same text
        // ending in "failed".
        Toast.makeText(activity, "Refund of Issued points " + status, Toast.LENGTH_LONG).show();
    }
}

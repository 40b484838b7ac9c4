/*
 * Sends one refund or cancel request for an order to the T05 server's /refund-t05 path, using the
 * action code chosen by the caller, and returns the server's reply text. AsyncT05Check creates it
 * with "c" or "r" after reading the payment status. The body is read only for HTTP 200; any other
 * status, or any exception, makes the result an empty string.
 */
package com.peldetia.android.cafe.payment.T05;

import android.os.AsyncTask;
import android.util.Log;

import com.welnetia.sdk.DishManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONObject;

public class AsyncT05Refund extends AsyncTask<Integer, String, String> {
    /**
     * All three values are sent as strings exactly as given; action is passed straight into the
     * request body.
     */
    String amount, customOrderId, action;

    public AsyncT05Refund(String customOrderId, String amount, String action){
        this.customOrderId = customOrderId;
        this.amount = amount;
        this.action = action;
    }

    /**
     * A fresh instance with the same order id, amount and action, because an AsyncTask can execute
     * only once.
     */
    public AsyncT05Refund clone(){
        return new AsyncT05Refund(this.customOrderId, this.amount, this.action);
    }

    @Override
    protected String doInBackground(Integer... integers) {
        String vPathUrlPost = DishManager.getT05Server().concat("/refund-t05");
        // Returned for any non-200 status and on any exception, since only the 200 branch returns
        // early.
        String vOutputASInput = "";
        HttpURLConnection vConPost = null;

        try{
            JSONObject vJsonObject = new JSONObject();
            vJsonObject.put("t05AccessToken", "YOUR_T05_ACCESS_TOKEN");
            vJsonObject.put("customOrderId", customOrderId);
            vJsonObject.put("amt", amount);
            vJsonObject.put("sandbox", "0"); //0: production url
            // The caller's action goes out unchecked, so it must be one of the codes the server
            // accepts.
            vJsonObject.put("action", action); //r: refund, c: cancel
            vJsonObject.put("remark", "for refund/cancel/void");
            String vJsonObjectAsStringPost = vJsonObject.toString();

            URL vLinkUrlPost = new URL(vPathUrlPost);
            vConPost = (HttpURLConnection) vLinkUrlPost.openConnection();
            vConPost.setRequestMethod("POST");
            vConPost.setRequestProperty("Content-Type", "application/json");
            vConPost.setDoOutput(true);
            vConPost.setDoInput(true);

            DataOutputStream vDataOutputStream = new DataOutputStream(vConPost.getOutputStream());
            byte[] outputInBytes = vJsonObjectAsStringPost.getBytes(Charset.forName("UTF-8"));
            vDataOutputStream.write( outputInBytes );
            vDataOutputStream.flush();
            vDataOutputStream.close();

            if(vConPost.getResponseCode() == HttpURLConnection.HTTP_OK){
                BufferedInputStream vBufferedInputStream = new BufferedInputStream(vConPost.getInputStream());

                BufferedReader vBufferedReader = new BufferedReader(new InputStreamReader(vBufferedInputStream));
                StringBuilder vPostResponse = new StringBuilder();

                String vLineStringPost;
                while((vLineStringPost = vBufferedReader.readLine()) != null){
                    vPostResponse.append(vLineStringPost);

                    Log.d("POSTT05Res", String.valueOf(vPostResponse) );
                }
                vBufferedReader.close();
                Log.d("POSTT05Content1", vConPost.getResponseMessage());

                // An empty 200 body is reported as "No Result" so it can be told apart from the
                // empty string used for failures.
                return vPostResponse.toString().length() > 0 ? vPostResponse.toString(): "No Result";
            }
        }catch (Exception e){
            Log.e("POSTT05Error", "Refund/cancel request failed", e);
            vOutputASInput = "";
        }finally {
            // Runs after the early return as well, so the connection is released on every path.
            if (vConPost != null) {
                vConPost.disconnect();
            }
        }

        return  vOutputASInput;
    }

    protected void onPostExecute(Long result) {
        Log.d("POSTT05ONPOSTE",String.valueOf(result));
    }
}

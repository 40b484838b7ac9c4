/*
 * Sends a PUT request that changes one order's status on a REST endpoint and passes the parsed
 * reply back to a listener. The constructor captures the order id, the new status and a list
 * position. doInBackground builds a Basic auth header, puts the id and status into the URL and
 * parses a 200 response body into an Orders object with Gson. onPostExecute then calls the
 * listener with the position, that result and the tag "order_status_update".
 */
package com.selverex.asyncTask;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.selverex.NotifyListener;
import com.selverex.model.Orders;
import com.selverex.utils.ApiConstant;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncOrderStatusUpdate extends AsyncTask<Void, Void, Orders> {
    private Activity activity;
    private int orderId;
    private String status;
    private NotifyListener notifyListener;
    /**
     * Not used in the request; it is only handed back to the listener so the caller can match the
     * result to its row.
     */
    private int pos;
    private String TAG = AsyncOrderStatusUpdate.class.getName();

    public AsyncOrderStatusUpdate(Activity activity, int pos, int orderId, String status, NotifyListener notifyListener) {
        this.activity = activity;
        this.pos=pos;
        this.orderId = orderId;
        this.status = status;
        this.notifyListener=notifyListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Orders orders) {
        super.onPostExecute(orders);
        // The listener is called even when orders is null, so onSuccess must cope with a null
        // result on any failure.
        if(notifyListener!=null) {
            notifyListener.onSuccess(pos, orders, "order_status_update");
        }
    }

    @Override
    protected Orders doInBackground(Void... params) {

        Orders orders = null;
        HttpURLConnection urlConnection = null;
        InputStream is = null;
        StringBuffer buffer = null;
        try {
            // Base64 of "key:secret" with NO_WRAP, so no line break is inserted into the header
            // value.
            String authorization = "Basic " + Base64.encodeToString((ApiConstant.CONSUMER_KEY + ":" + ApiConstant.CONSUMER_SECRET).getBytes(), Base64.NO_WRAP);

            // The id is appended straight after BASE_URL with no separator added here. For
            // example, id 42 and status "completed" give BASE_URL + "42?status=completed".
            URL url = new URL(ApiConstant.BASE_URL + orderId+"?status="  +status);
            Log.d("===url",url+"");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("PUT");
            urlConnection.addRequestProperty("Authorization", authorization);
            urlConnection.addRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");

            // Only code 200 is parsed; every other code, including other 2xx codes, is logged and
            // falls through to the null return.
            if (urlConnection.getResponseCode() == 200) {
                is = urlConnection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                buffer = new StringBuffer();
                String line;
                // readLine strips line breaks, so the body is joined into one line before parsing.
                while ((line = rd.readLine()) != null) {
                    buffer.append(line);
                }
                Log.e("DATA", buffer.toString() + "");
                GsonBuilder gsonb = new GsonBuilder();
                Gson gson = gsonb.create();
                orders = gson.fromJson(buffer.toString(), Orders.class);
                return orders;
            } else {
                Log.e("Error", "Error response code: " + urlConnection.getResponseCode());
                Log.e("Error", "Error response Message: " + urlConnection.getResponseMessage());
            }
        } catch (IOException e1) {
            Log.e("IO Exception", " " + e1.getMessage());
            e1.printStackTrace();
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Reached after a non-200 response or an IOException.
        return null;
    }
}

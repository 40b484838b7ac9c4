/*
 * Fetches orders from BASE_URL with a plain authenticated GET on a background thread and hands the
 * parsed Orders array to a nested NotifyListener on the UI thread. No paging, date or status
 * parameters are added, so the result is whatever that URL returns by default. A non-200 reply or
 * an IOException makes the listener receive null.
 */
package com.selverex.asyncTask;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.selverex.model.Orders;
import com.selverex.utils.ApiConstant;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncGetOrders extends AsyncTask<Void, Void, Orders[]> {

    private NotifyListener notifyListener;
    public AsyncGetOrders( NotifyListener notifyListener) {
        this.notifyListener = notifyListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Orders[] asd) {
        super.onPostExecute(asd);
        if(null != notifyListener)
            notifyListener.onSuccess(asd);
    }

    @Override
    protected Orders[] doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            String basicAuth = "Basic " + Base64.encodeToString((ApiConstant.CONSUMER_KEY + ":" + ApiConstant.CONSUMER_SECRET).getBytes(), Base64.NO_WRAP);
            // The URL is used exactly as defined, with no query string, unlike the filtered
            // request in AsyncFilterOrder.
            URL url1 = new URL(ApiConstant.BASE_URL);
            connection = (HttpURLConnection) url1.openConnection();
            connection.setRequestMethod("GET");
            connection.addRequestProperty("Authorization", basicAuth);
            connection.addRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            // The body of a 200 reply is read line by line, joined into one string and mapped by
            // Gson onto Orders[]; other codes are logged and give null.
            if (connection.getResponseCode() == 200) {
                InputStream inputStream = connection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuffer buffer = new StringBuffer();
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    buffer.append(line);
                }
                Log.e("DATA", "" + buffer.toString());
                Gson gson = new GsonBuilder().create();
                Orders[] notesInfos = gson.fromJson(buffer.toString(),
                        Orders[].class);
                return notesInfos;
            }
            else{
                Log.e("Error","Error response code: "+connection.getResponseCode());
                Log.e("Error","Error response Message: "+connection.getResponseMessage());
                return null;

            }

        } catch (IOException e) {
            Log.e("IO Exception", " " + e.getMessage());
            e.printStackTrace();

        } finally {
            // Runs on every path, including both early returns, so the connection is always
            // disconnected.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Called once on the UI thread with the parsed orders or with null.
     */
    public interface NotifyListener{
        void onSuccess(Orders[] notesInfos);
    }
}

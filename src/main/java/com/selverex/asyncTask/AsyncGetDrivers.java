/*
 * Loads user records from BASE_URL_DRIVER on a background thread and returns only the ones whose
 * role is "driver" to a nested NotifyListener. doInBackground sends an authenticated GET, maps a
 * 200 reply onto a CustomerUserInfo array with Gson, and copies the matching records into a new
 * list in server order. onPostExecute forwards that list, or null after a non-200 reply or an
 * IOException, on the UI thread.
 */
package com.selverex.asyncTask;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.selverex.model.CustomerUserInfo;
import com.selverex.utils.ApiConstant;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AsyncGetDrivers extends AsyncTask<Void, Void, List<CustomerUserInfo>> {

    private NotifyListener notifyListener;
    public AsyncGetDrivers(NotifyListener notifyListener) {
        this.notifyListener = notifyListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(List<CustomerUserInfo> asd) {
        super.onPostExecute(asd);
        if(null != notifyListener)
            notifyListener.onSuccess(asd);
    }

    @Override
    protected List<CustomerUserInfo> doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            String basicAuth = "Basic " + Base64.encodeToString((ApiConstant.CONSUMER_KEY + ":" + ApiConstant.CONSUMER_SECRET).getBytes(), Base64.NO_WRAP);
            URL url1 = new URL(ApiConstant.BASE_URL_DRIVER);
            Log.d("==url", ApiConstant.BASE_URL_DRIVER);
            connection = (HttpURLConnection) url1.openConnection();
            connection.setRequestMethod("GET");
            connection.addRequestProperty("Authorization", basicAuth);
            connection.addRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            // Only a 200 reply is parsed; any other code is logged and the method returns null.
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
                CustomerUserInfo[] notesInfos = gson.fromJson(buffer.toString(),
                        CustomerUserInfo[].class);
                List<CustomerUserInfo> customerUserInfoList=new ArrayList<>();
                for(CustomerUserInfo customerUserInfo:notesInfos){
                    // The role match is exact and case-sensitive, so a role written in another
                    // case is left out.
                    if (customerUserInfo.getRole().compareTo("driver")==0){
                        customerUserInfoList.add(customerUserInfo);
                    }
                }
                // The list is empty, not null, when the reply holds no drivers, so the listener
                // can tell "no drivers" apart from a failed request, which gives null.
                return customerUserInfoList;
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
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Called once on the UI thread with the filtered list or with null.
     */
    public interface NotifyListener{
        void onSuccess(List<CustomerUserInfo> notesInfos);
    }
}

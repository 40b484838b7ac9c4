/*
 * Fetches one page of orders, optionally limited to a date range and a status, on a background
 * thread and returns them to a nested NotifyListener as an Orders array. getURL turns the
 * constructor arguments into query parameters: per_page and page always, after/before from the
 * type code, and status when the filter is non-empty. doInBackground sends a GET to that URL and
 * parses a 200 reply with Gson. onPostExecute forwards the array, or null after a non-200 reply or
 * IOException, on the UI thread.
 */
package com.selverex.asyncTask;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.selverex.manager.DateTimeManager;
import com.selverex.model.Orders;
import com.selverex.utils.ApiConstant;
import com.selverex.utils.StaticUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncFilterOrder extends AsyncTask<Void, Void, Orders[]> {

    private NotifyListener notifyListener;
    private Activity activity;
    private String TAG = AsyncFilterOrder.class.getName();
    private int type = 0; // type == 0 defualt it show today list, 1 == tomarrow, 2 == this week, 3 == this month, 4=custom
    private DateTimeManager dateTimeManager;
    private int page,pageDataSize;
    private String statusFilter;

    /**
     * dateTimeManager is read only when type is 4; page and pageDataSize go into the query
     * unchanged.
     */
    public AsyncFilterOrder(Activity activity,DateTimeManager dateTimeManager,int page, int pageDataSize,int type,String statusFilter, NotifyListener notifyListener) {
        this.activity = activity;
        this.dateTimeManager=dateTimeManager;
        this.page = page;
        this.pageDataSize = pageDataSize;
        this.type = type;
        this.statusFilter = statusFilter;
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
            String url = getURL();
            Log.d("===url", url);
            URL url1 = new URL(url);
            connection = (HttpURLConnection) url1.openConnection();
            connection.setRequestMethod("GET");
            connection.addRequestProperty("Authorization", basicAuth);
            connection.addRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            // A 200 reply is joined into one string and mapped onto Orders[]; any other code is
            // logged and yields null.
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
                Orders[] usercreate = gson.fromJson(buffer.toString(),
                        Orders[].class);
                return usercreate;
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

    private String getURL() {
        // For pageDataSize 20 and page 2 this starts as BASE_URL followed by
        // "?per_page=20&page=2"; each later filter is appended with "&".
        String url=ApiConstant.BASE_URL +"?per_page="+pageDataSize+"&page="+page;
        if (type == 0) {
            // For a date string D this adds after=DT00:00:00 and before=DT23:59:59, so the range
            // covers the whole day.
            String today = StaticUtils.getTimerOrderTaken0();
            Log.d("==today", today);
            // The upper bound is the last second of the day.
            url += "&after=" + today + "T00:00:00&before=" + today + "T23:59:59";
        }
        else if (type == 1) {
            String tommorrow =  StaticUtils.getTommorrowDate();
            Log.d("==tomoorow", tommorrow);
            url += "&after=" + tommorrow + "T00:00:00&before=" + tommorrow + "T23:59:59";
        }
        else if (type == 2) {
            // getThisWeekDates returns start and end joined by '#'; index 0 is used as the start
            // and index 1 as the end, so the string must contain a '#'.
            String[] thisweek = StaticUtils.getThisWeekDates().split("#");
            url += "&after=" + thisweek[0] + "T00:00:00&before=" + thisweek[1] + "T23:59:59";
        }
        else if (type == 3) {
            String[] thismonth = StaticUtils.getThisMonthDates().split("#");
            url += "&after=" + thismonth[0] + "T00:00:00&before=" + thismonth[1] + "T23:59:59";
        }
        else if (type == 4) {
            // Both custom dates come from dateTimeManager, and the time parts are added here, as
            // for the other types.
            String customdate = dateTimeManager.getCustomStartDate();
            String customdate1 = dateTimeManager.getCustomEndDate();
            url += "&after=" + customdate + "T00:00:00&before=" + customdate1 + "T23:59:59";
        }
        // statusFilter must not be null; an empty string adds no status parameter. A type outside
        // 0 to 4 adds no date range either.
        if ( statusFilter.length() != 0)
            url += "&status=" + statusFilter;
        return url;
    }

    /**
     * Called once on the UI thread with the parsed orders or with null.
     */
    public interface NotifyListener{
        void onSuccess(Orders[] orders);
    }
}

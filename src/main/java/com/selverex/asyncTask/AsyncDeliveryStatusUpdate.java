/*
 * Sends a PUT that updates one order's delivery details and delivery_type meta entry, then passes
 * the server's reply, parsed into an Orders object, back through NotifyListener. doInBackground
 * runs off the UI thread: it builds the JSON body from the Delivery and from the existing order's
 * meta_data, sends it to BASE_URL plus the order id, and parses a 200 reply with Gson.
 * onPostExecute then hands that result, the caller's list position and the tag
 * "delivery_status_update" to the listener on the UI thread. A non-200 reply, an IOException or a
 * JSONException all make the listener receive null.
 */
package com.selverex.asyncTask;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.selverex.NotifyListener;
import com.selverex.model.Delivery;
import com.selverex.model.Orders;
import com.selverex.utils.ApiConstant;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncDeliveryStatusUpdate extends AsyncTask<Void, Void, Orders> {

    private NotifyListener notifyListener;
    private String TAG = AsyncDeliveryStatusUpdate.class.getName();
    private int pos;
    Activity activity;
    private Orders orders;
    private Delivery delivery;
    /**
     * pos is only passed back to the listener unchanged; orders supplies the id and meta_data
     * entries, and delivery supplies the new field values.
     */
    public AsyncDeliveryStatusUpdate(Activity activity, int pos, Delivery delivery,Orders orders, NotifyListener notifyListener) {
        this.activity = activity;
        this.pos = pos;
        this.delivery = delivery;
        this.orders = orders;
        this.notifyListener = notifyListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Orders orders) {
        super.onPostExecute(orders);
        if (null != notifyListener)
            notifyListener.onSuccess(pos, orders,"delivery_status_update");
    }

    @Override
    protected Orders doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            // The header value is "Basic " plus Base64 of "key:secret"; NO_WRAP stops Base64 from
            // adding a line break, which would break the header.
            String basicAuth = "Basic " + Base64.encodeToString((ApiConstant.CONSUMER_KEY + ":" + ApiConstant.CONSUMER_SECRET).getBytes(), Base64.NO_WRAP);
            // The id is appended straight after BASE_URL with no separator added here.
            String url = ApiConstant.BASE_URL+ orders.getId();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(ApiConstant.CUSTOMER_NOTE,delivery.getCustomerNote());

           JSONObject jsonObjectbiling = new JSONObject();
            jsonObjectbiling.put(ApiConstant.FIRST_NAME,delivery.getFirstname());
            jsonObjectbiling.put(ApiConstant.LAST_NAME,delivery.getLastname());
            jsonObjectbiling.put(ApiConstant.COMPANY_NAME,delivery.getCompnyName());
            jsonObjectbiling.put(ApiConstant.ADDRESS_LINE_1,delivery.getAddress1());
            jsonObjectbiling.put(ApiConstant.ADDRESS_LINE_2,delivery.getAddress2());
            jsonObjectbiling.put(ApiConstant.CITY,delivery.getCity());
            jsonObjectbiling.put(ApiConstant.STATE,delivery.getState());
            jsonObjectbiling.put(ApiConstant.PINCODE,delivery.getZipcode());
            jsonObjectbiling.put(ApiConstant.COUNTRY,delivery.getCountry());

            // The same set of address fields goes under exactly one of "shipping" or "billing",
            // never both.
            if (delivery.isShipping()){
                jsonObject.put("shipping",jsonObjectbiling);
            }
            else {
                jsonObject.put("billing",jsonObjectbiling);
            }

                // only the delivery_type entry is sent back, carrying the new status
                for (Orders.MetaDataBean metaDataBean:orders.getMeta_data()){

                    // compareTo(...)==0 is an exact, case-sensitive string match; the
                    // delivery_date, delivery_time and pickup_time branches match their keys but
                    // add nothing to the body.
                    if (metaDataBean.getKey().compareTo("delivery_date")==0){

                    }else if (metaDataBean.getKey().compareTo("delivery_time")==0){

                    }else if (metaDataBean.getKey().compareTo("delivery_type")==0){
                        // A new one-element array is built on each match, so if several entries
                        // have the key delivery_type, the last one replaces the earlier ones; if
                        // none has it, the body has no meta_data key at all.
                        JSONArray jsonArray=new JSONArray();
                        JSONObject jsonObject1=new JSONObject();
                        // The existing entry's id and key are copied unchanged; only the value is
                        // replaced by the delivery status.
                        jsonObject1.put("id",metaDataBean.getId());
                        jsonObject1.put("key",metaDataBean.getKey());
                        jsonObject1.put("value",delivery.getStatus());
                        jsonArray.put(jsonObject1);
                        jsonObject.put("meta_data",jsonArray);
                    }else if (metaDataBean.getKey().compareTo("pickup_time")==0){

                    }
                }



            String data = jsonObject.toString();
            Log.d("==url", url);
            Log.d("==params", data);

            URL url1 = new URL(url);
            connection = (HttpURLConnection) url1.openConnection();
            connection.setRequestMethod("PUT");
            connection.addRequestProperty("Authorization", basicAuth);
            connection.addRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, StandardCharsets.UTF_8));
            writer.write(data);
            writer.flush();
            // The body is fully written and closed before getResponseCode, which is what waits for
            // the server's reply.
            writer.close();
            os.close();

            // Only exactly 200 counts as success; any other code, including other 2xx codes, falls
            // through to the logging branch and the method returns null.
            if (connection.getResponseCode() == 200) {
                InputStream inputStream = connection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuffer buffer = new StringBuffer();
                String line = "";
                // readLine drops line breaks, so the lines are joined with nothing between them;
                // JSON stays parseable because line breaks outside string values are only
                // whitespace.
                while ((line = bufferedReader.readLine()) != null) {
                    buffer.append(line);
                }
                Log.e(TAG + "DATA", "" + buffer.toString());
                Gson gson = new GsonBuilder().create();
                Orders usercreate = gson.fromJson(buffer.toString(),
                        Orders.class);
                return usercreate;
            }else{
                Log.e(TAG + "Error","Error response code: "+connection.getResponseCode());
                Log.e(TAG + "Error","Error response Message: "+connection.getResponseMessage());
            }

        } catch (IOException e) {
            Log.e(TAG + "IO Exception", " " + e.getMessage());
            e.printStackTrace();

        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early return of the parsed order, so the
            // connection is always released.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }
}

/*
 * Redeems an Eber reward code for an order and, when the order's member is an EberMember, records
 * the reply on that member and the order before checkout continues. doInBackground posts the code,
 * hands the reply text to the Order, parses it as JSON for the member update and returns it.
 * onPostExecute then picks a CheckOut bill action or shows a failure toast. autoDoWork runs the
 * same request synchronously, without the UI step.
 */
package com.CRM.eber.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.v1.CheckOut;
import com.peldetia.android.cafe.v1.adapter.checkout.Payment;
import com.welnetia.sdk.CRM.Eber.EberMember;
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

public class AsyncRedeemEber  extends AsyncTask<String, String, String> {
    static final String TAG = "AsyncRedeemEber";

    String userId;
    /**
     * Sent as redeem_code in the request body.
     */
    String rewardId;
    String quantity;
    String customStoreId;
    String clientId;
    Activity activity;
    Order order;
    Payment payment;
    String typeOfPaid;
    BrowseQuick browseQuick;

    public AsyncRedeemEber(String userId, String rewardId, String quantity, String customStoreId, String clientId, Activity activity, Order order, Payment payment,String typeOfPaid,BrowseQuick browseQuick) {
        this.userId                                     = userId;
        this.rewardId                                   = rewardId;
        this.quantity                                   = quantity;
        this.customStoreId                              = customStoreId;
        this.clientId                                   = clientId;
        this.activity                                   = activity;
        this.order                                      = order;
        this.payment                                    = payment;
        this.typeOfPaid                                 = typeOfPaid;
        this.browseQuick                                = browseQuick;
    }

    @Override
    public AsyncRedeemEber clone() {
        // AsyncTask instances run once; this copy with the same fields allows a retry.
        return new AsyncRedeemEber(userId, rewardId, quantity, customStoreId, clientId, activity, order, payment,typeOfPaid,browseQuick);
    }

    @Override
    protected String doInBackground(String... params) {

        HttpURLConnection con = null;
        try {

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("redeem_code",rewardId);
            String postBodyParams=jsonBody.toString();
            DishManager.eventInfo(TAG, "Body: " + postBodyParams);

            URL object=new URL("https://api.eber.co/v3/public/integration/redeem");

            con = (HttpURLConnection) object.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            // clientId is used unchanged after "Basic ", so it must already be the encoded
            // credential.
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
                    // Called after each line with the growing builder, so after the loop the order
                    // has been given the full reply.
                    order.setRedeemedReward(stringBuilder);
                    DishManager.eventInfo(TAG, String.valueOf(stringBuilder));
                }
                reader.close();

                // The whole body is parsed as one JSON object; a body that is not valid JSON
                // throws, and the catch block turns that into an empty result. After the member is
                // updated, its id becomes the order's membership and the order is marked dirty.
                if (order.getMember() != null && order.getMember() instanceof EberMember) {
                    EberMember eberMember = (EberMember) order.getMember();
                    eberMember.addResponseRedeemReward(new JSONObject(stringBuilder.toString()));
                    order.setMember(eberMember);
                    order.setMembership(eberMember.getMemberId());
                    order.updateMemberOrderDetails(eberMember);
                    order.setDirty(true);
                }

                DishManager.eventInfo(TAG, con.getResponseMessage());

                // An empty 200 body becomes "No Result" so it is still treated as success.
                return stringBuilder.length() > 0 ? stringBuilder.toString() : "No Result";
            }  else {
                // For 4xx and 5xx statuses getInputStream throws and the catch block returns an
                // empty result; other non-200 replies get the same order and member updates as a
                // 200.
                BufferedInputStream bufferedInputStream = new BufferedInputStream(con.getInputStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(bufferedInputStream));

                StringBuilder stringBuilder = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null){
                    stringBuilder.append(line);
                    order.setRedeemedReward(stringBuilder);
                    DishManager.eventInfo(TAG, String.valueOf(stringBuilder));
                }
                reader.close();

                if (order.getMember() != null && order.getMember() instanceof EberMember) {
                    EberMember eberMember = (EberMember) order.getMember();
                    eberMember.addResponseRedeemReward(new JSONObject(stringBuilder.toString()));
                    order.setMember(eberMember);
                    order.setMembership(eberMember.getMemberId());
                    order.updateMemberOrderDetails(eberMember);
                    order.setDirty(true);
                }

                DishManager.eventInfo(TAG, con.getResponseMessage());

                // Returns the body or "Failed". Both are non-empty, so onPostExecute does not tell
                // this apart from success.
                return stringBuilder.length() > 0 ? stringBuilder.toString() : "Failed";
            }
        } catch (Exception ex) {
            DishManager.eventError(TAG, String.valueOf(ex));
            return "";
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

    }


    /**
     * Runs the request on the calling thread and returns its result without onPostExecute. Android
     * rejects network I/O on the main thread, so the caller must be on a worker thread.
     */
    public String autoDoWork() {
        return doInBackground("");
    }

    @Override
    protected void onPostExecute(String result) {
        // With a BrowseQuick host, no bill action or toast follows; the order updates made in
        // doInBackground still stand.
        if (activity instanceof BrowseQuick) {
            return;
        }

        if (result != null && !result.isEmpty()) {
            // The paid-bill action runs only for typeOfPaid "0" with a payment; every other
            // non-empty case, including a null payment, goes to onClickPrintPaidBill.
            if ("0".equals(typeOfPaid) && payment != null){
                CheckOut.onClickPaidBill(activity, true, order, payment);
            }else{
                CheckOut.onClickPrintPaidBill(activity, true, order, payment);
            }

        } else {
            displayDialog(result);
        }
    }

    private void displayDialog(String status) {
        // The message is fixed; the status argument is not shown.
        Toast.makeText(activity, "Redeem Failed", Toast.LENGTH_LONG).show();
    }
}

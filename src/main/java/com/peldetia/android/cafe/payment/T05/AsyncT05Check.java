/*
 * Asks the T05 server about an order's payment and starts the matching follow-up from the answer.
 * doInBackground posts a JSON body with action "s" to the server's /refund-t05 path. It returns
 * the response text, "No Result" for an empty body, or an empty string on any exception.
 * onPostExecute reads the second comma-separated field and starts an AsyncT05Refund with action
 * "c" or "r", passing this task's order id and amount.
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
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class AsyncT05Check extends AsyncTask<Integer, String, String> {
    String amount, customOrderId;

    /**
     * Both values are sent as strings exactly as given; the amount is not reformatted.
     */
    public AsyncT05Check(String customOrderId, String amount){
        this.customOrderId = customOrderId;
        this.amount = amount;
    }

    /**
     * An AsyncTask can execute only once, so a repeat check needs this fresh instance with the
     * same order id and amount.
     */
    public AsyncT05Check clone(){
        return new AsyncT05Check(this.customOrderId, this.amount);
    }

    @Override
    protected String doInBackground(Integer... integers) {
        String vPathUrlPost = DishManager.getT05Server().concat("/refund-t05");
        // vOutputASInput1 is assigned only in the catch block, which is the only path that reaches
        // the final return.
        String vOutputASInput1, vOutputASInput2 = "No Result";
        HttpURLConnection vConPost = null;

        try{
            JSONObject vJsonObject = new JSONObject();
            vJsonObject.put("t05AccessToken", "YOUR_T05_ACCESS_TOKEN");
            vJsonObject.put("customOrderId", customOrderId);
            vJsonObject.put("amt", amount);
            vJsonObject.put("sandbox", "0"); //0: production url
            vJsonObject.put("action", "s");
            vJsonObject.put("remark", "for refund");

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



            // For error statuses of 400 and above, HttpURLConnection.getInputStream throws, so
            // those responses end in the catch block and yield an empty string instead of being
            // read here.
            if(vConPost.getResponseCode() == HttpURLConnection.HTTP_OK){
                BufferedInputStream vBufferedInputStream = new BufferedInputStream(vConPost.getInputStream());

                BufferedReader vBufferedReader = new BufferedReader(new InputStreamReader(vBufferedInputStream));
                StringBuilder vPostResponse = new StringBuilder();

                String vLineStringPost;
                while((vLineStringPost = vBufferedReader.readLine()) != null){
                    vPostResponse.append(vLineStringPost);

                    Log.d("POSTT05Res", String.valueOf(vPostResponse) );
                }
                Log.d("POSTT05Content1", vConPost.getResponseMessage());
                vBufferedReader.close();
                // An empty body becomes "No Result", which has no comma and so starts nothing in
                // onPostExecute.
                return vPostResponse.toString().length() > 0 ? vPostResponse.toString(): vOutputASInput2;
            }else{
                BufferedInputStream vBufferedInputStream = new BufferedInputStream(vConPost.getInputStream());

                BufferedReader vBufferedReader = new BufferedReader(new InputStreamReader(vBufferedInputStream));
                StringBuilder vPostResponse = new StringBuilder();

                String vLineStringPost;
                while((vLineStringPost = vBufferedReader.readLine()) != null){
                    vPostResponse.append(vLineStringPost);

                    Log.d("POSTT05Res", String.valueOf(vPostResponse) );
                }
                Log.d("POSTT05Content1", vConPost.getResponseMessage());
                vBufferedReader.close();
                return vPostResponse.toString().length() > 0 ? vPostResponse.toString(): vOutputASInput2;
            }


        }catch (Exception e){
            Log.e("POSTT05Check", "Status check failed", e);
            vOutputASInput1 = "";
        }finally {
            // Also runs after either return inside the try, so the connection is released on every
            // path.
            if (vConPost != null) {
                vConPost.disconnect();
            }
        }
        return  vOutputASInput1;
    }

    @Override
    protected void onPostExecute(String vStringJobResultArrayList) {

        Log.d("POSTT05ONPOSTEXEC",vStringJobResultArrayList);
        if(vStringJobResultArrayList != null) {
            List<String> vStringJobList = Arrays.asList(vStringJobResultArrayList.split(","));
            // the status is the second comma-separated field of the response
            if (vStringJobList.size() < 2) {
                return;
            }
            // Quotes, spaces and other symbols are removed before matching; for example, the
            // response a,"Settled" has the second field "Settled" with quotes, which becomes
            // Settled.
            String regex = "[^a-zA-Z0-9]";
            String vStatusResult = vStringJobList.get(1);
            vStatusResult = vStatusResult.replaceAll(regex, "");
            if (!vStatusResult.isEmpty()) {
                // A field containing "success" starts a cancel request ("c"); otherwise, one
                // containing "Settled" starts a refund ("r"). Both checks are case-sensitive, and
                // any other status starts nothing.
                if (vStatusResult.contains("success")) {
                    AsyncT05Refund vAsyncT05 = new AsyncT05Refund(customOrderId, amount, "c");
                    vAsyncT05.execute(0);
                }else{
                    if (vStatusResult.contains("Settled")) {
                        AsyncT05Refund vAsyncT05 = new AsyncT05Refund(customOrderId, amount, "r");
                        vAsyncT05.execute(0);
                    }
                }
            }
        }



    }
}

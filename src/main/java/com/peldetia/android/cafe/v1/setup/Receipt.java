/*
 * Uploads receipt summaries as a JSON array to the SendReceipts endpoint of a configurable HTTPS
 * host, by one of two paths. sendReport turns Receipt objects into JSON and shows it in an
 * editable dialog. When the user taps Send, it hands the edited text to SendReceiptAsyncTask,
 * which does the PUT on a background thread and shows a toast with the outcome.
 * exportOneMallReport instead builds the array from Order objects and calls sendOneMall, which
 * does the same PUT on the caller's thread and returns success as a boolean. Both entry points
 * take a '#'-separated settings string whose fields 1, 2 and 3 are the host, the Basic credential
 * and the IsTest flag.
 */
package com.peldetia.android.cafe.v1.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.restful.ConnectionDefinition;
import com.peldetia.android.cafe.helper.restful.model.ConnectionResponse;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Receipt {
    /**
     * Log tag passed to every DishManager.eventError and eventInfo call in this class except the
     * one in onPostExecute, which uses the class name.
     */
    static final String TAG = "ONE_MALL";
    private String receiptNo;
    /**
     * Kept as an already formatted string and sent unchanged as ReceiptDateAndTime2;
     * getReceiptDateTime produces the same yyyy-MM-dd HH:mm:ss layout that exportOneMallReport
     * uses.
     */
    private String receiptDateTime;
    private double subTotal;
    private double serviceChargeAmount;
    private double serviceChargePercent;
    private double gstAmount;
    private double gstPercent;
    private double discountAmount;
    private double discountPercent;
    private double grandTotal;
    /**
     * sendReport does not read this field; the IsTest value it sends comes from the settings
     * string instead.
     */
    private boolean isTest;

    private boolean isVoid;

    /**
     * All amounts and percents are stored exactly as given, with no cross-check that subTotal,
     * discount, GST and service charge add up to grandTotal.
     */
    public Receipt(String receiptNo, final String strDate, double subTotal, double serviceChargeAmount, double serviceChargePercent, double gstAmount, double gstPercent, double discountAmount, double discountPercent, double grandTotal, boolean isVoid) {
        this.receiptNo = receiptNo;
        this.receiptDateTime = strDate;
        this.subTotal = subTotal;
        this.serviceChargeAmount = serviceChargeAmount;
        this.serviceChargePercent = serviceChargePercent;
        this.gstAmount = gstAmount;
        this.gstPercent = gstPercent;
        this.discountAmount = discountAmount;
        this.discountPercent = discountPercent;
        this.grandTotal = grandTotal;
        // isTest has no constructor parameter, so every new Receipt starts as a test receipt until
        // setTest is called.
        this.isTest = true;
        this.isVoid = isVoid;
    }

    /**
     * Runs the upload for sendReport: doInBackground does the network call off the UI thread, and
     * onPostExecute then runs on the UI thread to show a toast. As an AsyncTask, each instance can
     * be executed only once, so sendReport creates a new one per Send tap.
     */
    static class SendReceiptAsyncTask extends AsyncTask<Void, Void, ConnectionResponse> {

        private String jsonRequest;
        private Activity activity;
        /**
         * Bare host name with no scheme or path; doInBackground adds both and also sends it as the
         * Host header.
         */
        String url;
        /**
         * Sent as-is after "Basic ", so it must already be the encoded credential that HTTP Basic
         * authentication expects.
         */
        String auth;
        public SendReceiptAsyncTask(String jsonRequest, Activity activity, String url, String auth) {
            this.jsonRequest = jsonRequest;
            this.activity = activity;
            this.url = url;
            this.auth = auth;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ConnectionResponse doInBackground(Void... params) {
            ConnectionResponse connectionResponse = new ConnectionResponse();
            HttpURLConnection connection = null;
            try {
                URL url = new URL("https://" + this.url + "/POS/POSService.svc/SendReceipts");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("PUT");
                connection.setRequestProperty("Content-Type", "text/json");
                connection.setRequestProperty("Host", this.url);
                connection.setRequestProperty("Authorization", "Basic " + this.auth);
                connection.setDoInput(true);
                // With a null jsonRequest no body is written and the PUT goes out empty.
                if (jsonRequest != null) {
                    connection.setDoOutput(true);
                    OutputStream os = connection.getOutputStream();
                    os.write(jsonRequest.getBytes(Charset.forName("UTF-8")));
                    os.flush();
                }

                // getResponseCode sends the request and waits for the reply, so connection
                // failures usually surface here as an IOException.
                connectionResponse.setStatusCode(connection.getResponseCode());
                InputStream inputStream;
                // Only 200 counts as success; any other code, including other 2xx codes, is read
                // from the error stream and stored as error content.
                if (connectionResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = connection.getInputStream();
                } else {
                    inputStream = connection.getErrorStream();
                }
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                StringBuilder sb = new StringBuilder();
                // readLine drops line breaks, so a multi-line response body is joined into one
                // line.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                if (connectionResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    connectionResponse.setContentSuccess(sb.toString());
                } else {
                    connectionResponse.setContentError(sb.toString());
                }
            } catch (UnknownHostException ex) {
                connectionResponse.setStatusCode(ConnectionDefinition.ProcessErrorCode.CAN_NOT_CONNECT_TO_SERVER.getValue());
                connectionResponse.setContentError(ex.getMessage());
                DishManager.eventError(TAG, "upload has encountered " + ex.getClass().getSimpleName() + ":" + ex.getMessage());
            } catch (IOException connectEx) {
                // Asks again for the response code so the result carries the server's status if
                // one arrived; this second call can itself throw, which is only logged.
                try {
                    if (connection != null) {
                        connectionResponse.setStatusCode(connection.getResponseCode());
                    }
                    connectionResponse.setContentError(connectEx.getMessage());
                } catch (IOException ex) {
                    DishManager.eventError(TAG, "upload has encountered " + ex.getClass().getSimpleName() + ":" + ex.getMessage());
                }
            } catch (Exception ex) {
                DishManager.eventError(TAG, "upload has encountered " + ex.getClass().getSimpleName() + ":" + ex.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return connectionResponse;
        }

        @Override
        protected void onPostExecute(ConnectionResponse response) {
            super.onPostExecute(response);
            // Reached on the UI thread, so showing a Toast with the activity here is allowed; a
            // non-200 status, including the CAN_NOT_CONNECT_TO_SERVER code, takes the error
            // branch.
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                Toast.makeText(activity, "Report has been uploaded successfully!", Toast.LENGTH_SHORT).show();
                Log.d("==SendReceipt: ", response.getContentSuccess());
            } else {
                DishManager.eventError(Receipt.class.getName(), response.getContentError());
                Toast.makeText(activity, "Encountered error while sending receipt, please check the log!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Formats epoch milliseconds in the device's default time zone. For example, 0 in a UTC zone
     * gives "1970-01-01 00:00:00". A null argument throws NullPointerException when the Long is
     * unboxed.
     */
    public static String getReceiptDateTime(Long dateTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(dateTime));
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime());
    }

    /**
     * Returns true once the dialog is shown, not when the upload succeeds; the result of the
     * upload is reported later only through the toast and the log.
     */
    public static boolean sendReport(Activity activity, List<Receipt> resultList, String deviceData) {
        // For example, "x#pos.example#abc123#true" splits into four parts: field 0 is not used,
        // url becomes "pos.example", auth becomes "abc123", and isTest becomes true.
        String[] params = deviceData.split("#");
        if (params.length >= 4) {
            try {
                String url = params[1];
                String auth = params[2];
                // Boolean.parseBoolean is true only for "true" in any letter case; any other text,
                // such as "1" or "yes", gives false.
                boolean isTest = Boolean.parseBoolean(params[3]);

                JSONArray jsonArray = new JSONArray();
                // A JSONException stops the loop but keeps the receipts already added, so the
                // dialog may show a shorter array than resultList.
                try {
                    for (Receipt receipt : resultList) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("ReceiptNo", receipt.getReceiptNo());
                        jsonObject.put("ReceiptDateAndTime2", receipt.getReceiptDateTime());
                        jsonObject.put("SubTotal", receipt.getSubTotal());
                        jsonObject.put("DiscountPercent", receipt.getDiscountPercent());
                        jsonObject.put("DiscountAmount", receipt.getDiscountAmount());
                        jsonObject.put("GstPercent", receipt.getGstPercent());
                        jsonObject.put("GstAmount", receipt.getGstAmount());
                        jsonObject.put("ServiceChargePercent", receipt.getServiceChargePercent());
                        jsonObject.put("ServiceChargeAmount", receipt.getServiceChargeAmount());
                        jsonObject.put("GrandTotal", receipt.getGrandTotal());
                        // Every receipt in one upload gets the same IsTest value, taken from the
                        // settings string.
                        jsonObject.put("IsTest", isTest);
                        jsonObject.put("IsVoid", receipt.isVoid());
                        jsonArray.put(jsonObject);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                // The layout is inflated with a null parent because the AlertDialog provides the
                // container when the view is set below.
                View view = activity.getLayoutInflater().inflate(R.layout.custom_send_sales_mail_report, null, false);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                dialogBuilder.setCancelable(false);
                dialogBuilder.setTitle("Send Mail Report");
                dialogBuilder.setView(view);
                final EditText etReportData = (EditText) view.findViewById(R.id.etData);
                // For an empty resultList the field is left at whatever the layout supplies, so
                // Send then uploads nothing unless the user types text.
                if (jsonArray.length() > 0) {
                    etReportData.setText(jsonArray.toString());
                }

                dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });

                // The text is read again when Send is tapped, so edits the user makes to the JSON
                // in the dialog are what gets uploaded.
                dialogBuilder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // An empty field skips the upload without any message; the dialog still
                        // closes.
                        if (!etReportData.getText().toString().isEmpty()) {
                            SendReceiptAsyncTask sendTicket = new SendReceiptAsyncTask(etReportData.getText().toString(), activity, url, auth);
                            sendTicket.execute();
                        }
                    }
                });
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
                return true;
            }
            catch (Exception ex) {
                DishManager.eventError(TAG, "Has encountered " + ex.getClass().getSimpleName() + ":" + ex.getMessage());
                return false;
            }
        }
        else {
            String erroMsg = "Not enough parameters:" + params.length;
            DishManager.eventError(TAG, erroMsg);
            return false;
        }
    }

    public String getReceiptNo() {
        return receiptNo;
    }

    public void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }

    public String getReceiptDateTime() {
        return receiptDateTime;
    }

    public void setReceiptDateTime(String receiptDateTime) {
        this.receiptDateTime = receiptDateTime;
    }

    public double getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(double subTotal) {
        this.subTotal = subTotal;
    }

    public double getServiceChargeAmount() {
        return serviceChargeAmount;
    }

    public void setServiceChargeAmount(double serviceChargeAmount) {
        this.serviceChargeAmount = serviceChargeAmount;
    }

    public double getServiceChargePercent() {
        return serviceChargePercent;
    }

    public void setServiceChargePercent(double serviceChargePercent) {
        this.serviceChargePercent = serviceChargePercent;
    }

    public double getGstAmount() {
        return gstAmount;
    }

    public void setGstAmount(double gstAmount) {
        this.gstAmount = gstAmount;
    }

    public double getGstPercent() {
        return gstPercent;
    }

    public void setGstPercent(double gstPercent) {
        this.gstPercent = gstPercent;
    }

    public double getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(double discountAmount) {
        this.discountAmount = discountAmount;
    }

    public double getDiscountPercent() {
        return discountPercent;
    }

    public void setDiscountPercent(double discountPercent) {
        this.discountPercent = discountPercent;
    }

    public double getGrandTotal() {
        return grandTotal;
    }

    public void setGrandTotal(double grandTotal) {
        this.grandTotal = grandTotal;
    }

    public boolean isTest() { return isTest; }
    public void setTest(boolean test) { isTest = test; }

    public boolean isVoid() {
        return isVoid;
    }

    public void setVoid(boolean aVoid) {
        isVoid = aVoid;
    }

    /**
     * Does the HTTP upload on the calling thread, so it must not run on the Android main thread,
     * where network access is refused. Returns true only if the server answers 200.
     */
    public static boolean exportOneMallReport(long dayStarting, List<Order> orderList, String exportInfo) {
        String[] params = exportInfo.split("#");
        if (params.length >= 4 )
        {
            try {
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                String host = params[1];
                String auth = params[2];
                boolean isTest = Boolean.parseBoolean(params[3]);
                // The optional fifth field turns on logging of each receipt JSON; when it is
                // missing, debug stays false.
                boolean debug = params.length >= 5 ? Boolean.parseBoolean(params[4]) : false;

                JSONArray jsonArray = new JSONArray();

                try {
                    // A null or empty list still sends one placeholder receipt, so the server
                    // receives an entry for every day even with no orders.
                    if (orderList != null && !orderList.isEmpty()) {
                        for (Order order : orderList) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("ReceiptNo", order.getReceiptNo());
                            jsonObject.put("ReceiptDateAndTime2", sdf.format(order.getFirstCreateTime()));
                            // SubTotal comes from the printed total and GrandTotal from the
                            // printed actual total; discount, GST and service charge are always
                            // sent as zero.
                            jsonObject.put("SubTotal", order.getPrintedTotal());
                            jsonObject.put("DiscountPercent", 0.0);
                            jsonObject.put("DiscountAmount", 0.0);
                            jsonObject.put("GstPercent", 0.0);
                            jsonObject.put("GstAmount", 0.0);
                            jsonObject.put("ServiceChargePercent", 0.0);
                            jsonObject.put("ServiceChargeAmount", 0.0);
                            jsonObject.put("GrandTotal", order.getPrintedActualTotal());
                            jsonObject.put("IsTest", isTest);
                            //status 9 marks a void order
                            if (order.getStatus() == 9) {
                                jsonObject.put("IsVoid", true);
                            }
                            else {
                                jsonObject.put("IsVoid", false);
                            }

                            if (debug) {
                                DishManager.eventInfo(TAG, "Receipt: " + jsonObject.toString());
                            }
                            jsonArray.put(jsonObject);
                        }
                    }
                    else {
                        JSONObject jsonObject = new JSONObject();
                        // ReceiptNo is the number 0 here, while the order path sends whatever
                        // getReceiptNo returns.
                        jsonObject.put("ReceiptNo", 0);
                        //day start plus 12 hours
                        jsonObject.put("ReceiptDateAndTime2", sdf.format(Long.valueOf(dayStarting + 12 * 60 * 60 * 1000)));
                        jsonObject.put("SubTotal", 0.0);
                        jsonObject.put("DiscountPercent", 0.0);
                        jsonObject.put("DiscountAmount", 0.0);
                        jsonObject.put("GstPercent", 0.0);
                        jsonObject.put("GstAmount", 0.0);
                        jsonObject.put("ServiceChargePercent", 0.0);
                        jsonObject.put("ServiceChargeAmount", 0.0);
                        jsonObject.put("GrandTotal", 0.0);
                        jsonObject.put("IsTest", isTest);
                        jsonObject.put("IsVoid", false);

                        if (debug) {
                            DishManager.eventInfo(TAG, "Receipt: " + jsonObject.toString());
                        }
                        jsonArray.put(jsonObject);
                    }
                }
                catch (Exception ex) {
                    DishManager.eventError(TAG, "exportOneMallReport has encountered " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
                    return false;
                }

                // The whole array goes out as one PUT body; the boolean from sendOneMall becomes
                // this method's result.
                return sendOneMall(jsonArray.toString(), host, auth);
            }
            catch (Exception ex) {
                DishManager.eventError(TAG, "Has encountered " + ex.getClass().getSimpleName() + ":" + ex.getMessage());
                return false;
            }
        }
        else {
            String erroMsg = "Not enough parameters:" + params.length;
            DishManager.eventError(TAG, erroMsg);
            return false;
        }
    }

    /**
     * Synchronous version of SendReceiptAsyncTask.doInBackground, with the same URL, headers and
     * stream choice, but it returns a boolean instead of a ConnectionResponse. The local
     * connectionResponse only holds the status for the HTTP_OK test and is not returned.
     */
    static boolean sendOneMall(String jsonRequest, String url, String auth) {
        ConnectionResponse connectionResponse = new ConnectionResponse();
        HttpURLConnection connection = null;
        try {
            URL uri = new URL("https://" + url + "/POS/POSService.svc/SendReceipts");
            connection = (HttpURLConnection) uri.openConnection();
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Content-Type", "text/json");
            connection.setRequestProperty("Host", url);
            connection.setRequestProperty("Authorization", "Basic " + auth);
            connection.setDoInput(true);
            if (jsonRequest != null) {
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                os.write(jsonRequest.getBytes(Charset.forName("UTF-8")));
                os.flush();
            }

            connectionResponse.setStatusCode(connection.getResponseCode());
            InputStream inputStream;
            if (connectionResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
            }
            else {
                inputStream = connection.getErrorStream();
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            // The body read above is used only in this error log; on a 200 response it is
            // discarded and true is returned after the finally block.
            if (connectionResponse.getStatusCode() != HttpURLConnection.HTTP_OK) {
                DishManager.eventError(TAG, "sendOneMall error response code " + connectionResponse.getStatusCode() + ", " + sb.toString());
                return false;
            }
        }
        catch (UnknownHostException ex) {
            connectionResponse.setStatusCode(ConnectionDefinition.ProcessErrorCode.CAN_NOT_CONNECT_TO_SERVER.getValue());
            connectionResponse.setContentError(ex.getMessage());
            DishManager.eventError(TAG, "sendOneMall has encountered " + ex.getClass().getSimpleName() + ":" + ex.getMessage());
            return false;
        } catch (IOException connectEx) {
            // On this path the method returns false without logging unless the second
            // getResponseCode call also throws.
            try {
                connectionResponse.setStatusCode(connection.getResponseCode());
                connectionResponse.setContentError(connectEx.getMessage());
                return false;
            } catch (IOException ex) {
                DishManager.eventError(TAG, "sendOneMall has encountered " + ex.getClass().getSimpleName() + ":" + ex.getMessage());
                return false;
            }
        } catch (Exception ex) {
            DishManager.eventError(TAG, "sendOneMall has encountered " + ex.getClass().getSimpleName() + ":" + ex.getMessage());
            return false;
        } finally {
            // disconnect runs on every exit, including each early return false above, because it
            // is in the finally block.
            connection.disconnect();
        }
        return true;
    }
}

/*
 * Runs a QR-code sale off the main thread and reports the outcome to a listener. onPreExecute
 * shows a non-cancelable progress dialog and status text. doInBackground signs in through
 * SigninService to get a mac key; only if that key is non-empty does it send the scanned code,
 * order and amount to BusinessService. onPostExecute dismisses the dialog, shows the raw reply and
 * parses it as JSON to choose notifySuccess or notifyFailure. All inputs come from fields set once
 * in the constructor.
 */
package com.zendelin.self.asyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendelin.self.service.BusinessService;
import com.zendelin.self.service.SigninService;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListenerWithValue;
import com.welnetia.sdk.data.Order;

import org.json.JSONObject;

public class AsyncEBuy extends AsyncTask<Integer, String, String> {

    static final String TAG = "AsyncEBuy";
    static final String provider = "EBuy";

    Activity activity;
    String terminal;
    String detectedQRCode;
    ProgressDialog dialog;

    ImageView imageProgress;
    TextView textProgress;
    Intent intent;
    Order order;
    double amount;
    OnCompleteListenerWithValue listener;
    String paymentName;

    public AsyncEBuy(Activity _activity, String _terminal, String _detectedQRCode,
                     ImageView _imageProgress, TextView _textProgress,
                     Intent _intent, Order _order, String paymentName, double amount,
                     OnCompleteListenerWithValue listener) {
        activity = _activity;
        terminal = _terminal;
        detectedQRCode = _detectedQRCode;
        imageProgress = _imageProgress;
        textProgress = _textProgress;
        intent = _intent;
        order = _order;
        this.paymentName = paymentName;
        this.amount = amount;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        textProgress.setText("Checking EBuy Terminal...");
        if (dialog == null) {
            dialog = new ProgressDialog(activity);
            dialog.setCancelable(false);
            dialog.setMessage("Checking EBuy Terminal...");
            dialog.show();
        }
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Integer... params) {
        // Stays null when sign-in yields an empty or null mac key, which onPostExecute reports as
        // "Data Not Found".
        String result = null;
        try
        {
            String macKey = SigninService.getInstance().doSignin(activity, order);
            if (TextUtils.isEmpty(macKey) == false)
            {
                DishManager.eventInfo("E-Buy", "macKey: obtained");
                result = BusinessService.getInstance().doQrCodeSaleV2(detectedQRCode, activity, macKey, order, amount);
                DishManager.eventInfo("E-Buy", "Response:" + result);
            }
        }
        catch (Exception ex)
        {
            // Any failure becomes an "Error:" string instead of an exception; it is not valid
            // JSON, so onPostExecute shows it as text and reports a failure.
            result = "Error: " + ex.getClass().getSimpleName() + ": " + ex.getMessage();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The dialog is dismissed before any outcome handling, so it closes whether the reply is a
        // success, a failure or unparseable.
        if (dialog != null) {
            dialog.dismiss();
        }
        if (result != null) {

            textProgress.setText(result);
            try
            {
                JSONObject jsonObject = new JSONObject(result);
                String returnCode = jsonObject.getString("returnCode");
                // Only the exact code "00" counts as success. For example,
                // {"returnCode":"05","returnDesc":"Declined"} reaches notifyFailure as "Error
                // Code:05, Msg:Declined".
                if (returnCode.compareTo("00")==0) {
                    listener.notifySuccess(jsonObject);
                } else {
                    // If a failure reply has no returnDesc, getString throws, and the catch below
                    // handles it instead of this message.
                    String returnDesc = jsonObject.getString("returnDesc");
                    listener.notifyFailure("Error Code:" + returnCode + ", Msg:" + returnDesc);
                }
            }
            catch (Exception ex)
            {
                // Replaces the raw text shown above whenever the reply is not JSON or lacks
                // returnCode, so the user sees it prefixed with "Error: ".
                textProgress.setText("Error: " + result);
                listener.notifyFailure("Error: " + result);
            }
        }
        else
        {
            textProgress.setText("Error: Data Not Found");
            listener.notifyFailure("Error: Data Not Found");
        }

    }


}

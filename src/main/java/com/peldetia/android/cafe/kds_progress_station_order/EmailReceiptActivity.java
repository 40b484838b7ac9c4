/*
 * Lets the user email a receipt. onCreate picks the theme, binds the three text fields, reads the
 * receipt HTML and payment note from the launching intent, and prefills the recipient, greeting
 * and subject. The user can preview the message in a WebView dialog, whose Send button runs the
 * same onClickSend as the screen. Sending checks that recipient and subject are non-empty, keeps
 * only well-formed addresses from the comma-separated recipient field, appends the receipt after a
 * horizontal rule, and hands everything to SendReceiptEmailAsyncTask, closing the screen on
 * success. onResume closes the screen if the shared DishManager is gone.
 */
package com.peldetia.android.cafe.kds_progress_station_order;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.v3.util.KeyboardUtils;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.KV;
import com.welnetia.sdk.setting.PrefManager;

import java.util.List;

public class EmailReceiptActivity extends Activity {

    /**
     * Shared DishManager singleton; parseData reads the current order from it and onResume checks
     * that it still exists.
     */
    DishManager manager;

    EditText etEmail,etSubject,etMessage;
    /**
     * Receipt HTML from the intent extra, appended after the user's message both in the preview
     * and when sending.
     */
    String receiptContent =null;

    /**
     * Raw payment note from the intent, parsed into key/value pairs to find the customer's name
     * and email.
     */
    String payment_note  =null;

    /**
     * Holds the customer name from the payment note, used only in the "Dear ...," greeting.
     */
    String msgBody = null;
    String email = null;
    String orderNo = null;
    String restaurnaName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DishManager.lockScreenOrientation(this);

        // The theme has to be set before setContentView so that it applies to the inflated layout.
        if (PrefManager.getEnableDarkMode(this)) {
            this.setTheme(android.R.style.Theme_Holo_NoActionBar);
        }

        manager = DishManager.getInstance();

        setContentView(R.layout.activity_email_receipt);


        // Views must be bound before initData writes into them, and parseData fills the fields
        // that initData reads.
        initIds();
        parseData();
        initData();
    }

    private StringBuilder getEmailList(String allEmail){
        StringBuilder stringBuilder = new StringBuilder();
        String []allEm = allEmail.split(",");
        for ( int i = 0; i < allEm.length; i++) {
            if(!validateEmail(allEm[i].trim())){
                Toast.makeText(this, getString(R.string.msg_error_invalid_or_empty_email), Toast.LENGTH_SHORT).show();
            }else {
                // A comma goes in only between accepted addresses, so the result has no leading or
                // trailing separator.
                if(stringBuilder.length() > 0){
                    stringBuilder.append(",");
                }
                stringBuilder.append(allEm[i].trim());

            }
        }
        return stringBuilder;
    }

    private void parseData(){
        // Without extras every parsed field stays null; initData still builds a subject from the
        // receipt header.
        if(getIntent().getExtras()!=null){
            receiptContent = getIntent().getExtras().getString("receipt_content");
            payment_note = getIntent().getExtras().getString("payment_note");
            // The current order's queue value wins; otherwise the "order_no" long extra is used,
            // which Bundle returns as 0 when absent.
            if(manager.getCurOrder()!=null){
                orderNo = manager.getCurOrder().getQueue(manager);
            } else {
                orderNo = String.valueOf(getIntent().getExtras().getLong("order_no"));
            }
            parsePaymentNote();
        }
    }

    private void parsePaymentNote(){
        // Keys are matched ignoring case through matchKey; a missing key leaves its field null.
        List<KV> paymentNotes = KV.list(payment_note);
        KV KS = matchKey(paymentNotes, "name");
        if (KS != null) {
            msgBody = KS.getValue();
        }
        KS = matchKey(paymentNotes, "email");
        if (KS != null) {
            email = KS.getValue();
        }
    }

    private void initData(){

        // A stored email is prefilled only if it is well-formed.
        if(email!=null && validateEmail(email)){
            etEmail.setText(email);
        }
        if(msgBody!=null){
            etMessage.setText("Dear "+msgBody+",");
        }

        restaurnaName = PrefManager.getReceiptHeader(this);

        // With receipt header "Cafe" and order 42 this gives " [ Cafe ] 42".
        etSubject.setText(" [ "+restaurnaName+" ] "+orderNo);
    }

    /**
     * Returns the first pair whose key equals name ignoring case, or null if none does.
     */
    private KV matchKey(List<KV> paymentNotes, String name) {
        for (int i = 0; i < paymentNotes.size(); i++) {
            KV KS = paymentNotes.get(i);
            if (KS.getKey().toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return KS;
            }
        }

        return null;
    }


    private void initIds() {

        manager = DishManager.getInstance();
        etEmail        = findViewById(R.id.et_email);
        etSubject      = findViewById(R.id.et_subject);
        etMessage      = findViewById(R.id.et_message);
    }

    public void onClickCancel(View v) {
        KeyboardUtils.hideSoftKeyboard(this, v);
            finish();
    }

    public void onClickPreview(View v){

        // Built the same way as the body that onClickSend sends, so the preview shows the text
        // that will go out.
        String history = etMessage.getText().toString() + "\n\n<hr>\n" + receiptContent;
        openDialog(history);
    }


    private void openDialog(String history){
        AlertDialog.Builder builder = new AlertDialog.Builder(EmailReceiptActivity.this);
        builder.setTitle(getString(R.string.title_message_preview));
        // Not cancelable, so only the Send or Close button closes it.
        builder.setCancelable(false);

        final LayoutInflater layoutInflater = getLayoutInflater();
        @SuppressLint("InflateParams") View customLayoutView = layoutInflater.inflate(R.layout.custom_send_email_dialog,null,false);
        builder.setView(customLayoutView);
        WebView webView = customLayoutView.findViewById(R.id.webview);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(true);
        WebSettings webSettings = webView.getSettings();

        webSettings.setDefaultTextEncodingName("utf-8");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }
        // Above code solve text encoding issue.

        webView.loadDataWithBaseURL(null, history.replace("\n", "<br>"), "text/html", "UTF-8", null);

        // Send goes through onClickSend, so the same checks apply, and the sent body is the raw
        // message without the <br> replacement used here only for display.
        builder.setPositiveButton(getString(R.string.title_send), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onClickSend(null);
            }
        });

        // Close has no action of its own; AlertDialog dismisses the dialog after any button click.
        builder.setNegativeButton(getString(R.string.button_close), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        final AlertDialog alert = builder.create();

        alert.show();

    }

    public void onClickSend(View v) {
        KeyboardUtils.hideSoftKeyboard(this, v);
        // Stops with a toast when the recipient or subject field is empty.
        if(checkValidation()) {
            String message = etMessage.getText().toString();
            String receiptContent = this.receiptContent;
            SendReceiptEmailAsyncTask sendEmailAsyncTask =
                    new SendReceiptEmailAsyncTask(this, new OnCompleteListener() {
                        @Override
                        public void notifySuccess() {
                            // Closes the screen only after the task reports success; on failure
                            // the user stays on the screen and can retry.
                            finish();
                        }

                        @Override
                        public void notifyFailure() {

                        }
                    }, getEmailList(etEmail.getText().toString()).toString(), etSubject.getText().toString(), message + "\n\n<hr>\n" + receiptContent);
            TaskHelper.execute(this, sendEmailAsyncTask, 0);
        }
    }

    /**
     * Returns true for a non-empty address that matches Android's email pattern; otherwise shows a
     * toast and returns false.
     */
    private boolean validateEmail(String email) {
        if (!TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return true;
        } else {
            Toast.makeText(this, getString(R.string.msg_error_invalid_or_empty_email), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    private boolean checkValidation() {
        if (TextUtils.isEmpty(etEmail.getText().toString())) {
            Toast.makeText(this, getResources().getString(R.string.err_please_enter_title), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (etSubject.getText().toString().isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.err_please_enter_subject), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen depends on the shared manager, so it closes when the manager is null or
        // reports being destroyed.
        if(manager == null || manager.isDestory()){
            Toast.makeText(getApplicationContext(),getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
            finish();
        }
    }
}

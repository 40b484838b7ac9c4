/*
 * Registers a new loyalty member from a form and bills a membership item into a new order.
 * onCreate loads the stored Setup and reads the incoming intent for a prefilled card number and
 * the requestor and request codes. onClickRegister checks the form and runs RegistrationTask,
 * whose background call returns a MemberEnquiryResponse that handleMemberRegistrationResponse
 * handles on the UI thread. On success, addItemToOrder builds an order with the configured
 * registration item, makes it the DishManager's current order and returns to the screen named by
 * requestor. When billing can't be done, the flow moves to the member-view screen instead. The
 * setup and manager fields are shared state that later steps depend on, so they are set in
 * onCreate.
 */
package com.CRM.Cedele.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.CRM.Cedele.model.CardEnquiryResponse;
import com.CRM.Cedele.model.CedeleLoyaltyRegistration;
import com.CRM.Cedele.model.MemberEnquiryResponse;
import com.CRM.Cedele.service.CedeleLoyaltyRegistrationService;
import com.CRM.Cedele.utils.DateUtils;
import com.CRM.Cedele.utils.ExceptionUtils;
import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.v1.CheckOut;
import com.welnetia.sdk.CRM.Cedele.AscentisMember;
import com.welnetia.sdk.CRM.Cedele.Pref;
import com.welnetia.sdk.CRM.Cedele.Setup;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PaymentMode;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;

import java.util.Calendar;

public class RegisterMemberActivity extends Activity implements android.app.DatePickerDialog.OnDateSetListener {

    /**
     * The date picker calls this back. The time is fixed to midnight so the field holds a
     * date-only value; 5 March 1990 becomes "1990-03-05T00:00:00". monthOfYear is zero-based like
     * Calendar.MONTH, so it is set unchanged.
     */
    public void onDateSet(android.widget.DatePicker view, int year,
                          int monthOfYear, int dayOfMonth) {

        final Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, monthOfYear);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        editTextDOB.setText(DateUtils.getFormattedDateString(c.getTime(), "yyyy-MM-dd'T'HH:mm:ss"));

    }


    public void showDatePicker(View view) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dpd = new DatePickerDialog(this, this, c.get(Calendar.YEAR),
                c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // The max date is one second before now, which keeps future birth dates out of the picker.
        dpd.getDatePicker().setMaxDate(System.currentTimeMillis() - 1000);
        dpd.show();
    }


    static final String TAG = "CRM Registration";
    private EditText editTextCardNo = null;
    private EditText editTextName = null;
    private EditText editTextDOB = null;
    private EditText editTextEmail = null;
    private EditText editTextPhone = null;
    private EditText editTextPassword = null;
    private TextView textErrorMessage = null;

    /**
     * Stays null if no DishManager exists at creation. In that case onCreate skips setup and view
     * wiring, and onResume closes the screen.
     */
    DishManager manager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PrefManager.getEnableDarkMode(this)) {
            setTheme(android.R.style.Theme_Holo);
        }
        setContentView(R.layout.crm_ascentis_register);


        manager = DishManager.getInstance();
        if (manager != null) {
            Pref setupPref = new Pref(this);
            setup = setupPref.getSetup();
            initViews();
            // The launching intent goes through onNewIntent, so the first launch and a later
            // redelivery are parsed the same way. initViews must run first because this writes
            // into editTextCardNo.
            onNewIntent(getIntent());
        }
    }

    private void checkCurrentOrder() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (manager == null || manager.isDestory()) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Both codes default to -1 when their extras are missing. requestor picks the screen that
     * returnToRequestor reopens, and onClickCheckMember forwards both.
     */
    int requestor;
    int requestAction;

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        if (intent != null) {
            String nric = intent.getStringExtra("CARD_NRIC_NO");
            this.requestor = intent.getIntExtra("REQUESTOR", -1);
            this.requestAction = intent.getIntExtra("REQUEST", -1);
            if (!TextUtils.isEmpty(nric)) {
                editTextCardNo.setText(nric);
            }
        }
    }

    public void initViews() {
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main_asc);

        if (PrefManager.getEnableDarkMode(getApplicationContext())) {
            mainLayout.setBackgroundResource(R.color.black);
        }
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        editTextCardNo = (EditText) findViewById(R.id.editTextCardNo);
        // The password mirrors the card number unless the password field is tagged
        editTextCardNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-null tag on the password field turns off both the mirroring and the
                // length hint. Only non-empty text is copied, so clearing the card number leaves
                // the password at its last value. "123456" shows the error and "1234567" clears
                // it.
                if (editTextPassword.getTag() == null) {
                    if (s.length() > 0) editTextPassword.setText(s);
                    if (s.length() < 7)
                        editTextCardNo.setError("at least 7 digits");
                    else
                        editTextCardNo.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editTextName = (EditText) findViewById(R.id.editTextName);
        editTextDOB = (EditText) findViewById(R.id.editTextDOB);
        editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        editTextPhone = (EditText) findViewById(R.id.editTextPhone);

        textErrorMessage = (TextView) findViewById(R.id.textErrorMessage);

    }

    public void onClickCancel(View view) {
        finish();
    }

    /**
     * Loaded in onCreate. Its findOption and member-fee getters drive validation and billing.
     */
    Setup setup;

    public void onClickRegister(View view) {


        if (TextUtils.isEmpty(editTextName.getText().toString())) {
            editTextName.setError("Name is required!");
            AlertUtils.showDialogMsg(this, R.string.title_error_dialog, "Please enter the Name.");
            return;
        }
        // Email is required only when the regEmail option compares equal to exactly "1".
        if (setup.findOption("regEmail").compareTo("1") == 0 && TextUtils.isEmpty(editTextEmail.getText().toString())) {
            editTextEmail.setError("EMail is required!");
            AlertUtils.showDialogMsg(this, R.string.title_error_dialog, "Please enter a valid Email address.");
            return;
        }

        CedeleLoyaltyRegistration loyaltyRequest = new CedeleLoyaltyRegistration();
        loyaltyRequest.setCardNo(editTextCardNo.getText().toString());
        loyaltyRequest.setPassword(editTextPassword.getText().toString());
        loyaltyRequest.setDOB(editTextDOB.getText().toString());
        loyaltyRequest.setEmail(editTextEmail.getText().toString());
        loyaltyRequest.setName(editTextName.getText().toString());
        loyaltyRequest.setNRIC("");
        loyaltyRequest.setPhone(editTextPhone.getText().toString());

        // The request runs off the UI thread, and its result comes back through
        // RegistrationTask.onPostExecute.
        TaskHelper.execute(getActivity(), new RegistrationTask(), loyaltyRequest);
    }


    /**
     * A null response, or one with neither status nor message, is reported as a connection error.
     * Status "1" is shown as an already-used card number, and any other status shows the server's
     * message. enableView then adjusts the form.
     */
    public void updateView(CardEnquiryResponse cardEnquiry) {
        if (cardEnquiry == null || (cardEnquiry.getStatus() == null && cardEnquiry.getMessage() == null)) {
            Toast.makeText(getBaseContext(), "Connection Error.", Toast.LENGTH_LONG).show();
        } else {
            if ("1".equals(cardEnquiry.getStatus())) {
                textErrorMessage.setText("Card number already used.");
            } else
                textErrorMessage.setText(cardEnquiry.getMessage());

            enableView(cardEnquiry);
        }
    }

    /**
     * Only statuses "1" and "31" change anything. "1" disables the detail fields and "31" enables
     * them, and any other status leaves them as they were. The card number field is never touched
     * here.
     */
    private void enableView(CardEnquiryResponse cardEnquiry) {
        if ("1".equals(cardEnquiry.getStatus())) {
            editTextName.setEnabled(false);
            editTextDOB.setEnabled(false);
            editTextEmail.setEnabled(false);
            editTextPhone.setEnabled(false);
            editTextPassword.setEnabled(false);
        } else if ("31".equals(cardEnquiry.getStatus())) {
            editTextName.setEnabled(true);
            editTextDOB.setEnabled(true);
            editTextEmail.setEnabled(true);
            editTextPhone.setEnabled(true);
            editTextPassword.setEnabled(true);
        }
    }

    /**
     * Forwards the typed card number and both request codes to the member-view screen, then
     * finishes this one. handleMemberRegistrationResponse also calls this with a null view.
     */
    public void onClickCheckMember(View view) {
        Intent intent = new Intent(this, ViewMemberActivity.class);
        intent.putExtra("CARD_NRIC_NO", editTextCardNo.getText().toString());
        intent.putExtra("REQUEST", this.requestAction);
        intent.putExtra("REQUESTOR", this.requestor);
        startActivity(intent);
        finish();

    }

    @Override
    public void onBackPressed() {
        // returnToRequestor already calls finish, and the default back handling still runs after
        // it.
        returnToRequestor(true);
        super.onBackPressed();
    }

    /**
     * Requestor 0 reopens BrowseQuick and 1 reopens CheckOut. Any other value, including the -1
     * default, starts nothing and only finishes. The CURRENT_ORDER extra is added only when
     * markOrderAsDirty is true, and its value is then always true.
     */
    public void returnToRequestor(boolean markOrderAsDirty) {
        Intent intent = null;
        switch (requestor) {
            case 0:
                intent = new Intent(this, BrowseQuick.class);
                break;
            case 1:
                intent = new Intent(this, CheckOut.class);
                break;
            default:
                break;
        }
        if (intent != null) {
            if (markOrderAsDirty)
                intent.putExtra("CURRENT_ORDER", markOrderAsDirty);

            startActivity(intent);
        }
        finish();

    }

    /**
     * Searches the manager's dishes in order for the first one whose master item code equals
     * itemCode, skipping dishes with empty codes. With no match it returns false and leaves the
     * current order alone.
     */
    public boolean addItemToOrder(AscentisMember member, String itemCode, String text) {
        Dish dish = null;
        for (Dish d : manager.listDish()) {
            String code = d.getMasterItemCode();
            if (!TextUtils.isEmpty(code) && code.compareTo(itemCode) == 0) {
                dish = d;
                break;
            }
        }


        if (dish != null) {//got this item
            Order order = new Order();

            // The dish's first listed price is billed, at a quantity of one.
            Price price = dish.getListPrices().get(0);
            OrderDetail orderDetail = order.findOrderDetail(dish, manager.pricesName.getPrintableName(price.getNameId()), price.getValue(), System.currentTimeMillis(), price.getUsages(1, false), null, null);
            orderDetail.setPriceValue(price.getValue());

            orderDetail.setQuantity(1);
            orderDetail.setModifiedTime(System.currentTimeMillis());
            order.addDetail(orderDetail, false, false);

            order.setDirty(true);
            order.setMember(member);
            // The order records both the member object and its card number, and non-empty text
            // becomes the member's readable note.
            order.setMembership(member.getCardNo());
            if (!TextUtils.isEmpty(text)) {
                member.setReadableNote(text, true);
            }
            // The table and the payment type both come from the member-fee settings in Setup.
            order.getTable().setTable(setup.getMemberFeeTableNo());
            PaymentMode paidMode = order.getPaidMode();
            if (paidMode == null) {
                paidMode = new PaymentMode(order);
                order.setPaidMode(paidMode);
            }
            // The fee payment type goes on top with zero amounts. If PaymentSetting knows that
            // type, it also becomes the order's payment. The default payment is then added with
            // the order's total as both amounts.
            paidMode.addTop(setup.getMemberFeePaymentType(), .0, .0);

            //enter to payment page
            PaymentSetting currentPaymentMode = PaymentSetting.get(setup.getMemberFeePaymentType());
            if (currentPaymentMode != null) {
                order.setPayment(this, currentPaymentMode);
            }
            paidMode.add(PaymentSetting.getDefault().getName(true), order.getTotalAmount(), order.getTotalAmount());

            // The new order replaces the manager's current one before the requestor screen is
            // reopened with CURRENT_ORDER.
            manager.setCurOrder(order);

            returnToRequestor(true);
            return true;
        }
        return false;
    }

    public void handleMemberRegistrationResponse(MemberEnquiryResponse response) {

        // Success needs status "1" and a message that is empty or exactly "SUCCESS". The
        // regItemCode option then picks the item to bill, and an empty code or one that matches no
        // dish falls back to the member-view screen with a toast. Any other response shows its
        // message in an error dialog and keeps the form open.
        if ("1".equals(response.getStatus()) && (TextUtils.isEmpty(response.getMessage()) || response.getMessage().compareTo("SUCCESS") == 0)) {
            Toast.makeText(getBaseContext(), "" + response.getMessage(), Toast.LENGTH_LONG).show();
            ExceptionUtils.logInfo(TAG, "Rregister member successful and card no: ", editTextCardNo.getText().toString());
            String itemCode = setup.findOption("regItemCode");
            if (TextUtils.isEmpty(itemCode)) {
                Toast.makeText(this, "Failed to do billing as Item code " + itemCode + " was not found.", Toast.LENGTH_LONG).show();
                onClickCheckMember(null);
            } else if (!addItemToOrder(response, itemCode, setup.findOption("regMsg"))) {
                Toast.makeText(this, "Failed to do billing as Item code " + itemCode + " was not found.", Toast.LENGTH_LONG).show();
                onClickCheckMember(null);
            }
        } else {
            AlertUtils.showDialogMsg(this, R.string.title_error_dialog, response.getMessage());
            ExceptionUtils.logInfo(TAG, "Failed to register member: ", response.getMessage());

        }
    }

    /**
     * The progress dialog can't be cancelled, so it blocks input while the request runs.
     * onPostExecute dismisses it and ignores a null result, which doInBackground returns after any
     * exception.
     */
    class RegistrationTask extends AsyncTask<CedeleLoyaltyRegistration, Void, MemberEnquiryResponse> {
        ProgressDialog progDailog = null;

        @Override
        protected void onPostExecute(MemberEnquiryResponse result) {
            if (progDailog != null && progDailog.isShowing())
                progDailog.dismiss();
            if (result != null) {
                handleMemberRegistrationResponse(result);
            }
        }

        @Override
        protected MemberEnquiryResponse doInBackground(CedeleLoyaltyRegistration... params) {
            try {
                CedeleLoyaltyRegistration loyaltyRequest = new CedeleLoyaltyRegistration();
                CedeleLoyaltyRegistrationService service = new CedeleLoyaltyRegistrationService(params[0]);
                return service.registerMember(setup);
            } catch (Exception e) {
                AlertUtils.showToast(RegisterMemberActivity.this, "Encountered Error " + e.getClass().toString() + " :" + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDailog = new ProgressDialog(RegisterMemberActivity.this);

            progDailog.setMessage(getString(R.string.msg_checking_with_cloud));
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(false);
            progDailog.show();

        }
    }

    /**
     * Gives helper calls such as TaskHelper.execute the host activity.
     */
    Activity getActivity() {
        return this;
    }


}

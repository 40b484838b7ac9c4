/*
 * Lets the user view and edit the payment settings: currency format and symbol, up to three taxes,
 * receipt numbering, the paid/delivered unbookmark flags and currency rounding. Values are read
 * from and written back to PrefManager. onCreate decides whether editing is allowed, then starts
 * UpdateAsyncTask, whose onPostExecute calls loadPayment, so widget fields are bound only after
 * that task finishes. Every save runs checkPayment and then savePayment; checkPayment collects
 * error text and also fills the percentage fields that savePayment writes. Tapping the number
 * format field starts DialogAsyncTask, which builds and caches a locale list off the UI thread,
 * then opens showLocaleDialog backed by LocaleAdapter; picking a row calls updateDisplay.
 */
package com.peldetia.android.cafe.v1.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.setup.SetupActivityAbstract;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.setting.PrefManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

public class PaymentGeneral extends SetupActivityAbstract {

    /**
     * Used as the log tag and as the event name passed to DishManager.logEvent in onStart.
     */
    static String TAG = "SetupPaymentGeneral";

    private EditText mNumberFormat;

    private EditText mCurrencySymbol;

    private EditText mTaxBeforeName;

    private EditText mTax1Name;

    private EditText mTax2Name;

    private Spinner mSpinnerTypeTax2;
    private Spinner mSpinnerTypeTax1;
    private EditText mTax1Percentage;

    private EditText mTax2Percentage;

    private EditText mTaxBeforePercentage;

    private Switch mSwitchPaidUnbookmark;
    private Switch mSwitchDeliveredUnbookmark;

    private Switch mSwitchReceiptNo;

    private Switch mSwitchTax1;
    private Switch mSwitchTax2;

    private Switch mSwitchTaxBefore;

    private EditText mReceiptNo;

    private Spinner mSpinnerTaxPolicy;
    private Spinner mSpinnerTax2IncludeBeforeTax;

    private Spinner mCurrencyRounding;

    /**
     * Starts true and is recomputed in onCreate. It sets the enabled state of every control in
     * loadPayment and decides in onCreateOptionsMenu whether the save action appears.
     */
    public boolean admin = true;

    /**
     * Stays null if DishManager.getInstance returns null; onResume then finishes the activity.
     */
    private DishManager manager = null;

    /**
     * Filled once by DialogAsyncTask.doInBackground and reused every later time the picker opens
     * during this activity's life.
     */
    ArrayList<LocaleWithText> cacheLocales = null;

    /**
     * Assigned by checkPayment from the percentage fields and read by savePayment, so savePayment
     * depends on checkPayment having just run.
     */
    double percentage1;
    double percentage2;
    double percentageBefore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DishManager.lockScreenOrientation(this);
        // The theme is set before setContentView so the layout inflates with it.
        if (PrefManager.getEnableDarkMode(this)) {
            setTheme(android.R.style.Theme_Holo);
        }
        setContentView(R.layout.setup_payment_general);

        manager = DishManager.getInstance();
        if (manager != null) {
            // Client mode, or master cloud sync for "payment", makes the screen read-only.
            // Otherwise the manager decides whether the user is an admin.
            if (!PrefManager.isClient() && !PrefManager.isMasterCloudSync(this, "payment", true)) {
                admin = manager.isUserAdmin();
            } else {
                admin = false;
            }
            // doInBackground does nothing. The task only shows a progress dialog and then runs
            // loadPayment on the UI thread in onPostExecute. If manager is null, no widgets are
            // ever bound.
            TaskHelper.execute(getActivity(), new UpdateAsyncTask(), new Integer[]{0});
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        if (isAdmin()) {
            getMenuInflater().inflate(R.menu.action_setup_billing, menu);
        } else {
            // Non-admins get no save action, and the layout's own save button is hidden as well.
            View v = this.findViewById(R.id.buttonSave);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The base class gets the first chance to handle every item; only unhandled items reach
        // the switch below.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.action_save:
                onClickSaveOnly(null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        DishManager.logEvent(TAG);
        AnalyticsManager.reportActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (manager == null || manager.isDestory()) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
            finish();
        } else {
            manager.resumeCustomerDisplay(this);
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.reportActivityStop(this);
    }

    /**
     * Position 0 of the rounding spinner means no rounding; any later position means rounding. The
     * null check covers calls made before loadPayment has bound the spinner.
     */
    public boolean isRounding() {
        if (mCurrencyRounding != null) {
            if (mCurrencyRounding.getSelectedItemPosition() > 0) {
                return true;
            }
        }
        return false;
    }

    public void onClickCancel(View v) {
        finish();
    }

    /**
     * Validates and saves but keeps the screen open. onClickSave below does the same and then
     * finishes.
     */
    public void onClickSaveOnly(View v) {
        StringBuilder msg = new StringBuilder();
        // checkPayment also marks each offending field with setError, so the user sees both the
        // toast and the field markers.
        msg.append(checkPayment(this));
        if (msg.length() > 0) {
            showToast(msg.toString());
        } else {
            savePayment(this);

            showToast(getString(R.string.msg_has_been_saved));

            // Runs only after a successful save.
            PrefManager.setMenuCloudVer(this);
        }
    }

    public void onClickSave(View v) {
        StringBuilder msg = new StringBuilder();
        msg.append(checkPayment(this));
        if (msg.length() > 0) {
            showToast(msg.toString());
        } else {
            savePayment(this);

            showToast(getString(R.string.msg_has_been_saved));

            PrefManager.setMenuCloudVer(this);

            finish();
        }
    }


    /**
     * Binds every widget, enables it only for admins, fills it from PrefManager and attaches the
     * switch listeners. It must run on the UI thread after setContentView; it is only called from
     * UpdateAsyncTask.onPostExecute.
     */
    private void loadPayment(final Activity activity) {
        mNumberFormat = (EditText) activity.findViewById(R.id.editTextCurrenyFormat);
        mNumberFormat.setEnabled(isAdmin());
        // Tapping the format field opens the locale picker instead of editing the text directly.
        mNumberFormat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TaskHelper.execute(activity, new DialogAsyncTask(), new Integer[]{0});
            }
        });

        mCurrencySymbol = (EditText) activity.findViewById(R.id.editTextCurrenySymbol);
        mCurrencySymbol.setEnabled(isAdmin());

        mTaxBeforeName = (EditText) activity.findViewById(R.id.editTextTaxBeforeDiscountName);
        mTaxBeforeName.setEnabled(isAdmin());

        mTaxBeforePercentage = (EditText) activity.findViewById(R.id.editTextTaxBeforeDiscountPercentage);
        mTaxBeforePercentage.setEnabled(isAdmin());

        mSwitchTaxBefore = (Switch) activity.findViewById(R.id.switchTaxBeforeDiscount);
        mSwitchTaxBefore.setEnabled(isAdmin());

        mSwitchPaidUnbookmark = (Switch) activity.findViewById(R.id.switch_paid_unbookmark);
        mSwitchPaidUnbookmark.setEnabled(isAdmin());
        // A stored value of exactly 1 means checked; any other value leaves the switch off.
        // savePayment writes back 1 or 0.
        if (PrefManager.getPaidUnbookmark(PaymentGeneral.this) == 1)
            mSwitchPaidUnbookmark.setChecked(true);
        else
            mSwitchPaidUnbookmark.setChecked(false);

        mSwitchDeliveredUnbookmark = (Switch) activity.findViewById(R.id.switch_delivered_unbookmark);
        mSwitchDeliveredUnbookmark.setEnabled(isAdmin());
        if (PrefManager.getDeliveredUnbookmark(PaymentGeneral.this) == 1)
            mSwitchDeliveredUnbookmark.setChecked(true);
        else
            mSwitchDeliveredUnbookmark.setChecked(false);

        mReceiptNo = (EditText) activity.findViewById(R.id.editTextReceiptNo);
        mReceiptNo.setEnabled(isAdmin());

        mSwitchReceiptNo = (Switch) activity.findViewById(R.id.switch_show_receipt_no);
        mSwitchReceiptNo.setEnabled(isAdmin());


        mSpinnerTaxPolicy = (Spinner) findViewById(R.id.spinnerSalesTaxPolicy);
        mSpinnerTaxPolicy.setEnabled(isAdmin());
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this,
                R.array.sales_tax_policy, this.getSpinnerLayout());
        // Specify the layout to use when the list of choices appears
        adapter2.setDropDownViewResource(getSpinnerDropDownViewResource());
        // Apply the adapter to the spinner
        mSpinnerTaxPolicy.setAdapter(adapter2);


        mTax1Name = (EditText) activity.findViewById(R.id.editTextTax1Name);
        mTax1Name.setEnabled(isAdmin());

        mTax1Percentage = (EditText) activity.findViewById(R.id.editTextTax1Percentage);
        mTax1Percentage.setEnabled(isAdmin());

        mSwitchTax1 = (Switch) activity.findViewById(R.id.switchTax1);
        mSwitchTax1.setEnabled(isAdmin());

        mSpinnerTypeTax1 = (Spinner) findViewById(R.id.spinnerTax1);
        mSpinnerTypeTax1.setEnabled(isAdmin());
        ArrayAdapter<CharSequence> adapterTax1 = ArrayAdapter.createFromResource(this,
                R.array.sales_tax_type, this.getSpinnerLayout());
        // Specify the layout to use when the list of choices appears
        adapterTax1.setDropDownViewResource(getSpinnerDropDownViewResource());
        // Apply the adapter to the spinner
        mSpinnerTypeTax1.setAdapter(adapterTax1);


        mTax2Name = (EditText) activity.findViewById(R.id.editTextTax2Name);
        mTax2Name.setEnabled(isAdmin());

        mTax2Percentage = (EditText) activity.findViewById(R.id.editTextTax2Percentage);
        mTax2Percentage.setEnabled(isAdmin());

        mSwitchTax2 = (Switch) activity.findViewById(R.id.switchTax2);
        mSwitchTax2.setEnabled(isAdmin());

        mSpinnerTypeTax2 = (Spinner) findViewById(R.id.spinnerTax2);
        mSpinnerTypeTax2.setEnabled(isAdmin());
        ArrayAdapter<CharSequence> adapterTax2 = ArrayAdapter.createFromResource(this,
                R.array.sales_tax_type, this.getSpinnerLayout());
        // Specify the layout to use when the list of choices appears
        adapterTax2.setDropDownViewResource(getSpinnerDropDownViewResource());
        // Apply the adapter to the spinner
        mSpinnerTypeTax2.setAdapter(adapterTax2);

        // Spinner position 1 maps to a stored value of 1 and every other stored value to position
        // 0. savePayment uses the same mapping in reverse.
        if (PrefManager.getVariousItemTax(activity) == 1) {
            mSpinnerTaxPolicy.setSelection(1);
        } else {
            mSpinnerTaxPolicy.setSelection(0);
        }

        mSpinnerTax2IncludeBeforeTax = (Spinner) findViewById(R.id.spinnerTax2BeforeTax);
        mSpinnerTax2IncludeBeforeTax.setEnabled(isAdmin());
        ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(this,
                R.array.sales_tax_include_before_tax, this.getSpinnerLayout());
        // Specify the layout to use when the list of choices appears
        adapter3.setDropDownViewResource(getSpinnerDropDownViewResource());
        // Apply the adapter to the spinner
        mSpinnerTax2IncludeBeforeTax.setAdapter(adapter3);

        // Position 1 stands for true, matching savePayment.
        if (PrefManager.getTax2IncludeTaxBefore(activity)) {
            mSpinnerTax2IncludeBeforeTax.setSelection(1);
        } else {
            mSpinnerTax2IncludeBeforeTax.setSelection(0);
        }

        // An empty stored name means this tax is switched off. The name itself is the on/off flag,
        // and savePayment clears it to "" when the switch is off.
        if (TextUtils.isEmpty(PrefManager.getTaxBeforeName(activity))) {
            mSwitchTaxBefore.setChecked(false);
            mTaxBeforeName.setEnabled(false);
            mTaxBeforePercentage.setEnabled(false);
            mTaxBeforeName.setText("");
            mTaxBeforePercentage.setText("");
        } else {
            mSwitchTaxBefore.setChecked(true);
            mTaxBeforeName.setText(PrefManager.getTaxBeforeName(activity));

            // The stored tax-before value may be negative, but it is shown as its absolute value.
            // Example: stored -5 is shown as 5.0. savePayment restores the sign from the stored
            // value.
            double value = PrefManager.getTaxBeforePercentage(activity);

            if (value < 0) {
                value = -value;
            }
            mTaxBeforePercentage.setText(Double.toString(value));
        }


        if (TextUtils.isEmpty(PrefManager.getTax1Name(activity))) {
            mSwitchTax1.setChecked(false);
            mTax1Name.setEnabled(false);
            mTax1Percentage.setEnabled(false);
            mTax1Name.setText("");
            mTax1Percentage.setText("");
        } else {
            mSwitchTax1.setChecked(true);
            mTax1Name.setText(PrefManager.getTax1Name(activity));
            // The sign of the stored percentage encodes the tax type. A positive value or 0.0
            // selects spinner position 0. A negative value or -0.0 selects position 1 and shows
            // the magnitude. Example: stored -7.5 gives position 1 and text "7.5".
            double value = PrefManager.getTax1Percentage(activity);
            if (Double.compare(value, 0.0) >= 0) {
                mSpinnerTypeTax1.setSelection(0);
                mTax1Percentage.setText(Double.toString(value));
            } else {
                mSpinnerTypeTax1.setSelection(1);
                mTax1Percentage.setText(Double.toString(-value));
            }
        }


        // The listener is attached after the initial setChecked above, so loading the stored state
        // does not trigger it.
        mSwitchTax1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked == false) {
                    mTax1Name.setEnabled(false);
                    mTax1Percentage.setEnabled(false);
                    mSpinnerTypeTax1.setEnabled(false);

                    mTax1Name.setError(null);
                    mTax1Percentage.setError(null);
                } else {
                    mTax1Name.setEnabled(true);
                    mTax1Percentage.setEnabled(true);
                    mSpinnerTypeTax1.setEnabled(true);

                    // Turning the tax on flags empty fields right away; checkPayment repeats the
                    // same check on save.
                    if (mTax1Name.getText().toString().isEmpty())
                        mTax1Name.setError("Must not be empty!");
                    if (mTax1Percentage.getText().toString().isEmpty())
                        mTax1Percentage.setError("Must not be empty!");
                }
            }
        });


        // Tax 2 follows the same encoding as tax 1. It also enables or disables the
        // include-before-tax spinner together with the tax.
        if (TextUtils.isEmpty(PrefManager.getTax2Name(activity))) {
            mSwitchTax2.setChecked(false);
            mTax2Name.setEnabled(false);
            mTax2Percentage.setEnabled(false);
            mSpinnerTax2IncludeBeforeTax.setEnabled(false);
            mTax2Name.setText("");
            mTax2Percentage.setText("");
        } else {
            mSwitchTax2.setChecked(true);
            mSpinnerTax2IncludeBeforeTax.setEnabled(true);
            mTax2Name.setText(PrefManager.getTax2Name(activity));
            double value = PrefManager.getTax2Percentage(activity);
            if (Double.compare(value, 0.0) >= 0) {
                mSpinnerTypeTax2.setSelection(0);
                mTax2Percentage.setText(Double.toString(value));
            } else {
                mSpinnerTypeTax2.setSelection(1);
                mTax2Percentage.setText(Double.toString(-value));
            }
        }


        mSwitchTax2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked == false) {
                    mTax2Name.setEnabled(false);
                    mTax2Percentage.setEnabled(false);
                    mSpinnerTypeTax2.setEnabled(false);

                    mTax2Name.setError(null);
                    mTax2Percentage.setError(null);

                    mSpinnerTax2IncludeBeforeTax.setEnabled(false);
                } else {
                    mTax2Name.setEnabled(true);
                    mSpinnerTax2IncludeBeforeTax.setEnabled(true);
                    mTax2Percentage.setEnabled(true);
                    mSpinnerTypeTax2.setEnabled(true);

                    if (mTax2Name.getText().toString().isEmpty())
                        mTax2Name.setError("Must not be empty!");
                    if (mTax2Percentage.getText().toString().isEmpty())
                        mTax2Percentage.setError("Must not be empty!");
                }
            }
        });


        // Same on/off pattern as the two taxes, without a type spinner.
        mSwitchTaxBefore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked == false) {
                    mTaxBeforeName.setEnabled(false);
                    mTaxBeforePercentage.setEnabled(false);

                    mTaxBeforeName.setError(null);
                    mTaxBeforePercentage.setError(null);

                } else {
                    mTaxBeforeName.setEnabled(true);
                    mTaxBeforePercentage.setEnabled(true);

                    if (mTaxBeforeName.getText().toString().isEmpty())
                        mTaxBeforeName.setError("must not be empty!");

                    if (mTaxBeforePercentage.getText().toString().isEmpty())
                        mTaxBeforePercentage.setError("must not be empty!");
                }
            }
        });


        mCurrencyRounding = (Spinner) findViewById(R.id.spinnerCurrencyRounding);
        mCurrencyRounding.setEnabled(isAdmin());
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.currencyRounding, this.getSpinnerLayout());
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(getSpinnerDropDownViewResource());
        // Apply the adapter to the spinner
        mCurrencyRounding.setAdapter(adapter);
        // The stored rounding value is used directly as the spinner position, and savePayment
        // stores the position back.
        mCurrencyRounding.setSelection(PrefManager.getCurrencyRounding(this));

        // With no stored format, updateDisplay shows the stored locale and sets the field tag.
        // Otherwise the raw stored text, such as "en;US", is shown without a tag, so checkPayment
        // parses the text instead.
        if (TextUtils.isEmpty(PrefManager.getNumberFormat(activity))) {
            updateDisplay(PrefManager.getNumberFormatLocale(activity));
        } else {
            mNumberFormat.setText(PrefManager.getNumberFormat(activity));
            mCurrencySymbol.setText(PrefManager.getCurrencySymbol(activity, "$"));
        }

        // A stored receipt number above 0 means the receipt sequence already exists. The switch is
        // locked on, the hint shows the current number, and the field keeps its admin-based
        // enabled state.
        long receiptNo = PrefManager.getReceiptNo(activity);
        if (receiptNo > 0) {
            mSwitchReceiptNo.setChecked(true);
            mSwitchReceiptNo.setEnabled(false);
            mReceiptNo.setHint(DishManager.formatOrderNo(receiptNo));

        } else {
            // With no receipt sequence, the hint shows the current order number and the field
            // stays disabled until the switch is turned on. The toggle listener is attached only
            // when the switch is enabled, which means for admins only.
            mReceiptNo.setHint(DishManager.formatOrderNo(PrefManager.getOrderNo(activity)));
            mReceiptNo.setEnabled(false);
            if (mSwitchReceiptNo.isEnabled()) {
                mSwitchReceiptNo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            mReceiptNo.setEnabled(true);
                        } else {
                            mReceiptNo.setEnabled(false);
                        }
                    }
                });
            }
        }
    }

    /**
     * Chooses the dark-mode drop-down layout when dark mode is on; all spinners in loadPayment use
     * it.
     */
    int getSpinnerDropDownViewResource() {
        if (PrefManager.getEnableDarkMode(getApplicationContext())) {
            return R.layout.spinner_dropdown_layout_darkmode;
        } else {
            return R.layout.spinner_dropdown_layout;
        }
    }

    /**
     * Same choice for the closed-spinner layout.
     */
    int getSpinnerLayout() {
        if (PrefManager.getEnableDarkMode(getApplicationContext())) {
            return R.layout.spinner_layout_darkmode;
        } else {
            return R.layout.spinner_layout;
        }
    }


    /**
     * Returns all error messages joined together; an empty result means the input is valid. Side
     * effects: it calls setError on bad fields and assigns percentageBefore, percentage1 and
     * percentage2 for savePayment.
     */
    private StringBuilder checkPayment(final Activity activity) {
        StringBuilder err = new StringBuilder();

        if (TextUtils.isEmpty(mNumberFormat.getText().toString())) {
            mNumberFormat.setError(activity.getString(R.string.err_invalid_currency_formatter));
            err.append(activity.getString(R.string.err_currency_format));
        } else {
            Locale locale = null;
            try {
                // A Locale tag set by updateDisplay takes precedence. In that case the field text
                // also contains the display name and could not be split reliably.
                if (mNumberFormat.getTag() != null && mNumberFormat.getTag() instanceof Locale) {
                    locale = (Locale) mNumberFormat.getTag();
                } else {
                    // Splits stored text of the form language;country;variant. Example: "en;US"
                    // gives new Locale("en", "US"). Four or more parts leave locale null, which is
                    // reported as an error below.
                    String[] desList = mNumberFormat.getText().toString().split(";");
                    switch (desList.length) {
                        case 1:
                            locale = new Locale(desList[0]);
                            break;
                        case 2:
                            locale = new Locale(desList[0], desList[1]);
                            break;
                        case 3:
                            locale = new Locale(desList[0], desList[1], desList[2]);
                            break;
                    }
                }

                if (locale != null) {
                    // The returned format is not kept. Only an exception thrown here counts as
                    // failure, and it is caught below.
                    NumberFormat.getInstance(locale);
                } else {
                    mNumberFormat.setError(activity.getString(R.string.err_invalid_currency_formatter));
                    err.append(activity.getString(R.string.err_currency_format));
                }
            } catch (Exception e) {
                mNumberFormat.setError(activity.getString(R.string.err_invalid_currency_formatter));
                err.append(activity.getString(R.string.err_currency_format));
            }
        }


        // The receipt number is checked only while the switch is on and the field is editable.
        if (mSwitchReceiptNo.isChecked() && mReceiptNo.isEnabled()) {
            if (!TextUtils.isEmpty(mReceiptNo.getText().toString())) {
                // New numbers are compared against the stored receipt number, or the order number
                // when no receipt sequence exists yet. Example: with current 120, entering 100 is
                // rejected, while 120, 150 or -1 are accepted.
                long currentNo = PrefManager.getReceiptNo(activity);
                if (currentNo <= 0) currentNo = PrefManager.getOrderNo(activity);

                try {
                    long receiptNo = Long.parseLong(mReceiptNo.getText().toString());
                    if (receiptNo < currentNo && receiptNo != -1) {

                        mReceiptNo.setError("must be greater then " + DishManager.formatOrderNo(currentNo));
                        err.append("Receipt No must be number and greater then existing No!\n");
                    }
                } catch (Exception e) {
                    mReceiptNo.setError("only number");
                    err.append("Receipt No must be number and greater then existing No!\n");
                }
            }
        }

        // All three are parsed whether or not their switches are on, so the range checks below
        // apply even to disabled taxes.
        percentageBefore = parseDouble(mTaxBeforePercentage);
        percentage1 = parseDouble(mTax1Percentage);
        percentage2 = parseDouble(mTax2Percentage);


        if (mSwitchTax1.isChecked() == true) {
            if (mTax1Name.getText().toString().isEmpty()) {
                mTax1Name.setError("must not be empty!");
                err.append("Tax name must not be empty!\n");
            }
            if (mTax1Percentage.getText().toString().isEmpty()) {
                mTax1Percentage.setError("must not be empty!");
                err.append("Tax percentage must not be empty!\n");
            }
        }

        if (mSwitchTax2.isChecked() == true) {
            if (mTax2Name.getText().toString().isEmpty()) {
                mTax2Name.setError("must not be empty!");
                err.append("Tax name must not be empty!\n");
            }
            if (mTax2Percentage.getText().toString().isEmpty()) {
                mTax2Percentage.setError("must not be empty!");
                err.append("Tax percentage must not be empty!\n");
            }
        }


        if (mSwitchTaxBefore.isChecked() == true) {
            if (mTaxBeforeName.getText().toString().isEmpty()) {
                mTaxBeforeName.setError("must not be empty!");
                err.append("Tax before discount name must not be empty!\n");
            }
            if (mTaxBeforePercentage.getText().toString().isEmpty()) {
                mTaxBeforePercentage.setError("must not be empty!");
                err.append("Tax before discount percentage must not be empty!\n");
            }
        }


        // The tax-before percentage must lie in 0..99, while tax 1 and tax 2 accept -99..99.
        // Example: 100 for tax 1 appends err_tax1_2.
        if (percentageBefore < 0) {
            mTaxBeforePercentage.setError(activity.getString(R.string.err_invalid_percentage));
            err.append(activity.getString(R.string.err_tax_before_discount));
        } else if (percentageBefore > 99) {
            mTaxBeforePercentage.setError(activity.getString(R.string.err_invalid_percentage));
            err.append(activity.getString(R.string.err_tax_before_discount_2));
        }

        if (percentage1 < -99) {
            mTax1Percentage.setError(activity.getString(R.string.err_invalid_percentage));
            err.append(activity.getString(R.string.err_tax1));
        } else if (percentage1 > 99) {
            mTax1Percentage.setError(activity.getString(R.string.err_invalid_percentage));
            err.append(activity.getString(R.string.err_tax1_2));
        }

        if (percentage2 < -99) {
            mTax2Percentage.setError(activity.getString(R.string.err_invalid_percentage));
            // Tax 2 reuses the tax 1 message strings.
            err.append(activity.getString(R.string.err_tax1));
        } else if (percentage2 > 99) {
            mTax2Percentage.setError(activity.getString(R.string.err_invalid_percentage));
            err.append(activity.getString(R.string.err_tax1_2));
        }

        return err;
    }

    /**
     * Writes every widget back to PrefManager. Callers run it only after checkPayment returned no
     * errors, and it reads the percentage fields that check filled.
     */
    private void savePayment(final Activity activity) {
        if (mSwitchPaidUnbookmark.isChecked())
            PrefManager.setPaidUnbookmark(PaymentGeneral.this, 1);
        else
            PrefManager.setPaidUnbookmark(PaymentGeneral.this, 0);

        if (mSwitchDeliveredUnbookmark.isChecked())
            PrefManager.setDeliveredUnbookmark(PaymentGeneral.this, 1);
        else
            PrefManager.setDeliveredUnbookmark(PaymentGeneral.this, 0);


        // A Locale tag is stored as getLocaleText's language;country;variant text. Otherwise the
        // field text is stored as it stands.
        if (mNumberFormat.getTag() != null && mNumberFormat.getTag() instanceof Locale) {
            PrefManager.setNumberFormat(activity, getLocaleText((Locale) mNumberFormat.getTag()));
        } else {
            PrefManager.setNumberFormat(activity, mNumberFormat.getText().toString());
        }
        PrefManager.setCurrencySymbol(activity, mCurrencySymbol.getText().toString());


        if (mSpinnerTaxPolicy.getSelectedItemPosition() == 1) {
            PrefManager.setVariousItemTax(activity, 1);
        } else {
            PrefManager.setVariousItemTax(activity, 0);
        }

        if (mSpinnerTax2IncludeBeforeTax.getSelectedItemPosition() == 1) {
            PrefManager.setTax2IncludeTaxBefore(activity, true);
        } else {
            PrefManager.setTax2IncludeTaxBefore(activity, false);
        }

        // Mirrors the receipt condition in checkPayment, so a number is applied only when that
        // check passed.
        if (mSwitchReceiptNo.isChecked() && mReceiptNo.isEnabled()) {
            if (!TextUtils.isEmpty(mReceiptNo.getText().toString())) {
                long receiptNo = Long.parseLong(mReceiptNo.getText().toString());
                try {
                    manager.updateReceiptNo(receiptNo);
                } catch (Exception e) {
                }
            } else {
                // An empty field with no receipt sequence starts receipts from the current order
                // number. A stored value of 0 is not below 0, so nothing happens in that case.
                if (PrefManager.getReceiptNo(activity) < 0) {
                    manager.updateReceiptNo(PrefManager.getOrderNo(activity));
                }
            }
        }

        if (mSwitchTaxBefore.isChecked() == true) {
            PrefManager.setTaxBeforeName(activity, mTaxBeforeName.getText().toString());
            // The sign comes from the previously stored value, not from any widget. Example: with
            // -5 stored and 8 entered, -8 is saved.
            if (PrefManager.getTaxBeforePercentage(activity) < 0) {
                PrefManager.setTaxBeforePercentage(activity, -percentageBefore);
            } else {
                PrefManager.setTaxBeforePercentage(activity, percentageBefore);
            }
        } else {
            // Clearing the name to "" is what loadPayment later reads as switched off.
            PrefManager.setTaxBeforeName(activity, "");
            PrefManager.setTaxBeforePercentage(activity, 0.0);
        }


        if (mSwitchTax1.isChecked() == true) {
            PrefManager.setTax1Name(activity, mTax1Name.getText().toString());
            // Spinner position 1 is saved as a negative percentage. Example: 7.5 with position 1
            // becomes -7.5, which loadPayment decodes back to position 1 and "7.5".
            if (mSpinnerTypeTax1.getSelectedItemPosition() == 1) {
                PrefManager.setTax1Percentage(activity, -percentage1);
            } else {
                PrefManager.setTax1Percentage(activity, percentage1);
            }
        } else {
            PrefManager.setTax1Name(activity, "");
            PrefManager.setTax1Percentage(activity, 0.0);
        }

        if (mSwitchTax2.isChecked() == true) {
            PrefManager.setTax2Name(activity, mTax2Name.getText().toString());
            if (mSpinnerTypeTax2.getSelectedItemPosition() == 1) {
                PrefManager.setTax2Percentage(activity, -percentage2);
            } else {
                PrefManager.setTax2Percentage(activity, percentage2);
            }
        } else {
            PrefManager.setTax2Name(activity, "");
            PrefManager.setTax2Percentage(activity, 0.0);
        }

        PrefManager.setCurrencyRounding(this, mCurrencyRounding.getSelectedItemPosition());
    }


    @Override
    public void onBackPressed() {
        // Back goes through onClickSave when this device may edit. If validation fails, only the
        // toast is shown and the activity stays open. A read-only screen simply closes.
        if (isAdmin())
            onClickSave(null);
        else
            super.onBackPressed();
    }

    @Override
    public void showToast(String msg) {
        Toast.makeText(PaymentGeneral.this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean isAdmin() {
        return admin;
    }


    /**
     * Finds the locale's currency symbol, falling back to the currency code when the symbol is
     * empty. It returns false only when the symbol equals the fixed string compared below.
     * Exceptions, including from the DecimalFormat cast, are not caught here and reach
     * getLocaleText's catch.
     */
    private boolean validLocale(Locale mLocale) {
        NumberFormat format = NumberFormat.getCurrencyInstance(mLocale);
        DecimalFormat df = (DecimalFormat) format;

        Currency value = df.getDecimalFormatSymbols().getCurrency();
        String symbol = "";
        if (TextUtils.isEmpty(df.getDecimalFormatSymbols().getCurrencySymbol())) {
            symbol = value.getCurrencyCode();

        } else {
            symbol = df.getDecimalFormatSymbols().getCurrencySymbol();
        }

        if (symbol == null || symbol.compareTo("\u00a4") != 0) {
            return true;
        }
        return false;
    }

    /**
     * Builds the semicolon-joined text that checkPayment splits back into a Locale. The variant is
     * added only when a country exists. Examples: Locale("fr", "CA") gives "fr;CA" and
     * Locale("de") gives "de". It returns null when validLocale rejects the locale or anything
     * throws; throws are logged.
     */
    String getLocaleText(Locale mLocale) {
        try {
            if (validLocale(mLocale)) {
                String text = "";
                text = mLocale.getLanguage();
                if (!TextUtils.isEmpty(mLocale.getCountry())) {
                    text += ";" + mLocale.getCountry();
                    if (!TextUtils.isEmpty(mLocale.getVariant())) {
                        text += ";" + mLocale.getVariant();
                    }
                }
                return text;
            }
        } catch (Exception e) {
            Log.e(TAG, "getLocaleText unexpected " + e.getClass().toString() + ":" + e.getMessage());
        }

        return null;
    }

    /**
     * Shows the display name followed by the code text, for example the name plus ";fr;CA", and
     * stores the Locale in the tag that checkPayment and savePayment prefer. Any failure is shown
     * as a toast.
     */
    private void updateDisplay(Locale mLocale) {
        try {

            mNumberFormat.setText(mLocale.getDisplayName() + ";" + getLocaleText(mLocale));
            mNumberFormat.setTag(mLocale);

            NumberFormat format = NumberFormat.getCurrencyInstance(mLocale);
            DecimalFormat df = (DecimalFormat) format;
            Currency value = df.getDecimalFormatSymbols().getCurrency();
            String symbol = "";
            // Same symbol derivation as validLocale: the currency code is used when the locale has
            // no symbol.
            if (TextUtils.isEmpty(df.getDecimalFormatSymbols().getCurrencySymbol())) {
                symbol = value.getCurrencyCode();

            } else {
                symbol = df.getDecimalFormatSymbols().getCurrencySymbol();

            }
            // The symbol derived from the locale is passed as PrefManager's second argument.
            mCurrencySymbol.setText(PrefManager.getCurrencySymbol(this, symbol));
        } catch (Exception e) {
            showToast(getString(R.string.msg_error_currency_and_language_not_support) + " " + e.getMessage());
        }
    }

    /**
     * Builds and shows the searchable locale picker and returns the dialog that is already
     * showing. The search field and clear button reference each other through their tags.
     */
    private Dialog showLocaleDialog(ArrayList<LocaleWithText> items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.title_select_currency_locale);

        View layoutView = getLayoutInflater().inflate(R.layout.dialog_select_locale, null);
        builder.setView(layoutView);

        ListView mListView = (ListView) layoutView.findViewById(R.id.listViewLocale);

        EditText editTextSearch = (EditText) layoutView.findViewById(R.id.editTextSearch);
        final ImageView imageViewClear = (ImageView) layoutView.findViewById(R.id.imageViewClear);
        editTextSearch.setTag(imageViewClear);
        imageViewClear.setVisibility(View.GONE);
        imageViewClear.setTag(editTextSearch);
        imageViewClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, which resets the adapter to the full
                // list and hides this button.
                if (v.getTag() != null && v.getTag() instanceof EditText) {
                    ((EditText) v.getTag()).setText("");
                }
            }
        });


        final LocaleAdapter adapter = new LocaleAdapter(items);

        mListView.setAdapter(adapter);

        // The dialog is not cancelable, so it closes only through the cancel button or a row
        // selection.
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });


        editTextSearch.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                String value = s.toString();
                // search() narrows the adapter's list; the invalidate call then forces the list to
                // redraw its rows.
                adapter.search(value);
                adapter.notifyDataSetInvalidated();
                if (TextUtils.isEmpty(value)) {
                    imageViewClear.setVisibility(View.GONE);
                } else {
                    imageViewClear.setVisibility(View.VISIBLE);
                }

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });


        final Dialog dialog = builder.create();

        dialog.show();


        // The listener is attached after show(). It reads the LocaleWithText that
        // LocaleAdapter.getView stored as the row's tag.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (view != null) {
                    if (view.getTag() != null && view.getTag() instanceof LocaleWithText) {
                        updateDisplay(((LocaleWithText) view.getTag()).locale);

                        // Closes the picker once updateDisplay has filled the format and symbol
                        // fields.
                        dialog.cancel();
                    }
                }
            }
        });
        return dialog;
    }


    /**
     * Shows a progress dialog, prepares cacheLocales off the UI thread, then opens the picker.
     */
    class DialogAsyncTask extends AsyncTask<Integer, Integer, String> {

        Dialog dialog;

        public DialogAsyncTask() {
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is not cancelable and is dismissed in onPostExecute.
            dialog = ProgressDialog.show(PaymentGeneral.this, null, getString(R.string.msg_loading), false, false);
            dialog.show();
            super.onPreExecute();
        }


        @Override
        protected String doInBackground(Integer... arg) {
            // The list is built only on first use. Each available locale is kept only when
            // getLocaleText produces non-empty text, so every entry can be saved in the
            // language;country;variant form.
            if (cacheLocales == null) {
                cacheLocales = new ArrayList<>();
                Locale str[] = NumberFormat.getAvailableLocales();
                for (int i = 0; i < str.length; i++) {
                    if (!TextUtils.isEmpty(getLocaleText(str[i]))) {
                        LocaleWithText item = new LocaleWithText(str[i]);
                        cacheLocales.add(item);
                    }
                }
            }


            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... arg) {


            super.onProgressUpdate(arg);
        }

        @Override
        protected void onPostExecute(String result) {

            dialog.dismiss();

            showLocaleDialog(cacheLocales);
            super.onPostExecute(result);
        }
    }


    /**
     * A picker row. The display name and its lower-case search key are computed once, when the row
     * is created.
     */
    class LocaleWithText {
        Locale locale;
        String name;
        String search;

        LocaleWithText(Locale item) {
            locale = item;
            name = item.getDisplayName();
            search = name.toLowerCase();
        }

        /**
         * Formats 12345.67 with the locale's currency format, giving the sample shown under each
         * name.
         */
        String getSample() {
            NumberFormat format = NumberFormat.getCurrencyInstance(locale);
            DecimalFormat df = (DecimalFormat) format;
            String text = df.format(new Double(12345.67));
            return text;
        }
    }


    /**
     * Backs the picker list. A null search list means unfiltered, and the full locales list is
     * shown.
     */
    class LocaleAdapter extends BaseAdapter {

        ArrayList<LocaleWithText> locales;
        ArrayList<LocaleWithText> search;

        public LocaleAdapter(ArrayList<LocaleWithText> items) {
            locales = items;
            search = null;
        }

        void search(String text) {
            if (TextUtils.isEmpty(text)) {
                search = null;
            } else {
                ArrayList<LocaleWithText> filtered = new ArrayList<LocaleWithText>();
                // Filtering always starts from the full list, so each keystroke filters the
                // complete set of locales.
                ArrayList<LocaleWithText> source = locales;
                if (source == null) source = locales;

                text = text.toLowerCase();
                for (LocaleWithText item : source) {
                    if (item.search.contains(text)) {
                        filtered.add(item);
                    }
                }
                // When nothing matches, the full list is shown, so the picker never becomes
                // empty.
                if (filtered.size() > 0) {
                    search = filtered;
                } else {
                    search = source;
                }
                this.notifyDataSetChanged();
            }
        }


        @Override
        public int getCount() {
            if (search == null) {
                return locales.size();
            } else {
                return search.size();
            }
        }

        @Override
        public Object getItem(int index) {
            if (search == null) {
                return locales.get(index);
            } else {
                return search.get(index);
            }
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        /**
         * Recycles row views and stores the item in the row tag for the click listener in
         * showLocaleDialog.
         */
        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_locale, null);
            }
            LocaleWithText item = (LocaleWithText) getItem(index);
            if (item != null) {
                TextView name = (TextView) convertView.findViewById(R.id.TextViewName);
                TextView example = (TextView) convertView.findViewById(R.id.TextViewExample);
                name.setText(item.name);
                example.setText("e.g. " + item.getSample());
            }
            convertView.setTag(item);
            return convertView;
        }

    }

    /**
     * Returns this activity for the TaskHelper call in onCreate.
     */
    Activity getActivity() {
        return this;
    }

    /**
     * Runs no background work. It exists so loadPayment runs in onPostExecute behind a progress
     * dialog.
     */
    class UpdateAsyncTask extends AsyncTask<Integer, Integer, String> {

        int selection = 0;

        Dialog dialog;

        public UpdateAsyncTask() {
        }

        @Override
        protected void onPreExecute() {

            dialog = ProgressDialog.show(PaymentGeneral.this, null, PaymentGeneral.this.getString(R.string.msg_loading), false, false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... arg) {

            super.onProgressUpdate(arg);
        }

        @Override
        protected void onPostExecute(String result) {
            // The widgets are bound and filled before the progress dialog is dismissed.
            loadPayment(PaymentGeneral.this);

            dialog.dismiss();
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(Integer... arg0) {

            return null;
        }
    }
}

/*
 * Binds one PaymentSetting to the form view of one tab, so a payment type can be viewed and
 * edited. The constructor keeps the setting, view and tab, then calls load, which fills every
 * widget from the setting and enables editing only when isAdmin() is true. check validates the
 * form and also computes discountPer, itemDiscountPer and template from the property spinner; save
 * then copies the widgets and those three fields back into the same PaymentSetting. Because of
 * this shared state, check has to run before save; otherwise save writes zero discounts and an
 * empty template. setTabText keeps the tab label in step with the name field and the deleted flag.
 */
package com.peldetia.android.cafe.v1.setup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.ActivityHelper;
import com.peldetia.android.cafe.setup.SetupChildAbstract;
import com.peldetia.android.cafe.v1.adapter.checkout.PaymentIconAdapter;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.List;

public class PaymentTypeInfo extends SetupChildAbstract implements View.OnClickListener {
    static String TAG = "PaymentManager";
    TabHost.TabSpec tab;
    /**
     * When true, load hides the remove button whatever the admin state.
     */
    boolean readOnly;
    PaymentType paymentTypeActivity;
    View tabView;
    private Switch mAdmin;
    private Spinner mKeepChange;
    private Spinner mIndirectPayment;
    private Spinner mCurrencyRounding;
    private Spinner mPrintPineapple;
    private Spinner mPrintTotalDiscount;
    private Spinner mGetPaymentNote;
    private EditText mTenderAmount;
    private EditText mSubName;
    private Spinner mTax1;
    private Spinner mTax2;
    private Spinner mBeforeDiscount;
    private Spinner mDiscount;
    private View vTax1;
    private View vTax2;
    private View vTaxBeforeDiscount;
    private View vPyamentMore;
    private ImageView imgPaymentType;
    private Button btnSelectIcon;

    /**
     * Filled by check() from the property spinner and the discount field, and read by save(); they
     * start at zero.
     */
    double discountPer = 0, itemDiscountPer = 0;
    /**
     * Label of the selected property entry, taken in check() and stored by save() as the setting's
     * template.
     */
    String template = "";
    private EditText mPrintNote, mPaymentTerminal, mName, mDiscountValue;
    /**
     * The setting being edited; load reads it and save writes back into this same object.
     */
    private PaymentSetting mValue;
    /**
     * Root of this tab's form; every widget is looked up under it.
     */
    private View mCur;
    private EditText mPaymentDenomination;
    FrameLayout mParent;
    private Spinner mSalesType;
    private Spinner mCashDrawer;
    private Spinner mProperty;

    /**
     * Every field is assigned before load() runs, because load uses all of them. The tab matters
     * here: with no custom tab view yet, setTabText writes through tab.setIndicator. Tagging cur
     * with this lets code holding only the view reach its controller.
     */
    public PaymentTypeInfo(PaymentType activity, TabHost.TabSpec tab, FrameLayout parent, View cur, PaymentSetting valeu, boolean readOnly) {
        super(activity);
        mCur = cur;
        mValue = valeu;
        mParent = parent;
        cur.setTag(this);
        this.readOnly = readOnly;
        this.paymentTypeActivity = activity;
        this.tab = tab;
        load();
    }

    /**
     * Once a custom tab view is attached, the label is applied again from the current name so it
     * moves onto that view.
     */
    public void setTabView(View v) {
        tabView = v;
        setTabText(mName.getText().toString());
    }

    /**
     * An empty name shows as "New". With a custom view, a deleted entry gets a grey background;
     * with the plain indicator, it gets a "[X] " prefix instead, so a deleted entry with no name
     * reads "[X] New".
     */
    public void setTabText(String text) {

        if (TextUtils.isEmpty(text)) {
            text = "New";
        }

        if (tabView != null) {
            TextView tv = (TextView) tabView.findViewById(android.R.id.title);
            tv.setText(text);
            if (mValue.isDeleted()) {
                tv.setBackgroundResource(R.color.light_grey_v2);
            } else {
                tv.setBackgroundResource(R.color.transparent);
            }

        } else {
            if (mValue.isDeleted()) {
                text = "[X] " + text;
            }
            tab.setIndicator(text);
        }
    }


    /**
     * Toggles the setting's deleted flag rather than dropping the setting, hides or shows the main
     * form to match, and swaps the button text. isDeleted() lets callers skip or include the
     * entry.
     */
    private void onClickRemove() {
        Button btn = (Button) mCur.findViewById(R.id.buttonRemove);
        View layoutMain = mCur.findViewById(R.id.layout_main);
        if (mValue.isDeleted()) {
            //un-remove
            mValue.setDeleted(false);
            layoutMain.setVisibility(View.VISIBLE);
            btn.setText(R.string.button_delete);
        } else {
            //remove
            mValue.setDeleted(true);
            btn.setText(R.string.action_delete);
            layoutMain.setVisibility(View.GONE);
        }

        setTabText(mName.getText().toString());
    }


    /**
     * Any nonzero stored value turns the switch on.
     */
    private void setSwitch(Switch s, int value) {
        if (value == 0) {
            s.setChecked(false);
        } else {
            s.setChecked(true);
        }
    }

    /**
     * Two-item spinners store their position as is: 0 gives 0, 1 gives 1. Longer spinners swap the
     * last two positions: position 1 gives 3, position 2 gives 2, and 0 or anything else gives 0.
     * For example, a tax spinner left on its second entry saves status 3.
     */
    private int getValue(Spinner s) {
        if (s.getAdapter().getCount() == 2) {
            int position = s.getSelectedItemPosition();
            if (position == 0) {
                return 0;
            } else if (position == 1) {
                return 1;
            }
        } else {
            int position = s.getSelectedItemPosition();
            switch (position) {
                case 1:
                    return 3;
                case 2:
                    return 2;
                case 0:
                default:
                    return 0;
            }
        }
        return 0;
    }

    /**
     * Any property other than the first (a full item or order discount) hides the extra payment
     * section, and the first shows it again.
     */
    private void checkDiscountFull() {
        int a = mProperty.getSelectedItemPosition();
        if (a > 0) {
            vPyamentMore.setVisibility(View.GONE);
        } else {
            vPyamentMore.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void cancel() {

    }

    @Override
    public void expand(boolean expand) {

    }

    public void loadBackground() {

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Fills the spinner from a string-array resource, using the dark or light layouts from the
     * preference. A stored position past the end of the list falls back to 0; for example, 5 on a
     * three-entry list selects 0.
     */
    void setSpinner(Spinner s, int id, int position) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, id,
                PrefManager.getEnableDarkMode(activity)? R.layout.spinner_layout_darkmode : R.layout.spinner_layout);

        adapter.setDropDownViewResource(PrefManager.getEnableDarkMode(activity)? R.layout.spinner_dropdown_layout_darkmode : R.layout.spinner_dropdown_layout);
        s.setAdapter(adapter);
        if (position >= adapter.getCount()) {
            s.setSelection(0);
        } else {
            s.setSelection(position);
        }
    }

    /**
     * Same layout choice as the resource overload, but with a runtime list. It sets no selection,
     * so the caller picks it afterwards.
     */
    void setSpinner(Spinner s, List<String> id) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                PrefManager.getEnableDarkMode(activity)? R.layout.spinner_layout_darkmode : R.layout.spinner_layout, id);

        adapter.setDropDownViewResource(PrefManager.getEnableDarkMode(activity)? R.layout.spinner_dropdown_layout_darkmode : R.layout.spinner_dropdown_layout);
        s.setAdapter(adapter);

    }

    /**
     * Looks up the display name of a currency rounding mode by index in the currencyRounding
     * array. If the array is missing or the index fails the length test, it returns the "no
     * rounding" label.
     */
    String getRoundingName(int id) {
        String[] lst = activity.getResources().getStringArray(R.array.currencyRounding);
        if (lst != null) {
            if (lst.length >= id) {
                return lst[id];
            }
        }
        return activity.getString(R.string.button_rounding_no);

    }

    /**
     * All widget binding sits in one try block. If any step throws, the error is logged through
     * DishManager.eventError and every widget after that point stays unbound.
     */
    @Override
    public void load() {
        try {
            DishManager m = DishManager.getInstance();

            vPyamentMore = mCur.findViewById(R.id.layoutPaymentMore);
            vTaxBeforeDiscount = mCur.findViewById(R.id.layoutBeforeDiscount);
            vTax1 = mCur.findViewById(R.id.layoutTax1);
            vTax2 = mCur.findViewById(R.id.layoutTax2);

            imgPaymentType = (ImageView)mCur.findViewById(R.id.iv_payment_image);
            // The stored image value is an index that ActivityHelper turns into a drawable id.
            imgPaymentType.setImageResource(
                    ActivityHelper.getPaymentImageResourceId(activity,
                            mValue.getPaymentImage()));
            btnSelectIcon = (Button)mCur.findViewById(R.id.btnSelectIcon);
            // Opens a non-cancelable three-column picker of payment icons; only the Cancel button
            // or picking an icon closes it.
            btnSelectIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // create dialog
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Select Icon");
                    builder.setCancelable(false);
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    LayoutInflater inflater = LayoutInflater.from(activity);
                    View dialogView = inflater.inflate(R.layout.custom_payment_holder_type, null, false);
                    builder.setView(dialogView);
                    GridView gridView = (GridView) dialogView.findViewById(R.id.payment_holder_gridview);
                    gridView.setNumColumns(3);
                    gridView.setAdapter(new PaymentIconAdapter(activity));

                    final AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                    /**
                     * Clicking an icon stores its index in the payment setting and shows it.
                     */
                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            // The clicked position is stored as the setting's image index and also
                            // used to look up the drawable in payment_options. The typed array is
                            // recycled once the id is read.
                            final TypedArray paymentImages = activity.getResources()
                                    .obtainTypedArray(R.array.payment_options);
                            mValue.setPaymentImage(position);
                            imgPaymentType.setImageResource(paymentImages.getResourceId(position, 0));
                            paymentImages.recycle();
                            alertDialog.dismiss();
                        }
                    });
                }
            });
            // Each editable control follows the same rule: it is enabled only for admins.
            btnSelectIcon.setEnabled(isAdmin());

            mName = (EditText) mCur.findViewById(R.id.editTextName);
            mName.setEnabled(isAdmin());
            mName.setText(mValue.getName(false));


            // The tab label is set from the stored name before the watcher is attached. After
            // that, each keystroke relabels the tab through onTextChanged.
            setTabText(mValue.getName(false));

            mName.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    setTabText(s.toString());

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {


                }

                @Override
                public void afterTextChanged(Editable s) {


                }
            });
            Button btnRemove = (Button) mCur.findViewById(R.id.buttonRemove);
            btnRemove.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    onClickRemove();
                }
            });
            btnRemove.setEnabled(isAdmin());

            // The remove button disappears in read-only mode and for non-admins; for admins in
            // edit mode it stays visible.
            if (readOnly) {
                btnRemove.setVisibility(View.GONE);
            } else if (!isAdmin()) {
                btnRemove.setVisibility(View.GONE);
            }

            mAdmin = (Switch) mCur.findViewById(R.id.switchAdmin);
            mAdmin.setEnabled(isAdmin());
            // The switch only shows the stored permission. save() always writes permission 1 and
            // does not read this switch.
            setSwitch(mAdmin, mValue.getPermission());

            mCurrencyRounding = (Spinner) mCur.findViewById(R.id.spinnerCurrencyRounding);

            // With rounding off for the activity, the list holds a single "disabled" entry and is
            // locked. Otherwise it holds "no rounding" plus the name of the rounding mode set in
            // preferences, and a stored status of 0 selects the first entry, while any other value
            // selects the second.
            List<String> roundingLst = new ArrayList<String>();
            if (!this.paymentTypeActivity.isRounding()) {
                roundingLst.add(activity.getString(R.string.button_rounding_disable));
            } else {
                roundingLst.add(activity.getString(R.string.button_rounding_no));
                roundingLst.add(getRoundingName(PrefManager.getCurrencyRounding(activity)));
            }
            setSpinner(mCurrencyRounding, roundingLst);
            if (!this.paymentTypeActivity.isRounding()) {
                mCurrencyRounding.setSelection(0);
                mCurrencyRounding.setEnabled(false);
            } else {
                mCurrencyRounding.setEnabled(isAdmin());
                if (mValue.getCurrencyRoundingStatus() == 0) {
                    mCurrencyRounding.setSelection(0);
                } else {
                    mCurrencyRounding.setSelection(1);
                }
            }
            mCashDrawer = (Spinner) mCur.findViewById(R.id.spinnerOpenDrawer);
            mCashDrawer.setEnabled(isAdmin());
            // Binary spinners map a stored 0 to position 0 and any other value to position 1.
            // save() reads them back through getValue's two-item path, so a stored 5 is shown as
            // position 1 and saved as 1.
            setSpinner(mCashDrawer, R.array.payment_cash_drawer, 0);
            if (mValue.getDrawer() == 0) {
                mCashDrawer.setSelection(0);
            } else {
                mCashDrawer.setSelection(1);
            }
            mKeepChange = (Spinner) mCur.findViewById(R.id.spinnerChangeManagement);
            mKeepChange.setEnabled(isAdmin());
            setSpinner(mKeepChange, R.array.payment_change, 0);
            if (mValue.getKeepChange() == 0) {
                mKeepChange.setSelection(0);
            } else {
                mKeepChange.setSelection(1);
            }

            mIndirectPayment = (Spinner) mCur.findViewById(R.id.spinnerInDirectPayment);
            mIndirectPayment.setEnabled(isAdmin());
            setSpinner(mIndirectPayment, R.array.payment_type_payment, 0);
            if (mValue.getIndirectPayment() == 0) {
                mIndirectPayment.setSelection(0);
            } else {
                mIndirectPayment.setSelection(1);
            }


            // The property is derived, not stored. Position 2 means an order discount of at least
            // 100 with a fixed discount status, position 1 means an item discount of at least 100,
            // and anything else gives position 0. The order of the two tests means the
            // order-discount case wins when both apply.
            mProperty = (Spinner) mCur.findViewById(R.id.spinnerPayamentProperty);
            mProperty.setEnabled(isAdmin());
            setSpinner(mProperty, R.array.payment_type_property, 0);

            if (mValue.getDiscountPer() >= 100 && mValue.getDiscountStatus() == PaymentSetting.ENABLE_FIXED) {
                mProperty.setSelection(2);
            } else if (mValue.getItemDiscountPer() >= 100) {
                mProperty.setSelection(1);
            } else {
                mProperty.setSelection(0);
            }
            // The tag keeps the last known position, so the listener acts only on a real change
            // and not on a repeat of the current one.
            mProperty.setTag(new Integer(mProperty.getSelectedItemPosition()));
            mProperty.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1,
                                           int arg2, long arg3) {
                    // Section visibility is refreshed on every callback, while the discount reset
                    // below runs only when the position differs from the tag.
                    checkDiscountFull();
                    if (mProperty.getTag() instanceof Integer) {
                        if (((Integer) mProperty.getTag()).intValue() != arg2) {
                            expand(true);
                            mProperty.setTag(new Integer(arg2));
                            // Going back to the plain property puts the discount spinner on
                            // position 2, which makes the percentage field editable again through
                            // the discount listener.
                            if (arg2 == 0) {
                                if (mDiscount != null) {
                                    mDiscount.setSelection(2);
                                }
                            }
                        }
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }

            });

            mBeforeDiscount = (Spinner) mCur.findViewById(R.id.spinnerTaxBefore);
            mBeforeDiscount.setEnabled(isAdmin());
            setSpinner(mBeforeDiscount, R.array.tax_option, 0);

            // The three tax-style spinners use the same mapping: DISABLE goes to position 0,
            // ENABLE_FIXED to position 1, and any other status to position 2.
            if (mValue.getTaxBeforeStatus() == PaymentSetting.DISABLE) {
                mBeforeDiscount.setSelection(0);
            } else if (mValue.getTaxBeforeStatus() == PaymentSetting.ENABLE_FIXED) {
                mBeforeDiscount.setSelection(1);
            } else {
                mBeforeDiscount.setSelection(2);
            }

            // The row is hidden when the activity has no tax before discount. The shown percentage
            // is always non-negative, since a negative preference value is flipped.
            if (!this.paymentTypeActivity.isHasTaxBeforeDiscount()) {
                vTaxBeforeDiscount.setVisibility(View.GONE);
            } else {
                TextView tvTaxName = (TextView) mCur.findViewById(R.id.textTextBeforeName);
                double perent = PrefManager.getTaxBeforePercentage(activity);
                if (perent < 0) {
                    perent = -perent;
                }
                tvTaxName.setText(PrefManager.getTaxBeforeName(activity) + " (" + m.formatPercent(perent) + ")");
                vTaxBeforeDiscount.setVisibility(View.VISIBLE);
            }


            mTax1 = (Spinner) mCur.findViewById(R.id.spinnerTax1);
            mTax1.setEnabled(isAdmin());
            setSpinner(mTax1, R.array.tax_option, 0);

            if (mValue.getTax1Status() == PaymentSetting.DISABLE) {
                mTax1.setSelection(0);
            } else if (mValue.getTax1Status() == PaymentSetting.ENABLE_FIXED) {
                mTax1.setSelection(1);
            } else {
                mTax1.setSelection(2);
            }
            // A negative tax preference marks an inclusive tax: the label shows "Inc" with the
            // sign flipped, so -7 appears as Inc followed by the formatted 7.
            if (!this.paymentTypeActivity.isHasTax1()) {
                vTax1.setVisibility(View.GONE);
            } else {
                TextView tvTaxName = (TextView) mCur.findViewById(R.id.textTax1Name);
                if (PrefManager.getTax1Percentage(activity) >= 0) {
                    tvTaxName.setText(PrefManager.getTax1Name(activity) + " (" + m.formatPercent(PrefManager.getTax1Percentage(activity)) + ")");
                } else {
                    tvTaxName.setText(PrefManager.getTax1Name(activity) + " (Inc " + m.formatPercent(-PrefManager.getTax1Percentage(activity)) + ")");
                }
                vTax1.setVisibility(View.VISIBLE);
            }

            mTax2 = (Spinner) mCur.findViewById(R.id.spinnerTax2);
            mTax2.setEnabled(isAdmin());
            setSpinner(mTax2, R.array.tax_option, 0);
            if (mValue.getTax2Status() == PaymentSetting.DISABLE) {
                mTax2.setSelection(0);
            } else if (mValue.getTax2Status() == PaymentSetting.ENABLE_FIXED) {
                mTax2.setSelection(1);
            } else {
                mTax2.setSelection(2);
            }

            // Same labelling rule as the first tax, for the second tax's preferences.
            if (!this.paymentTypeActivity.isHasTax2()) {
                vTax2.setVisibility(View.GONE);
            } else {
                TextView tvTaxName = (TextView) mCur.findViewById(R.id.textTax2Name);

                if (PrefManager.getTax2Percentage(activity) >= 0) {
                    tvTaxName.setText(PrefManager.getTax2Name(activity) + " (" + m.formatPercent(PrefManager.getTax2Percentage(activity)) + ")");
                } else {
                    tvTaxName.setText(PrefManager.getTax2Name(activity) + " (Inc " + m.formatPercent(-PrefManager.getTax2Percentage(activity)) + ")");
                }
                vTax2.setVisibility(View.VISIBLE);
            }

            mDiscountValue = (EditText) mCur.findViewById(R.id.editTextDiscountPercentage);
            mDiscountValue.setEnabled(isAdmin());
            // The stored order discount percentage is shown as plain Double.toString text.
            mDiscountValue.setText(Double.toString(mValue.getDiscountPer()));
            mDiscount = (Spinner) mCur.findViewById(R.id.spinnerDiscount);
            mDiscount.setEnabled(isAdmin());
            setSpinner(mDiscount, R.array.tax_option, 0);
            // The percentage field is editable only when a discount mode other than the first is
            // chosen and the user is an admin. The listener is attached before the selection below
            // is applied, so the field follows the loaded status.
            mDiscount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    if (arg2 != 0) {
                        mDiscountValue.setEnabled(isAdmin());
                    } else {
                        mDiscountValue.setEnabled(false);
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }

            });

            if (mValue.getDiscountStatus() == PaymentSetting.DISABLE) {
                mDiscount.setSelection(0);
            } else if (mValue.getDiscountStatus() == PaymentSetting.ENABLE_FIXED) {
                mDiscount.setSelection(1);
            } else {
                mDiscount.setSelection(2);
            }


            mPrintNote = (EditText) mCur.findViewById(R.id.editTextPrintNote);
            mPrintNote.setEnabled(isAdmin());
            mPrintNote.setText(mValue.getPrintNote());


            mPaymentTerminal = (EditText) mCur.findViewById(R.id.editTextPaymentTerminal);
            mPaymentTerminal.setEnabled(isAdmin());

            // Non-admins see placeholder text instead of the terminal value. save() writes the
            // terminal only for admins, so the placeholder is never stored.
            if (isAdmin()) {
                mPaymentTerminal.setText(mValue.getPaymentTerminal());
            } else {
                mPaymentTerminal.setText("only visible by admin");

            }

            mPaymentDenomination = (EditText) mCur.findViewById(R.id.editTextPaymentCount);
            mPaymentDenomination.setEnabled(isAdmin());
            // Denominations are stored separated by ";" and shown one per line; save() turns them
            // back into the ";" form.
            String denomination = mValue.getPaymentDenominations();
            if (!TextUtils.isEmpty(denomination)) {
                mPaymentDenomination.setText(denomination.replace(";", "\n"));
            } else {
                mPaymentDenomination.setText("");
            }


            mSalesType = (Spinner) mCur.findViewById(R.id.spinnerSalesType);
            mSalesType.setEnabled(isAdmin());
            setSpinner(mSalesType, R.array.payment_type_sales, 0);
            // A stored sales type of 1 selects position 0, and any other value selects position 1.
            // save() maps these back to 1 and 2.
            if (mValue.getSalesType() == 1) {
                mSalesType.setSelection(0);
            } else {
                mSalesType.setSelection(1);
            }

            mPrintTotalDiscount = (Spinner) mCur.findViewById(R.id.spinnerPrintTotalDiscountedValue);
            mPrintTotalDiscount.setEnabled(isAdmin());
            // These three spinners store the selected position itself, and setSpinner resets any
            // stored position past the list end to 0.
            setSpinner(mPrintTotalDiscount, R.array.print_total_discounted_value_option, mValue.getPrintTotalDiscount());

            mPrintPineapple = (Spinner) mCur.findViewById(R.id.spinnerPrintPineapple);
            mPrintPineapple.setEnabled(isAdmin());
            setSpinner(mPrintPineapple, R.array.print_pineapple_option, mValue.getPrintPineapple());

            mGetPaymentNote = (Spinner) mCur.findViewById(R.id.spinnerPaymentNote);
            mGetPaymentNote.setEnabled(isAdmin());
            setSpinner(mGetPaymentNote, R.array.payment_note_option, mValue.getGetPaymentNote());

            mTenderAmount = (EditText) mCur.findViewById(R.id.editTextFixedTenderAmount);
            mTenderAmount.setEnabled(isAdmin());
            String tender = mValue.getPaymentTenderString();

            // A null tender or sub-name string from the setting is shown as an empty field.
            if (tender == null) {
                tender = "";
            }
            mTenderAmount.setText(tender);


            mSubName = (EditText) mCur.findViewById(R.id.editTextSubName);
            mSubName.setEnabled(isAdmin());

            String subName = mValue.getSubNameString();
            if (subName == null) {
                subName = "";
            }
            mSubName.setText(subName);


        } catch (Exception e) {
            DishManager.eventError(TAG, "Encounter " + e.getClass().toString() + ": " + e.getMessage());
        }
    }


    /**
     * Returns the error messages joined together, so an empty builder means the form is valid, and
     * marks each bad field with an error. It also sets the discount fields that save() relies on,
     * so it must run first.
     */
    @Override
    public StringBuilder check() {
        StringBuilder sb = new StringBuilder();
        if (TextUtils.isEmpty(mName.getText().toString())) {
            sb.append(activity.getString(R.string.err_paid_type_name_not_empty));
            mName.setError(activity.getString(R.string.err_not_empty));
        }

        int a = mProperty.getSelectedItemPosition();
        // Position 0 clears both discounts, 1 sets the item discount to 100, and 2 sets the order
        // discount to 100 and forces the discount spinner to its fixed entry.
        switch (a) {
            case 0:
                discountPer = 0;
                itemDiscountPer = 0;
                break;
            case 1:
                discountPer = 0;
                itemDiscountPer = 100;
                break;
            case 2:
                discountPer = 100;
                itemDiscountPer = 0;
                mDiscount.setSelection(1);
                break;
        }
        template = mProperty.getSelectedItem().toString();
        // A custom order discount is read from the text field only when no full discount was
        // chosen and a discount mode is active. It must stay between -100 and 100: 150 adds
        // err_discount_2, and -120 adds err_discount.
        if (itemDiscountPer == 0 && discountPer == 0) {
            discountPer = 0;
            if (mDiscount.getSelectedItemPosition() > 0) {
                discountPer = parseDouble(mDiscountValue);
                if (discountPer < -100) {
                    mDiscountValue.setError(activity.getString(R.string.err_invalid_percentage));
                    sb.append(activity.getString(R.string.err_discount));
                } else if (discountPer > 100) {
                    mDiscountValue.setError(activity.getString(R.string.err_invalid_percentage));
                    sb.append(activity.getString(R.string.err_discount_2));
                }
            }
        }

        String printAmount = mTenderAmount.getText().toString();
        if (!TextUtils.isEmpty(printAmount)) {
            // Tender amounts may be split by new lines or ";". Any entry that
            // PaymentSetting.getTenderAmount rejects with null flags the field, and the loop stops
            // at the first bad entry, so only one message is added.
            String[] amounts = printAmount.replace("\n", ";").split(";");
            if (amounts != null)
                if (amounts.length > 0) {
                    for (String amount : amounts) {
                        if (PaymentSetting.getTenderAmount(amount) == null) {
                            String msg = activity.getString(R.string.error_invalid_payment_amount);
                            mTenderAmount.setError(msg);
                            sb.append(activity.getString(R.string.error_fixed_tender_amount));
                            break;
                        }
                    }
                }
        }

        String subName = mSubName.getText().toString();
        if (!TextUtils.isEmpty(subName)) {
            // The split only decides whether there is content. Validation is done by
            // PaymentSetting.checkSubName on the whole unsplit text.
            String[] names = subName.replace("\n", ";").split(";");
            if (names != null)
                if (names.length > 0) {
                    if (!PaymentSetting.checkSubName(subName)) {
                        String msg = activity.getString(R.string.error_invalid_sub_name);
                        mSubName.setError(msg);
                        sb.append(msg);
                    }
                }
        }
        return sb;
    }


    /**
     * Writes the form into the held setting and returns that same object.
     */
    public PaymentSetting getSave() {
        save();
        return mValue;
    }

    /**
     * Copies every widget back into mValue. The discount percentages and template come from the
     * last check() call rather than from the widgets.
     */
    @Override
    public void save() {

        mValue.setName(mName.getText().toString());
        mValue.setPrintNote(mPrintNote.getText().toString());
        if (isAdmin()) {
            mValue.setPaymentTerminal(mPaymentTerminal.getText().toString());
        }
        String denomination = mPaymentDenomination.getText().toString();
        if (!TextUtils.isEmpty(denomination)) {
            // Several lines are trimmed, blank ones dropped, and the rest joined with ";", so
            // "10\n \n20" becomes "10;20". A single line is only trimmed.
            String[] items = denomination.split("\n");
            if (items.length > 1) {
                String dem = "";
                for (String str : items) {
                    str = str.trim();
                    if (!TextUtils.isEmpty(str)) {
                        if (dem.length() > 0) {
                            dem += ";" + str;
                        } else {
                            dem = str;
                        }
                    }
                }
                denomination = dem;
            }
            mValue.setPaymentDenominations(denomination.trim());
        } else {
            mValue.setPaymentDenominations("");
        }


        // Permission is always saved as 1, whatever the switch shows.
        mValue.setPermission(1);

        mValue.setDrawer(getValue(mCashDrawer));
        mValue.setKeepChange(getValue(mKeepChange));

        mValue.setIndirectPayment(getValue(mIndirectPayment));

        // Rounding and each tax are forced off when the activity lacks that feature, whatever the
        // hidden spinner holds.
        if (!this.paymentTypeActivity.isRounding()) {
            mValue.setCurrencyRoundingStatus(0);

        } else {
            mValue.setCurrencyRoundingStatus(getValue(mCurrencyRounding));
        }
        if (!this.paymentTypeActivity.isHasTax1()) {
            mValue.setTax1Status(PaymentSetting.DISABLE);
        } else {
            mValue.setTax1Status(getValue(mTax1));
        }

        if (!this.paymentTypeActivity.isHasTax2()) {
            mValue.setTax2Status(PaymentSetting.DISABLE);
        } else {
            mValue.setTax2Status(getValue(mTax2));
        }

        if (!this.paymentTypeActivity.isHasTaxBeforeDiscount()) {
            mValue.setTaxBeforeStatus(PaymentSetting.DISABLE);
        } else {
            mValue.setTaxBeforeStatus(getValue(mBeforeDiscount));
        }

        if (mSalesType.getSelectedItemPosition() == 1) {
            mValue.setSalesType(2);
        } else {
            mValue.setSalesType(1);
        }

        // The discount status uses the three-item mapping of getValue, so position 1 saves 3 and
        // position 2 saves 2.
        mValue.setDiscountStatus(getValue(mDiscount));


        mValue.setDiscountPer(discountPer);
        mValue.setItemDiscountPer(itemDiscountPer);
        mValue.setTemplate(template);
        // These three settings store the raw spinner position, the reverse of how load selected
        // them.
        mValue.setPrintPineapple(mPrintPineapple.getSelectedItemPosition());
        mValue.setPrintTotalDiscount(mPrintTotalDiscount.getSelectedItemPosition());
        mValue.setPaymentNote(mGetPaymentNote.getSelectedItemPosition());
        mValue.setPaymentTender(mTenderAmount.getText().toString());
        mValue.setSubName(mSubName.getText().toString());
    }

    /**
     * Reports the flag toggled by the remove button.
     */
    public boolean isDeleted() {
        return mValue.isDeleted();
    }
}

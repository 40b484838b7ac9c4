/*
 * Binds one payment row of the checkout screen to a PaymentDetail: a spinner for the payment type,
 * a tender field, an actual-paid field and a change display. Edits in the two fields are parsed
 * into the detail and pushed to the owning Payment through refresh(). update() redraws the row
 * from the detail: hints, lock icon, change amount and error state. The add and remove buttons,
 * and the membership entry in the type picker, are gated by MyPlan plan levels. They either call
 * back into Payment or open an activity chosen from the membership code.
 */
package com.peldetia.android.cafe.v1.adapter.checkout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.CRM.Cedele.activity.ViewMemberActivity;
import com.CRM.Pineapple.PineappleActivity;
import com.CRM.advocado.activity.AdvocadoActivity;
import com.CRM.eber.activity.MainActivity;
import com.CRM.lighthouse.activity.VerifyMembershipActivity;
import com.peldetia.android.R;
import com.peldetia.android.cafe.data.PaymentTypeHolder;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.PaymentType;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;

import java.text.DecimalFormat;

public class PaymentModeUI {

    Activity context;
    PaymentDetail mDetail;
    Payment mPayment;
    int mId;

    LinearLayout layoutPayment;
    EditText editTextActualPaid;
    TextView textViewChange;
    TextView textViewChangeInfo;
    ImageView imagePaymentType;
    LinearLayout layoutChange;

    PaymentTypeHolder holderPaidType;
    ArrayAdapter<String> adapter;
    EditText editTextTender;
    ImageView buttonAdd;
    ImageView buttonRemove;
    Dialog multiPaymentBlockDlg;
    TextView tvPaidInfo;

    public int getID() {
        return mId;
    }

    /**
     * Currency format from DishManager, passed to getPriceFormatted when update() computes the
     * change amount.
     */
    public DecimalFormat formatter = null;

    /**
     * The id decides which row button shows: id 1 gets the add button, every other id gets the
     * remove button. The layout must contain all the view ids looked up below. The payment must
     * already have its manager and activity set, since the constructor reads them.
     */
    public PaymentModeUI(final Activity context, final Payment payment, PaymentDetail detail, View layout, final int id) {
        this.context = context;
        this.mDetail = detail;
        this.mPayment = payment;
        this.mId = id;
        formatter = DishManager.getInstance().getCurrencyFormat(false);

        layoutPayment = (LinearLayout) layout.findViewById(R.id.layoutAdvance);

        editTextActualPaid = (EditText) layout.findViewById(R.id.editTextIndActualValue);
        textViewChange = (TextView) layout.findViewById(R.id.textViewIndChangeValue);
        textViewChangeInfo = (TextView) layout.findViewById(R.id.textViewIndChangeInfo);
        imagePaymentType = (ImageView) layout.findViewById(R.id.imagePaymentType);
        layoutChange = (LinearLayout) layout.findViewById(R.id.layoutActualChange);

        // The type holder wraps the row's spinner and label and supplies the selected
        // PaymentSetting to the listeners below.
        holderPaidType = new PaymentTypeHolder(payment.manager, payment, null, payment.activity, (Spinner) layout.findViewById(R.id.spinnerPaidType),
                (TextView) layout.findViewById(R.id.textViewPaidType));

        editTextTender = (EditText) layout.findViewById(R.id.editTextPaidValue);
        // The tender field, and both buttons below, carry this instance as their tag, so code that
        // only receives the view can get back to this row with getTag().
        editTextTender.setTag(this);

        // Keyboard registration happens only when the payment is editable; the tender field is
        // linked to the type spinner as well.
        if (payment.changeable && payment.customKeyboard != null) {
            payment.customKeyboard.registerEditText(editTextTender,
                    holderPaidType.getSpinner());
            payment.customKeyboard.registerEditText(editTextActualPaid);
        }

        editTextTender.setEnabled(payment.changeable);
        editTextActualPaid.setEnabled(payment.changeable);

        // Choosing a type writes its name into the detail, then passes the setting to Payment and
        // refreshes it, so totals are recomputed for the new type.
        holderPaidType.initSpinner(context, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                holderPaidType.setTag((Integer) position);
                PaymentSetting paymentSetting = holderPaidType.getPaidType();
                mDetail.getType().set(paymentSetting.getName(true));

                mPayment.setPaymentSetting(paymentSetting);
                mPayment.refresh(false, true, paymentSetting);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        }, new PaymentTypeHolder.AddMemberShipListener() {
            @Override
            public void addMember() {


                try {

                    // Membership plan levels of 2 or higher go through membership(); lower levels
                    // open the cloud-login prompt instead and record an expired-membership
                    // analytics event. Any exception is only logged, so the picker stays usable.
                    if (MyPlan.getPlanMembership(payment.activity) >= 2) {

                        membership(3, payment.activity);

                    } else if (DishManager.getInstance() != null) {

                        DishManager.getInstance().getUI().isUserCloudLogin(getContext(), true,
                                false, getContext().getString(R.string.text_plan_member_ship), true);

                        AnalyticsManager.trackEvent("Paid Features", "View",
                                "Membership - Expired");
                    }
                } catch (Exception e) {
                    Log.d("Payment", "addMember has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
                }
            }
        });

        holderPaidType.setEnabled(payment.changeable);
        // This first setPaidType already calls update(true), before the buttons below are wired;
        // setPaid at the end of the constructor runs it again once the row is complete.
        setPaidType(detail.getType().get());
        buttonAdd = (ImageView) layout.findViewById(R.id.buttonAddPayment);
        buttonAdd.setTag(this);
        buttonAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Adding a payment requires an advance-billing plan level of at least 1; otherwise
                // a plan-not-available dialog is shown. Both outcomes are sent to analytics.
                if (MyPlan.getPlanAdvanceBill(mPayment.activity) >= 1) {
                    mPayment.onClickPaidTypeAdd(null);
                    AnalyticsManager.trackEvent("Paid Features", "Add Payment Click", "Advance Billing - Active");
                } else {
                    AlertUtils.showPlanFeatureNotAvailableDialog(mPayment.activity, mPayment.activity.getString(R.string.text_plan_advance_billing));
                    AnalyticsManager.trackEvent("Paid Features", "Add Payment Click", "Advance Billing - Expired");
                }

                // This runs whether or not the add was allowed, so every click is tracked under
                // the plan code.
                trackingEvent("Add Payment");
            }
        });

        buttonRemove = (ImageView) layout.findViewById(R.id.imageViewPaidRemove);
        buttonRemove.setTag(this);
        buttonRemove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (MyPlan.getPlanAdvanceBill(mPayment.activity) >= 1) {
                    // The clicked view is passed on, so Payment can identify the row through the
                    // tag set above.
                    mPayment.onClickPaidTypeRemove(v);
                    AnalyticsManager.trackEvent("Paid Features", "Remove Payment Click", "Advance Billing - Active");
                } else {
                    AlertUtils.showPlanFeatureNotAvailableDialog(mPayment.activity, mPayment.activity.getString(R.string.text_plan_advance_billing));
                    AnalyticsManager.trackEvent("Paid Features", "Remove Payment Click", "Advance Billing - Expired");
                }
            }
        });

        // A read-only payment hides both buttons. An editable one shows add only on row 1 and
        // remove on every later row, so the first row can't be removed.
        if (payment.changeable == false) {
            buttonRemove.setVisibility(View.GONE);
            buttonAdd.setVisibility(View.GONE);
        } else {
            if (id == 1) {
                buttonRemove.setVisibility(View.GONE);
                buttonAdd.setVisibility(View.VISIBLE);
            } else {
                buttonRemove.setVisibility(View.VISIBLE);
                buttonAdd.setVisibility(View.GONE);
            }
        }

        // This fills the fields from the detail before addListener runs. The setText calls here
        // therefore happen before any watcher exists and can't feed back into the detail.
        setPaid(detail.getAmount(), detail.getAmountTender(true), detail.getType().get());

        if (payment.changeable)
            addListener();
    }

    private Activity getContext() {
        return context;
    }

    /**
     * The plan membership code picks the activity to launch; any code not listed falls through to
     * selectMember, which asks the user instead. The intent always carries REQUESTOR 1 and the
     * caller's request code. When reached from addMember, the request code is 3.
     */
    void membership(int requestor, Activity activity) {

        Intent intent = null;

        switch (MyPlan.getPlanMembership(activity)) {

            case 10:
            case 11:
                intent = new Intent(activity, PineappleActivity.class);
                break;

            case 4:
                intent = new Intent(activity, MainActivity.class);
                break;

            case 3:
                intent = new Intent(activity, VerifyMembershipActivity.class);
                break;

            case 2:
                intent = new Intent(activity, ViewMemberActivity.class);
                break;

            case 5:
                intent = new Intent(activity, AdvocadoActivity.class);
                break;

            // Return is needed here because intent stays null on this path, and the putExtra calls
            // below would fail on it.
            default:
                selectMember(requestor, activity);
                return;

        }

        intent.putExtra("REQUESTOR", 1);
        intent.putExtra("REQUEST", requestor);
        activity.startActivity(intent);

    }

    /**
     * Shows a single-choice list from the selection_membership array, with the first entry
     * preselected. Tapping an entry maps its index to an activity and launches it with the same
     * extras as membership(). Cancel only closes the dialog.
     */
    public void selectMember(int requestor, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.title_select_membership);
        builder.setSingleChoiceItems(R.array.selection_membership, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intent;

                switch (which) {

                    case 0:

                        // Pineapple
                        intent = new Intent(activity, PineappleActivity.class);
                        break;

                    case 1:

                        // View Member
                        intent = new Intent(activity, ViewMemberActivity.class);
                        break;

                    case 2:

                        // Verify Member
                        intent = new Intent(activity, VerifyMembershipActivity.class);
                        break;

                    case 3:

                        intent = new Intent(activity, MainActivity.class);
                        break;

                    // Every index of 4 or more lands here.
                    default:

                        // Advocado
                        intent = new Intent(activity, AdvocadoActivity.class);
                        break;
                }

                dialog.dismiss();

                intent.putExtra("REQUESTOR", 1);
                intent.putExtra("REQUEST", requestor);
                activity.startActivity(intent);
                // The calling activity is finished after the launch. This differs from
                // membership(), which leaves it open.
                activity.finish();
            }
        });

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.create().show();
    }


    public Payment getPayment() {
        return mPayment;
    }

    /**
     * A tender field holding exactly "0" gives 0.0. Any other content, including an empty field,
     * is ignored; the stored tender is formatted with formatPrice and parsed back, so the result
     * follows that formatting. If the formatted text is not a plain number, parseDouble throws.
     */
    public double getTotalTenderValue() {
        if (editTextTender.getText().toString().compareTo("0") == 0) {
            return 0.0;
        }
        else {
            return Double.parseDouble(mPayment.manager.formatPrice(mDetail.getAmountTender(true), false));
        }
    }

    /**
     * Writes the raw double as text. If the field has focus and listeners are attached, the tender
     * watcher parses it into the detail.
     */
    public void updateTotalTenderValue(double value) {
        editTextTender.setText(String.valueOf(value));
    }

    /**
     * Redraws the row from mDetail. When highlight is true and the type is not a change type, the
     * actual amount is first set equal to the tender.
     */
    public void update(boolean highlight) {

        if (mPayment != null) {


            // The advance section is only visible when the payment is split across several rows.
            if (mPayment.hasMutiplePayment())
                layoutPayment.setVisibility(View.VISIBLE);
            else
                layoutPayment.setVisibility(View.GONE);

            // Text is replaced only when the field is unfocused or empty, so a value the user is
            // typing is not overwritten. The stored value then shows as a hint over an empty
            // field.
            if (!editTextTender.hasFocus() || TextUtils.isEmpty(editTextTender.getText())) {
                editTextTender.setHint(mPayment.manager.formatPrice(mDetail.getAmountTender(true), false));
                editTextTender.setText("");
            }

            // Only a non-negative tender is copied into the amount. A negative tender leaves the
            // amount as it was.
            if (highlight && !mDetail.getType().isChange()) {
                if (mDetail.getAmountTender(false) >= 0.0) {
                    mDetail.setAmount(mDetail.getAmountTender(false));
                }
            }

            // A change-type row shows the unlock icon and lets the actual-paid field be edited,
            // provided tender is editable. Other types lock that field and show its hint in grey.
            if (mDetail.getType().isChange()) {
                imagePaymentType.setImageResource(R.drawable.icon_unlock);

                // when user select change type , enable the editTextActualPaid
                if (!editTextActualPaid.isEnabled() && editTextTender.isEnabled()) editTextActualPaid.setEnabled(true);

                if (!editTextActualPaid.hasFocus() || TextUtils.isEmpty(editTextActualPaid.getText())) {
                    editTextActualPaid.setHint(mPayment.manager.formatPrice(mDetail.getAmount(), false));
                    editTextActualPaid.setHintTextColor(mPayment.activity.getResources().getColor(R.color.black_v2));
                    editTextActualPaid.setText("");
                }
            } else {
                imagePaymentType.setImageResource(R.drawable.icon_lock);

                // disable the text amount which user is not set as change payment type
                if (editTextActualPaid.isEnabled()) editTextActualPaid.setEnabled(false);

                if (!editTextActualPaid.hasFocus() || TextUtils.isEmpty(editTextActualPaid.getText())) {
                    editTextActualPaid.setHintTextColor(mPayment.activity.getResources().getColor(R.color.light_grey_v2));
                    editTextActualPaid.setHint(mPayment.manager.formatPrice(mDetail.getAmount(), false));
                    editTextActualPaid.setText("");
                }
            }

            // The change is tender minus amount, rounded through the formatter twice. For example,
            // a tender of 20.00 against an amount of 15.50 gives 4.50. A tender of 10.00 against
            // 15.50 gives -5.50, which takes the shortfall branch.
            double paid = mDetail.getAmountTender(true);
            double payment = mDetail.getAmount();
            double change = mPayment.manager.getPriceFormatted(formatter, paid - payment);
            change = mPayment.manager.getPriceFormatted(formatter, change);

            // A change of zero counts as success, so the tender error is cleared. In split mode
            // the change line stays hidden unless the row is a change type or the change is
            // nonzero.
            if (change >= 0) {
                editTextTender.setError(null);
                textViewChange.setText(mPayment.manager.formatPrice(change, true));

                if (mPayment.hasMutiplePayment()) {
                    if (mDetail.getType().isChange() || change != 0) {
                        layoutChange.setVisibility(View.VISIBLE);
                        textViewChange.setTextColor(mPayment.manager.getResources().getColor(R.color.black_v2));
                        textViewChangeInfo.setTextColor(mPayment.manager.getResources().getColor(R.color.black_v2));
                        textViewChangeInfo.setText(R.string.title_change_amount);
                    } else {
                        layoutChange.setVisibility(View.GONE);
                    }
                } else {
                    textViewChange.setTextColor(mPayment.manager.getResources().getColor(R.color.blue_v2));
                    textViewChangeInfo.setTextColor(mPayment.manager.getResources().getColor(R.color.blue_v2));
                    textViewChangeInfo.setText(R.string.title_change_exact_single);
                    textViewChange.setText(mPayment.manager.formatPrice(change, true));
                }

            } else {
                // On a shortfall the change line is always shown in red, and the tender field gets
                // an error quoting the required amount. Split mode shows a generic short label; a
                // single payment shows the negative figure itself.
                layoutChange.setVisibility(View.VISIBLE);
                textViewChange.setTextColor(mPayment.manager.getResources().getColor(R.color.red_v2));
                textViewChangeInfo.setTextColor(mPayment.manager.getResources().getColor(R.color.red_v2));

                if (mPayment.hasMutiplePayment()) {
                    editTextTender.setError(mPayment.manager.getString(R.string.error_tender_less_payment,
                            mPayment.manager.formatPrice(mDetail.getAmount(), true)));
                    textViewChangeInfo.setText(R.string.error_title);
                    textViewChange.setText(R.string.title_change_short);
                } else {
                    editTextTender.setError(mPayment.manager.getString(R.string.error_tender_less_payment,
                            mPayment.manager.formatPrice(mDetail.getAmount(), true)));
                    textViewChangeInfo.setText(R.string.title_change_short_single);
                    textViewChange.setText(mPayment.manager.formatPrice(change, true));
                }
            }

            // This runs last, so in dark mode white text overrides every colour set above,
            // including the red shortfall colour.
            if (PrefManager.getEnableDarkMode(context)) {
                editTextTender.setTextColor(context.getResources().getColor(R.color.white));
                editTextTender.setHintTextColor(context.getResources().getColor(R.color.white));
                editTextActualPaid.setTextColor(context.getResources().getColor(R.color.white));
                editTextActualPaid.setHintTextColor(context.getResources().getColor(R.color.white));
                textViewChange.setTextColor(context.getResources().getColor(R.color.white));
                textViewChangeInfo.setTextColor(context.getResources().getColor(R.color.white));
            }
        }
    }

    /**
     * Needs payment.customKeyboard to be non-null; the constructor only registers these fields
     * with it when the payment is editable.
     */
    public void openKeyboard() {
        mPayment.customKeyboard.showCustomKeyboard(editTextTender);
        editTextTender.requestFocus();
    }

    /**
     * The amount and tender are written first, because setPaidType ends in update(true), which
     * reads the detail and redraws both fields.
     */
    public void setPaid(Double amount, Double tender, String paidType) {
        setAmount(amount);
        setTenderAmount(tender);
        setPaidType(paidType);
    }

    public void setPaidType(String name) {
        holderPaidType.setPaidType(name);
        update(true);
    }

    /**
     * Only the hint carries the value; the text is cleared so the field shows the formatted amount
     * until the user types. setTenderAmount does the same for the tender.
     */
    public void setAmount(double value) {
        String text = mPayment.manager.formatPrice(value, false);
        editTextActualPaid.setHint(text);
        editTextActualPaid.setText("");
    }

    public void setTenderAmount(double value) {
        String text = mPayment.manager.formatPrice(value, false);
        editTextTender.setHint(text);
        editTextTender.setText("");
    }

    public double getPaidAmount() {
        return mDetail.getAmount();
    }

    public String getPaidTypeName() {
        return mDetail.getType().get();
    }

    public PaymentType getPaidType() {
        return mDetail.getType();
    }

    /**
     * Both watchers skip changes made while their field is unfocused, so text that update() or
     * setAmount sets programmatically does not re-enter the detail.
     */
    private void addListener() {
        editTextTender.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!editTextTender.hasFocus())
                    return;

                String value = s.toString();

                // An empty field falls back to its hint, so clearing the text re-applies the
                // displayed amount rather than zero.
                if (TextUtils.isEmpty(value))
                    value = editTextTender.getHint().toString();

                Log.d("Payment refresh", "editTextTender " + value);

                // With both text and hint empty, only a negative tender is reset, to 0. An
                // existing non-negative tender is kept.
                if (TextUtils.isEmpty(value)) {
                    if (mDetail.getAmountTender(false) < 0) {
                        mDetail.setAmountTender(0.0);
                        mPayment.refresh(false, true);
                    }
                } else {
                    try {
                        double amount = mPayment.manager.parseDouble(value);
                        // A positive amount on a row with no type name selects the first spinner
                        // entry and stores its name, so the amount never sits on an unnamed type.
                        if (amount > 0 && TextUtils.isEmpty(mDetail.getType().get())) {
                            holderPaidType.setSelection(0);
                            mDetail.getType().set(holderPaidType.getPaymentName());
                        }

                        // Refresh happens only when the parsed value differs from the stored one,
                        // which keeps repeated identical text events from triggering repeated
                        // refreshes.
                        if (mDetail.getAmountTender(false) != amount) {
                            mDetail.setAmountTender(amount);
                            mPayment.refresh(false, true);
                        }
                    } catch (Exception e) {
                        // On a parse failure the text is cleared. While the field has focus, that
                        // clearing fires this watcher again with empty text, so the hint takes
                        // over and the error message stays visible.
                        editTextTender.setText("");
                        editTextTender.setError(context.getString(R.string.payment_invalid_amount_value));
                    }
                }
            }
        });

        editTextActualPaid.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!editTextActualPaid.hasFocus())
                    return;

                String value = s.toString();

                if (TextUtils.isEmpty(value))
                    value = editTextActualPaid.getHint().toString();

                // Unlike the tender field, an empty actual-paid field forces the amount to 0
                // whenever it is nonzero.
                if (TextUtils.isEmpty(value)) {
                    if (mDetail.getAmount() != 0) {
                        mDetail.setAmount(0.0);
                        mPayment.refresh(false, true);
                    }
                } else {
                    try {
                        double amount = mPayment.manager.parseDouble(value);
                        if (amount > 0 && TextUtils.isEmpty(mDetail.getType().get())) {
                            holderPaidType.setSelection(0);
                            mDetail.getType().set(holderPaidType.getPaymentName());
                        }

                        if (amount != mDetail.getAmount()) {
                            mDetail.setAmount(amount);
                            mPayment.refresh(false, true);
                        }
                    } catch (Exception e) {
                        editTextActualPaid.setText("");
                        editTextActualPaid.setError(context.getString(R.string.payment_invalid_amount_value));
                    }
                }
            }
        });
    }

    /**
     * Events are grouped under the plan code, with a PlanE_ prefix when the plan check reports it
     * as expired and Plan_ otherwise.
     */
    private void trackingEvent(String action) {

        if (MyPlan.isPlanExpired(context, 0)) {
            AnalyticsManager.trackEvent("PlanE_" + String.valueOf(MyPlan.getPlanCode(context)), "2Action", action);
        } else {
            AnalyticsManager.trackEvent("Plan_" + String.valueOf(MyPlan.getPlanCode(context)), "2Action", action);
        }

    }
}

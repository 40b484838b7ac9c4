/*
 * Supplies rows for a list of key/value payment-note entries held as PaymentKeyManger objects.
 * Each row shows the key as a label and the value in an editable field. Edits are written back
 * into the item through a TextWatcher, and items are added or removed by matching key.
 * getPaymentNoteInfo joins the list into "Key: value" lines after an optional message. Per-key
 * rules set each field's input type, and validate shows or clears an error on a field. A separate
 * calendar dialog lets the user pick a date within the next week and writes it to a field and an
 * item.
 */
package com.peldetia.android.cafe.paymentNoteView.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.paymentNoteView.InputFilterUtils;
import com.peldetia.android.cafe.paymentNoteView.Listener;
import com.peldetia.android.cafe.paymentNoteView.PaymentKeyManger;
import com.welnetia.sdk.setting.PrefManager;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PaymentInfoAdapter extends BaseAdapter {

    /**
     * The constructor replaces this initial list with the caller's list by reference, so adds and
     * removals here change the caller's list as well.
     */
    private List<PaymentKeyManger> paymentKeyMangerList = new ArrayList<>();
    private Activity activity;
    /**
     * When false, rows are shown read-only and without a delete icon.
     */
    private boolean isEdit;
    private Listener.PaymentInfoDeleteListener deleteListener;

    public PaymentInfoAdapter(Activity activity, List<PaymentKeyManger> paymentKeyMangerList, boolean isEdit, Listener.PaymentInfoDeleteListener deleteListener) {
        this.activity = activity;
        this.paymentKeyMangerList = paymentKeyMangerList;
        this.isEdit = isEdit;
        this.deleteListener = deleteListener;
    }

    @Override
    public int getCount() {
        return paymentKeyMangerList.size();
    }

    @Override
    public Object getItem(int position) {
        return paymentKeyMangerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * getItemId returns the position, so an item's id moves when an earlier item is removed.
     */
    @Override
    public final boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        LayoutInflater mLayoutInflater = null;
        mLayoutInflater = LayoutInflater.from(activity);
        // A new row is inflated on every call and convertView is not reused. Each row therefore
        // gets fresh views, and TextWatchers do not pile up on a recycled field.
        rowView = mLayoutInflater.inflate(R.layout.custom_payment_info_key_view, parent, false);
        initView(rowView, (PaymentKeyManger) getItem(position));
        return rowView;
    }

    /**
     * Keeps the list in step with an item's checked flag. A checked item is added if its key is
     * absent, and an unchecked one removes the entry with the same key.
     */
    public void updateList(PaymentKeyManger paymentKeyManger) {
        if (paymentKeyManger.isChecked()) {
            addPaymentKeyManager(paymentKeyManger);
        } else {
            removePaymentKey(paymentKeyManger);
        }
    }

    /**
     * Linear search by key using String.compareTo, returning the first matching index or -1. The
     * comparison is case-sensitive, so "email" and "Email" are different keys.
     */
    public int isInList(PaymentKeyManger paymentKeyManger) {
        int position = -1;
        for (int i = 0; i < paymentKeyMangerList.size(); i++) {
            PaymentKeyManger paymentKeyManger2 = paymentKeyMangerList.get(i);
            if(paymentKeyManger2.getKey().compareTo(paymentKeyManger.getKey()) == 0){
              return i;
            }
        }
        return position;
    }

    public void addPaymentKeyManager(PaymentKeyManger paymentKeyManger) {
        // Keys act as unique: an item whose key is already present is ignored, even if its value
        // differs.
        if (isInList(paymentKeyManger) == -1) {
            paymentKeyMangerList.add(paymentKeyManger);
        }
    }

    public void removePaymentKey(PaymentKeyManger paymentKeyManger) {
        // Matches by key rather than by object, so a different instance with the same key removes
        // the stored entry.
        final int index = isInList(paymentKeyManger);
        if (index != -1)
            paymentKeyMangerList.remove(index);
    }

    /**
     * Shows the key/value section of the shared row layout and hides the checkbox section and the
     * spinner.
     */
    private void initView(View rowView, final PaymentKeyManger paymentKeyManger) {
        RelativeLayout layout_textview = (RelativeLayout) rowView.findViewById(R.id.layout_textview);
        TextView tv_key = (TextView) rowView.findViewById(R.id.tv_key);
        final EditText et_value = (EditText) rowView.findViewById(R.id.et_value);
        final ImageView iv_delete = (ImageView) rowView.findViewById(R.id.iv_delete);
        final LinearLayout layout_payment_info = (LinearLayout) rowView.findViewById(R.id.layout_payment_info);
        Spinner spiner_method = (Spinner) rowView.findViewById(R.id.spiner_method);
        spiner_method.setVisibility(View.GONE);
        layout_payment_info.setVisibility(View.VISIBLE);
        layout_textview.setVisibility(View.GONE);
        tv_key.setText(paymentKeyManger.getKey());
        et_value.setText(paymentKeyManger.getValue());
        // Focus is cleared first so a freshly built row does not take focus while the list is laid
        // out.
        et_value.clearFocus();
        et_value.setFocusable(false);
        et_value.setFocusableInTouchMode(true);
        et_value.setError(null);
        // Typed values are capped at 512 characters.
        et_value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(512)});
        et_value.setSingleLine(false);

        et_value.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Every edit is copied into the item at once, so getPaymentNoteInfo reads the
                // latest edits without a separate save step.
                paymentKeyManger.setValue(s.toString());
            }


        });

        // Keys not listed keep the layout's input type. "Contact" accepts digits only, and
        // "Address Postal" gets a filter from InputFilterUtils. A null key throws
        // NullPointerException in this String switch.
        switch (paymentKeyManger.getKey()) {
            case "Email":
            case "Method":
            case "Name":
            case "Time":
            case "Day":
            case "Note":
            case "Address":
            case "PromoCode":
            case "Other": {
                et_value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                break;
            }
            case "Contact": {
                et_value.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            }
            case "Address Postal": {
                InputFilterUtils.setEditTextInhibitInputSpaChat(et_value);
                break;
            }
        }

        // The item is stored as the icon's tag so the delete listener, which receives only the
        // view, can find which entry to remove.
        iv_delete.setTag(paymentKeyManger);

        iv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteListener != null) {
                    deleteListener.onDelete(v);
                }
            }
        });

        // In read-only mode the row, field and spinner are disabled, and the delete icon is taken
        // out of the layout.
        if (!isEdit) {
            rowView.setEnabled(false);
            et_value.setEnabled(false);
            spiner_method.setEnabled(false);
            iv_delete.setVisibility(View.GONE);
        } else {
            rowView.setEnabled(true);
            et_value.setEnabled(true);
            spiner_method.setEnabled(true);
            iv_delete.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Builds the calendar dialog, shows it and returns it already showing. When OK is pressed, the
     * chosen date goes straight into editText and the item, with no callback to the caller.
     */
    public AlertDialog openCalender(final EditText editText,
                                    final PaymentKeyManger paymentKeyManger) {

        AlertDialog.Builder dialog;
        dialog = new AlertDialog.Builder(activity);
        LayoutInflater factory = activity.getLayoutInflater();
        View view = factory.inflate(R.layout.custom_datepicker_payment, null);
        dialog.setView(view);
        // These empty handlers only create the buttons. Their real handlers are attached after
        // show(), because getButton returns the buttons only once the dialog is shown. This also
        // stops OK from closing the dialog before the date is read.
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        final MaterialCalendarView materialCalendarView = (MaterialCalendarView) view.findViewById(R.id.calendarView);
        // In dark mode the month arrows are drawn in white.
        if (PrefManager.getEnableDarkMode(activity)) {
            materialCalendarView.setArrowColor(activity.getResources().getColor(R.color.white));
        }

        // Both the visible month and the selection start at today.
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        Date date = new Date(cal.getTimeInMillis());
        materialCalendarView.setCurrentDate(date);
        materialCalendarView.setSelectedDate(date);


        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // Example: opened on the 10th of a month, the days from the 10th to the 17th can be
        // picked.
        Calendar calendar2 = Calendar.getInstance();
        calendar2.add(Calendar.DAY_OF_MONTH, 7);

        // Selectable range: today up to one week ahead
        materialCalendarView.state().edit()
                .setMinimumDate(calendar)
                .setMaximumDate(calendar2)
                .commit();

        final AlertDialog alertDialog = dialog.create();
        alertDialog.show();

        materialCalendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {

                // Keeps the tapped date as the selection that the OK handler reads.
                materialCalendarView.setSelectedDate(date.getDate());

            }
        });

        final Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                alertDialog.dismiss();
                // Formats the date as a four-digit year, two-digit month and two-digit day joined
                // by hyphens. The same string is written to the field and to the item.
                SimpleDateFormat tomorrow = new SimpleDateFormat("yyyy-MM-dd");
                editText.setText(tomorrow.format(materialCalendarView.getSelectedDate().getDate()));
                paymentKeyManger.setValue(tomorrow.format(materialCalendarView.getSelectedDate().getDate()));

            }
        });
        final Button c = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        c.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        return alertDialog;
    }


    /**
     * Example: the message "Hi" with the items Name=Ann and Day=Mon gives three lines: "Hi",
     * "Name: Ann" and "Day: Mon". With an empty message, the first item starts the text with no
     * leading newline. A null value prints as "null".
     */
    public String getPaymentNoteInfo(String message) {
        StringBuilder stringBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(message)) {
            stringBuilder.append(message);
        }
        for (int i = 0; i < paymentKeyMangerList.size(); i++) {
            PaymentKeyManger paymentKeyManger = paymentKeyMangerList.get(i);
            if (stringBuilder.length() != 0) {
                stringBuilder.append("\n");
            }
            stringBuilder.append(paymentKeyManger.getKey() + ": " + paymentKeyManger.getValue());

        }
        return stringBuilder.toString();
    }

    /**
     * Checks the field's text, not the item's value, against the rule for its key. It shows or
     * clears the field's error and returns false on a failure. Keys without a rule always pass.
     */
    public boolean validate(PaymentKeyManger paymentKeyManger, EditText et_value) {
        switch (paymentKeyManger.getKey()) {
            case "Name":
                if (TextUtils.isEmpty(et_value.getText())) {
                    setEditText(et_value, "Minimum chars 1 ");
                    return false;
                } else {
                    setEditText(et_value, null);
                }

                break;
            case "Address":
                // Address fails when it is empty or under 5 characters, and spaces count toward
                // the length.
                if (TextUtils.isEmpty(et_value.getText()) || et_value.getText().length() < 5) {
                    setEditText(et_value, "Minimum chars 5 ");
                    return false;
                } else {
                    setEditText(et_value, null);
                }

                break;
            case "Email":
                // Email is trimmed before it is matched against Android's EMAIL_ADDRESS pattern,
                // so surrounding spaces do not fail it. An empty value fails.
                if (isValidEmail(et_value.getText().toString().trim())) {
                    setEditText(et_value, null);
                } else {
                    setEditText(et_value, "Invalid Email");
                    return false;
                }
                break;
            case "Contact":
                // Contact fails below 9 characters: 8 digits fail and 9 pass.
                if (et_value.getText().length() < 9) {
                    setEditText(et_value, "Minimum chars 8 ");
                    return false;
                } else if (!TextUtils.isEmpty(et_value.getText())) {
                    setEditText(et_value, null);
                }
                break;
            case "Address Postal":
                // Example: a postal value of 5 characters fails and one of 6 passes.
                if (et_value.getText().length() < 6) {
                    setEditText(et_value, "Minimum chars 6 ");
                    return false;
                } else if (!TextUtils.isEmpty(et_value.getText())) {
                    setEditText(et_value, null);
                }
                break;
        }

        return true;
    }

    /**
     * Runs through runOnUiThread, so validate can be called off the UI thread. On the UI thread,
     * runOnUiThread runs the change at once. A non-null error also moves focus to the field so the
     * message shows, and null clears the error.
     */
    private void setEditText(final EditText editText, final String error) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (error != null)
                    editText.requestFocus();
                editText.setError(error);

            }
        });
    }

    private boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }


}

/*
 * Shows an AlertDialog for viewing or editing the payment note of an order, and hands the saved
 * note to a PaymentNoteListener. The note is split by KV.specialNoteSplit into segments. Segments
 * shaped "key: value" become PaymentKeyManger rows drawn by PaymentInfoAdapter, and keyless
 * segments are joined into free text in the EditText. A switch toggles between this row ("smart
 * tag") layout and a plain-text layout, persists the choice through PrefManager, and rebuilds the
 * dialog. Edit rights come from order status and user role; the add button loads options on an
 * AsyncTask, and OK runs a save task whose success dismisses the dialog and reports the note.
 */
package com.peldetia.android.cafe.paymentNoteView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.paymentNoteView.adapter.PaymentInfoAdapter;
import com.peldetia.android.cafe.paymentNoteView.adapter.PaymentOptionsAdapter;
import com.peldetia.android.cafe.v1.CheckOut;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.KV;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.List;

public class PaymentInfoDialog {

    /**
     * Reassigned each time the dialog is built, so switchToSmartParser and the OK handler always
     * read the box of the dialog currently shown.
     */
    EditText etPaymentNote = null;
    /**
     * Passed to TaskHelper.execute along with both background tasks.
     */
    private final int delayForUpdate = 1000;
    private Activity activity;
    private PaymentNoteListener paymentNoteListener;

    private PaymentInfoAdapter paymentInfoAdapter = null;
    private Order currentOrder;
    private DishManager dishManager;
    private String existingPaymentNote;
    /**
     * Created once and then only cleared and refilled, so the adapter, the add task and
     * isAddInExistingKey all work on the same list.
     */
    private List<PaymentKeyManger> paymentKeyMangerList = null;
    /**
     * Keyless segments are joined with a newline between them.
     */
    private String additionalPaymentNote;
    private boolean isSmartTag;
    /**
     * Decides read-only versus editable layout; openPaymentInfoDialog can force it off and the
     * Edit button turns it on.
     */
    boolean isEdit;
    private AlertDialog alertDialog = null;

    public PaymentInfoDialog(Activity activity, DishManager dishManager, Order order, String existingPaymentNote, PaymentNoteListener paymentNoteListener) {

        this.activity = activity;
        this.dishManager = dishManager;
        this.currentOrder = order;
        this.existingPaymentNote = existingPaymentNote;
        this.paymentNoteListener = paymentNoteListener;

        // Read once here; afterwards the switch listener updates both this field and the stored
        // preference.
        isSmartTag = PrefManager.isPaymentSmartTagEnabled(activity);

        // For status 7 every branch leaves isEdit false (the field defaults to false), so such
        // orders open read-only. Any other status is editable unless the user is a waiter without
        // cashier or admin rights.
        if (order.getStatus() == OrderDetail.STATUS.PAID) {
            if (dishManager.isUserAdmin() || dishManager.isUserCashier()) {
                isEdit = false;
            } else {
                if (dishManager.isUserWaiter() && !(dishManager.isUserCashier()) && !(dishManager.isUserAdmin())) {
                    isEdit = false;
                }
            }
        } else {
            if (dishManager.isUserWaiter() && (!dishManager.isUserCashier()) && (!dishManager.isUserAdmin())) {
                isEdit = false;
            } else {
                isEdit = true;
            }
        }

        //extract existing paymet info key and value and additional new line
        initializePaymentInfoList(existingPaymentNote);
    }

    /**
     * Returns the segments joined by newlines, or "" for a null or empty note. For example,
     * segments "Card: 1234" and "thanks" give "Card: 1234\nthanks".
     */
    public static String showPaymentInfo(String paymentInfo) {

        StringBuilder stringBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(paymentInfo)) {
            List<String> paymentSingleInfoSplit = KV.specialNoteSplit(paymentInfo);

            for (String paySingleNote : paymentSingleInfoSplit) {

                // The limit of 2 splits only at the first ": ", so "Ref: a: b" gives key "Ref" and
                // value "a: b".
                String[] csvSingleInfoSplit = paySingleNote.split(": ", 2);

                if (stringBuilder.length() != 0) {
                    stringBuilder.append("\n");
                }

                // Both branches append text equal to the original segment; the split only tells
                // keyed segments from keyless ones.
                if (csvSingleInfoSplit.length == 1) {
                    //it has no key
                    stringBuilder.append(paySingleNote);
                } else {
                    //it has key/value pair
                    String singleDataString = csvSingleInfoSplit[0] + ": " + csvSingleInfoSplit[1];
                    stringBuilder.append(singleDataString);
                }
            }

        }
        return stringBuilder.toString();
    }

    /**
     * Turning smart mode on reparses the text box, which in plain mode holds the whole note, into
     * rows. Turning it off has the adapter fold the rows and the current free text into
     * existingPaymentNote, so the plain box can show all of it. Either way the dialog is then
     * rebuilt.
     */
    private void switchToSmartParser(boolean isSmartParser) {

        if (isSmartParser) {
            initializePaymentInfoList(etPaymentNote.getText().toString());
        } else {
            existingPaymentNote = paymentInfoAdapter.getPaymentNoteInfo(etPaymentNote.getText().toString());
        }
        openPaymentInfoDialog();
    }

    /**
     * Traced examples: "Card: 12" gives key "Card" and value "12"; "Card:" with nothing after the
     * colon has no ": " to split on, so the endsWith branch gives key "Card" and value ""; "hello"
     * has no value and goes to the free text.
     */
    private void initializePaymentInfoList(String paymentInfo) {

        if (paymentKeyMangerList == null)
            paymentKeyMangerList = new ArrayList<>();

        // Clearing makes a repeated parse replace the rows instead of appending duplicates.
        paymentKeyMangerList.clear();

        // Reset here so free text from an earlier parse does not carry into this one.
        additionalPaymentNote = "";

        if (!TextUtils.isEmpty(paymentInfo)) {

            List<String> paymentSingleInfoSplit = KV.specialNoteSplit(paymentInfo);

            for (String paySingleNote : paymentSingleInfoSplit) {

                String[] csvSingleInfoSplit = paySingleNote.split(": ", 2);
                String key = csvSingleInfoSplit[0];
                String value = null;

                if (csvSingleInfoSplit.length == 1 && paySingleNote.endsWith(":")) {
                    //key with empty value
                    key = paySingleNote.substring(0, paySingleNote.length() - 1);
                    value = "";
                }else if (csvSingleInfoSplit.length > 1) {
                    //it has key/value pair
                    key = csvSingleInfoSplit[0];
                    value = csvSingleInfoSplit[1];
                }

                if (value == null){
                    additionalPaymentNote = additionalPaymentNote.isEmpty() ? paySingleNote : additionalPaymentNote + "\n" + paySingleNote;
                }else {
                    paymentKeyMangerList.add(new PaymentKeyManger(key, value, true));
                }
            }

        }
    }

    public void openPaymentInfoDialog() {

        // Dismisses the previous dialog so that each rebuild leaves only one on screen.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog.cancel();
            alertDialog = null;
        }

        if (isEdit) {
            // Statuses 8, 7 and 9 force read-only even after the Edit button set isEdit to true,
            // because that button reopens through this same check.
            if ((currentOrder.getStatus() == OrderDetail.STATUS.CANCEL) || (currentOrder.getStatus() == OrderDetail.STATUS.PAID) ||
                    (currentOrder.getStatus() == OrderDetail.STATUS.REFUND)) {
                isEdit = false;
            }
        }

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        // Not cancelable, so the dialog closes only through its own buttons.
        alertDialogBuilder.setCancelable(false);

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.custom_payment_info_view, null);

        final Switch switchSmartTag;

        switchSmartTag = (Switch) dialogView.findViewById(R.id.switch_smart_tag);

        switchSmartTag.setChecked(isSmartTag);

        if (!isEdit) {
            String title = activity.getResources().getString(R.string.payment_title_view_payment_info);
            alertDialogBuilder.setTitle(title);
        } else {
            String title = activity.getResources().getString(R.string.payment_title_edit_payment_info);
            alertDialogBuilder.setTitle(title);
        }

        // Attached after setChecked, so setting the initial state does not fire a rebuild.
        switchSmartTag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                isSmartTag = isChecked;
                PrefManager.setPaymentSmartTagEnabled(activity, isSmartTag);

                switchToSmartParser(isChecked);
            }
        });
        // Finishes building the dialog and shows it.
        updateSmartTagView(alertDialogBuilder, dialogView);
    }

    /**
     * Picks the buttons from the mode and isEdit. Plain mode has OK; smart read-only has Edit;
     * smart editable has OK plus a visible add row. Cancel is always present.
     */
    private void updateSmartTagView(AlertDialog.Builder alertDialogBuilder, View dialogView) {

        final LinearLayout layoutInfoParent = (LinearLayout) dialogView.findViewById(R.id.layout_info);
        etPaymentNote = (EditText) dialogView.findViewById(R.id.editText_payment_note);
        LinearLayout addLayout = (LinearLayout) dialogView.findViewById(R.id.layout_add);

        if (!isSmartTag) {
            addLayout.setVisibility(View.GONE);
            if (!isEdit) {
                etPaymentNote.setEnabled(false);
            } else {
                etPaymentNote.setEnabled(true);
            }
            // Builder listeners are left empty because real handlers are set on the buttons after
            // show(). This also stops the dialog from dismissing by itself when a button is
            // pressed.
            alertDialogBuilder.setPositiveButton(activity.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

        } else {
            if (!isEdit) {
                addLayout.setVisibility(View.GONE);
                etPaymentNote.setEnabled(false);
                alertDialogBuilder.setNeutralButton(activity.getResources().getString(R.string.button_edit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
            } else {
                etPaymentNote.setEnabled(true);
                addLayout.setVisibility(View.VISIBLE);
                alertDialogBuilder.setPositiveButton(activity.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
            }
        }
        alertDialogBuilder.setNegativeButton(activity.getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialogBuilder.setView(dialogView);

        if (!isSmartTag) {
            // Plain mode shows the whole note, one segment per line.
            etPaymentNote.setText(showPaymentInfo(existingPaymentNote));
        } else {

            // Smart mode shows only the keyless text in the box; keyed pairs are shown as rows.
            if (!TextUtils.isEmpty(additionalPaymentNote)) {
                etPaymentNote.setText(additionalPaymentNote);
            }

            //it will have the list of existing payment info with Key/value Pair
            paymentInfoAdapter = new PaymentInfoAdapter(activity, paymentKeyMangerList, isEdit, new Listener.PaymentInfoDeleteListener() {
                @Override
                public void onDelete(View view) {

                    // The delete view carries its PaymentKeyManger as its tag; other tags are
                    // ignored.
                    if (view.getTag() instanceof PaymentKeyManger) {

                        PaymentKeyManger paymentKeyManger = (PaymentKeyManger) view.getTag();
                        paymentInfoAdapter.removePaymentKey(paymentKeyManger);
                        // Rows are plain children of a LinearLayout, not a ListView, so every
                        // change clears them and inflates each row again with a null convertView.
                        layoutInfoParent.removeAllViews();

                        for (int k = 0; k < paymentInfoAdapter.getCount(); k++) {
                            View rowView2;
                            rowView2 = paymentInfoAdapter.getView(k, null, layoutInfoParent);
                            layoutInfoParent.addView(rowView2);
                        }
                    }
                }
            });

            layoutInfoParent.removeAllViews();

            for (int i = 0; i < paymentInfoAdapter.getCount(); i++) {
                View rowView1;
                rowView1 = paymentInfoAdapter.getView(i, null, layoutInfoParent);
                layoutInfoParent.addView(rowView1);
            }

            addLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Loads the option list in the background, then merges each option in the
                    // returned list into the adapter through updateList and redraws all rows.
                    TaskHelper.execute(activity, new AsyncTaskAdd(activity, new Listener.PaymentInfoAddListener() {
                        @Override
                        public void onPositiveClick(List<PaymentKeyManger> selectedKey) {

                            for (int i = 0; i < selectedKey.size(); i++) {

                                PaymentKeyManger tempKey = selectedKey.get(i);

                                paymentInfoAdapter.updateList(tempKey);
                            }

                            layoutInfoParent.removeAllViews();

                            for (int k = 0; k < paymentInfoAdapter.getCount(); k++) {
                                View rowView2;
                                rowView2 = paymentInfoAdapter.getView(k, null, layoutInfoParent);
                                layoutInfoParent.addView(rowView2);
                            }
                        }
                    }), delayForUpdate);
                }
            });
        }

        // The dialog must be shown before getButton, because the buttons are created only when the
        // dialog is shown.
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without saving; edits are not reported to the listener.
                alertDialog.dismiss();
            }
        });

        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Captures the text box content at click time. In smart mode the adapter's rows
                // are combined with this text later, in onPostExecute.
                TaskHelper.execute(activity, new AsyncTaskSavePaymentInfo(activity, layoutInfoParent, alertDialog, etPaymentNote.getText().toString()), delayForUpdate);
            }
        });

        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in order and the first match wins: checkout with status 7 shows a
                // no-permission toast; BrowseQuick with a void or refund order asks about a new
                // order; BrowseQuick with status 7 and an admin or cashier asks about reopening or
                // a new order; a waiter-only user gets the toast; anyone else reopens the dialog
                // as editable.
                if (activity instanceof CheckOut && (currentOrder.getStatus() == OrderDetail.STATUS.PAID)) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.permission_msg_dont_have_permission_to_edit_payment_note), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (activity instanceof BrowseQuick) {
                    if (currentOrder.isVoid() || currentOrder.isRefund()) {
                        ((BrowseQuick) activity).dialogAskForNewOrder(currentOrder);
                        alertDialog.dismiss();
                        return;
                    } else if ((currentOrder.getStatus() == OrderDetail.STATUS.PAID) &&
                            (dishManager.isUserAdmin() || dishManager.isUserCashier())) {
                        ((BrowseQuick) activity).dialogAskForReopenOrNewOrder(currentOrder, 0);
                        alertDialog.dismiss();
                        return;
                    }
                } // end of BrowseQuick

                if (!dishManager.isUserAdmin() && !dishManager.isUserCashier() && dishManager.isUserWaiter()) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.permission_msg_dont_have_permission_to_edit_payment_note), Toast.LENGTH_SHORT).show();
                    return;
                }else {
                    alertDialog.dismiss();
                    // Set before reopening so the rebuilt dialog uses the editable layout, unless
                    // the status check in openPaymentInfoDialog turns it off again.
                    isEdit = true;
                    openPaymentInfoDialog();
                }
            }
        });
    }

    /**
     * Builds the choice list from the option_payment_info string array in the background. It then
     * shows a selection dialog that reuses the payment info layout with its add row, name row and
     * switch hidden.
     */
    private class AsyncTaskAdd extends AsyncTask<Integer, Integer, List<PaymentKeyManger>> {

        private Activity activity;
        private ProgressDialog progressDialog = null;
        private AlertDialog alertDialog = null;
        private Listener.PaymentInfoAddListener addListener;

        public AsyncTaskAdd(Activity activity, Listener.PaymentInfoAddListener addListener) {
            this.activity = activity;
            this.addListener = addListener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(activity.getResources().getString(R.string.msg_loading_upper));
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(final List<PaymentKeyManger> paymentKeyMangers) {
            super.onPostExecute(paymentKeyMangers);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Null comes only from the exception path in doInBackground.
            if (paymentKeyMangers == null) {
                Toast.makeText(activity, activity.getResources().getString(R.string.payemnt_error_option_not_configured), Toast.LENGTH_SHORT).show();
                return;
            }

            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setTitle(activity.getResources().getString(R.string.payment_dialog_title_select_option));
            alertDialogBuilder.setCancelable(false);
            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.custom_payment_info_view, null);
            alertDialogBuilder.setNegativeButton(activity.getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            // OK hands the whole option list to the listener, and the caller passes each entry to
            // updateList.
            alertDialogBuilder.setPositiveButton(activity.getResources().getText(R.string.button_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Listener
                    if (addListener != null) {
                        addListener.onPositiveClick(paymentKeyMangers);
                    }
                }
            });
            // This dialog has its own alertDialog field, separate from the outer dialog, so the
            // negative handler closes only the selection dialog.
            alertDialogBuilder.setView(dialogView);

            Switch switchSmartTag = (Switch) dialogView.findViewById(R.id.switch_smart_tag);
            LinearLayout linearLayoutAdd = (LinearLayout) dialogView.findViewById(R.id.layout_add);
            LinearLayout linearLayoutName = (LinearLayout) dialogView.findViewById(R.id.layout_name);
            linearLayoutAdd.setVisibility(View.GONE);
            linearLayoutName.setVisibility(View.GONE);
            switchSmartTag.setVisibility(View.GONE);

            PaymentOptionsAdapter paymentOptionsAdapter = new PaymentOptionsAdapter(activity, paymentKeyMangers);

            LinearLayout layoutInfoParent = (LinearLayout) dialogView.findViewById(R.id.layout_info);

            // Same clear-then-add row drawing as the main dialog, here driven by
            // PaymentOptionsAdapter.
            layoutInfoParent.removeAllViews();
            for (int i = 0; i < paymentOptionsAdapter.getCount(); i++) {
                View rowView;
                rowView = paymentOptionsAdapter.getView(i, null, layoutInfoParent);
                layoutInfoParent.addView(rowView);
            }

            alertDialog = alertDialogBuilder.create();
            alertDialog.show();

            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });

        }

        @Override
        protected List<PaymentKeyManger> doInBackground(Integer... params) {

            try {

                List<PaymentKeyManger> tempPaymentInfoKeyList = new ArrayList<>();
                String[] paymentInfoList = activity.getResources().getStringArray(R.array.option_payment_info);

                for (int i = 0; i < paymentInfoList.length; i++) {
                    String key = paymentInfoList[i];

                    // Options already present in the note are flagged true and the rest false.
                    // Every option starts with an empty value.
                    if (isAddInExistingKey(key)) {
                        tempPaymentInfoKeyList.add(new PaymentKeyManger(key, "", true));
                    } else {
                        tempPaymentInfoKeyList.add(new PaymentKeyManger(key, "", false));
                    }
                }

                return tempPaymentInfoKeyList;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Compares keys in lower case, so an option "card" matches an existing key "Card". It
         * reads the outer list from the background thread.
         */
        private boolean isAddInExistingKey(String key) {

            for (int k = 0; k < paymentKeyMangerList.size(); k++) {
                if (key.toLowerCase().compareTo(paymentKeyMangerList.get(k).getKey().toLowerCase()) == 0) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The background step always returns "success"; on the UI thread onPostExecute dismisses the
     * dialog and reports the note.
     */
    public class AsyncTaskSavePaymentInfo extends AsyncTask<Integer, Integer, String> {

        Activity activity;
        LinearLayout layoutInfoParent;
        AlertDialog alertDialog;
        String additionalPayemntNote;

        public AsyncTaskSavePaymentInfo(Activity activity, LinearLayout layoutInfoParent, AlertDialog alertDialog, String additionalPayemntNote) {
            this.activity = activity;
            this.layoutInfoParent = layoutInfoParent;
            this.alertDialog = alertDialog;
            this.additionalPayemntNote = additionalPayemntNote;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // The comparison ignores case; any other result leaves the dialog open and reports
            // nothing.
            if (s.toLowerCase().compareTo("success") == 0) {
                alertDialog.dismiss();
                if (paymentNoteListener != null) {
                    // Smart mode has the adapter combine its rows with the trimmed free text;
                    // plain mode reports the trimmed text box as it is.
                    if (isSmartTag) {
                        paymentNoteListener.onSuccess(paymentInfoAdapter.getPaymentNoteInfo(additionalPayemntNote.trim()));
                    } else {
                        paymentNoteListener.onSuccess(additionalPayemntNote.trim());
                    }
                }
            }
        }

        /**
         * A visible position returns the existing child view; any other position asks the adapter
         * for a new view. For example, if the first visible position is 5 and there are 3
         * children, positions 5 to 7 are visible and position 6 maps to child index 1.
         */
        public View getViewByPosition(int pos, ListView listView) {

            final int firstListItemPosition = listView.getFirstVisiblePosition();
            final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

            if (pos < firstListItemPosition || pos > lastListItemPosition) {
                return listView.getAdapter().getView(pos, null, listView);
            } else {
                final int childIndex = pos - firstListItemPosition;
                return listView.getChildAt(childIndex);
            }
        }

        @Override
        protected String doInBackground(Integer... params) {

            return "success";
        }
    }
}

/*
 * Shows a dialog for applying a percentage discount to the order lines selected in a
 * CheckOutItemAdapter, then writes the result back onto those lines. showDialog totals the
 * selected lines' undiscounted value into before and wires a spinner of discount groups. It also
 * wires a percentage field whose watcher keeps per and the displayed amount and after-total in
 * step. When OK is pressed, per is handed to update. update either restores original prices
 * (percentage 0, also used by the clear button) or reprices each eligible line, then resets the
 * order cache and calls back into CheckOut. Each instance lives for one dialog and carries its
 * state between the listeners.
 */
package com.peldetia.android.cafe.v1.adapter.checkout;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.v1.CheckOut;
import com.peldetia.android.cafe.v1.adapter.CheckOutItemAdapter;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.DiscountGroup;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;

import java.util.ArrayList;
import java.util.List;

public class DiscountGroupHolder {
    Order order;
    CheckOut activity;
    CheckOutItemAdapter adapter;

    TextView tvBefore;
    Spinner sDiscountName;
    Button buttonDiscountByValue;
    TextView tvAmount;
    TextView tvAfter;

    /**
     * Undiscounted total of the selected lines, fixed when the dialog opens.
     */
    double before;
    /**
     * Current discount percentage shown in the dialog; it starts at 0 and is what OK applies.
     */
    double per;

    public static void showDialog(CheckOut activity, Order order, CheckOutItemAdapter adapter) {

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        List<OrderDetail> selectedOrder = adapter.getSelectedOrder();

        // With no selected lines no dialog is shown at all.
        if (selectedOrder == null || selectedOrder.isEmpty()) {
            return;
        }

        dialogBuilder.setTitle(R.string.dialog_title_select_discount);
        LayoutInflater inflater = activity.getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_discount, null);
        dialogBuilder.setView(v);

        final DiscountGroupHolder discountHolder = new DiscountGroupHolder();
        for (OrderDetail o:selectedOrder) {
            // The total is based on the original price for the dish's open state, or the current
            // price when none is recorded, times quantity, so a line that is already discounted
            // is valued before its discount.
            Dish dish = DishManager.getInstance().getDish(o.getDishId());
            Boolean dineIn = null;
            if (dish != null) {
                dineIn = dish.isOpen();
            }
            double priceVal = o.getOriginalPriceVal(dineIn);
            if (priceVal == 0) {
                priceVal = o.getPriceValue();
            }
            // Example: a line of 2 with original price 4.50 plus a line of 1 with no recorded
            // original and price 3.00 gives before = 12.00.
            discountHolder.before += priceVal * o.getQuantity();

        }

        discountHolder.per = 0.0;
        discountHolder.order = order;
        discountHolder.adapter = adapter;
        discountHolder.activity = activity;

        discountHolder.tvAfter = (TextView) v.findViewById(R.id.textViewAfter);
        discountHolder.tvBefore = (TextView) v.findViewById(R.id.textViewBefore);
        discountHolder.tvAmount = (TextView) v.findViewById(R.id.textViewAmount);

        final DishManager manager = DishManager.getInstance();
        // Captures the starting 0 as the fallback percentage for an empty or rejected entry.
        final Double originalPer = (Double) discountHolder.per;

        final EditText percent = (EditText) v.findViewById(R.id.editTextDiscount);

        final List<DiscountGroup> discountGroupList = DiscountGroup.listDiscountGroupByPercentage();
        List<String> discountNames = new ArrayList<>();
        for (DiscountGroup group : discountGroupList) {
            discountNames.add(group.getName());
        }
        discountHolder.sDiscountName = (Spinner) v.findViewById(R.id.spinnerDiscount);
        // The spinner's tag carries the chosen discount name that the buttons read; it starts as
        // the first group's name, so get(0) needs at least one group.
        discountHolder.sDiscountName.setTag(discountNames.get(0));
        ArrayAdapter<String> spinnerArrayAdapter =
                new ArrayAdapter<>(activity, R.layout.spinner_layout, discountNames);
        spinnerArrayAdapter
                .setDropDownViewResource(R.layout.spinner_dropdown_layout);
        discountHolder.sDiscountName.setAdapter(spinnerArrayAdapter);
        discountHolder.sDiscountName
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {
                        DiscountGroup group = discountGroupList.get(position);
                        discountHolder.sDiscountName.setTag(group.getName());
                        // A group with a fixed percentage fills the field and locks it; setText
                        // fires the watcher, so per follows. A group with zero leaves the field
                        // empty and editable.
                        if (group.getValPercentage() > 0) {
                            percent.setText(Double.toString(group
                                    .getValPercentage()));
                            percent.setEnabled(false);
                        } else {
                            percent.setText("");
                            percent.setEnabled(true);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

        final Double maxValue;
        // The cap is the logged-in user's allowed discount, or 100 with no login.
        if (manager.getLogin() != null) {
            maxValue = new Double(manager.getLogin().getDiscountAllow());
        } else {
            maxValue = new Double(100.00);
        }
        percent.setHint(Double.toString(originalPer));
        percent.setText("");
        percent.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field means the fallback percentage, so clearing the text shows no
                // discount.
                double value = originalPer;
                String text = s.toString();
                if (!TextUtils.isEmpty(text)) {
                    try {
                        value = manager.parseDouble(text);
                    } catch (Exception e) {
                        percent.setError(activity.getString(R.string.msg_invalid_percentage));
                        // Clearing the text re-enters this watcher with empty input, which resets
                        // per to the fallback while the error stays visible.
                        percent.setText("");
                        value = originalPer;
                    }

                    // Only the upper limit is checked here; a negative value passes and is
                    // rejected later in update.
                    if (value > maxValue) {
                        percent.setError(activity.getString(R.string.msg_exceed_allowable_discount_percentage));
                        percent.setText("");
                        value = originalPer;
                    }
                }
                // Example: before 12.00 and per 25 show amount 3.00 and after 9.00.
                discountHolder.per = value;
                discountHolder.tvAmount.setText(manager
                        .formatPrice(discountHolder.getAmount(), true));
                discountHolder.tvAfter.setText(manager
                        .formatPrice(discountHolder.getAfter(), true));
            }
        });
        discountHolder.tvBefore.setText(manager.formatPrice(discountHolder.before, true));
        discountHolder.tvAmount.setText(manager.formatPrice(discountHolder.getAmount(), true));
        discountHolder.tvAfter.setText(manager.formatPrice(discountHolder.getAfter(), true));

        dialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The whole order is checked before anything changes; if it is refused, the dialog
                // closes with the lines untouched and no selection refresh.
                if (!order.canBillDiscount(order.getAll(false), order)) {
                    AlertUtils.showToast(activity, R.string.can_not_apply_discount);
                    return;
                }
                // Focus is cleared before the discount is applied.
                percent.clearFocus();
                discountHolder.update(
                        (String) discountHolder.sDiscountName.getTag(),
                        discountHolder.per);
            }
        });
        dialogBuilder.setNeutralButton(R.string.button_clear_option, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passing 0 sends update down its clearing path, restoring prices for the selected
                // lines.
                discountHolder.update(
                        (String) discountHolder.sDiscountName.getTag(), 0);
            }
        });

        dialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel changes no lines and only refreshes the selection screen.
                discountHolder.cancel();
            }
        });
        // Not cancelable, so the dialog closes only through one of its three buttons.
        dialogBuilder.setCancelable(false);
        final Dialog dialog = dialogBuilder.create();
        if (dialog != null) {
            // The keyboard is kept hidden when the dialog opens.
            dialog.getWindow()
                    .setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            dialog.show();
        }
    }

    /**
     * Example: before 20.00 at per 15 gives 17.00, and getAmount gives 3.00.
     */
    double getAfter() {
        return before * (100 - per) / 100;
    }

    double getAmount() {
        return before * per / 100;
    }


    private void update(String discountName, double percentage) {
        try {

            DishManager dishManager  = DishManager.getInstance();

            // Returning here from inside the try also skips the cache reset and selection refresh
            // at the end.
            if (percentage > 100 || percentage < 0) {
                AlertUtils.showToast(activity, activity.getString(R.string.msg_invalid_discount)+
                        Double.toString(percentage));
                return;
            }

            List<OrderDetail> selectedOrder = adapter.getSelectedOrder();

            // Lines with a recorded original price get it back; others keep their current price.
            // Every line has its message cleared, gets a fresh modified time, and is marked dirty.
            if (percentage == 0) {  //need to clear discount
                for (OrderDetail orderDetail: selectedOrder) {
                    // Restore the original price and clear the discount message

                    Dish dish = dishManager.getDish(orderDetail.getDishId());
                    Boolean dineIn = null;
                    if(dish!=null){
                        dineIn = dish.isOpen();
                    }
                    if(orderDetail.getOriginalPriceVal(dineIn)!=0){
                        orderDetail.setPriceValue(orderDetail.getOriginalPriceVal(dineIn));
                        orderDetail.setMessage("");
                        orderDetail.setModifiedTime(System.currentTimeMillis());
                        orderDetail.setDirty(true);
                    }else{
                        orderDetail.setMessage("");
                        orderDetail.setModifiedTime(System.currentTimeMillis());
                        orderDetail.setDirty(true);
                    }
                }
            } else {   //percentage != 0
                StringBuilder sb = new StringBuilder();
                for(OrderDetail orderDetail: selectedOrder) {

                    String priceName = orderDetail.getPriceName();
                    String dishName = orderDetail.getDishName();
                    // Skipped names are collected comma-separated for one toast after the loop.
                    if((priceName!=null && priceName.contains("[ND]")) || (dishName!=null && dishName.contains("[ND]"))){
                        // [ND] items do not allow a discount
                        sb.append(orderDetail.getDishName());
                        sb.append(',');
                        continue;
                    }

                    Dish dish = dishManager.getDish(orderDetail.getDishId());
                    Boolean dineIn = null;
                    if(dish!=null){
                        dineIn = dish.isOpen();
                    }

                    // The base is the original price for the dish's open state, falling back to
                    // the current price when none is recorded.
                    double priceVal = orderDetail.getOriginalPriceVal(dineIn);
                    if(priceVal == 0){
                        priceVal = orderDetail.getPriceValue();
                    }
                    // The base is stored as the line's original price before the price is lowered.
                    orderDetail.setOriginalPriceVal(priceVal);

                    // Lines whose base is zero are left unchanged. Otherwise, for example, a base
                    // of 8.00 at 25% becomes 6.00.
                    if(priceVal != 0) {
                        orderDetail.setPriceValue((100.0 - percentage) * priceVal / 100);
                        // Open dishes get the name and percentage; other dishes also get "@" and
                        // the formatted base price.
                        if (dish != null && dish.isOpen()) {
                            orderDetail.setMessage(
                                    discountName + " " + percentage + "%");
                        } else {
                            orderDetail.setMessage(discountName + " " + percentage + "%"
                                    + " @ " + dishManager.formatPrice(priceVal,false));
                        }
                        orderDetail.setModifiedTime(System.currentTimeMillis());
                        orderDetail.setDirty(true);
                    }
                }
                if(!sb.toString().isEmpty()){
                    // Drops the trailing comma, turning "Tea,Cake," into "Tea,Cake".
                    sb.deleteCharAt(sb.length()-1);
                    AlertUtils.showToast(activity,activity.getString(R.string.can_not_apply_discount_with_product,sb.toString()));
                }
            }

        } catch(Exception ex) {
            // Any failure shows the invalid-discount toast with the percentage, then still falls
            // through to the cache reset and refresh below.
            AlertUtils.showToast(activity, activity.getString(R.string.msg_invalid_discount) +
                    Double.toString(percentage));
        }
        // Runs after any applied or cleared discount, and after a caught failure, before control
        // returns to CheckOut.
        adapter.getPayment().getOrder().resetCache();
        activity.onClickSelect(null);
    }

    private void cancel() {
        activity.onClickSelect(null);
    }
}

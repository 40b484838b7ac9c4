/*
 * Implements a quick-order function that applies a stored discount value to the first detail of
 * the current order. Precheck requires an order with a non-empty detail list whose first detail's
 * status is not past BILLED, and editOptions collects the value through a numeric dialog. involve
 * then parses the value and, when the advance billing plan is active, sets the discount through
 * AlertUtils and refreshes the order view. Both plan outcomes send the same analytics and tracking
 * events, with different labels.
 */
package com.peldetia.android.cafe.quickOrderCustomize.abstractfunction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.adapter.CategoryPriceDish;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.quickOrderCustomize.datasource.CustomizeDataSource;
import com.peldetia.android.cafe.quickOrderCustomize.models.Items;
import com.peldetia.android.cafe.quickOrderCustomize.models.Profile;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;

import java.util.List;

public class FunctionItemDiscount extends AbstractFunction {
    @Override
    public boolean isSupportOptionDialog() {
        return true;
    }

    @Override
    public String getName() {
        return "Item discount for last selected item";
    }

    @Override
    public String precheck(Activity activity, DishManager dm, Items items, Profile profile, Order order, OrderDetail lastdetail) {
        if (order == null) {
            return "no order has been selected";
        }
        List<OrderDetail> details = order.getAll(false);
        if (details == null || details.size() == 0) {
            return "no item has been selected";
        }
        // Only the first entry of getAll(false) is checked, which is the same detail that involve
        // discounts.
        if (details.get(0).getStatus() > OrderDetail.STATUS.BILLED) {
            return "Item can't be modified!";
        }
        return null;
    }

    @Override
    public String editOptions(
            final Activity activity,
            DishManager dm, String oldvalue, Items items,
            final onCompleteListener completeListener
    ) throws Exception {

        openItemDiscountDialog(activity, items, oldvalue, completeListener);
        return null;
    }

    @Override
    public String optionsToString(Activity activity, String options, Items classItems) throws Exception {
        return classItems.getOptions();
    }


    @Override
    public boolean involve(BrowseQuick browseQuick, Activity activity, DishManager dm, Items items, Order order, OrderDetail orderDetail, List<CategoryPriceDish> categories, CustomizeDataSource customizeDataSource) throws Exception {

        // Index 0 must exist; an empty detail list throws here.
        OrderDetail detail = order.getAll(false).get(0);
        // The stored option is parsed as a double, so "15" becomes 15.0; non-numeric text throws
        // NumberFormatException.
        double discount = Double.parseDouble(items.getOptions());

        // A plan level of 1 or more enables the discount. Below that, only the feature-unavailable
        // dialog is shown and the method returns false.
        if (MyPlan.getPlanAdvanceBill(activity) >= 1) {

            AlertUtils.getUiOpenDishComment(activity, dm, order, detail).setDiscount("Discount", discount);
            // The order details are refreshed after the discount is set, so the view reflects it.
            browseQuick.updateOrderDetails();

            AnalyticsManager.trackEvent("Paid Features", "Discount By Click", "Advance Billing - Active");

            browseQuick.trackingEvent("Discount By");

            // True is returned only on this path, where the discount was applied.
            return true;
        } else {
            AlertUtils.showPlanFeatureNotAvailableDialog(activity, activity.getString(R.string.text_plan_advance_billing));
            AnalyticsManager.trackEvent("Paid Features", "Discount By Click", "Advance Billing - Expired");
            browseQuick.trackingEvent("Discount By");
        }
        return false;

    }


    @Override
    public boolean postcheck(Activity activity, DishManager dm, Items items,
                             Order order, boolean hasItemsAdded, OrderDetail lastOrderDetail) {
        return false;
    }

    private void openItemDiscountDialog(
            final Activity activity,
            Items classItems, String oldvalue,
            final onCompleteListener completeListener
    ) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Item Discount");
        final View customView = activity.getLayoutInflater().inflate(R.layout.custom_quick_function_single_editext, null);
        builder.setView(customView);
        final EditText etValue = (EditText) customView.findViewById(R.id.et_value);
        // Without a decimal flag the field takes digits only, so typed discounts are whole numbers
        // that involve later parses as a double.
        etValue.setInputType(InputType.TYPE_CLASS_NUMBER);
        etValue.setHint("Enter Item Discount Value");
        if (!TextUtils.isEmpty(oldvalue)) {
            etValue.setText(oldvalue);
        }
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // The OK listener is replaced after show(), so an empty field shows a toast and keeps the
        // dialog open. Non-empty text closes the dialog and is passed as both arguments of
        // onSelected.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = etValue.getText().toString();
                if (TextUtils.isEmpty(value)) {
                    Toast.makeText(activity, "Please Enter Discount Value", Toast.LENGTH_SHORT).show();
                } else {
                    alertDialog.dismiss();
                    if (completeListener != null) {
                        completeListener.onSelected(etValue.getText().toString(),etValue.getText().toString());
                    }
                }

            }
        });

        // Cancel is also rebound after show() and simply dismisses the dialog.
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });


    }

}

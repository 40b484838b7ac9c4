/*
 * Appends a free-text modifier to the comment of an order line when the quick-order function
 * fires, and lets an operator type that modifier when configuring the function. precheck needs an
 * order with at least one entry whose first entry has a status no higher than BILLED. involve then
 * edits the first entry of getAll(true), skipping modifiers already present, and asks BrowseQuick
 * to refresh. The text typed in openModifierDialog becomes the function's options, which involve
 * later appends verbatim.
 */
package com.peldetia.android.cafe.quickOrderCustomize.abstractfunction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.adapter.CategoryPriceDish;
import com.peldetia.android.cafe.quickOrderCustomize.datasource.CustomizeDataSource;
import com.peldetia.android.cafe.quickOrderCustomize.models.Items;
import com.peldetia.android.cafe.quickOrderCustomize.models.Profile;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;

import java.util.List;

public class FunctionModifiers extends AbstractFunction {

    @Override
    public String getName() {
        return "Add modifier for last selected item";
    }

    @Override
    public boolean isSupportOptionDialog() {
        return true;
    }

    @Override
    public String precheck(Activity activity, DishManager dm, Items item, Profile profile, Order order, OrderDetail lastOrderDetail) {
        if (order == null) {
            return "no order has been selected";
        }

        List<OrderDetail> items = order.getAll(false);
        if (items == null || items.size() == 0) {
            return "no item has been selected";
        }

        // Only the first entry's status is compared; later entries are not examined.
        OrderDetail first_order = items.get(0);
        if (first_order.getStatus() > OrderDetail.STATUS.BILLED)  // items past status 6 can no longer take modifiers
            return "Item can't be modified!";

        return null;
    }

    @Override
    public boolean involve(BrowseQuick browseQuick, Activity contextAct, DishManager dm, Items function, Order order, OrderDetail item, List<CategoryPriceDish> _categoryPriceDishes, CustomizeDataSource datasource) throws Exception {
        // The first element of getAll(true) is the line edited, while precheck inspected
        // getAll(false).
        List<OrderDetail> items = order.getAll(true);
        OrderDetail last_order = items.get(0);
        String previous_comment = last_order.getComment(true, false);
        StringBuilder comment = new StringBuilder();

        if (!TextUtils.isEmpty(previous_comment)) {

            // Modifiers are joined with ", " below, so each split part is one earlier modifier; a
            // modifier that itself contains a comma is split into pieces and matches only piece by
            // piece.
            String[] comments_separate = previous_comment.split("\\,");

            // skip if the modifier is already in the comment
            for (int i = 0; i < comments_separate.length; i++) {

                // The comparison ignores case and the spaces around each part, so after ", " joining a
                // part such as " Less Ice" still matches "less ice".
                if (function.getOptions().toLowerCase().compareTo(comments_separate[i].trim().toLowerCase()) == 0) {
                    return false;
                }
            }
            // Example: comment "Less Ice" with option "Extra Shot" gives "Less Ice, Extra Shot";
            // option "less ice" instead returns false and leaves the comment unchanged.
            comment.append(previous_comment).append(", ");

        }

        // With no previous comment the options become the whole comment, with no leading
        // separator.
        comment.append(function.getOptions());

        last_order.setComment(comment.toString());
        browseQuick.updateOrderDetails();
        // false is returned both when the modifier is added and when it is skipped as a duplicate.
        return false;
    }

    /**
     * The typed text reaches the caller through listener.onSelected; the null return carries
     * nothing.
     */
    @Override
    public String editOptions(Activity activity, DishManager dishManager, String defaultOption, Items items,final  AbstractFunction.onCompleteListener listener) throws Exception {
        openModifierDialog(activity, defaultOption, items, listener);
        return null;
    }

    @Override
    public String optionsToString(Activity activity, String defaultOption, Items items) throws Exception {
        return items.getOptions();
    }

    @Override
    public boolean postcheck(Activity contextAct, DishManager dm, Items item, Order order, boolean success, OrderDetail lastOrderDetail) {
        return false;
    }

    private void openModifierDialog(final Activity activity,String defaultOption,Items items,final AbstractFunction.onCompleteListener listener){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Modifiers");

        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View dialogLayout = layoutInflater.inflate(R.layout.custom_quick_function_single_editext,null);
        builder.setView(dialogLayout);

        final EditText et_value = dialogLayout.findViewById(R.id.et_value);
        et_value.setInputType(InputType.TYPE_CLASS_TEXT);

        et_value.setHint("Enter Modifier name");


        if (!TextUtils.isEmpty(defaultOption)){
            et_value.setText(defaultOption);
        }

        // An existing items option overrides defaultOption because it is set second.
        if (items != null && !TextUtils.isEmpty(items.getOptions().toString())){
            et_value.setText(items.getOptions());
        }

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // Replacing the positive handler after show() keeps the dialog open with a toast on empty
        // input; a builder listener would close it on any tap.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (et_value.getText().toString().isEmpty()){
                    Toast.makeText(activity,"Please Enter Modifier Name",Toast.LENGTH_SHORT).show();
                    return;
                }

                alertDialog.dismiss();

                if (listener != null){
                    // The same text serves as both the stored value and the display label.
                    listener.onSelected(et_value.getText().toString(), et_value.getText().toString());
                }

            }
        });

        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

    }



}

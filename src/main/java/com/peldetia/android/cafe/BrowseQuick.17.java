/*
 * Quick-order screen logic that edits the order held by adpterOrderDetail and kept in step with
 * manager. Service-charge changes go through AlertUtils.takeAway. A modifier dialog turns a line's
 * comment into ticked options plus free text and writes them back. Voucher and Eber reward dialogs
 * apply dollar or percentage discounts to a line or the whole order. Most success paths end the
 * same way: mark the line and order dirty, call notifyDataSetChanged on the adapter, then call
 * updateView, so changes made elsewhere should follow that order.
 */
package com.peldetia.android.cafe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.BrowseQuickSetModifier;
import com.peldetia.android.cafe.adapter.QuickOrderItemAdapter;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.helper.UIOpenDishComment;
import com.peldetia.android.cafe.v1.browsequick.BrowseQuickLastItemView;
import com.peldetia.android.cafe.v3.util.KeyboardUtils;
import com.welnetia.sdk.CRM.Eber.EberMember;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that also listens for list item clicks, tutorial events and touches; every method here
 * reads the current order through adpterOrderDetail and writes current-order state through
 * manager.
 */
public class BrowseQuick extends AbstractUpdateNetwork implements AdapterView.OnItemClickListener ,TutorialView.TutorialListener,View.OnTouchListener{

    /**
     * Shared order and dish store; the order is copied into it with setCurOrder before saving or
     * refreshing.
     */
    DishManager manager = null;
    /**
     * Adapter for the visible order lines; getExistOrder on it is the order every dialog here
     * changes, and it may return null.
     */
    public QuickOrderItemAdapter adpterOrderDetail;
    /**
     * Row view of the most recently touched line, redrawn through setOrderDetailView after a
     * service-charge change.
     */
    View viewLastItem = null;
    BrowseQuickLastItemView quickLastItemView;
    boolean cancel;

    /**
     * Screens passed to updateView; the methods here use ORDER after an edit and
     * getDefaultViewType after a save.
     */
    public enum ViewType {
        INTRO,
        TABLE,
        ORDER,
        SAVED,
        PAID,
        BARCODE,
        HISTORY
    }

    /**
     * Actions passed to onClickButton; the last-item handlers below send EDIT_QUANTITY and
     * EDIT_AUTO.
     */
    enum BUTTON_TYPE {
        SORT,
        HIDE,
        CANCEL,
        MORE,
        ADD_1,
        ADD_2,
        ADD_3,
        ADD_4,
        ADD_5,
        ADD_6,
        ADD_7,
        ADD_8,
        ADD_9,
        ADD_10,
        EDIT_WEIGHT,
        EDIT_AUTO,
        EDIT_QUANTITY
    }

    /**
     * Returns at once when the line's dish name passes checkServieChargeText; otherwise it opens
     * takeAway in NO_SVC mode. Only a success callback redraws the last-item row, the list and the
     * ORDER view, and a failure changes nothing on screen.
     */
    public void removeServiceCharge(OrderDetail od) {
        if (OrderDetail.checkServieChargeText(od.getDishName())) {
            return;
        }
        AlertUtils.takeAway(
                this,
                manager,
                adpterOrderDetail.getExistOrder(),
                od,
                UIOpenDishComment.MODE.NO_SVC,
                new OnCompleteListener() {
                    @Override
                    public void notifySuccess() {
                        adpterOrderDetail.setOrderDetailView(
                                viewLastItem,
                                manager.getCurOrderDetail()
                        );
                        adpterOrderDetail.notifyDataSetChanged();
                        updateView(ViewType.ORDER);
                    }
                    @Override
                    public void notifyFailure() {
                    }
                }
        );
    }

    /**
     * Mirror of removeServiceCharge: it acts only when the dish name passes checkServieChargeText,
     * and then opens takeAway in SVC mode. A name that fails the check makes no call at all.
     */
    public void addServiceCharge(OrderDetail od) {
        if (OrderDetail.checkServieChargeText(od.getDishName())) {
            AlertUtils.takeAway(
                    this,
                    manager,
                    adpterOrderDetail.getExistOrder(),
                    od,
                    UIOpenDishComment.MODE.SVC,
                    new OnCompleteListener() {
                        @Override
                        public void notifySuccess() {
                            adpterOrderDetail.setOrderDetailView(
                                    viewLastItem,
                                    manager.getCurOrderDetail()
                            );
                            adpterOrderDetail.notifyDataSetChanged();
                            updateView(ViewType.ORDER);
                        }
                        @Override
                        public void notifyFailure() {
                        }
                    }
            );
        }
    }

    /**
     * Saves the current order and then opens customization. An existing order with unsaved or
     * unprinted edits gets a three-way prompt first; otherwise saveOrderOnly runs straight away.
     * In both cases customization opens whether the save succeeds or fails.
     */
    private void askSaveOrderCustomization(final OnCompleteListener callback) {
        Order existOrder = adpterOrderDetail.getExistOrder();
        // Both flags count as pending work; an order that is only print-dirty still triggers the
        // prompt.
        if (existOrder != null
                && (existOrder.getDirty() || existOrder.getPrintDirty())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.title_save_existing_order_pending));
            builder.setMessage(getString(R.string.msg_save_existing_order_pending));
            builder.setCancelable(true);
            builder.setPositiveButton(
                    R.string.button_yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            saveOrderOnly(new OnCompleteListener() {
                                @Override
                                public void notifySuccess() {
                                    // Totals are refreshed and the order is made current again
                                    // with no selected line before customization opens, so it sees
                                    // the saved state. The failure branch repeats these steps so
                                    // the screen stays consistent either way.
                                    updateTotal(
                                            adpterOrderDetail.getExistOrder(),
                                            true
                                    );
                                    manager.setCurOrder(adpterOrderDetail.getExistOrder());
                                    manager.setCurOrderDetail(null);
                                    updateView(getDefaultViewType());
                                    onClickCustomization(null);
                                }
                                @Override
                                public void notifyFailure() {
                                    updateTotal(
                                            adpterOrderDetail.getExistOrder(),
                                            true
                                    );
                                    manager.setCurOrder(adpterOrderDetail.getExistOrder());
                                    manager.setCurOrderDetail(null);
                                    updateView(getDefaultViewType());
                                    onClickCustomization(null);
                                }
                            });
                        }
                    }
            );
            builder.setNegativeButton(
                    R.string.button_no,
                    new DialogInterface.OnClickListener() {
                        // "No" skips saving and opens customization with the unsaved edits left in
                        // place.
                        public void onClick(DialogInterface dialog, int id) {
                            onClickCustomization(null);
                        }
                    }
            );
            builder.setNeutralButton(
                    R.string.button_cancel,
                    new DialogInterface.OnClickListener() {
                        // "Cancel" only closes the dialog; customization does not open.
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }
            );
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            saveOrderOnly(new OnCompleteListener() {
                @Override
                public void notifySuccess() {
                    onClickCustomization(null);
                }
                @Override
                public void notifyFailure() {
                    onClickCustomization(null);
                }
            });
        }
    }
    /**
     * Ticked state of each option in the open modifier dialog, indexed like its dataSource. It is
     * replaced each time the dialog opens, and both the adapter callback and the OK handler use
     * it.
     */
    boolean[] selectionModifer;
    /**
     * Opens the modifier dialog with the dish's option list; it needs the line's dish id to
     * resolve to a dish in manager.
     */
    private void onClickModifier(final OrderDetail od) {
        Dish dish = manager.getDish(od.getDishId());
        openModifierForQuickAcessItems(od, dish.getOptions().getOptions(), dish);
    }
    /**
     * Exact, case-sensitive match of a trimmed comment piece against each option, trimmed; returns
     * the first index that matches, or -1. Example: options {" No ice","Extra shot"} and piece "No
     * ice" return 0, while "no ice" returns -1.
     */
    private int matchModfier(String[] arr, String modifier) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].trim().
                    compareTo(modifier)==0){
                return i;
            }
        }
        return -1;
    }
    /**
     * Shows a dialog with a tickable option list and a free-text box, both filled in from the
     * line's current comment. OK rebuilds the comment from the ticks plus the text and marks the
     * line and its order dirty. Cancel leaves the line unchanged.
     */
    private void openModifierForQuickAcessItems(final OrderDetail od, final String[] dataSource, final Dish dish){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(dish.getName());
        View v  = LayoutInflater.from(getActivity()).inflate(R.layout.edit_modifier_layout,null,false);
        builder.setView(v);
        EditText et_modifier = (EditText) v.findViewById(R.id.et_modifier);
        ImageView iv_clear = (ImageView) v.findViewById(R.id.iv_clear);
        ListView lv_modifiers = (ListView) v.findViewById(R.id.lv_modifiers);

        // A null option list skips the checklist, and the whole comment goes into the text box.
        if(null!=dataSource) {
                selectionModifer = new boolean[dataSource.length];
                BrowseQuickSetModifier adapter = new BrowseQuickSetModifier(getActivity(), dataSource, new BrowseQuickSetModifier.SelectModifier() {
                    @Override
                    public void isCheckedModifer(int indext, boolean isChecked) {
                        // The adapter reports each tick change here, so the array always matches
                        // the rows the user sees.
                        selectionModifer[indext] = isChecked;
                    }
                });
                lv_modifiers.setAdapter(adapter);

                // The comment is split on commas. Each piece is ticked if it matches an option and
                // otherwise kept as free text.
                String[] spArray = od.getComment(true, false).split(",");

                // Parts of the comment that match an option are checked, the rest goes to the edit box
                StringBuilder builderEditbox = new StringBuilder();
                for (int i = 0; i < spArray.length; i++) {
                    int position = matchModfier(dataSource, spArray[i].trim());
                    if (position == -1) {
                        // Unmatched pieces keep their original spacing and each is followed by a
                        // comma. Example: "No ice, mild, hot" with options {"No ice"} builds "
                        // mild, hot,".
                        builderEditbox.append(spArray[i]).append(",");
                    } else {
                        selectionModifer[position] = true;
                        adapter.checked(position);
                    }
                }
                adpterOrderDetail.notifyDataSetChanged();

                String remainder = builderEditbox.toString();
                if (!TextUtils.isEmpty(remainder)) {
                    // A trailing comma is dropped before the text is shown, so " mild, hot,"
                    // becomes "\n mild, hot". The text always starts with a newline.
                    if (String.valueOf(remainder.charAt(remainder.length() - 1)).compareTo(",") == 0) {
                        remainder = builderEditbox.toString().substring(0, builderEditbox.toString().length() - 1);
                        if (!TextUtils.isEmpty(remainder))
                            et_modifier.setText(new StringBuilder().append("\n").append(remainder));
                    } else {
                        remainder = builderEditbox.toString();
                        if (!TextUtils.isEmpty(remainder))
                            et_modifier.setText(new StringBuilder().append("\n").append(remainder));
                    }
                }
            }else{
                // Without options, the comment is shown as it is, again after a newline, unless it
                // is empty.
                String s = od.getComment(true, false);
                if(!TextUtils.isEmpty(s))
                    et_modifier.setText(new StringBuilder().append("\n").append(s));
            }


        iv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_modifier.setText("");
            }
        });
        et_modifier.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters just inserted. The clear icon shows after
                // typing and hides after a deletion or after the clear button empties the box.
                if (count != 0) {
                    iv_clear.setVisibility(View.VISIBLE);
                } else {
                    iv_clear.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Ticked options are joined in list order with ", ". Example: ticks at 0 and 2 of
                // {"No ice","Less sugar","Extra shot"} give "No ice, Extra shot".
                StringBuilder sb = new StringBuilder();
                int count = 0;
                if (dataSource != null) {
                    for (int i = 0; i < selectionModifer.length; i++) {
                        if (selectionModifer[i]) {
                           if (sb.length()>0) {
                                sb.append(", " + dataSource[i]);
                           }else{
                               sb.append(dataSource[i]);
                           }
                        }
                    }
                    count = 0;
                    if (!et_modifier.getText().toString().isEmpty()) {
                        // Text pieces are split on commas and trimmed, and each is appended only
                        // if the comment built so far does not already contain it as a substring.
                        // The outer loop repeats once per ticked option, but later passes add
                        // nothing new.
                        String[] spBuilder = et_modifier.getText().toString().split(",");

                        for (int i = 0; i < selectionModifer.length; i++) {
                            if (selectionModifer[i]) {
                                // count ends up as the number of ticked options, and only when the
                                // text box is non-empty; it selects the fallback below.
                                count++;
                                for (String spdata : spBuilder) {
                                    if (!sb.toString().contains(spdata.trim())) {
                                        if (sb.length() != 0) {
                                            sb.append(", " + spdata.trim());
                                        } else {
                                            sb.append(spdata.trim());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // With no ticks, an empty text box, or no option list, the raw text is appended
                // unchanged, leading newline included. Example: no ticks and "\n mild" give the
                // comment "\n mild".
                if (count == 0 )  {
                        sb.append(et_modifier.getText().toString());
                }
                od.setComment(sb.toString());
                od.setDirty(true);
                // The order's key for this line is refreshed after the comment changes, so the
                // order stays in step with the edited line.
                if (adpterOrderDetail.getExistOrder() != null) {
                    Order o = adpterOrderDetail.getExistOrder();
                    o.updateKey(od);
                    o.setDirty(true);
                }
                adpterOrderDetail.notifyDataSetChanged();
                updateView(ViewType.ORDER);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Only OK or Cancel can close the dialog; tapping outside does nothing.
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        if(null!=dialog){
                dialog.show();
                // The keyboard is hidden after showing, so the text box does not bring it up on
                // open.
                KeyboardUtils.hideSoftKeyboard(dialog);
        }
    }

    /**
     * Tapping the last item's price area sends EDIT_QUANTITY.
     */
    public void onClickButtonLastItemPrice(View v) {
        onClickButton(BUTTON_TYPE.EDIT_QUANTITY);
    }

    /**
     * Tapping the last item's quantity area sends EDIT_AUTO.
     */
    public void onClickButtonLastItemQty(View v) {
        onClickButton(BUTTON_TYPE.EDIT_AUTO);
    }

    /**
     * The last-item tile passes null instead of a view, while the numbered buttons below pass the
     * tapped view.
     */
    public void onClickButtonLastItem(View v) {
        onClickButtonV2(null);
    }

    public void onClickButton1(View v) {
        onClickButtonV2(v);
    }

    public void onClickButton2(View v) {
        onClickButtonV2(v);
    }

    public void onClickButton3(View v) {
        onClickButtonV2(v);
    }

    public void onClickButton4(View v) {
        onClickButtonV2(v);
    }

    public void onClickButton5(View v) {
        onClickButtonV2(v);
    }

    public void onClickButton6(View v) {
        onClickButtonV2(v);
    }

    public void onClickButton7(View v) {
        onClickButtonV2(v);
    }

    public void onClickButton8(View v) {
        onClickButtonV2(v);
    }

    public void onClickButton9(View v) {
        onClickButtonV2(v);
    }

    public void onClickButton10(View v) {
        onClickButtonV2(v);
    }

    /**
     * Must run before the last-item view is used; it binds a new BrowseQuickLastItemView to this
     * screen.
     */
    public void initItemButtonConfiguration() {
        quickLastItemView = new BrowseQuickLastItemView(this);
    }

    /**
     * Formats the current time and makes the adapter's order current in manager. Any exception in
     * the block is logged under the method's name and swallowed, so callers never see a failure.
     */
    public void updateConfirmCreateTime(QuickOrderItemAdapter adpterOrderDetail) {
        try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
                Date date = new Date();
                Log.d("CHECKOUT_ORDER",dateFormat.format(date));
                Long confirmDateTime = Long.valueOf(dateFormat.format(date));
                if (adpterOrderDetail.getExistOrder() != null) {
                    Log.d("CHECKOUT_ORDERad",String.valueOf(adpterOrderDetail.getExistOrder()));
                    manager.setCurOrder(adpterOrderDetail.getExistOrder());
                    if (manager.getCurOrder() != null) {
                        OrderDetail orderDetail = new OrderDetail();
                        orderDetail.setConfirmOrderTime(confirmDateTime);
                    }
                }

        } catch (Exception e) {
            Log.d("updateConfirmCreateTime",String.valueOf(e));
        }

    }

    /**
     * Confirms a fixed-amount voucher for one line. Apply sets the line's discount and then calls
     * setItemDiscount with the voucher name; Cancel changes nothing. The dialog cannot be
     * dismissed by tapping outside and is returned already shown.
     */
    public Dialog showItemDollarDiscountDialog(Activity context,
                                               final OrderDetail od,
                                               long discountId,
                                               final double discountAmount,
                                               final String discountName){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.redeem_voucher);
        builder.setMessage(R.string.redeem_voucher_description);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.apply,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                od.setDiscount(discountAmount, true);
                setItemDiscount(od, discountName, discountAmount);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        Dialog dialog = builder.create();
        dialog.show();
        return dialog;
    }
    /**
     * Same flow as the dollar dialog, except that Apply calls setDiscount instead of
     * setItemDiscount after setting the line's discount.
     */
    public Dialog showItemPercentageDiscountDialog(Activity context,
                                                  final OrderDetail od,
                                                  long discountId,
                                                  final double discountAmount,
                                                  final String discountName){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.redeem_voucher);
        builder.setMessage(R.string.redeem_voucher_description);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.apply,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                od.setDiscount(discountAmount, true);
                setDiscount(od, discountName, discountAmount);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        Dialog dialog = builder.create();
        dialog.show();
        return dialog;
    }
    /**
     * Applies an Eber reward to the whole order after confirmation. function picks one of six
     * discount kinds; any other value changes no discount but still updates the member's rewards.
     * Item kinds match lines by substring: a line qualifies when itemCode or category contains its
     * code or category name.
     */
    public Dialog showEberDiscountDialog(Activity context,
                                                   final String function,
                                                   final Order o,
                                                   final double discountAmount,
                                                   final String discountName,
                                                   final String itemCode,
                                                   final String category,
                                                   final JSONObject rewards,
                                                   final JSONObject requestRedeemReward){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.redeem_voucher);
        builder.setMessage(R.string.redeem_voucher_description);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.apply,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                DishManager.eventInfo("QuickOrder", "Click to apply the redeem reward");
                // The order's member must be an EberMember, because the cast fails otherwise. Its
                // rewards are cleared here and re-added after the switch.
                EberMember member = (EberMember) o.getMember();
                List<OrderDetail> listOrderDetail = o.getAll(false);
                member.setRewards(null);
                switch (function) {
                    case "BILL_DISCOUNT_AMOUNT":
                        for (OrderDetail od: listOrderDetail) {
                            try {
                                // Lines whose item_discount_note contains "Eber" lose their
                                // discount and note and get their original price back. A line
                                // without that key makes get throw JSONException, which is caught,
                                // so the loop moves on to the next line.
                                if (((String) od.getOthers().get("item_discount_note")).contains("Eber")) {
                                    od.setDiscount(0,true);
                                    od.setItemDiscountNote("");
                                    od.setPriceValue(od.getOriginalPriceVal(true));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                        // The bill amount becomes a negated value discount line, so a reward of 5
                        // is added as -5 and tagged "[DA]".
                        addEberDiscountByValue(o, new StringBuilder()
                                        .append("Eber #")
                                        .append(discountName)
                                        .toString(),
                                "[DA]",
                                -discountAmount);
                        o.setMember(member);

                        break;
                    case "ITEM_DISCOUNT_SKU_AMOUNT":
                        // Item kinds first clear the order's percentage and printed discount and
                        // remove any value discount lines, so bill and item rewards never apply
                        // together.
                        o.setDiscount(0);
                        o.setPrintedDiscount(0);
                        o.removeDiscountByValueOrder();
                        o.setDirty(true);

                        for (OrderDetail od: listOrderDetail) {
                            if (od.getItemCode() != null && itemCode.contains(od.getItemCode()))
                            {
                                setItemDiscount(od, new StringBuilder()
                                        .append("Eber #").append(discountName)
                                        .toString(),discountAmount);
                            }

                        }
                        break;
                    case "ITEM_DISCOUNT_CATEGORY_AMOUNT":
                        o.setDiscount(0);
                        o.setPrintedDiscount(0);
                        o.removeDiscountByValueOrder();
                        o.setDirty(true);

                        for (OrderDetail od: listOrderDetail) {
                            if (od.getCategoryNameWithoutFilter(true) != null
                                    && category.contains(od.getCategoryNameWithoutFilter(true))) {
                                setItemDiscount(od, new StringBuilder()
                                        .append("Eber #").append(discountName)
                                        .toString(), discountAmount);
                            }

                        }

                        break;
                    case "BILL_DISCOUNT_PERCENTAGE":
                        for (OrderDetail od: listOrderDetail) {
                            try {
                                if (((String) od.getOthers().get("item_discount_note")).contains("Eber")) {
                                    od.setDiscount(0,true);
                                    od.setItemDiscountNote("");
                                    od.setPriceValue(od.getOriginalPriceVal(true));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                        // The percentage bill reward removes value discount lines and sets the
                        // order discount and its note. Unlike the item kinds, it leaves the
                        // printed discount as it is.
                        o.removeDiscountByValueOrder();
                        o.setDirty(true);
                        o.setDiscount(discountAmount);
                        o.setDiscountNote("Eber #" + discountName);
                        break;
                    case "ITEM_DISCOUNT_SKU_PERCENTAGE":
                        o.setDiscount(0);
                        o.setPrintedDiscount(0);
                        o.removeDiscountByValueOrder();
                        o.setDirty(true);

                        for (OrderDetail od: listOrderDetail) {
                            if (od.getItemCode() != null && itemCode.contains(od.getItemCode()))
                            {
                                setItemPercentageDiscount(od, new StringBuilder()
                                        .append("Eber #").append(discountName)
                                        .toString(),discountAmount);
                            }

                        }
                        break;
                    case "ITEM_DISCOUNT_CATEGORY_PERCENTAGE":
                        o.setDiscount(0);
                        o.setPrintedDiscount(0);
                        o.removeDiscountByValueOrder();
                        o.setDirty(true);

                        for (OrderDetail od: listOrderDetail) {
                            if (od.getCategoryNameWithoutFilter(true) != null
                                    && category.contains(od.getCategoryNameWithoutFilter(true))) {
                                setItemPercentageDiscount(od, new StringBuilder()
                                        .append("Eber #").append(discountName)
                                        .toString(), discountAmount);
                            }

                        }

                        break;
                }

                // The new reward is recorded and replaces any earlier redeem request, and the
                // member is set on the order again before the list refreshes.
                member.addRewards(rewards);
                member.removePrevRequestRedeemReward();
                member.addRequestRedeemReward(requestRedeemReward);
                o.setMember(member);
                adpterOrderDetail.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        Dialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Turns one Eber line into a standard item discount. Apply removes the line from the order and
     * deletes its stored record by global id before adding a negated discount tagged "Std[DA]".
     * Example: an amount of 3 is added as -3.
     */
    public Dialog showEberDiscountDialog(Activity context,
                                         final Order order,
                                         final OrderDetail od,
                                         final long discountId,
                                         final double discountAmount,
                                         final String discountName){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.redeem_voucher);
        builder.setMessage(R.string.redeem_voucher_description);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.apply,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                order.removeEberOrder(od);
                manager.getOrderDataSource().deleteOrderDetailByGlobalId(od.getGlobalId());
                addItemDiscount(order, discountId, discountName, "Std[DA]",
                        -discountAmount);

            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        Dialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

}

/*
 * Handles the checkout screen's results from payment and loyalty-member screens, and applies bill
 * and item discounts to the current order. Payment results refresh the adapter's payment and then
 * mark the bill as paid or print it. Result codes 400 to 403 from other screens carry member JSON
 * that is parsed into an EberMember and attached to the order, together with a redeemed reward,
 * issued points, or removal of every "Eber" discount. Three discount helpers rewrite an
 * OrderDetail's price and note from its stored original price. The tutorial callbacks step the
 * shared static tutorialStep through a fixed sequence of simulated taps.
 */
package com.peldetia.android.cafe.v1;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.ActionMode;
import android.view.Display;
import android.widget.AdapterView;
import com.peldetia.android.R;
import com.peldetia.android.cafe.control.AdapterLinearLayout;
import com.peldetia.android.cafe.data.InterfaceBookmarkDialog;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.payment.PaymentActivity;
import com.peldetia.android.cafe.v1.adapter.CheckOutItemAdapter;
import com.welnetia.sdk.CRM.Eber.EberMember;
import com.welnetia.sdk.CRM.Eber.IssuePointsResults;
import com.welnetia.sdk.CRM.Eber.RedeemResults;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.DishManagerObserver;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;

import java.text.DecimalFormat;
import java.util.List;

import nl.evlemex.keyboard.CustomKeyboard;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckOut extends Activity implements AdapterView.OnItemClickListener, DishManagerObserver, ActionMode.Callback, TutorialView.TutorialListener, InterfaceBookmarkDialog {

    /**
     * Only PENDING and BILLING are tested by next(); any other value of tutorialStep makes next()
     * finish the tutorial.
     */
    public static enum Mode {PENDING, BILLING, PAID, REFUND, CANCEL};
    AdapterLinearLayout listView;

    DishManager manager = null;

    Order order = null;

    CustomKeyboard mCustomKeyboard = null;

    /**
     * Static, so every CheckOut instance shares one adapter; onActivityResult reads both the
     * payment and the existing order from it.
     */
    public static CheckOutItemAdapter adapter;

    public boolean isViewInstruction = true;
    /**
     * Index of the list row that the first tutorial step taps, here the second child of listView.
     */
    private int chooseItem = 1;
    /**
     * Static, so the tutorial position survives when this activity is recreated.
     */
    public static Mode tutorialStep = Mode.PENDING;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Request codes 1 and 2 both mark the bill as paid, and code 2 also prints it.
        if (requestCode == PaymentActivity.PAYMENT_RETURN_CODE_1 || requestCode == PaymentActivity.PAYMENT_RETURN_CODE_2) {
            if (resultCode == PaymentActivity.PAYMENT_RESULT_CODE_SUCCESS) {
                boolean isPrinting = requestCode == PaymentActivity.PAYMENT_RETURN_CODE_2;
                // The payment values are updated and refreshed before the bill is marked paid, so
                // onClickPaidBill gets the adapter's current payment.
                adapter.getPayment().updateValue();
                adapter.getPayment().refresh(true, true);
                onClickPaidBill(this, isPrinting, order, adapter.getPayment());
                // The payment update task runs only on the non-printing path.
                if (!isPrinting) {
                    TaskHelper.execute(CheckOut.this, new AsyncTaskUpdatePayment(true), new Integer[]{1});
                }
            }
        }
        else if (requestCode == PaymentActivity.PAYMENT_RETURN_CODE_3 || requestCode == PaymentActivity.PAYMENT_RETURN_CODE_4 || requestCode == PaymentActivity.PAYMENT_RETURN_CODE_6) {
            // Request codes 3, 4 and 6 print the paid bill; code 6 always prints, and the others
            // print only for code 4.
            if (resultCode == PaymentActivity.PAYMENT_RESULT_CODE_SUCCESS) {

                if (requestCode == PaymentActivity.PAYMENT_RETURN_CODE_6) {
                    adapter.getPayment().updateValue();
                    adapter.getPayment().refresh(true, true);
                    onClickPrintPaidBill(this, true, order, adapter.getPayment());
                } else {
                    boolean isPrinting = requestCode == PaymentActivity.PAYMENT_RETURN_CODE_4;
                    adapter.getPayment().updateValue();
                    adapter.getPayment().refresh(true, true);
                    onClickPrintPaidBill(this, isPrinting, order, adapter.getPayment());
                }
            }
        }else {
            // Any other request code is handled by its result code; codes 400 to 403 carry member
            // JSON in the "member" extra.
            if(resultCode == 400 ){
                String rewardType = data.getExtras().getString("discount_type", null);

                String discountSku = data.getExtras().getString("discount_sku");
                int discountAmount = data.getExtras().getInt("discount_amount", 0);
                String discountName = data.getExtras().getString("discount_name");
                String memberStr = data.getExtras().getString("member");
                String dataResultStr = (String) data.getExtras().getString("dataresult");
                String category = data.getExtras().getString("discount_category");
                String stackable = data.getExtras().getString("stackable", null);
                String redeem_code = data.getExtras().getString("redeem_code", null);

                // This local order shadows the field and always comes from the adapter, so every
                // change below lands on the adapter's order.
                Order order = adapter.getExistingOrder();
                List<OrderDetail> list = order.getAll(false);

                JSONObject req_redeem_json = null;
                try {

                    JSONObject member = new JSONObject(memberStr);
                    JSONObject dataResultJsonObj = new JSONObject(dataResultStr);
                    // The redeem result is stored on the order before the member is resolved, so
                    // it stays even if the dialog path returns early or parsing fails later.
                    RedeemResults redeemResults = new RedeemResults(dataResultJsonObj);
                    order.setRedeemReward(redeemResults);
                    EberMember eberMember = new EberMember(member);


                    // An EberMember already on the order is reused, so earlier rewards build up on
                    // it; the object built from the JSON is then dropped, and only its display
                    // name, id, phone and email are copied over.
                    if (order.getMember() != null && order.getMember() instanceof EberMember) {
                        eberMember = (EberMember) order.getMember();
                    }
                    eberMember.setDisplay_name(member.getString("display_name"));
                    eberMember.setMemberId(member.getString("id"));
                    // Phone and phone code are set only when both keys exist, so they never get
                    // out of step.
                    if (member.has("phone_code") && member.has("phone")) {
                        eberMember.setPhone(member.getString("phone"));
                        eberMember.setPhone_code(member.getString("phone_code"));
                    }

                    if (member.has("email")) {
                        eberMember.setEmail(member.getString("email"));
                    }

                    JSONObject req_redeem = new JSONObject();
                    req_redeem.put("pos_redeem_method", rewardType);
                    req_redeem.put("pos_redeem_category", category);
                    req_redeem.put("pos_redeem_sku", discountSku);
                    // The amount goes under one of two keys by type: "amount" with 5 puts
                    // pos_redeem_amount=5, and any other type puts pos_redeem_percentage=5.
                    if (rewardType.equals("amount")) {
                        req_redeem.put("pos_redeem_amount", discountAmount);
                    } else {
                        req_redeem.put("pos_redeem_percentage", discountAmount);
                    }
                    req_redeem.put("redeem_code", redeem_code);
                    req_redeem.put("redeem_name", discountName);
                    req_redeem.put("pos_redeem_extra", stackable);
                    req_redeem_json = req_redeem;

                    String reward_Type = eberMember.getRewardType(req_redeem_json);

                    // When the member cannot take this reward, the dialog handles it and the
                    // method returns before the member is attached or any price changes.
                    if(!eberMember.canApplyMore(req_redeem)){
                        DishManager.eventInfo("PaymentManager", "Can not apply more need show popup");
                        showEberDiscountDialog(getActivity(), reward_Type, order, discountAmount, "Eber #" + discountName, discountSku, category, req_redeem_json, dataResultJsonObj);
                        return;
                    }else{
                        eberMember.addRewards(req_redeem);
                        eberMember.addRequestRedeemReward(dataResultJsonObj);

                    }

                    // The member is attached and the order details are updated before the discount
                    // is applied, so this happens for any reward type.
                    order.setMember(eberMember);
                    order.setMembership(eberMember.getMemberId());
                    order.updateMemberOrderDetails(eberMember);


                    // Unknown type strings leave -1, so no case below matches, but the reward is
                    // still recorded on the member.
                    int reward_type = -1;
                    switch (reward_Type){

                        case "BILL_DISCOUNT_AMOUNT":
                            reward_type = 0;
                            break;
                        case "BILL_DISCOUNT_PERCENTAGE":
                            reward_type = 1;
                            break;
                        case "ITEM_DISCOUNT_SKU_AMOUNT":
                            reward_type = 2;
                            break;
                        case "ITEM_DISCOUNT_SKU_PERCENTAGE":
                            reward_type = 3;
                            break;
                        case "ITEM_DISCOUNT_CATEGORY_AMOUNT":
                            reward_type = 4;
                            break;
                        case "ITEM_DISCOUNT_CATEGORY_PERCENTAGE":
                            reward_type = 5;
                            break;
                    }

                    switch (reward_type){

                        case 0:

                            // A bill amount becomes a virtual line priced "[DA]" with a negative
                            // value, for example 5 becomes -5.
                            addEberDiscountByValue("Eber #" + discountName, "[DA]", -discountAmount);
                            order.setMember(eberMember);
                            break;
                        case 1:
                            // A bill percentage first removes any value discount on the order,
                            // then sets the order-level rate and note.
                            order.removeDiscountByValueOrder();
                            order.setDirty(true);
                            order.setDiscount(discountAmount);
                            order.setDiscountNote("Eber #" + discountName);
                            break;
                        case 2:

                            // Matching is by substring, so discountSku may hold several codes:
                            // "A1,B2" matches item "A1", and it would also match an item "A".
                            for (OrderDetail detail : list) {
                                if (detail.getItemCode() != null && discountSku.contains(detail.getItemCode()))
                                    setItemDiscount(detail, "Eber #" + discountName, discountAmount);

                            }

                            break;
                        case 3:
                            // The SKU percentage case needs an exact match, unlike the SKU amount
                            // case above.
                            for (OrderDetail detail : list) {
                                if (detail.getItemCode() != null && detail.getItemCode().equals(discountSku) )
                                    setItemPercentageDiscount(detail, "Eber #" + discountName, discountAmount);
                            }
                            break;
                        case 4:
                            // Items with no category name are skipped; the others match when their
                            // name is a substring of the reward's category.
                            for (OrderDetail detail : list) {
                                if(detail.getCategoryNameWithoutFilter(true) != null) {
                                    if (category.contains(detail.getCategoryNameWithoutFilter(true)))
                                        setItemDiscount(detail, "Eber #" + discountName, discountAmount);
                                }
                            }
                            break;
                        case 5:
                            for (OrderDetail detail : list) {
                                if(detail.getCategoryNameWithoutFilter(true) != null) {
                                    if (category.contains(detail.getCategoryNameWithoutFilter(true)))
                                        setItemPercentageDiscount(detail, "Eber #" + discountName, discountAmount);
                                }
                            }
                            break;
                    }

                } catch (JSONException e) {
                    // On a parse error, anything already set on the order, such as the redeem
                    // result, is kept.
                    DishManager.eventError("PaymentManager", "Parse Json data error400");
                }

            } else if(resultCode == 401) {
                // Result 401 records issued points on the order and attaches the member.
                String memberStr = data.getExtras().getString("member");
                String dataResult = (String) data.getExtras().getString("dataresult");
                double amount = (double) data.getExtras().getDouble("amount");
                try {

                    Order order = adapter.getExistingOrder();

                    JSONObject member = new JSONObject(memberStr);
                    JSONObject dataResultJsonObj = new JSONObject(dataResult);
                    IssuePointsResults issuePointsResults = new IssuePointsResults(dataResultJsonObj);

                    order.setIssuePoints(issuePointsResults);

                    // Unlike result 400, this always builds a new member object and does not reuse
                    // the one already on the order.
                    EberMember eberMember = new EberMember(member);
                    eberMember.setDisplay_name(member.getString("display_name"));
                    eberMember.setMemberId(member.getString("id"));
                    if (member.has("phone_code") && member.has("phone")) {
                        eberMember.setPhone(member.getString("phone"));
                        eberMember.setPhone_code(member.getString("phone_code"));
                    }

                    if (member.has("email")) {
                        eberMember.setEmail(member.getString("email"));
                    }

                    // The points transaction is logged with empty second and third fields and the
                    // amount from the extras.
                    eberMember.addTransaction(issuePointsResults.getTransactionNo(), "", "", amount);

                    order.setMember(eberMember);
                    order.setMembership(eberMember.getMemberId());
                    order.updateMemberOrderDetails(eberMember);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The list is refreshed even when parsing failed.
                adapter.notifyDataSetChanged();

            } else if (resultCode == 402) {
                // Result 402 undoes every discount whose item note contains "Eber" and detaches
                // the member.
                Order order = adapter.getExistingOrder();
                List<OrderDetail> list = order.getAll(false);

                for (OrderDetail detail : list) {
                    try {
                        // Each item has its own try, so a JSON error on one item does not stop the
                        // loop.
                        String note = (String) detail.getOthers().get("item_discount_note");
                        if(note.contains("Eber")) {
                            // Virtual "[DA]" bill-amount lines are removed outright and skip the
                            // reset below.
                            if (detail.getDishId() == OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL
                                    && detail.getPriceName().equals("[DA]")) {
                                order.removeEberOrder(detail);
                                continue;
                            }
                            // Other matched items go back to their original price with no rate and
                            // no note.
                            detail.setDiscount(0.00d,true);
                            detail.setItemDiscountNote("");
                            detail.setPriceValue(detail.getOriginalPriceVal(true));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The member, membership id and value discount are cleared, and the order is
                // marked dirty so its totals are recalculated.
                order.setMember(null);
                order.setMembership(null);
                order.removeDiscountByValueOrder();
                order.setDirty(true);
                order.updateMemberOrderDetails(null);
                adapter.notifyDataSetChanged();

            } else if (resultCode == 403) {

                // Result 403 only attaches the member; no reward, points or discount change.
                String memberStr = data.getExtras().getString("member");
                Order order = adapter.getExistingOrder();
                try {

                JSONObject member = new JSONObject(memberStr);

                EberMember eberMember = new EberMember(member);
                eberMember.setDisplay_name(member.getString("display_name"));
                eberMember.setMemberId(member.getString("id"));
                if (member.has("phone_code") && member.has("phone")) {
                    eberMember.setPhone(member.getString("phone"));
                    eberMember.setPhone_code(member.getString("phone_code"));
                }

                if (member.has("email")) {
                    eberMember.setEmail(member.getString("email"));
                }

                order.setMember(eberMember);
                order.setMembership(eberMember.getMemberId());
                order.updateMemberOrderDetails(eberMember);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Refreshes the list even when parsing failed, matching the other member branches.
            adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Applies a percentage discount to one item, always computed from its stored original price,
     * so repeated calls do not stack.
     */
    private void setDiscount(OrderDetail pod, String note, double discountRate) {
        DishManager dishMgr = manager;
        double userDiscount = dishMgr.userAllowableDiscount();

        DecimalFormat formatterCurrency;
        Dish dish;

        // A rate above the user's allowed discount shows a dialog and leaves the item untouched.
        if(discountRate > userDiscount ){
            AlertUtils.showDialogMsg(this,  R.string.title_no_permission , manager.getContext ().getString(R.string.msg_no_permmsion_discount, discountRate));
            return;
        }

        // items marked "[ND]" take no discount
        if( pod.getDishName() != null && pod.getDishName().contains("[ND]") ) {
            showToast(getString(R.string.can_not_apply_discount) + " " + pod.getDishName());
            return;
        }

        // A "[ND]" price name blocks the discount just like a "[ND]" dish name; the toast names
        // the dish in both cases.
        if( pod.getPriceName() != null && pod.getPriceName().contains("[ND]") ) {
            showToast(getString(R.string.can_not_apply_discount) + " " +  pod.getDishName());

            return;
        }


        // Clears the order's cache and picks the order's currency formatter, or the manager's
        // default when there is no order.
        if (order != null) {
            order.resetCache();
            formatterCurrency = order.getFormatterCurrency();
        } else {
            DishManager dm = DishManager.getInstance();
            formatterCurrency = dm.getCurrencyFormat (false);
        }

        // A zero rate restores the original price and clears both message and note; the rate 0 is
        // still stored below.
        if( discountRate == 0.00f ){
            pod.setPriceValue (pod.getOriginalPriceVal (false));
            pod.setMessage ("");
            pod.setItemDiscountNote ("");

        }else{
            // The base is the stored original price, or the current price when the original is
            // zero.
            double nOrgPriceVal = pod.getOriginalPriceVal (false);
            double nPriceVal = 0;
            dish = dishMgr.getDish(pod.getDishId ());

            if( nOrgPriceVal == 0.0f ){
                nPriceVal = pod.getPriceValue ();
            }else{
                nPriceVal = nOrgPriceVal;
            }

            // A note ending in "#" is used without the "#" and with no suffix: "Promo#" becomes
            // "Promo"; other notes get the percent in brackets.
            if(note.endsWith ("#")) {
                pod.setItemDiscountNote(note.substring(0, note.length() - 1));
            }else{
                pod.setItemDiscountNote(note + " " + "(" + manager.formatPercent (discountRate) + ")");
            }

            // Saves the base as the original price when none is stored, or when the stored value
            // is zero and the current price is positive, so later calls start from the
            // undiscounted price.
            if( !pod.hasOriginalPriceVal (false) || ( nOrgPriceVal == 0.0f && nPriceVal > 0.0f )  ) {
                pod.setOriginalPriceVal (nPriceVal);
            }

            if( nPriceVal < 0.0f ) {
                // no price to discount
                DishManager.eventError("PaymentManager", "Price(" + Double.toString(nPriceVal) + ")is negative so cannot give discount");
                AlertUtils.showToast(this, R.string.msg_discount_is_not_allowed_neg_price);

            } else if (nPriceVal == 0.0f) {
                // free dish
                if(discountRate == 100.0f) {
                    pod.setPriceValue (new Double(0.0));
                    if(note.endsWith ("#")) {
                        pod.setItemDiscountNote(note.substring(0, note.length() - 1));
                    }else{
                        pod.setItemDiscountNote(note  );
                    }

                }

            } else if( discountRate == 100.0f ) {
                pod.setPriceValue (new Double(0.0));
                if(note.endsWith ("#")) {
                    pod.setItemDiscountNote(note.substring(0, note.length() - 1));
                }else{
                    pod.setItemDiscountNote(note + " @ " + manager.formatPrice (nPriceVal, false));
                }
            }else {
                // For example, price 12.00 at rate 25 gives 12*75/100 = 9.00, then formatted with
                // the chosen currency formatter.
                pod.setPriceValue (manager.getPriceFormatted(formatterCurrency, nPriceVal * (100-discountRate)/100));
                if(note.endsWith ("#")) {
                    pod.setItemDiscountNote(note.substring(0, note.length() - 1));
                }else{
                    String strDiscount = manager.formatPercent (discountRate);
                    // Open dishes leave out the " @ price" suffix.
                    if( dish!= null && dish.isOpen() ) {
                        pod.setItemDiscountNote(note + " " + strDiscount);
                    }else {
                        pod.setItemDiscountNote(note + " " + strDiscount + " @ " + manager.formatPrice (nPriceVal, false) );
                    }
                }
            }
        }

        // The rate is stored and the item marked dirty on every path that got past the checks.
        pod.setDiscount (discountRate, true);
        pod.setDirty (true);


    }

    /**
     * Applies a fixed-amount item discount by subtracting it from the original price; the
     * permission check compares the amount with the same allowable-discount limit used for rates.
     */
    private void setItemDiscount(OrderDetail pod, String note, double discountValue) {
        DishManager dishMgr = manager;
        double userDiscount = dishMgr.userAllowableDiscount();

        DecimalFormat formatterCurrency;
        Dish dish;

        if(discountValue > userDiscount ){
            AlertUtils.showDialogMsg(this,  R.string.title_no_permission , manager.getContext ().getString(R.string.msg_no_permmsion_discount, discountValue));
            return;
        }

        // items marked "[ND]" take no discount
        if( pod.getDishName() != null && pod.getDishName().contains("[ND]") ) {
            showToast(getString(R.string.can_not_apply_discount) + " " + pod.getDishName());
            return;
        }

        if( pod.getPriceName() != null && pod.getPriceName().contains("[ND]") ) {
            showToast(getString(R.string.can_not_apply_discount) + " " + pod.getDishName());

            return;
        }


        if (order != null) {
            order.resetCache();
            formatterCurrency = order.getFormatterCurrency();
        } else {
            DishManager dm = DishManager.getInstance();
            formatterCurrency = dm.getCurrencyFormat (false);
        }

        if( discountValue == 0.00f ){
            pod.setPriceValue (pod.getOriginalPriceVal (false));
            pod.setMessage ("");
            pod.setItemDiscountNote ("");

        }else{
            double nOrgPriceVal = pod.getOriginalPriceVal (false);
            double nPriceVal = 0;
            dish = dishMgr.getDish(pod.getDishId ());

            if( nOrgPriceVal == 0.0f ){
                nPriceVal = pod.getPriceValue ();
            }else{
                nPriceVal = nOrgPriceVal;
            }


            // The original price is saved before subtracting, so a second call subtracts from the
            // undiscounted price and does not stack.
            if( !pod.hasOriginalPriceVal (false) || ( nOrgPriceVal == 0.0f && nPriceVal > 0.0f )  ) {
                pod.setOriginalPriceVal (nPriceVal);
            }

            if( nPriceVal < 0.0f ) {
                // no price to discount
                DishManager.eventError("PaymentManager", "Price(" + Double.toString(nPriceVal) + ")is negative so cannot give discount");
                AlertUtils.showToast(this, R.string.msg_discount_is_not_allowed_neg_price);

            } else if (nPriceVal == 0.0f) {
                // free dish
                if(discountValue == 100.0f) {
                    pod.setPriceValue (new Double(0.0));
                    if(note.endsWith ("#")) {
                        pod.setItemDiscountNote(note.substring(0, note.length() - 1));
                    }else{
                        pod.setItemDiscountNote(note  );
                    }

                }

            }else {
                // For example, price 10.00 with amount 3 gives 7.0, and note "Eber #Coffee"
                // becomes "Eber #Coffee#3.0 #Eber".
                pod.setPriceValue (nPriceVal - discountValue);
                if(note.endsWith ("#")) {
                    pod.setItemDiscountNote(note.substring(0, note.length() - 1) + " #" + "Eber");
                }else{
                    pod.setItemDiscountNote(note + "#" + discountValue + " " + "#" + "Eber");

                }
            }
        }

        // The amount, not a rate, is stored as the item's discount.
        pod.setDiscount (discountValue, true);
        pod.setDirty (true);


    }

    /**
     * A percentage variant used by rewards: it has the same checks and price maths as setDiscount
     * but passes a null formatter, and it changes only the price and note; the rate is not stored
     * through setDiscount.
     */
    private void setItemPercentageDiscount(OrderDetail pod, String note, double discountRate) {
        DishManager dishMgr = manager;
        double userDiscount = dishMgr.userAllowableDiscount();

        Dish dish;

        if(discountRate > userDiscount ){
            AlertUtils.showDialogMsg(this,  R.string.title_no_permission , manager.getContext ().getString(R.string.msg_no_permmsion_discount, discountRate));
            return;
        }

        // items marked "[ND]" take no discount
        if( pod.getDishName() != null && pod.getDishName().contains("[ND]") ) {
            showToast(getString(R.string.can_not_apply_discount) + " " + pod.getDishName());
            return;
        }

        if( pod.getPriceName() != null && pod.getPriceName().contains("[ND]") ) {
            showToast(getString(R.string.can_not_apply_discount) + " " +  pod.getDishName());

            return;
        }


        if( discountRate == 0.00f ){
            pod.setPriceValue (pod.getOriginalPriceVal (false));
            pod.setMessage ("");
            pod.setItemDiscountNote ("");

        }else{
            double nOrgPriceVal = pod.getOriginalPriceVal (false);
            double nPriceVal = 0;
            dish = dishMgr.getDish(pod.getDishId ());

            if( nOrgPriceVal == 0.0f ){
                nPriceVal = pod.getPriceValue ();
            }else{
                nPriceVal = nOrgPriceVal;
            }

            if(note.endsWith ("#")) {
                pod.setItemDiscountNote(note.substring(0, note.length() - 1));
            }else{
                pod.setItemDiscountNote(note + " " + "(" + manager.formatPercent (discountRate) + ")");
            }

            if( !pod.hasOriginalPriceVal (false) || ( nOrgPriceVal == 0.0f && nPriceVal > 0.0f )  ) {
                pod.setOriginalPriceVal (nPriceVal);
            }

            if( nPriceVal < 0.0f ) {
                // no price to discount
                DishManager.eventError("PaymentManager", "Price(" + Double.toString(nPriceVal) + ")is negative so cannot give discount");
                AlertUtils.showToast(this, R.string.msg_discount_is_not_allowed_neg_price);

            } else if (nPriceVal == 0.0f) {
                // free dish
                if(discountRate == 100.0f) {
                    pod.setPriceValue (new Double(0.0));
                    if(note.endsWith ("#")) {
                        pod.setItemDiscountNote(note.substring(0, note.length() - 1));
                    }else{
                        pod.setItemDiscountNote(note  );
                    }

                }

            }else if( discountRate == 100.0f ) {
                pod.setPriceValue (new Double(0.0));
                if(note.endsWith ("#")) {
                    pod.setItemDiscountNote(note.substring(0, note.length() - 1));
                }else{
                    pod.setItemDiscountNote(note + " @ " + manager.formatPrice (nPriceVal, false));
                }
            }else {
                // For example, price 8.00 at rate 10 gives 8*90/100 = 7.20.
                pod.setPriceValue (manager.getPriceFormatted(null, nPriceVal * (100-discountRate)/100));
                if(note.endsWith ("#")) {
                    pod.setItemDiscountNote(note.substring(0, note.length() - 1));
                }else{
                    String strDiscount = manager.formatPercent (discountRate);
                    if( dish!= null && dish.isOpen() ) {
                        pod.setItemDiscountNote(note + " " + strDiscount);
                    }else {
                        pod.setItemDiscountNote(note + " " + strDiscount + " @ " + manager.formatPrice (nPriceVal, false) );
                    }
                }
            }
        }
        pod.setDirty (true);
    }

    /**
     * Each tutorial callback advances one step: it taps a row, then bills and points at the paid
     * button, then pays and closes.
     */
    @Override
    public void next() {
        if(tutorialStep == Mode.PENDING){
            tutorialStep = Mode.BILLING;
            // Simulates a tap on row chooseItem with no parent view and id 0.
            onItemClick(null, listView.getChildAt(chooseItem), chooseItem, 0);
        }else if (tutorialStep == Mode.BILLING){
            tutorialStep = Mode.PAID;
            onClickBilled(null);
            // The paid-button highlight is placed from screen fractions: on 1080x1920 the button
            // is 216x211, so the rect is (864, 1076, 1080, 1287).
            Display display = getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);

            int width = point.x;
            int height = point.y;
            int btnWidth = width*20/100;
            int btnHeight = height*11/100;

            int top = height - btnHeight*4;
            int left = width - btnWidth;
            Rect rect = new Rect(left, top, left + btnWidth, top + btnHeight);
            TutorialView.getInstance().addTutorialView(this, this, rect, R.layout.tutorial_button_paid, R.string.tutorial_paid);
            // Turns off this instance's tutorial so addTutorial does nothing afterwards.
            isViewInstruction = false;
        }else {
            // Final step: presses the keyboard's paid key, closes the tutorial order and finishes
            // the activity.
            mCustomKeyboard.onClickPaidKey();
            TutorialView.getInstance().finishOrder();
            finish();
        }
    }

    @Override
    public void viewFail() {
        // When the tutorial view cannot be shown, CheckTask is tried again after 600 ms.
        Handler handler = new Handler();
        handler.postDelayed(new CheckTask(), 600);
    }

    private void addTutorial(int time){

        // Runs only when both the static TutorialView flag and this instance's flag are set; the
        // action bar is hidden before CheckTask is scheduled.
        if(TutorialView.isViewInstruction && isViewInstruction) {
            getActionBar().hide();

            Handler handler = new Handler();
            handler.postDelayed(new CheckTask(), time);
        }

    }
}

/*
 * Runs a quick-order screen. The back key is resolved through a fixed priority: close overlays
 * first, then save a dirty order, then return to the home or default view, and only then finish.
 * onResume checks that the manager is alive, the device lock, an inactivity logout and an optional
 * password dialog. onActivityResult takes results from other activities. It refreshes the current
 * order, looks up dishes from a scanned barcode, moves the tutorial on, or attaches member data
 * and reward discounts to the order held by the order-detail adapter. The static step counter is
 * shared by every instance and links the back key to tutorial results.
 */
package com.peldetia.android.cafe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.QuickDishItemAdapterV2;
import com.peldetia.android.cafe.adapter.QuickDishItemAdapterV3;
import com.peldetia.android.cafe.adapter.QuickOrderItemAdapter;
import com.peldetia.android.cafe.adapter.TableItemAdapter;
import com.peldetia.android.cafe.helper.ActivityHelper;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.payment.PaymentActivity;
import com.peldetia.android.cafe.quickOrderCustomize.models.Items;
import com.peldetia.android.cafe.sampleMenu.TutorialCheckListHelper;
import com.peldetia.android.cafe.scanner.IntentIntegrator;
import com.peldetia.android.cafe.scanner.IntentResult;
import com.welnetia.sdk.CRM.Eber.EberMember;
import com.welnetia.sdk.CRM.Eber.IssuePointsResults;
import com.welnetia.sdk.CRM.Eber.RedeemResults;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.data.Usage;
import com.welnetia.sdk.data.UserLogin;
import com.welnetia.sdk.setting.PrefManager;
import java.util.ArrayList;
import java.util.List;

import nl.evlemex.keyboard.CustomKeyboard;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowseQuick extends AbstractUpdateNetwork
        implements AdapterView.OnItemClickListener, TutorialView.TutorialListener, View.OnTouchListener {

    public enum ViewType{
        INTRO, TABLE, ORDER, SAVED, PAID, BARCODE, HISTORY
    }

    /**
     * Tutorial position. Because it is static, every instance shares it. The back key rewinds it,
     * and a cancelled tutorial result lowers it by one.
     */
    public static int step = 0;
    QuickDishItemAdapterV2 adapterBrowse;
    /**
     * Barcode lookups use this adapter when isQuickAdvanceView is true and adapterBrowse
     * otherwise.
     */
    private QuickDishItemAdapterV3 adapterV3Actions;
    /**
     * Holds the order being edited. Its getExistOrder supplies the order for saving on back and
     * for every member and reward result.
     */
    public QuickOrderItemAdapter adpterOrderDetail;

    DishManager manager = null;
    /**
     * When true and a payment layout exists, back first brings the payment pane back instead of
     * leaving.
     */
    boolean mobileView = true;
    /**
     * Null means the table-view preference has not been read yet, so checkStartView reads it only
     * once per instance.
     */
    Boolean showTableView = null;
    private boolean isQuickAdvanceView = false;

    ViewType vType;
    ProgressBar progressBar_quick;
    /**
     * True while the password dialog is open, so a later onResume does not open a second one. Both
     * dialog outcomes set it back to false.
     */
    boolean showLoginDialog = false;
    /**
     * Milliseconds of the last onPause. It stays 0 until the first pause, which skips the
     * inactivity check on the first resume.
     */
    long lastPauseTime = 0;
    TableItemAdapter tableItemAdapter;
    EditText evBarcode;
    /**
     * Result of the last barcode lookup. It is reset to null before each scan so an earlier match
     * is never reused.
     */
    List<PriceDish> searchDish = null;
    /**
     * onBackPressedV2 only goes on to the normal back handling when this is true after
     * configureActions runs.
     */
    boolean isFinishActivity = false;
    private AlertDialog mDialogDishModifier;
    CustomKeyboard mCustomKeyboard;
    /**
     * When set, back returns to this view before the default view. It is cleared once that view is
     * reached.
     */
    ViewType homeViewType = null;
    /**
     * Item panel. Back closes it before anything else that returns.
     */
    LinearLayout vItemView = null;


    @Override
    public void onBackPressed() {
        backPressConfig();
    }

    /**
     * Each branch that acts returns, so one press does exactly one thing: hide the keyboard, close
     * the item panel, restore the payment pane, save the order, or switch view. The activity
     * finishes only when none of these apply.
     */
    public void backPressConfig() {
        // While the tutorial checklist is shown, back rewinds one step, except that step 4 jumps
        // to step 1. For example, 3 becomes 2 and 4 becomes 1, while 0 and 1 stay. This branch
        // does not return, so the rest of the handling still runs.
        if (TutorialCheckListHelper.isCheckListShow(this)) {
            if (step > 1) {
                if (step == 4) {
                    step = 1;
                } else {
                    step--;
                }
                addTutorial();
            }
        }
        if(mCustomKeyboard.isCustomKeyboardVisible()){
            mCustomKeyboard.hideCustomKeyboard();
            return;
        }
        if(vItemView!= null && vItemView.getVisibility() == View.VISIBLE){
            onClickCloseItemView(null);
            return;
        }
        // On the mobile layout the payment pane and the item list take turns on screen. If the
        // payment pane is hidden, it is shown and the list hidden, and that uses up the press.
        if (mobileView && findViewById(R.id.layoutPayment) != null) {
            if (findViewById(R.id.layoutPayment).getVisibility() != View.VISIBLE) {
                findViewById(R.id.layoutPayment).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutItemList).setVisibility(View.GONE);
                progressBar_quick.setVisibility(View.GONE);
                return;
            }
        }
        Order order = adpterOrderDetail.getExistOrder();
        // A dirty or print-dirty order stops the exit. Unsaved edits with auto-save off ask the
        // user. Otherwise saveOrder(true) runs at once: auto-save is on, or only the print state
        // is dirty.
        if (order != null && (order.getDirty() || order.getPrintDirty())) {
            if (order.getDirty() && !PrefManager.getQuickOrderAutoSave(this)) {
                askSaveOrder();
            } else {
                saveOrder(true);
            }
            return;
        }
        // Home view comes first. homeViewType is then cleared, so the next press compares against
        // the default view, and finish runs only once that view is showing.
        if (homeViewType != null && vType != homeViewType) {
            newOrder(homeViewType);
            return;
        }
        homeViewType = null;
        if (vType != getDefaultViewType()) {
            newOrder(getDefaultViewType());
            return;
        }
        finish();
    }

    public void onBackPressedV2(Items items){


        // configureActions runs before the check because isFinishActivity is read right after it.
        configureActions(items, false);
        if(!isFinishActivity){
            return;
        }
        backPressConfig();

    }

    @Override
    protected void onStart() {
        super.onStart();
        DishManager.logEvent("QuickOrder");
        AnalyticsManager.reportActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing on this screen works without a live DishManager, so the user is told to restart
        // and the activity closes.
        if (manager == null || manager.isDestory()) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // While the device lock dialog is shown, the rest of resume waits.
        if (AlertUtils.showDeviceLockDialog(this, true)) {
            return;
        }
        // With auto-clear enabled, the login level drops to NONE if the screen went off after the
        // last pause and more than 3000 ms have passed since that pause. Example: pause at t,
        // screen off at t+1000, resume at t+5000 gives 5000 > 3000, so the user is logged out.
        if (lastPauseTime != 0 && PrefManager.getAutoClearPassword(this)) {
            if (UserLogin.screenOffTimeStamp > lastPauseTime) {
                if ((System.currentTimeMillis() - lastPauseTime) > 3000)
                    manager.userLogin.setLoginLevel(null, UserLogin.Level.NONE);
            }
        }
        // When a password dialog is created, resume stops here. notifySuccess then does the
        // refresh, update and callback registration. Customer display, the network check and
        // checkStartView are skipped on that path.
        if (manager.getUI() != null) {
            if (!showLoginDialog) {
                if (manager.getUI().createPasswordDialog(this, true
                        , UserLogin.Level.NORMAL, new OnCompleteListener() {

                            @Override
                            public void notifySuccess() {
                                // A user who is logged in but lacks order-taking permission gets
                                // an error and the screen closes.
                                if (!manager.isUserTakingOrder()) {
                                    AlertUtils.showToast(BrowseQuick.this,
                                            R.string.error_no_permission_take_order);
                                    showLoginDialog = false;
                                    finish();
                                } else {
                                    showLoginDialog = false;
                                    if (manager.getNoti() !=null)
                                        manager.getNoti().clearTableNotification();
                                    refreshLogin();
                                    update();
                                    manager.registerCallBack(BrowseQuick.this);

                                    disablePaymentOfWaiter();
                                }

                            }

                            @Override
                            public void notifyFailure() {
                                showLoginDialog = false;
                                finish();

                            }
                        })) {
                    showLoginDialog = true;
                    return;
                }
            }
        }
        // Reached when no dialog was needed. It runs the same refresh sequence as notifySuccess,
        // plus customer display, the network check and the start-view check.
        if (manager.getNoti()!= null)
            manager.getNoti().clearTableNotification();
        refreshLogin();
        update();

        manager.resumeCustomerDisplay(this);
        manager.registerCallBack(this);
        AbstractUpdateNetwork.checkNetwork(this);
        checkStartView();
        disablePaymentOfWaiter();
    }

    private void checkStartView() {
        // The preference is read only once, and only when a table adapter exists. If it is on, the
        // screen switches to table view unless already there.
        if (showTableView == null && tableItemAdapter != null) {
            showTableView = new Boolean(PrefManager.getQuickShowTableView(this));
            if (showTableView && vType != ViewType.TABLE) {
                onClickViewTable(null);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timestamp feeds the inactivity check in onResume. Unregistering the callback pairs
        // with registerCallBack in onResume.
        lastPauseTime = System.currentTimeMillis();
        if (manager != null) {
            resetTable();
            manager.unRegisterCallBack(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.reportActivityStop(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == PaymentActivity.PAYMENT_RETURN_CODE_5) {
            // After a successful payment the current order is reloaded into the adapter, totals
            // are refreshed and the paid view is shown.
            if (resultCode == PaymentActivity.PAYMENT_RESULT_CODE_SUCCESS) {
                adpterOrderDetail.update(manager.getCurOrder(), -1);
                updateTotal(adpterOrderDetail.getExistOrder(), true);
                onClickPaidOrder(null);
                adpterOrderDetail.notifyDataSetInvalidated();
            }
        } else if (requestCode == 300) {
            // Reloads the manager's current order into ORDER view, only when both the manager and
            // the order exist.
            if (manager != null && manager.getCurOrder() != null) {
                adpterOrderDetail.update(manager.getCurOrder(), -1);
                updateView(ViewType.ORDER);
                adpterOrderDetail.notifyDataSetInvalidated();
            }
        } else if (requestCode == 49374) { // barcode scanner result
            IntentResult scanResult = IntentIntegrator.parseActivityResult
                    (requestCode, resultCode, data);
            // A null parse result means this was not a scan, so the input field is cleared and
            // nothing is looked up.
            if (scanResult == null) {
                evBarcode.setText("");
                return;// not scan barcode
            }
            String barcode = scanResult.getContents();
            searchDish = null;
            if (barcode != null) {
                // An 18-digit code is split into digits 0–3 as a code and digit 4 as an offset.
                // For "123456789012345678" that gives 1234 and 5. The first match is tagged with
                // the full barcode.
                if (barcode.length() == 18 && TextUtils.isDigitsOnly(barcode)) {
                    String code = barcode.substring(0, 4);
                    String offset = barcode.substring(4, 5);
                    if(isQuickAdvanceView){
                        searchDish = adapterV3Actions.search(Integer.parseInt(code),
                                Integer.parseInt(offset));
                    }else {
                        searchDish = adapterBrowse.search(Integer.parseInt(code),
                                Integer.parseInt(offset));
                    }
                    if (searchDish != null && !searchDish.isEmpty()) {
                        searchDish.get(0).setTag(barcode);
                    }
                } else if (barcode.length() == 13 && TextUtils.isDigitsOnly(barcode)) {
                    searchDish = processBarcodeLen13(barcode);
                }
                // The barcode/SKU fallback runs only when no list came back at all. An empty list
                // from the 18-digit search is not null, so it skips the fallback.
                if (searchDish == null) {
                    //search for barcode available, or barcode same with sku
                    if(isQuickAdvanceView){
                        searchDish = adapterV3Actions.searchBarcode(barcode);
                    }else {
                        searchDish = adapterBrowse.searchBarcode(barcode);
                    }
                }
            }
            if (searchDish != null) {
                // One match is added straight away. Any other size, including an empty list, opens
                // a selection. With no list, a non-empty barcode leads to adding a new dish to the
                // menu.
                if (searchDish.size() == 1) {
                    addDishItem(searchDish.get(0), false);
                } else {
                    selectDishItem(searchDish, false);
                }
            } else {
                if (!TextUtils.isEmpty(barcode)) {
                    addDishToMenu(barcode);
                }
            }
        }else if(requestCode == 111){

            // Tutorial result. OK moves to the next step. Cancel steps back one, closes the
            // modifier dialog and redraws the tutorial.
            if(resultCode == Activity.RESULT_OK){

                next();

            }else if(resultCode == Activity.RESULT_CANCELED){
                step--;
                ActivityHelper.dismissDialog(mDialogDishModifier);
                addTutorial();
            }

        } else if (resultCode == Activity.RESULT_OK && requestCode == 541) {
            // A CURRENT_ORDER extra re-runs onNewIntent with the activity's own intent. Otherwise
            // data is reloaded in the background by LoadingAsyncTask with argument 1.
            if (data != null && data.getBooleanExtra
                    ("CURRENT_ORDER", false)) {
                onNewIntent(getIntent());
            } else {
                TaskHelper.execute(getActivity(), new LoadingAsyncTask(true), new Integer[]{1});
            }
        } else if (resultCode == 400) {
            String method = data.getExtras().getString("discount_type", null);
            String sku_list = data.getExtras().getString("discount_sku");
            int amount = data.getExtras().getInt("discount_amount", 0);
            String code = data.getExtras().getString("discount_name");
            String member_data = data.getExtras().getString("member");
            String data_result = data.getExtras().getString("dataresult");
            String category_list = data.getExtras().getString("discount_category");
            String reward_ext = data.getExtras().getString("stackable", null);
            String redeemCode = data.getExtras().getString("redeem_code", null);
            Order curOrder = adpterOrderDetail.getExistOrder();
            List<OrderDetail> items = curOrder.getAll(false);

            try {
                JSONObject json = new JSONObject(member_data);
                JSONObject data_result_json = new JSONObject(data_result);
                curOrder.setRedeemReward(new RedeemResults(data_result_json));

                EberMember member = new EberMember(json);
                // A member already on the order is reused so rewards it already holds stay with
                // it. Its name, id, phone and email are then refreshed from the new JSON.
                if(curOrder.getMember()!=null && curOrder.getMember() instanceof EberMember)
                    member = (EberMember) curOrder.getMember();
                member.setDisplay_name(json.getString("display_name"));
                member.setMemberId(json.getString("id"));
                if (json.has("phone_code") && json.has("phone")) {
                    member.setPhone(json.getString("phone"));
                    member.setPhone_code(json.getString("phone_code"));
                }
                if (json.has("email")) {
                    member.setEmail(json.getString("email"));
                }

                // Describes the reward for the member object. The value is stored as an amount
                // when method is "amount" and as a percentage otherwise.
                JSONObject reward_data = new JSONObject();
                reward_data.put("pos_redeem_method", method);
                reward_data.put("pos_redeem_category", category_list);
                reward_data.put("pos_redeem_sku", sku_list);
                if (method.equals("amount")){
                    reward_data.put("pos_redeem_amount", amount);
                }else{
                    reward_data.put("pos_redeem_percentage", amount);
                }

                reward_data.put("redeem_code", redeemCode);
                reward_data.put("redeem_name", code);
                reward_data.put("pos_redeem_extra", reward_ext);

                String reward_type = member.getRewardType(reward_data);
                // If this reward cannot stack on the existing ones, a dialog decides. The method
                // then returns early, skipping the adapter refresh and super.onActivityResult.
                if(member.canApplyMore(reward_data)){
                    member.addRewards(reward_data);
                    member.addRequestRedeemReward(data_result_json);

                    curOrder.setMember(member);
                    curOrder.setMembership(member.getMemberId());
                    curOrder.updateMemberOrderDetails(member);
                    // Maps the reward type to a case number. An unmatched type leaves -1, so the
                    // member is attached but no discount is applied.
                    int reward = -1;
                    switch (reward_type) {
                        case "BILL_DISCOUNT_AMOUNT":
                            reward = 0;
                            break;
                        case "BILL_DISCOUNT_PERCENTAGE":
                            reward = 1;
                            break;
                        case "ITEM_DISCOUNT_SKU_AMOUNT":
                            reward = 2;
                            break;
                        case "ITEM_DISCOUNT_SKU_PERCENTAGE":
                            reward = 3;
                            break;
                        case "ITEM_DISCOUNT_CATEGORY_AMOUNT":
                            reward = 4;
                            break;
                        case "ITEM_DISCOUNT_CATEGORY_PERCENTAGE":
                            reward = 5;
                            break;


                    }
                    switch (reward) {
                        case 0:
                            // Bill amount: an order-level discount line is added with the negated
                            // amount.
                            addEberDiscountByValue(curOrder, "Eber #" + code, "[DA]", -amount);
                            curOrder.setMember(member);
                            break;
                        case 1:
                            // Bill percentage: any value discount is removed first, then the order
                            // percentage and note are set.
                            curOrder.removeDiscountByValueOrder();
                            curOrder.setDirty(true);
                            curOrder.setDiscount(amount);
                            curOrder.setDiscountNote("Eber #" +
                                    code);

                            break;
                        case 2:
                            // SKU rewards discount each line whose item code appears in the SKU
                            // list string. Case 2 takes a fixed amount and case 3 a percentage.
                            for (OrderDetail od : items) {
                                if (od.getItemCode() != null
                                        && sku_list.contains(od.getItemCode())) {
                                    setItemDiscount(od, "Eber #" + code, amount);
                                }
                            }
                            break;
                        case 3:
                            for (OrderDetail od : items) {
                                if (od.getItemCode() != null
                                        && sku_list.contains(od.getItemCode())) {
                                    setItemPercentageDiscount(od, "Eber #" + code, amount);
                                }
                            }
                            break;
                        case 4:
                            // Category rewards match each line's unfiltered category name against
                            // the category list string, with the same amount/percentage split.
                            for (OrderDetail od : items) {
                                if (od.getCategoryNameWithoutFilter(true) != null
                                        && category_list.contains(od.getCategoryNameWithoutFilter(true))) {
                                    setItemDiscount(od, "Eber #" + code, amount);
                                }
                            }
                            break;
                        case 5:
                            for (OrderDetail od : items) {
                                if (od.getCategoryNameWithoutFilter(true) != null
                                        && category_list.contains(od.getCategoryNameWithoutFilter(true))) {
                                    setItemPercentageDiscount(od, "Eber #" + code, amount);
                                }
                            }
                            break;

                    }
                }else{
                    // reward cannot be applied on top of the existing ones, let the user decide
                    DishManager.eventInfo("QuickOrder","Can not apply more need show popup");
                    showEberDiscountDialog(getActivity(), reward_type,curOrder,amount,"Eber #" +
                            code, sku_list, category_list, reward_data, data_result_json);
                    return;
                }


            } catch (JSONException e) {
                // On a parse failure the error is logged. Changes made before the failure stay on
                // the order, and the list is still refreshed.
                DishManager.eventError("QuickOrder","Parse Json data error400");
            }
            adpterOrderDetail.notifyDataSetChanged();
        } else if (resultCode == 401) {
            String member_data = data.getExtras().getString("member");
            String data_result = data.getExtras().getString("dataresult");
            double amount = data.getExtras().getDouble("amount");

            try {
                Order curOrder = adpterOrderDetail.getExistOrder();
                JSONObject json = new JSONObject(member_data);
                JSONObject data_result_json = new JSONObject(data_result);
                // Points results are stored on the order. A new member is built from the JSON and
                // a transaction is recorded with the result's transaction number and amount.
                IssuePointsResults results = new IssuePointsResults(data_result_json);
                curOrder.setIssuePoints(results);
                EberMember member = new EberMember(json);
                member.setDisplay_name(json.getString("display_name"));
                member.setMemberId(json.getString("id"));
                if (json.has("phone_code") && json.has("phone")) {
                    member.setPhone(json.getString("phone"));
                    member.setPhone_code(json.getString("phone_code"));
                }
                if (json.has("email")) {
                    member.setEmail(json.getString("email"));
                }
                member.addTransaction(results.getTransactionNo(), "",
                        "", amount);
                curOrder.setMember(member);
                curOrder.setMembership(member.getMemberId());
                curOrder.updateMemberOrderDetails(member);
            } catch (JSONException e) {
                DishManager.eventError("QuickOrder","Parse Json data error401");
            }
            adpterOrderDetail.notifyDataSetChanged();
        } else if (resultCode == 402) {
            Order curOrder = adpterOrderDetail.getExistOrder();
            // Each line whose discount note carries the reward marker has its discount zeroed and
            // its original price restored. A JSON error on one line does not stop the others.
            for (OrderDetail od : curOrder.getAll(false)) {
                try {
                    String note = (String)od.getOthers().get("item_discount_note");
                    if(note.contains("Eber")){
                        od.setDiscount(0.0,true);
                        od.setItemDiscountNote("");
                        od.setPriceValue(od.getOriginalPriceVal(true));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // After the lines are reset, the member, membership id and value discount are cleared
            // and the order is marked dirty so it gets saved.
            curOrder.setMember(null);
            curOrder.setMembership(null);
            curOrder.removeDiscountByValueOrder();
            curOrder.setDirty(true);
            curOrder.updateMemberOrderDetails(null);

            adpterOrderDetail.notifyDataSetChanged();
        }else if(resultCode == 403){
            //update member for quick
            String member_data = data.getExtras().getString("member");
            // Only the member details are replaced. Discounts on the order are left as they are.
            Order curOrder = adpterOrderDetail.getExistOrder();
            try {
                JSONObject json = new JSONObject(member_data);
                EberMember member = new EberMember(json);
                member.setDisplay_name(json.getString("display_name"));
                member.setMemberId(json.getString("id"));
                if (json.has("phone_code") && json.has("phone")) {
                    member.setPhone(json.getString("phone"));
                    member.setPhone_code(json.getString("phone_code"));
                }
                if (json.has("email")) {
                    member.setEmail(json.getString("email"));
                }
                curOrder.setMember(member);
                curOrder.setMembership(member.getMemberId());
                curOrder.updateMemberOrderDetails(member);
            }catch (JSONException e){
                DishManager.eventError("QuickOrder","Parse Json data error403");
            }
            adpterOrderDetail.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Adds a discount as a negative-priced line. A one-off dish whose id and master item code are
     * dishsId gets a single price of -value with one usage entry and goes through takeOrder. For
     * example, value 5 gives a line priced -5.0.
     */
    public void setDiscountAmt(long dishsId, String name, double value) {
        Dish dish = new Dish();

        List<Usage> usages = new ArrayList<Usage>();
        usages.add(new Usage((long)11, 1.0,0, null));

        Price price = new Price(dishsId, new Double(-value));
        price.setUsagesDish(usages);
        price.setUsagesInventory(usages);

        dish.setMasterItemCode(String.valueOf(dishsId));
        dish.setId(dishsId);
        dish.setName(name);
        dish.setMemberRedeempValue(0.0);
        dish.setWeightConversion(0.0);
        dish.addPrice(price);
        dish.setPriceProperty(0);
        takeOrder(new PriceDish(dish, 0));
    }

    /**
     * Applies a fixed-amount discount to one line. It is refused when above the user's allowed
     * discount or when the dish or price name has the "[ND]" marker. A value of 0 restores the
     * original price and clears the notes.
     */
    private void setItemDiscount(OrderDetail od, String message, double dataVal) {
        double price_before;
        double allowableDiscount = manager.userAllowableDiscount();
        if (dataVal > allowableDiscount) {
            AlertUtils.showDialogMsg(this, R.string.title_no_permission,manager.getContext().getString
                    (R.string.msg_no_permmsion_discount,new Double( dataVal)));
            return;
        }
        if(od.getDishName()!= null && od.getDishName().contains("[ND]")) {
            showToast(getString(R.string.can_not_apply_discount) + " " + od.getDishName());
            return;
        }
        if(od.getPriceName()!= null && od.getPriceName().contains("[ND]")) {
            showToast(getString(R.string.can_not_apply_discount) + " " + od.getDishName());
            return;
        }

        if (dataVal == 0) {
            od.setPriceValue(od.getOriginalPriceVal(false));
            od.setMessage("");
            od.setItemDiscountNote("");
        } else {
            // The base is the stored original price, or the current price when the original is 0.
            // It is saved as the original when none was stored, or when it was 0 while the current
            // price is positive. Later discounts and resets then start from the undiscounted
            // price.
            double originalPriceVal = od.getOriginalPriceVal(false);
            manager.getDish(od.getDishId());
            price_before = originalPriceVal;
            if (originalPriceVal == 0 )
                price_before = od.getPriceValue();
            if (!od.hasOriginalPriceVal(false) || (originalPriceVal == 0 && price_before > 0)) {
                od.setOriginalPriceVal(price_before);
            }

            // A negative base is refused with a toast. A zero base only accepts a discount of 100,
            // which sets the price to 0.
            if(price_before < 0) {
                DishManager.eventError("QuickOrder", "Price(" + Double.toString(price_before)+")is negative so cannot give discount");
                AlertUtils.showToast(this, R.string.msg_discount_is_not_allowed_neg_price);
            }else if (price_before == 0) {
                if (dataVal == 100) {
                    od.setPriceValue(new Double(0));

                    if (message.endsWith("#")) {
                        od.setItemDiscountNote(message.substring(0,
                                message.length() - 1));
                    } else {
                        od.setItemDiscountNote(message);
                    }
                }
            } else {
                // Example: base 10.0 and value 2 give price 8.0. A message "Promo #" becomes note
                // "Promo 2.0", and a message "Promo" becomes "Promo#2.0".
                od.setPriceValue(price_before - new Double(dataVal));

                if (message.endsWith("#")) {
                    od.setItemDiscountNote(message.substring(0,
                            message.length() - 1) + dataVal);
                } else {
                    od.setItemDiscountNote(message + "#" + dataVal);
                }
            }
        }
        // Every path past the early returns marks the line dirty, including the refused
        // negative-base case.
        od.setDirty(true);
    }
}

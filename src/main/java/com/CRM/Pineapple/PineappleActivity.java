/*
 * Drives a membership and points screen for the point-of-sale app. It finds members by card
 * number, email, phone or scanned QR text, registers, edits and imports members, and changes their
 * points. It also redeems points against items, tops up points, and pays whole bills with points.
 * onCreate reads the launching intent: checkPayment takes over for "payment" and "refund" actions,
 * and otherwise the REQUEST extra selects a mode (7 redeems the current order line, 6 redeems a
 * dish passed in extras, 3 links a member to a sale, 4 unlinks). Cloud calls run in inner
 * AsyncTasks that share the activity fields member, redeemItem, curOrder and totalPayableAmount,
 * and refresh the screen through displayCustomerInfo when they finish. A RedeemItem must be built
 * by one of the redeemItem overloads and a member loaded before any redemption dialog or task
 * runs.
 */
package com.CRM.Pineapple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.AddDish;
import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.control.AdapterLinearLayout;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.payment.PaymentActivity;
import com.peldetia.android.cafe.scanner.IntentIntegrator;
import com.peldetia.android.cafe.scanner.IntentResult;
import com.peldetia.android.cafe.v1.BrowseDishComment;
import com.peldetia.android.cafe.v1.CheckOut;
import com.welnetia.sdk.CRM.Pineapple.PineappleMember;
import com.welnetia.sdk.CRM.Pineapple.Pref;
import com.welnetia.sdk.CRM.Pineapple.Setup;
import com.welnetia.sdk.CRM.Pineapple.SocialMember;
import com.welnetia.sdk.CRM.Pineapple.Transaction;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.Department;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.ErrorException;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.PaymentMode;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.TerminalPaymentData;
import com.welnetia.sdk.data.UserLogin;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import com.parse.ParseException;

import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pineapple CRM screen: member lookup and registration, points editing,
 * item redemption / top up and bill redemption payment.
 */
public class PineappleActivity extends Activity implements View.OnClickListener {
    static final String TAG = "PineappleActivity";
    /**
     * Caller code taken from the REQUESTOR extra. returnToRequestor sets a result only when it is
     * 0 or 1, and RedeemItemTask forwards it to the dish comment screen it opens. It keeps its
     * default of 0 when no intent is read, and becomes -1 when the extra is absent.
     */
    int requestor;
    /**
     * Screen mode from the REQUEST extra, defaulting to 2 when absent. onCreate branches on 7, 6,
     * 3 and 4. displayCustomerInfo enables the link button only when this is 3 and an order is
     * present, so any other value leaves linking off.
     */
    int requestAction;

    /**
     * Error banner shown and hidden by setErrorMsg; it sits above the search fields and repeats
     * the toast text.
     */
    private TextView errorMsg = null;
    /**
     * Search inputs. GetCustomerTask reads card number, then email, then phone code plus phone,
     * and searches on the first non-empty one. setMemberView prefills them from a member already
     * attached to the order.
     */
    private EditText editTextQueryPhone = null;
    private EditText editTextQueryPhoneCode = null;
    private EditText editTextQueryEmail = null;
    private EditText editTextQueryCardno = null;
    /**
     * Read-only member details, written only by displayCustomerInfo after a lookup, creation or
     * point change succeeds.
     */
    private TextView textGender = null;
    private TextView textName = null;
    private TextView textTier = null;
    private TextView textExpiry = null;
    private TextView textStatus = null;

    private TextView textDOB = null;
    private TextView textPhone = null;
    private TextView textEmail = null;
    private TextView textAddress = null;
    private TextView textPostal = null;
    private TextView textCardno = null;
    private TextView textCardPinNo = null;
    private TextView textCardPinRetry = null;
    private TextView textPoints = null;
    
    /**
     * Display of the three configurable extra member properties stored under the keys option1 to
     * option3.
     */
    private TextView textOption1 = null;
    private TextView textOption2 = null;
    private TextView textOption3 = null;

    /**
     * Registration and edit form fields read by saveMember. onClickToggleRegister blanks them for
     * a new member and onClickEdit fills them from the loaded member.
     */
    private EditText editTextCardPinRetry = null;
    private EditText editTextCardPinNo = null;
    private EditText editTextCardno = null;
    private EditText editTextName = null;
    private EditText editTextPhoneNumber = null;
    private EditText editTextEmail = null;
    private EditText editTextAddress = null;
    private EditText editTextPostal = null;
    private EditText editTextCountryCallCode = null;
    private EditText editTextDOB = null;
    private AutoCompleteTextView editTextOption1 = null;
    private AutoCompleteTextView editTextOption2 = null;
    private AutoCompleteTextView editTextOption3 = null;
    private AutoCompleteTextView editTextGender = null;
    private EditText editTextExpiryDate = null;
    private EditText editTextCountry = null;
    /**
     * Tier picker backed by lTierNames, six entries built in initView. Index 0 holds the member's
     * current tier, or tier 0 when there is none, and is the preselected entry.
     */
    private Spinner sTier = null;
    String[] lTierNames;
    private EditText editTextImport = null;
    private TextView textTransaction = null;
    /**
     * Row list of the member's transactions; each row's action button calls back into onClick with
     * its Transaction as the tag.
     */
    private AdapterLinearLayout listTransaction = null;

    /**
     * Shared DishManager instance obtained in onCreate. onResume finishes the screen when it is
     * null or reports destroyed, so later code assumes it is present.
     */
    DishManager manager = null;
    /**
     * Order being worked on. It comes from manager.getCurOrder in modes 3, 4, 6 and 7 and in
     * payment mode, and stays null otherwise. Linking, unlinking, issuing points and bill payment
     * all act on it.
     */
    Order curOrder = null;
    /**
     * Member programme settings loaded in onCreate before initView. They drive field visibility,
     * tier names, default expiry, card number input type and the redeem item configuration.
     */
    Setup setup;
    private Button buttonLink = null;
    private Button buttonUnlink = null;
    private Button buttonPrint = null;
    private Button buttonEmail = null;
    private Button buttonEdit = null;
    private Button buttonAddPoint = null;
    private Button buttonMinusPoint = null;
    private Button buttonEnterRemark = null;
    private Button buttonImport = null;
    private Button buttonPayment = null;
    /**
     * Starts true. setMemberView sets it false once the order already carries a member, and then
     * payment() and mode 3 start the lookup on their own instead of waiting for a search.
     */
    boolean edit = true;
    /**
     * Member currently displayed, or null until a lookup, creation or order prefill succeeds.
     * Redemption, point edits, printing, email and payment all read it, and displayCustomerInfo
     * replaces it.
     */
    PineappleMember member = null;
    
    /**
     * Label for the computed issue points total, written in displayCustomerInfo.
     */
    private TextView tvTotal =null;
    /**
     * Points to award for the sale: totalIssuePointsAmount times the member's tier reward
     * multiplier, computed in displayCustomerInfo and sent by onClickIssuePoints.
     */
    double issuePoints = 0.00;
    /**
     * Issue points base read from the order in setMemberView(true, …); modes 6 and 7 force it to
     * zero.
     */
    double totalIssuePointsAmount = 0.00;
    /**
     * Bill amount to be paid with points. checkPayment sets it from the intent or the order total,
     * and setMemberView recomputes it from the order only when there is no payment intent. The
     * member needs at least this many points before the pay button enables.
     */
    double totalPayableAmount = 0.00;
    
    /**
     * Note under the pay button explaining why payment is disabled, or empty when it is enabled.
     */
    TextView textViewPaymentNote=null;
    
    /**
     * Currency format from the manager, passed to getPriceFormatted wherever a computed amount or
     * point value is stored.
     */
    DecimalFormat formatter = null;
    /**
     * The first four values classify an item redemption and decide the transaction kind and order
     * line update. ADD_POINT, MINUS_POINT and ENTER_REMARK only select the dialog variant in
     * onClickEditPoint.
     */
    enum REDEEM_TYPE { TOP_UP, REDEEM, REDEEM_PARTIAL_ITEM, VOUCHER, ADD_POINT, MINUS_POINT, ENTER_REMARK };
    /**
     * One pending redemption shared by the dialogs and RedeemItemTask. totalRedeemValue is the
     * signed point change (positive adds, negative removes) and totalAmount the money value.
     * pointsPer is a percentage that converts money to points, so 100 means one point per currency
     * unit.
     */
    class RedeemItem {
        Dish dish;
        int priceIndex;
        String dishName;
        String priceName;
        double priceValue;
        int qty;
        double pointsPer;
        double totalRedeemValue;
        double totalAmount;
        REDEEM_TYPE type;
        String categoryMasterName="";
        String typeName;
        /**
         * Set only when redeeming an existing order line (mode 7). RedeemItemTask then rewrites
         * that line and finishes, instead of opening the dish comment screen for a new item.
         */
        OrderDetail curOrderDetail = null;
        String comment = null;
        /**
         * Set when the value was typed into a dialog, so a later press of the redeem button
         * reopens the dialog instead of confirming the previously typed total.
         */
        boolean manualRedemption = false;
    };
    RedeemItem redeemItem = null;
    
    //Payment related
    Transaction salesTransaction = null;
    /**
     * Non-null only in payment mode. It is the intent returned with setResult, and its presence
     * makes returnToRequestor cancel the payment instead of returning normally.
     */
    Intent salesIntent = null;
    String salesPaymentType = null;
    String salesTerminal = null;
    /**
     * Amount requested by the payment intent, replaced by the order total when the extra is 0. It
     * is written to the paid mode and terminal record on success.
     */
    double salesAmount = 0.0;
    /**
     * Offset added to today for a new member's default expiry, parsed from setup.getYear as
     * years.months.days. For example "1.6" gives one year and six months; missing parts keep these
     * defaults of 1, 0 and 0.
     */
    int defaultExpiryYear = 1;
    int defaultExpiryMonth = 0;
    int defaultExpiryDay = 0;
    
    
    
    /**
     * Builds a redemption from dish browser extras: dish id, price index, quantity (default 1) and
     * category master. An unknown dish or an out-of-range price index shows a toast and finishes
     * the screen. Otherwise the item becomes REDEEM_PARTIAL_ITEM, and the panel is filled by
     * initialRedeem.
     */
    void redeemItem(Intent intent) {
        redeemItem = new RedeemItem();
        long dishId = intent.getLongExtra(AddDish.INTENT_EXTRA_DISH_ID, 0);
        redeemItem.priceIndex = intent.getIntExtra(AddDish.INTENT_EXTRA_PRICE_ID, 0);
        redeemItem.qty = intent.getIntExtra(AddDish.INTENT_EXTRA_QTY, 1);
        redeemItem.categoryMasterName = intent.getStringExtra(AddDish.INTENT_EXTRA_CATEGORY_MASTER);
        // REQUESTOR is overwritten only when the extra exists, so the value onCreate already read
        // survives otherwise.
        if (intent.hasExtra("REQUESTOR"))
            requestor = intent.getIntExtra("REQUESTOR", -1);
        // An unknown category master is logged and dropped, so RedeemItemTask later falls back to
        // its configured category or none.
        if (!TextUtils.isEmpty(redeemItem.categoryMasterName) && manager.findCategoryMaster(redeemItem.categoryMasterName)==null) {
            DishManager.eventWarning("Promotion", "Not found - " +redeemItem.categoryMasterName); 
            redeemItem.categoryMasterName=null;
        }
        Dish dish = manager.getDish(dishId);
        if (dish == null) {
            AlertUtils.showToast(this, getString(R.string.msg_error_invalid_dish));
            finish();
            return;
        }
        List<Price> listPrices = dish.getListPrices();
        // The price index must lie in 0..size-1 of a non-null price list; index 2 on a two-price
        // dish is rejected.
        if (listPrices == null || redeemItem.priceIndex >= listPrices.size() || redeemItem.priceIndex < 0) {
            AlertUtils.showToast(this, getString(R.string.msg_error_invalid_pricing));
            finish();
            return;
        }
        
        redeemItem.dish = dish;
        redeemItem.dishName = dish.getName();

        Price price = listPrices.get(redeemItem.priceIndex);
        redeemItem.priceName = manager.pricesName.findName(price.getNameId()).getName();
        redeemItem.priceValue = price.getValue();
        
        // Items coming from the dish browser are handled as partial item redemptions
        redeemItem.type = REDEEM_TYPE.REDEEM_PARTIAL_ITEM;
        // Example: price 5.00 with quantity 2 gives totalAmount 10.00. If the dish's member redeem
        // value were 3, totalRedeemValue would be 6. Both pass through getPriceFormatted.
        redeemItem.totalAmount = manager.getPriceFormatted(formatter, redeemItem.priceValue*redeemItem.qty);
        redeemItem.totalRedeemValue = manager.getPriceFormatted(formatter, dish.getMemberRedeempValue()*redeemItem.qty);
        
        // Must run after every field above is set, because the panel text and typeName come from
        // them.
        initialRedeem();
    }
    
    
    /**
     * Fills the redeem panel for the current redeemItem and records typeName, which later dialogs
     * and the progress title use. For voucher, top up and partial types, a zero totalRedeemValue
     * marks an open item: the panel asks for an entered amount, and onClickRedeemPoints later
     * routes to an entry dialog. The fallback branch covers REDEEM and always shows the fixed
     * totals.
     */
    void initialRedeem() {
        View layout = findViewById(R.id.layoutRedeemItem);

        final Button buttonRedeem = (Button) findViewById(R.id.buttonRedeemItem);
        ImageView imageView = (ImageView) findViewById(R.id.imageViewCapture);
        TextView dishName = (TextView) findViewById(R.id.editTextNameOfDish);
        TextView textRedeemType = (TextView) findViewById(R.id.textRedeemType);
        TextView textShowPiceName = (TextView) findViewById(R.id.textShowPiceName);
        TextView textShowPiceValue = (TextView) findViewById(R.id.textShowPiceValue);
        TextView textViewTotalAmountRedeem = (TextView) findViewById(R.id.textViewTotalAmountRedeem);
        
        if (redeemItem.type == REDEEM_TYPE.VOUCHER) {
            setTitle(R.string.text_type_voucher);
            textRedeemType.setText(R.string.text_type_voucher);
            buttonRedeem.setText(R.string.button_voucher);           
            redeemItem.typeName=getString(R.string.text_type_voucher);
            if (redeemItem.totalRedeemValue ==0) {
                textShowPiceValue.setText(R.string.msg_open_voucher);                
                // pointsPer is a percentage, so dividing by 100 gives points per currency unit;
                // pointsPer 50 shows 0.5.
                double perPointValue = redeemItem.pointsPer/100.0;
                textViewTotalAmountRedeem.setText(getString(R.string.msg_click_voucher_enter_points, manager.formatPrice(perPointValue, false)));   
            } else {
                textViewTotalAmountRedeem.setText(manager.formatPrice(redeemItem.totalRedeemValue, false));
                textShowPiceValue.setText(redeemItem.qty + " x "+manager.formatPrice(redeemItem.priceValue, true));
            }            
        } else if (redeemItem.type == REDEEM_TYPE.TOP_UP) {
            setTitle(R.string.text_type_top_up);
            textRedeemType.setText(R.string.text_type_top_up);
            buttonRedeem.setText(R.string.button_top_up);    
            redeemItem.typeName=getString(R.string.text_type_top_up);
            if (redeemItem.totalRedeemValue==0) {
                textShowPiceValue.setText(R.string.msg_open_top_up); 
                double perPointValue = redeemItem.pointsPer/100.0;
                textViewTotalAmountRedeem.setText(getString(R.string.msg_click_top_up_enter_points, manager.formatPrice(perPointValue, false)));
            } else {
                textViewTotalAmountRedeem.setText(manager.formatPrice(redeemItem.totalRedeemValue, false));
                textShowPiceValue.setText(redeemItem.qty + " x "+manager.formatPrice(redeemItem.priceValue, true));
            }
        } else if (redeemItem.type == REDEEM_TYPE.REDEEM_PARTIAL_ITEM) {
            setTitle(R.string.text_type_redeem_partial_item);
            textRedeemType.setText(R.string.text_type_redeem_partial_item);
            buttonRedeem.setText(R.string.button_redeem_paritial_item);
            redeemItem.typeName=getString(R.string.text_type_redeem_partial_item);
            if (redeemItem.totalRedeemValue==0) {
                textShowPiceValue.setText(R.string.msg_open_voucher);
                // The partial item prompt shows pointsPer times 100 through formatQty with two
                // decimals, unlike the voucher and top up prompts above.
                textViewTotalAmountRedeem.setText(getString(R.string.msg_click_voucher_enter_points, DishManager.formatQty(redeemItem.pointsPer*100.0, 2)));
            }else {
                textViewTotalAmountRedeem.setText(manager.formatPrice(redeemItem.totalRedeemValue, false));
                textShowPiceValue.setText(redeemItem.qty + " x "+manager.formatPrice(redeemItem.priceValue, true));
            }
        } else {
            setTitle(R.string.text_type_redeem);
            textRedeemType.setText(R.string.text_type_redeem);
            redeemItem.typeName=getString(R.string.text_type_redeem);
            buttonRedeem.setText(R.string.button_redeem);
            textViewTotalAmountRedeem.setText(manager.formatPrice(redeemItem.totalRedeemValue, false));
            textShowPiceValue.setText(redeemItem.qty + " x "+manager.formatPrice(redeemItem.priceValue, true));
        }

        // The panel is hidden in the layout until a redemption is prepared.
        layout.setVisibility(View.VISIBLE);

        dishName.setText(redeemItem.dishName);
        // Not every layout holds the image view. Picture 0's thumbnail is used when available,
        // otherwise the empty dish drawable.
        if (imageView != null) {
            Bitmap bmpImage = manager.getImageThumb(redeemItem.dish.getPicture(0),
                    true);
            if (bmpImage != null)                
                imageView.setImageBitmap(bmpImage);
            else {
                imageView.setImageResource(R.drawable.empty_dish);
            }
        }
        // The price name row is hidden rather than left blank when the price has no name.
        if (textShowPiceName != null) {
            if (!TextUtils.isEmpty(redeemItem.priceName)) {
                textShowPiceName.setText(redeemItem.priceName);
            } else {
                textShowPiceName.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Classifies an existing order line. If the dish or price name yields an "MT" percentage and
     * the price is not negative, the line is a TOP_UP that adds price*qty*percent/100 points.
     * Otherwise an "MR" percentage (default 100) applies: a positive price makes a REDEEM that
     * removes points, and a zero or negative price makes a VOUCHER whose point sign follows the
     * price.
     */
    void redeemItem(OrderDetail orderDetail) {
        redeemItem = new RedeemItem();
        redeemItem.curOrderDetail = orderDetail;
        redeemItem.dish = manager.getDish(orderDetail.getDishId());
        redeemItem.dishName = orderDetail.getDishName();
        redeemItem.priceName = orderDetail.getPriceName();
        redeemItem.priceValue = orderDetail.getPriceValue();
        redeemItem.qty = orderDetail.getQuantity();
        
        Double percent = DishManager.extractPercentage(redeemItem.dishName, redeemItem.priceName, "MT");
        // Example: price 20.00, quantity 1 and MT 10 give a top up of 2 points with totalAmount
        // 20.00.
        if (redeemItem.priceValue>=0 && percent!=null) {
            // A top up is handled as a single unit, so any other quantity is logged and reset to 1
            // before the totals are computed.
            if (redeemItem.qty != 1) {
                DishManager.eventWarning("PineappleActivity", "TOP UP (" + redeemItem.priceName + ") qty is " + redeemItem.qty + " which is not supported. Auto reset to 1.");
                redeemItem.qty = 1;
            }
            redeemItem.totalRedeemValue = manager.getPriceFormatted(formatter, redeemItem.priceValue*redeemItem.qty*percent/100.0);
            redeemItem.totalAmount = manager.getPriceFormatted(formatter, redeemItem.priceValue*redeemItem.qty);
            redeemItem.type = REDEEM_TYPE.TOP_UP;
            redeemItem.pointsPer = percent;
        } else { 
               percent = DishManager.extractPercentage(redeemItem.dishName, redeemItem.priceName, "MR");
               if (percent==null)
                   percent = new Double(100.0);
               redeemItem.pointsPer = percent;
               
               // Example REDEEM: price 8.00, quantity 2 and no MR tag use 100 percent, giving
               // totalRedeemValue -16 and totalAmount 16.00.
               if (redeemItem.priceValue>0) {
                   redeemItem.type = REDEEM_TYPE.REDEEM;
                   redeemItem.totalRedeemValue = -manager.getPriceFormatted(formatter, redeemItem.priceValue*redeemItem.qty*percent/100.0);
                   redeemItem.totalAmount = manager.getPriceFormatted(formatter, redeemItem.priceValue*redeemItem.qty);
               } else {
                   // A zero price gives zero points, which marks the voucher as open, so the
                   // redeem button asks for an amount.
                   redeemItem.type = REDEEM_TYPE.VOUCHER;
                   redeemItem.totalRedeemValue = manager.getPriceFormatted(formatter, redeemItem.priceValue*redeemItem.qty*percent/100.0);
                   redeemItem.totalAmount = manager.getPriceFormatted(formatter, redeemItem.priceValue*redeemItem.qty);
               }
        }
        
        // The line's category master is kept so a later order built by RedeemItemTask can fall
        // back to it.
        redeemItem.categoryMasterName=orderDetail.getCategoryMaster();
        initialRedeem();
    }

    /**
     * Assigns numbers to unsaved items (status below zero) and persists the order. The first such
     * item fetches a receipt number and an id base; each item gets base times
     * DishManager.GlobalIDMultipler plus a running index. If the multiplier were 100 and the base
     * 42, items would get 4200, 4201 and so on, with a new base fetched after 100 ids. Any counter
     * or save failure throws ErrorException -700.
     */
    private boolean saveOrder(Order order, boolean autoPrint) throws ErrorException {
        long now = System.currentTimeMillis();
        long orderTicketNo = -1L;
        long orderTicketIdMin = 0L;
        int orderTicketIds = 0;
        
        for (OrderDetail item : order.getAll(false)) {
            if (item.getStatus()<0) {
                if (orderTicketNo <= 0) {
                    orderTicketNo = manager.getNextReceiptNo();
                    // When receipt and order numbers are separate counters the base comes from the
                    // order counter; otherwise the receipt number doubles as the base.
                    if (manager.separateReceiptNo())
                        orderTicketIdMin = manager.getNextOrderNo();
                    else
                        orderTicketIdMin = orderTicketNo;
                    // A non-positive number means the counter could not be read. Throwing here
                    // stops before anything is saved.
                    if (orderTicketNo <= 0 || orderTicketIdMin <= 0)
                        throw new ErrorException(-700, "System is busy (fail to get order no), please try again later!");
                    
                    // Only the first new item sets the order's receipt number; later items copy it
                    // from the order.
                    order.setReceiptNo(orderTicketNo);//Only set for first order
                    orderTicketIdMin = orderTicketIdMin * DishManager.GlobalIDMultipler;
                    orderTicketIds = 0;
                } else if (orderTicketIds >= DishManager.GlobalIDMultipler || orderTicketIdMin == 0) {
                    orderTicketIdMin = manager.getNextOrderNo();
                    if (orderTicketIdMin <= 0)
                        throw new ErrorException(-700, "System is busy (fail to get order no), please try again later!");
                    orderTicketIdMin = orderTicketIdMin * DishManager.GlobalIDMultipler;
                    orderTicketIds = 0;
                }
                // Each new item is stamped with device, user, receipt, table and pax, and its
                // version code is reset to 0.
                item.setDevice(PrefManager.getDevice());
                item.setUser(PrefManager.getUser(this));
                item.setReceiptNo(order.getReceiptNo());
                item.setTableNo(order.getTable().toString());
                item.setPax(order.getNoPax());
                item.setGlobalId(orderTicketIdMin);
                item.setVerCode(0L);
                orderTicketIdMin++;
                orderTicketIds++;
                
                // Department and categories come from the dish, using its first department. An
                // item whose dish no longer exists is saved with a placeholder name.
                Dish dish = manager.getDish(item.getDishId());
                if (dish != null) {
                    List<Department> lDepartment = dish.getListDepartments();
                    if (lDepartment != null && !lDepartment.isEmpty())
                        item.setDepartmentId(lDepartment.get(0).getId());
                    item.setCategory(dish.getListCategories());
                    if (TextUtils.isEmpty(item.getDishName()))
                        item.setDishName(dish.getName());
                } else {
                    item.setDishName("not found");
                }
            }

            // Every item, new or old, is set to WAITING_COOKING with one shared timestamp and
            // marked dirty before the single save call.
            manager.getUI().setOrderStatus(item, OrderDetail.STATUS.WAITING_COOKING);
            item.setCreateTime(now);
            item.setDirty(true);
        }
        
        if (!manager.saveOrder(order, false)) {
            throw new ErrorException(-700, "Failed to save the order.");
        }
        return true;
    }

    /**
     * Recomputes charges for a one-way payment of the given type. The PaymentSetting for that
     * type, or the default, switches tax-before, discount, tax 1 and tax 2 on or off, each taking
     * its rate from PrefManager when not DISABLE. The total is then read, rounded when currency
     * rounding is on, and recorded as the printed, actual and paid totals with one payment entry.
     * A null order is returned unchanged.
     */
    private Order setPayment(Order order, String type) {
        if (order!=null) {
            // Clears cached totals so the charges set below are reflected when getTotalAmount is
            // read.
            order.resetCache();            
            PaymentSetting ps = PaymentSetting.get(type);
            if (ps == null)
                ps = PaymentSetting.getDefault();
            if (ps.getTaxBeforeStatus() != PaymentSetting.DISABLE) {
                order.setTaxBefore(PrefManager
                        .getTaxBeforeName(PineappleActivity.this), PrefManager.getTaxBeforePercentage(PineappleActivity.this));
            } else {
                order.setTaxBefore(0.0);
            }
            if (ps.getDiscountStatus() != PaymentSetting.DISABLE) {
                order.setDiscount(ps.getDiscountPer());
                order.setDiscountNote(PrefManager.getDiscountDefaultName(PineappleActivity.this));
            } else {
                order.setDiscount(0.0);
            }

            if (ps.getTax1Status() != PaymentSetting.DISABLE) {
                order.setTax1(PrefManager.getTax1Name(PineappleActivity.this),
                        PrefManager.getTax1Percentage(PineappleActivity.this));
            } else {
                order.setTax1(0.0);
            }
            if (ps.getTax2Status() != PaymentSetting.DISABLE) {
                order.setTax2(
                        PrefManager.getTax2Name(PineappleActivity.this),
                        PrefManager.getTax2Percentage(PineappleActivity.this),
                        PrefManager.getTax2IncludeTaxBefore(PineappleActivity.this));
            } else {
                order.setTax2(0.0);
            }

            // Read only after all charges are set, because it depends on them.
            double receiptTotal = order.getTotalAmount();
            order.setPrintedTotal(receiptTotal);
            double paidTotal = receiptTotal;
            // With rounding off, paidTotal equals receiptTotal; otherwise it is the rounded value
            // from the configured rounding rule.
            if (ps.getCurrencyRoundingStatus() != 0) {
                double rounding = manager.getPriceRoundingValue(PrefManager
                        .getCurrencyRounding(PineappleActivity.this), receiptTotal);
                paidTotal = manager.getPriceFormatted(formatter, rounding);
            }
            order.setPaidRounding(paidTotal);
            order.setPrintedActualTotal(paidTotal);
            
            PaymentMode pm = new PaymentMode(order);
            // A single entry is written with the same value for both amounts, so the order is
            // fully paid by this type.
            pm.add(type, paidTotal, paidTotal);
            order.setPaidMode(pm);
        }
        return order;
    }
    
    /**
     * Finalises an order created for a redemption once the member transaction exists. Every item
     * becomes PAID, or DELIVERING when not paid, with the action logged against the current actor.
     * The note, holding the transaction id, is added and the order is saved again, throwing -700
     * if that fails.
     */
    private Order redeemItemConfirmed(Order order, String note, boolean paid) throws ErrorException {
        JSONObject json = PrefManager.getActorInfo(this);
        
        for (OrderDetail item : order.getAll(false)) {
            if (paid) {
                item.setStatus(OrderDetail.STATUS.PAID);
                item.logAction("PAID", json);
            } else
            {
                item.setStatus(OrderDetail.STATUS.DELIVERING);
                item.logAction("DELIVERING", json);
            }
            item.setDirty(true);
        }
        order.setDirty(true);
        if (!TextUtils.isEmpty(note)) {
            order.setSpecialNote(note, true);
        }
    
        if (!manager.saveOrder(order, false))
            throw new ErrorException(-700, "Failed to save the order.");
        
        return order;
    }

    /**
     * Creates and saves a one-item order for a redemption. The dish is the first in listDish whose
     * master item code equals SKU, or failing that whose numeric id equals SKU; none found throws
     * ErrorException -200. The line is priced at price, with a comment naming the dish, price name
     * and points, and the order is linked to the member, placed on table, priced by setPayment and
     * numbered by saveOrder.
     */
    public Order addItemToOrder(String SKU, double price, double points, String table, String paymentType, String categoryMaster, String priceName, boolean paid) 
            throws Exception
    {
        Dish dish = null;
        // Both checks run per dish in list order, so an earlier dish whose id matches wins over a
        // later dish whose master code matches.
        for (Dish item1 : manager.listDish()) {
            String masterItemCode = item1.getMasterItemCode();
            if (!TextUtils.isEmpty(masterItemCode)
                    && masterItemCode.compareTo(SKU) == 0) {
                dish = item1;
                break;
            }
            String sku = Long.toString(item1.getId());
            if (!TextUtils.isEmpty(sku) && sku.compareTo(SKU) == 0) {
                dish = item1;
                break;
            }
        }

        if (dish == null) {
            throw new ErrorException(-200, "Not found for SKU - " + SKU);
        } else {
            Order order = new Order();
            
            OrderDetail orderItem = order.findOrderDetail(dish, priceName, price, System.currentTimeMillis(), 
                            null, categoryMaster, null);
            orderItem.setPriceValue(price);
            // Example comment for dish Coffee at price name Large with 5 points: "Coffee@Large"
            // followed by a line reading 5.00points (as formatted).
            orderItem.setComment(dish.getName() + "@" +priceName +"\n" + manager.formatPrice(points, false) + "points");   
            orderItem.setQuantity(1);
            orderItem.setModifiedTime(System.currentTimeMillis());
            orderItem.setCategoryMaster(categoryMaster);
            orderItem.setPriceName(priceName);
            List<Department> lDepartment = dish.getListDepartments();
            if (lDepartment!=null && !lDepartment.isEmpty())
                orderItem.setDepartmentId(lDepartment.get(0).getId());
            orderItem.setCategory(dish.getListCategories());
            orderItem.setDishName(redeemItem.dishName);
            order.addDetail(orderItem, false, false);
            order.setDirty(true);
            
            // Reads the member field directly, so a member must be loaded before a redemption
            // order is built.
            order.setMember(member);
            order.setMembership(member.getMemberId());
            order.getTable().setTable(table);
            
            // Charges and the payment entry are applied before saveOrder so the saved totals
            // include them.
            order = setPayment(order, paymentType);
            saveOrder(order, paid);   
            return order;
        }
    }
    
    /**
     * Dialog for an open top up. The user enters a money amount and the preview shows
     * amount*pointsPer/100 points; for example 50 at pointsPer 10 previews 5 points. On OK the
     * amount and points are normalised, stored in redeemItem with quantity 1 and the reason, and
     * after confirmation RedeemItemTask adds the points.
     */
    public void askTopUpPoints() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.crm_pineapple_top_points, null);
        builder.setView(view);

        final TextView textViewPoints = (TextView) view
                .findViewById(R.id.textViewTopUpPoints);
        final EditText editTextAmount = (EditText) view
                .findViewById(R.id.editTopUpAmount);
        final EditText editTextReason = (EditText) view
                .findViewById(R.id.editReason);

        editTextAmount.setTag(textViewPoints);
        textViewPoints.setText(manager.formatPrice(0.0, false));

        editTextAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String amount = s.toString();
                if (TextUtils.isEmpty(amount)) {
                    textViewPoints.setText(manager.formatPrice(0.0, false));
                } else {
                    try {
                        // Input such as "." that does not parse shows the exception text in the
                        // preview instead of closing the dialog.
                        Double amountInPoints = Double.parseDouble(amount)*redeemItem.pointsPer/100.0;
                        textViewPoints.setText(manager.formatPrice(amountInPoints, false));
                    } catch (Exception e1) {
                        textViewPoints.setText("Encountered " + e1.getClass().getSimpleName() + ": " + e1.getMessage());
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // Perform action on click
        builder.setPositiveButton(R.string.button_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String amount = editTextAmount.getText().toString();
                        if (TextUtils.isEmpty(amount)) {
                            AlertUtils.showToast(PineappleActivity.this, R.string.msg_top_up_too_little);
                        } else {
                            if (TextUtils.isEmpty(amount)) {
                                redeemItem.totalAmount = 0.0;
                                redeemItem.totalRedeemValue = 0.0;
                                redeemItem.comment = editTextReason.getText().toString();
                                redeemItem.qty = 1;
                            } else {                   
                                try {
                                    // Points are computed from the normalised amount and
                                    // normalised again, so the confirmed values match what is
                                    // stored.
                                    redeemItem.totalAmount = manager.getPriceFormatted(formatter, Double.parseDouble(amount));                                              
                                    redeemItem.totalRedeemValue = redeemItem.totalAmount*(redeemItem.pointsPer)/100.0;
                                    redeemItem.totalRedeemValue = manager.getPriceFormatted(formatter, redeemItem.totalRedeemValue);
                                    redeemItem.comment = editTextReason.getText().toString();
                                    redeemItem.qty=1;
                                } catch (Exception e1) {
                                    textViewPoints.setText("Encountered " + e1.getClass().getSimpleName() + ": " + e1.getMessage());
                                }
                            }
                                                         
                            // A zero amount or zero points, such as an amount that normalises to
                            // 0, is rejected instead of creating an empty transaction.
                            if (redeemItem.totalRedeemValue==0 || redeemItem.totalAmount==0) {
                                AlertUtils.showToast(PineappleActivity.this, R.string.msg_top_up_too_little);
                            } else {
                                try {
                                    // Marks the totals as typed, so pressing the redeem button
                                    // again reopens this dialog rather than confirming these
                                    // totals directly.
                                    redeemItem.manualRedemption=true;
                                    
                                    AlertUtils
                                            .showConfirmationDialog(
                                                    PineappleActivity.this,
                                                    getString(R.string.title_top_up_confirmation),
                                                    getString(R.string.msg_top_up_confirmation,
                                                    manager.formatPrice(redeemItem.totalRedeemValue, false), 
                                                    manager.formatPrice(redeemItem.totalAmount, true)), new OnCompleteListener() {
                                        @Override
                                        public void notifySuccess() {
                                            // The task starts only after the confirmation dialog
                                            // succeeds; cancelling leaves the stored totals in
                                            // place.
                                            new RedeemItemTask(PineappleActivity.this).execute();
                                        }
                                        @Override
                                        public void notifyFailure() {
                                        }                                        
                                    });
                                } catch (Exception e1) {
                                    String msg = e1.getClass().getSimpleName() + ": " + e1.getMessage();
                                    AlertUtils.showToast(PineappleActivity.this, getString(R.string.msg_point_change_error, msg));
                                }   
                            }
                        }
                    }
                });

        builder.setNegativeButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AlertUtils.showToast(PineappleActivity.this, R.string.msg_point_no_redeem);
                    }
                });

        AlertDialog alertDialog = builder.create();
        // The title uses typeName, so initialRedeem must have run before this dialog opens.
        alertDialog.setTitle(getResources().getString(R.string.title_edit_points, redeemItem.typeName));
        alertDialog.show();
    }
    
    /**
     * Live preview for the redeem dialog. Points to use are input*pointsPer/100; if that exceeds
     * the member's total, the field shows an error, the redeem label shows "---" and remaining
     * shows the full total. Example: 100 points, pointsPer 100 and input 30 show 30 to redeem and
     * 70 remaining; input 150 marks an error.
     */
    void updateRemainingPoints(String s, EditText editTextAmount, TextView textViewTotalPoints, TextView textViewRedeemPoints, TextView textViewRemainingPoints) {
        Double amountInPoints = null;
        Double remainPoints = null;
        Double totalPoints = member.getTotalPoints();
        
        textViewTotalPoints.setText(manager.formatPrice(totalPoints, false));
        // Empty or null input counts as redeeming 0, so remaining equals the total.
        if (!TextUtils.isEmpty(s))
            try {
                amountInPoints = manager.parseDoubleException(s)*redeemItem.pointsPer/100.0;
                if (amountInPoints>totalPoints) {
                    editTextAmount.setError("Not enough points");
                    amountInPoints=null;
                } else {
                    remainPoints = totalPoints-amountInPoints;
                }
            } catch (Exception e) {
                editTextAmount.setError("Fail to decode: "+e.getClass().getSimpleName());
                amountInPoints=null;
                remainPoints=null;
            }
        else
            amountInPoints=0.0;

        if (amountInPoints!=null) {
            textViewRedeemPoints.setText(manager.formatPrice(amountInPoints, false));
        } else 
            textViewRedeemPoints.setText("---");
        
        if (remainPoints!=null) {
            textViewRemainingPoints.setText(manager.formatPrice(remainPoints, false));
        } else {
            textViewRemainingPoints.setText(manager.formatPrice(totalPoints, false));
        }
    }
    
    /**
     * Dialog for an open redemption. On OK the typed money amount is converted to points with
     * pointsPer, checked against the member's total, and stored as negatives: points in
     * totalRedeemValue, money in priceValue and totalAmount, with quantity 1. Example: 20.00 at
     * pointsPer 50 uses 10 points, so totalRedeemValue is -10 and totalAmount -20.00. Confirmation
     * then runs RedeemItemTask.
     */
    public void askRedeemPoints() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.crm_pineapple_redeem_points, null);
        builder.setView(view);
        final TextView textViewTotalPoints  = (TextView) view.findViewById(R.id.textViewTotalPoints);
        final TextView textViewRedeemPoints = (TextView) view.findViewById(R.id.textViewRedeemPoints);
        final TextView textViewRemaining = (TextView) view.findViewById(R.id.textViewRemainingPoints);
        final EditText editTextAmount = (EditText) view.findViewById(R.id.editTextAmount);
        final EditText editTextReason = (EditText) view.findViewById(R.id.editTextReason);
           
        // Called with null first so the labels show the totals before anything is typed.
        updateRemainingPoints(null, editTextAmount, textViewTotalPoints, textViewRedeemPoints, textViewRemaining);
        editTextAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
               String input = s.toString();
               updateRemainingPoints(input, editTextAmount, textViewTotalPoints, textViewRedeemPoints, textViewRemaining);
            }

            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        
        textViewTotalPoints.setText(manager.formatPrice(member.getTotalPoints(), false));
        builder.setPositiveButton(R.string.button_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String source = editTextAmount.getText().toString();
                        if (TextUtils.isEmpty(source)) {
                            AlertUtils.showToast(PineappleActivity.this, R.string.msg_point_no_redeem);
                        } else {
                            try {
                                Double amountInPoints = manager.parseDoubleException(source);
                                Double redeemPoints = amountInPoints*redeemItem.pointsPer/100.0;
                                // A redemption that would use exactly all remaining points is
                                // allowed here, as in the preview check above.
                                if (member.getTotalPoints() >= redeemPoints) {
                                    redeemItem.comment = editTextReason.getText().toString();
                                    redeemItem.totalRedeemValue = -redeemPoints;
                                    redeemItem.qty=1;
                                    // Stored negative. When an existing voucher or partial line is
                                    // rewritten after the transaction, its price is set to
                                    // totalAmount, so the line reduces the bill.
                                    redeemItem.priceValue=-amountInPoints;
                                    redeemItem.totalAmount = -amountInPoints;
                                    redeemItem.manualRedemption=true;
                                    String msg;
                                    // Partial item confirmation names only the points, while other
                                    // types name the money amount and the points.
                                    if (redeemItem.type == REDEEM_TYPE.REDEEM_PARTIAL_ITEM)
                                        msg = getString(R.string.msg_point_redemption_confirmation, manager.formatPrice(redeemPoints, false));
                                    else 
                                        msg = getString(R.string.msg_redemption_confirmation, manager.formatPrice(amountInPoints, true), manager.formatPrice(redeemPoints, false));
                                    AlertUtils.showConfirmationDialog(PineappleActivity.this, 
                                            getString(R.string.title_redemption_confirmation, redeemItem.typeName), msg, new OnCompleteListener() {
                                        @Override
                                        public void notifySuccess() {
                                            new RedeemItemTask(PineappleActivity.this).execute();                                                
                                        }
                                        
                                        @Override
                                        public void notifyFailure() {
                                        }
                                    });
                                } else {
                                    AlertUtils.showToast(PineappleActivity.this, getString(R.string.msg_not_enough_points));
                                }
                            } catch (Exception e) {
                                // Any parse or formatting failure shows the raw input in the error
                                // toast and starts nothing.
                                AlertUtils.showToast(PineappleActivity.this, getString(R.string.msg_point_change_error, source));
                            }
                        }
                    }
                });

        builder.setNegativeButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AlertUtils.showToast(PineappleActivity.this, R.string.msg_point_no_redeem);
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(getResources().getString(R.string.title_edit_points, redeemItem.typeName));
        alertDialog.show();
    }
    
    /**
     * Entry point of the redeem button. It needs a member and a prepared redeemItem. Open items
     * (zero value) and typed ones reopen the entry dialog for their type. Fixed top ups go
     * straight to confirmation, while fixed redemptions first check that the absolute point value
     * does not exceed the member's total. Example: totalRedeemValue -16 with a 10-point balance
     * shows the not-enough-points error.
     */
    public void onClickRedeemPoints(View v) {
        if (member==null || redeemItem==null) {
            AlertUtils.showDialogMsg(PineappleActivity.this, "Redemption/TopUp Error", getString(R.string.err_no_member));
        } else {
            if (redeemItem.totalRedeemValue == 0 || redeemItem.manualRedemption) {
                if (redeemItem.type == REDEEM_TYPE.TOP_UP) {
                    askTopUpPoints();
                } else
                    askRedeemPoints();
            } else {
                if (redeemItem.type == REDEEM_TYPE.TOP_UP) {
                    AlertUtils.showConfirmationDialog(
                            PineappleActivity.this,
                            getString(R.string.title_top_up_confirmation),
                            getString(R.string.msg_top_up_confirmation,
                                    manager.formatPrice(redeemItem.totalRedeemValue, false), 
                                    manager.formatPrice(redeemItem.totalAmount, true)), new OnCompleteListener() {
                        @Override
                        public void notifySuccess() {
                            new RedeemItemTask(PineappleActivity.this).execute();
                        }
                        @Override
                        public void notifyFailure() {
                        }                                        
                    });
                } else {
                    // Redemptions store points as negatives and vouchers may be either sign, so
                    // the absolute value is compared with the balance.
                    double usePoints = redeemItem.totalRedeemValue;
                    if (usePoints<0)
                        usePoints = -usePoints;
                    if (usePoints>member.getTotalPoints())
                        AlertUtils.showDialogMsg(PineappleActivity.this, redeemItem.typeName + " Error", getString(R.string.err_member_not_enough_points)); 
                    else {
                        String msg;
                        if (redeemItem.type == REDEEM_TYPE.REDEEM_PARTIAL_ITEM)
                            msg = getString(R.string.msg_point_redemption_confirmation, manager.formatPrice(redeemItem.totalRedeemValue, false));
                        else if (redeemItem.totalAmount>=0)
                            msg = getString(R.string.msg_redemption_confirmation, manager.formatPrice(redeemItem.totalAmount, true), manager.formatPrice(-redeemItem.totalRedeemValue, false));
                        else
                            msg = getString(R.string.msg_redemption_confirmation, manager.formatPrice(-redeemItem.totalAmount, true), manager.formatPrice(-redeemItem.totalRedeemValue, false));
                    
                        AlertUtils.showConfirmationDialog(PineappleActivity.this, 
                                getString(R.string.title_redemption_confirmation, redeemItem.typeName), msg, new OnCompleteListener() {
                            @Override
                            public void notifySuccess() {
                                new RedeemItemTask(PineappleActivity.this).execute();                                                
                            }
                            
                            @Override
                            public void notifyFailure() {
                            }
                        });
                    }
                }
            }
        }
    }
    
    /**
     * Runs after setContentView, since the root layout must exist before its background is
     * changed.
     */
    void setDarkMode() {
        LinearLayout mainlayout = (LinearLayout) findViewById(R.id.crm_pinapple_main);
        mainlayout.setBackgroundResource(R.color.black);
    }
    
    /**
     * Handles intents launched for payment. For action "payment" it stores the intent, amount,
     * type and terminal, and takes the amount from the order total when the extra is 0. It fails
     * back to the caller when the order already has more than one payment entry or the total is
     * not positive; otherwise it starts payment mode. "refund" is always refused. It returns true
     * when the intent was handled, so onCreate stops; any exception, such as a missing action,
     * returns false and the screen opens normally.
     */
    boolean checkPayment(Intent intent) {
        try {
            if (intent!=null) {
                if (intent.getAction().compareTo("payment")==0) {
                    salesIntent = intent;
                    salesAmount = intent.getDoubleExtra("amount", 0.0);
                    salesPaymentType = intent.getStringExtra("type");
                    salesTerminal = intent.getStringExtra("terminal");
                    curOrder = manager.getCurOrder();
                    // Example: amount extra 0 with an order total of 35.50 sets both salesAmount
                    // and totalPayableAmount to 35.50.
                    if (salesAmount==0.0)
                        salesAmount = totalPayableAmount = curOrder.getTotalAmount();
                    else
                        totalPayableAmount = salesAmount;
                    
                    // Only a single-payment order can be settled with points.
                    if (curOrder.getPaidMode().getList().size()>1) {
                        AlertUtils.showToast(this, getString(R.string.error_pineapple_not_support_multiple_payment));
                        setResult(PaymentActivity.PAYMENT_RESULT_CODE_FAIL, salesIntent);
                        finish();
                    } else if (totalPayableAmount<=0) {
                        AlertUtils.showToast(this, "Total Payable(" + manager.formatPrice(totalPayableAmount, true) + ") must not be less then 0.");
                        setResult(PaymentActivity.PAYMENT_RESULT_CODE_FAIL, salesIntent);
                        finish();
                    } else {
                        payment();
                    }
                    return true;
                }
                
                if (intent.getAction().compareTo("refund")==0) {
                    AlertUtils.showToast(this, getString(R.string.error_pineapple_refund_not_support));
                    setResult(PaymentActivity.PAYMENT_RESULT_CODE_FAIL, intent);
                    finish();
                    return true;
                }                
            }
        } catch (Exception e) {            
        } 
        return false;
    }
    
    /**
     * Completes a bill payment after the transaction is created. It builds a terminal record
     * (provider, actor, APPROVED, device, transaction id, amount, date as dd-MMM-yyyy HH:mm,
     * receipt, message). The first paid mode entry whose type matches salesPaymentType gets the
     * amount, or a new entry is added. A note with member and transaction details is set and the
     * order marked dirty before returning success to the caller.
     */
    private void onPaymentSuccess(Transaction transaction) {
        boolean found = false;
        TerminalPaymentData status = null;
        // A failure while filling the record is ignored; only a failure in the constructor leaves
        // status null, in which case no terminal record is attached.
        try {
            status = new TerminalPaymentData(new JSONObject());
            status.setProvider("pineapple");
            status.setUser(PrefManager.getActorInfo(this));
            status.setStatus("APPROVED");
            status.setMuid(transaction.getDevice());
            status.setTranId(transaction.getId());
            status.setAmount(DishManager.getInstance().formatPrice(salesAmount, false));
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
            Date resultdate = new Date();
            resultdate.setTime(transaction.getTransCreate());
            status.setTranDate(sdf.format(resultdate));
            status.setReceiptNo(transaction.getReceiptNo());
            status.setMessage(transaction.getDisplay());
        } catch (Exception e) {            
        }
        
        for (PaymentDetail pd : curOrder.getPaidMode().getList()) {
            if (pd.getType().compareType(salesPaymentType)) {
                pd.setAmount(salesAmount, salesAmount);
                pd.getType().set(salesPaymentType);
                found = true;
                break;
            }
        }
        if (!found)
            curOrder.getPaidMode().add(salesPaymentType, salesAmount, salesAmount);
        if (status!=null)
            curOrder.addPaymentTerminal(status);
        // The note records the member name and id, the transaction id and the transaction's
        // points, so the order can be traced back to the deduction.
        curOrder.setSpecialNote("p:pineapple; type:RedeemBill; n:"+member.getMemberName()+"; memberId:"+member.getMemberId()+"; refId:" + transaction.getId() + " ;pt:"+(manager.formatPrice(transaction.getPoints(), false))  , true);
        curOrder.setDirty(true);
        
        // Return to the caller with the payment result
        AlertUtils.showToast(this, "Payment Success :-)");
        // The original payment intent is returned with the success code so the caller can match
        // the result.
        setResult(PaymentActivity.PAYMENT_RESULT_CODE_SUCCESS, salesIntent);
        finish();
    }
    
    /**
     * Reports a failed payment to the caller with the original intent and closes the screen;
     * returnToRequestor calls it when back is pressed before a transaction exists.
     */
    public void onPaymentCancel() {
        AlertUtils.showToast(this, "Payment has been cancelled.");
        setResult(PaymentActivity.PAYMENT_RESULT_CODE_FAIL, salesIntent);
        finish();
    }
    
    /**
     * The pay button is enabled only by displayCustomerInfo, when the member has no status flag
     * and enough points for totalPayableAmount.
     */
    public void onClickPayment(View v) {
        new RedeemPaymentTask(this).execute();
    }    
    
    /**
     * Switches the screen to bill redemption. setMemberView(false, true) shows the total without
     * issue points, and the payment panel appears only for a positive total. When the order
     * already carries a member, edit is now false and the lookup starts at once.
     */
    void payment() {
        curOrder = manager.getCurOrder();
        setMemberView(false, true);
        if (totalPayableAmount>0)
            findViewById(R.id.layoutPayment).setVisibility(View.VISIBLE);
        setTitle("Bill Redemption");
        if (!edit)
            this.onClickGetCustomer(null);
    }

    /**
     * Prepares the search and link controls from curOrder. A social member with an email keeps
     * only the email search. A PineappleMember attached to the order becomes the member field: its
     * phone, card and email are filled in or hidden when empty, scanning and registration are
     * hidden, and edit becomes false. The issuePoints parameter, not the field of the same name,
     * controls whether the issue amount is read; issuePointsShowTotal controls the total. Link and
     * unlink follow whether a member is set, and both are hidden once the order status is past
     * PAID.
     */
    void setMemberView(boolean issuePoints, boolean issuePointsShowTotal) {
        if (curOrder != null) 
        {
            // for editing 
            if (curOrder.getMember() != null) {
                if (curOrder.getMember() instanceof SocialMember) {
                    // This local member only fills the query field; the member field stays as it
                    // was.
                    SocialMember member = (SocialMember) curOrder.getMember();
                    if (!TextUtils.isEmpty(member.getEmail())) {
                        editTextQueryPhone.setVisibility(View.GONE);
                        editTextQueryPhoneCode.setVisibility(View.GONE);
                        editTextQueryCardno.setVisibility(View.GONE);
                        editTextQueryEmail.setText(member.getEmail());
                        (findViewById(R.id.buttonScan)).setVisibility(View.GONE);
                    }
                } else if (curOrder.getMember() instanceof PineappleMember) {
                    member = (PineappleMember) curOrder.getMember();                    
                    if (!TextUtils.isEmpty(member.getPhone())) {
                        editTextQueryPhone.setText(member.getPhone());
                        editTextQueryPhoneCode.setText(member.getPhoneCode());
                    } else {
                        editTextQueryPhone.setVisibility(View.GONE);
                        editTextQueryPhoneCode.setVisibility(View.GONE);
                    }
                    if (!TextUtils.isEmpty(member.getMemberId())) {
                        editTextQueryCardno.setText(member.getMemberId());
                    } else {
                        editTextQueryCardno.setVisibility(View.GONE);
                    }
                    if (!TextUtils.isEmpty(member.getEmail())) {
                        editTextQueryEmail.setText(member.getEmail());
                    } else {
                        editTextQueryEmail.setVisibility(View.GONE);
                    }
                    (findViewById(R.id.buttonScan)).setVisibility(View.GONE);
                    (findViewById(R.id.buttonToggleRegister)).setVisibility(View.GONE);
                    edit = false;
                }
            }   
            if (issuePoints) {
                totalIssuePointsAmount = curOrder.getMemberIssuePointsAmount();
                TextView issuePts = (TextView) findViewById(R.id.textViewIssuePoint);
                issuePts.setText(getString(R.string.title_issue_points_2,manager.formatPrice(totalIssuePointsAmount, false))) ;   
            }            
            // In payment mode the total was already set by checkPayment from the intent, so it is
            // recomputed from the order only when there is no payment intent.
            if (issuePointsShowTotal) {   
                if (salesIntent == null)
                    totalPayableAmount = curOrder.getTotalAmount();
                TextView totalAmount = (TextView) findViewById(R.id.textViewTotalPayment);
                totalAmount.setText(manager.formatPrice(totalPayableAmount, false));
            }
            if (member==null) {
                buttonLink.setVisibility(View.VISIBLE);
                buttonUnlink.setVisibility(View.GONE);
            } else {
                buttonLink.setVisibility(View.GONE);
                buttonUnlink.setVisibility(View.VISIBLE);
            }
            
            if (curOrder.getStatus()>OrderDetail.STATUS.PAID) {
                buttonLink.setVisibility(View.GONE);
                buttonUnlink.setVisibility(View.GONE);
            }
        }
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. The dark theme must be set before setContentView; formatter and
        // setup must exist before initView, which reads setup; and checkPayment runs before the
        // REQUEST extra is read, so payment intents skip the mode handling. Modes 7 and 6 prepare
        // a redemption with linking hidden and no issue points, while 3 and 4 load the order and
        // its member. Mode 3 looks the member up automatically, mode 4 unlinks and leaves, and a
        // points property of 0 hides the issue panel.
        super.onCreate(savedInstanceState);
        DishManager.lockScreenOrientation(this);   
        if (PrefManager.getEnableDarkMode(PineappleActivity.this)) {
            setTheme(android.R.style.Theme_Holo);    
        }
        setContentView(R.layout.crm_pineapple_activity);        
        manager = DishManager.getInstance();
        
        if (PrefManager.getEnableDarkMode(PineappleActivity.this)) {
            setDarkMode();
        }
        
        Intent intent = getIntent();
        if (manager!=null) {
            formatter = manager.getCurrencyFormat(false);
            setup = new Pref(this).getSetup();
            
            initView();
            // A handled payment intent has already set up or closed the screen, so nothing below
            // applies.
            if (checkPayment(intent))
                return;
            
            if (intent != null) {
                requestor = intent.getIntExtra("REQUESTOR", -1);
                requestAction = intent.getIntExtra("REQUEST", 2);
            }
            
            // Redemption screens only redeem, so link and unlink are hidden and no sales points
            // are issued.
            if (requestAction==7) {
                redeemItem(manager.getCurOrderDetail());
                buttonLink.setVisibility(View.GONE);
                buttonUnlink.setVisibility(View.GONE);
                curOrder = manager.getCurOrder();
                totalIssuePointsAmount=0.0;
            } else if (requestAction==6) {
                redeemItem(intent);
                curOrder = manager.getCurOrder();
                buttonLink.setVisibility(View.GONE);
                buttonUnlink.setVisibility(View.GONE);
                totalIssuePointsAmount=0.0;
                setTitle(R.string.title_redeem_item);
            }
            else if (requestAction==3 || requestAction==4) {
                curOrder = manager.getCurOrder();  
                setMemberView(true, true);
            }
            if (requestAction==3) {
                setTitle("Sales");
                if (!edit)
                    this.onClickGetCustomer(null);
            } else if (requestAction==4) {
                setTitle("Void");
                // Void mode unlinks at once; onClickUnlink returns to the caller and finishes.
                onClickUnlink(null);
            }
            if (setup.getPropPoint() == 0) {
                findViewById(R.id.layoutIssue).setVisibility(View.GONE);
            }
        } 
    }

    @Override
    protected void onResume() {
        // On the first start member is usually null, so initView runs again after onCreate and
        // resets defaults. Once a member is shown, resuming keeps the screen as it is.
        super.onResume();
        if (manager == null || manager.isDestory()) {
            finish();
        } else {
            if (member==null) {
                initView();
            }
        }
    }

    public void onClickScan(View view) {
        showAskSearchBarcode();
    }
    
    /**
     * Opens a date picker for date of birth, defaulting to ten years before today. Text in the
     * field of the form day-month-year with three parts overrides the default; the month is
     * reduced by one because the picker counts months from 0. Example: "25-8-1990" opens at year
     * 1990, month index 7, day 25. Parse errors keep the default, and the chosen date is written
     * back unpadded in the same order.
     */
    public void onClickDOB(View view) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -10);
        int mYear = calendar .get(Calendar.YEAR);
        int mMonth = calendar.get(Calendar.MONTH);
        int mDay = calendar.get(Calendar.DAY_OF_MONTH);
        try {
            String date = editTextDOB.getText().toString();
            if (!TextUtils.isEmpty(date)) {
                String[] split = date.split("-");
                if (split!=null && split.length==3) {
                    mYear = Integer.parseInt(split[2]);
                    mMonth = Integer.parseInt(split[1])-1;
                    mDay = Integer.parseInt(split[0]);
                }
            }
        } catch (Exception e) {
            
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month,
                            int day) {
                        editTextDOB.setText(day + "-" + (month + 1) + "-"
                                + year);
                    }
                }, mYear, mMonth, mDay);
        datePickerDialog.setTitle(R.string.title_dob);  
        datePickerDialog.show();
    }

    /**
     * Same picker flow for the expiry date. The default is today plus the defaultExpiry offsets
     * parsed from setup, and a valid day-month-year already in the field takes precedence.
     */
    public void onClickExpiryDate(View view) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, defaultExpiryYear);
        calendar.add(Calendar.MONTH, defaultExpiryMonth);
        calendar.add(Calendar.DATE, defaultExpiryDay);
        int mYear = calendar.get(Calendar.YEAR);
        int mMonth = calendar.get(Calendar.MONTH);
        int mDay = calendar.get(Calendar.DAY_OF_MONTH);
        try {
            String date = editTextExpiryDate.getText().toString();
            if (!TextUtils.isEmpty(date)) {
                String[] split = date.split("-");
                if (split!=null && split.length==3) {
                    mYear = Integer.parseInt(split[2]);
                    mMonth = Integer.parseInt(split[1])-1;
                    mDay = Integer.parseInt(split[0]);
                }
            }
        } catch (Exception e) {
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        editTextExpiryDate.setText(day + "-" + (month + 1) + "-"+ year);
                    }
                }, mYear, mMonth, mDay);
        datePickerDialog.setTitle(R.string.title_expiry_date);  
        datePickerDialog.show();
    }

    /**
     * Switches to the registration form. It copies the search card, email and phone into the form,
     * fills country and call code from setup, and clears the remaining fields with the tier picker
     * on its first entry. When setup gives a default period, a default expiry date is computed.
     */
    public void onClickToggleRegister(View v) {
        findViewById(R.id.layoutView).setVisibility(View.GONE);
        findViewById(R.id.layoutCreate).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonCreate).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonSave).setVisibility(View.GONE);
        
        editTextCardno.setText(editTextQueryCardno.getText().toString());
        editTextCardno.setEnabled(true);
        editTextEmail.setText(editTextQueryEmail.getText().toString());
        // The phone is copied from the search.
        editTextPhoneNumber.setText(editTextQueryPhone.getText().toString());
        editTextCountryCallCode.setText(editTextQueryPhoneCode.getText().toString());
        editTextCountry.setText(setup.getCountry());
        editTextCountryCallCode.setText(setup.getPhoneCode());
        editTextName.setText("");
        editTextDOB.setText("");
        editTextAddress.setText("");
        editTextPostal.setText("");
        sTier.setSelection(0);
        editTextExpiryDate.setText("");
        editTextOption1.setText("");
        editTextOption2.setText("");
        editTextOption3.setText("");
        
        if (!TextUtils.isEmpty(setup.getYear()))
        {
            Calendar calendar = Calendar.getInstance();
             try     
             {
                // split takes a regular expression, so the dot is escaped; an unescaped "." would
                // match every character and yield no parts.
                String[] split = setup.getYear().split("\\.");
                if (split.length >= 1) 
                {
                    defaultExpiryYear = Integer.parseInt(split[0]);
                    if (split.length >= 2) 
                    {
                        defaultExpiryMonth = Integer.parseInt(split[1]);
                        if (split.length >= 3) 
                        {
                            defaultExpiryDay = Integer.parseInt(split[2]);
                        }
                    }
                 }
               } catch (Exception e) 
                {
                // A non-numeric part is logged. Parts parsed before it keep their new values, and
                // the rest keep whatever the fields already held.
                DishManager.eventError("PineappleActivity", "initView encountered " + e.getClass().getSimpleName()+ ": " + e.getMessage());
               }
                 calendar.add(Calendar.YEAR, defaultExpiryYear);
                 calendar.add(Calendar.MONTH, defaultExpiryMonth);
                 calendar.add(Calendar.DATE, defaultExpiryDay);
                 int mYear = calendar.get(Calendar.YEAR);
                 int mMonth = calendar.get(Calendar.MONTH);
                 int mDay = calendar.get(Calendar.DAY_OF_MONTH);
                 // Example: today plus "1.6" writes the date one year and six months ahead as
                 // day-month-year, for instance 3-9-2026 style text without padding.
                 editTextExpiryDate.setText(mDay + "-"+ (mMonth + 1) + "-" + mYear);
        }
    }

    public void onClickGetCustomer(View v) {
        // Arguments follow the constructor's order of card, email, phone code, phone. Their text
        // is read now, on the UI thread.
        new GetCustomerTask(editTextQueryCardno, editTextQueryEmail, editTextQueryPhoneCode, editTextQueryPhone).execute();
    }

    public void onClickCreateCustomer(View v) {
        // A fresh member has no object id, so CreateCustomerTask treats it as new and may assign a
        // card number and pin.
        PineappleMember member = new PineappleMember();
        saveMember(member);
    }
    
    /**
     * Validates the form into the given member. Name is required; card, phone, email, gender,
     * tier, address, postal and the three options are copied; and dates are parsed as dd-MM-yyyy.
     * All problems are collected into one message shown together. With no problems the member type
     * is set to 1 and CreateCustomerTask saves it, both for new members and for edits through
     * onClickSave.
     */
    private void saveMember(PineappleMember member) {
        StringBuilder sb = new StringBuilder();
        // Counts how many of name, card, phone and email were filled; the "Card No, Email or
        // Phone" message is added only when the count is 0.
        int propExist = 0;
        if (TextUtils.isEmpty(this.editTextName.getText().toString())) {
            this.editTextName.setError(getString(R.string.error_not_be_empty));
            sb.append("\nName must not be empty!");
        } else {
            member.setMemberName(editTextName.getText().toString());
            propExist++;
        }
        if (!TextUtils.isEmpty(this.editTextCardno.getText().toString())) {
           member.setMemberId(editTextCardno.getText().toString());
           propExist++;
        } else {
            // An empty card number is stored as empty, so a new member gets the next generated
            // number in CreateCustomerTask.
            member.setMemberId("");
        }
        member.setCardPin(editTextCardPinNo.getText().toString());
        String Retry =editTextCardPinRetry.getText().toString();
        // An empty retry count is stored as 0.
        if (TextUtils.isEmpty(Retry)) {
            int randompin = 0;
            member.setCardPinRetries(randompin);
        } else {
        int cardretry = Integer.parseInt(editTextCardPinRetry.getText().toString());
        member.setCardPinRetries(cardretry);
        }
 
        // The call code is kept only together with a phone number; without a phone both are
        // cleared.
        if (TextUtils.isEmpty(this.editTextPhoneNumber.getText().toString())) {
            member.setPhone("");
            member.setPhoneCode("");
        } else {
            member.setPhone(editTextPhoneNumber.getText().toString());
            member.setPhoneCode(editTextCountryCallCode.getText().toString());
            propExist++;
        }
        if (TextUtils.isEmpty(this.editTextEmail.getText().toString())) {
            member.setEmail("");
        } else {
            member.setEmail(editTextEmail.getText().toString());
        propExist++;
        }
        member.setGender(editTextGender.getText().toString());
        // The tier is the text of the selected spinner entry, so entry 0 keeps the member's
        // current tier.
        member.setTier((String) this.sTier.getSelectedItem());
        member.setCountry(editTextCountry.getText().toString());
        member.setAddress(editTextAddress.getText().toString());
        member.setPostal(editTextPostal.getText().toString());
        member.addOthers("option1", editTextOption1.getText().toString());
        member.addOthers("option2", editTextOption2.getText().toString());
        member.addOthers("option3", editTextOption3.getText().toString());
        // Both dates are cleared first so an empty or invalid field never keeps a stale date.
        // SimpleDateFormat parsing accepts single-digit day and month, so picker text such as
        // 3-9-2026 parses under dd-MM-yyyy.
        member.setDOB(null);
        if (!TextUtils.isEmpty(editTextDOB.getText().toString())) {
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
            try {
                member.setDOB(format.parse(editTextDOB.getText().toString()));
            } catch (Exception e) {
                editTextDOB.setError("Invalid format (e.g. 25-8-1990");
                sb.append("\nDOB Date invalid!");
            }
        }
        
        member.setExpiryDate(null);
        if (!TextUtils.isEmpty(editTextExpiryDate.getText().toString())) {
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
            try {
                member.setExpiryDate(format.parse(editTextExpiryDate.getText().toString()));
            } catch (Exception e) {
                editTextExpiryDate.setError("Invalid format (e.g. 25-8-1990");
                sb.append("\nExpiry Date invalid!");
            }
        }
               
        if (propExist==0)
            sb.append("\nPlease enter either Card No, Email or Phone");        
        if (sb.length()>0) {
            AlertUtils.showDialogMsg(this, "Create Member", "Has Encountered Error\n" +sb.toString().trim());
        } else {
            member.setType(1);
            new CreateCustomerTask(member).execute();
        }
    }
    
    /**
     * Turns a comma-separated list into dropdown suggestions. The raw list becomes the hint, and
     * each item is trimmed, so "Male, Female" suggests "Male" and "Female". Android treats a
     * threshold of 0 as 1, so suggestions appear after one typed character. An empty value leaves
     * the view untouched, and failures are ignored.
     */
    private void setAutoView(AutoCompleteTextView view, String value) {
        try {
            if (!TextUtils.isEmpty(value)) {
                view.setHint(value);
                String[] tmp = value.split(",");
                if (tmp!=null) {
                    for (int i=0;i<tmp.length; i++) {
                        tmp[i]=tmp[i].trim();
                    }
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, tmp);
                view.setAdapter(adapter);
                view.setThreshold(0);
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Settings are refused on client devices and for non-admin users. Admins may open them only
     * while no member is loaded, through a password dialog at admin level that launches
     * ConfigurationActivity.
     */
    public void onClickSetting(View view) {
        if (PrefManager.isClient()) {
            AlertUtils.showToast(this, getString(R.string.msg_not_allow_to_update_setting));
            return;
        }
        
        if (manager.isUserAdmin()==true) {
            if (member==null) {
                final Intent intentSettings = new Intent(this, ConfigurationActivity.class);
                manager.getUI().createPasswordDialog(this, intentSettings, true, UserLogin.Level.ADMIN);
            }
            else {
                AlertUtils.showToast(this, getString(R.string.msg_not_allow_to_update_setting_when_member));
            }
        } else
            AlertUtils.showToast(this, getString(R.string.msg_edit_no_permission));
    }
    
    /**
     * Binds every view and resets the form from setup. It builds the tier list, fills the
     * suggestion lists, sets country, call codes and the default expiry, disables member-dependent
     * buttons until a member is shown, and shows or hides each member property by its setup flag
     * (0 hides it). onCreate and onResume both call it, so it must be safe to run again.
     */
    public void initView() {
        editTextQueryPhone = (EditText) findViewById(R.id.editTextQueryPhone);
        editTextQueryPhoneCode = (EditText) findViewById(R.id.editTextQueryPhoneCode);
        editTextQueryCardno = (EditText) findViewById(R.id.editTextQuerycardNo);
        editTextQueryEmail = (EditText) findViewById(R.id.editTextQueryEmail);
        textName = (TextView) findViewById(R.id.textName);
        textGender = (TextView) findViewById(R.id.textGender);
        textDOB = (TextView) findViewById(R.id.textDOB);
        textExpiry = (TextView) findViewById(R.id.textExpiry);
        textStatus = (TextView) findViewById(R.id.textStatus);
        textTier = (TextView) findViewById(R.id.textTier);
        textCardno = (TextView) findViewById(R.id.textCardNo);
        textCardPinNo = (TextView) findViewById(R.id.textcardPinno);
        textCardPinRetry = (TextView) findViewById(R.id.textcardPinRetry);
        textPhone = (TextView) findViewById(R.id.textPhone);
        textEmail = (TextView) findViewById(R.id.textEmail);
        textAddress = (TextView) findViewById(R.id.textAddress);
        textPostal = (TextView) findViewById(R.id.textPostal);
        textPoints = (TextView) findViewById(R.id.textPoints);
        tvTotal=    (TextView) findViewById(R.id.textViewTotalAmount);
     
        textOption1 = (TextView) findViewById(R.id.textOption1);
        textOption2 = (TextView) findViewById(R.id.textOption2);
        textOption3 = (TextView) findViewById(R.id.textOption3);
        
        textTransaction = (TextView) findViewById(R.id.textTransaction);
        listTransaction = (AdapterLinearLayout) findViewById(R.id.listTransaction);
       
        editTextName = (EditText) findViewById(R.id.editTextName);
        editTextPhoneNumber = (EditText) findViewById(R.id.editTextPhoneNumber);
        editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        editTextAddress = (EditText) findViewById(R.id.editTextAddress);
        editTextPostal = (EditText) findViewById(R.id.editTextPostal);
        editTextCardno = (EditText) findViewById(R.id.editTextCardNo);
        editTextCardPinNo = (EditText) findViewById(R.id.editTextCardPinNo);
        editTextCardPinRetry = (EditText) findViewById(R.id.editTextCardPinRetry);
        editTextDOB = (EditText) findViewById(R.id.editTextDOB);
        editTextExpiryDate = (EditText) findViewById(R.id.editTextExpiryDate);
        editTextCountryCallCode = (EditText) findViewById(R.id.editTextCountryCallCode);
        editTextGender = (AutoCompleteTextView) findViewById(R.id.editTextGender);
        editTextCountry = (EditText) findViewById(R.id.editTextCountry);
        editTextOption1 = (AutoCompleteTextView) findViewById(R.id.editTextOption1);
        editTextOption2 = (AutoCompleteTextView) findViewById(R.id.editTextOption2);
        editTextOption3 = (AutoCompleteTextView) findViewById(R.id.editTextOption3);

        sTier = (Spinner) findViewById(R.id.spinnerTier);
        // Index 0 is the preselected current tier, the member's own or tier 0, so tier 0 can
        // appear twice; indexes 1 to 5 are tiers 0 to 4 from setup.
        lTierNames = new String[6];
        if (member==null || TextUtils.isEmpty(member.getTier()))
            lTierNames[0] = setup.getTier0();
        else
            lTierNames[0] = member.getTier();
        lTierNames[1] = setup.getTier0();
        lTierNames[2] = setup.getTier1();
        lTierNames[3] = setup.getTier2();
        lTierNames[4] = setup.getTier3();
        lTierNames[5] = setup.getTier4();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, lTierNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sTier.setAdapter(adapter);
        sTier.setSelection(0);
        
        setAutoView(editTextGender, getString(R.string.options_gender));
        setAutoView(editTextOption1, setup.getListOption1());
        setAutoView(editTextOption2, setup.getListOption2());
        setAutoView(editTextOption3, setup.getListOption3());
        
        editTextCountry.setText(setup.getCountry());
        editTextCountryCallCode.setText(setup.getPhoneCode());
        editTextQueryPhoneCode.setText(setup.getPhoneCode());
        if (!TextUtils.isEmpty(setup.getYear())) {
             Calendar calendar = Calendar.getInstance();
             try {
                 String[] split = setup.getYear().split("\\.");
                 if (split.length >= 1)
                 {
                     defaultExpiryYear = Integer.parseInt(split[0]);
                     if (split.length >= 2) 
                     {
                         defaultExpiryMonth = Integer.parseInt(split[1]);
                         if (split.length >= 3) 
                         {
                             defaultExpiryDay = Integer.parseInt(split[2]);
                         }
                     }
                  }
                } catch (Exception e) 
                 {
                  DishManager.eventError("PineappleActivity","initView encountered " + e.getClass().getSimpleName()+ ": " + e.getMessage());
                 }
             calendar.add(Calendar.YEAR, defaultExpiryYear);
             calendar.add(Calendar.MONTH, defaultExpiryMonth);
             calendar.add(Calendar.DATE, defaultExpiryDay);
                int mYear = calendar.get(Calendar.YEAR);
                int mMonth = calendar.get(Calendar.MONTH);
                int mDay = calendar.get(Calendar.DAY_OF_MONTH);
                editTextExpiryDate.setText(mDay + "-"+ (mMonth + 1) + "-" + mYear);
        }

        errorMsg = (TextView) findViewById(R.id.textError);
        buttonLink = (Button) findViewById(R.id.buttonLink);
        buttonUnlink = (Button) findViewById(R.id.buttonUnlink);
        buttonPrint = (Button) findViewById(R.id.buttonPrint);
        buttonEmail = (Button) findViewById(R.id.buttonEmail);
        buttonEdit = (Button) findViewById(R.id.buttonEdit);
        buttonAddPoint = (Button) findViewById(R.id.buttonAddPoint);
        buttonMinusPoint = (Button) findViewById(R.id.buttonMinusPoint);
        buttonEnterRemark = (Button) findViewById(R.id.buttonRemark);
        buttonPayment = (Button) findViewById(R.id.buttonPayment);
        buttonImport = (Button) findViewById(R.id.buttonImport);
        editTextImport = (EditText) findViewById(R.id.editTextImport);
        textViewPaymentNote = (TextView)findViewById(R.id.textPaymentNote);
                
        // Link, print and email stay visible but disabled until displayCustomerInfo enables them
        // for a loaded member.
        buttonLink.setVisibility(View.VISIBLE);
        buttonLink.setEnabled(false);
        buttonPrint.setVisibility(View.VISIBLE);
        buttonPrint.setEnabled(false);
        buttonEmail.setVisibility(View.VISIBLE);
        buttonEmail.setEnabled(false);
        buttonPayment.setEnabled(false);
        textViewPaymentNote.setText("");
        // Non-admins lose edit and point adjustment but keep the remark button.
        if (manager.isUserAdmin()) {
            buttonEdit.setVisibility(View.VISIBLE);
            buttonAddPoint.setVisibility(View.VISIBLE);
            buttonMinusPoint.setVisibility(View.VISIBLE);
            buttonEnterRemark.setVisibility(View.VISIBLE);
        } else {
            buttonEdit.setVisibility(View.GONE);
            buttonAddPoint.setVisibility(View.GONE);
            buttonMinusPoint.setVisibility(View.GONE);
            buttonEnterRemark.setVisibility(View.VISIBLE);
        }
        
        // Bulk import is shown only to admin users on non-client devices.
        if (PrefManager.isClient() || manager.isUserAdmin()==false ) {
            editTextImport.setVisibility(View.GONE);
            buttonImport.setVisibility(View.GONE);
        } else {
            editTextImport.setVisibility(View.VISIBLE);
            buttonImport.setVisibility(View.VISIBLE);
        }

        // Card number property 1 switches both card fields to a numeric keyboard.
        if (setup.getPropCardNo()==1) {
            editTextQueryCardno.setInputType(InputType.TYPE_CLASS_NUMBER);
            editTextCardno.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            editTextQueryCardno.setInputType(InputType.TYPE_CLASS_TEXT);
            editTextCardno.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        if (setup.getPropEmail()==0) {
            editTextEmail.setVisibility(View.GONE);
            findViewById(R.id.textViewEmail).setVisibility(View.GONE);
            editTextQueryEmail.setVisibility(View.GONE);
            findViewById(R.id.layoutEmail).setVisibility(View.GONE);
        } else {
            editTextEmail.setVisibility(View.VISIBLE);
            findViewById(R.id.textViewEmail).setVisibility(View.VISIBLE);
            editTextQueryEmail.setVisibility(View.VISIBLE);
            findViewById(R.id.layoutEmail).setVisibility(View.VISIBLE);
        }
        if (setup.getPropAddress()==0) {
            editTextAddress.setVisibility(View.GONE);
            editTextPostal.setVisibility(View.GONE);
            findViewById(R.id.textViewAddress).setVisibility(View.GONE);
            findViewById(R.id.textViewPostal).setVisibility(View.GONE);
            findViewById(R.id.layoutAddress).setVisibility(View.GONE);
        } else {
            editTextAddress.setVisibility(View.VISIBLE);
            editTextPostal.setVisibility(View.VISIBLE);
            findViewById(R.id.textViewAddress).setVisibility(View.VISIBLE);
            findViewById(R.id.textViewPostal).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutAddress).setVisibility(View.VISIBLE);
        }
        if (setup.getPropPhone()==0) {                
            findViewById(R.id.textViewPhoneNumber).setVisibility(View.GONE);
            findViewById(R.id.textViewCountryCode).setVisibility(View.GONE);
            editTextQueryPhoneCode.setVisibility(View.GONE);
            editTextQueryPhone.setVisibility(View.GONE);
            editTextCountryCallCode.setVisibility(View.GONE);
            editTextPhoneNumber.setVisibility(View.GONE);
            findViewById(R.id.layoutPhone).setVisibility(View.GONE);
        } else {                
            findViewById(R.id.textViewPhoneNumber).setVisibility(View.VISIBLE);
            findViewById(R.id.textViewCountryCode).setVisibility(View.VISIBLE);
            editTextQueryPhoneCode.setVisibility(View.VISIBLE);
            editTextQueryPhone.setVisibility(View.VISIBLE);
            editTextPhoneNumber.setVisibility(View.VISIBLE);
            editTextCountryCallCode.setVisibility(View.VISIBLE);
            findViewById(R.id.layoutPhone).setVisibility(View.VISIBLE);
        }
        if (setup.getPropOption1()==0) {
            editTextOption1.setVisibility(View.GONE);
            findViewById(R.id.textViewOption1).setVisibility(View.GONE);
            findViewById(R.id.layoutOption1).setVisibility(View.GONE);
        } else {
            editTextOption1.setVisibility(View.VISIBLE);
            findViewById(R.id.textViewOption1).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutOption1).setVisibility(View.VISIBLE);
        }
        if (setup.getPropOption2()==0) {
            editTextOption2.setVisibility(View.GONE);
            findViewById(R.id.textViewOption2).setVisibility(View.GONE);
            findViewById(R.id.layoutOption2).setVisibility(View.GONE);
        } else {
            editTextOption2.setVisibility(View.VISIBLE);
            findViewById(R.id.textViewOption2).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutOption2).setVisibility(View.VISIBLE);            
        }
        if (setup.getPropOption3()==0) {
            editTextOption3.setVisibility(View.GONE);
            findViewById(R.id.textViewOption3).setVisibility(View.GONE);
            findViewById(R.id.layoutOption3).setVisibility(View.GONE);
        } else {
            editTextOption3.setVisibility(View.VISIBLE);
            findViewById(R.id.textViewOption3).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutOption3).setVisibility(View.VISIBLE);
        }
        if (setup.getPropDOB() == 0) {
            editTextDOB.setVisibility(View.GONE);
            findViewById(R.id.textViewDOB).setVisibility(View.GONE);
            findViewById(R.id.layoutDOB).setVisibility(View.GONE);
        } else {
            editTextDOB.setVisibility(View.VISIBLE);
            findViewById(R.id.textViewDOB).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutDOB).setVisibility(View.VISIBLE);
        }
        if (setup.getPropExpiry() == 0) {
            editTextExpiryDate.setVisibility(View.GONE);
            findViewById(R.id.textViewExpiryDate).setVisibility(View.GONE);
            findViewById(R.id.layoutExpiry).setVisibility(View.GONE);
        } else {
            editTextExpiryDate.setVisibility(View.VISIBLE);
            findViewById(R.id.textViewExpiryDate).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutExpiry).setVisibility(View.VISIBLE);
        }
        if (setup.getPropGender() == 0) {
            editTextGender.setVisibility(View.GONE);
            textGender.setVisibility(View.GONE);
            findViewById(R.id.textViewGender).setVisibility(View.GONE);
            findViewById(R.id.layoutGender).setVisibility(View.GONE);
        } else {
            editTextGender.setVisibility(View.VISIBLE);
            findViewById(R.id.textViewGender).setVisibility(View.VISIBLE);
            textGender.setVisibility(View.VISIBLE);
            findViewById(R.id.layoutGender).setVisibility(View.VISIBLE);
        }
        if (setup.getPropCountry() == 0) {
            findViewById(R.id.textViewCountry).setVisibility(View.GONE);
            editTextCountry.setVisibility(View.GONE);
        } else {
            findViewById(R.id.textViewCountry).setVisibility(View.VISIBLE);
            editTextCountry.setVisibility(View.VISIBLE);
        }
        
        // This local lookup finds the same import button as the field. The import button is
        // enabled only on non-client devices whose plan text contains memberImport.
        View buttonImport = findViewById(R.id.buttonImport);
        String plan = MyPlan.getPlanDemo(this);
        if (!PrefManager.isClient() && plan != null && plan.contains("memberImport")) {
            buttonImport.setEnabled(true);
            editTextImport.setEnabled(false);
        } else {
            buttonImport.setEnabled(false);
            editTextImport.setEnabled(false);
        }
    }

    /**
     * Central refresh after a lookup, creation or point change. When the incoming member has the
     * same id as the one shown, its committedTrans is carried over from the old object before
     * replacing it. It fills the details and transactions, enables buttons, decides whether bill
     * payment is allowed, and computes the sales points to issue. A null member hides the details
     * and disables every member action.
     */
    public void displayCustomerInfo(PineappleMember member) {
        if (member!=null && this.member!=null) {
            if (member.getMemberId().compareTo(this.member.getMemberId()) == 0) {
                member.committedTrans = this.member.committedTrans;
            }
        }
        this.member = member;
        findViewById(R.id.layoutView).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutCreate).setVisibility(View.GONE);

        if (this.member != null) {
            findViewById(R.id.layoutInformation).setVisibility(View.VISIBLE);
            textGender.setText(this.member.getGender());
            textName.setText(this.member.getMemberName());
            textDOB.setText(this.member.getFormattedDoB());
            String status = this.member.getStatus(true);
            // A member with no status text is shown as ACTIVE, and only such a member may pay by
            // points.
            String displayStatus = TextUtils.isEmpty(status) ? "active" : status;
            textStatus.setText(displayStatus.toUpperCase());
            textExpiry.setText(this.member.getFormattedExpiry());
           
            textTier.setText(this.member.getTierDisplay(manager, false));
            textCardno.setText(this.member.getMemberId());
            textCardPinNo.setText(this.member.getCardPin());
            textCardPinRetry.setText(Integer.toString(this.member.getPinRetries()));
            textPhone.setText(this.member.getFomattedPhone());
            textEmail.setText(this.member.getEmail());
            textAddress.setText(this.member.getAddress());
            textPostal.setText(this.member.getPostal());
            
            textPoints.setText(manager.formatPrice(this.member.getTotalPoints(), false));
            textOption1.setText(this.member.getOthers("option1", ""));
            textOption2.setText(this.member.getOthers("option2", ""));
            textOption3.setText(this.member.getOthers("option3", ""));
       
            displayTransaction();
            hideKeyboard();
                   
                buttonPrint.setEnabled(true);
                if (TextUtils.isEmpty(this.member.getEmail()))
                    buttonEmail.setEnabled(false);
                else
                    buttonEmail.setEnabled(true);
                buttonEdit.setEnabled(true);
                buttonAddPoint.setEnabled(true);
                buttonMinusPoint.setEnabled(true);
                buttonEnterRemark.setEnabled(true);
                // Linking to the order is offered only in sales mode with an order present.
                if ((requestAction == 3) && curOrder!=null)
                    buttonLink.setEnabled(true);
                else
                    buttonLink.setEnabled(false);
                
                // Example: 80 points against a 100.00 bill disables payment with the
                // not-enough-points note, while any status text disables it with the check-status
                // note instead.
                if (!TextUtils.isEmpty(status) || this.member.getTotalPoints()<totalPayableAmount) {
                    buttonPayment.setEnabled(false);
                    if (!TextUtils.isEmpty(status))
                        textViewPaymentNote.setText(R.string.msg_not_check_member_status);
                    else
                        textViewPaymentNote.setText(R.string.msg_not_enough_points);
                } else {
                    buttonPayment.setEnabled(true);
                    textViewPaymentNote.setText("");
                }
                
            // Example: an issue base of 50 with a tier multiplier of 1.5 gives 75 points,
            // normalised through getPriceFormatted.
            issuePoints = manager.getPriceFormatted(formatter, totalIssuePointsAmount * member.getTierRewardMultiplier());
           tvTotal.setText(manager.formatPrice(issuePoints, false));
            // show the issue-points hint only when no sales points were issued yet
            if (!TextUtils.isEmpty(this.member.getTransaction("IssueSalesPoint")) || totalIssuePointsAmount <= 0)
                findViewById(R.id.textIssuePoints).setVisibility(View.GONE);
            else
                findViewById(R.id.textIssuePoints).setVisibility(View.VISIBLE);
            
            // With the points property off, both the issue and redeem panels are hidden even for a
            // loaded member.
            if (setup.getPropPoint()==0) {
                findViewById(R.id.layoutIssue).setVisibility(View.GONE);
                findViewById(R.id.layoutRedeemItem).setVisibility(View.GONE);
            }
            hideKeyboard();
        } else {
            findViewById(R.id.layoutInformation).setVisibility(View.GONE);
            
            buttonLink.setEnabled(false);
            buttonPrint.setEnabled(false);
            buttonEmail.setEnabled(false);
            buttonEdit.setEnabled(false);
            buttonAddPoint.setEnabled(false);
            buttonMinusPoint.setEnabled(false);
            buttonEnterRemark.setEnabled(false);
            buttonPayment.setEnabled(false);
            textViewPaymentNote.setText("");
        }
    }
    
    public void onClickIssuePoints(View v) {
        // Sends the issuePoints value computed in displayCustomerInfo for the current order; the
        // task reads the member field when it runs.
        new IssuesSalesPointTask(this, curOrder, issuePoints).execute();
    }
    
    public void displayTransaction() {
        // The activity is passed as click listener so each row's action button reaches onClick
        // with its Transaction tag.
        TransactionAdapter adapter = new TransactionAdapter(this, member.getTransaction(), this);
        listTransaction.setAdapter(adapter);
        
        if (adapter.getCount()==0)
            textTransaction.setText("Transaction (Empty)");
        else 
            textTransaction.setText("Transaction (" + adapter.getCount() + ")");
    }

    public void onClickAddPoint(View v) {
        onClickEditPoint(REDEEM_TYPE.ADD_POINT);
    }
    
    public void onClickMinusPoint(View v) {
        onClickEditPoint(REDEEM_TYPE.MINUS_POINT);
    }
    
    public void onClickRemark(View v) {
        onClickEditPoint(REDEEM_TYPE.ENTER_REMARK);
    }
    
    /**
     * Dialog for manual point changes and remarks. Add and minus preview current plus or minus the
     * typed value and warn when minus exceeds the balance. On OK the signed change is added to the
     * balance, and EditPointTask receives the resulting absolute total with the reason. Example:
     * 120 points minus 20 sends 100. A remark, or add or minus with only a reason, changes by 0
     * and sends the current total, recording just the reason.
     */
    public void onClickEditPoint(final REDEEM_TYPE type) {
        if (member==null)
            return;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.crm_pineapple_edit_points, null);
        builder.setView(view);
        final EditText editTextEnterPoints  = (EditText) view.findViewById(R.id.editPoints);
        final EditText editTextReason = (EditText) view.findViewById(R.id.editReason);
        final TextView textViewTotalPoints = (TextView) view.findViewById(R.id.textViewTotalPoints);
        final TextView textViewNewTotal = (TextView) view.findViewById(R.id.textViewNewPoints);
        
        editTextEnterPoints.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String points = s.toString();
                if (TextUtils.isEmpty(points)) {
                    textViewNewTotal.setText("---");
                } else {
                    try {
                        Double dPoints = manager.parseDoubleException(points);
                        if (type == REDEEM_TYPE.ADD_POINT)
                            textViewNewTotal.setText(manager.formatPrice(member.getTotalPoints()+dPoints, false));
                        else {
                            textViewNewTotal.setText(manager.formatPrice(member.getTotalPoints()-dPoints, false));
                            if (dPoints>member.getTotalPoints()) {
                                editTextEnterPoints.setError(getString(R.string.error_not_enough_points));
                            }
                        }
                    } catch (Exception e1) {
                        editTextEnterPoints.setError("Parsing Error " + e1.getClass().getSimpleName() + ": " + e1.getMessage());
                        textViewNewTotal.setText("---");
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        
        // Remarks have no point entry, so the entry and summary sections are hidden.
        if (type != REDEEM_TYPE.ADD_POINT && type != REDEEM_TYPE.MINUS_POINT) {
            view.findViewById(R.id.layoutEnterPoint).setVisibility(View.GONE);
            view.findViewById(R.id.layoutPointSummary).setVisibility(View.GONE);
        }
        textViewTotalPoints.setText(manager.formatPrice(member.getTotalPoints(), false));
        builder.setPositiveButton(R.string.button_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String points = editTextEnterPoints.getText().toString();
                        String comment = editTextReason.getText().toString();     
                        Double pointsDouble=0.0;
                        String title = null;
                        
                        // Add and minus each need points or a reason; a value that does not parse
                        // cancels with a toast.
                        if (type == REDEEM_TYPE.ADD_POINT)  {
                            if (TextUtils.isEmpty(points) && TextUtils.isEmpty(comment)) {
                                AlertUtils.showToast(PineappleActivity.this, getString(R.string.error_no_points_to_update));
                                return;
                            } else if (!TextUtils.isEmpty(points)) {
                                
                                try {
                                    pointsDouble = manager.parseDoubleException(points);
                                } catch (Exception e) {
                                    AlertUtils.showToast(PineappleActivity.this, "Parsing Point(" + points + ") Error!");
                                    return;                                    
                                }
                            } 
                            title = getString(R.string.title_add_points);

                        } else if (type == REDEEM_TYPE.MINUS_POINT) {
                            if (TextUtils.isEmpty(points) && TextUtils.isEmpty(comment)) {
                                AlertUtils.showToast(PineappleActivity.this, getString(R.string.error_no_points_to_update));
                                return;
                            } else if (!TextUtils.isEmpty(points)) {
                                try {
                                    // The minus value is negated here, so the sum below lowers the
                                    // balance.
                                    pointsDouble = -manager.parseDoubleException(points);
                                } catch (Exception e) {
                                    AlertUtils.showToast(PineappleActivity.this, "Parsing Point(" + points + ") Error!");
                                    return;                                    
                                }
                            } 
                            title = getString(R.string.title_minus_points);
                        } else {
                            if (TextUtils.isEmpty(comment)) {
                                AlertUtils.showToast(PineappleActivity.this, getString(R.string.error_no_remarks));
                                return;
                            }
                            title = getString(R.string.title_remark);
                        }
                        try {
                            // The new total is computed from the balance at the moment OK is
                            // pressed, not from the preview.
                            double before = member.getTotalPoints();
                            double newPoints = pointsDouble + before;
                            new EditPointTask(PineappleActivity.this, title, newPoints, comment).execute();
                        } catch (Exception e1) {
                            AlertUtils.showToast(PineappleActivity.this, getString(R.string.msg_point_change_error, points));
                        }
                    }
                });

        builder.setNegativeButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AlertUtils.showToast(PineappleActivity.this, R.string.msg_point_no_change);
                    }
                });

        AlertDialog alertDialog = builder.create();
        if (type==REDEEM_TYPE.ADD_POINT) {
            alertDialog.setTitle(getResources().getString(R.string.title_add_points));
        } else if (type==REDEEM_TYPE.MINUS_POINT) {
            alertDialog.setTitle(getResources().getString(R.string.title_minus_points));
        } else {
            alertDialog.setTitle(getResources().getString(R.string.title_remark));
        }
        alertDialog.show();
    }
    
    /**
     * Handles the row action button of the transaction list. A view tagged with a Transaction
     * opens a delete dialog asking for a reason, and DeleteTask removes it. Other clicks are
     * ignored.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAction && v.getTag()!=null && v.getTag() instanceof Transaction) {
            final Transaction tran = (Transaction) v.getTag();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.crm_pineapple_delete_points, null);
            builder.setView(view);
            final EditText editTextReason = (EditText) view.findViewById(R.id.editReason);
           
            builder.setPositiveButton(R.string.button_delete,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String reasons = editTextReason.getText().toString();
                            new DeleteTask(PineappleActivity.this, tran, reasons).execute();
                        }
                    });

            builder.setNegativeButton(R.string.button_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog .setTitle(getResources().getString(R.string.title_delete_pineapple_transaction));
            alertDialog.show();
        }
    }
    
    /**
     * Back from the registration form returns to the member details; otherwise the screen returns
     * to its caller with the order kept.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.layoutCreate).getVisibility() == View.VISIBLE) {
            findViewById(R.id.layoutView).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutCreate).setVisibility(View.GONE);
            hideKeyboard();
        } else
            returnToRequestor(true);
    }

    /**
     * Alternative return that starts BrowseQuick for requestor 0 or CheckOut for requestor 1 as
     * new screens, passing CURRENT_ORDER when asked, then finishes. In payment mode it cancels a
     * payment that has no transaction yet.
     */
    public void returnToRequestorOLD(boolean continueWithOrder) {
        if (manager!=null && !manager.isDestory()) {
            if (salesIntent!=null) {
                if (salesTransaction==null) {
                    onPaymentCancel();
                }
                return;
            }
            Intent intent = null;
            if (requestor == 0) {
                intent = new Intent(this, BrowseQuick.class);
            } else if (requestor == 1) {
                intent = new Intent(this, CheckOut.class);
            }

            if (intent != null) {
                if (continueWithOrder)
                    intent.putExtra("CURRENT_ORDER",
                            continueWithOrder);
                startActivity(intent);
            }
            
        }
        finish();
    }
    /**
     * Closes the screen toward its caller. In payment mode, a missing transaction cancels the
     * payment, which reports failure and finishes; a present one returns without finishing here,
     * since onPaymentSuccess finishes itself. Otherwise requestors 0 and 1 get RESULT_OK, with
     * CURRENT_ORDER when continueWithOrder is true.
     */
    public void returnToRequestor(boolean continueWithOrder) {
        if (manager != null && !manager.isDestory()) {
            if (salesIntent != null) {
                if (salesTransaction == null) {
                    onPaymentCancel();
                }
                return;
            }
            if (requestor == 0 || requestor == 1) {
                Intent intent = new Intent();
                if (continueWithOrder)
                    intent.putExtra("CURRENT_ORDER",continueWithOrder);
                setResult(RESULT_OK, intent);
            }
        }
        finish();
    }
    
    /**
     * An empty message hides the banner and clears errors on the card, email and phone search
     * fields. Any other text fills the banner and also shows a long toast.
     */
    private void setErrorMsg(String error) {
        if (TextUtils.isEmpty(error)) {
            errorMsg.setVisibility(View.GONE);
            editTextQueryPhone.setError(null);
            editTextQueryCardno.setError(null);
            editTextQueryEmail.setError(null);
        } else {
            errorMsg.setText(error);
            errorMsg.setVisibility(View.VISIBLE);
            Toast.makeText(getBaseContext(), error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With a focused view the keyboard is hidden through its window token; without one it is
     * toggled with HIDE_IMPLICIT_ONLY.
     */
    private void hideKeyboard() {
        View currentFocus = this.getCurrentFocus();
        if (currentFocus != null && currentFocus.getWindowToken() != null) {
            InputMethodManager inputMM = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMM.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        } else {
            InputMethodManager service = ((InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE));
            service.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        }
    }

    /**
     * Attaches the member to the current order and returns with the order kept. A positive tier
     * discount replaces the order discount, with the tier name as its note, before member,
     * membership id and the member on each line are set.
     */
    public void onClickLink(View v) {
        if (curOrder != null && member!=null) {
            if (this.member.getTierDiscount() > 0) {
                curOrder.setDiscount(this.member.getTierDiscount());
                curOrder.setDiscountNote(this.member.getTierName());
            }
            curOrder.setMember(member);
            curOrder.setMembership(member.getMemberId());
            curOrder.setDirty(true);
            curOrder.updateMemberOrderDetails(member);
        }
        returnToRequestor(true);
    }

    /**
     * Prints the member enquiry text and member link on the receipt printer configured in
     * PrefManager. autoPrint receives the message to show when that printer is not set up, and
     * success shows a toast.
     */
    public void onClickPrint(View view) {
        PrinterSetting ps = PrefManager.getReceiptPrinter(PineappleActivity.this);
        AsyncTaskPrinter2 ap = new AsyncTaskPrinter2(this, this, new OnCompleteListener() {
            @Override
            public void notifySuccess() 
            {
                AlertUtils.showToast(PineappleActivity.this, getString(R.string.msg_member_enquiry_printed_via_printer, "Receipt Printer"));
            }

            @Override
            public void notifyFailure() {
            }
        }, member.printEnquiryInfo(), member.getLink(setup), setup.getName(), 1, ps);
        ap.autoPrint(getString(R.string.msg_printer_for_has_not_been_setup, "Receipt Printer"));
    }

    public void onClickEmail(View v) {
        new EmailWelcomeTask(member).execute();
    }

    /**
     * Sends the welcome email in the background. A null result means success, and any exception
     * becomes the error text shown in a dialog. The progress dialog cannot be cancelled and is
     * dismissed in onPostExecute either way.
     */
    public class EmailWelcomeTask extends AsyncTask<Void, Void, String> {
        PineappleMember member;
        ProgressDialog progDailog = null;
        public EmailWelcomeTask(PineappleMember member) {
            this.member = member;
        }
        
        @Override
        protected String doInBackground(Void... params) {
            try {
                this.member.sendWelcomeEmail(setup, manager);
            } catch (Exception e) {
                return "Error " +e.getClass().getSimpleName() + ": " + e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (TextUtils.isEmpty(result)) {
                AlertUtils.showToast(PineappleActivity.this, "Welcome Email has send to " + member.getEmail());
            } else {
                AlertUtils.showDialogMsg(PineappleActivity.this, "Email Member", "Has Encountered Error\n" +result);
            }
            if (progDailog != null && progDailog.isShowing()) {
                progDailog.dismiss();
            }
        }
        
        @Override
        protected void onPreExecute() {
            progDailog = new ProgressDialog(PineappleActivity.this);
            progDailog.setTitle("Processing...");
            progDailog.setMessage("Please wait.");
            progDailog.setCancelable(false);
            progDailog.setIndeterminate(true);
            progDailog.show();
        }
    }

    /**
     * Saves one member from the form or a list from CSV import. For each member without an object
     * id, an empty card number is replaced by the next one, and a given one is rejected when
     * already in use. An empty pin is replaced by a random one. Each successful save with an email
     * sends the welcome email. The first error stops the loop and is returned; members saved
     * before it stay saved.
     */
    public class CreateCustomerTask extends AsyncTask<Void, Void, String> {
        List<PineappleMember> members;
        public CreateCustomerTask(PineappleMember member) {
            this.members=new ArrayList<PineappleMember>();
            this.members.add(member);
        }
        public CreateCustomerTask(List<PineappleMember> members) {
            this.members=members;
        }
        
        ProgressDialog progDailog = null;

        @Override
        protected String doInBackground(Void... params) {
            try {
                for (PineappleMember member : this.members) {
                    // Members that already have an object id are edits, so card number and pin are
                    // left untouched and they are only saved.
                    if (TextUtils.isEmpty(member.getObjectId())) {
                        if (TextUtils.isEmpty(member.getMemberId())) {
                            String nextCardNo = null;
                            String lastCardNo = PineappleMember.getLastCardNo(setup, manager.getCloudManager());
                            // With no previous card number a random prefix is used. nextInt(9999)
                            // returns 0 to 9998, so the sum ranges 0 to 19996; for example 37 + 12
                            // gives "0049000001".
                            if (lastCardNo==null) {
                                Random r = new Random();                        
                                nextCardNo = String.format("%04d", r.nextInt(9999)+r.nextInt(9999)) + "000001";
                            }
                            else
                                try {
                                    // Example: last card "1000000123" gives "1000000124". Text
                                    // that is not a number aborts the whole batch with this
                                    // message.
                                    long number = Long.parseLong(lastCardNo);
                                    number++;
                                    nextCardNo = Long.toString(number);
                                } catch (Exception e) {
                                    return "Card no must be numeric!";
                                }
                            member.setMemberId(nextCardNo);
                        } else if (PineappleMember.checkCardNoExist(setup, manager.getCloudManager(), member.getMemberId())) {
                            return "Card No " + member.getMemberId() + " already in used!";
                        }

                        if (TextUtils.isEmpty(member.getCardPin())) {
                            Random r1 = new SecureRandom();                        
                            // A missing pin gets six random digits.
                            member.setCardPin(String.format("%06d", r1.nextInt(1000000)));
                        }
                    }

                    if (member.save(setup, manager)) {
                        if (!TextUtils.isEmpty(member.getEmail()))
                            member.sendWelcomeEmail(setup, manager);
                    }
                }
                return null;
            } catch (ParseException e) {
                return "WelneTia Cloud Error, please try again later! " + e.getMessage();
            } catch (ErrorException e) {
                return "Error! " +e.getMessage();
            } catch (Exception e) {
                return "Error " +e.getClass().getSimpleName() + ": " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (TextUtils.isEmpty(result)) {
                // Only the first member is displayed, which for a single registration is the one
                // just saved.
                if (!members.isEmpty())
                    displayCustomerInfo(members.get(0));
                setErrorMsg(null);
            } else {
                AlertUtils.showDialogMsg(PineappleActivity.this, "Create Member", "Has Encountered Error\n" +result);
            }
            if (progDailog != null && progDailog.isShowing()) {
                progDailog.dismiss();
            }
        }
        
        @Override
        protected void onPreExecute() {
            progDailog = new ProgressDialog(PineappleActivity.this);
            progDailog.setTitle("Processing...");
            progDailog.setMessage("Please wait.");
            progDailog.setCancelable(false);
            progDailog.setIndeterminate(true);
            progDailog.show();
        }
    }
    
    /**
     * Turns scanned or typed text into a lookup. Line breaks are removed. When the text contains
     * "id=" and a path segment naming the setup owner or short name, only the part after "id=" up
     * to the first "&" is kept; for example "id=12345&v=2" gives 12345. Otherwise the whole text
     * is searched, and the scan dialog reference is cleared first.
     */
    private void searchByQR(String sCode) {
        if (!TextUtils.isEmpty(sCode)) {
            String data = sCode.replace("\n", "").replace("\r", "");
            if (data.contains("id=")) {
                if (data.contains("/"+setup.getOwner(false)) || (!TextUtils.isEmpty(setup.getShortName()) && data.contains("/"+setup.getShortName()))) {
                    String numerics = data.substring(data.indexOf("id=") + 3);
                    data = numerics.split("&")[0];
                }
            }
            if (!TextUtils.isEmpty(data)) {
                this.scanDialog=null;
                new GetCustomerTask(data).execute();
            }
        }
    }
    
    private Dialog scanDialog = null;
    /**
     * Dialog for entering a member code. A hardware scanner that types a line break triggers the
     * search as soon as the break arrives, closing the dialog. OK searches the typed text, and the
     * neutral button launches the camera scanner, whose result arrives in onActivityResult. The
     * keyboard is forced open on the code field.
     */
    public void showAskSearchBarcode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_enter_barcode, null);
        builder.setView(view);
        builder.setTitle("Scan QR Code");
        final EditText editBarcode = (EditText) view.findViewById(R.id.editTextBarcode);
        TextView textViewResult = (TextView) view.findViewById(R.id.textViewResult);
        textViewResult.setVisibility(View.INVISIBLE);

        editBarcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The text is upper-cased before searchByQR, so its "id=" match is case-sensitive
                // against upper-case text.
                String sCode = s.toString().toUpperCase();
                if (sCode.contains("\n")) {
                    if (scanDialog !=null && scanDialog.isShowing())
                        scanDialog.dismiss();
                    searchByQR(sCode);
                }
            }

            public void beforeTextChanged(CharSequence s, int start,int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,int count) {

            }
        });

        builder.setCancelable(true);
        builder.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String sCode = editBarcode.getText().toString();
                        searchByQR(sCode);
                    }
                });
        
        builder.setNeutralButton(getString(R.string.button_scanner), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                IntentIntegrator integrator = new IntentIntegrator(PineappleActivity.this);
                integrator.initiateScan();
            }
        });
        builder.setNegativeButton(R.string.button_cancel,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        scanDialog=builder.create();
        scanDialog.show();
        InputMethodManager inputMM = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        editBarcode.requestFocus();
        inputMM.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
    }
    
    /**
     * Looks up one member in the background. Criteria are tried in priority order (card, then
     * email, then full phone, then QR text), and errorCode records which one was used, so
     * onPostExecute can put the error on that field. The view constructor reads all text on the UI
     * thread, because doInBackground must not touch views.
     */
    public class GetCustomerTask extends AsyncTask<Void, Void, PineappleMember> {
        EditText vCardno, vEmail, vPhone, vPhoneCode;
        String qr;
        String cardNo, email, phone;
        int errorCode=0;
        ProgressDialog progDailog = null;
        String error="";

        /**
         * QR lookups carry no views, which is why case 4 below marks no field.
         */
        public GetCustomerTask(String qr) {
            this.vCardno = null;
            this.vEmail = null;
            this.vPhone = null;
            this.vPhoneCode = null;
            this.cardNo = null;
            this.email=null;
            this.phone=null;
            this.qr = qr;
        }

        public GetCustomerTask(EditText vCardno, EditText vEmail, EditText vPhoneCode, EditText vPhone) {
            this.vCardno = vCardno;
            this.vEmail = vEmail;
            this.vPhone = vPhone;
            this.vPhoneCode = vPhoneCode;
            this.cardNo = vCardno.getText().toString();
            this.email = vEmail.getText().toString();
            // Phone code and number are combined by getFullPhone before searching.
            this.phone = PineappleMember.getFullPhone(vPhoneCode.getText().toString(), vPhone.getText().toString());
            this.qr = null;
        }

        @Override
        protected PineappleMember doInBackground(Void... params) {
            try {
                this.errorCode=0;// nothing searched yet
                if (!TextUtils.isEmpty(cardNo)) {
                    this.errorCode=1;
                    return PineappleMember.findByCardNo(setup, manager, cardNo);
                } else if (!TextUtils.isEmpty(email)) {
                    this.errorCode=2;
                    return PineappleMember.findByEmail(setup, manager, email);
                } else if (!TextUtils.isEmpty(phone)) {
                    this.errorCode=3;
                    return PineappleMember.findByPhone(setup, manager, phone);
                } else if (!TextUtils.isEmpty(qr)) {
                    this.errorCode=4;
                    return PineappleMember.findByInfo(setup, manager, null, qr);
                }
                // Reached only when every criterion was empty. A finder that returns null without
                // throwing leaves error empty, which onPostExecute shows as unknown error.
                this.error = "Not found!";
            } catch (JSONException e) {
                error = "Has encountered parsing error, please try again later! " + e.getMessage();
            } catch (ParseException e) {
                error = "WelneTia Cloud Error, please try again later! " + e.getMessage();
            } catch (ErrorException e) {
                error = "Error! " +e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(PineappleMember member) {
            if (member != null) {
                displayCustomerInfo(member);
                setErrorMsg(null);
            } else if (!TextUtils.isEmpty(error)) {
                setErrorMsg(error);
                switch (this.errorCode) {
                case 1:
                    this.vCardno.setError(error);
                    break;
                case 2:
                    this.vEmail.setError(error);
                    break;
                case 3:
                    this.vPhone.setError(error);
                    break;
                case 4:
                    break;
                }
            } else
                setErrorMsg("unknown error");
            // The progress dialog is dismissed after the result is handled, whichever branch ran.
            if (progDailog != null && progDailog.isShowing()) {
                progDailog.dismiss();
            }
        }
        
        @Override
        protected void onPreExecute() {
            progDailog = new ProgressDialog(PineappleActivity.this);
            progDailog.setTitle("Query Member Info");
            progDailog.setMessage("processing...");
            progDailog.setCancelable(false);
            progDailog.setIndeterminate(true);
            progDailog.show();
        }
    }
    
    /**
     * Awards the computed sales points for the order through member.issuePoints. An empty result
     * counts as success and refreshes the member view; anything else is shown as an error.
     */
    public class IssuesSalesPointTask extends AsyncTask<Void, Void, String> {
        Activity activity;
        Order order=null;
        ProgressDialog progDailog = null;
        double points=0.0;

        public IssuesSalesPointTask(Activity activity, Order curOrder,  double points) {
            this.activity = activity;
            this.order = curOrder;
            this.points = points;
        }

        @Override
        protected String doInBackground(Void... params) {
            return member.issuePoints(manager, order, points);
        }

        @Override
        protected void onPostExecute(String result) {
            if (progDailog != null && progDailog.isShowing()) {
                progDailog.dismiss();
            }

            if (TextUtils.isEmpty(result)) {
                displayCustomerInfo(member);
            } else {
                AlertUtils.showDialogMsg(PineappleActivity.this, "Item Redemption Error", "Has Encountered Error\n" + result);
            }
        }

        @Override
        protected void onPreExecute() {
            progDailog = new ProgressDialog(PineappleActivity.this);
            progDailog.setTitle("Item Redemption");
            progDailog.setMessage("Please wait.");
            progDailog.setCancelable(false);
            progDailog.setIndeterminate(true);
            progDailog.show();
        }
    }
    
    /**
     * Sends the new absolute point total and reason through member.updatePoints. An empty result
     * refreshes the view, and the title names the operation in both the progress and error
     * dialogs.
     */
    public class EditPointTask extends AsyncTask<Void, Void, String> {
        Activity activity;
        String reason;
        String title;
        ProgressDialog progDailog = null;
        double points=0.0;

        public EditPointTask(Activity activity, String title, double points, String comment) {
            this.activity = activity;
            this.reason = comment;
            this.points = points;
            this.title=title;
        }

        @Override
        protected String doInBackground(Void... params) {
            return member.updatePoints(manager, points, reason);
        }

        @Override
        protected void onPostExecute(String result) {
            if (progDailog != null && progDailog.isShowing()) {
                progDailog.dismiss();
            }

            if (TextUtils.isEmpty(result)) {
                displayCustomerInfo(member);
            } else {
                AlertUtils.showDialogMsg(PineappleActivity.this, title, "Has Encountered Error\n" +result);
            }
        }

        @Override
        protected void onPreExecute() {
            progDailog = new ProgressDialog(PineappleActivity.this);
            progDailog.setTitle(title);
            progDailog.setMessage("Please wait...");
            progDailog.setCancelable(false);
            progDailog.setIndeterminate(true);
            progDailog.show();
        }
    }
    
    /**
     * Deletes one member transaction with the given reason. A null returned transaction is
     * reported as unknown error, and exceptions become messages. Success refreshes the member view
     * so the list and points update.
     */
    public class DeleteTask extends AsyncTask<Void, Void, String> {
        Activity activity;
        String reasons;
        ProgressDialog progDailog = null;
        Transaction tran=null;

        public DeleteTask(Activity activity, Transaction tran, String reasons) {
            this.activity = activity;
            this.tran = tran;
            this.reasons = reasons;
        }

        @Override
        protected String doInBackground(Void... params) {
            Transaction result =null;
            try {
                result = member.deleteTransaction(PineappleActivity.this, manager.getCloudManager(), tran, reasons);
                if (result==null)
                    return "Unknown Error!";
                return null;
            } catch (Exception e) {
                return e.getClass().getSimpleName()+": "+e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (progDailog != null && progDailog.isShowing()) {
                progDailog.dismiss();
            }

            if (TextUtils.isEmpty(result)) {
                displayCustomerInfo(member);
            } else {
                AlertUtils.showDialogMsg(PineappleActivity.this, "Cancel Transaction Error", "Has Encountered Error\n" +result);
            }
        }

        @Override
        protected void onPreExecute() {
            progDailog = new ProgressDialog(PineappleActivity.this);
            progDailog.setTitle("Delete Transaction");
            progDailog.setMessage("Please wait.");
            progDailog.setCancelable(false);
            progDailog.setIndeterminate(true);
            progDailog.show();
        }
    }
    
    /**
     * Records a redemption or top up for the current redeemItem and member. It may first create an
     * order from the redeem configuration, then creates the member transaction whose kind depends
     * on the type, syncs transactions, and confirms the order. On success it either rewrites the
     * existing order line and finishes, or opens the dish comment screen for the redeemed dish.
     */
    public class RedeemItemTask extends AsyncTask<Void, Void, String> {
        Activity activity;
        ProgressDialog progDailog = null;
        String table=null, paymentType=null, SKU=null, categoryMaster=null, priceName=null, type=null;
        boolean paid=false;
        Transaction transaction=null;
        String receiptNo = null;

        public RedeemItemTask(Activity activity) {
            this.activity = activity;
        }

        
        /**
         * Reads the redeem configuration as table#paymentType#SKU#categoryMaster#priceName#type.
         * An empty or "0" SKU means the dish's own id; empty category and price name fall back to
         * the redeemItem values; and type empty or "1" means paid. Example: "T1#CASH#0##Points#2"
         * uses table T1, payment CASH, the dish id, the item's category, price name Points, and
         * leaves the order unpaid. With no configuration no order is made and null is returned.
         */
        private Order redeemPoints() throws ErrorException, ParseException, Exception {
            Order order;
             
            if (!TextUtils.isEmpty(setup.getRedeemItemConfig())) {
                String configs[] = setup.getRedeemItemConfig().split("#");
                if (configs.length>=1)
                    table=configs[0];
                if (configs.length>=2)
                    paymentType=configs[1];
                if (configs.length>=3)
                    SKU=configs[2];
                if (TextUtils.isEmpty(SKU) || SKU.compareTo("0")==0)
                    SKU = Long.toString(redeemItem.dish.getId());
                if (configs.length>=4) 
                    categoryMaster=configs[3];
                if (TextUtils.isEmpty(categoryMaster)) {
                    categoryMaster=redeemItem.categoryMasterName;
                }
                if (configs.length>=5) 
                    priceName=configs[4];
                if (TextUtils.isEmpty(priceName)) {
                    priceName=redeemItem.priceName;
                }
                if (configs.length>=6)
                    type=configs[5];
                if (TextUtils.isEmpty(type) || type.compareTo("1")==0) {
                    paid=true;
                }
              
                order = addItemToOrder(SKU, redeemItem.totalAmount, redeemItem.totalRedeemValue, table, paymentType, categoryMaster, priceName, paid);                 
                return order;
            }
            return null;
        }
        
        @Override
        protected String doInBackground(Void... params) {
            try {
               String memberItem=null;
               String description=null;
               // The new order's first line, or else an existing line that already has a receipt
               // number, becomes the item JSON stored with the transaction, together with its
               // formatted receipt number.
               Order order = redeemPoints();
               if (order!=null) {
                   memberItem=order.getAll(false).get(0).toJSON().toString();
                   receiptNo = DishManager.formatOrderNo(order.getReceiptNo());
               } else if (redeemItem.curOrderDetail!=null && redeemItem.curOrderDetail.getReceiptNo()>0) {
                   memberItem = redeemItem.curOrderDetail.toJSON().toString();
                   receiptNo = DishManager.formatOrderNo(redeemItem.curOrderDetail.getReceiptNo());                    
               }
               transaction=null;
               
               if (redeemItem.type==REDEEM_TYPE.TOP_UP) {
                   // The description shows the unit price as totalAmount divided by quantity, with
                   // a leading line break; it also serves as item text when there is no order
                   // line.
                   description="\n" + Integer.toString(redeemItem.qty) + " x " + redeemItem.dishName +"\n"+ manager.formatPrice(redeemItem.totalAmount/redeemItem.qty, true);
                   if (TextUtils.isEmpty(memberItem))
                       memberItem = description;
                   transaction = member.createTransaction(getApplicationContext(), manager.getCloudManager(), 
                       receiptNo, redeemItem.totalRedeemValue, "TopUpPoint", memberItem, description, null);
               }  
               else {                   
                   if (redeemItem.type==REDEEM_TYPE.REDEEM_PARTIAL_ITEM) {
                       // The value is made negative here so the transaction takes points away,
                       // whether it arrives positive or already negative.
                       redeemItem.totalRedeemValue = -Math.abs(redeemItem.totalRedeemValue);
                       // Partial item points are negated before the description is built, so both
                       // the description and the stored value show the deduction.
                       description="\n"+manager.formatPrice(redeemItem.totalRedeemValue, false)+ " points\n" +Integer.toString(redeemItem.qty) + " x " + redeemItem.dishName +"\n"+ manager.formatPrice(redeemItem.totalAmount/redeemItem.qty, true);
                       if (TextUtils.isEmpty(memberItem))
                           memberItem = description;
                       transaction = member.createTransaction(getApplicationContext(), manager.getCloudManager(), 
                           receiptNo, redeemItem.totalRedeemValue, "RedeemPartialItem", memberItem, description, null);
                   }  
                   else if (redeemItem.type==REDEEM_TYPE.VOUCHER) {
                       description="\n" + Integer.toString(redeemItem.qty) + " x " + redeemItem.dishName +"\n"+ manager.formatPrice(redeemItem.totalAmount/redeemItem.qty, true);
                       if (TextUtils.isEmpty(memberItem))
                           memberItem = description;
                       transaction = member.createTransaction(getApplicationContext(), manager.getCloudManager(), 
                           receiptNo, redeemItem.totalRedeemValue, "RedeemItem", memberItem, description, null);
                   } else {
                       // Plain redemptions describe the line by its price value and record the
                       // kind RedeemItem, as vouchers do.
                       description="\n" + Integer.toString(redeemItem.qty) + " x " + redeemItem.dishName +"\n"+ manager.formatPrice(redeemItem.priceValue, true);
                       if (TextUtils.isEmpty(memberItem))
                           memberItem = description;
                       transaction = member.createTransaction(getApplicationContext(), manager.getCloudManager(), receiptNo, redeemItem.totalRedeemValue, "RedeemItem", memberItem, description, null);
                   }
               }
               
               // Transactions are synced before the order is confirmed, and the confirmation note
               // carries the type name and transaction id. With no transaction the order stays
               // unconfirmed and an error is returned.
               if (transaction != null) {
                   member.updateTransactionCloud();
                   if (order!=null)
                       redeemItemConfirmed(order, redeemItem.typeName+" ID:"+transaction.getId(), paid);
               }
               else
                   return getString(R.string.err_unknowm_try_again_later);
            } catch (ParseException e) {
                return getString(R.string.err_pineapple_welnetia_cloud_error) +e.getMessage();
            } catch (ErrorException e) {
                return getString(R.string.t_error)+ "! "+e.getMessage();
            } catch (Exception e) {
                return getString(R.string.t_error) + " "+ e.getClass().getSimpleName() + ": " + e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progDailog != null && progDailog.isShowing()) {
                progDailog.dismiss();
            }

            // On success with an existing line, the line gets the member info, a tagged member
            // string with the transaction id, its new price and quantity, and a discount note with
            // the optional comment. The order is flagged member-updated and the screen finishes.
            if (TextUtils.isEmpty(result)) {
                String receipt="";
                if (!TextUtils.isEmpty(receiptNo))
                    receipt = "; receiptNo:" + receiptNo;
                
                if (redeemItem.curOrderDetail!=null) {
                    redeemItem.curOrderDetail.setItemMember(member.getMemberInfo());
                    if (redeemItem.type==REDEEM_TYPE.TOP_UP) {
                        redeemItem.curOrderDetail.setItemMember("p:pineapple; type:TopUp; n:"+member.getMemberName()+"; memberId:"+member.getMemberId()+"; refId:" + transaction.getId() + " ;pt:"+(manager.formatPrice(redeemItem.totalRedeemValue, false)) + receipt);
                        redeemItem.curOrderDetail.setPriceValue(redeemItem.totalAmount);
                        redeemItem.curOrderDetail.setQuantity(redeemItem.qty);
                        if (TextUtils.isEmpty(redeemItem.comment)) 
                            redeemItem.curOrderDetail.setItemDiscountNote(member.getMemberInfo() + " Top Up " + manager.formatPrice(redeemItem.totalRedeemValue, false)+ "points@" + manager.formatPrice(redeemItem.totalAmount, true));
                        else
                            redeemItem.curOrderDetail.setItemDiscountNote(member.getMemberInfo() + " Top Up " + manager.formatPrice(redeemItem.totalRedeemValue, false)+ "points@" + manager.formatPrice(redeemItem.totalAmount, true) + " / "+redeemItem.comment);
                    } else if (redeemItem.type==REDEEM_TYPE.VOUCHER) {
                        redeemItem.curOrderDetail.setItemMember("p:pineapple; type:Voucher; n:"+member.getMemberName()+"; memberId:"+member.getMemberId()+"; refId:" + transaction.getId() + " ;pt:"+(manager.formatPrice(redeemItem.totalRedeemValue, false)) + receipt);
                        redeemItem.curOrderDetail.setPriceValue(redeemItem.totalAmount);
                        redeemItem.curOrderDetail.setQuantity(redeemItem.qty);
                        if (TextUtils.isEmpty(redeemItem.comment)) 
                            redeemItem.curOrderDetail.setItemDiscountNote(member.getMemberInfo() + " Voucher(" + manager.formatPrice(redeemItem.totalAmount, true)+ "/" + manager.formatPrice(redeemItem.totalRedeemValue, false)+"points)");
                        else
                            redeemItem.curOrderDetail.setItemDiscountNote(member.getMemberInfo() + " Voucher(" + manager.formatPrice(redeemItem.totalAmount, true)+ "/" + manager.formatPrice(redeemItem.totalRedeemValue, false)+"points)" + " / "+redeemItem.comment);
                    } else if (redeemItem.type==REDEEM_TYPE.REDEEM_PARTIAL_ITEM) {
                        redeemItem.curOrderDetail.setItemMember("p:pineapple; type:RedeemPartial; n:"+member.getMemberName()+"; memberId:"+member.getMemberId()+"; refId:" + transaction.getId() + " ;pt:"+(manager.formatPrice(redeemItem.totalRedeemValue, false)) + receipt);
                        redeemItem.curOrderDetail.setPriceValue(redeemItem.totalAmount);
                        redeemItem.curOrderDetail.setQuantity(redeemItem.qty);
                        if (TextUtils.isEmpty(redeemItem.comment)) 
                            redeemItem.curOrderDetail.setItemDiscountNote(member.getMemberInfo() + " "+manager.formatPrice(redeemItem.totalRedeemValue, true)+"points redemption");
                        else
                            redeemItem.curOrderDetail.setItemDiscountNote(member.getMemberInfo() + " " + manager.formatPrice(redeemItem.totalRedeemValue, true)+"points redemption" + " / "+redeemItem.comment);
                    } else 
                    {
                        redeemItem.curOrderDetail.setItemMember("p:pineapple; type:Redeem; n:"+member.getMemberName()+"; memberId:"+member.getMemberId()+"; refId:" + transaction.getId() + " ;pt:"+(manager.formatPrice(redeemItem.totalRedeemValue, false)) + receipt);
                        // A plain redemption sets the line price to zero, while the other types
                        // set it to totalAmount.
                        redeemItem.curOrderDetail.setPriceValue(0.0);
                        redeemItem.curOrderDetail.setQuantity(redeemItem.qty);
                        if (TextUtils.isEmpty(redeemItem.comment)) 
                            redeemItem.curOrderDetail.setItemDiscountNote(member.getMemberInfo() + " Redeem(" + manager.formatPrice(redeemItem.totalAmount, true)+ "/" + manager.formatPrice(redeemItem.totalRedeemValue, false)+"points)");
                        else
                            redeemItem.curOrderDetail.setItemDiscountNote(member.getMemberInfo() + " Redeem(" + manager.formatPrice(redeemItem.totalAmount, true)+ "/" + manager.formatPrice(redeemItem.totalRedeemValue, false)+"points)" + " / "+redeemItem.comment);
                    }
                    redeemItem.curOrderDetail.setDirty(true);
                    if (curOrder!=null)
                        curOrder.setMemberUpdated(true);
                    finish();
                } else {
                    // Without an existing line, the dish comment screen is opened with the dish,
                    // price index, category, member info and receipt number. Partial redemptions
                    // also pass the tagged member string so the new line can carry it.
                    Intent intent = new Intent(activity, BrowseDishComment.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("REQUESTOR", requestor);
                    intent.putExtra(AddDish.INTENT_EXTRA_DISH_ID, redeemItem.dish.getId());
                    intent.putExtra(AddDish.INTENT_EXTRA_PRICE_ID, redeemItem.priceIndex);
                    if (!TextUtils.isEmpty(redeemItem.categoryMasterName))
                        intent.putExtra(AddDish.INTENT_EXTRA_CATEGORY_MASTER, redeemItem.categoryMasterName);
                    intent.putExtra(AddDish.INTENT_MEMBER_ID, member.getMemberInfo());
                    if (redeemItem.type==REDEEM_TYPE.REDEEM_PARTIAL_ITEM) {
                        intent.putExtra(AddDish.INTENT_MEMBER_ITEM_INFO, "p:pineapple; type:RedeemPartial; n:"+member.getMemberName()+"; memberId:"+member.getMemberId()+"; refId:" + transaction.getId() + " ;pt:"+(manager.formatPrice(redeemItem.totalRedeemValue, false)) + receipt);
                    }
                    intent.putExtra(AddDish.INTENT_ORDER_NO, receiptNo);
                    startActivity(intent);
                    finish();
                }
            } else {
                // The error dialog uses typeName, so initialRedeem must have run for this title to
                // be filled.
                AlertUtils.showDialogMsg(PineappleActivity.this, redeemItem.typeName + " Error", "Has Encountered Error\n" +result);
            }
        }

        @Override
        protected void onPreExecute() {
            progDailog = new ProgressDialog(PineappleActivity.this);
            progDailog.setTitle(redeemItem.typeName);
            progDailog.setMessage(getString(R.string.msg_please_wait));
            progDailog.setCancelable(false);
            progDailog.setIndeterminate(true);
            progDailog.show();
        }
    }

    
    /**
     * Pays the whole current bill with points. It collects every line that is not cancelled into a
     * JSON array and a text summary with the total. It then creates a RedeemBill transaction for
     * minus totalPayableAmount and syncs transactions. Example: lines totalling 30.00 create a -30
     * transaction. Success hands the transaction to onPaymentSuccess; otherwise an error dialog
     * appears and the screen stays open.
     */
    public class RedeemPaymentTask extends AsyncTask<Void, Void, String> {
        Activity activity;
        ProgressDialog progDailog = null;
        
        public RedeemPaymentTask(Activity activity) {
            this.activity = activity;
        }
        @Override
        protected String doInBackground(Void... params) {
            try 
            {
                JSONArray sales = new JSONArray();
                List<OrderDetail> list = curOrder.getAll(false);                
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i<list.size(); i++) {
                    OrderDetail item = list.get(i);
                    if (item.getStatus()==OrderDetail.STATUS.CANCEL) continue;
                    
                    sales.put(item.toString());
                    String name = item.getDishName();
                    sb.append("\n"+Integer.toString(item.getQuantity())+" x " + name);
                }
                sb.append("\nTotal: " + manager.formatPrice(totalPayableAmount, true));
         
                // The transaction is stored in the activity field so returnToRequestor knows the
                // payment went through.
                salesTransaction = member.createTransaction(getApplicationContext(), manager.getCloudManager(), DishManager.formatOrderNo(curOrder.getReceiptNo()), -totalPayableAmount, "RedeemBill", sales.toString(), sb.toString(), null);
                if (salesTransaction!=null)
                   member.updateTransactionCloud();
                else
                   return "Unknown Error, please try again later";           
            } catch (ParseException e) {
                return "WelneTia Cloud Error, please try again later! " + e.getMessage();
            } catch (ErrorException e) {
                return "Error! " +e.getMessage();
            } catch (Exception e) {
                return "Error " +e.getClass().getSimpleName() + ": " + e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progDailog != null && progDailog.isShowing()) {
                progDailog.dismiss();
            }

            if (TextUtils.isEmpty(result) && salesTransaction!=null) {
                onPaymentSuccess(salesTransaction);
            } else {
                AlertUtils.showDialogMsg(PineappleActivity.this, "Bill Redemption Error", "Has Encountered Error\n" +result);
            }
        }

        @Override
        protected void onPreExecute() {
            progDailog = new ProgressDialog(PineappleActivity.this);
            progDailog.setTitle("Bill Redemption");
            progDailog.setMessage("Please wait.");
            progDailog.setCancelable(false);
            progDailog.setIndeterminate(true);
            progDailog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // request code used by the barcode scanner
        if (requestCode == 49374) {
            // Extracts the scanned text; a missing result or empty content is ignored, and
            // anything else goes through searchByQR like typed input.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanResult != null) {
                String barcode = scanResult.getContents();
                if (!TextUtils.isEmpty(barcode)) {
                    searchByQR(barcode);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    /**
     * Same behaviour as the back key.
     */
    public void onClickCancel(View editCustomerDetail) {
        this.onBackPressed();
    }

    /**
     * Makes curOrder the manager's current order, clears the member from its lines, and returns
     * with the order kept; void mode calls this directly from onCreate.
     */
    public void onClickUnlink(View addOutletOpenHours) {
        manager.setCurOrder(curOrder);
        curOrder.updateMemberOrderDetails(null);
        returnToRequestor(true);
    }

    /**
     * Opens the form in edit mode filled from the loaded member. The card number field is disabled
     * so the id stays fixed, and the import controls are disabled. Tier entry 0 is replaced with
     * the member's tier and selected, so saving keeps the tier unless another is chosen.
     */
    public void onClickEdit(View view) {
        findViewById(R.id.layoutView).setVisibility(View.GONE);
        findViewById(R.id.layoutCreate).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonCreate).setVisibility(View.GONE);
        findViewById(R.id.buttonSave).setVisibility(View.VISIBLE);
        buttonImport.setEnabled(false);
        editTextImport.setEnabled(false);
        
        editTextName.setText(member.getMemberName());
        editTextCardno.setText(member.getMemberId());
        editTextCardPinNo.setText(member.getCardPin());
        editTextCardPinRetry.setText(Integer.toString(member.getPinRetries()));
        editTextCardno.setEnabled(false);
        editTextEmail.setText(member.getEmail());
        editTextPhoneNumber.setText(member.getPhone());
        editTextCountryCallCode.setText(member.getPhoneCode());
        editTextCountry.setText(member.getCountry());
        editTextGender.setText(member.getGender());
        editTextAddress.setText(member.getAddress());
        editTextPostal.setText(member.getPostal());
        editTextOption1.setText(member.getOthers("option1", ""));
        editTextOption2.setText(member.getOthers("option2", ""));
        editTextOption3.setText(member.getOthers("option3", ""));
        
        if (member.getDOB()!=null) {
            editTextDOB.setText(member.getFormattedDoB2());
        } else
            editTextDOB.setText("");
        
        if (member.getExpiryDate()!=null) {
            editTextExpiryDate.setText(member.getFormattedExpiry2());
        } else
            editTextExpiryDate.setText("");
        
        String memberCurTier = member.getTier();
        lTierNames[0] = memberCurTier;
        sTier.setSelection(0);        
    }

    public void onClickSave(View viewCustomerDetail) {
        // Passes the loaded member, which has an object id, so CreateCustomerTask saves it without
        // assigning a card number or pin.
        saveMember(member);
    }
    
    /**
     * Imports members from comma-separated text, one per line, skipping the first line as a
     * header. Columns are card, name, phone (code-number split at the first "-"), email, birth
     * date, expiry (dd-MM-yyyy), whole-number points, country, gender, tier and an optional pin
     * that resets retries to 0. Any bad line, including the header with fewer than ten columns,
     * stops with a toast before anything is saved. Valid rows are saved together by
     * CreateCustomerTask.
     */
    public void onClickImport(View buttonImport) {
        try {
            String value = editTextImport.getText().toString();
            String[] values = value.split("\n");
            List<PineappleMember> newMembers = new ArrayList<PineappleMember>();
            int n = 0;
            for (String record : values) {
                // String.split drops trailing empty fields, so a row whose last columns are blank
                // can count fewer than ten columns and stop the import.
                String[] rec = record.split(",");
                if (rec.length<10) {
                    AlertUtils.showToast(this, "Invalid csv format:" + record);
                    return;
                }
                if (n>0) {
                    String field = rec[0].trim();
                    PineappleMember member = new PineappleMember();
                    member.setMemberId(field);
                    field = rec[1].trim();                
                    member.setMemberName(field);
                    field = rec[2].trim();     
                    if (!TextUtils.isEmpty(field)) {
                        // Example: "65-1234" sets code 65 and number 1234, while "1234" without a
                        // dash sets only the number.
                        String[] saFields = field.split("-", 2);
                        if (saFields.length>1) {
                            member.setPhoneCode(saFields[0].trim());
                            member.setPhone(saFields[1].trim());
                        } else {
                            member.setPhone(saFields[0].trim());
                        }
                    }
                    field = rec[3].trim();     
                    member.setEmail(field);
                    
                    member.setDOB(null);
                    field = rec[4].trim();     
                    if (!TextUtils.isEmpty(field)) {
                        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
                        try {
                            member.setDOB(format.parse(field));
                        } catch (Exception e) {
                            AlertUtils.showToast(this, "Invalid dob date format: " + field);
                            return;
                        }
                    }
                    
                    member.setExpiryDate(null);
                    field = rec[5].trim();     
                    if (!TextUtils.isEmpty(field)) {
                        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
                        try {
                            member.setExpiryDate(format.parse(field));
                        } catch (Exception e) {
                            AlertUtils.showToast(this, "Invalid expiry date format: " + field);
                            return;
                        }
                    }
 
                    field = rec[6].trim();
                    try {
                        // Points must be a whole number, so "10.5" stops the import, and an empty
                        // field means 0.
                        if (!TextUtils.isEmpty(field)) 
                            member.setTotalPoints(Integer.parseInt(field));
                        else
                            member.setTotalPoints(0.0);
                    } catch (Exception e) {
                        AlertUtils.showToast(this, "Invalid points: " + field);
                        return;
                    }
                    
                   
                    field = rec[7].trim();
                    member.setCountry(field);                

                    field = rec[8].trim();
                    member.setGender(field);                

                    field = rec[9].trim();                
                    member.setTier(field);                

                    if (rec.length>=11) {
                        field = rec[10].trim();                
                        member.setCardPin(field);                
                        member.setCardPinRetries(0);
                    }
                    member.setType(1);                
                    
                    newMembers.add(member);
                }
                n++;
            }
            
            // Nothing is saved before this point, so a rejected line leaves every member
            // unchanged.
            new CreateCustomerTask(newMembers).execute();
        } catch (Exception e) {
            DishManager.eventError("PineappleActivity", "Import has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }
}

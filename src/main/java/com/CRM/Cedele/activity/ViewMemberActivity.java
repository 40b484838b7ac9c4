/*
 * Looks up a loyalty member by card or NRIC number and, depending on the requested action, links
 * the member to the current order or runs a loyalty transaction against it: rebate redemption,
 * voucher redemption, rewards (sales) posting, card renewal, or voiding earlier transactions.
 * onCreate reads who called and what action is wanted from the Intent. For SALES, VOID and REBATE
 * it loads the current order from DishManager, and it may start an enquiry, void chain or rebate
 * straight away. Each server call runs in an inner AsyncTask whose doInBackground calls a loyalty
 * service with the shared setup, and whose onPostExecute hands any non-null response to a matching
 * handle...Response method. Those handlers update the shared member, curOrder and views.
 * Successful ones usually store the order back in DishManager and close through returnToRequestor.
 */
package com.CRM.Cedele.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.CRM.Cedele.model.MemberEnquiryResponse;
import com.CRM.Cedele.model.RebateResponse;
import com.CRM.Cedele.model.SalesResponse;
import com.CRM.Cedele.model.VoucherRedemptionResponse;
import com.CRM.Cedele.model.VoucherVoidResponse;
import com.CRM.Cedele.service.CedeleLoyaltyCardService;
import com.CRM.Cedele.service.CedeleLoyaltyContactService;
import com.CRM.Cedele.service.CedeleLoyaltyRenewService;
import com.CRM.Cedele.service.CedeleLoyaltyVoucherRedemptionService;
import com.CRM.Cedele.service.CedeleLoyaltyVoucherVoidService;
import com.CRM.Cedele.service.CedeleRebateRedemptService;
import com.CRM.Cedele.service.CedeleSalesService;
import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.v1.CheckOut;
import com.welnetia.sdk.CRM.Cedele.AscentisMember;
import com.welnetia.sdk.CRM.Cedele.AscentisVoucher;
import com.welnetia.sdk.CRM.Cedele.Pref;
import com.welnetia.sdk.CRM.Cedele.Setup;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.PaymentMode;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * One screen instance holds a single member, order and set of totals, and all buttons, dialogs and
 * async callbacks read and write these same fields. The order of operations therefore matters: a
 * lookup must succeed before most actions, because they dereference member.
 */
public class ViewMemberActivity extends Activity {
    static final String TAG = "CRM View";
    /**
     * Intent extra keys shared with callers and with RegisterMemberActivity. REQUEST carries a
     * MEMBERSHIP_REQUEST code, REQUESTOR a MEMBERSHIP_REQUESTOR code, and CARD_NRIC_NO a number to
     * look up on open. CURRENT_ORDER is put into the result only when the order was changed.
     */
    public static final String INTENT_REQUEST_ACTION = "REQUEST";
    public static final String INTENT_CURRENT_ORDER = "CURRENT_ORDER";
    public static final String INTENT_DATA_CARD_NRIC_NO = "CARD_NRIC_NO";
    public static final String INTENT_REQUESTOR = "REQUESTOR";

    /**
     * Who launched the screen; only QUICK_ORDER and ORDER_STATION get a result set in
     * returnToRequestor. A missing extra gives NOT_DEFINED, but a null Intent leaves Java's
     * default 0, which equals QUICK_ORDER.
     */
    int requestor;
    /**
     * Defaults to VIEW when the extra is absent. VIEW hides the add menu, makes the voucher list
     * read-only and limits showButton to the print button. With a null Intent the field stays 0,
     * which equals REGISTER.
     */
    int requestAction;
    /**
     * The member currently shown. It is null until an enquiry succeeds or the order already
     * carries one, and clear() sets it back to null. Print, renew, rebate, unlink and the response
     * handlers dereference it, so they rely on an earlier successful lookup.
     */
    AscentisMember member = null;
    /**
     * Configuration from Pref, read once in onCreate before initViews. It supplies view options,
     * renewal and member-fee settings, and is passed to every loyalty service call.
     */
    Setup setup;
    /**
     * When true, a successful void is applied at once with no confirmation dialog. onCreate sets
     * it to false in debug mode, so the server's message, reference and receipt text are shown and
     * must be confirmed first.
     */
    boolean autoVoid = true;
    /**
     * totalAmount is the order's printed total and payableAmount is that total less rebate; e.g. a
     * 50.00 total with a 5-point rebate gives 45.00 payable. totalPoints is the redeemable-point
     * cap checked by onClickRebate, and clear() resets it to 0.
     */
    double totalPoints, rebate, payableAmount, totalAmount;
    DishManager manager = null;
    /**
     * Loaded from DishManager only for SALES, VOID and REBATE actions; for every other action it
     * stays null.
     */
    Order curOrder = null;
    /**
     * Taken from member.getList() by the update methods. null means voucher information is not
     * available; an empty list means the member has no active vouchers.
     */
    ArrayList<AscentisVoucher> activeVoucher = null;
    /**
     * Never set to true in this class, so initViews does not install its text watcher.
     */
    boolean auto_search = false;
    /**
     * Action codes sent through INTENT_REQUEST_ACTION. SALES, VOID and REBATE load the current
     * order in onCreate. VOID and REBATE start their server call at once when that order already
     * carries a member.
     */
    public interface MEMBERSHIP_REQUEST {
        int NOT_DEFINED = -1;
        int REGISTER = 0;
        int RENEW = 1;
        int VIEW = 2;
        int SALES = 3;
        int VOID = 4;
        int REBATE = 5;
        int REDEEM_ITEM = 6;
        int REDEEM_CURRENT_ORDERDETAIL = 7;
    }

    /**
     * Caller codes sent through INTENT_REQUESTOR; they decide whether returnToRequestor sets an
     * activity result.
     */
    public interface MEMBERSHIP_REQUESTOR {
        int NOT_DEFINED = -1;
        int QUICK_ORDER = 0;
        int ORDER_STATION = 1;
        int BROWSE_DISH = 2;
        int EDIT_CURRENT_ORDERDETAIL = 3;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks this key event as handled, so the activity's default key handling
        // never runs for it.
        if(keyCode == KeyEvent.KEYCODE_ENTER) { //enter key blocked
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be applied before setContentView, or the inflated layout would not use
        // it.
        if (PrefManager.getEnableDarkMode(this)) {
            setTheme(android.R.style.Theme_Holo);
        }
        setContentView(R.layout.crm_ascentis_view);
        setup = new Pref(this).getSetup();
        Intent intent = getIntent();
        // A null Intent skips reading the extras and leaves cardNricNo null, so no automatic
        // lookup happens below.
        if(intent == null) {
        }
        else {
            this.requestor = intent.getIntExtra(INTENT_REQUESTOR, MEMBERSHIP_REQUESTOR.NOT_DEFINED);
            this.requestAction = intent.getIntExtra(INTENT_REQUEST_ACTION, MEMBERSHIP_REQUEST.VIEW);
            this.cardNricNo = intent.getStringExtra(INTENT_DATA_CARD_NRIC_NO);
        }
        initViews();
        clear();
        manager = DishManager.getInstance();
        // With no DishManager instance, all order handling is skipped and the amounts keep their
        // defaults. onResume then shows a restart message and closes the screen.
        if(manager != null ) {
            if(PrefManager.isDebug()) {
                autoVoid = false;
            }
            // Only these three actions work against the open order. All others zero the amounts
            // and hide the redeem section.
            if(this.requestAction == MEMBERSHIP_REQUEST.SALES ||this.requestAction == MEMBERSHIP_REQUEST.VOID || this.requestAction == MEMBERSHIP_REQUEST.REBATE) {
                curOrder = manager.getCurOrder();
                if(curOrder != null) {
                    totalAmount = curOrder.getPrintedTotal();
                    payableAmount = totalAmount;
                    rebate = 0;
                    // With a zero or negative total there is nothing to redeem against, so the
                    // redeem section is hidden while the member can still be shown.
                    if(totalAmount <= 0) {
                        findViewById(R.id.layoutRedeem).setVisibility(View.GONE);
                    }
                    // A member already linked to the order is shown from the order with no server
                    // enquiry. The card field is locked, contact search is hidden, refresh is
                    // relabelled and the soft keyboard is kept hidden.
                    if(curOrder.getMember() != null) {
                        if(curOrder.getMember() instanceof AscentisMember) {
                            member = (AscentisMember) curOrder.getMember();
                            editTextCardNo.setEnabled(false);
                            updateMemberInfo(false);
                            updateMemberContactInfo(false);
                            editTextCardNo.setText(member.getCardNo());
                            buttonContactSearch.setVisibility(View.GONE);
                            buttonRefresh.setText(R.string.button_member_refresh);
                            getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            textMsg.setText("");
                            // A rebate already taken is subtracted from the payable amount and the
                            // input is locked; e.g. a total of 30.00 with rebate points "4" gives
                            // 26.00 payable.
                            if (member.hasRebatePoints()) {
                                rebate = Double.parseDouble(member.getRebatePoints());
                                payableAmount -= rebate;
                                editRebate.setText(member.getRebatePoints());
                                editRebate.setEnabled(false);
                            }
                            // Once rewards have been awarded, the rewards, rebate and voucher
                            // buttons are disabled, so no further earn or redemption can start
                            // from this screen.
                            if(member.hasRewardsPoints()) {
                                editRewards.setText(member.getAwardedPoints());
                                buttonRewards.setEnabled(false);
                                buttonRebate.setEnabled(false);
                                buttonVoucher.setEnabled(false);
                            }
                        }
                    }
                }
                else {
                    totalAmount = 0;
                    payableAmount = 0;
                    rebate = 0;
                    findViewById(R.id.layoutRedeem).setVisibility(View.GONE);
                }
                tvTotal.setText(manager.formatPrice(totalAmount, false));
                tvPayable.setText(manager.formatPrice(payableAmount, false));
            }
            else {
                totalAmount = 0;
                payableAmount = 0;
                rebate = 0;
                findViewById(R.id.layoutRedeem).setVisibility(View.GONE);
            }
        }

        // With no member yet, a number passed in the Intent triggers a card enquiry straight away.
        // With a member taken from the order, VOID and REBATE start their server flow at once,
        // without waiting for a tap.
        if (member == null) {
            if(!TextUtils.isEmpty(cardNricNo)) {
                onClickCheckMember(null);
            }
        }
        else {
            if (requestAction == MEMBERSHIP_REQUEST.SALES) {
                setTitle("Sales");
            }
            else if (requestAction == MEMBERSHIP_REQUEST.VOID) {
                setTitle("Void");
                // onClickUnlink picks what to void first: used vouchers, then rebate, then
                // rewards. With none of these, it only detaches the member and returns.
                onClickUnlink(null);
            }
            else if (requestAction == MEMBERSHIP_REQUEST.REBATE) {
                setTitle("Rebate");
                // Submits the rebate text already placed in editRebate; onClickRebate checks it
                // against totalPoints before any server call.
                onClickRebate(null);
            }
        }
        //track event
        AnalyticsManager.trackEvent("Paid Features","View","Membership - Active");
    }

    /**
     * Builds a new single-item order for the dish whose master item code equals itemMasterCode. It
     * links the member, sets the member-fee table and payments, makes this order current in
     * DishManager and closes with a changed-order result. It returns false and changes nothing
     * when no dish matches. member must be non-null, because it is used without a check.
     */
    public boolean addItemToOrder(String itemMasterCode, String note) {
        Dish foundDish = null;
        List<Dish> dishs = manager.listDish();
        // Linear search over all dishes; the first dish with a non-empty, exactly equal master
        // item code wins.
        for(Dish dish : dishs) {
            String masterItemCode = dish.getMasterItemCode();
            if (!TextUtils.isEmpty(masterItemCode) && masterItemCode.compareTo(itemMasterCode) == 0) {
               foundDish = dish;
               break;
            }
        }
        if(foundDish != null) {
            Order order = new Order();
            // Only the dish's first price is used. The detail is obtained through findOrderDetail
            // on the new, empty order and then forced to quantity 1 at that price.
            Price price = foundDish.getListPrices().get(0);
            OrderDetail foundOrderDetail = order.findOrderDetail(foundDish,
                    manager.pricesName.getPrintableName(price.getNameId()),
                    price.getValue(), System.currentTimeMillis(), price.getUsages(1, false),
                    null, null);
            foundOrderDetail.setPriceValue(price.getValue());
            foundOrderDetail.setQuantity(1);
            foundOrderDetail.setModifiedTime(System.currentTimeMillis());
            order.addDetail(foundOrderDetail, false, false);
            order.setDirty(true);
            order.setMember(member);
            order.setMembership(member.getCardNo());
            if(!TextUtils.isEmpty(note))  {
                member.setReadableNote(note, true);
            }
            // The order is placed on the member-fee table number from setup rather than on any
            // table of the current order.
            order.getTable().setTable(setup.getMemberFeeTableNo());

            PaymentMode paidMode = order.getPaidMode();
            if (paidMode == null) {
                paidMode = new PaymentMode(order);
                order.setPaidMode(paidMode);
            }

            // addTop puts the configured member-fee payment type in front with zero amounts. The
            // whole order total is then recorded below under the default payment setting's name.
            paidMode.addTop(setup.getMemberFeePaymentType(), 0, 0);

            PaymentSetting paymentSetting = PaymentSetting.get(setup.getMemberFeePaymentType());
            // Payment settings are applied only when one exists for the configured member-fee
            // payment type; otherwise the order keeps its defaults.
            if(paymentSetting != null) {
                order.setPayment(this, paymentSetting);
            }
            paidMode.add(PaymentSetting.getDefault().getName(true), order.getTotalAmount() , order.getTotalAmount());
            // The new order replaces DishManager's current order, so the caller receives the
            // renewal charge as the current order.
            manager.setCurOrder(order);
            returnToRequestor(true);
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        returnToRequestor(false);
    }

    /**
     * Only QUICK_ORDER and ORDER_STATION get RESULT_OK, and the CURRENT_ORDER extra is added only
     * when ordersChanged is true. Other requestors get no result at all. The screen finishes in
     * every case.
     */
    public void returnToRequestor(boolean ordersChanged) {
        switch (requestor) {
            case MEMBERSHIP_REQUESTOR.QUICK_ORDER:
            case MEMBERSHIP_REQUESTOR.ORDER_STATION:
                Intent intent = new Intent();
                if(ordersChanged) {
                    intent.putExtra(INTENT_CURRENT_ORDER, ordersChanged);
                }

                setResult(RESULT_OK, intent);
                break;
            default:
                // nothing need to do here, no request
                break;
        }
        finish();
    }

    /**
     * Reaches the caller by starting BrowseQuick or CheckOut with a new Intent instead of setting
     * a result. For any other requestor it only finishes.
     */
    public void returnToRequestorOLD(boolean ordersChanged) {
        Intent intent = null;
        switch (requestor) {
            case MEMBERSHIP_REQUESTOR.QUICK_ORDER:
                intent = new Intent(this, BrowseQuick.class);
                break;
            case MEMBERSHIP_REQUESTOR.ORDER_STATION:
                    intent = new Intent(this, CheckOut.class);
                break;
            default:
                // nothing need to do here, no request
                break;
        }
        if(intent != null) {
            if(ordersChanged) {
                intent.putExtra(INTENT_CURRENT_ORDER, ordersChanged);
            }
            startActivity(intent);
        }
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The add-member action is inflated only outside VIEW mode.
        if(requestAction != MEMBERSHIP_REQUEST.VIEW) {
            getMenuInflater().inflate(R.menu.action_crm_ascentis_view, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = super.onOptionsItemSelected(item);
        if (handled) {
            return true;
        }
        int id = item.getItemId();
        if (id == R.id.action_add) {
            if (this.requestAction == MEMBERSHIP_REQUEST.VIEW) {
                AlertUtils.showDialogMsg(this, R.string.title_error_dialog, R.string.msg_membership_register_not_allowed);
            } else {
                onClickRegister(null);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (manager != null && !manager.isDestory()) {
            return;
        }
        Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
        finish();
    }


    /**
     * Button references filled in by initViews; none can be used before it runs.
     */
    private
    Button
            buttonRenew = null
            ,buttonPrint = null
            ,buttonRebate = null
            ,buttonVoucher = null
            ,buttonRefresh = null
            ,buttonLink = null
            ,buttonUnlink = null
            ,buttonRewards;
    /**
     * After initViews, textmsgContact and textMsg are the same TextView, so contact and card
     * lookups write to one message line.
     */
    private TextView
            textName = null
            ,textCardNo = null
            ,textExpiryDate = null
            ,textPoints = null
            ,textStatus = null
            ,textDOB = null
            ,textPhone = null
            ,textEmail = null
            ,textMsg = null
            ,tvPayable = null
            ,tvTotal = null
            ,textVoucher = null
            ,textmsgContact = null
                    ;
    /**
     * editRebate holds the points to redeem, typed in or filled in from the member. editRewards
     * shows the points awarded on the order.
     */
    private EditText editRebate = null, editRewards;
    /**
     * After initViews, editTextPhone is the same view as editTextCardNo, so a contact search reads
     * the card field.
     */
    private EditText editTextCardNo = null, editTextPhone = null;
    /**
     * The last number searched or received from the Intent; onClickRenew passes it to the renewal
     * task.
     */
    private String cardNricNo = null;
    private Button buttonContactSearch = null;
    private String strphoneno = null;

    /**
     * Requires setup to be non-null, and findOption must return non-null strings for viewEmail and
     * viewPhone, because compareTo is called on the results.
     */
    public void initViews() {
        this.buttonContactSearch = (Button) findViewById(R.id.buttonQuerycontact);
        this.editTextCardNo = (EditText) findViewById(R.id.editTextCardNo);
        // Fills the field from the Intent, so a number passed by the caller is visible and can be
        // searched again.
        editTextCardNo.setText(cardNricNo);
        this.editTextPhone = this.editTextCardNo;
        this.textName = (TextView)findViewById(R.id.textName);
        this.textCardNo = (TextView)findViewById(R.id.textCardNo);
        this.textExpiryDate = (TextView)findViewById(R.id.textExpiryDate);
        this.textPoints = (TextView)findViewById(R.id.textPoints);
        this.textStatus = (TextView)findViewById(R.id.textStatus);
        this.textDOB = (TextView)findViewById(R.id.textDOB);
        this.textPhone = (TextView)findViewById(R.id.textPhone);
        this.textEmail = (TextView)findViewById(R.id.textEmail);
        this.editRebate = (EditText)findViewById(R.id.editTextRedeemPoints);
        this.buttonRenew = (Button)findViewById(R.id.buttonRenew);
        this.buttonPrint = (Button)findViewById(R.id.buttonPrint);
        this.buttonRebate = (Button)findViewById(R.id.buttonRedeemPoints);
        this.buttonRefresh = (Button)findViewById(R.id.buttonQuery);
        this.buttonLink = (Button)findViewById(R.id.buttonLink);
        this.buttonUnlink = (Button)findViewById(R.id.buttonUnlink);
        this.textMsg = (TextView)findViewById(R.id.textMsg);
        this.textmsgContact = this.textMsg;
        this.tvPayable = (TextView)findViewById(R.id.textViewPayAmount);
        this.tvTotal = (TextView)findViewById(R.id.textViewTotalAmount);
        this.textVoucher = (TextView)findViewById(R.id.textViewVouchers);
        this.buttonVoucher = (Button)findViewById(R.id.buttonRedeemVoucher);
        this.editRewards = (EditText)findViewById(R.id.editTextRewardsPoints);
        this.buttonRewards = (Button)findViewById(R.id.buttonRewards);
        // The email and phone rows are shown only when their option is exactly "1"; any other
        // value hides them.
        if(setup.findOption("viewEmail")
                .compareTo("1") != 0) {
            findViewById(R.id.layoutEmail).setVisibility(View.GONE);
        }
        if(setup.findOption("viewPhone")
                .compareTo("1") != 0) {
            findViewById(R.id.layoutPhone).setVisibility(View.GONE);
        }
        if(auto_search) {
            editTextCardNo.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (editTextCardNo.isEnabled() == false);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }
    /**
     * A String tag on the field takes priority over its text for one search and is then cleared,
     * so later searches use the typed text. An empty number clears the shown member instead of
     * querying.
     */
    public void onClickCheckMemberContact(View v) {
        if(editTextPhone.getTag() != null && editTextPhone.getTag() instanceof String) {
            strphoneno = (String) editTextPhone.getTag();
            editTextPhone.setTag(null);
        }
        else {
            strphoneno = editTextPhone.getText().toString().trim();
        }
        if(!TextUtils.isEmpty(strphoneno)) {
            TaskHelper.execute(getActivity(), new MemberEnquiryContactTask(), new String[]{strphoneno});
        }
        else {
            this.clear();
        }
    }
    /**
     * Status "1" means found. If the shown member has the same phone, the new data is merged into
     * the existing object; otherwise the response object itself becomes the member. Success hides
     * the keyboard and refreshes the views through the contact version of the update.
     */
    public void handleMemberEnquiryContactResponse(MemberEnquiryResponse response) {
        if("1".equals(response.getStatus())) {
            if( member != null && member.getPhone()!=null && member.getPhone().compareTo(response.getPhone()) == 0)  {
                member.updateMemberInfo(response, true);
            }
            else {
                member = response;
            }
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            updateMemberContactInfo(true);
        }
        else {
            // A null status is treated as a connection failure; any other status shows the
            // server's message. Both hide the action buttons, then clear the member and fields.
            // clear() does not touch the message line, so the error text set here stays visible.
            if(response.getStatus() == null) {
                showButton(false);
                AlertUtils.showDialogMsg(this, R.string.title_check_card
                        , getString(R.string.error_member_connection_error));
                textmsgContact.setText(R.string.error_member_connection_error);
            }
            else {
                showButton(false);
                AlertUtils.showDialogMsg(this, R.string.title_check_card
                        , getString(R.string.error_member_from_server
                                , response.getMessage()));
                textmsgContact.setText(getString(R.string.error_member_from_server
                                , response.getMessage()));
            }
            member = null;
            clear();
        }
    }
    /**
     * With valid false, every transaction button is hidden. With valid true, VIEW mode shows only
     * print. Other modes dereference curOrder and member, so both must be set: renew and rebate
     * depend on the order status and on rebate already taken, and rewards, rebate and voucher are
     * hidden once rewards exist.
     */
    void showButton(boolean valid) {
        if(valid) {
            if(requestAction == MEMBERSHIP_REQUEST.VIEW) {
                buttonLink.setVisibility(View.GONE);
                buttonUnlink.setVisibility(View.GONE);
                buttonRenew.setVisibility(View.GONE);
                buttonPrint.setVisibility(View.VISIBLE);
                buttonRebate.setVisibility(View.GONE);
            }
            else {
                boolean posted = false;
                // An order with a status above 6 counts as posted here, so renew and rebate are
                // hidden and only print remains.
                if(curOrder != null && curOrder.getStatus() > OrderDetail.STATUS.BILLED) {
                    posted = true;
                }
                if(posted) {
                    buttonRenew.setVisibility(View.GONE);
                    buttonPrint.setVisibility(View.VISIBLE);
                    buttonRebate.setVisibility(View.GONE);
                }
                else {
                    buttonRenew.setVisibility(View.VISIBLE);
                    buttonPrint.setVisibility(View.VISIBLE);
                    // A rebate can be taken only once: the button stays hidden when the member
                    // already has rebate points.
                    if(member.hasRebatePoints()) {
                        buttonRebate.setVisibility(View.GONE);
                    }
                    else {
                        buttonRebate.setVisibility(View.VISIBLE);
                    }
                }
                if(member.hasRewardsPoints()) {
                    buttonRewards.setVisibility(View.GONE);
                    buttonRebate.setVisibility(View.GONE);
                    buttonVoucher.setVisibility(View.GONE);
                }
            }

            // Link and unlink are always reset here, so the SALES check below is the only way to
            // show either. An open order with no member gets link; one that already carries a
            // member gets unlink.
            buttonLink.setVisibility(View.GONE);
            buttonUnlink.setVisibility(View.GONE);
            if(requestAction == MEMBERSHIP_REQUEST.SALES) {
                if(member != null && curOrder != null
                        && curOrder.getStatus() <= OrderDetail.STATUS.BILLED) {
                    if(curOrder.getMember() == null) {
                        buttonLink.setVisibility(View.VISIBLE);
                    }
                    else {
                        buttonUnlink.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        else {
            buttonRenew.setVisibility(View.GONE);
            buttonPrint.setVisibility(View.GONE);
            buttonRebate.setVisibility(View.GONE);
            buttonLink.setVisibility(View.GONE);
            buttonUnlink.setVisibility(View.GONE);
        }
    }
    /**
     * The typed number is forwarded only when no member was found, so registration starts with the
     * unknown card. The request and requestor codes are passed on, so the registration screen can
     * return to the same caller. This screen finishes at once.
     */
    public void onClickRegister(View v) {
        Intent intent = new Intent(this, RegisterMemberActivity.class);
        String cardNo = editTextCardNo.getText().toString();
        if (!TextUtils.isEmpty(cardNo) && member == null) {
            intent.putExtra(INTENT_DATA_CARD_NRIC_NO, cardNo);
        }
        intent.putExtra(INTENT_REQUEST_ACTION, requestAction);
        intent.putExtra(INTENT_REQUESTOR, requestor);
        startActivity(intent);
        finish();
    }

    /**
     * Prints member.printEnquiryInfo() on the configured receipt printer. autoPrint is given the
     * message to show when no receipt printer has been set up. Success shows a toast; failure does
     * nothing here.
     */
    public void onClickPrint(View v) {
        PrinterSetting printerSetting = PrefManager.getReceiptPrinter(this);
        new AsyncTaskPrinter2(this,this, new OnCompleteListener() {
            @Override
            public void notifySuccess() {
                AlertUtils.showToast(ViewMemberActivity.this
                        , getString(R.string.msg_member_enquiry_printed_via_printer
                        , "Receipt Printer"));
            }

            @Override
            public void notifyFailure() {

            }
        }, false, member.printEnquiryInfo(), printerSetting).autoPrint(getString(
                R.string.msg_printer_for_has_not_been_setup, "Receipt Printer"));
    }

    public void onClickRewards(View v) {
        if(member != null && curOrder != null) {
            // The second argument is the share of the total still payable after rebate; e.g. 45.00
            // payable out of 50.00 gives 0.9, which SalesTask passes to the sales service.
            TaskHelper.execute(getActivity(), new SalesTask(curOrder, payableAmount/totalAmount), new String[]{});
        }
        else {
            AlertUtils.showToast(this, "Not available as no memeber has been selected.");
        }
    }

    public void onClickVoucher(View v) {
        // Does nothing while activeVoucher is null. In VIEW mode the list is shown without a click
        // handler; otherwise tapping a voucher starts its redemption.
        if(this.activeVoucher != null) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            VoucherAdapter va = new VoucherAdapter(this.activeVoucher, getApplicationContext());
            if (this.requestAction == MEMBERSHIP_REQUEST.VIEW) {
                adb.setTitle("List of Voucher");
                adb.setAdapter(va, null);
            }
            else {
                adb.setTitle(R.string.title_select_active_voucher);
                adb.setAdapter(va, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int n) {
                        // With no current order, redemption is refused with an error dialog,
                        // because redeemVoucher and the service need curOrder.
                        if(curOrder == null) {
                            AlertUtils.showDialogMsg(ViewMemberActivity.this
                                    , R.string.title_error_dialog
                                    , R.string.msg_membership_voucher_not_allowed);
                        }
                        else {
                            if (n >= 0) {
                                TaskHelper.execute(getActivity(), new VoucherRedemptionTask(activeVoucher.get(n))
                                        , new String[]{});
                            }
                        }
                    }
                });
            }
            adb.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int n) {
                    dialog.dismiss();
                }
            });
            adb.show();
        }
    }
    /**
     * The rebate parameter is the amount requested, not the field of the same name; e.g. a total
     * of 50.00 with rebate 8 gives 42.00 payable, and a negative result is not displayed. The
     * order changes only when OK is pressed: points and rebate are stored, the server's rebate
     * amount is added as a payment under the member's redeem payment name, a note is written, and
     * the member is linked and saved before returning.
     */
    public void handleRebateResponse(RebateResponse response, double rebate) {
        if("1".equals(response.getStatus())) {
            if(curOrder != null) {
                payableAmount = totalAmount - rebate;
                if(payableAmount >= 0) {
                    tvPayable.setText(manager.formatPrice(payableAmount, false));
                }
            }

            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.title_membership_rebate);
            adb.setMessage(response.getMessage()+ "\nTransaction Ref: " + response.getTransactionRef());
            adb.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    member.setTotalPoints(response.getTotalPoints());
                    member.setRebatePoints(Double.toString(response.getRebate()));
                    PaymentMode paidMode = curOrder.getPaidMode();
                    if (paidMode == null) {
                        paidMode = new PaymentMode(curOrder);
                        curOrder.setPaidMode(paidMode);
                    }
                    paidMode.add(member.getRedeemPaymentName(ViewMemberActivity.this)
                                , response.getRebate(), response.getRebate());
                    curOrder.setPaidMode(paidMode);
                    member.setReadableNote("Rebate " + Double.toString(response.getRebate())
                            + " points\n [" + response.getTransactionRef() + "]", true);
                    curOrder.setMember(member);
                    curOrder.setMembership(member.getCardNo());
                    curOrder.setDirty(true);
                    manager.setCurOrder(curOrder);
                    returnToRequestor(true);
                }
            });
            AlertDialog adialog = adb.create();
            adialog.show();
        }
        else {
            // A null status means the connection failed and the buttons are hidden. A refusal from
            // the server keeps the member's buttons visible, so another amount can be tried.
            if(response.getStatus() == null) {
                showButton(false);
                AlertUtils.showDialogMsg(this, R.string.title_membership_rebate
                        , R.string.error_member_connection_error);
            }
            else {
                showButton(true);
                AlertUtils.showDialogMsg(this, R.string.title_membership_rebate
                        , getString(R.string.error_member_from_server
                                , response.getMessage()));
            }
        }
    }
    public void handleSalesResponse(SalesResponse response) {
        // Success requires status "1" and the message exactly "SUCCESS". Nothing is stored until
        // OK is pressed; then the total and awarded points go onto the member, the member is
        // linked with a note carrying the transaction reference, and the order is saved before
        // returning.
        if("1".equals(response.getStatus()) && response.getMessage().compareTo("SUCCESS")== 0) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.title_membership_sales);
            adb.setMessage(response.getMessage() + "\nTransaction Ref: " +
                    response.getTransactionRef()+ "\nReceipt MessageResponse:\n" + response.getReceiptMessage());
            adb.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    member.setSales(response.getPointsTotal(), response.getPointsAwarded());
                    curOrder.setMember(member);
                    curOrder.setMembership(member.getCardNo());
                    member.setReadableNote("Rewarded " + response.getPointsAwarded()
                            + " points\n [" + response.getTransactionRef()+ "]", true);
                    curOrder.setDirty(true);
                    manager.setCurOrder(curOrder);
                    returnToRequestor(true);
                }
            });
            AlertDialog adialog = adb.create();
            adialog.show();
        }
        else {
            // As with the other handlers, a null status counts as a connection error and hides the
            // buttons, while a server refusal keeps them visible.
            if(response.getStatus() == null) {
                showButton(false);
                AlertUtils.showDialogMsg(this, R.string.title_membership_sales
                        , R.string.error_member_connection_error);
            }
            else {
                showButton(true);
                AlertUtils.showDialogMsg(this, R.string.title_membership_sales
                        , getString(R.string.error_member_from_server
                                , response.getMessage()));
            }
        }
    }

    public void handleVoucherRedemptionResponse(VoucherRedemptionResponse response) {
        // The server has already accepted the redemption when this dialog appears, and OK then
        // applies the voucher locally through redeemVoucher. If that fails because of a bad value
        // or an unknown item, the member is looked up again with the current number instead of
        // closing.
        if("1".equals(response.getStatus()) && response.getMessage().compareTo("SUCCESS")== 0) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.title_voucher_redemption);
            adb.setMessage(response.getMessage() + "\nVoucher S/N: " +
                    response.getVoucher().getCode()+ "\n\n Transaction Ref: " + response.getTransactionRef());
            adb.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (!redeemVoucher(response.getVoucher())) {
                        onClickCheckMember(null);
                    }
                }
            });
            AlertDialog adialog = adb.create();
            adialog.show();
        }
        else {
            if(response.getStatus() == null) {
                showButton(false);
                AlertUtils.showDialogMsg(this, R.string.title_voucher_redemption
                        , R.string.error_member_connection_error);
            }
            else {
                showButton(true);
                AlertUtils.showDialogMsg(this, R.string.title_voucher_redemption
                        , getString(R.string.error_member_from_server
                                , response.getMessage()));
            }
        }
    }
    public
    void handleMemberRenewalResponse(final MemberEnquiryResponse response) {
        // Renewal counts as successful with status "1" and a message that is either "SUCCESS" or
        // empty.
        if("1".equals(response.getStatus())
                && (response.getMessage().compareTo("SUCCESS")== 0
                || TextUtils.isEmpty(response.getMessage()))) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.title_member_renewal);
            adb.setMessage(response.getMessage());
            adb.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // On OK the renewal data is merged into the member and shown. If the
                    // renewalItemCode option is set, that item is charged through addItemToOrder
                    // with renewalMsg as the note, which closes the screen when the item exists;
                    // if no dish matches, nothing more happens. With no item code set, the member
                    // is looked up again.
                    member.updateMemberInfo(response, false);
                    updateMemberInfo(false);
                    updateMemberContactInfo(false);
                    String strAutoAccList = setup.findOption("renewalItemCode");
                    if(!TextUtils.isEmpty(strAutoAccList)) {
                        String strMsg = setup.findOption("renewalMsg");
                        addItemToOrder(strAutoAccList, strMsg);
                    }
                    else {
                        onClickCheckMember(null);
                    }
                }
            });
            AlertDialog adialog = adb.create();
            adialog.show();
        }
        else {
            if(response.getStatus() == null) {
                showButton(false);
                AlertUtils.showDialogMsg(this, R.string.title_member_renewal
                        , R.string.error_member_connection_error);
            }
            else {
                showButton(true);
                AlertUtils.showDialogMsg(this, R.string.title_member_renewal
                        , getString(R.string.error_member_from_server
                                , response.getMessage()));
            }
        }
    }

    // mode: 0 = void sales, 1 = void rebate, 2 = void voucher
    public void handleVoidResponse(final VoucherVoidResponse response, final int mode) {
        // The title starts with the sales title and is replaced according to mode; any mode other
        // than 0 or 1 gets the voucher title.
        int title_res = R.string.title_sales_void;
        if(mode == 0) {
            title_res = R.string.title_sales_void;
        }
        else if(mode == 1) {
            title_res = R.string.title_rebate_void;
        }
        else {
            title_res = R.string.title_voucher_void;
        }
        // A status of "69" is handled on its own: it always asks for confirmation whatever
        // autoVoid is set to, clears only the local record without taking total points from the
        // response, and then continues the void chain.
        if("69".equals(response.getStatus())) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(title_res);
            adb.setMessage(response.getMessage());
            adb.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Mode 2 drops the first voucher and the order discount. Mode 0 zeroes awarded
                    // points while keeping the total, detaches the member and replaces the payment
                    // record with a new PaymentMode. Mode 1 clears the rebate.
                    if(mode == 2) {
                        member.removeFirstVoucher();
                        curOrder.setDiscount(0);
                        curOrder.setDirty(true);
                    }
                    else if(mode == 0) {

                        member.setSales(member.getTotalPoints(), "0");
                        curOrder.setMember(null);
                        curOrder.setMembership(null);
                        curOrder.setPaidMode(new PaymentMode(curOrder));
                        curOrder.setDirty(true);
                    }
                    else {
                        member.setRebatePoints(null);
                        curOrder.setDirty(true);
                    }
                    // onClickUnlink runs after every void. Because the voided item has just been
                    // cleared, it moves on to the next outstanding one (vouchers, then rebate,
                    // then rewards) until none remain and the member is detached.
                    onClickUnlink(null);
                }
            });
            AlertDialog adialog = adb.create();
            adialog.show();
        }
        else if("1".equals(response.getStatus())&& response.getMessage().compareTo("SUCCESS")== 0) {
            if(mode == 2) {
                if(autoVoid) {
                    member.setTotalPoints(response.getPointsTotal());
                    member.removeFirstVoucher();
                    curOrder.setDiscount(0);
                    curOrder.setDirty(true);
                    onClickUnlink(null);
                }
                else {
                    // The voucher code is read before the voucher is removed, so the dialog can
                    // show which one was voided.
                    String vno = member.getFirstVoucher().getCode();
                    AlertDialog.Builder adb = new AlertDialog.Builder(this);
                    adb.setTitle(title_res);
                    adb.setMessage(response.getMessage() + "\n\nVoucher S/N:"
                            + (vno) + "\n\nTransaction Ref: " + response.getTransactionRef()
                            + "\n\nReceipt MessageResponse:\n" + response.getReceiptMessage());
                    adb.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            member.setTotalPoints(response.getPointsTotal());
                            member.removeFirstVoucher();
                            curOrder.setDiscount(0);
                            curOrder.setDirty(true);
                            onClickUnlink(null);
                        }
                    });
                    AlertDialog adialog = adb.create();
                    adialog.show();
                }
            }
            else if(mode == 0) {
                if(autoVoid) {
                    member.setSales(response.getPointsTotal(), "0");
                    curOrder.setMember(null);
                    curOrder.setMembership(null);
                    curOrder.setPaidMode(new PaymentMode(curOrder));
                    curOrder.setDirty(true);
                    onClickUnlink(null);
                }
                else {
                    AlertDialog.Builder adb = new AlertDialog.Builder(this);
                    adb.setTitle(title_res);
                    adb.setMessage(response.getMessage() + "\nTotal Points is "
                            + (response.getPointsTotal() + "\n\nTransaction Ref: " + response.getTransactionRef()
                            + "\n\nReceipt MessageResponse:\n" + response.getReceiptMessage()));
                    adb.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            member.setSales(response.getPointsTotal(), "0");
                            curOrder.setMember(null);
                            curOrder.setMembership(null);
                            curOrder.setPaidMode(new PaymentMode(curOrder));
                            curOrder.setDirty(true);
                            onClickUnlink(null);
                        }
                    });
                    AlertDialog adialog = adb.create();
                    adialog.show();
                }
            }
            else {
                if(autoVoid) {
                    member.setTotalPoints(response.getPointsTotal());
                    for (PaymentDetail pd : curOrder.getPaidMode().getList()) {
                        if (pd.getType().compareType(member.getRedeemPaymentName(ViewMemberActivity.this))) {
                            curOrder.getPaidMode().getList().remove(pd);
                            break;
                        }
                    }
                    member.setRebatePoints(null);
                    curOrder.setDirty(true);
                    onClickUnlink(null);
                }
                else {
                    AlertDialog.Builder adb = new AlertDialog.Builder(this);
                    adb.setTitle(title_res);
                    // The rebate points are read while the message is built, before OK clears
                    // them, so the dialog shows the amount just refunded.
                    adb.setMessage(response.getMessage() + "\n\nPoints has been refunded is "
                            + member.getRebatePoints() + "\nTotal Points is "
                            + response.getPointsTotal() + "\n\nTransaction Ref: " + response.getTransactionRef()
                            + "\n\nReceipt MessageResponse:\n" + response.getReceiptMessage());
                    adb.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            member.setTotalPoints(response.getPointsTotal());
                            for (PaymentDetail pd : curOrder.getPaidMode().getList()) {
                                if (pd.getType().compareType(member.getRedeemPaymentName(ViewMemberActivity.this))) {
                                    curOrder.getPaidMode().getList().remove(pd);
                                    break;
                                }
                            }
                            member.setRebatePoints(null);
                            curOrder.setDirty(true);
                            onClickUnlink(null);
                        }
                    });
                    AlertDialog adialog = adb.create();
                    adialog.show();
                }
            }
        }
        else {
            // On failure nothing local changes and no further void is chained; the title chosen
            // above still identifies which step failed.
            if(response.getStatus() == null) {
                AlertUtils.showDialogMsg(this, title_res
                        , R.string.error_member_connection_error);
            }
            else {
                AlertUtils.showDialogMsg(this, title_res
                        , getString(R.string.error_member_from_server
                                , response.getMessage()));
            }
        }

    }


    /**
     * Null-safe version of updateMemberInfo. It fills the same fields, but keeps the card number
     * already shown when the member has none and writes the found message to textmsgContact. When
     * bMembershipView is true outside VIEW mode, the voucher picker opens automatically if
     * vouchers exist.
     */
    void updateMemberContactInfo(boolean bMembershipView) {
        if(this.member != null) {
            this.textName.setText(member.getName());
            this.textExpiryDate.setText(member.getExpiryDate());
            // Any non-empty status other than "ACTIVE" is shown in red; an empty status or
            // "ACTIVE" is shown in black.
            if(!TextUtils.isEmpty(this.member.getMemberStatus())
                    && this.member.getMemberStatus().compareTo("ACTIVE") != 0) {
                this.textStatus.setTextColor(getResources().getColor(R.color.red_v2));
            }
            else {
                this.textStatus.setTextColor(getResources().getColor(R.color.black_v2));
            }
            this.textStatus.setText(this.member.getMemberType() + " / " + this.member.getMemberStatus());
            this.textDOB.setText(member.getDob());
            this.textPhone.setText(member.getPhone());
            this.textEmail.setText(member.getEmail());
            if(!TextUtils.isEmpty(this.member.getCardNo())) {
                this.textCardNo.setText(this.member.getCardNo());
            }

            showButton(true);
            textmsgContact.setText(R.string.msg_member_found);
            // The cast requires getList to return an ArrayList or null; a null result shows "not
            // available", while an empty list shows a count of 0.
            this.activeVoucher = (ArrayList<AscentisVoucher>)this.member.getList();
            if(this.activeVoucher != null && this.activeVoucher.size() > 0) {
                this.textVoucher.setText(getString(R.string.msg_no_of_active_voucher, this.activeVoucher.size()));
                this.buttonVoucher.setVisibility(View.VISIBLE);
                if(requestAction != MEMBERSHIP_REQUEST.VIEW && bMembershipView) {
                    onClickVoucher(null);
                }
            }
            else {
                if(this.activeVoucher == null) {
                    this.textVoucher.setText(R.string.msg_voucher_info_na);
                }
                else {
                    this.textVoucher.setText(getString(R.string.msg_no_of_active_voucher, 0));
                }
                this.buttonVoucher.setVisibility(View.GONE);
            }
            // With no rebate taken yet, the redeemable points become the cap in totalPoints, and
            // the rebate input opens only when that cap is above 0; e.g. 120 redeemable points
            // enables it with a cap of 120. A rebate already taken is shown and locked, and
            // totalPoints is left as it was.
            if(TextUtils.isEmpty(this.member.getRebatePoints())) {
                if (member.getTotalRedeemablePoints() > 0) {
                    this.textPoints.setText(member.getTotalPoints());
                    this.totalPoints = member.getTotalRedeemablePoints();
                    this.buttonRebate.setEnabled(true);
                    editRebate.setEnabled(true);
                } else {
                    this.textPoints.setText(member.getTotalPoints());
                    this.buttonRebate.setEnabled(false);
                    editRebate.setEnabled(false);
                }
            }
            else {
                this.textPoints.setText(member.getTotalPoints());
                editRebate.setText(member.getRebatePoints());
                editRebate.setEnabled(false);
                this.buttonRebate.setEnabled(false);
            }
        }
    }
    /**
     * Dereferences member without a check, so member must be set before this is called. It differs
     * from the contact version in that it always overwrites the card number and writes to textMsg.
     */
    void updateMemberInfo(boolean bMembershipView) {
        this.textName.setText(member.getName());
        this.textExpiryDate.setText(member.getExpiryDate());
        if(!TextUtils.isEmpty(this.member.getMemberStatus())
            && this.member.getMemberStatus().compareTo("ACTIVE") != 0) {
            this.textStatus.setTextColor(getResources().getColor(R.color.red_v2));
        }
        else {
            this.textStatus.setTextColor(getResources().getColor(R.color.black_v2));
        }
        this.textStatus.setText(this.member.getMemberType() + " / " + this.member.getMemberStatus());
        this.textCardNo.setText(member.getCardNo());
        this.textDOB.setText(member.getDob());
        this.textPhone.setText(member.getPhone());
        this.textEmail.setText(member.getEmail());
        showButton(true);
        textMsg.setText(R.string.msg_member_found);
        this.activeVoucher = (ArrayList<AscentisVoucher>)member.getList();
        if(this.activeVoucher != null && this.activeVoucher.size() > 0) {
            this.textVoucher.setText(getString(R.string.msg_no_of_active_voucher, this.activeVoucher.size()));
            this.buttonVoucher.setVisibility(View.VISIBLE);
            if(requestAction != MEMBERSHIP_REQUEST.VIEW && bMembershipView) {
                onClickVoucher(null);
            }
        }
        else {
            if(this.activeVoucher == null) {
                this.textVoucher.setText(R.string.msg_voucher_info_na);
            }
            else {
                this.textVoucher.setText(getString(R.string.msg_no_of_active_voucher, 0));
            }
            this.buttonVoucher.setVisibility(View.GONE);
        }
        if(TextUtils.isEmpty(this.member.getRebatePoints())) {
            if (member.getTotalRedeemablePoints() > 0) {
                this.textPoints.setText(member.getTotalPoints());
                this.totalPoints = member.getTotalRedeemablePoints();
                this.buttonRebate.setEnabled(true);
                editRebate.setEnabled(true);
            } else {
                this.textPoints.setText(member.getTotalPoints());
                this.buttonRebate.setEnabled(false);
                editRebate.setEnabled(false);
            }
        }
        else {
            this.textPoints.setText(member.getTotalPoints());
            editRebate.setText(member.getRebatePoints());
            editRebate.setEnabled(false);
            this.buttonRebate.setEnabled(false);
        }
    }
    /**
     * Card-number version of the contact handler: a member with the same card number is merged,
     * otherwise the response becomes the member. updateMemberInfo(true) then opens the voucher
     * picker in non-VIEW modes when vouchers exist.
     */
    public void handleMemberEnquiryResponse(MemberEnquiryResponse response) {
        if("1".equals(response.getStatus())) {
            if( member != null && member.getCardNo()!=null && member.getCardNo().compareTo(response.getCardNo()) == 0)  {
                member.updateMemberInfo(response, true);
            }
            else {
                member = response;
            }
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            updateMemberInfo(true);
        }
        else {
            if(response.getStatus() == null) {
                showButton(false);
                AlertUtils.showDialogMsg(this, R.string.title_check_card
                        , getString(R.string.error_member_connection_error));
                textMsg.setText(R.string.error_member_connection_error);
            }
            else {
                showButton(false);
                AlertUtils.showDialogMsg(this, R.string.title_check_card
                        , getString(R.string.error_member_from_server
                                , response.getMessage()));
                textMsg.setText(getString(R.string.error_member_from_server
                        , response.getMessage()));
            }
            member = null;
            clear();
        }
    }
    public void onClickCancel(View v) {
        // Cancel reports the order as changed, unlike Back.
        returnToRequestor(true);
    }
    public void onClickRenew(View v) {
        // CardRenwalTask builds the renewal request from the current member, so a member must have
        // been looked up first.
        TaskHelper.execute(getActivity(), new CardRenwalTask(), new String[]{cardNricNo});
    }
    public void onClickUnlink(View v) {
        // Voids in priority order: used vouchers first, but only when the order already carries a
        // member, then rebate, then rewards. Each void response calls this method again, so
        // repeated calls work through the items one by one. With nothing left, the member is
        // detached from the order and its details, and the screen returns with a changed order.
        // The toast appears only when a button was tapped, that is when v is non-null.
        if(curOrder != null && curOrder.getMember() != null && member.getUsedVoucher() != null && member.getUsedVoucher().size() > 0) {
            TaskHelper.execute(getActivity(), new VoidTask(2), new String[]{});
        }
        else if(member.hasRebatePoints()) {
            TaskHelper.execute(getActivity(), new VoidTask(1), new String[]{});
        }
        else if(member.hasRewardsPoints()) {
            TaskHelper.execute(getActivity(), new VoidTask(0), new String[]{});
        }
        else {
            if(v != null)
                AlertUtils.showToast(this, R.string.msg_member_no_rebate_rewards);
            manager.setCurOrder(curOrder);
            curOrder.setMember(null);
            curOrder.setMembership(null);
            curOrder.setDirty(true);
            curOrder.updateMemberOrderDetails(null);
            returnToRequestor(true);
        }
    }
    public void onClickLink(View v) {
        // Attaches the member to the order and to its details. With no order or no member nothing
        // is attached, but the screen still returns with the changed flag set.
        if(curOrder != null) {
            if(member != null) {
                curOrder.setMember(member);
                curOrder.setMembership(member.getCardNo());
                curOrder.setDirty(true);
                curOrder.updateMemberOrderDetails(member);
            }
        }
        returnToRequestor(true);
    }
    public void onClickRebate(View v) {
        // Checks the typed points before any server call: empty text, a value that can't be
        // parsed, or more than totalPoints each stop with a field error; e.g. 150 against a cap of
        // 120 is refused.
        if (!TextUtils.isEmpty(editRebate.getText().toString())) {
            double dpoints = 0;
            try {
                if ((dpoints = Double.parseDouble(editRebate.getText().toString())) > totalPoints) {
                    editRebate.setError("Not allowed as it is more then the Total Points");
                    AlertUtils.showDialogMsg(this, R.string.title_error_dialog
                            , "Not allowed.\nThe Point to Redeempt is more then the Total Points");
                    return;
                }
            } catch (Exception e) {
                editRebate.setError("Invalid Value!");
                return;
            }
            // The order is taken from DishManager again rather than from curOrder. The member and
            // the typed card number are set on it before the call, so the rebate service sees
            // them.
            Order order = DishManager.getInstance().getCurOrder();
            if (order != null) {

                order.setMember(member);
                order.setMembership(editTextCardNo.getText().toString());
                TaskHelper.execute(getActivity(), new RebateTask(order, dpoints), new String[]{});
            } else {
                editRebate.setError("No Order to process!");
            }
        }
        else {
            editRebate.setError("must not be empty");
        }
    }
    /**
     * Resets only member data and the shown fields. Amounts, the message line, the card input and
     * most button visibility are left alone; only the voucher and rebate buttons are hidden. With
     * totalPoints at 0, any positive rebate is refused until a member is loaded.
     */
    void clear() {
        totalPoints = 0;
        this.member = null;
        this.textName.setText("");
        this.textCardNo.setText("");
        this.textExpiryDate.setText("");
        this.textPoints.setText("");
        this.textStatus.setText("");
        this.textDOB.setText("");
        this.textPhone.setText("");
        this.textEmail.setText("");
        this.activeVoucher = null;
        this.textVoucher.setText(R.string.msg_voucher_info_na);
        this.buttonVoucher.setVisibility(View.GONE);
        this.buttonRebate.setVisibility(View.GONE);
    }
    public void onClickCheckMember(View v) {
        // A String tag on the card field takes priority over its text for one search and is then
        // cleared. An empty number clears the shown member instead of querying.
        if(editTextCardNo.getTag() != null && editTextCardNo.getTag() instanceof String) {
            cardNricNo = (String) editTextCardNo.getTag();
            editTextCardNo.setTag(null);
        }
        else {
            cardNricNo = editTextCardNo.getText().toString().trim();
        }
        if(!TextUtils.isEmpty(cardNricNo)) {
            TaskHelper.execute(getActivity(), new MemberEnquiryTask(), new String[]{cardNricNo});
        }
        else {
            this.clear();
        }
    }
    public void onClickCall(View v) {
        // Opens the dialer prefilled with the phone number shown; ACTION_DIAL lets the user
        // confirm the call rather than placing it.
        String telUri = "tel:" + textPhone.getText();
        Intent telIntent = new Intent(Intent.ACTION_DIAL);
        telIntent.setData(Uri.parse(telUri));
        startActivity(telIntent);
    }
    public void onClickEmail(View v) {
        // Puts the displayed address into EXTRA_EMAIL and lets the user pick an app from a
        // chooser.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{textEmail.getText().toString()});
        startActivity(Intent.createChooser(emailIntent, "Send Email"));
    }
    /**
     * Applies a voucher the server has approved, chosen by the prefix of its type. Discount sets
     * the order discount from the type value, Cash adds a payment of that value under the member's
     * cash payment name, and Item adds one unit of the matching dish. Any other type adds nothing
     * to the order but is still recorded. Returns false with no changes on an unparsable value or
     * an unknown item.
     */
    public boolean redeemVoucher(AscentisVoucher voucher) {
        String code = voucher.getCode();
        if(voucher.getType().startsWith("Discount")) {
            //apply discount on total order
            double discount = 0;
            try {
                // The type value must parse as a number; e.g. "10" sets a discount of 10, while a
                // non-numeric value shows an error naming the value and the voucher code.
                discount = Double.parseDouble(voucher.getTypeValue());
                curOrder.setDiscount(discount);
            }
            catch (Exception e) {
                AlertUtils.showDialogMsg(this, R.string.title_voucher_not_valid
                        , getString(R.string.error_voucher_invalid_discount, voucher.getTypeValue(), code));
                return false;
            }
        }
        else if(voucher.getType().startsWith("Cash")) {
            //apply Payment
            double cash = 0;
            try {
                cash = Double.parseDouble(voucher.getTypeValue());
            }
            catch (Exception e) {
                AlertUtils.showDialogMsg(this,  R.string.title_voucher_not_valid
                                , getString(R.string.error_voucher_invalid_cash, voucher.getTypeValue(), code));
                return false;
            }
            PaymentMode paidMode = curOrder.getPaidMode();
            if (paidMode == null) {
                paidMode = new PaymentMode(curOrder);
                curOrder.setPaidMode(paidMode);
            }
            paidMode.add(member.getCashPaymentName(this), cash, cash);
        }
        else if(voucher.getType().startsWith("Item")) {
            //apply Item
            String itemIdentity = voucher.getTypeValue();
            Dish foundDish = null;
            // A dish stored earlier in the voucher's tag is reused. Otherwise the first dish whose
            // master item code equals the type value is found and cached in the tag, so a later
            // redemption skips the search.
            Object obj = voucher.getTag();
            if(obj != null && obj instanceof  Dish ) {
                foundDish = (Dish) obj;
            }
            else {
                List<Dish> dishs = manager.listDish();
                for(Dish dish : dishs) {
                    String name = dish.getMasterItemCode();
                    if (!TextUtils.isEmpty(name) && name.compareTo(itemIdentity) == 0) {
                        foundDish = dish;
                        voucher.setTag(foundDish);
                        break;

                    }
                }
            }
            if(foundDish != null) {
                // The dish's first price is used, at quantity 1, through findOrderDetail on the
                // current order.
                Price price = foundDish.getListPrices().get(0);
                OrderDetail foundOrderDetail = curOrder.findOrderDetail(foundDish,
                        manager.pricesName.getPrintableName(price.getNameId()),
                        price.getValue(), System.currentTimeMillis(),
                        price.getUsages(1, false), null, null);
                foundOrderDetail.setPriceValue(price.getValue());
                foundOrderDetail.setQuantity(1);
                foundOrderDetail.setModifiedTime(System.currentTimeMillis());
                curOrder.addDetail(foundOrderDetail, false, false);
            }
            else {
                AlertUtils.showDialogMsg(this, R.string.title_voucher_not_valid
                        , getString(R.string.error_voucher_item_not_found, itemIdentity, code));
                return false;
            }

        }
        // These steps run for every accepted voucher type. addUsedVoucher makes onClickUnlink void
        // this voucher before anything else later, and the order is saved and the screen closed
        // with a changed-order result.
        member.setReadableNote("Redeem Voucher " + voucher.PrintableString(), true);
        curOrder.setDirty(true);
        curOrder.setMember(member);
        curOrder.setMembership(member.getCardNo());
        member.addUsedVoucher(voucher);
        manager.setCurOrder(curOrder);
        returnToRequestor(true);
        return true;
    }

    /**
     * Searches for a member by phone in the background. If the service throws, null is returned,
     * and onPostExecute skips the handler so the screen stays as it was.
     */
    class MemberEnquiryContactTask extends AsyncTask<String, Void, MemberEnquiryResponse> {
        ProgressDialog progDailog = null;
        @Override
        protected void onPostExecute(MemberEnquiryResponse result) {
            // The dialog is closed whether or not a response arrived; only a non-null response
            // reaches the handler.
            if(progDailog != null) {
                if(progDailog.isShowing()) {
                    progDailog.dismiss();
                }
            }
            if(result != null) {
                handleMemberEnquiryContactResponse(result);
            }
        }
        @Override
        protected MemberEnquiryResponse doInBackground(String... strings) {
            try {
                CedeleLoyaltyContactService memsvc = new CedeleLoyaltyContactService();
                return memsvc.memberEnquiry(setup, strings[0]);
            }
            catch (Exception e) {
                AlertUtils.showToast(ViewMemberActivity.this, "Encountered Error " + e.getClass().toString() + " :" + e.getMessage());
            }
            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A spinner that can't be cancelled stays up from before the call until onPostExecute,
            // so no other action can be started while the request runs.
            progDailog = new ProgressDialog(getActivity());

            progDailog.setMessage(getString(R.string.msg_checking_with_cloud));
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(false);
            progDailog.show();
        }
    }
    /**
     * Looks up a member by card or NRIC number; the flow and the null handling are the same as the
     * contact task.
     */
    class MemberEnquiryTask extends AsyncTask<String, Void, MemberEnquiryResponse> {
        ProgressDialog progDailog = null;
        @Override
        protected void onPostExecute(MemberEnquiryResponse result) {
            if(progDailog != null) {
                if(progDailog.isShowing()) {
                    progDailog.dismiss();
                }
            }
            if(result != null) {
                handleMemberEnquiryResponse(result);
            }
        }
        @Override
        protected MemberEnquiryResponse doInBackground(String... strings) {
            try {
                CedeleLoyaltyCardService memsvc = new CedeleLoyaltyCardService();
                return memsvc.cardEnquiry(setup, strings[0]);
            }
            catch (Exception e) {
                AlertUtils.showToast(ViewMemberActivity.this, "Encountered Error " + e.getClass().toString() + " :" + e.getMessage());
            }
            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDailog = new ProgressDialog(getActivity());

            progDailog.setMessage(getString(R.string.msg_checking_with_cloud));
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(false);
            progDailog.show();
        }
    }

    /**
     * Carries the voucher picked in the dialog so the service can redeem it against the current
     * order.
     */
    class VoucherRedemptionTask extends AsyncTask<String, Void, VoucherRedemptionResponse> {
        AscentisVoucher voucher;
        VoucherRedemptionTask(AscentisVoucher voucher) {
            this.voucher = voucher;
        }
        ProgressDialog progDailog = null;
        @Override
        protected void onPostExecute(VoucherRedemptionResponse result) {
            if(progDailog != null) {
                if(progDailog.isShowing()) {
                    progDailog.dismiss();
                }
            }
            if(result != null) {
                handleVoucherRedemptionResponse(result);
            }
        }
        @Override
        protected VoucherRedemptionResponse doInBackground(String... strings) {
            try {
                // The member is given curOrder before the service is built, so the redemption
                // request uses the open order.
                member.setOrder(curOrder);
                CedeleLoyaltyVoucherRedemptionService memsvc = new CedeleLoyaltyVoucherRedemptionService(member, voucher);

                return memsvc.voucherRedemption(setup);
            }
            catch (Exception e) {
                AlertUtils.showToast(ViewMemberActivity.this, "Encountered Error " + e.getClass().toString() + " :" + e.getMessage());
            }
            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDailog = new ProgressDialog(getActivity());

            progDailog.setMessage(getString(R.string.msg_checking_with_cloud));
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(false);
            progDailog.show();
        }
    }
    /**
     * Sends a renewal for the current member; the String argument is not read, and null results
     * skip the handler.
     */
    class CardRenwalTask extends AsyncTask<String, Void, MemberEnquiryResponse> {
        ProgressDialog progDailog = null;
        @Override
        protected void onPostExecute(MemberEnquiryResponse result) {
            if(progDailog != null) {
                if(progDailog.isShowing()) {
                    progDailog.dismiss();
                }
            }
            if(result != null) {
                handleMemberRenewalResponse(result);
            }
        }
        @Override
        protected MemberEnquiryResponse doInBackground(String... strings) {
            try {
                CedeleLoyaltyRenewService memsvc = new CedeleLoyaltyRenewService(member);

                return memsvc.renewalCard(setup);
            }
            catch (Exception e) {
                AlertUtils.showToast(ViewMemberActivity.this, "Encountered Error " + e.getClass().toString() + " :" + e.getMessage());
            }
            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDailog = new ProgressDialog(getActivity());

            progDailog.setMessage(getString(R.string.msg_checking_with_cloud));
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(false);
            progDailog.show();
        }
    }

    /**
     * percentge is the payable-to-total ratio from onClickRewards and is passed to the sales
     * service unchanged.
     */
    class SalesTask extends AsyncTask<String, Void, SalesResponse> {
        ProgressDialog progDailog = null;
        Order order;
        double percentge;
        SalesTask(Order order, double percentge) {
            this.order = order;
            this.percentge = percentge;
        }
        @Override
        protected void onPostExecute(SalesResponse result) {
            if(progDailog != null) {
                if(progDailog.isShowing()) {
                    progDailog.dismiss();
                }
            }
            if(result != null) {
                handleSalesResponse(result);
            }
        }
        @Override
        protected SalesResponse doInBackground(String... strings) {
            try {
                CedeleSalesService memsvc = new CedeleSalesService(this.order, member, this.percentge);
                return memsvc.sales(setup);
            }
            catch (Exception e) {
                AlertUtils.showToast(ViewMemberActivity.this, "Encountered Error " + e.getClass().toString() + " :" + e.getMessage());
            }
            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDailog = new ProgressDialog(getActivity());

            progDailog.setMessage(getString(R.string.msg_checking_with_cloud));
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(false);
            progDailog.show();
        }
    }
    /**
     * Keeps the requested points, so handleRebateResponse can work out the payable amount from the
     * request while the payment uses the server's rebate figure.
     */
    class RebateTask extends AsyncTask<String, Void, RebateResponse> {
        ProgressDialog progDailog = null;
        Order order;
        double rebate;
        RebateTask(Order order, double rebate) {
            this.order = order;
            this.rebate = rebate;
        }
        @Override
        protected void onPostExecute(RebateResponse result) {
            if(progDailog != null) {
                if(progDailog.isShowing()) {
                    progDailog.dismiss();
                }
            }
            if(result != null) {
                handleRebateResponse(result, this.rebate);
            }
        }
        @Override
        protected RebateResponse doInBackground(String... strings) {
            try {
                CedeleRebateRedemptService memsvc = new CedeleRebateRedemptService(
                        this.order, member, this.rebate);
                return memsvc.execute(setup);
            }
            catch (Exception e) {
                AlertUtils.showToast(ViewMemberActivity.this, "Encountered Error " + e.getClass().toString() + " :" + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDailog = new ProgressDialog(getActivity());

            progDailog.setMessage(getString(R.string.msg_checking_with_cloud));
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(false);
            progDailog.show();
        }
    }

    /**
     * mode selects what to void, using the same codes as handleVoidResponse, and is passed both to
     * the service and back to the handler.
     */
    class VoidTask extends AsyncTask<String, Void, VoucherVoidResponse> {
        ProgressDialog progDailog = null;
        int mode;
        VoidTask(int mode) {
            this.mode = mode;
        }
        @Override
        protected void onPostExecute(VoucherVoidResponse result) {
            if(progDailog != null) {
                if(progDailog.isShowing()) {
                    progDailog.dismiss();
                }
            }
            if(result != null) {
                handleVoidResponse(result, this.mode);
            }
        }
        @Override
        protected VoucherVoidResponse doInBackground(String... strings) {
            try {
                // As in the redemption task, the member is given curOrder first, so the void
                // request is built from the open order.
                member.setOrder(curOrder);
                CedeleLoyaltyVoucherVoidService memsvc = new CedeleLoyaltyVoucherVoidService(member, this.mode);

                return memsvc.execute(setup);
            }
            catch (Exception e) {
                AlertUtils.showToast(ViewMemberActivity.this, "Encountered Error " + e.getClass().toString() + " :" + e.getMessage());
            }
            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDailog = new ProgressDialog(getActivity());

            progDailog.setMessage(getString(R.string.msg_checking_with_cloud));
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(false);
            progDailog.show();
        }
    }


    /**
     * Returns this activity, so inner task classes and click handlers can pass it as a context
     * without writing ViewMemberActivity.this.
     */
    Activity getActivity() {
        return this;
    }

}

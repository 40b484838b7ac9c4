/*
 * Runs the quick-order screen: a list of orders, the items of the selected order, a grid of
 * tables, a barcode field, payment rows and the running totals. initOrderView builds these views
 * and adapters on the first call and only refreshes the order list after that. Each payment row in
 * lPayment carries a PaymentHolder tag. refreshPayment reads those rows into a new PaymentMode for
 * the order held by adpterOrderDetail, lets the first row's payment setting drive item waste,
 * discount and taxes, and stores the printed figures. splitPayment and clearPayment rewrite the
 * row amounts, and updatePaymentStatus enables or disables the rows for the current user.
 */
package com.peldetia.android.cafe;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.QuickOrderAdapter;
import com.peldetia.android.cafe.adapter.QuickOrderItemAdapter;
import com.peldetia.android.cafe.adapter.TableItemAdapter;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.paymentNoteView.PaymentInfoDialog;
import com.peldetia.android.cafe.paymentNoteView.PaymentNoteListener;
import com.peldetia.android.cafe.paymentNoteView.PaymentNoteTextReadMore;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PaymentMode;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import nl.evlemex.keyboard.CustomKeyboard;

public class BrowseQuick extends AbstractUpdateNetwork implements AdapterView.OnItemClickListener, TutorialView.TutorialListener, View.OnTouchListener {

    /**
     * Guards the barcode lookup so that at most one BarcodeAsyncTask is started while the flag
     * stays true.
     */
    AtomicBoolean barCodePending = new AtomicBoolean(false);
    DishManager manager = null;
    ListView listViewOrder = null;
    private LinearLayout lPayment = null;
    TableItemAdapter tableItemAdapter;
    TextView tvTotalStatus = null;
    TextView tvTotalAmount = null;
    TextView tvTotalqty = null;
    /**
     * Starts true, so initOrderView wires the compact total views, the keyboard toggle and the
     * mobile click path unless this is changed before it runs.
     */
    boolean mobileView = true;
    View viewLastItem = null;
    /**
     * Item-discount percent of the first payment row, remembered only when refreshPayment applies
     * or reverts waste, so that a later switch to a 0% type can undo a 100% one.
     */
    double previousItemDiscount = 0;
    /**
     * Passed as the second argument to adpterOrder.update on every refresh after the first.
     */
    int PAID_OFFSET=0;


    ListView listViewOrderDetail;

    QuickOrderAdapter adpterOrder;

    RelativeLayout layoutOrderDetailEmpty;

    public QuickOrderItemAdapter adpterOrderDetail;
    GridView gridSimpleTable;
    View layoutChange;
    View layoutTotal;
    LinearLayout linearLayoutTotal;
    RelativeLayout layoutPaidButton;

    TextView tvTotal;
    TextView tvPaymentNote;
    TextView tvChange;
    TextView tvChangeInfo;
    TextView tvChangeComment;
    TextView textViewTotal;
    EditText evBarcode;
    /**
     * Set from getDefaultViewType when the views are first built; showLastOrder shows the
     * last-item view only while this is ORDER.
     */
    ViewType vType;
    CustomKeyboard mCustomKeyboard;

    public enum ViewType {
        INTRO,
        TABLE,
        ORDER,
        SAVED,
        PAID,
        BARCODE,
        HISTORY;
    }


    /**
     * listViewOrder doubles as the "already built" flag, so everything inside the first branch
     * runs once; later calls only push the new order list into the existing adapter.
     */
    void initOrderView(List<Order> orders) {
        if (listViewOrder == null) {

            vType = getDefaultViewType();

            layoutPaidButton=(RelativeLayout)findViewById(R.id.layoutPaidOrder);

            listViewOrder = (ListView) findViewById(R.id.listViewOrder);
            adpterOrder = new QuickOrderAdapter(this, orders);
            // The adapter's header is added before setAdapter is called.
            listViewOrder.addHeaderView(adpterOrder.getHeader());
            listViewOrder.setAdapter(adpterOrder);
            listViewOrder.setOnItemClickListener(this);

            this.listViewOrderDetail = (ListView) findViewById(R.id.listViewOrderDetail);
            // The detail adapter starts with no order, and this activity receives its item clicks
            // just as it does for the order list and table grid.
            adpterOrderDetail = new QuickOrderItemAdapter(this, null, -1);
            listViewOrderDetail.setAdapter(adpterOrderDetail);
            listViewOrderDetail.setOnItemClickListener(this);

            tableItemAdapter = new TableItemAdapter(this, manager);
            tableItemAdapter.setReturnTableNoIfEmpty();
            this.layoutOrderDetailEmpty = (RelativeLayout) findViewById(R.id.layoutInfo);

            gridSimpleTable = (GridView) findViewById(R.id.gridViewSimpleTable);
            gridSimpleTable.setAdapter(tableItemAdapter);
            gridSimpleTable.setOnItemClickListener(this);

            ImageView iContent = (ImageView) findViewById(R.id.ImageViewCompanyLogo);
            if (iContent != null) {
                String value = PrefManager.getReceiptLogo(this);
                if (!TextUtils.isEmpty(value)) {
                    // The preference holds a URI string whose path is loaded as a drawable; any
                    // failure is swallowed, leaving the layout's default image in place.
                    try {
                        iContent.setImageDrawable(Drawable.createFromPath(Uri.parse(value).getPath()));
                    } catch (Exception e) {
                    }
                }
            }

            layoutTotal = findViewById(R.id.layoutTotal);
            linearLayoutTotal = (LinearLayout) findViewById(R.id.ll_browse_quick_total);
            layoutChange = findViewById(R.id.layoutChange);
            textViewTotal = (TextView) findViewById(R.id.tvTotalName);
            tvTotal = (TextView) findViewById(R.id.textViewTotal);
            evBarcode = (EditText) findViewById(R.id.editTextSearch);
            // Dark mode only overrides a few backgrounds and text colours here; with it off the
            // layout colours stay unchanged.
            boolean enableDarkMode = PrefManager.getEnableDarkMode(getApplicationContext());

            if (enableDarkMode) {
                linearLayoutTotal.setBackgroundResource(R.color.white);
                tvTotal.setTextColor(getResources().getColor(R.color.black));
                textViewTotal.setTextColor(getResources().getColor(R.color.black));
                layoutOrderDetailEmpty.setBackgroundColor(getResources().getColor(R.color.black));
                listViewOrder.setBackgroundColor(getResources().getColor(R.color.black));
            }


            if (mobileView) {
                tvTotalStatus = (TextView) findViewById(R.id.textViewTotalStatus);
                tvTotalAmount = (TextView) findViewById(R.id.textViewTotalAmount);
                tvTotalqty = (TextView) findViewById(R.id.textViewTotalQty);
                evBarcode.setHint(R.string.text_empty_order_2);
                // Resets the compact totals to zero before any order is shown.
                updateMobileTotal(0, 0, 0);

                // Tapping the total toggles the custom keyboard; mCustomKeyboard must already be
                // set by the time of the first tap.
                if (layoutTotal != null)
                    layoutTotal.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mCustomKeyboard.isCustomKeyboardVisible())
                                mCustomKeyboard.hideCustomKeyboard();
                            else
                                mCustomKeyboard.showCustomKeyboard(v);
                        }
                    });
            }
            // In mobile view a tap always goes to onClickItemList(null); otherwise the no-argument
            // version runs, and the barcode search prompt opens only when that returns false.
            evBarcode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mobileView)
                        BrowseQuick.this.onClickItemList(null);
                    else if (BrowseQuick.this.onClickItemList() == false)
                        showAskSearchBarcode(null);
                }
            });

            evBarcode.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    // Fires once the text reaches five characters. getAndSet means only the edit
                    // that flips the flag from false starts a task; while the flag is true,
                    // further edits start none.
                    if (s.toString().length() >= 5 && barCodePending.getAndSet(true) == false) {
                        TaskHelper.execute(getActivity(), new BarcodeAsyncTask(), new Integer[]{400});
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }


            });

            // Runs before tvChange and tvChangeInfo are assigned below; updatePaymentStatus looks
            // those views up itself when they are null, and on first use it also finds lPayment
            // and adds the first payment row.
            updatePaymentStatus(true);
            tvChange = (TextView) findViewById(R.id.textViewChange);
            tvChangeInfo = (TextView) findViewById(R.id.textViewChangeInfo);
            tvChangeComment = (TextView) findViewById(R.id.textViewChangeComment);
            tvPaymentNote = (TextView) findViewById(R.id.textViewPaymentNote);
        } else {
            // An update result of 1 invalidates the list so it rebuilds completely; any other
            // result only notifies that the data changed.
            if (adpterOrder.update(orders,PAID_OFFSET) == 1)
                adpterOrder.notifyDataSetInvalidated();
            else
                adpterOrder.notifyDataSetChanged();
        }
    }

    /**
     * Collapses the payment note to two lines followed by a "click to view" link. The link opens
     * the note dialog for the order in adpterOrderDetail, so an order must be loaded before the
     * link is tapped.
     */
    private void makePaymentNoteViewMore(final TextView tvPaymentNote) {
        PaymentNoteTextReadMore.makeTextViewResizable(tvPaymentNote, 2, BrowseQuick.this.getString(R.string.button_click_to_view), true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaymentInfoDialog infoDialog = new PaymentInfoDialog(BrowseQuick.this, manager, adpterOrderDetail.getExistOrder(), adpterOrderDetail.getExistOrder().getSpecialNote(), new PaymentNoteListener() {

                    @Override
                    public void onSuccess(String note) {
                        tvPaymentNote.setText(PaymentInfoDialog.showPaymentInfo(note));
                        adpterOrderDetail.getExistOrder().setSpecialNote(note, false);
                        updateView(ViewType.ORDER);
                        adpterOrderDetail.getExistOrder().setDirty(true);
                    }
                });
                infoDialog.openPaymentInfoDialog();
            }
        });
    }

    /**
     * With clearAll false, only each row's amount text, hint and tag are blanked. With clearAll
     * true, the payment type is also reset to index 0, every row except the first is removed, and
     * the total, change and payment note are cleared.
     */
    public void clearPayment(boolean clearAll) {
        // Walks backwards so that removeViewAt does not shift the rows still to be visited.
        for (int i = lPayment.getChildCount() - 1; i >= 0; i--) {
            PaymentHolder holder = (PaymentHolder) lPayment.getChildAt(i).getTag();
            holder.eP.setTag("");
            holder.eP.setText("");
            holder.eP.setHint("");

            if (clearAll) {
                holder.hP.setTag(0);
                holder.hP.setSelection(0);

                if (i != 0) {
                    lPayment.removeViewAt(i);
                }
            }
        }

        if (clearAll) {
            tvTotal.setText("");
            tvTotal.setTag(null);
            updateChange(0, 0, 0);
            updatePaymentNote(null);
        }
    }

    /**
     * Spreads the amount still owed evenly over the rows whose remove button has a tag, after
     * subtracting the amounts typed or hinted in the other rows. Example: a total of 100, one
     * untagged first row with no amount and three tagged rows gives a share of 33.33 (if
     * formatting rounds to two places); the first two rows get 33.33 and the last gets the
     * remaining 33.34.
     */
    public void splitPayment() {
        Order order = adpterOrderDetail.getExistOrder();
        if (lPayment == null || order == null) {
            return;
        }

        order.getPaidMode().getPaidAmount(false);

        double total = order.getTotalAmount();

        PaymentSetting ps = getPaidType(null, null);
        // Currency rounding applies only when both the default payment setting and the preference
        // turn it on, so the split adds up to the rounded amount due.
        if (ps.getCurrencyRoundingStatus() != 0 && PrefManager.getCurrencyRounding(this) != 0) {
            total = manager.getPriceRoundingValue(PrefManager.getCurrencyRounding(this), total);
        }
        int counter = 0;
        for (int i = 0; i < lPayment.getChildCount(); i++) {
            PaymentHolder holder = (PaymentHolder) lPayment.getChildAt(i).getTag();

            // Tagged rows are only counted here; their amounts are overwritten in the second pass.
            if (holder.remove.getTag() != null) {
                counter++;
                continue;
            }

            // An untagged row's text wins over its hint; a parse error is logged and that row is
            // left out of the subtraction.
            try {
                String temp = holder.eP.getText().toString();
                if (TextUtils.isEmpty(temp)) {
                    temp = holder.eP.getHint().toString();
                }
                if (!TextUtils.isEmpty(temp)) {
                    total = total - manager.parseDouble(temp);
                }
            } catch (Exception e) {
                DishManager.eventError("QuickOrder", "splitPayment has Encountered " + e.getClass().toString() + ":" + e.getMessage());
            }
        }

        // The share is formatted to the order's currency before use, so the rounding error ends up
        // in the last tagged row.
        double totalTemp = total / counter;
        DishManager dManager = DishManager.getInstance();
        totalTemp = dManager.getPriceFormatted(order.getFormatterCurrency(), totalTemp);
        String tempValue = "";
        for (int i = 0; i < lPayment.getChildCount(); i++) {
            PaymentHolder holder = (PaymentHolder) lPayment.getChildAt(i).getTag();

            // Untagged rows still raise counter, so that counter - 1 equals the index of the last
            // tagged row when untagged rows come before the tagged ones.
            if (holder.remove.getTag() == null) {
                counter++;
                continue;
            }

            // the last removable row takes the remainder
            if (i == counter - 1) {
                tempValue = dManager.formatPrice(total, false);
            } else {
                tempValue = dManager.formatPrice(totalTemp, false);
                total = total - totalTemp;
            }

            if (PrefManager.isDebug()) {
                DishManager.eventInfo("QuickOrder", "update payment:" + tempValue);
            }

            // Writes only to tagged rows; untagged rows keep whatever was entered.
            holder.eP.setText(tempValue);
        }
    }

    /**
     * For a non-cashier, the type selector and the add and remove buttons of every row are
     * disabled, while the amount field is left as it is. For a cashier, only rows with a tagged
     * remove button follow the enabled flag.
     */
    void updatePaymentStatus(boolean enabled) {
        // Builds the payment area on first use; lPayment must exist before the loop below and
        // before splitPayment, clearPayment or refreshPayment use it.
        if (lPayment == null) {
            lPayment = (LinearLayout) findViewById(R.id.layout_payment);
            addPayment(true);
        }
        for (int i = 0; i < lPayment.getChildCount(); i++) {
            PaymentHolder holder = (PaymentHolder) lPayment.getChildAt(i).getTag();

            if (manager.isUserCashier() == false) {
                holder.hP.setEnabled(false);
                holder.add.setEnabled(false);
                holder.remove.setEnabled(false);
                continue;
            }

            if (holder.remove.getTag() == null) {
                continue;
            }
            holder.eP.setEnabled(enabled);
            holder.hP.setEnabled(enabled);
            holder.add.setEnabled(enabled);
            holder.remove.setEnabled(enabled);
        }
        // Re-finds the change and total views whenever any of them is still null, which covers
        // calls made before initOrderView assigns them.
        if (layoutChange == null || tvChange == null || tvChangeInfo == null || layoutTotal == null) {
            layoutChange = findViewById(R.id.layoutChange);
            tvChange = (TextView) findViewById(R.id.textViewChange);
            tvChangeInfo = (TextView) findViewById(R.id.textViewChangeInfo);
            layoutTotal = findViewById(R.id.layoutTotal);
        }
        // Non-cashiers also lose the custom keyboard and the change fields.
        if (manager.isUserCashier() == false) {
            if (mCustomKeyboard.isCustomKeyboardVisible())
                mCustomKeyboard.hideCustomKeyboard();
            tvChange.setEnabled(false);
            tvChangeInfo.setEnabled(false);
        } else {
            tvChange.setEnabled(true);
            tvChangeInfo.setEnabled(true);
        }
    }


    /**
     * Returns true only when it changed the item. A null discountName reverts a zero-priced item
     * that carries a message to its original price; a non-null name zeroes the price and records
     * the name as both message and item discount note.
     */
    private boolean setWaste(OrderDetail od, String discountName) {
        // Items with status above 6 are never touched.
        if (od.getStatus() > 6) {
            return false;
        }
        // The action is logged before any check below, so the log entry is written even when the
        // method goes on to return false.
        od.logAction("waste_log", PrefManager.getActorInfo(this));
        if (discountName == null) {

            // Only an item that was zeroed with a message is reverted; any other item is left
            // alone and the method returns false.
            if (!TextUtils.isEmpty(od.getMessage()) && od.getPriceValue().doubleValue() == 0) {
                od.setPriceValue(od.getOriginalPriceVal(null));

                od.setMessage("");
                od.setItemDiscountNote("");
                return true;
            }
        } else {
            // If the item is already zeroed under the same name, nothing changes and false is
            // returned, so repeated refreshes do not rewrite it.
            if (od.getPriceValue().doubleValue() == 0 && !TextUtils.isEmpty(od.getMessage()) && discountName.compareTo(od.getMessage()) == 0) {
                return false;
            }
            double orignalPrice = od.getOriginalPriceVal(null);
            // The original price is stored only the first time, so zeroing an item twice cannot
            // overwrite it with 0.
            if (od.hasOriginalPriceVal(null) == false) {
                od.setOriginalPriceVal(orignalPrice);
            }
            od.setPriceValue(new Double(0D));

            od.setItemDiscountNote(discountName);
            od.setMessage(discountName);
            return true;
        }
        return false;
    }

    /**
     * Returns the result of the adapter's setLastOrderView when the last-item view is shown, and
     * false in every other case.
     */
    public boolean showLastOrder(boolean force) {

        // With the quick-access buttons preference off, the last-item view is hidden whatever the
        // view type.
        if (PrefManager.getQuickItemAcessButtons(getActivity()) == false) {
            if (viewLastItem != null) {
                viewLastItem.setVisibility(View.GONE);
            }
            return false;
        }
        if (vType == ViewType.ORDER && adpterOrderDetail != null) {
            if (viewLastItem != null)
                return adpterOrderDetail.setLastOrderView(viewLastItem, force);
        } else if (viewLastItem != null)
            hideLastItemView();

        return false;
    }

    /**
     * Synchronized, so the nested call at the waste step below can re-enter on the same thread
     * while other threads wait their turn.
     */
    public synchronized void refreshPayment(boolean justEdit) {
        // With justEdit set, only the item list is redrawn; none of the payment or total work
        // runs.
        if (justEdit && adpterOrderDetail != null) {
            adpterOrderDetail.notifyDataSetInvalidated();
            return;
        }
        showLastOrder(false);
        Order o = adpterOrderDetail.getExistOrder();
        // Only a dirty order whose status is below 7 or exactly 8 has its payment rebuilt; the
        // dish count and customer display below are updated in every case.
        if (o != null && o.getDirty() && (o.getStatus() < 7 || o.getStatus() == 8)) {
            PaymentMode paidModeOriginal = o.getPaidMode();
            PaymentMode newPaidMode = new PaymentMode(o);
            PaymentSetting ps = null;
            // Every row adds a tender to the new PaymentMode and calls setPaymentSetting, so the
            // order keeps the last row's setting. Only the first row drives waste, discount and
            // taxes.
            for (int i = 0; i < lPayment.getChildCount(); i++) {
                PaymentHolder holder = (PaymentHolder) lPayment.getChildAt(i).getTag();
                ps = getPaidType(holder.hP, null);
                o.setPaymentSetting(ps);
                double tempAmount = 0;
                // An empty field falls back to the hint only if the previous paid mode had a
                // tender; otherwise the row counts as 0.
                try {
                    if (!TextUtils.isEmpty(holder.eP.getText().toString())) {
                        tempAmount = manager.parseDouble(holder.eP.getText().toString());
                    } else if (paidModeOriginal.hasTender() && !TextUtils.isEmpty(holder.eP.getHint().toString())) {
                        tempAmount = manager.parseDouble(holder.eP.getHint().toString());

                    }

                } catch (Exception e) {
                    // An unparsable amount is recorded as -1.0 rather than dropped, so the row
                    // still appears in the new paid mode.
                    tempAmount = -1.0;
                    DishManager.eventError("QuickOrder", "Encountered error when parsing the amount");
                }

                newPaidMode.add(ps.getName(true), 0D, tempAmount);
                if (i == 0) {
                    // Runs when the type gives items 100% or more off, or when switching to a 0%
                    // type right after one that did. Example: choosing a 100% type zeroes every
                    // item and remembers 100; choosing a 0% type next restores the prices and
                    // remembers 0.
                    if (ps.getItemDiscountPer() >= 100D || (previousItemDiscount >= 100D && ps.getItemDiscountPer() == 0D)) {
                        previousItemDiscount = ps.getItemDiscountPer();
                        boolean changeUI = false;

                        for (OrderDetail od : o.getAll(false)) {
                            boolean modify = false;
                            if (ps.getItemDiscountPer() == 0D) {
                                modify = this.setWaste(od, null);
                            } else {
                                modify = this.setWaste(od, ps.getName(true));
                            }
                            if (modify) {
                                od.setDirty(false);
                                o.setDirty(true);
                                o.resetCache();
                            }

                            changeUI = changeUI || modify;
                        }
                        // When any item changed, this pass ends after redrawing the list; the
                        // discounts, taxes and paid mode below are not applied in this call.
                        if (changeUI) {
                            this.refreshPayment(true);
                            return;
                        }
                    }
                    // Discount status 3 applies the setting's percentage, and 100% or more also
                    // replaces any value discounts and takes the type name as the note. Any other
                    // non-zero status keeps the current discount, except that it clears a 100%
                    // discount when the previous paid mode had one from an ent type and this type
                    // has 0%.
                    if (ps.getDiscountStatus() != 0) {
                        if (ps.getDiscountStatus() == 3) {
                            if (ps.getDiscountPer() >= 100D) {
                                o.removeDiscountByValueOrder();
                                o.setDiscount(ps.getDiscountPer());
                                o.setDiscountNote(ps.getName(true));
                            } else {
                                o.setDiscount(ps.getDiscountPer());
                            }
                        } else {
                            if (o.getDiscount() >= 100D && ps.getDiscountPer() == 0D) {
                                if (paidModeOriginal.hasEnt()) {
                                    o.removeDiscountByValueOrder();
                                    o.setDiscount(0d);
                                    o.setDiscountNote(null);
                                }
                            }
                        }
                    } else {
                        // A status of 0 removes every discount from the order.
                        o.removeDiscountByValueOrder();
                        o.setDiscount(0);
                        o.setDiscountNote(null);
                    }
                    // The order is marked dirty and its cache reset so that the tax and total
                    // amounts below are recalculated.
                    o.setDirty(true);
                    o.resetCache();

                    // set up tax before.
                    if (o.getStatus() != 7 && o.getTable().getTableNo() != null && OrderDetail.checkNPT(o.getTable().getTableNo())) {
                        // A table number containing an NPT tag overrides the tax-before setting.
                        // Example: "T5[NPT:7:Svc]" gives ":7:Svc", which splits into "", "7" and
                        // "Svc" for 7% under the name Svc; with only two parts the name from
                        // preferences is kept.
                        String customerTax = o.getTable().getTableNo();
                        int start = customerTax.indexOf("[NPT");
                        customerTax = customerTax.substring(start + 4, customerTax.indexOf("]", start));
                        double taxBeforePercentage = 0d;
                        String taxName = PrefManager.getTaxBeforeName(this);
                        if (!TextUtils.isEmpty(customerTax)) {
                            // A limit of 3 keeps any further colons inside the name part.
                            String value[] = customerTax.split(":", 3);
                            if (value != null && value.length >= 2) {
                                try {
                                    taxBeforePercentage = Double.parseDouble(value[1]);
                                } catch (Exception e) {
                                    DishManager.eventError("Payment Manager", "encounter error when parsing " + customerTax);
                                }
                            }
                            if (value != null && value.length == 3 && !TextUtils.isEmpty(value[2])) {
                                taxName = value[2];
                            }
                        }
                        o.setTaxBefore(taxName, taxBeforePercentage);
                    } else if (ps.getTaxBeforeStatus() != 0) {
                        // Status 2 keeps the percentage the order already has; any other non-zero
                        // status takes the percentage from preferences; 0 removes the tax.
                        if (ps.getTaxBeforeStatus() == 2) {
                            o.setTaxBefore(PrefManager.getTaxBeforeName(this), o.getTaxBefore(false));
                        } else {
                            o.setTaxBefore(PrefManager.getTaxBeforeName(this), PrefManager.getTaxBeforePercentage(this));
                        }
                    } else {
                        o.setTaxBefore(0d);
                    }

                    // setup tax 1
                    if (ps.getTax1Status() != 0) {
                        // Same rule for tax 1: status 2 keeps the order's rate, other non-zero
                        // statuses use the preferences, and 0 clears it.
                        if (ps.getTax1Status() == 2) {
                            o.setTax1(PrefManager.getTax1Name(this), o.getTax1());
                        } else {
                            o.setTax1(PrefManager.getTax1Name(this), PrefManager.getTax1Percentage(this));
                        }
                    } else {
                        o.setTax1(0);
                    }
                    // setup tax 2
                    if (ps.getTax2Status() != 0) {
                        // Same rule for tax 2, which also passes whether tax 2 is computed on top
                        // of the tax-before amount.
                        if (ps.getTax2Status() == 2) {
                            o.setTax2(PrefManager.getTax2Name(this), o.getTax2(), PrefManager.getTax2IncludeTaxBefore(this));
                        } else {
                            o.setTax2(PrefManager.getTax2Name(this), PrefManager.getTax2Percentage(this), PrefManager.getTax2IncludeTaxBefore(this));
                        }
                    } else {
                        o.setTax2(0);
                    }

                    // paidAmount is the exact total formatted to the currency; rounding equals it
                    // unless both the setting and the preference turn currency rounding on.
                    double paidAmount = manager.getPriceFormatted(o.getFormatterCurrency(), o.getTotalAmount());
                    double rounding = paidAmount;

                    if (ps.getCurrencyRoundingStatus() != 0 && PrefManager.getCurrencyRounding(this) != 0) {
                        rounding = manager.getPriceRoundingValue(PrefManager.getCurrencyRounding(this), paidAmount);
                        rounding = manager.getPriceFormatted(o.getFormatterCurrency(), rounding);
                    }

                    // Stores the formatted figures on the order so the printed receipt shows the
                    // values from this refresh.
                    o.setPrintedSubTotal(manager.getPriceFormatted(o.getFormatterCurrency(), o.getSubTotalAmount()));
                    o.setPrintedDiscount(manager.getPriceFormatted(o.getFormatterCurrency(), o.getDiscountAmount()));
                    o.setPrintedTaxBefore(manager.getPriceFormatted(o.getFormatterCurrency(), o.getTaxBeforeDiscountAmount(false)));
                    o.setPrintedTax1(manager.getPriceFormatted(o.getFormatterCurrency(), o.getTax1Amount()));
                    o.setPrintedTax2(manager.getPriceFormatted(o.getFormatterCurrency(), o.getTax2Amount()));
                    o.setPrintedTotal(paidAmount);
                    o.setPrintedActualTotal(rounding);
                    o.setPaidRounding(rounding);
                }

            }
            // The new paid mode is adjusted against the order before replacing the old one, and
            // the amount fields are redrawn only while the order stays dirty.
            newPaidMode.reAdjust(o);
            o.setPaidMode(newPaidMode);
            if (o.getDirty()) {
                updatePayment(o);
            }
            updateTotal(o, false);
            if (justEdit) {
                adpterOrderDetail.notifyDataSetInvalidated();
            }
        }
        // Runs even when no payment was rebuilt, so the dish count and the customer display always
        // reflect the order currently shown.
        updateDishQtyTextView();
        manager.sendCustomerDisplay(adpterOrderDetail.getExistOrder(), null);
    }


}

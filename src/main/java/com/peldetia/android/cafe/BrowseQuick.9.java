/*
 * Runs a quick-order cashier screen that builds an order from dish picks and scanned barcode tags,
 * then shows totals, rounding, payment rows and change. A scan or a pick reaches addDishItem,
 * sometimes through the selectDishItem chooser, and the line goes into adpterOrderDetail.
 * updateTotal then reads the adapter's order back and redraws the total text, the payment row
 * views in lPayment and the change panel. The payment rows are shared state: getPaidType,
 * isOpenDrawerPaidType and updateTotal all read them and may add rows, and each row is expected to
 * carry its PaymentHolder as its view tag.
 */
package com.peldetia.android.cafe;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.QuickOrderItemAdapter;
import com.peldetia.android.cafe.data.PaymentTypeHolder;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.manager.UIManager;
import com.peldetia.android.cafe.paymentNoteView.PaymentInfoDialog;
import com.peldetia.android.cafe.printer.VirtualPrinter;
import com.welnetia.sdk.CRM.Cedele.AscentisMember;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;
import java.util.List;

public class BrowseQuick extends AbstractUpdateNetwork implements AdapterView.OnItemClickListener,
        TutorialView.TutorialListener, View.OnTouchListener {
    /**
     * Holds the order being built; updateTotal prefers this adapter's order over the one passed
     * in.
     */
    public QuickOrderItemAdapter adpterOrderDetail;
    TextView tvTotal, tvPaymentNote, tvChange, tvChangeInfo, tvChangeComment;

    DishManager manager = null;


    EditText evBarcode;
    View layoutChange;

    private LinearLayout lPayment = null;

    TextView tvTotalStatus = null, tvTotalAmount = null, tvTotalqty = null;

    /**
     * Only when true does updateMobileTotal write the status, amount and quantity labels.
     */
    boolean mobileView = true;
    /**
     * Read by isLockPaymentType; updateTotal uses it to lock only the first payment row.
     */
    String[] listLockPayment = null; // payment types that may not be edited
    /**
     * Inflates one payment row with no parent, attaches it to the end of lPayment, and lets its
     * PaymentHolder set up the row; disableDelete is passed on to initial. The new row view is
     * returned so callers can read its tag at once.
     */
    private View addPayment(boolean disableDelete) {
        View paymentItem = LayoutInflater.from(this).inflate(R.layout.browse_quick_payment_item, null);
        lPayment.addView(paymentItem);
        final PaymentHolder paymentHolder = new PaymentHolder(paymentItem);
        paymentHolder.initial(disableDelete);
        return paymentItem;
    }


    /**
     * Shows one list entry per candidate dish; the chosen entry is added directly when barcode is
     * true, otherwise it goes through takeOrder.
     */
    private void selectDishItem(final List<PriceDish> lDish, final boolean barcode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.title_select_one_of_following));


        String[] eItem = new String[lDish.size()];
        for (int i = 0; i < lDish.size(); i++) {

            // Each label is "[category] name" on one line and the price on the next. The category
            // prefix is dropped when there is no master category or its name is empty.
            String catMaster = "";
            if (lDish.get(i).getCategoryMaster() != null) {
                catMaster = lDish.get(i).getCategoryMaster().getName(false);
                if (!TextUtils.isEmpty(catMaster)) {
                    catMaster = "[" + catMaster.trim() + "] ";
                }
            }
            String price = manager.formatPriceSpecial(lDish.get(i).getIndicatedPrice().getValue(), true);
            // When the price has a printable name the text becomes, for example, "Large (4.50)";
            // any failure in that lookup is swallowed and the bare price is kept.
            try {
                String pricesName = manager.pricesName.getPrintableName(lDish.get(i).getIndicatedPrice().getNameId());
                if (!TextUtils.isEmpty(pricesName)) {
                    price = pricesName + " (" + price + ")";
                }
            } catch (Exception e) {

            }

            eItem[i] = catMaster + UIManager.getCashierDishName(lDish.get(i).getDish().getName()) + "\n" + price;
        }
        builder.setItems(eItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                if (barcode)
                    addDishItem(lDish.get(index), barcode);
                else
                    takeOrder(lDish.get(index));
            }

        });
        // Cancel only closes the dialog and adds nothing.
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {


            }
        });
        AlertDialog errorDialog = builder.create();
        if (errorDialog != null)
            errorDialog.show();
    }


    /**
     * Returns exp * v / div as text with up to three decimals, or "0" when div is zero. Example: v
     * "5", exp 1000, div 10 gives 500. A v that is not a number makes Double.valueOf throw.
     */
    String multipleVal(String v, double exp, double div) {
        if (div == 0)
            return "0";
        Double dVal = Double.valueOf(v);
        dVal = Double.valueOf(exp * dVal / div);
        return DishManager.formatQty(dVal.doubleValue(), 3);
    }

    /**
     * Adds one order line for a dish. A String tag is parsed as barcode data: a 13-character tag
     * is read according to the barcode type preference, and any other tag is cut at fixed
     * positions. With no tag, a plain line is added. Afterwards it refreshes the list, clears the
     * barcode field and plays the notification sound.
     */
    private void addDishItem(final PriceDish dish, boolean barcode) {
        // Stays 1 except when a tag sets it: 0 when a "2#" barcode yields no sku, and the raw
        // value for an unknown code.
        int qty = 1;

        if (dish.getTag() != null && dish.getTag() instanceof String) {
            String sTag = (String) dish.getTag();

            double dPrice = 0;

            // dBase becomes the dish's first listed price on the weighed path and is later stored
            // as the line's original price; dTagValue is the per-unit figure saved as an
            // additional unit.
            Double dBase = null, dTagValue = null;

            String unit = "";

            String sQty = "";
            String sPrice = null;
            // Every substring below uses fixed offsets, so a 13-character tag is assumed.
            if (sTag.length() == 13) { // barcode

                String barcodeType = PrefManager.getBarcodeType(getContext());
                if (barcodeType.startsWith("2#")) {
                    // Only the sku, price and weight fields of BarCodeType are read here; any of
                    // them may be null.
                    BarCodeType mBarcode = new BarCodeType(barcodeType, sTag);

                    if (mBarcode.sku != null) {
                        Dish dishInfo = dish.getDish();
                        double dWeightConversion = dishInfo.getWeightConversion();

                        // The first entry of the dish's price list is taken as the base price per
                        // dWeightConversion units of weight.
                        Price basePrice = (Price) dishInfo.getListPrices().get(0);
                        double dBaseValue = basePrice.getValue();
                        dBase = dBaseValue;

                        String dBaseName = manager.pricesName.getPrintableName(basePrice.getNameId());

                        // When only one of price and weight is on the barcode, the other is
                        // derived from the base price. Example: base 10, conversion 1000 and a
                        // price of "5" give a weight of 1000 * 5 / 10 = 500.
                        if (mBarcode.price != null) {
                            sPrice = mBarcode.price;
                            if (mBarcode.weight == null) {
                                // PRICE only: We will need to calculate WEIGHT
                                sQty = multipleVal(sPrice, dWeightConversion, dBaseValue);
                            }
                        }
                        // Example for weight only: weight "250", base 10 and conversion 1000 give
                        // a price of 10 * 250 / 1000 = 2.5.
                        if (mBarcode.weight != null) {
                            sQty = mBarcode.weight;
                            if (sPrice == null) {
                                // WEIGHT only: We will need to calculate PRICE
                                sPrice = multipleVal(sQty, dBaseValue, dWeightConversion);
                            }
                            // else : WEIGHT and PRICE is here
                        }

                        // A missing value becomes "0" so that the parseDouble calls below always
                        // get text.
                        if (TextUtils.isEmpty(sQty))
                            sQty = "0";
                        if (TextUtils.isEmpty(sPrice))
                            sPrice = "0";

                        // Now let's calculate
                        Double dRealWeight = Double.parseDouble(sQty);
                        // This is the price per single weight unit; multiplying it by
                        // dWeightConversion below brings it back to the base price. Example: 5 /
                        // 500 * 1000 = 10.
                        Double dRealPricePerKG = Double.parseDouble(sPrice) / dRealWeight;

                        // A conversion above 1 shows the weight divided by 1000 in kg, otherwise
                        // the raw value in g. Example: 500 becomes "0.5" plus the kg text.
                        unit = (dWeightConversion > 1) ? DishManager.formatQty(dRealWeight.doubleValue() / 1000, 3)
                                + getString(R.string.unit_weight_kg) : DishManager.formatQty(dRealWeight.doubleValue(), 3)
                                + getString(R.string.unit_weight_g);
                        unit += " [" + manager.formatPrice(dRealPricePerKG * dWeightConversion, true) + " @ " + dBaseName + "]";

                        unit = OrderDetail.updateCommentWeight(null, unit);
                    } else {
                        qty = 0;
                    }
                } else if (barcodeType.compareTo("1") == 0) {
                    // Type "1": characters 5-6 are read as a count and 7-11 as a price in
                    // hundredths. Example: "02" and "00500" give 500 / 100 / 2 = 2.5 as the
                    // per-unit value.
                    String sQtyMan = sTag.substring(5, 7);
                    sPrice = sTag.substring(7, 12);
                    try {
                        double dQtyMan = Integer.parseInt(sQtyMan);
                        double dPriceMan = Integer.parseInt(sPrice);
                        dPriceMan = dPriceMan / 100;
                        dPriceMan = dPriceMan / dQtyMan;
                        dTagValue = dPriceMan;

                        unit = String.format("%s x %s", DishManager.formatQty(dPriceMan, 4), manager.formatPrice(dQtyMan, true));
                    } catch (Exception e) {
                        // A bad number is only logged, so the line is still added with whatever
                        // unit text and sPrice were set before the failure.
                        DishManager.eventError("QuickOrder", "addDishItem has encountered " + e.getClass().getSimpleName() + ": "
                                + e.getMessage());
                    }

                } else {

                    // Other types: characters 4-7 hold the value and 8-11 the price, and the first
                    // character picks how the value is scaled. Codes 2 to 4 divide it by 1000, 100
                    // and 10.
                    String sQtyMan = sTag.substring(4, 8);

                    sPrice = sTag.substring(8, 12);

                    // Codes 1 and 2 keep this 0.0; codes 3 to 5 replace it with the scaled value.
                    dTagValue = 0.0;

                    int iQty = Integer.parseInt(sQtyMan);

                    String sQtyCodeMan = sTag.substring(0, 1);
                    if (sQtyCodeMan.compareTo("1") == 0) {

                        unit = String.format("%d %s", iQty, manager.pricesName.getPrintableName(dish.getIndicatedPrice().getNameId()));
                    } else if (sQtyCodeMan.compareTo("2") == 0) {

                        float fdPrice = iQty / 1000.0f;

                        unit = String.format("%.3f %s", fdPrice, manager.pricesName.getPrintableName(dish.getIndicatedPrice().getNameId()));
                    } else if (sQtyCodeMan.compareTo("3") == 0) {

                        float fdPrice = iQty / 100.0f;
                        unit = String.format("%.2f %s", fdPrice, manager.pricesName.getPrintableName(dish.getIndicatedPrice().getNameId()));
                        dTagValue = new Double(fdPrice);
                    } else if (sQtyCodeMan.compareTo("4") == 0) {

                        float fdPrice = iQty / 10.0f;
                        unit = String.format("%.1f %s", fdPrice, manager.pricesName.getPrintableName(dish.getIndicatedPrice().getNameId()));
                        dTagValue = new Double(fdPrice);
                    } else if (sQtyCodeMan.compareTo("5") == 0) {

                        float fdPrice = iQty;
                        unit = String.format("%.0f %s", fdPrice, manager.pricesName.getPrintableName(dish.getIndicatedPrice().getNameId()));
                        dTagValue = new Double(fdPrice);
                    } else {
                        // unknown code: the value is the quantity
                        qty = iQty;
                        unit = null;
                    }

                }

                // sPrice holds the price text taken from the tag for every barcode type.
                dPrice = manager.parseDouble(sPrice);

                // Lines from weighed barcodes are recognized by the bracketed " [" marker that the
                // weighed path puts after its unit. For them the barcode price is stored unchanged
                // and the weight text becomes the line comment.
                if (unit != null && (unit.contains("g [") || unit.contains("kg ["))) {
                    // weight barcode: the price already covers the weight
                    OrderDetail exist = adpterOrderDetail.update(dish, qty, dPrice);
                    if (exist != null) {
                        exist.setComment(unit);
                        if (dBase != null)
                            exist.setOriginalPriceVal(dBase);
                    }

                } else {
                    // enter to there if WEIGHT not exist
                    OrderDetail exist = adpterOrderDetail.update(dish, qty, dPrice / 100 / qty);
                    if (exist != null)
                        if (dBase != null)
                            exist.setOriginalPriceVal(dBase);
                    // The old price name is saved with dTagValue as an additional unit before the
                    // scaled unit text replaces it as the line's price name.
                    if (exist != null && !TextUtils.isEmpty(unit)) {
                        if (dTagValue != null)
                            exist.setAdditionalUnit(exist.getPriceName(), new Double(dTagValue));

                        if (unit != null) {

                            exist.setPriceName(unit);
                        }
                    }
                }

            } else {
                // A tag that is not 13 characters must hold at least 18. Characters 5-10 are
                // parsed and passed to update as its second argument, and characters 11-17 are
                // divided by 10000 for the price.
                String itemCode = sTag.substring(5, 11);

                sPrice = sTag.substring(11, 18);

                int iCode = Integer.parseInt(itemCode);
                dPrice = manager.parseDouble(sPrice);

                adpterOrderDetail.update(dish, iCode, dPrice / 10000);
            }

        } else {
            // Untagged dishes go to update with a null second argument and 1 as the last one.
            adpterOrderDetail.update(dish, null, 1);
        }

        adpterOrderDetail.notifyDataSetChanged();
        updateView(ViewType.ORDER);
        // Clearing the field and its error readies it for the next scan; focus comes back only for
        // barcode entry.
        evBarcode.getEditableText().clear();
        evBarcode.setError(null);

        if (barcode)
            evBarcode.requestFocus();

        // The default notification sound confirms the add. Any failure in getting or playing it is
        // ignored, so it never stops the add.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
        }
    }

    /**
     * Selects which part of the screen updateView refreshes; addDishItem asks for ORDER after each
     * add.
     */
    public enum ViewType {
        INTRO, TABLE, ORDER, SAVED, PAID, BARCODE, HISTORY
    }

    /**
     * Returns true if any payment row's setting has a nonzero drawer value. The first row falls
     * back to the default payment setting when its type is blank or unknown. With no rows it
     * returns false, and any exception is logged and also gives false.
     */
    public boolean isOpenDrawerPaidType() {
        try {
            for (int i = 0; i < lPayment.getChildCount(); i++) {
                View vPaymentDetails = lPayment.getChildAt(i);
                if (i == 0 && vPaymentDetails == null) {
                    vPaymentDetails = addPayment(true);
                }
                if (vPaymentDetails == null)
                    continue;
                PaymentTypeHolder mType = ((PaymentHolder) vPaymentDetails.getTag()).hP;
                String payType = mType.getPaymentName();
                PaymentSetting payTypeObject = !TextUtils.isEmpty(payType) ? PaymentSetting.get(payType) : null;
                if (i == 0 && payTypeObject == null)
                    payTypeObject = PaymentSetting.getDefault();
                if (payTypeObject != null && payTypeObject.getDrawer() != 0)
                    return true;
            }
        } catch (Exception e) {
            DishManager.eventError("QuickOrder", "isOpenDrawerPaidType has encountered " + e.getClass().getSimpleName() + ": "
                    + e.getMessage());
        }
        return false;

    }

    /**
     * Resolves the payment setting for a row, using the first row when paidType is null and
     * creating that row with delete disabled if none exists. type defaults to the row's payment
     * name, and a blank or unknown type gives the default setting. The row's secondary name is
     * copied onto the returned setting.
     */
    public PaymentSetting getPaidType(PaymentTypeHolder paidType, String type) {
        if (paidType == null) {// get default paid type
            View vPaymentDetails = lPayment.getChildAt(0);
            if (vPaymentDetails == null) {
                vPaymentDetails = addPayment(true);
            }

            paidType = ((PaymentHolder) vPaymentDetails.getTag()).hP;

        }

        if (type == null)
            type = paidType.getPaymentName();
        PaymentSetting baseType = !TextUtils.isEmpty(type) ? PaymentSetting.get(type) : null;
        if (baseType == null)
            baseType = PaymentSetting.getDefault();

        baseType.setNameSecondary(paidType.getPaymentNameSec());
        return baseType;
    }

    /**
     * Matches the exact text of each locked payment name; a null list means nothing is locked.
     */
    boolean isLockPaymentType(String type) {
        if (listLockPayment != null)
            for (String st : listLockPayment)
                if (st.compareTo(type) == 0)
                    return true;
        return false;
    }
    /**
     * Status 7, 8 and 9 choose the paid, cancel and refund messages; any other value shows the
     * new-order message.
     */
    private void updateMobileTotal(int OrderStatus, int totalQty, double actual) {
        if (mobileView) {
            int mRes = R.string.msg_new_order;

            if (OrderStatus == 7)
                mRes = R.string.msg_paid;
            else if (OrderStatus == 8)
                mRes = R.string.msg_cancel;
            else if (OrderStatus == 9)
                mRes = R.string.msg_refund;
            tvTotalStatus.setText(mRes);
            tvTotalAmount.setText(manager.formatPrice(actual, true));
            tvTotalqty.setText(getString(R.string.msg_total_qty, totalQty));
        }

    }

    /**
     * Get Order; Update Total text, Rounding; Update Added payment; Update value left
     */
    private synchronized void updateTotal(Order order, boolean padding) {

        String total = "";
        // With the adapter present the order argument is ignored.
        Order currentOrder = adpterOrderDetail != null ? adpterOrderDetail.getExistOrder() : order;

        // An empty order resets the customer display, the total, the payment rows, the change
        // panel and the note, then stops.
        if (currentOrder == null || currentOrder.getAll(false).size() == 0) {
            VirtualPrinter.display(this, "QUICKCAFE\nTHANK YOU!");
            tvTotal.setText(manager.formatPrice(0d, false));
            updateMobileTotal(0, 0, 0);
            clearPayment(true);
            updateChange(0, 0, 0);
            updatePaymentNote(null);
            return;
        }

        // RESET TOTAL
        double tenderPaid = currentOrder.getPaidMode().getTenderAmount();
        // actualAmount is the order total in the order's currency format. paidAmount is what must
        // be paid and roundingAmount the rounded total; both start equal to it.
        double actualAmount = manager.getPriceFormatted(currentOrder.getFormatterCurrency(), currentOrder.getTotalAmount());
        double paidAmount = actualAmount;
        double roundingAmount = actualAmount;
        String paymentType = null;
        if (currentOrder.getPaidMode() != null && currentOrder.getPaidMode().getList() != null
                && currentOrder.getPaidMode().getList().size() > 0)
            paymentType = currentOrder.getPaidMode().getList().get(0).getType().get();
        // Rounding applies only when the first payment type's setting allows it and the rounding
        // preference is nonzero.
        if (getPaidType(null, paymentType).getCurrencyRoundingStatus() != 0) {
            if (PrefManager.getCurrencyRounding(this) != 0) {
                roundingAmount = manager.getPriceRoundingValue(PrefManager.getCurrencyRounding(this), actualAmount);
                roundingAmount = manager.getPriceFormatted(currentOrder.getFormatterCurrency(), roundingAmount);
            }
        }
        currentOrder.setPrintedTotal(actualAmount);

        boolean updateTag = false;
        // When rounding changes the amount, the label shows both figures and the rounded value
        // becomes the amount to pay. The customer display shows the unrounded total either way.
        if (roundingAmount == actualAmount) {
            total = manager.formatPrice(actualAmount, false);
            VirtualPrinter.display(this, "TOTAL\n" + manager.formatPrice(actualAmount, true));

        } else {
            VirtualPrinter.display(this, "TOTAL\n" + manager.formatPrice(actualAmount, true));

            total = manager.formatPrice(actualAmount, false) + "\nRounding(" + manager.formatPrice(roundingAmount, false)
                    + ")";
            paidAmount = roundingAmount;
        }
        tvTotal.setText(total);
        // Total quantity
        updateMobileTotal(currentOrder.getStatus(), currentOrder.getTotalDishCount(), roundingAmount);

        // The total label's tag keeps the last text shown. A different text marks the order dirty
        // and, when padding, clears the payment rows. The very first call has no tag and so marks
        // nothing.
        if (tvTotal.getTag() != null && ((String) tvTotal.getTag()).compareTo(total) != 0) {
            currentOrder.setDirty(true);
            updateTag = true;
        }
        tvTotal.setTag(total);

        {

            // When no rounding applies, both the actual total and the rounding field equal
            // actualAmount.
            currentOrder.setPrintedActualTotal(paidAmount);
            currentOrder.setPaidRounding(roundingAmount);
            if (padding) {

                if (updateTag) {
                    clearPayment(false);
                }

                String redeemPayment = null;
                double redeemBalance = 0;
                String cashPayment = null;

                // For this member type the redeem name, rebate balance and cash payment name
                // decide which rows below are locked.
                if (currentOrder.getMember() != null && currentOrder.getMember() instanceof AscentisMember) {
                    AscentisMember mAscentisMember = (AscentisMember) currentOrder.getMember();
                    if (mAscentisMember.hasRebatePoints()) {
                        redeemPayment = mAscentisMember.getRedeemPaymentName(this);
                        redeemBalance = mAscentisMember.parseDouble(mAscentisMember.getRebatePoints());
                    }
                    cashPayment = mAscentisMember.getCashPaymentName(this);
                }

                if (currentOrder != null) {
                    List<PaymentDetail> lPayType = currentOrder.getPaidMode().getList();

                    View vPaymentDetails = null;
                    boolean lockPaymentType = false;
                    // Existing rows are reused in order and new ones are added for extra payments,
                    // so row i always shows payment detail i.
                    for (int i = 0; i < lPayType.size(); i++) {
                        PaymentDetail mPayType = lPayType.get(i);
                        if (lPayment.getChildCount() > i)
                            vPaymentDetails = lPayment.getChildAt(i);
                        else
                            vPaymentDetails = addPayment(false);
                        PaymentHolder holder = (PaymentHolder) vPaymentDetails.getTag();
                        String payType = mPayType.getType().toString();
                        double dPayType = mPayType.getAmount();
                        if (i == 0) {
                            // Taken from the first row before this pass changes anything; every
                            // row that is not locked copies this enabled state.
                            lockPaymentType = holder.eP.isEnabled();
                        }

                        // A row is locked, with its delete tag cleared, in three cases: it is the
                        // first row and its type is in listLockPayment; it is the member's cash
                        // payment with a nonzero amount; or it is the redeem payment whose amount
                        // equals the rebate balance exactly.
                        if (i == 0 && isLockPaymentType(payType)) {
                            holder.eP.setEnabled(false);
                            holder.hP.setEnabled(false);
                            holder.remove.setEnabled(false);
                            holder.remove.setTag(null);
                        } else if (!TextUtils.isEmpty(cashPayment) && !TextUtils.isEmpty(payType) && dPayType != 0
                                && cashPayment.compareTo(payType) == 0) {
                            holder.eP.setEnabled(false);
                            holder.hP.setEnabled(false);
                            holder.remove.setEnabled(false);
                            holder.remove.setTag(null);
                        } else if (!TextUtils.isEmpty(redeemPayment) && redeemBalance != 0 && !TextUtils.isEmpty(payType)
                                && dPayType != 0 && redeemPayment.compareTo(payType) == 0 && dPayType == redeemBalance) {
                            holder.eP.setEnabled(false);
                            holder.hP.setEnabled(false);
                            holder.remove.setEnabled(false);
                            holder.remove.setTag(null);
                        } else {
                            holder.eP.setEnabled(lockPaymentType);
                            holder.hP.setEnabled(lockPaymentType);
                            holder.remove.setEnabled(lockPaymentType);
                        }

                        holder.hP.setPaidType(mPayType.getType().toString());
                        // The formatted tender amount is kept as the input's tag and hint while
                        // the text is emptied, so any typed entry starts blank.
                        String amount = manager.formatPrice(mPayType.getAmountTender(true), false);
                        holder.eP.setTag(amount);
                        holder.eP.setHint(amount);
                        holder.eP.setText("");
                    }

                    // Rows beyond the payment list are removed from the end backwards so that
                    // lower indexes stay valid; their tags are cleared first.
                    if (lPayment.getChildCount() > lPayType.size()) {
                        View vTemp = null;
                        for (int i = lPayment.getChildCount() - 1; i >= lPayType.size(); i--) {
                            vTemp = lPayment.getChildAt(i);
                            PaymentHolder holder = (PaymentHolder) vTemp.getTag();
                            holder.eP.setTag(null);// totalPrice
                            holder.hP.setTag(null);// paid type
                            lPayment.removeViewAt(i);
                        }
                    }
                    if (currentOrder.getDirty()) {
                        updatePayment(currentOrder);
                    }
                    if (currentOrder.canReopen()) {
                        updatePaymentStatus(false);
                    } else {
                        updatePaymentStatus(true);
                    }

                }
            }
        }

        // paid is compared with the amount due. Example: due 10 and paid 12 give status 1 and
        // change 2; paid 8 gives status -1 and change -2. When they are equal, the change keeps
        // the tendered amount minus the amount due and the status stays 0.
        double paid = currentOrder.getPaidMode().getPaidAmount(true);
        int status = 0;
        double change = 0;
        change = manager.getPriceFormatted(currentOrder.getFormatterCurrency(), tenderPaid - paidAmount);
        if (paid > paidAmount) {
            status = 1;
            change = paid - paidAmount;
        } else if (paid < paidAmount) {
            change = paid - paidAmount;
            status = -1;
        }

        updateChange(change, status, paid);

        updatePaymentNote(currentOrder.getSpecialNote());
    }
    /**
     * An empty note hides the view; otherwise the note is shown through PaymentInfoDialog's
     * formatting and given a view-more control.
     */
    private void updatePaymentNote(String specialNote) {
        if (TextUtils.isEmpty(specialNote)) {
            tvPaymentNote.setVisibility(View.GONE);
        } else {
            tvPaymentNote.setVisibility(View.VISIBLE);
            tvPaymentNote.setText(PaymentInfoDialog.showPaymentInfo(specialNote));
            makePaymentNoteViewMore(tvPaymentNote);
        }
    }

    /**
     * Status 1 and -1 pick the over and short titles and show the comment with the paid amount;
     * any other status shows the plain title and hides the comment. The panel turns blue for
     * change of zero or more and red when it is negative.
     */
    private void updateChange(double change, int status, double tenderPaid) {
        tvChange.setText(manager.formatPrice(change, false));
        if (status == 1) {
            tvChangeInfo.setText(R.string.title_change_over);
            tvChangeComment.setVisibility(View.VISIBLE);
            tvChangeComment.setText(getString(R.string.msg_change_comment, manager.formatPrice(tenderPaid, true)));
        } else if (status == -1) {
            tvChangeInfo.setText(R.string.title_change_short);

            tvChangeComment.setVisibility(View.VISIBLE);
            tvChangeComment.setText(getString(R.string.msg_change_comment, manager.formatPrice(tenderPaid, true)));
        } else {
            tvChangeInfo.setText(R.string.title_change_amount);
            tvChangeComment.setVisibility(View.GONE);
        }
        if (layoutChange != null) {
            if (change >= 0) {
                layoutChange.setVisibility(View.VISIBLE);

                layoutChange.setBackgroundColor(getResources().getColor(R.color.blue_v2));
            } else {
                layoutChange.setVisibility(View.VISIBLE);
                layoutChange.setBackgroundColor(getResources().getColor(R.color.red_v2));
            }
        }
    }
}

package com.welnetia.sdk.cloud;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Declaration;
import com.welnetia.sdk.data.InventoryTransaction;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDishCount;
import com.welnetia.sdk.setting.PrefManager;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ReportDailySales {

    /**
     * Zero shows a single total per tax. Any other value also lists the per-rate breakdown for
     * paid bills.
     */
    int variousTax = 0;

    Context context;

    DishManager manager;

    HashMap<String, Amount> hPaidDirect;
    HashMap<String, Amount> hPaidIndirect;
    HashMap<String, Amount> hRefundDirect;
    HashMap<String, Amount> hRefundIndirect;

    /**
     * Builds the plain-text cash declaration block for one payment setting. It covers variance
     * notes, float, auto sales, manual payments, expected total, the declared amount and each
     * manual entry.
     */
    private String getDeclarationReportText(Declaration declaration) {

        StringBuilder sb = new StringBuilder();

        sb.append("\n\n+" + declaration.PaymentSetting().getName(false));
        sb.append("\n----------------------------\n");

        // The formatter is created per call, and only the entry loop below uses it.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM | HH:mm:ss", Locale.getDefault());


        // The variance notes are only considered once an amount has been declared and sales are
        // shown for this declaration.
        if (declaration.getDeclarationAmount() != null && showSales(declaration)) {

            Double recordAmount = declaration.getRecordedSalesAmount();

            // With no recorded sales amount, no variance note is written at all.
            if (recordAmount == null) {

            }
            else if (recordAmount != null
                    && recordAmount.doubleValue() != declaration.getSalesAmount().doubleValue()) {

                sb.append("\nToday Sales (" + manager.formatPrice(recordAmount, true)
                        + ") has been modified after Declaration.");
            }

            else if (declaration.getDeclarationAmount().doubleValue() != declaration.getExpectedAmount().doubleValue()) {
                // The gap is always reported as a positive number. Declared 120 against expected
                // 100 reads "Excess of 20", and declared 90 reads "Short of 10".
                if (declaration.getDeclarationAmount() > declaration.getExpectedAmount()) {
                    Double total = declaration.getDeclarationAmount() - declaration.getExpectedAmount();
                    sb.append("\n" + String.format("Excess of %s", manager.formatPrice(total, true)));
                } else {
                    Double total = declaration.getExpectedAmount() - declaration.getDeclarationAmount();
                    sb.append(
                            "\n" + String.format("Something is Not Right!\\nShort of %s", manager.formatPrice(total, true)));
                }
            }

        }

        sb.append("\n\nOpen Balance (Float)");
        if (declaration.getFloatAmount() == null) {
            sb.append("\n  Not Declare");
        } else {
            sb.append("\n  " + manager.formatPrice(declaration.getFloatAmount(), true));
        }

        sb.append("\n\nToday Sales (Auto)");
        // The auto sales figure and the expected total are both hidden as N/A whenever showSales
        // is false.
        if (showSales(declaration)) {
            sb.append("\n  " + manager.formatPrice(declaration.getSalesAmount(), true));
        } else {
            sb.append("\n  N/A");
        }

        sb.append("\n\nToday Payment (Manual)");
        sb.append("\n  " + manager.formatPrice(declaration.getOutAmount(0), true));
        // The extra line appears only when either of these amounts is non-zero. They are printed
        // as raw doubles, not through formatPrice.
        if (declaration.getOutAmount(2) != 0.0 || declaration.getOutAmount(1) != 0.0) {
            sb.append("\n  (+" + declaration.getOutAmount(2) + "/-" + declaration.getOutAmount(1) + ")");
        }

        sb.append("\n\nExpected Total");
        if (showSales(declaration)) {
            sb.append("\n  " + manager.formatPrice(declaration.getExpectedAmount(), true));
        } else {
            sb.append("\n  N/A");
        }
        sb.append("\n\nDeclaration");

        if (declaration.getDeclarationAmount() == null) {
            sb.append("\n  Not Declare");
        } else {
            sb.append("\n  " + manager.formatPrice(declaration.getDeclarationAmount(), true));
        }

        if (declaration.lOut != null && !declaration.lOut.isEmpty()) {
            sb.append("\n============================\n");
            // Entries are numbered from 1 in list order.
            int i = 1;
            for (InventoryTransaction it : declaration.lOut) {
                int type = it.getType();
                String payment_type = "Payment ";
                Double amount;
                String ref = "";
                // type 100 is a manual deposit (money in); everything else is money out
                if (type == 100) {
                    amount = it.getTotalOrderPriceVal();
                    if (!TextUtils.isEmpty(it.getReference()))
                        ref = it.getReference();
                    payment_type += "IN ";
                } else {
                    // Money-out entries are negated, so they print as negative amounts next to
                    // positive deposits.
                    amount = -it.getTotalOrderPriceVal();
                    if (!TextUtils.isEmpty(it.getReference()))
                        ref = it.getReference();
                    payment_type += "OUT ";
                }
                String description = it.getDescription();
                String staff_name = it.getUser();


                sb.append("\n\n#" + Integer.toString(i) + ":" + payment_type);
                sb.append("\nID  : " + it.getId());
                String usage_time = sdf.format(it.getUsageTime());
                sb.append("\nDate: " + usage_time);
                sb.append("\nUser: " + staff_name);
                sb.append("\nRef : " + ref);
                sb.append("\nNote: " + description);
                sb.append("\nAmt : " + manager.formatPrice(amount, true));
                i++;
            }
        }
        // The closing rule is written even when there are no manual entries.
        sb.append("\n============================\n");


        return sb.toString();
    }


    /**
     * Fills the template placeholders from totalPaid and totalRefund and returns the result. The
     * totals must already be computed before this is called.
     */
    private StringBuilder getReportPaymentDetailSummary(String content, List<OrderDishCount> listGroup, boolean isKiosk) {
        boolean isRefund = false;

        // Refund sections are kept only when at least one refund bill was counted. The amount
        // refunded does not decide it.
        if (totalRefund.count != 0) {
            isRefund = true;
        }

        // With no refund bills, every refund block is cut out of the template. Each cut runs from
        // the start marker up to, but not including, the end marker, so the end markers stay in
        // the output. The template must hold every start/end pair with start before end, otherwise
        // substring throws.
        if (!isRefund) {
            String refund_title = content.substring(
                    content.indexOf("<!--start-paid-order-refund-title-->"),
                    content.indexOf("<!--end-paid-order-refund-title-->"));
            content = content.replace(refund_title, "");

            String refund_bills = content.substring(
                    content.indexOf("<!--start-paid-order-refund-bills-->"),
                    content.indexOf("<!--end-paid-order-refund-bills-->"));
            content = content.replace(refund_bills, "");

            String refund_customers = content.substring(
                    content.indexOf("<!--start-paid-order-refund-customers-->"),
                    content.indexOf("<!--end-paid-order-refund-customers-->"));
            content = content.replace(refund_customers, "");

            String refund_paid_items = content.substring(
                    content.indexOf("<!--start-paid-order-refund-paid-items-->"),
                    content.indexOf("<!--end-paid-order-refund-paid-items-->"));
            content = content.replace(refund_paid_items, "");

            String refund_cancel_items = content.substring(
                    content.indexOf("<!--start-paid-order-refund-cancel-items-->"),
                    content.indexOf("<!--end-paid-order-refund-cancel-items-->"));
            content = content.replace(refund_cancel_items, "");

            String refund_complimentary_items = content.substring(
                    content.indexOf("<!--start-paid-order-refund-complimentary-items-->"),
                    content.indexOf("<!--end-paid-order-refund-complimentary-items-->"));
            content = content.replace(refund_complimentary_items, "");

            String refund_discount_items = content.substring(
                    content.indexOf("<!--start-paid-order-refund-discount-items-->"),
                    content.indexOf("<!--end-paid-order-refund-discount-items-->"));
            content = content.replace(refund_discount_items, "");

            String refund_service_charge = content.substring(
                    content.indexOf("<!--start-paid-order-refund-service-charge-->"),
                    content.indexOf("<!--end-paid-order-refund-service-charge-->"));
            content = content.replace(refund_service_charge, "");

            String refund_discount = content.substring(
                    content.indexOf("<!--start-paid-order-refund-discount-->"),
                    content.indexOf("<!--end-paid-order-refund-discount-->"));
            content = content.replace(refund_discount, "");

            String refund_discount_by_value_items = content.substring(
                    content.indexOf("<!--start-paid-order-refund-discount-by-value-items-->"),
                    content.indexOf("<!--end-paid-order-refund-discount-by-value-items-->"));
            content = content.replace(refund_discount_by_value_items, "");

            String refund_tax1 = content.substring(
                    content.indexOf("<!--start-paid-order-refund-tax1-->"),
                    content.indexOf("<!--end-paid-order-refund-tax1-->"));
            content = content.replace(refund_tax1, "");

            String refund_tax2 = content.substring(
                    content.indexOf("<!--start-paid-order-refund-tax2-->"),
                    content.indexOf("<!--end-paid-order-refund-tax2-->"));
            content = content.replace(refund_tax2, "");

            String refund_gross = content.substring(
                    content.indexOf("<!--start-paid-order-refund-gross-->"),
                    content.indexOf("<!--end-paid-order-refund-gross-->"));
            content = content.replace(refund_gross, "");

            String refund_tip = content.substring(
                    content.indexOf("<!--start-paid-order-refund-tip-->"),
                    content.indexOf("<!--end-paid-order-refund-tip-->"));
            content = content.replace(refund_tip, "");

            String refund_shortpay = content.substring(
                    content.indexOf("<!--start-paid-order-refund-shortpay-->"),
                    content.indexOf("<!--end-paid-order-refund-shortpay-->"));
            content = content.replace(refund_shortpay, "");

            String refund_overpay = content.substring(
                    content.indexOf("<!--start-paid-order-refund-overpay-->"),
                    content.indexOf("<!--end-paid-order-refund-overpay-->"));
            content = content.replace(refund_overpay, "");

            String refund_amount = content.substring(
                    content.indexOf("<!--start-paid-order-refund-amount-->"),
                    content.indexOf("<!--end-paid-order-refund-amount-->"));
            content = content.replace(refund_amount, "");

        }

        //Total
        content = content.replace("<!--paid-total-bills-->", String.valueOf(totalPaid.count));
        content = content.replace("<!--refund-total-bills-->", String.valueOf(totalRefund.count));
        content = content.replace("<!--paid-customers-->", String.valueOf(totalPaid.paxCount));
        content = content.replace("<!--refund-customers-->", String.valueOf(totalRefund.paxCount));
        // When the discounted subtotal matches the item net total, it is shown as is. Otherwise
        // the figure is rebuilt as subtotal minus both discounts, e.g. 100 - 5 by value - 10 bill
        // discount = 85.
        if (totalPaid.allSubTotalWithDiscount == totalPaid.allItemNetTotal) {
            content = content.replace("<!--paid-items-->", String.valueOf(totalPaid.itemCount) + " (" + manager.formatPrice(totalPaid.allSubTotalWithDiscount, true) + ")");
        } else {
            Double billBeforeDis = totalPaid.allSubTotal - totalPaid.allDiscountDiscountByValue - totalPaid.allDiscount;
            content = content.replace("<!--paid-items-->", String.valueOf(totalPaid.itemCount) + " (" + manager.formatPrice(billBeforeDis, true) + ")");
        }

        // Unlike the paid side, the refund side falls back to the item net total rather than a
        // rebuilt subtotal.
        if (totalRefund.allSubTotalWithDiscount == totalRefund.allItemNetTotal) {
            content = content.replace("<!--refund-items-->", String.valueOf(totalRefund.itemCount) + " (" + manager.formatPrice(totalRefund.allSubTotalWithDiscount, true) + ")");
        } else {
            content = content.replace("<!--refund-items-->", String.valueOf(totalRefund.itemCount) + " (" + manager.formatPrice(totalRefund.allItemNetTotal, true) + ")");
        }

        content = content.replace("<!--paid-cancel-items-->", String.valueOf(totalPaid.itemCancel) + " (" + manager.formatPrice(totalPaid.allCancelTotal, true) + ")");
        content = content.replace("<!--refund-cancel-items-->", String.valueOf(totalRefund.itemCancel) + " (" + manager.formatPrice(totalRefund.allCancelTotal, true) + ")");
        content = content.replace("<!--paid-complimentary-items-->", String.valueOf(totalPaid.itemComplimentary) + " (" + manager.formatPrice(totalPaid.allComplimentaryTotal, true) + ")");
        content = content.replace("<!--refund-complimentary-items-->", String.valueOf(totalRefund.itemComplimentary) + " (" + manager.formatPrice(totalRefund.allComplimentaryTotal, true) + ")");

        // With no service-charge name set, the whole service-charge item block is removed from the
        // template instead of being filled in.
        if (!TextUtils.isEmpty(PrefManager.getTaxBeforeName(context))) {
            content = content.replace("<!--service-charge-name-->", PrefManager.getTaxBeforeName(context));
            content = content.replace("<!--paid-service-charge-->", manager.formatPrice(totalPaid.allTaxBeforeNet, true));
            content = content.replace("<!--refund-service-charge-->", manager.formatPrice(totalRefund.allTaxBeforeNet, true));
        } else {
            String service_charge_item = content.substring(
                    content.indexOf("<!--start-service-charge-item-->"),
                    content.indexOf("<!--end-service-charge-item-->"));
            content = content.replace(service_charge_item, "");
        }

        String discount_name = PrefManager.getDiscountDefaultName(context);

        // A default discount name of "discount", in any case, is shown as "Bill Discount". Any
        // other name is shown unchanged.
        content = content.replace("<!--discount-name-->", discount_name.toLowerCase().equals("discount") ? "Bill Discount" : discount_name);
        // The paid discount line adds the bill discount and the by-value discount, e.g. 10 + 5 =
        // 15.
        content = content.replace("<!--paid-discount-items-->", manager.formatPrice(totalPaid.allDiscount + totalPaid.allDiscountDiscountByValue, true));
        // The refund discount figure is derived as subtotal minus item net total, e.g. 50 - 45 =
        // 5, instead of read from a discount field.
        content = content.replace("<!--refund-discount-items-->", manager.formatPrice(totalRefund.allSubTotal - totalRefund.allItemNetTotal, true));
        content = content.replace("<!--paid-discount-->", manager.formatPrice(totalPaid.allDiscount, true));
        content = content.replace("<!--refund-discount-->", manager.formatPrice(totalRefund.allDiscount, true));
        content = content.replace("<!--discount-by-value-items-->", manager.formatPrice(totalPaid.allDiscountDiscountByValue, true));
        content = content.replace("<!--refund-discount-by-value-items-->", manager.formatPrice(totalRefund.allDiscountDiscountByValue, true));

        if (!TextUtils.isEmpty(PrefManager.getTax1Name(context))) {
            content = content.replace("<!--tax1-name-->", PrefManager.getTax1Name(context));
            StringBuilder sbTax1 = new StringBuilder();
            // With variousTax at 0 only the overall tax total is shown. Otherwise each rate is
            // listed after it as "total [value(rate), value(rate)]".
            if (variousTax == 0) {
                sbTax1.append(manager.formatPrice(totalPaid.getAllTax1(null), true));
            } else {
                Map<String, Double> list = totalPaid.listAllTax1();
                // If the per-rate list is null or empty, nothing is written and the tax1
                // placeholder is replaced with an empty string.
                if (list != null && !list.isEmpty()) {
                    StringBuilder sbTaxPercent = new StringBuilder();
                    for (Map.Entry<String, Double> entry : list.entrySet()) {
                        Double taxValue = entry.getValue();
                        String taxPercent = entry.getKey();
                        // Entries whose rate key is empty are left out of the breakdown but still
                        // count in the overall total.
                        if (!TextUtils.isEmpty(taxPercent)) {
                            if (sbTaxPercent.length() > 0) {
                                sbTaxPercent.append(", ");
                            }
                            sbTaxPercent.append(manager.formatPrice(taxValue, true) + "(" + taxPercent + ")");
                        }
                    }
                    sbTax1.append(manager.formatPrice(totalPaid.getAllTax1(null), true) + " [" + sbTaxPercent.toString() + "]");
                }
            }
            content = content.replace("<!--paid-tax1-->", sbTax1.toString());
            content = content.replace("<!--refund-tax1-->", manager.formatPrice(totalRefund.getAllTax1(null), true));
        } else {
            // With no tax1 name, the tax1 item block is removed, so its placeholders are never
            // filled.
            String paid_order_tax1_item = content.substring(
                    content.indexOf("<!--start-paid-order-tax1-item-->"),
                    content.indexOf("<!--end-paid-order-tax1-item-->"));
            content = content.replace(paid_order_tax1_item, "");
        }

        if (!TextUtils.isEmpty(PrefManager.getTax2Name(context))) {
            content = content.replace("<!--tax2-name-->", PrefManager.getTax2Name(context));
            StringBuilder sbTax2 = new StringBuilder();
            if (variousTax == 0) {
                sbTax2.append(manager.formatPrice(totalPaid.getAllTax2(null), true));
            } else {
                StringBuilder sbTaxPercent = new StringBuilder();
                Map<String, Double> list = totalPaid.listAllTax2();
                if (list != null && !list.isEmpty()) {
                    for (Map.Entry<String, Double> entry : list.entrySet()) {
                        Double taxValue = entry.getValue();
                        String taxPercent = entry.getKey();
                        if (!TextUtils.isEmpty(taxPercent)) {
                            if (sbTaxPercent.length() > 0) {
                                sbTaxPercent.append(", ");
                            }
                            sbTaxPercent.append(manager.formatPrice(taxValue, true) + "(" + taxPercent + ")");
                        }
                    }
                }
                // Unlike tax1, the tax2 total and brackets are always written here. An empty rate
                // list yields "total []".
                sbTax2.append(manager.formatPrice(totalPaid.getAllTax2(null), true) + " [" + sbTaxPercent.toString() + "]");
            }

            content = content.replace("<!--paid-tax2-->", sbTax2.toString());
            content = content.replace("<!--refund-tax2-->", manager.formatPrice(totalRefund.getAllTax2(null), true));
        } else {
            // With no tax2 name, the tax2 item block is removed the same way.
            String paid_order_tax2_item = content.substring(
                    content.indexOf("<!--start-paid-order-tax2-item-->"),
                    content.indexOf("<!--end-paid-order-tax2-item-->"));
            content = content.replace(paid_order_tax2_item, "");
        }

        content = content.replace("<!--paid-gross-->", manager.formatPrice(totalPaid.allTotal, true));
        content = content.replace("<!--refund-gross-->", manager.formatPrice(totalRefund.allTotal, true));
        content = content.replace("<!--paid-tip-->", manager.formatPrice(totalPaid.allTips, true));
        content = content.replace("<!--refund-tip-->", manager.formatPrice(totalRefund.allTips, true));
        content = content.replace("<!--paid-shortpay-->", manager.formatPrice(totalPaid.allShortPay, true));
        content = content.replace("<!--refund-shortpay-->", manager.formatPrice(totalRefund.allShortPay, true));
        content = content.replace("<!--paid-overpay-->", manager.formatPrice(totalPaid.allOverPay, true));
        content = content.replace("<!--refund-overpay-->", manager.formatPrice(totalRefund.allOverPay, true));
        content = content.replace("<!--paid-amount-->", manager.formatPrice(totalPaid.allPaidTotal, true));
        content = content.replace("<!--refund-amount-->", manager.formatPrice(totalRefund.allPaidTotal, true));

        return new StringBuilder(content);
    }

    /**
     * Fills the paid-only template from totalPaid2. There are no refund placeholders in this path.
     */
    private StringBuilder getReportPaymentDetailSummary2(String content, List<OrderDishCount> listGroup, boolean isKiosk) {

        // With no bills in this second summary, the whole section is dropped and an empty builder
        // is returned.
        if (totalPaid2.count == 0) {
            return new StringBuilder();
        }

        //Total
        content = content.replace("<!--paid-total-bills-->", String.valueOf(totalPaid2.count));
        content = content.replace("<!--paid-customers-->", String.valueOf(totalPaid2.paxCount));
        // This is the same subtotal choice as the first summary, but the fallback here is the item
        // net total.
        if (totalPaid2.allSubTotalWithDiscount == totalPaid2.allItemNetTotal) {
            content = content.replace("<!--paid-items-->", String.valueOf(totalPaid2.itemCount) + " (" + manager.formatPrice(totalPaid2.allSubTotalWithDiscount, true) + ")");
        } else {
            content = content.replace("<!--paid-items-->", String.valueOf(totalPaid2.itemCount) + " (" + manager.formatPrice(totalPaid2.allItemNetTotal, true) + ")");
        }

        content = content.replace("<!--paid-cancel-items-->", String.valueOf(totalPaid2.itemCancel) + " (" + manager.formatPrice(totalPaid2.allCancelTotal, true) + ")");
        content = content.replace("<!--paid-complimentary-items-->", String.valueOf(totalPaid2.itemComplimentary) + " (" + manager.formatPrice(totalPaid2.allComplimentaryTotal, true) + ")");

        if (!TextUtils.isEmpty(PrefManager.getTaxBeforeName(context))) {
            content = content.replace("<!--service-charge-name-->", PrefManager.getTaxBeforeName(context));
            content = content.replace("<!--paid-service-charge-->", manager.formatPrice(totalPaid2.allTaxBeforeNet, true));
        } else {
            String service_charge_item = content.substring(
                    content.indexOf("<!--start-service-charge-item-->"),
                    content.indexOf("<!--end-service-charge-item-->"));
            content = content.replace(service_charge_item, "");
        }

        // The discount items line is derived as subtotal minus item net total, e.g. 100 - 85 = 15.
        content = content.replace("<!--paid-discount-items-->", manager.formatPrice(totalPaid2.allSubTotal - totalPaid2.allItemNetTotal, true));

        String discount_name = PrefManager.getDiscountDefaultName(context);
        content = content.replace("<!--discount-name-->", discount_name.toLowerCase().equals("discount") ? "Bill Discount" : discount_name);
        content = content.replace("<!--paid-discount-->", manager.formatPrice(totalPaid2.allDiscount, true));

        if (!TextUtils.isEmpty(PrefManager.getTax1Name(context))) {
            content = content.replace("<!--tax1-name-->", PrefManager.getTax1Name(context));
            content = content.replace("<!--paid-tax1-->", manager.formatPrice(totalPaid2.getAllTax1(null), true));
        } else {
            String paid_order_tax1_item = content.substring(
                    content.indexOf("<!--start-paid-order-tax1-item-->"),
                    content.indexOf("<!--end-paid-order-tax1-item-->"));
            content = content.replace(paid_order_tax1_item, "");
        }

        if (!TextUtils.isEmpty(PrefManager.getTax2Name(context))) {
            content = content.replace("<!--tax2-name-->", PrefManager.getTax2Name(context));
            content = content.replace("<!--paid-tax2-->", manager.formatPrice(totalPaid2.getAllTax2(null), true));
        } else {
            String paid_order_tax2_item = content.substring(
                    content.indexOf("<!--start-paid-order-tax2-item-->"),
                    content.indexOf("<!--end-paid-order-tax2-item-->"));
            content = content.replace(paid_order_tax2_item, "");
        }

        content = content.replace("<!--paid-gross-->", manager.formatPrice(totalPaid2.allTotal, true));
        content = content.replace("<!--paid-tip-->", manager.formatPrice(totalPaid2.allTips, true));
        content = content.replace("<!--paid-shortpay-->", manager.formatPrice(totalPaid2.allShortPay, true));
        content = content.replace("<!--paid-overpay-->", manager.formatPrice(totalPaid2.allOverPay, true));
        content = content.replace("<!--paid-amount-->", manager.formatPrice(totalPaid2.allPaidTotal, true));

        return new StringBuilder(content);
    }

    /**
     * Adds one payment to the running per-method totals. Payments are keyed by payment_method
     * within the table picked by direct or indirect and by type.
     */
    private void addPaymentType(boolean isIndirect, int type, String payment_method, Double amountPaid, Double amountBillDisc, Double amountGross) {
        HashMap<String, Amount> hash;

        // type 7 goes to the paid tables, any other type to the refund tables
        if (isIndirect) {
            if (type == 7) {
                hash = hPaidIndirect;
            } else {
                hash = hRefundIndirect;
            }
        } else {
            if (type == 7) {
                hash = hPaidDirect;
            } else {
                hash = hRefundDirect;
            }
        }
        Amount data = hash.get(payment_method);
        // The first payment for a method starts the count at 1. Later ones add to the totals and
        // increment the count.
        if (data == null) {
            data = new Amount();
            data.total = amountPaid;
            data.gross = amountGross;
            data.no = 1;
            data.amountBillDisc = amountBillDisc;
            hash.put(payment_method, data);

        } else {
            // Adding unboxes the stored Doubles, so a null amount passed in here throws.
            data.total += amountPaid;
            data.no++;
            data.amountBillDisc += amountBillDisc;
            data.gross += amountGross;
            hash.put(payment_method, data);
        }
    }

    /**
     * Running totals for one payment method. The constructor sets every field to zero, so an empty
     * entry reads as 0 bills and 0.0 amounts.
     */
    public class Amount {
        Double total;
        Double amountBillDisc;
        Double gross;
        int no;

        public Amount() {
            amountBillDisc = 0d;
            gross = 0d;
            total = 0d;
            no = 0;
        }

        public Double getTotal() {
            return total;
        }

        /**
         * The number of payments added for this method.
         */
        public int getNoOfBill() {
            return no;
        }
    }


    /**
     * Sales totals per hour bucket, counted from openTime. Each order adds its printed total to
     * one bucket.
     */
    double[] salesByHour;

    long openTime;

    private void addSalesByHour(Order order) {
        // Each bucket is the whole number of hours since openTime, wrapped into 0..23. An order
        // created 26.5 h after opening gives 26 % 24 = 2, so it lands in bucket 2.
        int index = (int) (((order.getFirstCreateTime() - openTime) / (3600000L)) % 24L);
        // An order created before openTime gives a negative quotient that truncates toward zero.
        // For example, -2.5 h becomes -2, then -2 % 24 = -2, which this branch maps to bucket 22.
        if (index < 0) {
            index = 24 + index;
            Log.d("ReportDailySales", "The sales by hour has exceeded the time :" + index);
        } else if (index > salesByHour.length) {
            Log.d("ReportDailySales", "The sales by hour has exceeded the time :" + index);
            index = index - 24;
        }

        // This is the final bounds guard. Any index still outside salesByHour is logged and its
        // total dropped rather than thrown.
        if (salesByHour.length > index && index >= 0)
            salesByHour[index] += order.getPrintedTotal();
        else
            Log.d("ReportDailySales", "The sales by hour has exceeded the time :" + index);

    }


    Summary totalPaid;
    Summary totalPaid2;
    Summary totalRefund;


}

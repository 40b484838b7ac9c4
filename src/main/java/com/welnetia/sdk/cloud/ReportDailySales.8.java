package com.welnetia.sdk.cloud;

import android.text.TextUtils;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Inventory;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.PaymentMode;
import com.welnetia.sdk.data.TaxAmount;
import com.welnetia.sdk.setting.PaymentSetting;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportDailySales {

    List<Order> lOrders;
    int noPax, noTbl;
    String tax1Per, tax2Per;

    DecimalFormat formatter;

    int variousTax = 0;

    List<Order> lPaid, lPaid2, lRefund;
    Summary totalCancelBill, totalAdjust, totalPaid, totalPaid2, totalRefund;

    HashMap<String, List<Order>> hCashier, hWaiter;
    HashMap<String, List<OrderDetail>> hAgentCode;
    HashMap<String, Amount> hPaidDirect, hPaidIndirect, hRefundDirect, hRefundIndirect;

    List<Order> lOthers, lCancelBill;
    DishManager manager;

    /**
     * Running totals for one bucket of orders, such as a payment type or a cancel/reopen group.
     * Tax is kept per percent string.
     */
    class Summary {
        Order order;
        int status;
        String name = "";
        Double allSubTotal = 0.0;  // subtotal of orders before tax1 amount
        Double allSubTotalWithDiscount = 0.0;
        Double allTaxBefore = 0.0;
        Double allSubTotalAfterBeforeTax = 0.0;
        Double allDiscount = 0.0;
        Double allSubTotalAfterDiscount = 0.0;
        Double allDiscountDiscountByValue = 0.0;
        Double allTotal = 0.0;
        Double allActualCollectedTotal = 0.0;
        Double allPaidTotal = 0.0;
        Double allComplimentaryTotal = 0.0;
        Double allCancelTotal = 0.0;
        Double allTips = 0.0; //tips should be total amount >> over paid
        Double allShortPay = 0.0;
        Double allOverPay = 0.0;
        Double allItemNetTotal = 0.0;
        Double allTaxBeforeNet = 0.0;

        int count = 0;
        int itemCount = 0;
        int itemCancel = 0;
        int itemCancelBill = 0;
        int itemComplimentary = 0;
        int paxCount = 0;

        final static String NAME_EMPTY = "Cash";


        Map<String, Double> mAllTax1Total = new HashMap<>(); // includes all payment total tax1
        Map<String, Double> mAllTax1 = new HashMap<>(); // includes all tax 1
        Map<String, Double> mAllTax2Total = new HashMap<>(); // includes all payment total tax2
        Map<String, Double> mAllTax2 = new HashMap<>(); // includes all tax 2

        class mapTax {
            int per;
            Double amount;
        }

        /**
         * An empty or null name is reported as NAME_EMPTY, so unnamed payment types group under
         * "Cash".
         */
        Summary(String name) {
            if (TextUtils.isEmpty(name))
                this.name = NAME_EMPTY;
            else
                this.name = name;
        }

        /**
         * With per null this returns the sum of all buckets. Otherwise it returns the matching
         * bucket, or 0.0 when no key matches.
         */
        Double getAllTax1Total(String per) {
            Double amount = new Double(0.0);
            for (Map.Entry<String, Double> entry : mAllTax1Total.entrySet()) {
                Double d = entry.getValue();
                if (per != null) {
                    if (entry.getKey().compareTo(per) == 0)
                        return d;
                } else
                    amount += d;
            }
            return amount;
        }

        Map<String, Double> listAllTax1Total() {
            return mAllTax1Total;
        }

        /**
         * Adds each rate's amount into the existing bucket, creating the bucket if it is missing.
         * The same rule applies to all the add methods for the tax maps.
         */
        void addAllTax1Total(Map<String, Double> m) {
            for (Map.Entry<String, Double> entry : m.entrySet()) {
                Double v = entry.getValue();
                String key = entry.getKey();
                if (mAllTax1Total.containsKey(key))
                    v += mAllTax1Total.get(key);
                mAllTax1Total.put(key, v);
            }
        }

        void addAllTax1Total(String per, Double amount) {
            if (mAllTax1Total.containsKey(per))
                amount += mAllTax1Total.get(per);
            mAllTax1Total.put(per, amount);
        }

        Double getAllTax1(String per) {
            Double amount = new Double(0.0);
            for (Map.Entry<String, Double> entry : mAllTax1.entrySet()) {
                Double d = entry.getValue();
                if (per != null) {
                    if (entry.getKey().compareTo(per) == 0)
                        return d;
                } else
                    amount += d;
            }
            return amount;
        }

        Map<String, Double> listAllTax1() {
            return mAllTax1;
        }

        void addAllTax1(String per, Double amount) {
            if (mAllTax1.containsKey(per))
                amount += mAllTax1.get(per);
            mAllTax1.put(per, amount);
        }

        void addAllTax1(Map<String, Double> m) {
            for (Map.Entry<String, Double> entry : m.entrySet()) {
                Double v = entry.getValue();
                String key = entry.getKey();
                if (mAllTax1.containsKey(key))
                    v += mAllTax1.get(key);
                mAllTax1.put(key, v);
            }
        }

        Double getAllTax2Total(String per) {
            Double amount = new Double(0.0);
            for (Map.Entry<String, Double> entry : mAllTax2Total.entrySet()) {
                Double d = entry.getValue();
                if (per != null) {
                    if (entry.getKey().compareTo(per) == 0)
                        return d;
                } else
                    amount += d;
            }
            return amount;
        }

        Map<String, Double> listAllTax2Total() {
            return mAllTax2Total;
        }

        void addAllTax2Total(Map<String, Double> m) {
            for (Map.Entry<String, Double> entry : m.entrySet()) {
                Double v = entry.getValue();
                String key = entry.getKey();
                if (mAllTax2Total.containsKey(key))
                    v += mAllTax2Total.get(key);
                mAllTax2Total.put(key, v);
            }
        }

        void addAllTax2Total(String per, Double amount) {
            if (mAllTax2Total.containsKey(per))
                amount += mAllTax2Total.get(per);
            mAllTax2Total.put(per, amount);
        }

        Double getAllTax2(String per) {
            Double amount = new Double(0.0);
            for (Map.Entry<String, Double> entry : mAllTax2.entrySet()) {
                Double d = entry.getValue();
                if (per != null) {
                    if (entry.getKey().compareTo(per) == 0)
                        return d;
                } else
                    amount += d;
            }
            return amount;
        }

        Map<String, Double> listAllTax2() {
            return mAllTax2;
        }

        void addAllTax2(Map<String, Double> m) {
            for (Map.Entry<String, Double> entry : m.entrySet()) {
                Double v = entry.getValue();
                String key = entry.getKey();
                if (mAllTax2.containsKey(key))
                    v += mAllTax2.get(key);
                mAllTax2.put(key, v);
            }
        }

        void addAllTax2(String per, Double amount) {
            if (mAllTax2.containsKey(per))
                amount += mAllTax2.get(per);
            mAllTax2.put(per, amount);
        }

        /**
         * Folds another summary into this one: amounts and counts add up, and the tax maps merge
         * by percent key. The order and status fields are left unchanged.
         */
        void add(Summary s) {
            this.allSubTotal += s.allSubTotal;
            this.allSubTotalWithDiscount += s.allSubTotalWithDiscount;
            this.allTaxBefore += s.allTaxBefore;
            this.allSubTotalAfterBeforeTax += s.allSubTotalAfterBeforeTax;
            this.allDiscount += s.allDiscount;
            this.allDiscountDiscountByValue += s.allDiscountDiscountByValue;
            this.allSubTotalAfterDiscount += s.allSubTotalAfterDiscount;
            this.addAllTax1(s.mAllTax1);
            this.addAllTax2(s.mAllTax2);
            this.addAllTax1Total(s.mAllTax1Total);
            this.addAllTax2Total(s.mAllTax2Total);
            this.allTotal += s.allTotal;
            this.allActualCollectedTotal += s.allActualCollectedTotal;
            this.allPaidTotal += s.allPaidTotal;
            this.allTips += s.allTips;
            this.allShortPay += s.allShortPay;
            this.allOverPay += s.allOverPay;
            this.allComplimentaryTotal += s.allComplimentaryTotal;
            this.allCancelTotal += s.allCancelTotal;
            this.allItemNetTotal += s.allItemNetTotal;
            this.allTaxBeforeNet += s.allTaxBeforeNet;

            this.count += s.count;
            this.itemCount += s.itemCount;
            this.paxCount += s.paxCount;
            this.itemCancel += s.itemCancel;
            // Merging adds one cancelled bill per merged summary that had cancellations, rather
            // than adding that summary's own itemCancelBill.
            if (s.itemCancel > 0)
                this.itemCancelBill++;
            this.itemComplimentary += s.itemComplimentary;
        }

        /**
         * Overwrites this summary with the figures from a single order. It is meant to be called
         * once on a fresh Summary; calling it again resets count to 1 but keeps adding to the tax
         * maps.
         */
        void update(Order o) {
            this.order = o;
            this.itemCount = o.getTotalDishCount();
            this.count = 1;
            this.paxCount = o.getNoPax();
            this.status = o.getStatus();
            this.itemCancel = o.getCancelCount();
            // itemCancelBill counts bills, not items. It goes up once per order that has any
            // cancelled line.
            if (this.itemCancel > 0)
                this.itemCancelBill++;
            this.allCancelTotal = o.getTotalCancelPrice();

            // Only statuses 7 and 9 fill in the money fields; any other status keeps just the
            // counts, cancel total and zeroed amounts set above.
            if (o.getStatus() == 7 || o.getStatus() == 9) {

                // AMOUNT before tax / discount
                if (o.getPrintedSubTotal() == 0)
                    allSubTotal = manager.getPriceFormatted(formatter, o.getSubTotalAmount());
                else
                    allSubTotal = o.getPrintedSubTotal();
                if (o.getTaxBeforeDiscountAmount(false) != 0) {
                    allTaxBefore = o.getTaxBeforeDiscountAmount(false);
                    allTaxBeforeNet = o.getTaxBeforeDiscountNet();
                    allTaxBeforeNet = manager.getPriceFormatted(formatter, allTaxBeforeNet);
                    allTaxBefore = manager.getPriceFormatted(formatter, allTaxBefore);
                } else {
                    allTaxBefore = 0d;
                    allTaxBeforeNet = 0d;
                }
                allSubTotalAfterBeforeTax = manager.getPriceFormatted(formatter, allSubTotal + allTaxBefore);
                allDiscount = o.getPrintedDiscount();
                // get total Discount by value
                if (o.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) != null)
                    allDiscountDiscountByValue = o.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL).getPriceValue() * -1;

                // tax - parse thru tax map
                if (variousTax != 0) {
                    List<TaxAmount> l = o.getPaymentCache(false).listTax1Map();
                    List<TaxAmount> l2 = o.getPaymentCache(false).listTax2Map();
                    TaxAmount t;
                    if (l != null)
                        for (int i = 0; i < l.size(); i++) {
                            t = l.get(i);
                            // Entries with both a zero rate and a zero tax are skipped, so they
                            // never create an empty percent bucket.
                            if (t.per == 0 && t.tax == 0)
                                continue;
                            String sPer = manager.formatPercent(t.per);
                            this.addAllTax1(sPer, t.tax);
                            this.addAllTax1Total(sPer, t.gross);
                        }
                    if (l2 != null)
                        for (int i = 0; i < l2.size(); i++) {
                            t = l2.get(i);
                            if (t.per == 0 && t.tax == 0)
                                continue;
                            String sPer = manager.formatPercent(t.per);
                            this.addAllTax2(sPer, t.tax);
                            this.addAllTax2Total(sPer, t.gross);
                        }
                } else {
                    if (o.getPrintedTax1() != 0) {
                        this.addAllTax1(tax1Per, o.getPrintedTax1());
                        this.addAllTax1Total(tax1Per, o.getTotalAmountToBeTax1());
                    }
                    if (o.getPrintedTax2() != 0) {
                        this.addAllTax2(tax2Per, o.getPrintedTax2());
                        this.addAllTax2Total(tax2Per, o.getTotalAmountToBeTax2());
                    }
                }

                allTotal = o.getPrintedTotal();
                allSubTotalWithDiscount = allSubTotal + allTaxBefore;
                allSubTotalAfterDiscount = allSubTotalWithDiscount - allDiscount;
                // Net item total removes tax-before-discount and the sum of all tax1 and tax2
                // buckets from the printed total. For example, 107.00 - 0 - 7.00 - 0 = 100.00.
                allItemNetTotal = allTotal - allTaxBeforeNet - getAllTax1(null) - getAllTax2(null);
                allItemNetTotal = manager.getPriceFormatted(formatter, allItemNetTotal);

                // paid amount
                if (o.getPrintedActualTotal() == 0) {
                    allPaidTotal = manager.getPriceFormatted(formatter, allTotal);
                } else
                    allPaidTotal = o.getPrintedActualTotal();

                // get paid amount by payment
                if (o.getPaidMode() != null && o.getPaidMode().getPaidAmount(false) > 0) {
                    allActualCollectedTotal = manager.getPriceFormatted(formatter, o.getPaidMode().getPaidAmount(false));
                    // Collected is capped at the paid total first, so tips or overpay can only be
                    // reported when the paid total itself is above the bill total.
                    if (allActualCollectedTotal > allPaidTotal)
                        allActualCollectedTotal = allPaidTotal;
                    // check if short paid
                    if (allTotal > allActualCollectedTotal) {
                        // Short pay is stored as a negative number. For example, total 50.00 with
                        // 45.00 collected gives -5.00, and the paid total drops to 45.00.
                        allShortPay = allActualCollectedTotal - allTotal;
                        allPaidTotal = allActualCollectedTotal;
                    } else if (allActualCollectedTotal > allTotal) {
                        //check if Tips or over pay
                        if (o.getPaidTip() > 0)
                            allTips = manager.getPriceFormatted(formatter, allActualCollectedTotal - allTotal);
                        else
                            allOverPay = manager.getPriceFormatted(formatter, allActualCollectedTotal - allTotal);
                    }
                } else {
                    // With no paid amount on the payment mode, the paid total stands in for
                    // collected. Short pay here is negative too, e.g. 40.00 against a 42.50 total
                    // gives -2.50.
                    allActualCollectedTotal = allPaidTotal;
                    if (allActualCollectedTotal > allTotal)
                        allOverPay = manager.getPriceFormatted(formatter, allActualCollectedTotal - allTotal);
                    else if (allActualCollectedTotal < allTotal)
                        allShortPay = manager.getPriceFormatted(formatter, allActualCollectedTotal - allTotal);
                }

                for (OrderDetail aDetail : o.getAll(false)) {
                    // Only lines whose status matches the order's status are counted, so lines in
                    // another state are left out of the complimentary figures.
                    if (o.getStatus() == aDetail.getStatus()) {
                        if (aDetail.getDishId() != OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) {
                            // A line counts as complimentary when its charged price is zero or
                            // below but it had a non-zero original price. Its value is the
                            // absolute original price times the quantity.
                            if (aDetail.getPriceValue() <= 0 && aDetail.getOriginalPriceVal(null) != 0) {
                                double d = aDetail.getOriginalPriceVal(null);
                                if (d == 0)
                                    d = aDetail.getPriceValue();
                                if (d < 0)
                                    d = -d;
                                itemComplimentary += aDetail.getQuantity();
                                allComplimentaryTotal += d * aDetail.getQuantity();
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Sorts every order into paid (7), refund (9), valid cancel (8) or others. Paid and refund
     * orders are also grouped by agent, cashier, waiter and payment mode. Cancel and other orders
     * stop at the continue and skip that grouping.
     */
    private boolean groupOrder() {
        for (Order o : lOrders) {
            String name, user;
            if (o.getStatus() == 7 || o.getStatus() == 9) {
                // A reopened paid order is also added to the adjust total, on top of its normal
                // paid grouping further down.
                if (o.isReopen() && o.getStatus() == 7) {
                    Summary s = new Summary("Reopen");
                    s.update(o);
                    totalAdjust.add(s);
                }
            } else if (o.getStatus() == 8 && o.isValidCancel()) {
                Summary s = new Summary("Cancel");
                s.update(o);
                totalCancelBill.add(s);
                lCancelBill.add(o);
                // A reopened cancelled bill counts in both the cancel total and the adjust total.
                if (o.isReopen()) {
                    s = new Summary("Reopen");
                    s.update(o);
                    totalAdjust.add(s);
                }
                continue;
            } else {
                lOthers.add(o);
                continue;
            }

            if (!TextUtils.isEmpty(o.getAgentCode())) {
                for (OrderDetail aDetail : o.getAll(false)) {
                    String agentCode = aDetail.getAgentCode();
                    List<OrderDetail> l = hAgentCode.get(agentCode);
                    if (l == null) {
                        l = new ArrayList<>();
                        hAgentCode.put(agentCode, l);
                    }
                    l.add(aDetail);
                }
            }

            // group by cashier/waiter
            name = null;
            user = null;
            for (OrderDetail aDetail : o.getAll(false)) {
                if (aDetail.getStatus() == o.getStatus()) {
                    // The cashier is taken from the first line matching the order status, and that
                    // line's "PAID" username is preferred. The waiter is that same line's user.
                    name = aDetail.getUsername("PAID");
                    if (TextUtils.isEmpty(name))
                        name = aDetail.getUser();
                    user = aDetail.getUser();
                    break;
                }
            }
            if (!TextUtils.isEmpty(name)) {
                List<Order> l = hCashier.get(name);
                if (l == null) {
                    l = new ArrayList<>();
                    hCashier.put(name, l);
                }
                l.add(o);
            }
            if (!TextUtils.isEmpty(user)) {
                List<Order> l = hWaiter.get(user);
                if (l == null) {
                    l = new ArrayList<>();
                    hWaiter.put(user, l);
                }
                l.add(o);
            }

            PaymentMode paidMode = o.getPaidMode();
            name = paidMode.getPaidType(false);
            Summary s = new Summary(name);
            s.update(o);
            if (o.getStatus() == 7) {
                // Orders in paid category 1 go to the second paid total. They still go into lPaid
                // and also into lPaid2.
                if (o.getPaidCategory() == 1) {
                    totalPaid2.add(s);
                    lPaid2.add(o);
                } else
                    totalPaid.add(s);
                lPaid.add(o);

                addSalesByHour(o);

                // Pax and table counts include paid orders only; refunds do not add to them.
                noPax += o.getNoPax();
                noTbl++;
            } else {
                totalRefund.add(s);
                lRefund.add(o);
            }

            // summary by payment modes
            if (paidMode.getList() != null) {
                PaymentSetting paySets;
                Double d = o.getPrintedTotal();
                Double d0 = o.getPrintedActualTotal();
                // The actual total is capped at the collected amount when one is recorded.
                if (o.getCollectedAmount(false) != 0 && d0 > o.getCollectedAmount(false))
                    d0 = o.getCollectedAmount(false);
                Double amountBillDisc = o.getDiscountAmount();
                if (paidMode.getList().size() > 0) {
                    double total = paidMode.getPaidAmount(false);
                    int count = 0;
                    // nothing recorded as paid: split evenly across the payment entries
                    if (total == 0)
                        count = paidMode.getList().size();
                    for (PaymentDetail aDetail : paidMode.getList()) {
                        name = aDetail.getType().toString();
                        double amount = aDetail.getAmount();
                        double per;
                        if (count > 0)
                            per = 1d / count;
                        else
                            per = amount / total;
                        Double amt = (amountBillDisc * per);
                        Double amt2 = (d * per);
                        Double amt3 = (d0 * per);
                        addPaymentType(aDetail.getType().isIndirectPayment(), o.getStatus(), name, amt3, amt, amt2);
                    }
                } else {
                    // If the payment list is empty, the whole order goes to the default payment
                    // setting.
                    paySets = o.getPaidMode().getDefaultPaymentSetting();
                    addPaymentType(paySets.getIndirectPayment() != 0, o.getStatus(), paySets.getName(true), d0, amountBillDisc, d);
                }
            }
        }
        return true;
    }

    /**
     * Net per payment name: paid amounts are added and refund amounts subtracted from total and
     * gross, while bill counts are always added.
     */
    public Amount getAmountByPayment(String name) {
        Amount a = new Amount();
        if (hPaidDirect.containsKey(name)) {
            Amount am = hPaidDirect.get(name);
            a.total += am.total;
            a.gross += am.gross;
            a.no += am.no;
        }
        if (hPaidIndirect.containsKey(name)) {
            Amount am = hPaidIndirect.get(name);
            a.total += am.total;
            a.gross += am.gross;
            a.no += am.no;
        }
        if (hRefundDirect.containsKey(name)) {
            Amount am = hRefundDirect.get(name);
            a.total -= am.total;
            a.gross -= am.gross;
            a.no += am.no;
        }
        if (hRefundIndirect.containsKey(name)) {
            Amount am = hRefundIndirect.get(name);
            a.total -= am.total;
            a.gross -= am.gross;
            a.no += am.no;
        }
        return a;
    }

    public class Amount {
        Double amountBillDisc = 0.0;
        Double gross = 0.0;
        Double total = 0.0;
        int no = 0;

        public Amount() {
        }

        public Double getTotal() {
            return total;
        }

        public int getNoOfBill() {
            return no;
        }
    }


    /**
     * Compares rhs to lhs, so names sort in descending order.
     */
    public class NameComparator implements Comparator<Inventory> {

        @Override
        public int compare(Inventory lhs, Inventory rhs) {
            String s = lhs.getName();
            return rhs.getName().compareTo(s);
        }
    }

    public class AgentComparator implements Comparator<String> {

        @Override
        public int compare(String lhs, String rhs) {
            // A null on either side returns -1, so this ordering is not symmetric when nulls are
            // present.
            if (lhs == null || rhs == null)
                return -1;
            return lhs.compareTo(rhs);
        }
    }

}

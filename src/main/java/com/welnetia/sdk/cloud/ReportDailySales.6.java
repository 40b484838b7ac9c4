package com.welnetia.sdk.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cashDrawer.UserCashDrawerCount;
import com.welnetia.sdk.data.Declaration;
import com.welnetia.sdk.data.Inventory;
import com.welnetia.sdk.setting.PrefManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the plain-text and HTML daily sales report from the precomputed Summary totals, plus the
 * cash drawer and declaration section.
 */
public class ReportDailySales {

    Context context;
    DishManager manager;

    /**
     * totalPaid and totalRefund feed the Paid/Refund/Total table, totalPaid2 is the second sales
     * type, totalCancelBill covers cancelled bills and totalAdjust covers reopened bills.
     */
    Summary totalPaid, totalRefund, totalPaid2, totalCancelBill, totalAdjust;
    int noPax;
    /**
     * One slot per hour; the hourly average counts only slots above zero, so hours with no sales
     * do not lower it.
     */
    double[] salesByHour;

    // Declaration records for the cash-flow report
    List<Inventory> declarationList;
    /**
     * Null leaves out the open cash drawer section entirely, while an empty list prints "None".
     */
    List<UserCashDrawerCount> mOpenCashDrawer = null;

    /**
     * txtFmt true returns only the HTML summary table. When it is false, salesType picks the text
     * layout: 3 is tax summary, 0 is everything, 1 is sales type 1 only and 2 is sales type 2
     * only.
     */
    private StringBuilder getReport_PaymentDetailSummary(boolean txtFmt, int salesType) {
        StringBuilder sbText = new StringBuilder();
        boolean showRefund = false;

        // The refund column is shown only when at least one refund exists; the table writers take
        // this flag.
        if (totalRefund.count != 0)
            showRefund = true;

        // The four lists are parallel columns, so every row must add to all four or the table rows
        // go out of step.
        List<String> listItem = new ArrayList<>();
        List<String> listPaid = new ArrayList<>();
        List<String> listRefund = new ArrayList<>();
        List<String> listTotal = new ArrayList<>();

        listItem.add("Total Bills (Total Table Turn)");
        listPaid.add(Integer.toString(totalPaid.count));
        listRefund.add(Integer.toString(totalRefund.count));
        // Each Total cell is Paid minus Refund, for example 12 paid bills and 2 refunded give 10.
        listTotal.add(Integer.toString(totalPaid.count - totalRefund.count));

        listItem.add("Total Pax");
        listPaid.add(Integer.toString(totalPaid.paxCount));
        listRefund.add(Integer.toString(totalRefund.paxCount));
        listTotal.add(Integer.toString(totalPaid.paxCount - totalRefund.paxCount));

        listItem.add("Total Paid Items");
        listPaid.add(Integer.toString(totalPaid.itemCount));
        listRefund.add(Integer.toString(totalRefund.itemCount));
        listTotal.add(Integer.toString(totalPaid.itemCount - totalRefund.itemCount));

        listItem.add("Total Cancel Items");
        listPaid.add(Integer.toString(totalPaid.itemCancel));
        listRefund.add(Integer.toString(totalRefund.itemCancel));
        listTotal.add(Integer.toString(totalPaid.itemCancel - totalRefund.itemCancel));

        listItem.add("Gross Item Sales");
        listPaid.add(manager.formatPrice(totalPaid.allSubTotal, false));
        listRefund.add(manager.formatPrice(totalRefund.allSubTotal, false));
        listTotal.add(manager.formatPrice(totalPaid.allSubTotal - totalRefund.allSubTotal, false));
        // Holds the pre-tax name here and is reused below for the tax 1 name in the salesType 3
        // branch.
        String strTem = "";
        // The pre-tax row appears only when a pre-tax name is configured, so the row count varies
        // with settings.
        if (!TextUtils.isEmpty(PrefManager.getTaxBeforeName(context))) {
            strTem = PrefManager.getTaxBeforeName(context);
            listItem.add(strTem);
            listPaid.add(manager.formatPrice(totalPaid.allTaxBefore, false));
            listRefund.add(manager.formatPrice(totalRefund.allTaxBefore, false));
            listTotal.add(manager.formatPrice(totalPaid.allTaxBefore - totalRefund.allTaxBefore, false));
        }

        listItem.add("Bill " + PrefManager.getDiscountDefaultName(context));
        listPaid.add(manager.formatPrice(totalPaid.allDiscount, false));
        listRefund.add(manager.formatPrice(totalRefund.allDiscount, false));
        // Discount rows put zero in the Total column instead of Paid minus Refund.
        listTotal.add(manager.formatPrice(0d, false));

        listItem.add("Bill " + PrefManager.getDiscountDefaultName(context) + " Item Sales");
        // The bill-discount share of item sales is gross minus net, for example 100.00 gross and
        // 90.00 net give 10.00.
        listPaid.add(manager.formatPrice(totalPaid.allSubTotal - totalPaid.allItemNetTotal, false));
        listRefund.add(manager.formatPrice(totalRefund.allSubTotal - totalRefund.allItemNetTotal, false));
        listTotal.add(manager.formatPrice(0d, false));

        listItem.add("Net Item Sales");
        listPaid.add(manager.formatPrice(totalPaid.allItemNetTotal, false));
        listRefund.add(manager.formatPrice(totalRefund.allItemNetTotal, false));
        listTotal.add(manager.formatPrice(totalPaid.allItemNetTotal
                - totalRefund.allItemNetTotal, false));

        if (!TextUtils.isEmpty(PrefManager.getTaxBeforeName(context))) {
            listItem.add("Net " + PrefManager.getTaxBeforeName(context));
            listPaid.add(manager.formatPrice(totalPaid.allTaxBeforeNet, false));
            listRefund.add(manager.formatPrice(totalRefund.allTaxBeforeNet, false));
            listTotal.add(manager.formatPrice(totalPaid.allTaxBeforeNet - totalRefund.allTaxBeforeNet, false));
        }

        if (!TextUtils.isEmpty(PrefManager.getTax1Name(context))) {
            listItem.add(PrefManager.getTax1Name(context));
            // A null argument is passed to getAllTax1 and getAllTax2 to get the total over all
            // rates.
            listPaid.add(manager.formatPrice(totalPaid.getAllTax1(null), false));
            listRefund.add(manager.formatPrice(totalRefund.getAllTax1(null), false));
            listTotal.add(manager.formatPrice(totalPaid.getAllTax1(null) - totalRefund.getAllTax1(null), false));
        }
        if (!TextUtils.isEmpty(PrefManager.getTax2Name(context))) {
            listItem.add(PrefManager.getTax2Name(context));
            listPaid.add(manager.formatPrice(totalPaid.getAllTax2(null), false));
            listRefund.add(manager.formatPrice(totalRefund.getAllTax2(null), false));
            listTotal.add(manager.formatPrice(totalPaid.getAllTax2(null) - totalRefund.getAllTax2(null), false));
        }

        listItem.add("Gross Total");
        listPaid.add(manager.formatPrice(totalPaid.allTotal, false));
        listRefund.add(manager.formatPrice(totalRefund.allTotal, false));
        listTotal.add(manager.formatPrice(totalPaid.allTotal - totalRefund.allTotal, false));

        listItem.add("Tip");
        listPaid.add(manager.formatPrice(totalPaid.allTips, false));
        listRefund.add(manager.formatPrice(totalRefund.allTips, false));
        listTotal.add(manager.formatPrice(totalPaid.allTips - totalRefund.allTips, false));
        // ---------------------------------------------------------------------------------------//
        // Pay over
        listItem.add("Over Paid/Rounding");
        listPaid.add(manager.formatPrice(totalPaid.allOverPay, false));
        listRefund.add(manager.formatPrice(totalRefund.allOverPay, false));
        listTotal.add(manager.formatPrice(totalPaid.allOverPay - totalRefund.allOverPay, false));

        listItem.add("Short Paid/Round");
        listPaid.add(manager.formatPrice(totalPaid.allShortPay, false));
        listRefund.add(manager.formatPrice(totalRefund.allShortPay, false));
        listTotal.add(manager.formatPrice(totalPaid.allShortPay - totalRefund.allShortPay, false));

        // total
        listItem.add("Collected Total");
        listPaid.add(manager.formatPrice(totalPaid.allPaidTotal, false));
        listRefund.add(manager.formatPrice(totalRefund.allPaidTotal, false));
        listTotal.add(manager.formatPrice(totalPaid.allPaidTotal - totalRefund.allPaidTotal, false));

        // In HTML mode the method returns only this table; none of the text sections below are
        // written.
        if (txtFmt) {
            sbText.append(HTMLWriter.addTableByCol("Summary", showRefund,
                    new String[]{" ", "Paid", "Refund", "Total(Paid-Refund)"},
                    listItem, listPaid, listRefund, listTotal));

        } else {

            // The tax summary reports paid bills only; refunds and sales type 2 are left out.
            if (salesType == 3) {// +Gross Sale Tax

                sbText.append("\n\n+Sale (Tax) Summary");
                sbText.append("\n----------------------------");

                strTem = PrefManager.getTax1Name(context);
                String str2 = PrefManager.getTax2Name(context);
                String str3 = PrefManager.getTaxBeforeName(context);

                sbText.append("\n  No of Paid Bills: " + totalPaid.count);
                sbText.append("\n  Net Items Sales: "
                        + manager.formatPrice(totalPaid.allItemNetTotal, false));
                if (!TextUtils.isEmpty(str3)) {
                    sbText.append("\n  Taxable " + str3 + ": "
                            + manager.formatPrice(totalPaid.allTaxBeforeNet, false));
                    sbText.append("\n  " + str3 + ": "
                            + manager.formatPrice(totalPaid.allTaxBefore, false));
                }

                if (!TextUtils.isEmpty(strTem)) {
                    Map<String, Double> tax1Percent;
                    tax1Percent = totalPaid.listAllTax1();
                    // A null or empty rate map prints no per-rate lines.
                    if (tax1Percent != null && !tax1Percent.isEmpty()) {
                        Double tax1;
                        Double tax1Amount = new Double(0);
                        String percentStr;
                        for (Map.Entry<String, Double> ent : tax1Percent.entrySet()) {
                            tax1 = ent.getValue();
                            percentStr = ent.getKey();
                            // Entries with an empty rate key are skipped, so their tax is not
                            // listed even if nonzero.
                            if (!TextUtils.isEmpty(percentStr)) {
                                // The taxable base for this rate comes from getAllTax1Total, and
                                // the tax amount comes from the map value.
                                tax1Amount = totalPaid.getAllTax1Total(percentStr);
                                // The label looks like "<tax1 name>(<rate key>)" with no percent
                                // sign, unlike the sales type 2 block, which adds "%".
                                percentStr = strTem + "(" + percentStr + ")";
                                sbText.append("\n  Taxable " + percentStr + ": "
                                        + manager.formatPrice(tax1Amount, false));
                                sbText.append("\n  " + percentStr + ": "
                                        + manager.formatPrice(tax1, false));
                            }
                        }
                    }
                }

                if (!TextUtils.isEmpty(str2)) {
                    Map<String, Double> tax2Percent;
                    tax2Percent = totalPaid.listAllTax2();
                    if (tax2Percent != null && !tax2Percent.isEmpty()) {
                        Double tax2;
                        Double tax2Amount = new Double(0);
                        String percentStr;
                        for (Map.Entry<String, Double> ent : tax2Percent.entrySet()) {
                            tax2 = ent.getValue();
                            percentStr = ent.getKey();
                            if (!TextUtils.isEmpty(percentStr)) {
                                tax2Amount = totalPaid.getAllTax2Total(percentStr);
                                percentStr = str2 + "(" + percentStr + ")";
                                sbText.append("\n  Taxable " + percentStr + ": "
                                        + manager.formatPrice(tax2Amount, false));
                                sbText.append("\n  " + percentStr + ": "
                                        + manager.formatPrice(tax2, false));
                            }
                        }
                    }
                }

                sbText.append("\n  Sales (Gross/Collected): "
                        + manager.formatPrice(totalPaid.allTotal, false)
                        + " / "
                        + manager.formatPrice(totalPaid.allPaidTotal, false));

            } else { // All Summary or Summary

                sbText.append("\n\n+Summary");

                if (salesType == 0) {
                    sbText.append("\n----------------------------");

                    // These overall totals add sales type 1 and type 2 together, so totalPaid2
                    // must be non-null whenever salesType is 0.
                    sbText.append("\n  Total Sales (Gross/Collected): "
                            + manager.formatPrice(totalPaid.allTotal + totalPaid2.allTotal, false)
                            + " / "
                            + manager.formatPrice(totalPaid.allPaidTotal
                            + totalPaid2.allPaidTotal, false));

                    sbText.append("\n  Total Item Net Sales: "
                            + String.valueOf(totalPaid.itemCount
                            + totalPaid2.itemCount) + " item "
                            + "("
                            + manager.formatPrice(totalPaid.allItemNetTotal
                            + totalPaid2.allItemNetTotal, false) + ")");

                    sbText.append("\n  Cancel (Cancel Bill): "
                            + totalCancelBill.count
                            + " bill / "
                            + totalCancelBill.itemCancel
                            + " item "
                            + "("
                            + manager.formatPrice(totalCancelBill.allCancelTotal, false)
                            + ")");

                    // Cancel counts on paid bills add both sales types, separate from the fully
                    // cancelled bills above.
                    sbText.append("\n  Cancel (Paid Bill): "
                            + (totalPaid.itemCancelBill + totalPaid2.itemCancelBill)
                            + " bill / "
                            + (totalPaid.itemCancel + totalPaid2.itemCancel)
                            + " item "
                            + "("
                            + manager.formatPrice(totalPaid.allCancelTotal
                            + totalPaid2.allCancelTotal, false) + ")");

                    sbText.append("\n  Reopen Bill: " + totalAdjust.count);
                    sbText.append("\n  Reopen (Cancel Item): " + totalAdjust.itemCancel
                            + " item "
                            + "("
                            + manager.formatPrice(totalAdjust.allCancelTotal, false)
                            + ")");
                    sbText.append("\n  Reopen (Paid Item): " + totalAdjust.itemCount
                            + " item "
                            + "("
                            + manager.formatPrice(totalAdjust.allItemNetTotal, false)
                            + ")");
                }

                // --Sales Type 1--
                sbText.append("\n----------------------------");
                if (salesType == 0
                        || salesType == 1) {
                    sbText.append("\n+Sale 1");
                    sbText.append("\n  Sales (Gross/Collected): "
                            + manager.formatPrice(totalPaid.allTotal, false)
                            + " / "
                            + manager.formatPrice(totalPaid.allPaidTotal, false));
                    sbText.append("\n  Item Net Sales: "
                            + manager.formatPrice(totalPaid.allItemNetTotal, false)
                            + " / " + String.valueOf(totalPaid.itemCount) + " item(s)");
                } // 1

                // Sales Type 2
                if (salesType == 0
                        || salesType == 2) {
                    // Sales type 2 is printed only when it has at least one bill, which keeps the
                    // report short on single-type days.
                    if (totalPaid2 != null && totalPaid2.count > 0) {
                        sbText.append("\n\n+Sale 2");
                        sbText.append("\n  Sales (Gross/Collected): "
                                + manager.formatPrice(totalPaid2.allTotal, false)
                                + " / "
                                + manager.formatPrice(totalPaid2.allPaidTotal, false));
                        sbText.append("\n  Item Net Sales: "
                                + manager.formatPrice(totalPaid2.allItemNetTotal, false)
                                + " / " + String.valueOf(totalPaid2.itemCount) + " item(s)");
                    }
                }// --Sales Type 2--

                // ---Group Total (all total )---
                if (salesType == 0) {
                    sbText.append("\n----------------------------");
                    sbText.append("\n  No of Bill: " + Integer.toString(totalPaid.count));
                    sbText.append("\n  Total Items: " + Integer.toString(totalPaid.itemCount));
                    sbText.append("\n  Items Cancel: " + Integer.toString(totalPaid.itemCancel));
                    sbText.append("\n  Item Net Sales: "
                            + manager.formatPrice(totalPaid.allItemNetTotal, false));
                    // With zero paid bills this divides a double by zero and prints the
                    // formatter's output for Infinity or NaN.
                    sbText.append("\n  Avg Bill Size: "
                            + manager.formatPrice(totalPaid.allPaidTotal / totalPaid.count,
                            false));

                    // The hourly and per-pax averages are printed only when there are collected
                    // sales.
                    if (totalPaid.allPaidTotal > 0) {
                        // get hour count
                        int hourCount = 0;
                        // With positive collected sales but salesByHour all zero, hourCount stays
                        // 0 and the average divides by zero. For example 600.00 over 3 active
                        // hours gives 200.00.
                        for (int ii = 0; ii < salesByHour.length; ii++) {
                            if (salesByHour[ii] > 0)
                                hourCount++;
                        }
                        sbText.append("\n  Avg Sales Hourly: "
                                + manager.formatPrice(totalPaid.allPaidTotal / hourCount, false));
                        // This divides by noPax, not totalPaid.paxCount. For example 600.00 over
                        // 20 pax gives 30.00.
                        sbText.append("\n  Avg Sales Pax: "
                                + manager.formatPrice(totalPaid.allPaidTotal / noPax, false));
                    }
                } // 0

                sbText.append("\n============================");

                // Sales Type 1
                if (salesType == 0
                        || salesType == 1) {
                    // The text layout reuses the same parallel lists that were built for the HTML
                    // table.
                    sbText.append(TextWriter.addTableByCol("Sales Type 1", showRefund,
                            new String[]{" ", "+Paid", "-Refund", "=Total(Paid-Refund)"},
                            listItem, listPaid, listRefund, listTotal));
                }

                // Sales Type 2
                if (salesType == 0
                        || salesType == 2) {
                    if (totalPaid2 != null
                            && totalPaid2.count > 0) {
                        sbText.append("\nSales Type 2");
                        sbText.append("\n----------------------------");

                        sbText.append("\n   No of Bill: " + Integer.toString(totalPaid2.count));
                        sbText.append("\n   Total Items: " + Integer.toString(totalPaid2.itemCount));
                        sbText.append("\n   Cancel Items: " + Integer.toString(totalPaid2.itemCancel));

                        sbText.append("\n   Item Net Sales: "
                                + manager.formatPrice(totalPaid2.allItemNetTotal, false));

                        if (!TextUtils.isEmpty(PrefManager.getTaxBeforeName(context))) {
                            sbText.append("\n   "
                                    + PrefManager.getTaxBeforeName(context)
                                    + ": "
                                    + manager.formatPrice(totalPaid2.allTaxBeforeNet, false));
                        }

                        sbText.append("\n   " + PrefManager.getDiscountDefaultName(context) + ": "
                                + manager.formatPrice(totalPaid2.allDiscount, false));

                        if (!TextUtils.isEmpty(PrefManager.getTax1Name(context))) {
                            Map<String, Double> tax1Precent;
                            tax1Precent = totalPaid2.listAllTax1();
                            if (tax1Precent != null && !tax1Precent.isEmpty()) {
                                Double tax1;
                                Double tax1Amount = new Double(0);
                                String precentStr;
                                for (Map.Entry<String, Double> ent : tax1Precent.entrySet()) {
                                    tax1 = ent.getValue();
                                    precentStr = ent.getKey();
                                    if (!TextUtils.isEmpty(precentStr)) {
                                        // The "%" is added after the key here, so keys are
                                        // expected to be bare rate numbers.
                                        precentStr = PrefManager.getTax1Name(context) + "(" + precentStr
                                                + "%)";
                                        sbText.append("\n   " + precentStr + ": "
                                                + manager.formatPrice(tax1, false));
                                    }
                                }
                            }
                        }

                        if (!TextUtils.isEmpty(PrefManager.getTax2Name(context))) {
                            Map<String, Double> tax2Precent = totalPaid2.listAllTax2();
                            if (tax2Precent != null && !tax2Precent.isEmpty()) {
                                Double tax2;
                                // This loop prints only the tax amount per rate, not its taxable
                                // base.
                                Double tax2Amount = new Double(0);
                                String precentStr;
                                for (Map.Entry<String, Double> ent : tax2Precent.entrySet()) {
                                    tax2 = ent.getValue();
                                    precentStr = ent.getKey();
                                    if (!TextUtils.isEmpty(precentStr)) {
                                        precentStr = PrefManager.getTax2Name(context) + "(" + precentStr
                                                + "%)";
                                        sbText.append("\n   " + precentStr + ": "
                                                + manager.formatPrice(tax2, false));
                                    }
                                }
                            }
                        }

                        sbText.append("\n   Gross Total: "
                                + manager.formatPrice(totalPaid2.allTotal, false));
                        sbText.append("\n   Payment Total: "
                                + manager.formatPrice(totalPaid2.allPaidTotal, false));

                        sbText.append("\n============================\n");
                    }
                } // 2
            }
        }

        return sbText;
    }

    // ----- R E P O R T - - P A Y M E N T - - O P E R A T I O N -------------//
    // Open cash drawer counts followed by the declaration report
    public String getPaymentDeclarationReportText() {
        StringBuilder sbText = new StringBuilder();

        // Open Cash Drawer
        if (mOpenCashDrawer != null) {
            sbText.append("\n----------------------------\n");
            if (mOpenCashDrawer.size() > 0) {
                sbText.append("Open Cash Drawer :\n");
                for (UserCashDrawerCount uccd : mOpenCashDrawer) {
                    sbText.append("+ User   : " + uccd.getUser() + "\n");
                    sbText.append("  Auto   : " + uccd.getAuto() + "\n");
                    sbText.append("  Others : " + uccd.getUnknown() + "\n");
                    sbText.append("  Manual : " + uccd.getManual() + "\n");
                }
            } else {
                sbText.append("Open Cash Drawer : None");
            }
            sbText.append("\n============================\n");
        }

        // All declarations
        if (declarationList != null && declarationList.size() > 0) {
            sbText.append("\nDeclaration Report");
            sbText.append("\n----------------------------\n");
            for (Inventory inven : declarationList) {
                sbText.append(getDeclarationReportText(inven
                        .getDeclaration()));
            }
        } else {
            sbText.append("\nNo Declaration Data!\n");
        }

        return sbText.toString();
    }

    /**
     * Sales show for report users always, and for cashiers only when the declaration has a
     * declared amount.
     */
    private boolean showSales(Declaration decl) {
        boolean view = manager.isUserReport()
                || (manager.isUserCashier() && decl.getDeclarationAmount() != null);
        return view;
    }
}

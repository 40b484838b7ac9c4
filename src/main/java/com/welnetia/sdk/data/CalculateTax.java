/*
 * Computes the money breakdown for one order line: gross and discounted sales, an optional pre-tax
 * percentage charged on gross sales, up to two taxes and a member-rewards amount. cal reads prices
 * and per-line overrides from the OrderDetail and passes almost every intermediate through
 * DishManager.getPriceFormatted with the caller's DecimalFormat. It writes each result into the
 * public fields, which callers read afterwards. A negative tax or pre-tax percentage is a rebate:
 * it is extracted from the amount instead of being added to GROSS. Several fields are written only
 * on some paths, so a reused instance keeps values from an earlier call there.
 */
package com.welnetia.sdk.data;

import android.text.TextUtils;

import com.welnetia.sdk.DishManager;

import java.text.DecimalFormat;

public class CalculateTax {
	final String TAG = CalculateTax.class.getSimpleName();

	/**
	 * Steps run in a fixed order: customize rates, apply the bill discount to sales, compute the
	 * pre-tax charge and its discount share, then tax 1, tax 2, totals and rewards. Tax 2 reads
	 * TOTAL_NET_PRICE and TAX_BEFORE_NET after tax 1 has changed them. taxType decides which taxes
	 * hit item sales: tax 1 for 0, 2 or 4, and tax 2 for 0, 3 or 4. taxAfter lets tax 2 also cover
	 * the pre-tax charge. Always returns true.
	 */
	public boolean cal(DishManager dishManager,DecimalFormat decimalFormat,
			OrderDetail od,
			int taxType,
			double taxBeforeDiscountPer,
			boolean taxAfter,
			double billDiscountPer,
			double t1_per,
			double t2_per, boolean isCalculateMemberRewards) {
		this.TAX1_PER = t1_per;
		this.TAX2_PER = t2_per;
		// A zero rate skips the per-line customization, so a line cannot gain a tax the caller
		// passed as zero.
		if(TAX1_PER != 0)
			TAX1_PER = od.getCustomizedTax1(TAX1_PER);
		if(TAX2_PER != 0)
			TAX2_PER = od.getCustomizedTax2(TAX2_PER);
		// A line that refuses the bill discount for the current order is computed as if the
		// discount were 0.
		if(!od.canBillDiscount(dishManager.getCurOrder())){
			billDiscountPer = 0;
		}
		double QTY = od.getQuantity();
		double price = dishManager.getPriceFormatted(decimalFormat,od.getPriceValue());
		ITEM_ORIGINAL_SALES = dishManager.getPriceFormatted(decimalFormat,QTY * od.getOriginalPriceVal(null));

		ITEMS_SALES = ITEM_GROSS_SALES  = dishManager.getPriceFormatted(decimalFormat,QTY * price);
		// Per-unit markdown from the original price, recorded only when positive: original 12,
		// price 10, quantity 2 gives ITEM_DIS_ONLY 4. Otherwise ITEM_DIS_ONLY keeps its previous
		// value.
		double itemDisOnly = dishManager.getPriceFormatted(decimalFormat,od.getOriginalPriceVal(null) - od.getPriceValue());
		if(itemDisOnly > 0){
			ITEM_DIS_ONLY = dishManager.getPriceFormatted(decimalFormat,itemDisOnly * QTY);
		}
		TOTAL_NET_PRICE = ITEMS_SALES;
		double itemBillDis = 0;
		// For dish ids at or below the virtual value-discount id, both sales fields are still
		// equal here, so the bill discount is 0 and the percentage is not applied. Otherwise gross
		// 20 with a 10% bill discount gives ITEMS_SALES 18 and itemBillDis 2.
		if(od.getDishId()<=OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL){
			itemBillDis = ITEM_GROSS_SALES - ITEMS_SALES;
		}else if (billDiscountPer > 0) {
			ITEMS_SALES = dishManager.getPriceFormatted(decimalFormat,ITEMS_SALES * (100 - billDiscountPer) / 100);
			TOTAL_NET_PRICE = ITEMS_SALES;
			itemBillDis = dishManager.getPriceFormatted(decimalFormat,ITEM_GROSS_SALES - ITEMS_SALES);
		}
		TOTAL_NET_PRICE = ITEMS_SALES;
		ITEM_BILL_DIS = itemBillDis;
		TAX_BEFORE_DIS = 0;
		// The pre-tax charge is a percentage of gross sales, taken before the bill discount. A
		// negative value marks a rebate: its sign is dropped and no discounted share is taken from
		// it.
		if (taxBeforeDiscountPer != 0 && od.canPreTax()) {
			boolean isTaxRebate = false;
			if (taxBeforeDiscountPer < 0) {
				isTaxRebate = true;
				taxBeforeDiscountPer = -taxBeforeDiscountPer;
			}

			TAX_BEFORE_AMT = ITEM_GROSS_SALES;
			double tax_value = 0;
			// A non-positive line whose price name contains "[DA]", or the virtual value-discount
			// line, gets no pre-tax amount and sets IS_AMOUNT_DISCOUNT, which later keeps both
			// taxes off the pre-tax part.
			if(ITEM_GROSS_SALES <= 0 && (od.getPriceName()!=null&&od.getPriceName().contains("[DA]") || od.getDishId()==OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL)){
				IS_AMOUNT_DISCOUNT = true;
			}else
				tax_value = ITEM_GROSS_SALES * taxBeforeDiscountPer / 100;
			TAX_BEFORE_VAL = dishManager.getPriceFormatted(decimalFormat,tax_value);

			TAX_BEFORE_AFTER_DISCOUNT_VAL = TAX_BEFORE_VAL;
			TAX_BEFORE_NET = TAX_BEFORE_AFTER_DISCOUNT_VAL;

			// The bill discount also shrinks the charge, and the removed part counts as bill
			// discount: gross 20, charge 10% and discount 10% give TAX_BEFORE_VAL 2, an
			// after-discount value of 1.8, TAX_BEFORE_DIS 0.2 and itemBillDis 2.2.
			if (!isTaxRebate && billDiscountPer > 0) {
				TAX_BEFORE_AFTER_DISCOUNT_VAL = dishManager.getPriceFormatted(decimalFormat,TAX_BEFORE_VAL * (100 - billDiscountPer)/ 100);//for tax after discount
				TAX_BEFORE_DIS = dishManager.getPriceFormatted(decimalFormat,TAX_BEFORE_VAL- TAX_BEFORE_AFTER_DISCOUNT_VAL);
				itemBillDis = dishManager.getPriceFormatted(decimalFormat,itemBillDis + TAX_BEFORE_DIS);
			}
			TAX_BEFORE_NET = TAX_BEFORE_AFTER_DISCOUNT_VAL;
		}else if(ITEM_GROSS_SALES <= 0 && (od.getPriceName()!=null&&od.getPriceName().contains("[DA]") || od.getDishId()==OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL)){
			IS_AMOUNT_DISCOUNT = true;
		}

		//Total bill discount includes pre-tax
		BILL_DIS = itemBillDis;

		//Before taxation only for subtotal
		GROSS = SUB_TOTAL = dishManager.getPriceFormatted(decimalFormat,ITEMS_SALES + TAX_BEFORE_AFTER_DISCOUNT_VAL);

		//Calculate tax for TAX1_AMT and TAX1_VAL
		double realTax1 = (TAX1_PER != 0 && (taxType == 0 || taxType == 2 || taxType == 4)) ? TAX1_PER
				: 0;
		// A negative rate means the price already contains the tax, so the tax is extracted as
		// amount × p / (100 + p) and subtracted from the net fields, with GROSS unchanged: 18 at
		// −5% gives 18 × 5 / 105 ≈ 0.857.
		if (realTax1 < 0)// Tax Rebate
		{
			double taxPer = realTax1 * -1;
			double taxAmt = TOTAL_NET_PRICE;
			double tax = dishManager.getPriceFormatted(decimalFormat,TOTAL_NET_PRICE * taxPer / (100 + taxPer));
			double taxSub=0;
			if(TAX_BEFORE_AFTER_DISCOUNT_VAL!=0&&!IS_AMOUNT_DISCOUNT){
				taxAmt+=TAX_BEFORE_AFTER_DISCOUNT_VAL;
				taxSub=dishManager.getPriceFormatted(decimalFormat,TAX_BEFORE_AFTER_DISCOUNT_VAL * taxPer/(100+taxPer));
			}
			TOTAL_NET_PRICE = dishManager.getPriceFormatted(decimalFormat,TOTAL_NET_PRICE - tax);
			TAX_BEFORE_NET = dishManager.getPriceFormatted(decimalFormat,TAX_BEFORE_AFTER_DISCOUNT_VAL - taxSub);
			TAX1_VAL = dishManager.getPriceFormatted(decimalFormat,tax+taxSub);
			TAX1_AMT = dishManager.getPriceFormatted(decimalFormat,taxAmt);
		}
		else if (realTax1 > 0)
		{
			// A positive rate is added on top. With the earlier example, 18 × 5% = 0.9 plus 1.8 ×
			// 5% = 0.09 on the pre-tax part gives TAX1_VAL 0.99, TAX1_AMT 19.8 and GROSS 20.79.
			double taxAmt = TOTAL_NET_PRICE;
			double tax = dishManager.getPriceFormatted(decimalFormat,TOTAL_NET_PRICE * realTax1 / 100);
			double taxSub = 0;
			if(TAX_BEFORE_AFTER_DISCOUNT_VAL!=0&&!IS_AMOUNT_DISCOUNT){
				taxSub = dishManager.getPriceFormatted(decimalFormat,TAX_BEFORE_AFTER_DISCOUNT_VAL * realTax1 / 100);
				taxAmt += TAX_BEFORE_AFTER_DISCOUNT_VAL;
			}
			TAX1_AMT = dishManager.getPriceFormatted(decimalFormat,taxAmt);
			TAX1_VAL = dishManager.getPriceFormatted(decimalFormat,tax+taxSub);
			GROSS = GROSS + TAX1_VAL;
			GROSS = dishManager.getPriceFormatted(decimalFormat,GROSS);
		}else// Tax1 not applied to the item sales, only to the pre-tax part
		{
			// When taxType excludes tax 1 from item sales, a nonzero rate still applies to the
			// pre-tax part under the same rebate or add-on rules, and TAX1_AMT is then only that
			// part.
			if(TAX1_PER != 0 && TAX_BEFORE_AFTER_DISCOUNT_VAL!=0&&!IS_AMOUNT_DISCOUNT){
				if(TAX1_PER < 0)//tax rebate.
				{
					double taxPer = TAX1_PER*-1;
					double taxSub=0;
					if(TAX_BEFORE_AFTER_DISCOUNT_VAL!=0){
						taxSub = dishManager.getPriceFormatted(decimalFormat,TAX_BEFORE_AFTER_DISCOUNT_VAL * taxPer/(100+taxPer));
					}
					TAX_BEFORE_NET = dishManager.getPriceFormatted(decimalFormat,TAX_BEFORE_AFTER_DISCOUNT_VAL - taxSub);
					TAX1_VAL = taxSub;
					TAX1_AMT = dishManager.getPriceFormatted(decimalFormat,TAX_BEFORE_AFTER_DISCOUNT_VAL);
				}else if(TAX1_PER > 0){
					double taxSub = 0;
					if(TAX_BEFORE_AFTER_DISCOUNT_VAL!=0){
						taxSub = TAX_BEFORE_AFTER_DISCOUNT_VAL * TAX1_PER/100;
					}
					TAX1_VAL = dishManager.getPriceFormatted(decimalFormat,taxSub);
					GROSS += TAX1_VAL;
					GROSS = dishManager.getPriceFormatted(decimalFormat,GROSS);
					TAX1_AMT = dishManager.getPriceFormatted(decimalFormat,TAX_BEFORE_AFTER_DISCOUNT_VAL);
				}
			}
		}

		//Calculate tax for TAX2_AMT and TAX2_VAL
		double realTax2 = (TAX2_PER != 0 && (taxType == 0 || taxType == 3 || taxType == 4)) ? TAX2_PER
				: 0;
		// Uses the same rebate formula as tax 1, but starts from TOTAL_NET_PRICE already reduced
		// by any tax-1 rebate, and covers the pre-tax part only when taxAfter is set.
		if (realTax2 < 0)// Tax Rebate
		{
			double taxAmt = TOTAL_NET_PRICE;
			double tax = dishManager.getPriceFormatted(decimalFormat,TOTAL_NET_PRICE * realTax2 * -1 / (100 + realTax2 * -1));
			double taxSub=0;
			if(taxAfter && TAX_BEFORE_AFTER_DISCOUNT_VAL!=0&&!IS_AMOUNT_DISCOUNT){
				taxSub = dishManager.getPriceFormatted(decimalFormat,TAX_BEFORE_AFTER_DISCOUNT_VAL * realTax2 * -1 / (100 + realTax2 * -1));
				taxAmt += TAX_BEFORE_AFTER_DISCOUNT_VAL;
			}
			TOTAL_NET_PRICE = dishManager.getPriceFormatted(decimalFormat,TOTAL_NET_PRICE - tax);
			TAX_BEFORE_NET = dishManager.getPriceFormatted(decimalFormat,TAX_BEFORE_NET - taxSub);
			TAX2_VAL = dishManager.getPriceFormatted(decimalFormat,tax + taxSub);
			TAX2_AMT = dishManager.getPriceFormatted(decimalFormat,taxAmt);
		}
		else if (realTax2 > 0)
		{
			double taxAmt = TOTAL_NET_PRICE;
			double tax = dishManager.getPriceFormatted(decimalFormat,TOTAL_NET_PRICE * realTax2 / 100);
			double taxSub=0;
			if (taxAfter&&TAX_BEFORE_AFTER_DISCOUNT_VAL!=0&&!IS_AMOUNT_DISCOUNT) {
				taxSub = dishManager.getPriceFormatted(decimalFormat,TAX_BEFORE_AFTER_DISCOUNT_VAL * realTax2 / 100);
				taxAmt += TAX_BEFORE_AFTER_DISCOUNT_VAL;
			}
			TAX2_VAL = dishManager.getPriceFormatted(decimalFormat,tax + taxSub);
			GROSS = GROSS + TAX2_VAL;
			GROSS = dishManager.getPriceFormatted(decimalFormat,GROSS);
			TAX2_AMT = dishManager.getPriceFormatted(decimalFormat,taxAmt);
		} else if(realTax2 == 0)// Tax2 not applied to the item sales, only to the pre-tax part
		{
			// Without taxAfter, a line that taxType excludes from tax 2 gets no tax 2 at all.
			if(taxAfter && TAX2_PER != 0 && TAX_BEFORE_AFTER_DISCOUNT_VAL != 0&&!IS_AMOUNT_DISCOUNT){
				if(TAX2_PER < 0)//tax rebate.
				{
					double taxPer = TAX2_PER*-1;
					double taxSub = dishManager.getPriceFormatted(decimalFormat,TAX_BEFORE_AFTER_DISCOUNT_VAL * taxPer/(100+taxPer));
					TAX_BEFORE_NET = dishManager.getPriceFormatted(decimalFormat,TAX_BEFORE_NET - taxSub);
					TAX2_VAL = taxSub;
					TAX2_AMT = dishManager.getPriceFormatted(decimalFormat,TAX_BEFORE_AFTER_DISCOUNT_VAL);
				}else if(TAX2_PER > 0){
					double taxSub = TAX_BEFORE_AFTER_DISCOUNT_VAL * TAX2_PER/100;
					TAX2_VAL = dishManager.getPriceFormatted(decimalFormat,taxSub);
					GROSS += TAX2_VAL;
					GROSS = dishManager.getPriceFormatted(decimalFormat,GROSS);
					TAX2_AMT = dishManager.getPriceFormatted(decimalFormat,TAX_BEFORE_AFTER_DISCOUNT_VAL);
				}
			}
		}
		// The bill discount added here already includes the pre-tax share it removed.
		TOTAL_DIS = dishManager.getPriceFormatted(decimalFormat,ITEM_DIS_ONLY + BILL_DIS);

		//Calculation for member rewards amount
		if(isCalculateMemberRewards) {
			// Rewards are based on the net price after rebates. When that price is not positive,
			// TOTAL_MEMBER_AMT keeps its previous value.
			if(TOTAL_NET_PRICE > 0) {
				double memberRewardsPer = getMemberRewards(od, od.getMemberRewardPer());
				if (memberRewardsPer != 0) {
					TOTAL_MEMBER_AMT = dishManager.getPriceFormatted(decimalFormat,TOTAL_NET_PRICE * memberRewardsPer / 100);
				} else {
					TOTAL_MEMBER_AMT = 0;
				}
			}
		}
		return true;
	}

	/**
	 * Returns 0 when the line's member type contains "p:pineapple". Otherwise it returns the
	 * percentage extracted from the dish and price names with the "MI" marker, or
	 * defaultPercentage when none is found.
	 */
	public static double getMemberRewards(OrderDetail od,double defaultPercentage) {
		String memberType = od.getItemMember();
		if (!TextUtils.isEmpty(memberType) && memberType.contains("p:pineapple")) {
			return 0;
		} else {
			if(od!=null){
				Double percentage = DishManager.extractPercentage(od.getDishName(),od.getPriceName(), "MI");
				if(percentage!=null){
					return percentage;
				}
			}
		}
		return defaultPercentage;
	}

	//Sub Total
	public double ITEM_ORIGINAL_SALES = 0;
	public double ITEM_DIS_ONLY = 0;
	public double ITEM_GROSS_SALES = 0;
	public double ITEM_BILL_DIS = 0;
	public double ITEMS_SALES = 0;
	public double TAX_BEFORE_AMT = 0;
	public double TAX_BEFORE_VAL = 0;
	public double TAX_BEFORE_DIS = 0;
	/**
	 * Pre-tax charge after the bill discount; it feeds SUB_TOTAL and the pre-tax part of both
	 * taxes.
	 */
	public double TAX_BEFORE_AFTER_DISCOUNT_VAL = 0;
	public double BILL_DIS = 0;
	public double SUB_TOTAL = 0;

	public double TOTAL_NET_PRICE = 0;
	public double TAX_BEFORE_NET=0;//It is the sales after minus the tax rebate
	public double TOTAL_MEMBER_AMT = 0;//The member rewards amount
	public double TAX1_VAL = 0;
	public double TAX1_AMT = 0;
	public double TAX2_VAL = 0;
	public double TAX2_AMT = 0;
	/**
	 * SUB_TOTAL plus each tax that is added on top; rebated taxes are not added.
	 */
	public double GROSS = 0;
	public double TOTAL_DIS = 0;//Bill and item discounts

	public double TAX1_PER = 0;
	public double TAX2_PER = 0;

	/**
	 * Set true by cal for value-discount lines and never reset by it.
	 */
	public boolean IS_AMOUNT_DISCOUNT = false;
}

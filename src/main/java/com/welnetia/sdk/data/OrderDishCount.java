/*
 * Holds one aggregated report row for a dish: count, prices, totals, taxes and the OrderDetail
 * lines behind it. duplicate seeds a new empty row with the same identity and pricing, getItemName
 * and getType build display text from the price fields, and exportFile flattens the row into
 * pipe-separated fields.
 */
package com.welnetia.sdk.data;

import android.text.TextUtils;

import com.welnetia.sdk.DishManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class OrderDishCount {
	public int dishId;
	public String dishName;
	public String dishNameOnly;
	public int count = 0;
	public int saleType = 0;
	public String sPriceVal = null;
	public Double priceVal = 0D;
	public Double priceValOrg = 0D;
	public Double total = 0D;
	public Double discount = 0D;
	public Double tax1 = 0D;
	public Double tax2 = 0D;
	public List<OrderDetail> lOrderDetail = null;
	public long smsId;
	public String prepareStation;
	public String category;
	public String masterId;
	public long sort;
	public int status;

	/**
	 * Formatted original price, filled on first need by getItemName and then reused even if
	 * priceValOrg changes.
	 */
	String sPriceValOrg = null;

	/**
	 * Copies identity, pricing and taxes, but starts count, total and discount at zero with a new
	 * empty detail list, ready to collect a new group.
	 */
	public OrderDishCount duplicate() {
		OrderDishCount dc = new OrderDishCount();
		dc.dishId = dishId;
		dc.dishName = dishName;
		dc.dishNameOnly = dishNameOnly;
		dc.count = 0;
		dc.saleType = saleType;
		dc.sPriceVal = sPriceVal;
		dc.priceVal = priceVal;
		dc.priceValOrg = priceValOrg;
		dc.total = dc.discount = 0D;
		dc.prepareStation = prepareStation;
		dc.category = category;
		dc.masterId = masterId;
		dc.smsId = smsId;
		dc.lOrderDetail = new ArrayList<OrderDetail>();
		dc.sort = sort;
		dc.status = status;
		dc.tax1 = tax1;
		dc.tax2 = tax2;
		return dc;
	}

	public String getDishName() {
		return (null == dishName ? "" : dishName);
	}

	public int getDishId() {
		return dishId;
	}
	
	public String getItemName(boolean showPrice) {
		StringBuilder strBuilder = new StringBuilder();

		if (TextUtils.isEmpty(masterId))
			strBuilder.append(dishNameOnly);
		else
			strBuilder.append("[" + masterId + "] " + dishNameOnly);
		
		if (showPrice && !TextUtils.isEmpty(sPriceVal)) {
			strBuilder.append(" " + sPriceVal);
		}
		
		// The original price is shown only when it is nonzero and differs from the current price;
		// without a DishManager it is left out and formatting is tried again on the next call.
		if (priceValOrg != 0D && (Double.compare(priceValOrg, priceVal) != 0)) {
			if(sPriceValOrg == null){
				DishManager manager = DishManager.getInstance();
				if(manager != null){
					sPriceValOrg = manager.formatPrice(priceValOrg, false);
				}
			}
			if(sPriceValOrg != null){
				strBuilder.append(" @ " + sPriceValOrg);
			}
		}
		
		if (discount > 0D) {
			strBuilder.append(" #D");
		}
		
		// The virtual value-discount row ignores the text built above and returns a fixed label.
		if (this.dishId == OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL)
			return "Dollar Discount";

		return strBuilder.toString();
	}

	public String getType() {
		if (this.dishId == OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL)
			return "Bill Discount By Value";
		return getPriceComment(priceValOrg, priceVal, discount);
	}

	/**
	 * Original 10, price 8 and discount 1 give "Item Discount, Bill Discount"; original and price
	 * both -5 give "Coupon" with no bill suffix, since the price is not positive; no match and no
	 * discount returns null.
	 */
	public static String getPriceComment(double PriceValOrg, double PriceVal, double discount) {

		String priceName = null;
		if (PriceVal == 0 && PriceValOrg > 0)
			priceName = "Complimentary";
		else if (PriceValOrg > PriceVal)
			priceName = "Item Discount";
		else if (PriceVal < 0)
			priceName = "Coupon";

		if (discount > 0 && PriceVal > 0) {
			if (TextUtils.isEmpty(priceName))
				priceName = "Bill Discount";
			else
				priceName += ", Bill Discount";
		}
		return priceName;
	}

	/**
	 * Writes transId|clerk|dishId|smsId|name|count|price|discount|net, removing newlines and pipes
	 * from the name so the field count holds; count is padded to two digits (3 gives "03") and net
	 * is total minus discount, so 30 and 5 give "25.00".
	 */
	public String exportFile(String transId, String clerk) {
		NumberFormat formatter = new DecimalFormat("#0.00");
		NumberFormat formatter2 = new DecimalFormat("00");
		StringBuilder sb = new StringBuilder();
		sb.append(transId + "|");
		sb.append(clerk + "|");
		sb.append(Integer.toString(dishId) + "|");
		sb.append(Long.toString(smsId) + "|");
		sb.append(dishNameOnly.replace("\n", "").replace("|", "") + "|");

		sb.append(formatter2.format(count) + "|");
		sb.append(formatter.format(priceVal) + "|");
		sb.append(formatter.format(discount) + "|");
		double total;
		total = this.total - discount;
		sb.append(formatter.format(total));

		return sb.toString();
	}

}

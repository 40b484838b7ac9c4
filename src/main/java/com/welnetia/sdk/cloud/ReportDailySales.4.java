package com.welnetia.sdk.cloud;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.InventoryTransactionSummary;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.OrderDishCount;
import com.welnetia.sdk.printer.PrintJob;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ReportDailySales {

	DishManager manager;
	List<Order> lOrders;
	Summary totalPaid;
	HashMap<String, List<Order>> hCashier;
	HashMap<String, List<Order>> hWaiter;
	double[] salesByHour;
	public class Amount{
		Double amountBillDisc=0d, gross=0d, total=0d;
		int no = 0;
		public Double getTotal(){
			return total;
		}
		public int getNoOfBill(){
			return no;
		}
	}
	/**
	 * Fills the payment-type section of the template marked by sType. Each marker pair must be in
	 * the template, start before end, or substring throws.
	 */
	private StringBuilder getReportPaymentDetailPaymentType(String actualHTML, boolean true_for_include_payment_detail, String sType, HashMap<String, Amount> hPaid, HashMap<String, Amount> hRefund){
		String html = actualHTML;
		// With no payments and no refunds, only the "direct" template keeps its layout, with the
		// item and refund blocks removed and every total shown as "-"; any other type returns an
		// empty builder.
		if(hPaid.isEmpty() && hRefund.isEmpty()){
			if(hPaid.isEmpty() && hRefund.isEmpty())
				if("direct".equals(sType)){
					StringBuilder sbF = new StringBuilder();
					sbF.append(html.replace(html.substring(html.indexOf("<!--start-"+sType+"-payment-type-item-->"), html.indexOf("<!--end-"+sType+"-payment-type-item-->")),""));
					html = sbF.toString();
					sbF = new StringBuilder();
					sbF.append(html.replace(html.substring(html.indexOf("<!--start-"+sType+"-payment-type-refund-title-->"), html.indexOf("<!--end-"+sType+"-payment-type-refund-title-->")),""));
					html = sbF.toString();
					sbF = new StringBuilder();
					sbF.append(html.replace(html.substring(html.indexOf("<!--start-"+sType+"-payment-type-refund-sub-title-->"), html.indexOf("<!--end-"+sType+"-payment-type-refund-sub-title-->")),""));
					html = sbF.toString();
					sbF = new StringBuilder();
					sbF.append(html.replace(html.substring(html.indexOf("<!--start-"+sType+"-payment-type-total-refund-->"), html.indexOf("<!--end-"+sType+"-payment-type-total-refund-->")),""));
					html = sbF.toString();
					sbF = new StringBuilder();
					sbF.append(html.replace("<!--"+sType+"-total-paid-bill-->", "-")
							.replace("<!--"+sType+"-total-paid-amount-before-discount-->", "-")
							.replace("<!--"+sType+"-total-paid-amount-->", "-")
							.replace("<!--"+sType+"-total-refund-bill-->", "-")
							.replace("<!--"+sType+"-total-refund-amount-->", "-"));
					html = sbF.toString();
					return sbF;
				}
			else
				return new StringBuilder();
		}
		else{
			StringBuilder pTypes = new StringBuilder();
			List<String> sList = new ArrayList<String>();
			double dTotalPaidBDis =0;
			double dTotalPaidGross = 0;
			double dTotalPaidAfter =0;
			double dTotalRefund =0;
			int noOfPaidBill = 0;
			int noOfRefundBill = 0;
			for (Map.Entry<String, Amount>entryPaid : hPaid.entrySet()){
				String payment_type = entryPaid.getKey();
				if(pTypes.length() == 0)
					pTypes.append(payment_type);
				else
					pTypes.append(", "+payment_type);
				Amount model  = entryPaid.getValue();
				// A payment type with payments but no refunds gets an empty Amount, so its refund
				// cells show zero bills and a zero amount.
				Amount paymentTypeModel = hRefund.get(payment_type);
				if(paymentTypeModel == null)
					paymentTypeModel = new Amount();
				// Each payment type starts from a fresh copy of the item block between the start
				// and end markers, so every type gets its own row with its own values.
				String detailPayment = html.substring(html.indexOf("<!--start-"+sType+"-payment-type-item-->"), html.indexOf("<!--end-"+sType+"-payment-type-item-->"));
				detailPayment = detailPayment.replace("<!--payment-type-->", payment_type)
						.replace("<!--"+sType+"-paid-bill-->", String.valueOf(model.no))
						.replace("<!--"+sType+"-paid-amount-before-discount-->", manager.formatPrice( model.amountBillDisc, true))
						.replace("<!--"+sType+"-paid-amount-gross-->", manager.formatPrice( model.gross, true))
						.replace("<!--"+sType+"-paid-amount-->", manager.formatPrice( model.total, true))
						.replace("<!--"+sType+"-refund-bill-->", String.valueOf(paymentTypeModel.no))
						.replace("<!--"+sType+"-refund-amount-->", manager.formatPrice( paymentTypeModel.total, true));
				dTotalPaidBDis += model.amountBillDisc;
				dTotalPaidAfter += model.total;
				dTotalRefund += paymentTypeModel.total;
				noOfPaidBill += model.no;
				noOfRefundBill += paymentTypeModel.no;
				dTotalPaidGross += model.gross;
				sList.add(detailPayment);
			}
			
			for(Map.Entry<String, Amount>entryRefund : hRefund.entrySet()){
				String payment_type = entryRefund.getKey();
				Amount paymentTypeModel = entryRefund.getValue();
				// Refunds for a type with no payments are still added to the refund totals, so the
				// total refund line covers every refunded type.
				if(!hPaid.containsKey(payment_type)){//no paid but refunded.
					for (int p = 0; p < sList.size(); p++) {
						String detail_payment = sList.get(p);
						if(detail_payment.contains(payment_type)){
							sList.get(p).replace("<!--"+sType+"-refund-bill-->", String.valueOf(paymentTypeModel.no))
							.replace("<!--"+sType+"-refund-amount-->", manager.formatPrice( paymentTypeModel.total, true));
						}
					}
					dTotalRefund += paymentTypeModel.total;
					noOfRefundBill += paymentTypeModel.no;
				}
			}
			html = html.replace("<!--"+sType+"-total-paid-bill-->", String.valueOf(noOfPaidBill))
					.replace("<!--"+sType+"-total-paid-amount-before-discount-->", manager.formatPrice( dTotalPaidBDis, true))
					.replace("<!--"+sType+"-total-paid-amount-gross-->", manager.formatPrice( dTotalPaidGross, true))
					.replace("<!--"+sType+"-total-paid-amount-->", manager.formatPrice( dTotalPaidAfter, true))
					.replace("<!--"+sType+"-total-refund-bill-->", String.valueOf(noOfRefundBill))
					.replace("<!--"+sType+"-total-refund-amount-->", manager.formatPrice( dTotalRefund, true));
			// The refund title, sub-title, total line and the refund part of every row are removed
			// only when no refund bill was counted at all.
			boolean need_refund_section = noOfRefundBill==0?false:true;
			if(!need_refund_section){
				StringBuilder sbF = new StringBuilder();
				sbF.append(html.replace(html.substring(html.indexOf("<!--start-"+sType+"-payment-type-refund-title-->"), html.indexOf("<!--end-"+sType+"-payment-type-refund-title-->")),""));
				html = sbF.toString();
				sbF = new StringBuilder();
				sbF.append(html.replace(html.substring(html.indexOf("<!--start-"+sType+"-payment-type-refund-sub-title-->"), html.indexOf("<!--end-"+sType+"-payment-type-refund-sub-title-->")),""));
				html = sbF.toString();
				sbF = new StringBuilder();
				sbF.append(html.replace(html.substring(html.indexOf("<!--start-"+sType+"-payment-type-total-refund-->"), html.indexOf("<!--end-"+sType+"-payment-type-total-refund-->")),""));
				html = sbF.toString();
				for (int j = 0; j < sList.size(); j++) {
					StringBuilder sbF1 = new StringBuilder();
					String new_detailPayment = sList.get(j); 
					// Each row still holds its own refund item markers, so they are cut from every
					// row, not from the template.
					sbF1.append(new_detailPayment.replace(new_detailPayment.substring(new_detailPayment.indexOf("<!--start-"+sType+"-payment-type-refund-item-->"), new_detailPayment.indexOf("<!--end-"+sType+"-payment-type-refund-item-->")),""));
					sList.set(j, sbF1.toString());
				}
			}			
			// The item block is read again from the template after the totals are filled in, so
			// this is the untouched placeholder that the joined per-type rows replace.
			String setList = html.substring(html.indexOf("<!--start-"+sType+"-payment-type-item-->"), html.indexOf("<!--end-"+sType+"-payment-type-item-->"));
			StringBuilder sbContent = new StringBuilder();
			for (int i = 0; i < sList.size(); i++)
				sbContent.append(sList.get(i));
			return new StringBuilder(html.replace(setList, sbContent));
		}
		return new StringBuilder(html);
	}
	private StringBuilder getReportSummary(List<OrderDishCount> lstBestSellers, List<InventoryTransactionSummary> stockDetailList, boolean true_for_direct_false_table){
		StringBuilder sb = new StringBuilder();
		List<String> sListRefA =  new ArrayList<String>();
		List<String> sListRefB =  new ArrayList<String>();
		String sBestItem = "--";
		String sWaiterBestSales = "--";
		String sCashierBestSales = "--";
		// -1 means no stock list was given, and it shows as "--" instead of a count.
		int lowStock = -1;
		int i=0;
		if(stockDetailList != null){
			lowStock = 0;
			while (i < stockDetailList.size()) {
				InventoryTransactionSummary stockReport  = stockDetailList.get(i);
				if(stockReport.isBelowLevel()){
					lowStock++;
				}
				i++;
			}
		}
		long totalDiningDuration = 0;
		int noOfBill = 0;
		// Dining time runs from the order's first creation to when a matching detail was marked
		// "PAID". Each order counts once because of the break.
		for(Order o : lOrders){
			for(OrderDetail detail : o.getAll(false)){
				// status 7 is the paid status
				if(o.getStatus() == detail.getStatus() && detail.getStatus() == 7){
					totalDiningDuration += detail.getModifiedTime("PAID") - o.getFirstCreateTime();
					noOfBill++;
					break;
				}
			}
		}
		// With no paid bills, the average is 0 instead of dividing by zero.
		long avgDiningDuration = noOfBill==0?0:(totalDiningDuration/noOfBill);
		if(lstBestSellers != null && lstBestSellers.size() > 0){
			int bestCount = 0;
			double bestSales = 0;
			for(OrderDishCount odCount: lstBestSellers){
				int count = odCount.count;
				double dSale = odCount.priceVal*odCount.count-odCount.discount;
				// Ties on count go to the higher net sale, for example 5 sold at 3.00 with 1.00
				// discount (14.00) beats 5 sold at 2.50 (12.50).
				if(count > bestCount || (count == bestCount && dSale>bestSales)){
					bestCount = odCount.count;
					bestSales = dSale;
					sBestItem = PrintJob.getEnglishDishName(odCount.dishNameOnly)
							+" ("+manager.formatPrice( odCount.priceVal*odCount.count-odCount.discount, true)+")";
				}
			}
		}
		Set<String> keySet = hWaiter.keySet();
	    ArrayList<String> listOfKeys = new ArrayList<String>(keySet);
		// Keys are sorted and only a strictly larger amount replaces the leader, so on a tie the
		// name first in order wins.
		Collections.sort(listOfKeys);
		Object maxCount[] = null;
		for(String key: listOfKeys){
			double amount = 0;
			List<Order> lst = hWaiter.get(key);
			for(Order o : lst){
				if(o.getStatus()==7){
					o.getTotalDishCount();
					// Waiter sales take the printed subtotal less the order's discount percent,
					// for example 200.00 at 10 percent gives 180.00.
					amount += o.getPrintedSubTotal()*(100.0-o.getDiscount())/100.0;
				}
			}
			if(maxCount == null){
				maxCount = new Object[2];
				maxCount[0] = key;
				maxCount[1] = amount;
			}
			else if(amount>(Double)maxCount[1]){
				maxCount[0] = key;
				maxCount[1] = amount;
			}
		}
		if(maxCount != null){
			sWaiterBestSales = (String)maxCount[0]
					+" ("+manager.formatPrice( (Double)maxCount[1], true)+")";
		}
		keySet = hCashier.keySet();
	    listOfKeys = new ArrayList<String>(keySet);
		Collections.sort(listOfKeys);
		maxCount = null;
		for(String key: listOfKeys){
			double amount = 0;
			List<Order> lst = hCashier.get(key);
			for(Order o : lst){
				if(o.getStatus()==7){
					o.getTotalDishCount();
					// Cashier sales use the collected amount, not the discounted subtotal used for
					// waiters.
					amount += o.getCollectedAmount();
				}
			}
			if(maxCount == null){
				maxCount = new Object[2];
				maxCount[0] = key;
				maxCount[1] = amount;
			}
			else if(amount>(Double)maxCount[1]){
				maxCount[0] = key;
				maxCount[1] = amount;
			}
		}
		if(maxCount != null){
			sCashierBestSales = (String)maxCount[0]
					+" ("+manager.formatPrice( (Double)maxCount[1], true)+")";
		}
		sListRefA.add("Sales");
		if(totalPaid.allPaidTotal > 0)
			sListRefB.add(manager.formatPrice( totalPaid.allPaidTotal, true));
		else
			sListRefB.add(manager.formatPrice( (double)0, true));
		sListRefA.add("Inventory");
		sListRefB.add(lowStock < 0 ? "--" : lowStock+" Stock Low");
		sListRefA.add("Average Bill Size");
		// The check on allPaidTotal also covers the division by count when nothing has been paid.
		if(totalPaid.allPaidTotal > 0)
			sListRefB.add(manager.formatPrice( totalPaid.allPaidTotal/((double)totalPaid.count), true));
		else
			sListRefB.add(manager.formatPrice( (double)0, true));
		sListRefA.add("Average Sales/Hour");
		if(totalPaid.allPaidTotal > 0){
			int num_hr = 0;
			// Only hours with sales above zero count, so quiet hours do not lower the average. For
			// example 600.00 across 3 selling hours gives 200.00 an hour.
			for(i=0; i < salesByHour.length; i++){
				if(salesByHour[i]>0.0)
					num_hr++;
			}
			if(num_hr>0){
				sListRefB.add(manager.formatPrice( totalPaid.allPaidTotal/((double)num_hr), true));
			}else{
				sListRefB.add(manager.formatPrice( (double)0, true));
			}
		}
		else
			sListRefB.add(manager.formatPrice( (double)0, true));
		sListRefA.add("Average Dining Duration");
		// Minutes and seconds are taken modulo 60 so each shows only what is left after the larger
		// unit. For example 5,430,000 ms is 1 hour, 30 mins and 30 seconds.
		long hours = TimeUnit.MILLISECONDS.toHours(avgDiningDuration);
		long mins = TimeUnit.MILLISECONDS.toMinutes(avgDiningDuration) % 60;
		long secs = TimeUnit.MILLISECONDS.toSeconds(avgDiningDuration) % 60;
		// The hours form is used only when both hours and minutes are above zero. Otherwise
		// minutes, then seconds, then "0" are tried in turn.
		if(hours> 0 && mins > 0){
			sListRefB.add(String.format("%s hours %s mins", hours, mins));
		}
		else{
			if(mins > 0)
				sListRefB.add(String.format("%s mins", mins));
			else if(secs > 0)
				sListRefB.add(String.format("%s seconds", secs));
			else
				sListRefB.add("0");
		}
		sListRefA.add("Top Selling Item");
		sListRefB.add(sBestItem);
		sListRefA.add("Top Waiter");
		sListRefB.add(sWaiterBestSales);
		sListRefA.add("Top Cashier");
		sListRefB.add(sCashierBestSales);
		// sListRefA holds the labels and sListRefB the values, added in pairs, so both lists must
		// keep the same order and length.
		sb.append(HTMLWriter.addTableByCol("", false, new String[]{"Item", "Summary"}, sListRefA, sListRefB, new ArrayList<String>(), new ArrayList<String>(), false));
		return sb;
	}
}

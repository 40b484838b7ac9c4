package com.welnetia.sdk.cloud;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cashDrawer.UserCashDrawerCount;
import com.welnetia.sdk.data.Declaration;
import com.welnetia.sdk.data.Employee;
import com.welnetia.sdk.data.Inventory;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportDailySales {

	DishManager manager;
	DecimalFormat formatter;

	public class NameComparator implements Comparator<Inventory>
	{
		@Override
		public int compare(Inventory obj1, Inventory obj2)
		{
			// Descending order by name
			String sortKey1 = obj1.getName();
			String sortKey2 = obj2.getName();
			// Arguments are swapped to reverse the natural order. A null name throws.
			return sortKey2.compareTo(sortKey1);
		}
	}
	/**
	 * A running total per payment type. The fields start at zero so that a fresh instance stands
	 * for "no amount".
	 */
	public class Amount{
		Double amountBillDisc = 0.0;
		Double gross = 0.0;
		Double total = 0.0;
		int no = 0;

		public Double getTotal() {
			return total;
		}

		public int getNoOfBill() {
			return no;
		}
	}

	private StringBuilder getReport_RoleSummaryDiscount(boolean isHtml, String type, HashMap<String, List<Order>> distinctRoles, boolean acutalAmount) {
    	StringBuilder buf= new StringBuilder();

		// Returns an empty builder for a null or empty map, so no header is written.
		if (distinctRoles == null || distinctRoles.isEmpty())
			return buf;
        if (isHtml)
        	buf.append(HTMLWriter.addHeader1(type + " Bill Discount"));
        String columnName[] = new String[]{type, "No of Bill", "Bill Disc","Collected"};
        if (acutalAmount) {
        	columnName[3] = "Collected (Total)";
        }
        Set<String> keys = distinctRoles.keySet();

        List<String> roles = new ArrayList<String>(keys); // collectionFromMap
        java.util.Collections.sort(roles);

        List<String> data_Col0 = new ArrayList<String>();//roles
        List<String> data_Col = new ArrayList<String>();//no of bill
        List<String> data_Col2 = new ArrayList<String>();//bill discount
        List<String> data_Col3 = new ArrayList<String>();//collected
		for (String role : roles) {
            Double billDiscount = 0.0;
            Double amount = 0.0;
            int qty = 0;
            for (Order order : distinctRoles.get(role)) {
            	// only paid orders are counted
            	if (order.getStatus() != 7) {
            		continue;
            	}
            	qty ++;
            	billDiscount += order.getDiscountAmount();
            	if (acutalAmount)
            		amount += order.getPrintedActualTotal();
            	else
                	amount +=  order.getPrintedSubTotal() * (100-order.getDiscount()) / 100.0;
        	}
            // Roles whose paid orders carry no bill discount are left out, so this table can have
            // fewer rows than the role list.
            if (billDiscount>0) {
            	data_Col0.add(role);
				data_Col.add(Integer.toString(qty));
            	data_Col2.add(manager.formatPrice(billDiscount, false));//Bill discount
            	data_Col3.add(manager.formatPrice(amount, false));//Collected
        	}

		}
		// HTML shows all four columns. Text drops the bill count and uses shorter headings.
		if (isHtml)
        	buf.append(HTMLWriter.addTableByCol(null, columnName, data_Col0, data_Col, data_Col2,data_Col3, null, false));
        else {
        	columnName = new String[]{type,"Bill Disc","Amount"};
            if (acutalAmount) {
            	columnName[2] = "Collected";
            }
            buf.append(TextWriter.addTableByCol(type + " Bill Disc Summary", columnName, data_Col0, data_Col2,data_Col3, false));
        }
		return buf;
    }

	private StringBuilder getReport_RoleSummary(boolean isHtml, String type, HashMap<String, List<Order>> distinctRoles, boolean acutalAmount) {
    	StringBuilder buf= new StringBuilder();
        if (distinctRoles == null || distinctRoles.isEmpty())
        	return buf;
        if (isHtml)
        	buf.append(HTMLWriter.addHeader1(type + " Sales Details"));
        String columnName[] = new String[]{type, "No of Order", "No of Items","Amount"};
        if (acutalAmount) {
        	columnName[3] = "Collected (Total)";
        }
        Set<String> keys = distinctRoles.keySet();

        List<String> roles = new ArrayList<String>(keys); // collectionFromMap
        java.util.Collections.sort(roles);

        List<String> data_Col0 = new ArrayList<String>();//roles
        List<String> data_Col = new ArrayList<String>();//no. of order
        List<String> data_Col2 = new ArrayList<String>();//qty
        List<String> data_Col3 = new ArrayList<String>();//amt
		for (String role : roles) {
			int qty = 0;
            Double amount = 0.0;
            List<Order> orders = distinctRoles.get(role);
            for (Order order : orders) {
            	if (order.getStatus() != 7) {
                    continue;
                }
                qty += order.getTotalDishCount();
                if (acutalAmount)
                	amount += order.getPrintedActualTotal();
                else
                	amount +=  order.getPrintedSubTotal() * (100-order.getDiscount()) / 100.0;

        	}

        	data_Col0.add(role);
        	// The order count is the list size, including orders not at status 7, while items and
        	// amount count status 7 only.
        	data_Col.add(Integer.toString(orders.size()));
        	data_Col2.add(Integer.toString(qty));
        	data_Col3.add(manager.formatPrice(amount, false));

		}
		if (isHtml)
        	buf.append(HTMLWriter.addTableByCol(null, columnName, data_Col0, data_Col, data_Col2,data_Col3, null, false));
        else {
        	columnName = new String[]{type,"No of Items","Amount"};
            if (acutalAmount) {
            	columnName[2] = "Collected";
            }
            buf.append(TextWriter.addTableByCol(type + " Sales Summary", columnName, data_Col0, data_Col2,data_Col3, false));
        }
    	return buf;
    }
	private StringBuilder getReportRoleSummary(String htmlRoleTemplate, boolean acutalAmount, String type, HashMap<String, List<Order>> distinctRoles, boolean isPrintedTotal) {
    	StringBuilder buf= new StringBuilder();
        if (distinctRoles == null || distinctRoles.isEmpty())
        	return buf;

        Set<String> keys = distinctRoles.keySet();
        List<String> roles = new ArrayList<String>(keys);
        java.util.Collections.sort(roles);

		StringBuilder roleBuf = new StringBuilder();
		for (String role : roles) {
			int noQty = 0;
			double billDisc = 0;
			double grossTotal = 0;
            double amount = 0;
            List<Order> orders = distinctRoles.get(role);
            for (Order order : orders) {
            	if (order.getStatus() != 7) {
                    continue;
                }

            	noQty += order.getTotalDishCount();

            	// a discount by value without a percentage discount is counted from its virtual order detail
            	Double orderCountAsZeroBillDisc = 0.0;
            	boolean countAsZeroBillDisc = false;
            	// A value discount with no percentage discount is stored as a virtual order detail
            	// with a negative price, so its sign is flipped to get a positive bill discount.
            	// Example: a price value of -5.00 adds 5.00 to billDisc.
            	if (order.getDiscount() == 0 && order.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL)!=null) {
            		countAsZeroBillDisc = true;
            		orderCountAsZeroBillDisc = order.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL).getPriceValue();
            		billDisc += -1 * orderCountAsZeroBillDisc;
            	} else
            		billDisc += order.getDiscountAmount();

            	// Gross uses the printed total even when the amount column below uses a different
            	// source.
            	grossTotal += order.getPrintedTotal();
            	if (isPrintedTotal) {
            		amount += order.getCollectedAmount();
            	} else {
            		if (countAsZeroBillDisc)
                		amount += order.getPrintedSubTotal() + orderCountAsZeroBillDisc;
            		else
            			amount += order.getPrintedSubTotal() * (100-order.getDiscount()) / 100.0;
            	}
        	}

        	//get each row template
        	String rowTemp = htmlRoleTemplate.substring(htmlRoleTemplate.indexOf("<!--start-"+type + "-sales-item-->"), htmlRoleTemplate.indexOf("<!--end-"+type+"-sales-item-->"));
        	rowTemp = rowTemp.replace("<!--"+type+"-->", role);
        	// The bill count is the size of the whole list, so orders skipped for their status
        	// still count here, while items and amounts cover status 7 only.
        	rowTemp = rowTemp.replace("<!--no-of-bill-->", String.valueOf(orders.size()));
        	rowTemp = rowTemp.replace("<!--no-of-items-->", String.valueOf(noQty));
        	rowTemp = rowTemp.replace("<!--bill-discount-->", manager.formatPrice(billDisc, false));
        	rowTemp = rowTemp.replace("<!--total-gross-->", manager.formatPrice(grossTotal, false));
        	rowTemp = rowTemp.replace("<!--total-amount-->", manager.formatPrice(amount, false));

			roleBuf.append(rowTemp);
		}
		if (roleBuf.length() > 0) {
			String subTemplate = htmlRoleTemplate.substring(htmlRoleTemplate.indexOf("<!--start-"+type + "-sales-item-->"), htmlRoleTemplate.indexOf("<!--end-"+type+"-sales-item-->"));
			// Replacing the single row template with all built rows keeps the header and footer of
			// the template once. When every role is skipped or the map is empty, nothing is
			// appended, not even the header.
			buf.append(htmlRoleTemplate.replace(subTemplate, roleBuf));
		}
        return buf;
    }

	/**
	 * Builds one row per non-null history entry of every employee, dated with month-day and
	 * 24-hour time in the default time zone.
	 */
	private StringBuilder getEmployeeSummary(String htmlTimestampTemplate, List<Employee> employees) {
    	StringBuilder buf= new StringBuilder();
        SimpleDateFormat formatterDate = new SimpleDateFormat("MMM-dd");
        SimpleDateFormat formatterTime = new SimpleDateFormat("HH:mm");

        if (employees == null || employees.isEmpty())
        	return buf;

		StringBuilder itemBuf = new StringBuilder();
		for (Employee emp : employees) {
			for(Employee.Info employeeHistory : emp.getHistory()) {
				if (employeeHistory == null)
					continue;
				Date date = new java.util.Date(employeeHistory.getTimeStamp());
				String sDate = formatterDate.format(date);
				String sTime = formatterTime.format(date);

				String id = emp.getUserId();
				String action = employeeHistory.getAction();

	        	//get each row of the template
	        	String rowTemp = htmlTimestampTemplate.substring(htmlTimestampTemplate.indexOf("<!--start-employee-summary-item-->"), htmlTimestampTemplate.indexOf("<!--end-employee-summary-item-->"));
	        	rowTemp = rowTemp.replace("<!--id-->", id);
	        	rowTemp = rowTemp.replace("<!--date-->", sDate);
	        	rowTemp = rowTemp.replace("<!--time-->", sTime);
	        	rowTemp = rowTemp.replace("<!--action-->", action);
				itemBuf.append(rowTemp);
			}
		}
		if (itemBuf.length() > 0) {
			String subTemplate = htmlTimestampTemplate.substring(htmlTimestampTemplate.indexOf("<!--start-employee-summary-item-->"), htmlTimestampTemplate.indexOf("<!--end-employee-summary-item-->"));
			buf.append(htmlTimestampTemplate.replace(subTemplate, itemBuf));
		}
        return buf;
    }

	/**
	 * Valid only after totalPaid has been assigned elsewhere; before that it throws.
	 */
	public double getTotalPaid() {
		return totalPaid.allTotal;
	}

	Summary totalPaid;
	/**
	 * Builds the declaration section from one row per inventory that has a declaration. Returns an
	 * empty builder for a null or empty list, or when no inventory has a declaration.
	 */
	private StringBuilder getReportDeclarationSummary(String htmlDeclarationTemplate, List<Inventory> invs) {
    	StringBuilder buf= new StringBuilder();

        if (invs == null || invs.isEmpty())
        	return buf;

        //sort by name
        Collections.sort(invs, new NameComparator());

		StringBuilder itemBuf = new StringBuilder();
		for (Inventory inv : invs) {
			String name = inv.getName();
			Declaration declaration = inv.getDeclaration();
			if (declaration == null)
				continue;

			String strOutAmt = manager.formatPrice(declaration.getSalesAmount(), false);
			String strEftInAmt = manager.formatPrice(declaration.getOutAmount(0), false);
			// Index 0 is shown as the main payment amount. Indexes 1 and 2 are appended as a "+2 /
			// -1" note only when either is non-zero. They are printed raw, not through
			// formatPrice.
			if (declaration.getOutAmount(1).doubleValue()!=0 || declaration.getOutAmount(2).doubleValue()!=0)
				strEftInAmt+="<br>(+" + declaration.getOutAmount(2) + " / -" + declaration.getOutAmount(1) + ")";

			String strTotalAmt = manager.formatPrice(declaration.getExpectedAmount(), false);
			String strFloatAmt = "No declare";
			if (declaration.getFloatAmount()!=null)
				strFloatAmt = manager.formatPrice(declaration.getFloatAmount(), false);
			String strDeclarationAmt = "No declare";
			String note = "";
			if (declaration.getDeclarationAmount()!=null) {
				Double recordedSales = declaration.getRecordedSalesAmount();
				strDeclarationAmt = manager.formatPrice(declaration.getDeclarationAmount(), true);

				// warn when the sales changed after declaring, otherwise compare the declaration with the expected amount
				if (recordedSales!=null && recordedSales.doubleValue()!=declaration.getSalesAmount().doubleValue())
					note = "Sales (" + manager.formatPrice(recordedSales, false) + ") has been modified after Declaration.";
				else if (declaration.getDeclarationAmount().doubleValue()==declaration.getExpectedAmount().doubleValue()) {
					note = "Tally";
				} else if (declaration.getDeclarationAmount().doubleValue()>declaration.getExpectedAmount().doubleValue()) {
					double diff = declaration.getDeclarationAmount().doubleValue() - declaration.getExpectedAmount().doubleValue();
					note = "Not tally. Declaration is MORE - " + manager.formatPrice(diff, false);
				} else {
					double diff = declaration.getExpectedAmount().doubleValue() - declaration.getDeclarationAmount().doubleValue();
					note = "Not tally. Declaration is LESS - " + manager.formatPrice(diff, false);
				}
			}

        	//get each row of the template
        	String rowTemp = htmlDeclarationTemplate.substring(htmlDeclarationTemplate.indexOf("<!--start-declaration-summary-item-->"), htmlDeclarationTemplate.indexOf("<!--end-declaration-summary-item-->"));
        	rowTemp = rowTemp.replace("<!--payment-name-->", name);
        	rowTemp = rowTemp.replace("<!--open-balance-->", strFloatAmt);
        	rowTemp = rowTemp.replace("<!--total-sales-->", strOutAmt);
        	rowTemp = rowTemp.replace("<!--total-payment-->", strEftInAmt);
        	rowTemp = rowTemp.replace("<!--expected-total-->", strTotalAmt);
        	rowTemp = rowTemp.replace("<!--declaration-->", strDeclarationAmt);
        	rowTemp = rowTemp.replace("<!--note-->", note);
			itemBuf.append(rowTemp);
		}

		if (itemBuf.length() > 0) {

			String subTemplate = htmlDeclarationTemplate.substring(htmlDeclarationTemplate.indexOf("<!--start-declaration-summary-item-->"), htmlDeclarationTemplate.indexOf("<!--end-declaration-summary-item-->"));
			// The item rows must be replaced before the detail table markers are searched, because
			// both searches run on the updated template.
			htmlDeclarationTemplate = htmlDeclarationTemplate.replace(subTemplate, itemBuf);

			//detail table
			subTemplate = htmlDeclarationTemplate.substring(htmlDeclarationTemplate.indexOf("<!--start-declaration-detail-table-->"), htmlDeclarationTemplate.indexOf("<!--end-declaration-detail-table-->"));
			String table = HTMLWriter.addTableDeclaration(subTemplate, invs);
			htmlDeclarationTemplate = htmlDeclarationTemplate.replace(subTemplate, table);

			buf.append(htmlDeclarationTemplate);
		}
        return buf;
    }


	/**
	 * Builds one row per cash drawer user with the auto, manual and other open counts.
	 */
	private StringBuilder getReportOpenDrawerSummary(String htmlUserCashDrawerCount, List<UserCashDrawerCount> items) {
    	StringBuilder buf= new StringBuilder();

        if (items == null || items.isEmpty())
        	return buf;

		StringBuilder itemBuf = new StringBuilder();
		for (UserCashDrawerCount item : items) {

        	//get each row of the template
        	String rowTemp = htmlUserCashDrawerCount.substring(htmlUserCashDrawerCount.indexOf("<!--start-open-cashdrawer-item-->"), htmlUserCashDrawerCount.indexOf("<!--end-open-cashdrawer-item-->"));
        	rowTemp = rowTemp.replace("<!--user-name-->", item.getUser());
        	rowTemp = rowTemp.replace("<!--auto-->", Integer.toString(item.getAuto()));
        	rowTemp = rowTemp.replace("<!--manual-->", Integer.toString(item.getManual()));
        	rowTemp = rowTemp.replace("<!--others-->", Integer.toString(item.getUnknown()));
			itemBuf.append(rowTemp);
		}

		if (itemBuf.length() > 0) {

			String subTemplate = htmlUserCashDrawerCount.substring(htmlUserCashDrawerCount.indexOf("<!--start-open-cashdrawer-item-->"), htmlUserCashDrawerCount.indexOf("<!--end-open-cashdrawer-item-->"));
			htmlUserCashDrawerCount = htmlUserCashDrawerCount.replace(subTemplate, itemBuf);

			buf.append(htmlUserCashDrawerCount);
		}
        return buf;
    }

	private StringBuilder getReport_RoleSummary2(boolean isHtml, String type, HashMap<String, List<OrderDetail>> distinctRoles, boolean acutalAmount) {
    	StringBuilder buf= new StringBuilder();
        if (distinctRoles == null || distinctRoles.isEmpty())
        	return buf;
        if (isHtml)
        	buf.append(HTMLWriter.addHeader1(type + " Sales Details"));
        String columnName[] = new String[]{type, "No of Order", "No of Items","Amount"};
        if (acutalAmount) {
        	columnName[3] = "Collected (Total)";
        }
        Set<String> keys = distinctRoles.keySet();

        List<String> roles = new ArrayList<String>(keys); // collectionFromMap
        java.util.Collections.sort(roles);

        List<String> data_Col0 = new ArrayList<String>();//roles
        List<String> data_Col = new ArrayList<String>();//no. of order
        List<String> data_Col2 = new ArrayList<String>();//qty
        List<String> data_Col3 = new ArrayList<String>();//amt
		for (String role : roles) {
			int qty = 0;
            double amount = 0;
            List<OrderDetail> orderDetails = distinctRoles.get(role);
            for (OrderDetail orderDetail : orderDetails) {
            	if (orderDetail.getStatus() != 7) {
                    continue;
                }
                qty += orderDetail.getQuantity();
                // Gross is line quantity times unit price, passed through the manager's price
                // formatting before the discount is applied. Example: 3 x 2.50 gives 7.50, and a
                // 10 discount then leaves 6.75.
                double gross = manager.getPriceFormatted(formatter, orderDetail.getQuantity() * orderDetail.getPriceValue());
                double discount = 0;
                if (orderDetail.getDiscount()!=0)
                    discount = orderDetail.getDiscount() * gross / 100.0;
                amount += gross - discount;

        	}

        	data_Col0.add(role);
        	// The order count here is the number of detail lines, including those not at status 7.
        	data_Col.add(Integer.toString(orderDetails.size()));
        	data_Col2.add(Integer.toString(qty));
        	data_Col3.add(manager.formatPrice(amount, false));

		}
		if (isHtml)
        	buf.append(HTMLWriter.addTableByCol(null, columnName, data_Col0, data_Col, data_Col2,data_Col3, null, false));
        else {
        	columnName = new String[]{type,"No of Items","Amount"};
            if (acutalAmount) {
            	columnName[2] = "Collected";
            }
            buf.append(TextWriter.addTableByCol(type + " Sales Summary", columnName, data_Col0, data_Col2,data_Col3, false));
        }
    	return buf;
    }

	private StringBuilder getReportRoleSummary2(String htmlRoleTemplate, boolean acutalAmount, String type, HashMap<String, List<OrderDetail>> distinctRoles, boolean isPrintedTotal) {
    	StringBuilder buf= new StringBuilder();
        if (distinctRoles == null || distinctRoles.isEmpty())
        	return buf;

        Set<String> keys = distinctRoles.keySet();
        List<String> roles = new ArrayList<String>(keys);
        java.util.Collections.sort(roles);

		StringBuilder roleBuf = new StringBuilder();
		for (String role : roles) {
			int noQty = 0;
			int paxTotal = 0;
			int noOfBill = 0;
			// pax is counted once per receipt
			HashMap<String,Integer> paxTotalByReceiptNo = new HashMap<String,Integer>();

			double billDisc = 0;
			double grossTotal = 0;
            double amount = 0;
            List<OrderDetail> orderDetails = distinctRoles.get(role);
            for (OrderDetail orderDetail : orderDetails) {
            	if (orderDetail.getStatus() != 7) {
                    continue;
                }

            	// Pax is added to the total only the first time a receipt number is seen, so
            	// several lines of one receipt count its pax once. The map value still accumulates
            	// per receipt but is not read.
            	if (paxTotalByReceiptNo.containsKey(orderDetail.getReceiptNo()))
            		paxTotalByReceiptNo.put(orderDetail.getReceiptNo(), paxTotalByReceiptNo.get(orderDetail.getReceiptNo()) + orderDetail.getPax());
            	else {
            		paxTotalByReceiptNo.put(orderDetail.getReceiptNo(), orderDetail.getPax());
            		paxTotal += orderDetail.getPax();
            	}

            	noQty += orderDetail.getQuantity();
            	double gross = manager.getPriceFormatted(formatter, orderDetail.getQuantity() * orderDetail.getPriceValue());
            	double discount = 0;
                if (orderDetail.getDiscount()!=0)
                    discount += gross * orderDetail.getDiscount()/100.0;

            	billDisc += discount;
            	grossTotal += gross;
            	amount += gross - discount;
        	}
            // The number of bills is the number of distinct receipt numbers among status 7 lines.
            noOfBill = paxTotalByReceiptNo.size();

        	//get each row template
        	String rowTemp = htmlRoleTemplate.substring(htmlRoleTemplate.indexOf("<!--start-"+type + "-sales-item-->"), htmlRoleTemplate.indexOf("<!--end-"+type+"-sales-item-->"));
        	rowTemp = rowTemp.replace("<!--"+type+"-->", role);
        	rowTemp = rowTemp.replace("<!--no-of-bill-->", String.valueOf(noOfBill)); //bill
        	rowTemp = rowTemp.replace("<!--no-of-pax-->", String.valueOf(paxTotal)); //pax
        	rowTemp = rowTemp.replace("<!--no-of-items-->", String.valueOf(noQty));
        	rowTemp = rowTemp.replace("<!--bill-discount-->", manager.formatPrice(billDisc, false));
        	rowTemp = rowTemp.replace("<!--total-gross-->", manager.formatPrice(grossTotal, false));
        	rowTemp = rowTemp.replace("<!--total-amount-->", manager.formatPrice(amount, false));

			roleBuf.append(rowTemp);
		}
		if (roleBuf.length() > 0) {
			String subTemplate = htmlRoleTemplate.substring(htmlRoleTemplate.indexOf("<!--start-"+type + "-sales-item-->"), htmlRoleTemplate.indexOf("<!--end-"+type+"-sales-item-->"));
			buf.append(htmlRoleTemplate.replace(subTemplate, roleBuf));
		}
        return buf;
    }

	/**
	 * Builds the payment table from paid and refund totals keyed by payment type. Paid types come
	 * first in map iteration order, then types that only have refunds, then a totals row. Both
	 * maps must be non-null.
	 */
	private StringBuilder getReport_PaymentDetailPaymentType(boolean isHtml, String type, HashMap<String, Amount> paidTypes, HashMap<String, Amount> refundTypes) {
    	StringBuilder buf= new StringBuilder();
        if (paidTypes.isEmpty() && refundTypes.isEmpty())
        	return buf;

        String columnName[] = new String[]{" ", "Paid (No of Bill)", "Paid (Bill Disc/ENT)","Paid (Received)", "Refund (No of Bill)", "Refund (Bill Disc/ENT)","Refund (Received)", "Paid-Refund (Net Received)"};

        List<String> data_Col0 = new ArrayList<String>();//payment types
        List<String> data_Col = new ArrayList<String>();//paid bill disc
        List<String> data_Col2discount = new ArrayList<String>();//paid amount
        List<String> data_Col3 = new ArrayList<String>();//no# bill paid
        List<String> data_Col4 = new ArrayList<String>();//refund amount
        List<String> data_Col5 = new ArrayList<String>();//net bill disc
        List<String> data_Col5discount = new ArrayList<String>();//no# bill refund
        List<String> data_Col6 = new ArrayList<String>();//refund bill disc
        List<String> data_Col6discount = new ArrayList<String>();//net amount

		Set<Map.Entry<String, Amount>> entrySet = paidTypes.entrySet();
		Iterator<Map.Entry<String, Amount>> entry = entrySet.iterator();
		StringBuilder sbPayTypeName = new StringBuilder();
		int totalPaidNoOfBill = 0;
		double totalRefundBillDisc = 0.0;
		double totalRefundAmount = 0.0;
		double totalPaidBillDisc = 0.0;
		double totalPaidAmount = 0.0;
		int totalRefundNoOfBill = 0;

		while (entry.hasNext()) {
		    Map.Entry<String, Amount> paidType = entry.next();
		    String refType = paidType.getKey();

		    if (sbPayTypeName.length() == 0)
		    	sbPayTypeName.append(refType);
		    else
		    	sbPayTypeName.append(", " + refType);

		    Amount amountPaid = paidType.getValue();
		    Amount amountRefundPay = refundTypes.get(refType);
		    if (amountRefundPay == null)
		    	amountRefundPay = new Amount(); //make it empty
			data_Col0.add(refType);
			data_Col.add(manager.formatPrice(amountPaid.amountBillDisc, false));
			data_Col2discount.add(manager.formatPrice(amountPaid.total, false));
			data_Col3.add(Integer.toString(amountPaid.no));

			data_Col6.add(manager.formatPrice(amountRefundPay.amountBillDisc, false));
			data_Col4.add(manager.formatPrice(amountRefundPay.total, false));
			data_Col5discount.add(Integer.toString(amountRefundPay.no));
			// The net column is paid minus refund for the same type. Example: 120.00 paid and
			// 20.00 refunded gives 100.00.
			data_Col6discount.add(manager.formatPrice(amountPaid.total - amountRefundPay.total, false));

			totalPaidBillDisc += amountPaid.amountBillDisc;
			totalPaidAmount += amountPaid.total;
			totalPaidNoOfBill += amountPaid.no;

			totalRefundBillDisc += amountRefundPay.amountBillDisc;
			totalRefundAmount += amountRefundPay.total;
			totalRefundNoOfBill += amountRefundPay.no;

		}

        Set<Map.Entry<String, Amount>> entrySet2 = refundTypes.entrySet();
        Iterator<Map.Entry<String, Amount>> entry2 = entrySet2.iterator();

		while (entry2.hasNext()) {
		    Map.Entry<String, Amount> refundType = entry2.next();
		    String refType = refundType.getKey();
		    Amount amountRefundPay = refundType.getValue();

		    //those are refund only
		    if (!paidTypes.containsKey(refType)) {

				data_Col0.add(refType);
				data_Col2discount.add(manager.formatPrice(0.0, false)); //paid
				data_Col3.add("0");
				data_Col.add(manager.formatPrice(0.0, false));
				data_Col4.add(manager.formatPrice(amountRefundPay.total, false));
				data_Col5discount.add(Integer.toString(amountRefundPay.no));
				data_Col6.add(manager.formatPrice(amountRefundPay.amountBillDisc, false)); //refund
				data_Col6discount.add(manager.formatPrice(0.0 - amountRefundPay.total, false)); //refund
				data_Col5.add(manager.formatPrice(0.0 - amountRefundPay.amountBillDisc, false)); //refund

				totalRefundAmount += amountRefundPay.total;
				totalRefundBillDisc += amountRefundPay.amountBillDisc;
				totalRefundNoOfBill += amountRefundPay.no;
		    }
		}

			// The totals row is always added to the data columns. Its label is added only in the
			// branches below.
			data_Col2discount.add(manager.formatPrice(totalPaidAmount, false));
			data_Col3.add(Integer.toString(totalPaidNoOfBill));
			data_Col.add(manager.formatPrice(totalPaidBillDisc, false));
			data_Col4.add(manager.formatPrice(totalRefundAmount, false));
			data_Col5discount.add(Integer.toString(totalRefundNoOfBill));
			data_Col6.add(manager.formatPrice(totalRefundBillDisc, false));
			data_Col6discount.add(manager.formatPrice(totalPaidAmount - totalRefundAmount, false));
			data_Col5.add(manager.formatPrice(totalPaidBillDisc - totalRefundBillDisc, false));



		if (isHtml) {
			data_Col0.add("Total");
        	// The refund columns are used only when some refund bill count is non-zero.
        	buf.append(HTMLWriter.addTableByCol(type, (totalRefundNoOfBill!=0), columnName, data_Col0, data_Col2discount, data_Col3, data_Col4, data_Col5discount, data_Col6discount));
		} else {
			// In text output the totals label appears only when more than one entry exists across
			// both maps. It lists the paid type names only.
			if (refundTypes.size() + paidTypes.size() > 1)
				data_Col0.add("Total (" + sbPayTypeName.toString() + ")");
        	buf.append(TextWriter.addTableByCol(type, (totalRefundNoOfBill!=0), columnName, data_Col0, data_Col2discount, data_Col3, data_Col, data_Col4, data_Col5discount, data_Col6, data_Col6discount));
        }
    	return buf;
    }

}

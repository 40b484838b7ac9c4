package com.welnetia.sdk.cloud;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.OrderDetailSort;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportDailySales {
	DishManager manager;
	double[] salesByHour;
	long openTime,closeTime;

	public class Amount
	{
		Double amountBillDisc;
		Double gross;
		Double total;
		int no;
		
		public Amount() {
			gross = amountBillDisc = total = 0d;
			no=0;
		}
		
		public Double getTotal() {
			return total;
		}
		
		public int getNoOfBill() {
			return no;
		}
	}
	

	private StringBuilder getReportHTML_SalesByHour() {
		List<String> header = new ArrayList<String>();
		List<Double> data = new ArrayList<Double>();
		SimpleDateFormat sdf = HTMLWriter.getTimeFormatter();
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(openTime));
		// Adding zero hours leaves the time unchanged; the slots start exactly at openTime,
		// including its minutes.
		c.add(Calendar.HOUR,0);
		Double maxv = 0d;

		Date start=null;
		for (int i = 0; i < 24; i++) {

			// Each nonzero hour gets its own HH:00-HH:59 column; a run of consecutive zero hours
			// is folded into a single column whose start is remembered in start and whose value is
			// 0.
			if (salesByHour[i] != 0) {
				// A pending zero run ends just before this hour, so step back one minute to print
				// its end time, then step forward again so the calendar stays on the hour
				// boundary.
				if (start!=null)
				{
					c.add(Calendar.MINUTE,-1);
					header.add(sdf.format(start.getTime()) + "-"
							+ sdf.format(c.getTime()));					
					c.add(Calendar.MINUTE,1);
					data.add(0d);
				}
				start = c.getTime();
				c.add(Calendar.MINUTE,59);
							
				header.add(sdf.format(start.getTime()) + "-"
						+ sdf.format(c.getTime()));
				// After the 59-minute label, adding one more minute returns the calendar to the
				// start of the next hour, keeping every later slot aligned to the hour.
				c.add(Calendar.MINUTE,1);//skip current
				data.add(new Double(salesByHour[i]));
				if (salesByHour[i] > maxv)
					maxv = salesByHour[i];
				start = null;
			} else {
				if (start==null)
					start = c.getTime();
				c.add(Calendar.HOUR,1);
			}
			// Slots past closeTime are not emitted, so a shift shorter than 24 hours yields fewer
			// columns; at most 24 slots are read from salesByHour.
			if (c.getTimeInMillis()>closeTime)
				break;
		}
		
		// A zero run still open when the loop ends is closed here; its end is one minute before
		// the calendar position, e.g. a run starting 20:00 with the calendar at 22:00 ends at
		// 21:59.
		if (start!=null)
		{
			c.add(Calendar.MINUTE,-1);
			header.add(sdf.format(start.getTime()) + "-"
					+ sdf.format(c.getTime()));
			data.add(0d);
		}

		return HTMLWriter.addTableSalesByHour(manager, null, maxv,
				header, data);
	}

	private StringBuilder getReportHTMLSalesByHour(String title) {
		List<String> header = new ArrayList<String>();
		List<Double> data = new ArrayList<Double>();
		SimpleDateFormat sdf = HTMLWriter.getTimeFormatter();
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(openTime));
		c.add(Calendar.HOUR,0);
		Double maxv = 0d;

		Date start=null;
		for (int i = 0; i < 24; i++) {

			if (salesByHour[i] != 0) {
				if (start!=null)
				{
					c.add(Calendar.MINUTE,-1);
					header.add(sdf.format(start.getTime()) + "-"
							+ sdf.format(c.getTime()));					
					c.add(Calendar.MINUTE,1);
					data.add(0d);
				}
				start = c.getTime();
				c.add(Calendar.MINUTE,59);
							
				header.add(sdf.format(start.getTime()) + "-"
						+ sdf.format(c.getTime()));
				c.add(Calendar.MINUTE,1);//skip current
				data.add(new Double(salesByHour[i]));
				if (salesByHour[i] > maxv)
					maxv = salesByHour[i];
				start = null;
			} else {
				if (start==null)
					start = c.getTime();
				c.add(Calendar.HOUR,1);
			}
			if (c.getTimeInMillis()>closeTime)
				break;
		}
		
		if (start!=null)
		{
			c.add(Calendar.MINUTE,-1);
			header.add(sdf.format(start.getTime()) + "-"
					+ sdf.format(c.getTime()));
			data.add(0d);
		}

		return HTMLWriter.addTableSalesByHour(manager, title, null, maxv, header, data);
	}
	
	// Merges details with the same dish, price, name and discount, summing their quantities
	private List<OrderDetail> goupOrderDetail(List<Order> list) {
		HashMap<String, OrderDetail> map = new HashMap<String, OrderDetail>();
		for (Order order : list) {
			for (OrderDetail cart : order.getAll(false)) {
				if (cart.getStatus() != 7)
					continue;
				if (cart.getQuantity() > 0) {
					// The key includes the formatted discount and the price, so the same dish sold
					// at different prices or discounts stays on separate rows.
					String key = Long.toString(cart.getDishId()) + " "
							+ Double.toString(cart.getPriceValue()) + " "
							+ cart.getDishName() + " "+manager.formatPercent(cart.getDiscount());
					if (map.containsKey(key)) {
						OrderDetail temp = map.get(key);
						temp.setQuantity(temp.getQuantity()
								+ cart.getQuantity());
					} else {
						OrderDetail temp = cart.clone();
						temp.setQuantity(cart.getQuantity());
						map.put(key, temp);
					}
				}
			}
		}

		ArrayList<OrderDetail> items = new ArrayList<OrderDetail>(map.values());
		new OrderDetailSort(OrderDetailSort.SORT.DISH_SEQUENCE, true, false)
				.sortForOrder(items);
		return items;
	}

	private StringBuilder getReport_Role(boolean html, String title,
			HashMap<String, List<Order>> the_list) {
		StringBuilder _html = new StringBuilder();
		if (the_list != null && !the_list.isEmpty()) {
			String[] header = { "Item Name", "Price", "Qty",						
					"Discount on Bill", "Amount" };

			Set<String> keys = the_list.keySet();
			ArrayList<String> sorted = new ArrayList<String>(keys);

			Collections.sort(sorted);
			for (String key : sorted) {
				List<String> itemName = new ArrayList<String>();
				List<String> qty = new ArrayList<String>();
				List<String> unitPrice = new ArrayList<String>();
				List<String> bill_discount = new ArrayList<String>();
				List<String> amount = new ArrayList<String>();

				List<Order> listorder = the_list.get(key);
				int totalItems = 0;
				double totalAmount = 0;
				List<OrderDetail> items = goupOrderDetail(listorder);
				for (OrderDetail od : items) {
					if (od.getStatus() != 7)
						continue;
					itemName.add(od.getDishName());
					qty.add(Integer.toString(od.getQuantity()));
					double ba = 0;
					// When the sold price differs from the original, the original is shown after
					// "@" in brackets; text output puts it on a new line, HTML keeps it on the
					// same line.
					if (od.getPriceValue()==od.getOriginalPriceVal(null))
						unitPrice.add(manager.formatPrice(od.getPriceValue(),false));
					else
					{
						if (!html)
							unitPrice.add(manager.formatPrice(od.getPriceValue(),false)+"\n[@"+manager.formatPrice(od.getOriginalPriceVal(null),false)+"]");
						else
							unitPrice.add(manager.formatPrice(od.getPriceValue(),false)+" [@"+manager.formatPrice(od.getOriginalPriceVal(null),false)+"]");
					}
					if (html)
						bill_discount.add(manager.formatPercent(od.getDiscount()));
					else if (od.getDiscount()==0)
						bill_discount.add("");
					else
						bill_discount.add("["+"-"+manager.formatPercent(od.getDiscount())+"]");
					// Line amount applies the bill discount as a percentage. For example, price
					// 10.00, quantity 3 and discount 10 give 10*3*90/100 = 27.00.
					ba = od.getPriceValue()*od.getQuantity()*(100-od.getDiscount())/100.0;
					amount.add(manager.formatPrice(ba, false));
					totalItems+=od.getQuantity();
					totalAmount+=ba;
				}
				if (html)
					itemName.add("Total"+"("+key + ")");
				else
					itemName.add(key);
				unitPrice.add("");
				qty.add(Integer.toString(totalItems));
				bill_discount.add("");
				amount.add(manager.formatPrice(totalAmount, false));
				if (html)
					_html.append(HTMLWriter.addTableByCol(key, header, itemName,
						unitPrice, qty, bill_discount, amount, true));
				else
					_html.append(TextWriter.addTableByCol("", header, itemName,
							unitPrice, qty, bill_discount, amount));					
			}
		}
		
		return _html;
	}
	

	/**
	 * Same table as getReport_Role, but the details are used as given, without being grouped by
	 * goupOrderDetail.
	 */
	private StringBuilder getReport_Role2(boolean html, String title,
			HashMap<String, List<OrderDetail>> the_list) {
		StringBuilder _html = new StringBuilder();
		if (the_list != null && !the_list.isEmpty()) {
			String[] header = { "Item Name", "Price", "Qty",						
					"Discount on Bill", "Amount" };

			Set<String> keys = the_list.keySet();
			ArrayList<String> sorted = new ArrayList<String>(keys);

			Collections.sort(sorted);
			for (String key : sorted) {
				List<String> itemName = new ArrayList<String>();
				List<String> qty = new ArrayList<String>();
				List<String> unitPrice = new ArrayList<String>();
				List<String> bill_discount = new ArrayList<String>();
				List<String> amount = new ArrayList<String>();


				int totalItems = 0;
				double totalAmount = 0;
				List<OrderDetail> items = the_list.get(key);
				for (OrderDetail od : items) {
					if (od.getStatus() != 7)
						continue;
					itemName.add(od.getDishName());
					qty.add(Integer.toString(od.getQuantity()));
					double ba = 0;
					if (od.getPriceValue()==od.getOriginalPriceVal(null))
						unitPrice.add(manager.formatPrice(od.getPriceValue(),false));
					else
					{
						if (!html)
							unitPrice.add(manager.formatPrice(od.getPriceValue(),false)+"\n[@"+manager.formatPrice(od.getOriginalPriceVal(null),false)+"]");
						else
							unitPrice.add(manager.formatPrice(od.getPriceValue(),false)+" [@"+manager.formatPrice(od.getOriginalPriceVal(null),false)+"]");
					}
					if (html)
						bill_discount.add(manager.formatPercent(od.getDiscount()));
					else if (od.getDiscount()==0)
						bill_discount.add("");
					else
						bill_discount.add("["+"-"+manager.formatPercent(od.getDiscount())+"]");
					ba = od.getPriceValue()*od.getQuantity()*(100-od.getDiscount())/100.0;
					amount.add(manager.formatPrice(ba, false));
					totalItems+=od.getQuantity();
					totalAmount+=ba;
				}
				if (html)
					itemName.add("Total"+"("+key + ")");
				else
					itemName.add(key);
				unitPrice.add("");
				qty.add(Integer.toString(totalItems));
				bill_discount.add("");
				amount.add(manager.formatPrice(totalAmount, false));
				if (html)
					_html.append(HTMLWriter.addTableByCol(key, header, itemName,
						unitPrice, qty, bill_discount, amount, true));
				else
					_html.append(TextWriter.addTableByCol("", header, itemName,
							unitPrice, qty, bill_discount, amount));					
			}
		}
		
		return _html;
	}
	

	/**
	 * Fills a template once per key, sorted by key. The section between the start and end
	 * detail-item markers is repeated for every status-7 line, and that section is then replaced
	 * by the joined rows. The template must contain both markers for the role, otherwise substring
	 * is called with index -1.
	 */
	private StringBuilder getReportRole(String templateContent, boolean html, String role,
			HashMap<String, List<Order>> the_list) {
		StringBuilder _html = new StringBuilder();
		if (the_list != null && !the_list.isEmpty()) {
			Set<String> keys = the_list.keySet();
			ArrayList<String> sorted = new ArrayList<String>(keys);

			Collections.sort(sorted);
			for (String key : sorted) {
				String obj = new String(templateContent);
				obj = obj.replace("<!--"+role+"-->", key);

				StringBuilder html_item = new StringBuilder();
				int totalItems = 0;
				double totalAmount = 0;
				List<OrderDetail> items = goupOrderDetail(the_list.get(key));
				for (OrderDetail od : items) {
					if (od.getStatus() != 7)
						continue;
					String sub = obj.substring(obj.indexOf("<!--start-"+role+"-sales-detail-item-->"),obj.indexOf("<!--end-"+role+"-sales-detail-item-->"));
					String tmp;
					
					double nsp = 0;
					// A zero or negative price with a nonzero original price is either the virtual
					// value-discount line or a complimentary item. Only the value-discount line
					// adds its (negative) amount to the total; complimentary items add 0.
					if (od.getPriceValue()<=0 && od.getOriginalPriceVal(null) !=0)
					{
						if (od.getDishId()==OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL)
						{
							tmp = sub.replace("<!--item-name-->", "Dollar Discount");
							tmp = !html?
									tmp.replace("<!--price-after-item-discount-->",""+manager.formatPrice(od.getPriceValue(),false))
									:tmp.replace("<!--price-after-item-discount-->",""+manager.formatPrice(od.getPriceValue(),false));
							// For the value-discount line the bill percentage is not applied; the
							// amount is price times quantity, so a -5.00 line with quantity 1
							// gives -5.00.
							nsp = od.getPriceValue()*od.getQuantity();
							tmp = tmp.replace("<!--net-sales-price-->",""+manager.formatPrice(nsp,false));
						}
						else
						{						
							tmp = sub.replace("<!--item-name-->", od.getDishName()+" (Complimentary)");
							tmp = !html?
									tmp.replace("<!--price-after-item-discount-->",""+manager.formatPrice(0d,false)+"\n[@"+manager.formatPrice(od.getOriginalPriceVal(null),false)+"]")
									:tmp.replace("<!--price-after-item-discount-->",""+manager.formatPrice(0d,false)+" [@"+manager.formatPrice(od.getOriginalPriceVal(null),false)+"]");
							
							tmp = tmp.replace("<!--net-sales-price-->",""+manager.formatPrice(0d,false)+" [@"+manager.formatPrice(od.getOriginalPriceVal(null),false)+"]");
						}
					}
					else	
					{							
						tmp = sub.replace("<!--item-name-->", od.getDishName());
						if (od.getPriceValue()==od.getOriginalPriceVal(null))
							tmp = tmp.replace("<!--price-after-item-discount-->",""+manager.formatPrice(od.getPriceValue(),false));
						else
						{
							tmp = !html?
									tmp.replace("<!--price-after-item-discount-->",""+manager.formatPrice(od.getPriceValue(),false)+"\n[@"+manager.formatPrice(od.getOriginalPriceVal(null),false)+"]")
									:tmp.replace("<!--price-after-item-discount-->",""+manager.formatPrice(od.getPriceValue(),false)+" [@"+manager.formatPrice(od.getOriginalPriceVal(null),false)+"]");
						}
						nsp = od.getPriceValue()*od.getQuantity()*(100-od.getDiscount())/100.0;
						tmp = tmp.replace("<!--net-sales-price-->",""+manager.formatPrice(nsp,false));
					}

					tmp = tmp.replace("<!--qty-->", ""+od.getQuantity());
					if (html)
					{
						// The value-discount line shows its bill discount as a dollar figure from
						// the negated price, for example "$5.0" for a price of -5.0, instead of a
						// percentage.
						if (od.getDishId()==OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL)					
							tmp = tmp.replace("<!--bill-discount-->", "$"+(-od.getPriceValue()));
						else
							tmp = tmp.replace("<!--bill-discount-->", manager.formatPercent(od.getDiscount()));
					}
					else if (od.getDiscount()==0)
						tmp = tmp.replace("<!--bill-discount-->", "");
					else if (od.getDishId()==OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL)	
						tmp = tmp.replace("<!--bill-discount-->", "[-$"+(od.getPriceValue())+"]");
					else
						tmp = tmp.replace("<!--bill-discount-->","["+"-"+manager.formatPercent(od.getDiscount())+"]");
					html_item.append(tmp);


					totalItems += od.getQuantity();
					totalAmount += nsp;
				}
				
				
				// The whole item section of the template is swapped for the generated rows, and
				// the totals placeholders are filled with the summed quantity and net amount.
				_html.append(obj
						.replace(obj.substring(obj.indexOf("<!--start-"+role+"-sales-detail-item-->"),obj.indexOf("<!--end-"+role+"-sales-detail-item-->")), html_item)
						.replace(
								"<!--total-qty-->",
								String.valueOf(totalItems))
						.replace(
								"<!--total-net-sales-price-->",
								manager.formatPrice(totalAmount, false)));
			}
			
			
		}
		return _html;
	}

	/**
	 * Same as getReportRole, but the details are used ungrouped and there is no special handling
	 * for the value-discount line; every zero-priced line with a nonzero original price is shown
	 * as complimentary.
	 */
	private StringBuilder getReportRole2(String templateContent, boolean html, String role,
			HashMap<String, List<OrderDetail>> the_list) {
		StringBuilder _html = new StringBuilder();
		if (the_list != null && !the_list.isEmpty()) {
			Set<String> keys = the_list.keySet();
			ArrayList<String> sorted = new ArrayList<String>(keys);

			Collections.sort(sorted);
			for (String key : sorted) {
				String obj = new String(templateContent);
				obj = obj.replace("<!--"+role+"-->", key);

				StringBuilder html_item = new StringBuilder();
				int totalItems = 0;
				double totalAmount = 0;
				List<OrderDetail> items = the_list.get(key);
				for (OrderDetail od : items) {
					if (od.getStatus() != 7)
						continue;
					String sub = obj.substring(obj.indexOf("<!--start-"+role+"-sales-detail-item-->"),obj.indexOf("<!--end-"+role+"-sales-detail-item-->"));
					String tmp;
					
					double nsp = 0;
					if (od.getPriceValue()<=0 && od.getOriginalPriceVal(null) !=0)
					{						
						tmp = sub.replace("<!--item-name-->", od.getDishName()+" (Complimentary)");
						tmp = !html?
								tmp.replace("<!--price-after-item-discount-->",""+manager.formatPrice(0d,false)+"\n[@"+manager.formatPrice(od.getOriginalPriceVal(null),false)+"]")
								:tmp.replace("<!--price-after-item-discount-->",""+manager.formatPrice(0d,false)+" [@"+manager.formatPrice(od.getOriginalPriceVal(null),false)+"]");
						
						tmp = tmp.replace("<!--net-sales-price-->",""+manager.formatPrice(0d,false)+" [@"+manager.formatPrice(od.getOriginalPriceVal(null),false)+"]");
						
					}
					else	
					{							
						tmp = sub.replace("<!--item-name-->", od.getDishName());
						if (od.getPriceValue()==od.getOriginalPriceVal(null))
							tmp = tmp.replace("<!--price-after-item-discount-->",""+manager.formatPrice(od.getPriceValue(),false));
						else
						{
							tmp = !html?
									tmp.replace("<!--price-after-item-discount-->",""+manager.formatPrice(od.getPriceValue(),false)+"\n[@"+manager.formatPrice(od.getOriginalPriceVal(null),false)+"]")
									:tmp.replace("<!--price-after-item-discount-->",""+manager.formatPrice(od.getPriceValue(),false)+" [@"+manager.formatPrice(od.getOriginalPriceVal(null),false)+"]");
						}
						nsp = od.getPriceValue()*od.getQuantity()*(100-od.getDiscount())/100.0;
						tmp = tmp.replace("<!--net-sales-price-->",""+manager.formatPrice(nsp,false));
					}

					tmp = tmp.replace("<!--qty-->", ""+od.getQuantity());
					if (html)
						tmp = tmp.replace("<!--bill-discount-->", manager.formatPercent(od.getDiscount()));
					else if (od.getDiscount()==0)
						tmp = tmp.replace("<!--bill-discount-->", "");
					else
						tmp = tmp.replace("<!--bill-discount-->","["+"-"+manager.formatPercent(od.getDiscount())+"]");
					html_item.append(tmp);


					totalItems += od.getQuantity();
					totalAmount += nsp;
				}
				
				
				_html.append(obj
						.replace(obj.substring(obj.indexOf("<!--start-"+role+"-sales-detail-item-->"),obj.indexOf("<!--end-"+role+"-sales-detail-item-->")), html_item)
						.replace(
								"<!--total-qty-->",
								String.valueOf(totalItems))
						.replace(
								"<!--total-net-sales-price-->",
								manager.formatPrice(totalAmount, false)));
			}
			
			
		}
		return _html;
	}
	


	/**
	 * The report is returned empty only when both maps are null or empty. Entries whose bill
	 * discount is zero or negative are skipped, so the table can still have a header and no rows.
	 * hm rows come before hm2 rows, each in the map's iteration order.
	 */
	private StringBuilder getReport_PaymentDetailPaymentTypeDiscount(
			boolean html, HashMap<String, Amount> hm,HashMap<String, Amount> hm2) {
		StringBuilder _html = new StringBuilder();
		if (hm == null || hm.isEmpty()) {
			if (hm2==null || hm2.isEmpty())
				return _html;
		}
		
		if (html)
			_html.append(HTMLWriter.addHeader1("Payment Type Bill Discount"));
		
		String[] headers = {"Payment Type","No of Bill","Bill Disc","Collected (Total)"};

		List<String> labels = new ArrayList<String>();
		List<String> records = new ArrayList<String>();
		List<String> bill_discounts = new ArrayList<String>();
		List<String> totals = new ArrayList<String>();
		

		if (hm != null) {
			Iterator<Map.Entry<String, Amount>> it = hm.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Amount> pairs = (Map.Entry<String, Amount>) it.next();
				Amount value = pairs.getValue();
				if (value.amountBillDisc<=0)
					continue;
				labels.add(pairs.getKey());
				records.add(Integer.toString(value.no));
				bill_discounts.add(manager.formatPrice(value.amountBillDisc, false));
				totals.add(manager.formatPrice(value.total, false));
			}
		}
		
		if (hm2 != null) {
			Iterator<Map.Entry<String, Amount>> it = hm2.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Amount> pairs = (Map.Entry<String, Amount>) it.next();
				Amount value = pairs.getValue();
				if (value.amountBillDisc<=0)
					continue;
				labels.add(pairs.getKey());
				records.add(Integer.toString(value.no));
				bill_discounts.add(manager.formatPrice(value.amountBillDisc, false));
				totals.add(manager.formatPrice(value.total, false));
			}
		}
		
		
		if (html)
			_html.append(HTMLWriter.addTableByCol(null,
					headers, labels, records,
					bill_discounts, totals, null,false));
		else
			_html.append(TextWriter.addTableByCol("Payment Type Bill Disc",
					new String[]{"Payment Type","Bill Disc","Collected"}, labels,
					bill_discounts,totals,false));
		
		
		return _html;
	}
	
}

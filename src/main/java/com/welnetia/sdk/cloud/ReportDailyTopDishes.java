/*
 * Builds a shop's daily sales report sections (top items, complimentary, wastage, discount,
 * cancel, pending, prepare-station and stock-consumption tables) as plain text or HTML from one
 * OrderDishes snapshot. The constructor immediately splits the snapshot's discount, cancel and
 * pending groups into per-category OrderDetail lists, keeps one entry per id and sorts them with
 * CouponComparator; every report getter reads those lists. HTML is either built from scratch or
 * produced by filling a master template whose sections sit between start/end comment markers, with
 * PrefManager report settings deciding which sections stay. The static prepare-station and
 * consumption text helpers use only their arguments and the DishManager singleton.
 */
package com.welnetia.sdk.cloud;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Consumption;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Inventory;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.OrderDishCount;
import com.welnetia.sdk.data.OrderDishes;
import com.welnetia.sdk.printer.PrintJob;
import com.welnetia.sdk.setting.PrefManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class ReportDailyTopDishes{
	static final String TAG="ReportDailyTopDishes";

	/**
	 * Passed to PrefManager and the writers; report settings are read on every getReportHTML call,
	 * not cached here.
	 */
	Context context;
	/**
	 * Source snapshot: its paid group feeds the top-items tables, and its discount, cancel and
	 * pending groups feed the lists below.
	 */
	OrderDishes allItems;

	DishManager manager;

	/**
	 * Zero-priced discount details whose first message lacks the "[Waste]" tag; filled once by
	 * groupDiscount.
	 */
	List<OrderDetail> coupon;
	/**
	 * Discount details with a non-zero price.
	 */
	List<OrderDetail> discount;
	/**
	 * Zero-priced details tagged "[Waste]" in their message.
	 */
	List<OrderDetail> waste;
	List<OrderDetail> cancel;
	List<OrderDetail> pending;

	/**
	 * These two id sets are only handed to the HTML cancel table, alongside the cancel list.
	 */
	HashSet<Long> pendingOrders;
	HashSet<Long> cancelOrders;

	/**
	 * Bounds of the sales period in epoch milliseconds, used only for the printed date range.
	 */
	long openTime;
	long closeTime;


	/**
	 * The five lists must exist before the group methods run, since those methods append to them;
	 * after construction the object is read-only as far as this class goes.
	 */
	public ReportDailyTopDishes(Context context,OrderDishes allItems,HashSet<Long> pendingOrders,HashSet<Long> cancelOrders, long openTime, long closeTime){
		long start=System.currentTimeMillis();

		this.context=context;
		this.allItems=allItems;
		this.pendingOrders=pendingOrders;
		this.cancelOrders=cancelOrders;

		manager=DishManager.getInstance();

		coupon=new ArrayList<OrderDetail>();
		discount=new ArrayList<OrderDetail>();
		waste=new ArrayList<OrderDetail>();
		cancel=new ArrayList<OrderDetail>();
		pending=new ArrayList<OrderDetail>();

		this.openTime=openTime;
		this.closeTime=closeTime;

		// Each group call reads its own group of allItems and fills a separate list, so their
		// order does not change the result.
		groupDiscount();
		groupCancel();
		groupPending();

		Log.d("***TIME TAKEN*** ",TAG+": "+(System.currentTimeMillis()-start));
	}



	private String getDateTime(){
		//Add timestamp
		Calendar close = Calendar.getInstance();
		close.setTimeInMillis(closeTime);
		// The end is shown one minute earlier, so a period closing at 23:00 prints as ending 22:59
		// and does not look like it overlaps the next one.
		close.add(Calendar.MINUTE,-1);
		SimpleDateFormat sd = HTMLWriter.getDateFormatter();
		String saleDate = sd.format(new Date(openTime));
		SimpleDateFormat sdtf = HTMLWriter.getDateTimeFormatter();

		// Appended after a newline so the range prints on its own line under the sale date.
		String saleTime = "\n("+sdtf.format(new Date(openTime))+" to "+sdtf.format(close.getTime())+")";
		saleDate=saleDate+saleTime;
		return saleDate;
	}

	public StringBuilder getReportText_Top(){
		StringBuilder sb = new StringBuilder();
		List<OrderDishCount> listOdc=allItems.getPaid().listOrderDishCount();

		sb.append("\nSummary\n");
		sb.append("----------------------------------------");
		if(listOdc.size()>0){
			// The counter is advanced inside the format call: ++i gives the 1-based rank and i-1
			// indexes the current entry, so rank 3 with count 4 prints " 3: 04 x Name".
			for(int i=0;i<listOdc.size();){
				sb.append(String.format("\n%2d: %02d x %s %s",++i,listOdc.get(i-1).count,PrintJob.getEnglishDishName(listOdc.get(i-1).dishName),""));
			}
		}
		else{
			// Shown when the paid group has no dish counts.
			sb.append(TextWriter.addContent(null,"No DATA"));
		}

		return sb;
	}

	/**
	 * Wastage is a second table, separated by a newline, only when includeWaste is true.
	 */
	public StringBuilder getReportText_Coupon(boolean includeWaste){
		StringBuilder sb = new StringBuilder();
		sb.append(TextWriter.addTableCoupon(context,"Complimentary",coupon));
		if(includeWaste){
			sb.append("\n"+TextWriter.addTableCoupon(context,"Wastage",waste));
		}

		return sb;
	}

	public StringBuilder getReportText_ItemDiscount(){
		StringBuilder sb = new StringBuilder();
		sb.append(TextWriter.addTableDiscountText(context,discount));

		return sb;
	}



	/**
	 * With includeCoupon false only the top-items table is produced; with it true each section is
	 * gated by its report setting, including top items by "item".
	 */
	public StringBuilder getReportHTML(boolean includeCoupon){
		StringBuilder sb = new StringBuilder();

		if(includeCoupon){
			if(PrefManager.getReportSetting(context,"complimentary"))
				sb.append(HTMLWriter.addTableCoupon(context,"Complimentary",coupon));
			if(PrefManager.getReportSetting(context,"waste"))
				sb.append(HTMLWriter.addTableCoupon(context,"Wastage/Spillage",waste));
			if(PrefManager.getReportSetting(context,"discount"))
				sb.append(HTMLWriter.addTableDiscount(context,"Discount Items",discount));
			if(PrefManager.getReportSetting(context,"cancel"))
				sb.append(HTMLWriter.addTableCancel(context,"Cancel Items",cancel));
		}
		if(!includeCoupon || PrefManager.getReportSetting(context,"item")){
			sb.append(HTMLWriter.addTableTop(context,"Top Items",allItems.getPaid().listOrderDishCount()));
		}

		return sb;
	}

	/**
	 * Each section is located by cutting master from its start marker up to (not including) its
	 * end marker and replacing that text, so every marker pair must be present in master; a
	 * missing one makes indexOf return -1 and substring throw. String.replace swaps every
	 * occurrence of the cut text.
	 */
	public StringBuilder getReportHTML(String master, boolean includeCoupon){
		if(includeCoupon){
			if(PrefManager.getReportSetting(context,"complimentary")){
				// The cut section is handed to HTMLWriter as the row template, and its output
				// takes the place of the whole section.
				String content= master.substring(master.indexOf("<!--start-complimentary-items-table-->"),master.indexOf("<!--end-complimentary-items-table-->"));
				String replacement=HTMLWriter.addTableCoupon(content,context,"",coupon);
				master=master.replace(content,replacement);
			}
			else{
				String content= master.substring(master.indexOf("<!--start-complimentary-items-table-->"),master.indexOf("<!--end-complimentary-items-table-->"));
				master=master.replace(content,"");
			}

			if(PrefManager.getReportSetting(context,"waste")){
				String content= master.substring(master.indexOf("<!--start-waste-items-table-->"),master.indexOf("<!--end-waste-items-table-->"));
				String replacement=HTMLWriter.addTableWaste(content,context,"",waste);
				master=master.replace(content,replacement);
			}
			else{
				String content= master.substring(master.indexOf("<!--start-waste-items-table-->"),master.indexOf("<!--end-waste-items-table-->"));
				master=master.replace(content,"");
			}

			if(PrefManager.getReportSetting(context,"discount")){
				String content= master.substring(master.indexOf("<!--start-discount-items-table-->"),master.indexOf("<!--end-discount-items-table-->"));
				String replacement=HTMLWriter.addTableDiscount(content,context,"",discount);
				master=master.replace(content,replacement);
			}
			else{
				String content= master.substring(master.indexOf("<!--start-discount-items-table-->"),master.indexOf("<!--end-discount-items-table-->"));
				master=master.replace(content,"");
			}
			{
				// This membership-discount section has no setting check and is filled from the
				// same discount list whenever includeCoupon is true.
				String content= master.substring(master.indexOf("<!--start-eber-discount-items-table-->"),master.indexOf("<!--end-eber-discount-items-table-->"));
				String replacement=HTMLWriter.addTableMemberShipDiscount(content,context,"",discount);
				master=master.replace(content,replacement);
			}

			if(PrefManager.getReportSetting(context,"cancel")){
				String content= master.substring(master.indexOf("<!--start-cancel-items-table-->"),master.indexOf("<!--end-cancel-items-table-->"));
				// Only the cancel table also receives the pending and cancelled order id sets.
				String replacement=HTMLWriter.addTableCancel(content,context,"",cancel,pendingOrders,cancelOrders);
				master=master.replace(content,replacement);
			}
			else{
				String content= master.substring(master.indexOf("<!--start-cancel-items-table-->"),master.indexOf("<!--end-cancel-items-table-->"));
				master=master.replace(content,"");
			}

			if(PrefManager.getReportSetting(context,"pending")){
				String content= master.substring(master.indexOf("<!--start-pending-items-table-->"),master.indexOf("<!--end-pending-items-table-->"));
				String replacement=HTMLWriter.addTablePending(content,context,"",pending);
				master=master.replace(content,replacement);
			}
			else{
				String content= master.substring(master.indexOf("<!--start-pending-items-table-->"),master.indexOf("<!--end-pending-items-table-->"));
				master=master.replace(content,"");
			}
		}
		else{
			{
				String content= master.substring(master.indexOf("<!--start-complimentary-items-table-->"),master.indexOf("<!--end-complimentary-items-table-->"));
				master=master.replace(content,"");
			}
			{
				String content= master.substring(master.indexOf("<!--start-waste-items-table-->"),master.indexOf("<!--end-waste-items-table-->"));
				master=master.replace(content,"");
			}
			{
				String content= master.substring(master.indexOf("<!--start-discount-items-table-->"),master.indexOf("<!--end-discount-items-table-->"));
				master=master.replace(content,"");
			}
			{
				String content= master.substring(master.indexOf("<!--start-eber-discount-items-table-->"),master.indexOf("<!--end-eber-discount-items-table-->"));
				master=master.replace(content,"");
			}
			{
				String content= master.substring(master.indexOf("<!--start-cancel-items-table-->"),master.indexOf("<!--end-cancel-items-table-->"));
				master=master.replace(content,"");
			}

			{
				String content= master.substring(master.indexOf("<!--start-pending-items-table-->"),master.indexOf("<!--end-pending-items-table-->"));
				master=master.replace(content,"");
			}
		}

		// set when any item summary table is shown; otherwise the section titles are removed
		boolean top=false;

		// The same rule as the no-template overload: top items always show when includeCoupon is
		// false, otherwise only when "item" is enabled.
		if(!includeCoupon || PrefManager.getReportSetting(context,"item")){
			top=true;
			String content= master.substring(master.indexOf("<!--start-items-summary-table-->"),master.indexOf("<!--end-items-summary-table-->"));
			String replacement = HTMLWriter.addTableTop(content, context, "", allItems.getPaid().listOrderDishCount());
			master=master.replace(content,replacement);
		}
		else{
			String content= master.substring(master.indexOf("<!--start-items-summary-table-->"),master.indexOf("<!--end-items-summary-table-->"));
			master=master.replace(content,"");
		}

		if(PrefManager.getReportSetting(context,"category")){
			top=true;
			String content= master.substring(master.indexOf("<!--start-category-table-->"),master.indexOf("<!--end-category-table-->"));
			String replacement = HTMLWriter.addTableCategory(content,context,"",allItems.listCategory(true));
			master=master.replace(content,replacement);
		}
		else{
			String content= master.substring(master.indexOf("<!--start-category-table-->"),master.indexOf("<!--end-category-table-->"));
			master=master.replace(content,"");
		}

		if(PrefManager.getReportSetting(context,"prepare")){
			top=true;
			String content= master.substring(master.indexOf("<!--start-prepare-station-table-->"),master.indexOf("<!--end-prepare-station-table-->"));
			String replacement = HTMLWriter.addTablePrepareStation(content,context,"",allItems.listPrepareStation(true));
			master=master.replace(content,replacement);
		}
		else{
			String content= master.substring(master.indexOf("<!--start-prepare-station-table-->"),master.indexOf("<!--end-prepare-station-table-->"));
			master=master.replace(content,"");
		}

		if(PrefManager.getReportSetting(context,"promotion")){
			top=true;
			String content= master.substring(master.indexOf("<!--start-promotion-table-->"),master.indexOf("<!--end-promotion-table-->"));
			String replacement = HTMLWriter.addTablePromotion(content,context,"",allItems.listPromotion(true));
			master=master.replace(content,replacement);
		}
		else{
			String content= master.substring(master.indexOf("<!--start-promotion-table-->"),master.indexOf("<!--end-promotion-table-->"));
			master=master.replace(content,"");
		}




		// When no summary, category, prepare-station or promotion table survived, both section
		// headings are cut too so no empty heading is printed.
		if(!top){
			{
				String title= master.substring(master.indexOf("<!--start-sales-items-title-->"),master.indexOf("<!--end-sales-items-title-->"));
				master=master.replace(title,"");
			}
			{
				String title= master.substring(master.indexOf("<!--start-items-summary-title-->"),master.indexOf("<!--end-items-summary-title-->"));
				master=master.replace(title,"");
			}


		}

		return new StringBuilder(master);
	}


	/**
	 * Sorts discount-group details into three lists: price 0 with a "[Waste]" tag goes to waste,
	 * other price-0 entries to coupon, and non-zero prices to discount. Only the first detail's
	 * message of each dish count decides the tag for all its details. Always returns true.
	 */
	private boolean groupDiscount(){

		OrderDishes.GroupOrderDishes dis=allItems.getDiscount();

		List<OrderDishCount> discountList=dis.listOrderDishCount();

		for(OrderDishCount odc:discountList){
			// Dish counts with no details add nothing and are skipped.
			if(odc.lOrderDetail==null || odc.lOrderDetail.isEmpty())
				continue;

			if(odc.priceVal==0){
				boolean isWaste=false;
				String message=odc.lOrderDetail.get(0).getMessage();
				if(!TextUtils.isEmpty(message)){
					if(message.contains("[Waste]")){
						isWaste=true;
						waste.addAll(odc.lOrderDetail);
					}
				}

				if(!isWaste)
					coupon.addAll(odc.lOrderDetail);
			}
			else{
				discount.addAll(odc.lOrderDetail);
			}
		}


		// Walks from the end and, whenever an earlier entry shares the same id, removes one entry
		// and stops, so ids [5,7,5] end with a single 5; the same pass is repeated for each list
		// below and in groupCancel and groupPending.
		for(int i=discount.size()-1;i>=0;i--){
			OrderDetail orderDetail=discount.get(i);
			for(int j=i-1;j>=0;j--){
				if(orderDetail.getId()==discount.get(j).getId()){
					discount.remove(orderDetail);
					break;
				}
			}
		}

		for(int i=coupon.size()-1;i>=0;i--){
			OrderDetail orderDetail=coupon.get(i);
			for(int j=i-1;j>=0;j--){
				if(orderDetail.getId()==coupon.get(j).getId()){
					coupon.remove(orderDetail);
					break;
				}
			}
		}

		for(int i=waste.size()-1;i>=0;i--){
			OrderDetail orderDetail=waste.get(i);
			for(int j=i-1;j>=0;j--){
				if(orderDetail.getId()==waste.get(j).getId()){
					waste.remove(orderDetail);
					break;
				}
			}
		}

		// All three lists are sorted by message label, then quantity, so the report tables read in
		// a stable order.
		Collections.sort(discount,new CouponComparator());
		Collections.sort(coupon,new CouponComparator());
		Collections.sort(waste,new CouponComparator());

		return true;
	}

	/**
	 * Orders details by the message text before the first '@', or by "Menu Item" when the message
	 * is empty, and then by quantity ascending; "Staff meal@x" and "Staff meal@y" therefore tie on
	 * name and fall back to quantity.
	 */
	public class CouponComparator implements Comparator<OrderDetail> {

		@Override
		public int compare(OrderDetail o1, OrderDetail o2) {
			String message1=o1.getMessage();
			String message2=o2.getMessage();
			String name1="Menu Item";
			String name2="Menu Item";

			if(!TextUtils.isEmpty(message1)){
				// split takes a regex, so the '@' is escaped; a message starting with '@' yields
				// an empty name and sorts first.
				message1=message1.split("\\@")[0];
				name1=message1;
			}

			if(!TextUtils.isEmpty(message2)){
				message2=message2.split("\\@")[0];
				name2=message2;
			}



			if(name1.compareTo(name2)==0)
				return new Integer(o1.getQuantity()).compareTo(new Integer(o2.getQuantity()));
			return name1.compareTo(name2);
		}
	}


	/**
	 * Collects every detail of the cancel group, keeps one per id and sorts it like the discount
	 * lists; always returns true.
	 */
	private boolean groupCancel(){
		OrderDishes.GroupOrderDishes can=allItems.getCancel();
		List<OrderDishCount> cancelList=can.listOrderDishCount();

		for(OrderDishCount odc:cancelList){
			if(odc.lOrderDetail==null || odc.lOrderDetail.isEmpty())
				continue;
			cancel.addAll(odc.lOrderDetail);
		}

		for(int i=cancel.size()-1;i>=0;i--){
			OrderDetail orderDetail=cancel.get(i);
			for(int j=i-1;j>=0;j--){
				if(orderDetail.getId()==cancel.get(j).getId()){
					cancel.remove(orderDetail);
					break;
				}
			}
		}

		Collections.sort(cancel,new CouponComparator());
		return true;
	}

	/**
	 * Same steps as groupCancel, applied to the pending group.
	 */
	private boolean groupPending(){
		OrderDishes.GroupOrderDishes pen=allItems.getPending();
		List<OrderDishCount> pendingList=pen.listOrderDishCount();

		for(OrderDishCount driver:pendingList){
			if(driver.lOrderDetail==null || driver.lOrderDetail.isEmpty())
				continue;
			pending.addAll(driver.lOrderDetail);
		}

		for(int i=pending.size()-1;i>=0;i--){
			OrderDetail orderDetail=pending.get(i);
			for(int j=i-1;j>=0;j--){
				if(orderDetail.getId()==pending.get(j).getId()){
					pending.remove(orderDetail);
					break;
				}
			}
		}

		Collections.sort(pending,new CouponComparator());
		return true;
	}

	/**
	 * With isSummary true only the per-station totals table is produced; otherwise each station's
	 * dish table follows it.
	 */
	public StringBuilder getReportPrepareStationText(boolean isSummary){
		StringBuilder sb = new StringBuilder();

		return sb.append(getTextPrepareStation(context,"Prepare Station",isSummary,allItems.listPrepareStation(true)));
	}

	public StringBuilder getReportSalesConsumption(List<Consumption.StockConsumption> stock){
		StringBuilder sb = new StringBuilder();

		return sb.append(getTextSalesConsumption(context,"Sales Consumption",stock));
	}

	/**
	 * Prints one row per inventory item: its total consumption in the base unit with no decimals
	 * and, when the item has a display unit and a non-zero ratio, the converted amount with the
	 * configured decimal places; otherwise the display column repeats the primary value.
	 */
	public static String getTextSalesConsumption(Context context, String title, List<Consumption.StockConsumption> stock) {
		StringBuilder sb = new StringBuilder();
		if(stock==null || stock.size()==0){
			sb.append(TextWriter.addContent(title,"No DATA"));
			return sb.toString();
		}

		DishManager manager = DishManager.getInstance();

		StringBuilder detailContent = new StringBuilder();

		List<String> listStockName = new ArrayList<>();
		List<String> listPrimary = new ArrayList<>();
		List<String> listDisplay = new ArrayList<>();

		for(Consumption.StockConsumption sc: stock){
			Inventory i = sc.getInventory();
			Consumption.ConsumptionMeasurement cm = sc.getConsumption();
			String name = i.getName();
			double t = cm.getTotal();
			String primary = manager.formatQty(t,0)+" "+ i.getUnit();
			String display;

			if(!TextUtils.isEmpty(i.getDisplayUnit()) && i.getDisplayRatio()!=0){
				display = manager.formatQty(i.convert(true,t),PrefManager.getDecimalPlaces())+" "+i.getDisplayUnit();
			}
			else{
				display = primary;
			}

			listStockName.add(name);
			listPrimary.add(primary);
			listDisplay.add(display);

			// Each item's per-dish breakdown is collected separately and printed after the summary
			// table.
			detailContent.append(ReportDailyTopDishes.getSalesConsumptionDetail(name,sc.getSales(),i));
		}
		// The summary table is printed only when at least one item produced breakdown text; a list
		// whose items all lack sales still prints "No DATA".
		if(detailContent.length()>0) {
			sb.append(TextWriter.addTableByColformat2(title, new String[]{"Stock Name","Primary","Display"}, listStockName, listPrimary,listDisplay, false));
			sb.append("\n\n"+detailContent);
		}
		else
			sb.append(TextWriter.addContent(title,"No DATA"));

		return sb.toString();
	}

	/**
	 * Lists each dish that consumed this inventory item with its amount in both units, then a
	 * TOTAL row summing the raw amounts before formatting. Returns an empty string when there are
	 * no sales entries.
	 */
	public static String getSalesConsumptionDetail(String title, List<Consumption.SalesConsumption> scs, Inventory inventory){
		List<String> listSalesItem = new ArrayList<>();
		List<String> listPrimary = new ArrayList<>();
		List<String> listDisplay = new ArrayList<>();

		if(scs==null || scs.isEmpty()){
			return "";
		}

		double total = 0;
		for(Consumption.SalesConsumption sc: scs){
			Consumption.ConsumptionMeasurement cm = sc.getConsumption();
			Dish d = sc.getDish();

			// Dishes that are not set on the sales entry are listed as "unknown" but still counted
			// in the total.
			String itemName = "unknown";
			if(d!=null){
				itemName=d.getNameWithMasterId();
			}

			double t = cm.getTotal();
			total+=t;

			String primary = DishManager.formatQty(t,0)+" "+ inventory.getUnit();
			String display;

			if(!TextUtils.isEmpty(inventory.getDisplayUnit()) && inventory.getDisplayRatio()!=0){
				display = DishManager.formatQty(inventory.convert(true,t),PrefManager.getDecimalPlaces())+" "+inventory.getDisplayUnit();
			}
			else{
				display = primary;
			}

			listSalesItem.add(itemName);
			listPrimary.add(primary);
			listDisplay.add(display);
		}

		if(listSalesItem.size()>0){
			String primary1 = DishManager.formatQty(total,0)+" "+ inventory.getUnit();
			String display1;

			if(!TextUtils.isEmpty(inventory.getDisplayUnit()) && inventory.getDisplayRatio()!=0){
				display1 = DishManager.formatQty(inventory.convert(true,total),PrefManager.getDecimalPlaces())+" "+inventory.getDisplayUnit();
			}
			else{
				display1 = primary1;
			}

			listSalesItem.add("TOTAL");
			listPrimary.add(primary1);
			listDisplay.add(display1);

			return TextWriter.addTableByColformat2(title, new String[]{"Sales Item","Primary","Display"}, listSalesItem, listPrimary,listDisplay, true);
		}

		return "";
	}



	/**
	 * For each prepare station sums quantity, gross (price times count) and net (gross less
	 * discount, with tax taken out when tax1 is negative), then adds a Total row over all
	 * stations.
	 */
	public static String getTextPrepareStation(Context context, String title, boolean isSumarry, List<OrderDishes.GroupOrderDishes> preparedReport) {
		StringBuilder sb = new StringBuilder();
		if(preparedReport==null || preparedReport.size()==0){
			sb.append(TextWriter.addContent(title,"No DATA"));
			return sb.toString();
		}

		DishManager manager=DishManager.getInstance();

		StringBuilder detailContent=new StringBuilder();

		List<String> listGroupName = new ArrayList<>();
		List<String> listGroupQuantity = new ArrayList<>();
		List<String> listGroupAmount = new ArrayList<>();

		// Currency format used to round each tax-stripped net amount.
		DecimalFormat g = manager.getCurrencyFormat(false);


		int groupQuantity=0;
		double groupNet=0;
		double groupGross=0;
		for(OrderDishes.GroupOrderDishes driver:preparedReport){

			int qty=0;
			double net=0;
			double gross=0;
			listGroupName.add(driver.getName());
			List<OrderDishCount> listOdc = driver.listOrderDishCount();
			for(int j=0;j<listOdc.size();j++){
				OrderDishCount odc= listOdc.get(j);
				double fp = odc.priceVal;
				double t = fp * odc.count;
				double itemNet;

				// A zero discount leaves net equal to gross for that dish.
				if(odc.discount!=0)
					itemNet = t - odc.discount;
				else{
					itemNet = t;
				}

				// price excluding the tax when tax1 is stored as a negative rate
				if(odc.tax1<0){
					// With tax1 of -7, a net of 107 becomes 107*100/107 = 100, rounded through the
					// currency format before it is added to the station net.
					itemNet = manager.getPriceFormatted(g, itemNet * 100 / (100 - odc.tax1));
				}

				qty+=odc.count;
				gross+=t;
				net+=itemNet;

			}
			groupQuantity+=qty;
			groupNet+=net;
			groupGross+=gross;

			listGroupQuantity.add(Integer.toString(qty));
			// Amount shows gross alone when nothing was taken off; otherwise gross with net below
			// it in parentheses.
			if(net==gross)
				listGroupAmount.add(manager.formatPrice(net, false));
			else
				listGroupAmount.add(manager.formatPrice(gross, false)+ "\n("+manager.formatPrice(net, false)+")");

			// Dish tables are built only for the detailed report and printed after the station
			// table.
			if(!isSumarry)
				detailContent.append(getDishesReport(driver.getName(),listOdc));
		}
		if(!listGroupName.isEmpty()) {
			listGroupName.add("Total");
			listGroupQuantity.add(Integer.toString(groupQuantity));
			if(groupNet==groupGross) {
				listGroupAmount.add(manager.formatPrice(groupNet, false));
			}
			else{
				listGroupAmount.add(manager.formatPrice(groupGross, false)+ "\n("+manager.formatPrice(groupNet, false)+")");
			}
			sb.append(TextWriter.addTableByCol(title, new String[]{"Prepare Station", "Qty","Gross/Net"}, listGroupName, listGroupQuantity,listGroupAmount, true));
			if(!isSumarry)
				sb.append("\n\n"+detailContent);
		}
		else
			sb.append(TextWriter.addContent(title,"No DATA"));

		return sb.toString();
	}

	/**
	 * Prints one row per dish with quantity and price times count less discount, plus a Total row.
	 * Unlike the station table this amount keeps tax. Returns an empty builder for a null or empty
	 * list.
	 */
	private static StringBuilder getDishesReport(String title,List<OrderDishCount> listOdc) {
		StringBuilder sb = new StringBuilder();

		if(listOdc==null || listOdc.isEmpty())
			return sb;

		DishManager manager=DishManager.getInstance();

		List<String> listName = new ArrayList<>();
		List<String> listQuantity = new ArrayList<>();
		List<String> listTotal = new ArrayList<>();

		double totalAmount=0;
		int totalQuantity=0;
		for(OrderDishCount diversity:listOdc){
			String dishname = diversity.getItemName(false);
			int q=diversity.count;
			listName.add(dishname);
			listQuantity.add(Integer.toString(q));
			double fp = diversity.priceVal;
			double total = fp * diversity.count;
			total -= diversity.discount;
			listTotal.add(manager.formatPrice(total,false));

			totalAmount+=total;
			totalQuantity+=q;
		}

		if(!listName.isEmpty()) {
			listName.add("Total");
			listQuantity.add(Integer.toString(totalQuantity));
			listTotal.add(manager.formatPrice(totalAmount,false));

			sb.append(TextWriter.addTableByCol(title, new String[]{"Item", "Qty","Amount"}, listName, listQuantity,listTotal, true));
		}

		return sb;
	}

}

/*
 * Builds HTML fragments for sales, stock, discount and order reports from the app's data objects,
 * and returns them for callers to join into a full report. There are two styles of method.
 * Overloads that take only data write their own table markup from the shared style constants.
 * Overloads that take a content string fill an HTML template: they find repeatable regions between
 * <!--start-...--> and <!--end-...--> comment markers, copy a region once per data row, swap
 * <!--name--> placeholders for values, and put the joined copies back in place of the region.
 * Every method is static and no state is kept between calls, apart from formatters each call
 * creates for itself.
 */
package com.welnetia.sdk.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.welnetia.sdk.CRM.Eber.EberMember;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Consumption;
import com.welnetia.sdk.data.Declaration;
import com.welnetia.sdk.data.DeclarationTransaction;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Inventory;
import com.welnetia.sdk.data.InventoryTransactionSummary;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.OrderDishCount;
import com.welnetia.sdk.data.OrderDishes;
import com.welnetia.sdk.data.TableInfo;
import com.welnetia.sdk.printer.PrintJob;
import com.welnetia.sdk.setting.PrefManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HTMLWriter {

	/**
	 * Colour values placed into inline style and bgcolor attributes by the row-style constants and
	 * the chart bars below.
	 */
	static final String COLOR_WHITE = "white";
	static final String COLOR_BLACK = "black";
	static final String COLOR_RED = "red";
	static final String COLOR_GREEN = "#b0c14d";
	static final String COLOR_BLUE  = "#51cdc5";
	static final String COLOR_PURPLE = "#7f56c5";
	static final String COLOR_ORANGE = "#f68e1e";
    static final String COLOR_ORANGE_LIGHT = "#fcb556";
	static final String COLOR_GREY = "#C2C2C2";
	static final String COLOR_GREY_DARK = "#999999";
	static final String COLOR_GREY_LIGHT = "#F5F5F5";
	
	/**
	 * Opening tag of a full-width bordered table with no cell spacing; each data-only method that
	 * appends it also appends the matching </table>.
	 */
	static final String TABLE_STYLE = "<table style=\"width:100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"2\">";
	/**
	 * These row constants hold only an opening <tr> tag with alignment and background, so the
	 * caller must add the cells and close the row with </tr>.
	 */
	static final String TABLE_HEADER_LEFT_STYLE = "<tr align=\"left\" style=\"background-color:"+COLOR_BLUE+"\" >";
	static final String TABLE_HEADER_CENTER_STYLE = "<tr align=\"center\" style=\"background-color:"+COLOR_BLUE+"\" >";
	static final String TABLE_FOOTER_LEFT_STYLE = "<tr align=\"left\" style=\"background-color:"+COLOR_GREY+"\" >";
	
	/**
	 * The _1 variants add the light grey background and the _2 variants have none, so alternating
	 * them stripes the rows. The _RED variants also turn the text red to flag a row. Callers use
	 * _2 for an even row counter and _1 for an odd one, so the first data row is unshaded.
	 */
	static final String TABLE_CONTENT_LEFT_STYLE_1 = "<tr align=\"left\" style=\"background-color:"+COLOR_GREY_LIGHT+"\" >";
	static final String TABLE_CONTENT_LEFT_STYLE_1_RED = "<tr align=\"left\" style=\"color:"+COLOR_RED+";background-color:"+COLOR_GREY_LIGHT+"\" >";
	static final String TABLE_CONTENT_LEFT_STYLE_2 = "<tr align=\"left\" >";
	static final String TABLE_CONTENT_LEFT_STYLE_2_RED = "<tr align=\"left\" style=\"color:"+COLOR_RED+"\">";

	
	/**
	 * Format with three arguments in order: device id, receipt number, and the label shown.
	 * Several methods below write the same anchor inline instead of using this constant, so the
	 * link target is spelled out in each of them.
	 */
	static final String HREF_ORDER_LINK = "<a href=\"https://reports.example/page?to=/order/%s/%s\">%s</a>";

	/**
	 * HTML-encodes text through TextUtils.htmlEncode, so names, users and notes appear as text and
	 * are not parsed as markup. Null passes through as null: String.format prints it as "null",
	 * while String.replace rejects it with a NullPointerException.
	 */
	private static String escape(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}
	
	/**
	 * Centred h2 heading; the argument is inserted as given, without escaping.
	 */
	public static String addHeader(String date) {
		return String.format("<h2 style=\"color:black;text-align:center\">%s</h2>",date);
	}
	
	public static String addHeader1(String date) {
		return String.format("<h2 style=\"color:black;text-align:center\">%s</h2>",date);
	}

	/**
	 * Left-aligned h3 heading, used as the optional title in front of most tables; the text is
	 * inserted as given, without escaping.
	 */
	public static String addHeader3(String header) {
		return String.format("<h3 style=\"color:black;text-align:left\">%s</h3>",header);
	}

	/**
	 * Returns a new SimpleDateFormat on each call because that class is not thread-safe. Each
	 * report method keeps its own instance and reuses it for every row.
	 */
	public static SimpleDateFormat getTimeFormatter(){
		return new SimpleDateFormat("HH:mm");
	}

    /**
     * The pattern gives day, abbreviated month, four-digit year, then 24-hour time in brackets;
     * month names follow the default locale.
     */
    public static SimpleDateFormat getDateTimeFormatter(){
		return new SimpleDateFormat("dd MMM yyyy (HH:mm)");
	}

    public static SimpleDateFormat getDateFormatter(){
		return new SimpleDateFormat("dd MMM yyyy");
	}

    /**
     * Uses the same day, month and year pattern as getDateFormatter; the order-list methods use it
     * for their date column.
     */
    public static SimpleDateFormat getShortDateFormatter(){
		return new SimpleDateFormat("dd MMM yyyy");
	}

	/**
	 * Writes a ten-column stock summary table with one row per summary. Quantities are formatted
	 * to the configured inventory decimal places. A row is red when its item is below level.
	 * Actual Balance is filled only when a stock take happened today, and each last-time column
	 * shows N/A for a zero timestamp. An empty list gives a No Data paragraph after the optional
	 * title.
	 */
	public static String addTableStockSummary(Context context, String title, List<InventoryTransactionSummary> list) {
		StringBuilder html = new StringBuilder();
		
		if(!TextUtils.isEmpty(title)){
			html.append(addHeader3(title));
		}
		
		// The list must not be null, because size() is called on it directly.
		if(list.size()>0){
			html.append(TABLE_STYLE);
			
			// The order of these headers must match the ten <td> cells appended for each row
			// below.
			final String[] columns = new String[]{ "Name Of Stock","Past Balance","Today In","Today Out","Expected Balance","Actual Balance",
					"Last Stock Take","Last Stock In","Last Stock Out","Below Level"};
			html.append(TABLE_HEADER_LEFT_STYLE);
			for(final String str : columns){
				html.append("<th>");
				html.append(str);
				html.append("</th>");
			}
			html.append("</tr>");
			
			int alternate = 0;
			SimpleDateFormat dateFormatter = getDateTimeFormatter();
			
			InventoryTransactionSummary summary;
			for(int i=0; i<list.size(); ++i){
				summary = list.get(i);
				
				String inventoryName = escape(summary.getStockName(true));
				String pastBalance  = DishManager.formatQty(summary.getPastBalance(true), PrefManager.getInventoryDecimalPlaces());
				String todayIn = DishManager.formatQty(summary.getTodayIn(true, false), PrefManager.getInventoryDecimalPlaces());
				String todayOut = DishManager.formatQty(summary.getTodayOut(true, false), PrefManager.getInventoryDecimalPlaces());
				String expectedBalance = DishManager.formatQty(summary.getBalance(true, false), PrefManager.getInventoryDecimalPlaces());
				// The actual balance comes from getBalance(true, true) and is shown only when
				// isTodayStockTake is true; otherwise the cell reads N/A.
				String actualBalance = "N/A";
				if(summary.isTodayStockTake()){
					actualBalance = DishManager.formatQty(summary.getBalance(true, true), PrefManager.getInventoryDecimalPlaces());
				}
				String stockTakeLastTime = "N/A";
				// A zero timestamp is treated as absent and shown as N/A; it is not turned into a
				// Date and formatted.
				if(summary.getStockTakeLastTime() != 0){
					stockTakeLastTime = dateFormatter.format(new Date(summary.getStockTakeLastTime()));
				}
				String stockInLastTime = "N/A";
				if(summary.getStockInLastTime() != 0){
					stockInLastTime = dateFormatter.format(new Date(summary.getStockInLastTime()));
				}
				String stockOutLastTime = "N/A";
				if(summary.getStockOutLastTime() != 0){
					stockOutLastTime = dateFormatter.format(new Date(summary.getStockOutLastTime()));
				}
				String belowLevel = DishManager.formatQty(summary.getBelowLevel(true), PrefManager.getInventoryDecimalPlaces());
				
				// Even counter values use the unshaded _2 style and odd values the grey _1 style.
				// A below-level row takes the red variant of whichever style applies, so the
				// striping is kept.
				if(alternate%2 == 0){
					if(summary.isBelowLevel()){
						html.append(TABLE_CONTENT_LEFT_STYLE_2_RED);
					}else{
						html.append(TABLE_CONTENT_LEFT_STYLE_2);
					}
				}else {
					if(summary.isBelowLevel()){
						html.append(TABLE_CONTENT_LEFT_STYLE_1_RED);
					}else{
						html.append(TABLE_CONTENT_LEFT_STYLE_1);
					}
				}
				++alternate;
				
				html.append(String.format("<td>%s</td>",inventoryName));//Name Of Stock
				html.append(String.format("<td>%s</td>",pastBalance));//Past Balance
				html.append(String.format("<td>%s</td>",todayIn));//Today In
				html.append(String.format("<td>%s</td>",todayOut));//Today Out
				html.append(String.format("<td>%s</td>",expectedBalance));//Expected Balance
				html.append(String.format("<td>%s</td>",actualBalance));//Actual Balance
				html.append(String.format("<td>%s</td>",stockTakeLastTime));//Last Stock Take
				html.append(String.format("<td>%s</td>",stockInLastTime));//Last Stock In
				html.append(String.format("<td>%s</td>",stockOutLastTime));//Last Stock Out
				html.append(String.format("<td>%s</td>",belowLevel));//Below Level
				
				html.append("</tr>");
			}
			
			html.append("</table>");
		}else{
			html.append("<p>No Data.</p>");
		}
		
		return html.toString();
	}

	/**
	 * Template version of the stock summary. For each summary it copies the region between
	 * <!--start-stock-summary-item--> and <!--end-stock-summary-item-->, fills it with quantities
	 * from the inventory's getDualDisplay at two decimals (today's sales included), and joins the
	 * copies in list order. The copied region includes the start marker, so each filled row begins
	 * with that comment, and the end marker stays once after the rows. An empty list turns the
	 * stock-summary content region into No Data.
	 */
	public static String addTableStockSummary(String content, Context context, String title, List<InventoryTransactionSummary> list) {
		StringBuilder html = new StringBuilder();
		
		if(list.size()>0){
			SimpleDateFormat dateFormatter = getDateTimeFormatter();

			StringBuilder groupNode = new StringBuilder();
			int alternate = 0;
			for(int i=0; i<list.size(); ++i){
				// The item region is cut again from the unchanged content on each pass. If a
				// marker is missing, indexOf returns -1 and substring throws
				// StringIndexOutOfBoundsException, so the template must contain both markers.
				String node = content.substring(content.indexOf("<!--start-stock-summary-item-->"), content.indexOf("<!--end-stock-summary-item-->"));
				InventoryTransactionSummary summary = list.get(i);
				
				String inventoryName = escape(summary.getStockName(false));
				String pastBalance  = summary.getInventory().getDualDisplay(summary.getPastBalance(false), 2);
				String todayIn = summary.getInventory().getDualDisplay(summary.getTodayIn(false, false), 2);
				String todayOut = summary.getInventory().getDualDisplay(summary.getTodayOut(false, false), 2);
				String todaySales = summary.getInventory().getDualDisplay(summary.getTodaySales(false), 2);
				String expectedBalance = summary.getInventory().getDualDisplay(summary.getBalance(false, false), 2);
				String actualBalance = "N/A";
				if(summary.isTodayStockTake()){
					actualBalance = summary.getInventory().getDualDisplay(summary.getBalance(false, true), 2);
				}
				String stockTakeLastTime = "N/A";
				if(summary.getStockTakeLastTime() != 0){
					stockTakeLastTime = dateFormatter.format(new Date(summary.getStockTakeLastTime()));
				}
				String stockInLastTime = "N/A";
				if(summary.getStockInLastTime() != 0){
					stockInLastTime = dateFormatter.format(new Date(summary.getStockInLastTime()));
				}
				String stockOutLastTime = "N/A";
				if(summary.getStockOutLastTime() != 0){
					stockOutLastTime = dateFormatter.format(new Date(summary.getStockOutLastTime()));
				}
				String belowLevel = summary.getInventory().getDualDisplay(summary.getBelowLevel(false), 2);
				
				// <!--color--> becomes "red" for a below-level row and is cleared otherwise,
				// whatever the parity of the row counter.
				if(alternate%2 == 0){
					if(summary.isBelowLevel()){
						node = node.replace("<!--color-->", "red");
					}else{
						node = node.replace("<!--color-->", "");
					}
				}else {
					if(summary.isBelowLevel()){
						node = node.replace("<!--color-->", "red");
					}else{
						node = node.replace("<!--color-->", "");
					}
				}
				++alternate;
				// The placeholders are filled one at a time with String.replace, which replaces
				// every occurrence of each one within this row's copy.
				node = node.replace("<!--name-of-stock-->", inventoryName);
				node = node.replace("<!--past-balance-->", pastBalance);
				node = node.replace("<!--today-in-->", todayIn);
				node = node.replace("<!--today-out-->", todayOut);
				node = node.replace("<!--today-sales-->", todaySales);
				node = node.replace("<!--expected-balance-->", expectedBalance);
				node = node.replace("<!--actual-balance-->", actualBalance);
				node = node.replace("<!--below-level-->", belowLevel);
				node = node.replace("<!--last-stock-take-->", stockTakeLastTime);
				node = node.replace("<!--last-stock-in-->", stockInLastTime);
				node = node.replace("<!--last-stock-out-->", stockOutLastTime);
				
				groupNode.append(node);
			}
			
			// content.replace swaps every occurrence of the item region's text for the joined
			// rows; a StringBuilder is accepted because replace takes any CharSequence.
			if(groupNode.length() > 0){
				String newlayout = content.substring(content.indexOf("<!--start-stock-summary-item-->"), content.indexOf("<!--end-stock-summary-item-->"));
				content = content.replace(newlayout, groupNode);
				html.append(content);
			}
		}else{
			// With no summaries, everything from the stock-summary content start marker up to, but
			// not including, its end marker becomes a No Data paragraph.
			String replace = "<p>No Data.</p>";
			String oldlayout = content.substring(content.indexOf("<!--start-stock-summary-content-->"), content.indexOf("<!--end-stock-summary-content-->"));
			content = content.replace(oldlayout, replace);
			html.append(content);
		}
		
		return html.toString();
	}

	/**
	 * Lists only the summaries that had a stock take today, in a six-column table. The table and
	 * its header are opened when the first such row appears, so a list without any gives No Data
	 * instead of an empty table. The discrepancy is shown negated. A row is red when
	 * getTodayStockDiscrepancy(false) is positive, and an empty user is shown as unknown.
	 */
	public static String addTableStockTake(Context context, String title, List<InventoryTransactionSummary> list) {
		StringBuilder html = new StringBuilder();
		if(!TextUtils.isEmpty(title)){
			html.append(addHeader3(title));
		}
		if(list.size() > 0){
			SimpleDateFormat dateFormatter = HTMLWriter.getDateTimeFormatter();
			
			int alternate = 0;
			
			InventoryTransactionSummary summary;
			for(int i=0; i < list.size(); ++i)  {
				summary = list.get(i);
				if(summary.isTodayStockTake()){
					// alternate serves both as the row counter and as the "table opened" flag: it
					// is zero only until the first matching row is written.
					if(alternate == 0){
						html.append(TABLE_STYLE);
						final String[] columns = new String[]{ "Name Of Stock","Expected Balance","Actual Balance","Discrepancy","Last Done By","Date/Time"};
						
						html.append(TABLE_HEADER_LEFT_STYLE);
						for(final String str : columns){
							html.append("<th>");
							html.append(str);
							html.append("</th>");
						}
						html.append("</tr>");
					}

					String inventoryName = escape(summary.getStockName(true));
					String expectedBalanceText = DishManager.formatQty(summary.getBalance(true, false), PrefManager.getInventoryDecimalPlaces());
					String actualBalanceText = DishManager.formatQty(summary.getBalance(true, true), PrefManager.getInventoryDecimalPlaces());
					// Worked example: getTodayStockDiscrepancy(true) of 3 is shown as -3 and one
					// of -2 is shown as 2, after formatting to the inventory decimal places.
					String discrepancyText = DishManager.formatQty(-summary.getTodayStockDiscrepancy(true), PrefManager.getInventoryDecimalPlaces());
					String user = summary.getStockTakeLastUser();
					if(TextUtils.isEmpty(user)){
						user = "unknown";
					}
					// Only rows with isTodayStockTake reach this point, so the last stock-take
					// time is formatted without the zero check that the summary table uses.
					String dateTime = dateFormatter.format(new Date(summary.getStockTakeLastTime()));
					if(alternate%2 == 0){
						if(summary.getTodayStockDiscrepancy(false) > 0){
							html.append(TABLE_CONTENT_LEFT_STYLE_2_RED);
						}else {
							html.append(TABLE_CONTENT_LEFT_STYLE_2);
						}
					}else{
						if(summary.getTodayStockDiscrepancy(false) > 0){
							html.append(TABLE_CONTENT_LEFT_STYLE_1_RED);
						}else{
							html.append(TABLE_CONTENT_LEFT_STYLE_1);
						}
					}

					++alternate;

					html.append(String.format("<td>%s</td>",inventoryName));//Name of stock
					html.append(String.format("<td>%s</td>",expectedBalanceText));//Expected balance
					html.append(String.format("<td>%s</td>",actualBalanceText));//Actual balance
					html.append(String.format("<td>%s</td>",discrepancyText));//Discrepancy
					html.append(String.format("<td>%s</td>",escape(user)));//Last done by
					html.append(String.format("<td>%s</td>",dateTime));//Date/Time

					html.append("</tr>");
				}
			}
			
			// If alternate is still zero, no row matched and no table was opened, so No Data is
			// written and there is no </table> to close.
			if(alternate != 0){
				html.append("</table>");
			}else{
				html.append("<p>No Data.</p>");
			}
		}else{
			html.append("<p>No Data.</p>");
		}
		return html.toString();
	}

	/**
	 * Template version of the stock-take table. Only summaries with a stock take today become
	 * items, cut from the stock-take-item region and filled with dual-display quantities at two
	 * decimals. The stock-take content region becomes No Data both when the list is empty and when
	 * no summary had a stock take today.
	 */
	public static String addTableStockTake(String content, Context context, String title, List<InventoryTransactionSummary> list) {
		StringBuilder html = new StringBuilder();
		
		if(list.size() > 0){
			SimpleDateFormat dateFormatter = HTMLWriter.getDateTimeFormatter();
			
			int alternate = 0;
			
			StringBuilder groupNode = new StringBuilder();
			InventoryTransactionSummary summary;
			for(int i=0; i < list.size(); ++i)  {
				summary = list.get(i);
				if(summary.isTodayStockTake()){
					String node = content.substring(content.indexOf("<!--start-stock-take-item-->"), content.indexOf("<!--end-stock-take-item-->"));
					
					String inventoryName = escape(summary.getStockName(false));
					String expectedBalanceText = summary.getInventory().getDualDisplay(summary.getBalance(false, false), 2);
					String actualBalanceText = summary.getInventory().getDualDisplay(summary.getBalance(false, true), 2);
					// The discrepancy is negated before display, as in the table version, and here
					// getTodayStockDiscrepancy is called with false; e.g. 1.5 is shown as -1.5
					// through getDualDisplay.
					String discrepancyText =  summary.getInventory().getDualDisplay(-summary.getTodayStockDiscrepancy(false), 2);
					String user = summary.getStockTakeLastUser();
					if(TextUtils.isEmpty(user)){
						user = "unknown";
					}
					String dateTime = dateFormatter.format(new Date(summary.getStockTakeLastTime()));
					
					if(alternate%2 == 0){
						if(summary.getTodayStockDiscrepancy(false) > 0){
							node = node.replace("<!--color-->", "red");
						}else {
							node = node.replace("<!--color-->", "");
						}
					}else{
						if(summary.getTodayStockDiscrepancy(false) > 0){
							node = node.replace("<!--color-->", "red");
						}else {
							node = node.replace("<!--color-->", "");
						}
					}

					++alternate;

					node = node.replace("<!--name-of-stock-->", inventoryName);
					node = node.replace("<!--expected-balance-->", expectedBalanceText);
					node = node.replace("<!--actual-balance-->", actualBalanceText);
					node = node.replace("<!--discrepancy-->", discrepancyText);
					node = node.replace("<!--stock-taken-by-->", escape(user));
					node = node.replace("<!--date-time-->", dateTime);
					
					groupNode.append(node);
				}
			}
			
			// groupNode is non-empty whenever alternate is non-zero, because each counted row
			// appends one node.
			if(alternate != 0){
				if(groupNode.length() > 0){
					String newlayout = content.substring(content.indexOf("<!--start-stock-take-item-->"), content.indexOf("<!--end-stock-take-item-->"));
					content = content.replace(newlayout, groupNode);
					html.append(content);
				}
			}else{
				String replace = "<p>No Data.</p>";
				String oldlayout = content.substring(content.indexOf("<!--start-stock-take-content-->"), content.indexOf("<!--end-stock-take-content-->"));
				content = content.replace(oldlayout, replace);
				html.append(content);
			}
		}else{
			String replace = "<p>No Data.</p>";
			String oldlayout = content.substring(content.indexOf("<!--start-stock-take-content-->"), content.indexOf("<!--end-stock-take-content-->"));
			content = content.replace(oldlayout, replace);
			html.append(content);
		}
		return html.toString();
	}

	/**
	 * Top-items table with one row per dish count. Amount is priceVal times count minus discount,
	 * and Average Price is that amount divided by count. For example, priceVal 5, count 4 and
	 * discount 2 give Price 5, Amount 18 and Average Price 4.5. The Note cell is always a single
	 * space.
	 */
	public static String addTableTop(Context context, String title, List<OrderDishCount> list) {
		StringBuilder html = new StringBuilder();
		
		if(!TextUtils.isEmpty(title)){
			html.append(addHeader3(title));
		}
		
		if(list.size()>0){
			// These list items explain the two price columns to the reader and appear only when
			// there is data.
			html.append("<p><ul><li><i>Price</i> - item price after Itemized discount.</li>");
			html.append("<li><i>Average Price</i> - item price after Billing discount.</i></li>");
			html.append("</ul></p>");
			
			html.append(TABLE_STYLE);
			
			final String[] columns = new String[]{ "Item Name","Price", "Average Price", "Qty", "Amount" ,"Note"};
			html.append(TABLE_HEADER_LEFT_STYLE);
			for(final String str : columns){
				html.append("<th>");
				html.append(str);
				html.append("</th>");
			}
			html.append("</tr>");
			
			DishManager dm = DishManager.getInstance();
			
			OrderDishCount dishCount;
			String itemName, avePrice, priceStr, amountStr;
			int alternate = 0;
			for(int i=0; i<list.size(); ++i){
				dishCount = list.get(i);
				// The name shown is what PrintJob.getEnglishDishName returns for dishNameOnly,
				// then escaped.
				itemName = escape(PrintJob.getEnglishDishName(dishCount.dishNameOnly));
				priceStr = dm.formatPrice(dishCount.priceVal, false);
				amountStr = dm.formatPrice(dishCount.priceVal * dishCount.count - dishCount.discount, false);
				avePrice=dm.formatPrice((dishCount.priceVal * dishCount.count - dishCount.discount)/dishCount.count, false);
				
				if(alternate%2 == 0){
					html.append(TABLE_CONTENT_LEFT_STYLE_2);
				}else {
					html.append(TABLE_CONTENT_LEFT_STYLE_1);
				}
				++alternate;
				
				html.append(String.format("<td>%s</td>",itemName));
				html.append(String.format("<td>%s</td>",priceStr));
				html.append(String.format("<td>%s</td>",avePrice));
				html.append(String.format("<td>%d</td>",dishCount.count));
				html.append(String.format("<td>%s</td>",amountStr));
				html.append(String.format("<td>%s</td>"," "));
				
				html.append("</tr>");
			}
			
			html.append("</table>");
		}else{
			html.append("<p>No Data.</p>");
		}
		
		return html.toString();
	}

	/**
	 * Fills a promotion summary with one item per group, and for each group adds a detail table
	 * built by getDishesReport. Within a group, lines with priceVal 0 and a positive priceValOrg
	 * count as complimentary quantity and all other lines as paid; net sales adds priceVal*count -
	 * discount for every line. For example, lines (priceVal 5, qty 2, discount 1) and (priceVal 0,
	 * priceValOrg 4, qty 1) give 1 complimentary, 2 paid and net 9. A null or empty list turns the
	 * promotion content region into No Data.
	 */
	public static String addTablePromotion(String content, Context context, String title, List<OrderDishes.GroupOrderDishes> list) {
		StringBuilder html = new StringBuilder();
		
		if(list == null || list.size()==0){
			String oldlayout = content.substring(content.indexOf("<!--start-promotion-content-->"), content.indexOf("<!--end-promotion-content-->"));
			content = content.replace(oldlayout, "<p>No Data.</p>");
			html.append(content);
		}else{
			String promotionName;
			int totalGiftQty, totalQty;
			double totalSales;
			
			StringBuilder groupNode = new StringBuilder();
			
			// The detail-table region is cut once from the original content and passed unchanged
			// to getDishesReport for each group, which fills its own copy.
			String reportDetail = content.substring(content.indexOf("<!--start-promotion-detail-table-->"), content.indexOf("<!--end-promotion-detail-table-->"));
			StringBuilder reportDetailGroupNode = new StringBuilder();
			for (final OrderDishes.GroupOrderDishes items : list) {
				promotionName = escape(items.getName());
				
				final List<OrderDishCount> orderDishCountsList = items.listOrderDishCount();
				totalSales = 0.0;
				totalGiftQty = 0;
				totalQty = 0;
				for(int j=0; j<orderDishCountsList.size(); ++j){
					final OrderDishCount dishCount = orderDishCountsList.get(j);
					double price = dishCount.priceVal * dishCount.count - dishCount.discount;
					int quantity = dishCount.count;
					if(dishCount.priceVal == 0 && dishCount.priceValOrg > 0){ //complimentary
						totalGiftQty += quantity;
					}else{
						totalQty += quantity;
					}
					// Total Price
					totalSales += price;
				}
					
				String node = content.substring(content.indexOf("<!--start-promotion-item-->"),
						content.indexOf("<!--end-promotion-item-->"));
				node = node.replace("<!--promotion-->", promotionName);
				node = node.replace("<!--no-complimentary-items-->", String.valueOf(totalGiftQty));
				node = node.replace("<!--no-paid-items-->", String.valueOf(totalQty));
				node = node.replace("<!--total-net-sales-price-->", DishManager.getInstance().formatPrice(totalSales, false));
				groupNode.append(node);
				
				// promotionName is already escaped, and getDishesReport inserts it as given.
				// reportName "promotion" selects the <!--promotion--> placeholder and the
				// promotion-detail-item markers inside the detail template.
				StringBuilder report = getDishesReport(reportDetail, "promotion", promotionName, orderDishCountsList);
				reportDetailGroupNode.append(report);
			}
			
			// The detail-table region is located again after the item replacement because the
			// earlier offsets no longer apply. It is then replaced by the joined per-group
			// reports, one detail table per group in list order.
			if(groupNode.length() > 0){
				String newlayout = content.substring(content.indexOf("<!--start-promotion-item-->"), content.indexOf("<!--end-promotion-item-->"));
				content = content.replace(newlayout, groupNode);
				
				newlayout = content.substring(content.indexOf("<!--start-promotion-detail-table-->"), content.indexOf("<!--end-promotion-detail-table-->"));
				content = content.replace(newlayout, reportDetailGroupNode);
				
				html.append(content);
			}
		}
		
		return html.toString();
	}

	/**
	 * Joins, in list order and with no separator, the HTML that DeclarationTransaction.getHTML
	 * returns for each inventory's declaration. A null or empty list yields an empty string.
	 */
	public static String addTableDeclaration(String content, List<Inventory> data) {
        StringBuilder html = new StringBuilder();

        if(data != null){
            StringBuilder declarationBuilder = new StringBuilder();
            for (Inventory inventory : data){
                Declaration declaration = inventory.getDeclaration();

                // Each inventory fills its own copy of content, and the name is inserted as
                // literal text.
                String declarationContent = content.replace("<!--declaration-->", declaration.PaymentSetting().getName(false));

                DeclarationTransaction declarationTransaction = new DeclarationTransaction(declaration);

                declarationBuilder.append(declarationTransaction.getHTML(declarationContent));
            }

            if(declarationBuilder.length() > 0){
                html.append(declarationBuilder);
            }
        }

        return html.toString();
	}

    /**
     * Items-summary template, one item per dish count. Gross is priceVal*count, average is
     * priceVal, net is gross minus discount, and bill discount is the discount field. For example,
     * priceVal 4, count 3 and discount 2 give gross 12, net 10 and bill discount 2. An empty type
     * becomes a single space so the note cell is never empty.
     */
    public static String addTableTop(String content, Context context, String title, List<OrderDishCount> list) {
		StringBuilder html = new StringBuilder();
		
		if(list.size()>0){
			DishManager dm = DishManager.getInstance();
			
			StringBuilder groupNode = new StringBuilder();
			OrderDishCount dishCount;
			for(int i=0; i<list.size(); ++i){
				dishCount = list.get(i);
				
				String itemName, avePrice, priceStr, amountStr, privilegedDiscountStr, totalBillDiscountStr;
				String notes = dishCount.getType();
				if(TextUtils.isEmpty(notes)){
					notes = " ";
				}
				
				itemName = escape(dishCount.getItemName(false));
				amountStr = dm.formatPrice(dishCount.priceVal * dishCount.count, false);
				avePrice = dm.formatPrice(dishCount.priceVal, false);
				privilegedDiscountStr = dm.formatPrice(dishCount.priceValOrg != null ? dishCount.priceValOrg : 0, false);
				
				// A line whose dish id is DISCOUNT_BY_VALUE_VIRTUAL uses its total field for both
				// the net and the bill-discount cells, instead of the price arithmetic.
				if(dishCount.getDishId() == OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL){
					totalBillDiscountStr = dm.formatPrice(dishCount.total, false);
					priceStr = dm.formatPrice(dishCount.total, false);
				}else{
					totalBillDiscountStr = dm.formatPrice(dishCount.discount, false);
					priceStr = dm.formatPrice(dishCount.priceVal * dishCount.count - dishCount.discount, false);
				}
				
				String node = content.substring(content.indexOf("<!--start-items-summary-item-->"),
						content.indexOf("<!--end-items-summary-item-->"));
				node = node.replace("<!--item-name-->", itemName);
				node = node.replace("<!--average-sales-price-->", avePrice);
				node = node.replace("<!--total-gross-sales-price-->", amountStr);
				node = node.replace("<!--total-net-sales-price-->", priceStr);
				node = node.replace("<!--total-bill-discount-->", totalBillDiscountStr);
				node = node.replace("<!--qty-->", String.format("%d",dishCount.count));
				node = node.replace("<!--note-->", notes);
				groupNode.append(node);
			}
			
			if(groupNode.length() > 0){
				String newlayout = content.substring(content.indexOf("<!--start-items-summary-item-->"), content.indexOf("<!--end-items-summary-item-->"));
				content = content.replace(newlayout, groupNode);
				html.append(content);
			}
		}else{
			String replace = "<p>No Data.</p>";
			String oldlayout = content.substring(content.indexOf("<!--start-items-summary-content-->"), content.indexOf("<!--end-items-summary-content-->"));
			content = content.replace(oldlayout, replace);
			html.append(content);
		}
		
		return html.toString();
	}

	/**
	 * Category summary, one item per group, with the same complimentary and paid counting as the
	 * promotion report but no detail tables. For net sales, the DISCOUNT_BY_VALUE_VIRTUAL line
	 * adds its total field, while other lines add priceVal*count - discount. A null or empty list
	 * turns the category content region into No Data.
	 */
	public static String addTableCategory(String content, Context context, String title, List<OrderDishes.GroupOrderDishes> list) {
		StringBuilder html = new StringBuilder();
		
		if(list == null || list.size()==0){
			String oldlayout = content.substring(content.indexOf("<!--start-category-content-->"), content.indexOf("<!--end-category-content-->"));
			content = content.replace(oldlayout, "<p>No Data.</p>");
			html.append(content);
		}else{
			String categoryName;
			int totalGiftQty;
			int totalQty;
			double totalSales;
			
			StringBuilder groupNode = new StringBuilder();
			for (final OrderDishes.GroupOrderDishes items : list) {
				categoryName = escape(items.getName());

				final List<OrderDishCount> orderDishCountsList = items.listOrderDishCount();
				totalSales = 0.0;
				totalGiftQty = 0;
				totalQty = 0;
				for(int j=0; j<orderDishCountsList.size(); ++j){
					final OrderDishCount dishCount = orderDishCountsList.get(j);
					double price = 0.0;
					if(dishCount.getDishId() == OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL){
						price = dishCount.total;
					}else{
						price = dishCount.priceVal * dishCount.count - dishCount.discount;
					}
					int quantity = dishCount.count;
					// A line counts as complimentary only when its selling price is zero and its
					// original price is positive; a line with both prices zero counts as paid.
					if(dishCount.priceVal == 0 && dishCount.priceValOrg > 0){ //complimentary
						totalGiftQty += quantity;
					}else{
						totalQty += quantity;
					}
					// Total Price
					totalSales += price;
				}
					
				String node = content.substring(content.indexOf("<!--start-category-item-->"),
						content.indexOf("<!--end-category-item-->"));
				node = node.replace("<!--category-->", categoryName);
				node = node.replace("<!--no-complimentary-items-->", String.valueOf(totalGiftQty));
				node = node.replace("<!--no-paid-items-->", String.valueOf(totalQty));
				node = node.replace("<!--total-net-sales-price-->", DishManager.getInstance().formatPrice(totalSales, false));
				groupNode.append(node);
			}
			
			if(groupNode.length() > 0){
				String newlayout = content.substring(content.indexOf("<!--start-category-item-->"), content.indexOf("<!--end-category-item-->"));
				content = content.replace(newlayout, groupNode);
				html.append(content);
			}
		}
		
		return html.toString();
	}

	/**
	 * Prepare-station summary: it totals each group by the same rule as the category report, and
	 * like the promotion report it adds a getDishesReport detail table per group under the
	 * prepare-station markers. A null or empty list turns the prepare-station content region into
	 * No Data.
	 */
	public static String addTablePrepareStation(String content, Context context, String title, List<OrderDishes.GroupOrderDishes> list) {
		StringBuilder html = new StringBuilder();
		
		if(list == null || list.size()==0){
			String oldlayout = content.substring(content.indexOf("<!--start-prepare-station-content-->"), content.indexOf("<!--end-prepare-station-content-->"));
			content = content.replace(oldlayout, "<p>No Data.</p>");
			html.append(content);
		}else{
			String stationName;
			int totalGiftQty;
			int totalQty;
			double totalSales;
			
			StringBuilder groupNode = new StringBuilder();
			
			String reportDetail = content.substring(content.indexOf("<!--start-prepare-station-detail-table-->"), content.indexOf("<!--end-prepare-station-detail-table-->"));
			StringBuilder reportDetailGroupNode = new StringBuilder();
			for (final OrderDishes.GroupOrderDishes items : list) {
				stationName = escape(items.getName());
				
				final List<OrderDishCount> orderDishCountsList = items.listOrderDishCount();
				totalSales = 0.0;
				totalGiftQty = 0;
				totalQty = 0;
				for(int j=0; j<orderDishCountsList.size(); ++j){
					final OrderDishCount dishCount = orderDishCountsList.get(j);
					double price = 0.0;
					if(dishCount.getDishId() == OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL){
						price = dishCount.total;
					}else{
						price = dishCount.priceVal * dishCount.count - dishCount.discount;
					}
					int quantity = dishCount.count;
					if(dishCount.priceVal == 0 && dishCount.priceValOrg > 0){ //complimentary
						totalGiftQty += quantity;
					}else{
						totalQty += quantity;
					}
					// Total Price
					totalSales += price;
				}
					
				String node = content.substring(content.indexOf("<!--start-prepare-station-item-->"),
						content.indexOf("<!--end-prepare-station-item-->"));
				node = node.replace("<!--prepare-station-->", stationName);
				node = node.replace("<!--no-complimentary-items-->", String.valueOf(totalGiftQty));
				node = node.replace("<!--no-paid-items-->", String.valueOf(totalQty));
				node = node.replace("<!--total-net-sales-price-->", DishManager.getInstance().formatPrice(totalSales, false));
				groupNode.append(node);
				
				StringBuilder report = getDishesReport(reportDetail, "prepare-station", stationName, orderDishCountsList);
				reportDetailGroupNode.append(report);
			}
			
			if(groupNode.length() > 0){
				String newlayout = content.substring(content.indexOf("<!--start-prepare-station-item-->"), content.indexOf("<!--end-prepare-station-item-->"));
				content = content.replace(newlayout, groupNode);
				
				newlayout = content.substring(content.indexOf("<!--start-prepare-station-detail-table-->"), content.indexOf("<!--end-prepare-station-detail-table-->"));
				content = content.replace(newlayout, reportDetailGroupNode);
				
				html.append(content);
			}
		}
		
		return html.toString();
	}

	/**
	 * Fills one detail table for a group. It puts reportValue in place of <!--reportName--> in a
	 * copy of the detail template, builds one item per dish count from the
	 * <!--start-reportName-detail-item--> region, and swaps the joined items for that region. Net
	 * is the line's total field, gross is priceVal*count and average is priceVal. Bill discount is
	 * the discount field, or the net amount for the DISCOUNT_BY_VALUE_VIRTUAL line. A null or
	 * empty list returns an empty builder, so that group adds nothing.
	 */
	private static StringBuilder getDishesReport(String content, String reportName, String reportValue, List<OrderDishCount> list) {
		StringBuilder html = new StringBuilder();
		
		if(list != null && !list.isEmpty()){
			DishManager dm = DishManager.getInstance();
			
			// reportValue is inserted without escaping; both callers pass a group name they have
			// already escaped.
			String newReport = new String(content).replace("<!--"+reportName+"-->", reportValue);
			StringBuilder newReportItemNode = new StringBuilder();
			for(OrderDishCount dishCount : list){
				String notes = dishCount.getType();
				if(TextUtils.isEmpty(notes)){
					notes = " ";
				}
				
				String itemName = escape(dishCount.getItemName(false));
				String amountStr = dm.formatPrice(dishCount.priceVal * dishCount.count, false);
				String totalBillDiscountStr;
				String priceStr = dm.formatPrice(dishCount.total, false);
				String avePrice = dm.formatPrice(dishCount.priceVal, false);
				String privilegedDiscountStr = dm.formatPrice(dishCount.priceValOrg != null ? dishCount.priceValOrg : 0, false);
				if(dishCount.getDishId() == OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL){
					totalBillDiscountStr =  priceStr;
				}else{
					totalBillDiscountStr = dm.formatPrice(dishCount.discount, false);
				}
				
				// The item region is cut from newReport, after the header substitution, so it is
				// identical to the region swapped out below.
				String newItem = newReport.substring(newReport.indexOf("<!--start-"+reportName+"-detail-item-->"),
						newReport.indexOf("<!--end-"+reportName+"-detail-item-->"));
				newItem = newItem.replace("<!--item-name-->", itemName);
				newItem = newItem.replace("<!--average-sales-price-->", avePrice);
				newItem = newItem.replace("<!--total-gross-sales-price-->", amountStr);
				newItem = newItem.replace("<!--total-net-sales-price-->", priceStr);
				newItem = newItem.replace("<!--total-bill-discount-->", totalBillDiscountStr);
				newItem = newItem.replace("<!--qty-->", String.format("%d",dishCount.count));
				newItem = newItem.replace("<!--note-->", notes);
				
				newReportItemNode.append(newItem);
			}
			if(newReportItemNode.length() > 0){
				String oldItem = newReport.substring(newReport.indexOf("<!--start-"+reportName+"-detail-item-->"),
						newReport.indexOf("<!--end-"+reportName+"-detail-item-->"));
				newReport = newReport.replace(oldItem, newReportItemNode);
				
				html.append(newReport);
			}
		}
		
		return html;
	}

	/**
	 * Writes one consumption item per non-null stock entry, and for each a detail table of
	 * per-dish consumption from getConsumptionSalesReport. The primary figure is the total with no
	 * decimals plus the inventory unit. The secondary figure is the total converted by
	 * in.convert(true, ...) and shown at the app's decimal places in the display unit, when a
	 * display unit and a non-zero display ratio exist; otherwise it copies the primary. When
	 * nothing is written, the content region becomes No Data and the detail-table region is
	 * removed.
	 */
	public static String addTableConsumption(String content, Context context, List<Consumption.StockConsumption> list) {
		StringBuilder html = new StringBuilder();
		
		if(list.size()>0){
			StringBuilder groupNode = new StringBuilder();
			
			String reportDetail = content.substring(content.indexOf("<!--start-consumption-detail-table-->"), content.indexOf("<!--end-consumption-detail-table-->"));
			StringBuilder reportDetailGroupNode = new StringBuilder();
			
			int alternate =  0;
			Consumption.StockConsumption stockConsumption;
			for(int i=0; i<list.size(); ++i){
				stockConsumption = list.get(i);
				
				if(stockConsumption != null){
					String node = content.substring(content.indexOf("<!--start-consumption-item-->"),
							content.indexOf("<!--end-consumption-item-->"));
					
					Inventory in = stockConsumption.getInventory();
					Consumption.ConsumptionMeasurement inMeasurement = stockConsumption.getConsumption();
					
					String inventoryName = escape(in.getName());
					String consumptionCost = "";
					String consumptionQty = DishManager.formatQty(inMeasurement.getTotal(), 0)+" "+in.getUnit();
					// Conversion needs both a display unit and a non-zero ratio; if either is
					// missing, the secondary cell repeats the primary text.
					if(!TextUtils.isEmpty(in.getDisplayUnit()) && in.getDisplayRatio() != 0){
						consumptionCost = DishManager.formatQty(in.convert(true, inMeasurement.getTotal()), PrefManager.getDecimalPlaces())+" "+in.getDisplayUnit();
					}else{
						consumptionCost = consumptionQty;
					}
					
					node = node.replace("<!--name-->", inventoryName);
					node = node.replace("<!--primary-->", consumptionQty);
					node = node.replace("<!--secondary-->", consumptionCost);
					
					groupNode.append(node);
					++alternate;
										
					// inventoryName is already escaped; it becomes the <!--consumption-sales-->
					// heading of this stock item's detail table.
					StringBuilder report = getConsumptionSalesReport(reportDetail, "consumption-sales", inventoryName, stockConsumption.getSales(), in);
					reportDetailGroupNode.append(report);
				}
			}
			
			// alternate counts only non-null entries, so a list made entirely of nulls takes the
			// No Data branch.
			if(alternate!=0){
				if(groupNode.length() > 0){								
					String newlayout = content.substring(content.indexOf("<!--start-consumption-item-->"), content.indexOf("<!--end-consumption-item-->"));
					content = content.replace(newlayout, groupNode);
					
					newlayout = content.substring(content.indexOf("<!--start-consumption-detail-table-->"), content.indexOf("<!--end-consumption-detail-table-->"));
					content = content.replace(newlayout, reportDetailGroupNode);
					
					html.append(content);
				}
			}else{
				String replace = "<p>No Data.</p>";
				String oldlayout = content.substring(content.indexOf("<!--start-consumption-content-->"), content.indexOf("<!--end-consumption-content-->"));
				content = content.replace(oldlayout, replace);
				
				// Only the part of the detail-table region before its end marker is removed; the
				// end marker comment stays in the output.
				oldlayout = content.substring(content.indexOf("<!--start-consumption-detail-table-->"), content.indexOf("<!--end-consumption-detail-table-->"));
				content = content.replace(oldlayout, "");
				
				html.append(content);
			}
			
		}else{
			String replace = "<p>No Data.</p>";
			String oldlayout = content.substring(content.indexOf("<!--start-consumption-content-->"), content.indexOf("<!--end-consumption-content-->"));
			content = content.replace(oldlayout, replace);
			
			oldlayout = content.substring(content.indexOf("<!--start-consumption-detail-table-->"), content.indexOf("<!--end-consumption-detail-table-->"));
			content = content.replace(oldlayout, "");
			
			html.append(content);
		}
		
		return html.toString();
	}

	/**
	 * Builds the per-dish detail table for one stock item, using the same primary and secondary
	 * unit rule as the summary and the unit settings of the stock item passed in. A null dish is
	 * listed as unknown. A null or empty list returns an empty builder.
	 */
	private static StringBuilder getConsumptionSalesReport(String content, String reportName, String reportValue, List<Consumption.SalesConsumption> list, Inventory in) {
		StringBuilder html = new StringBuilder();
		
		if(list != null && !list.isEmpty()){
			DishManager dm = DishManager.getInstance();
			
			String newReport = new String(content).replace("<!--"+reportName+"-->", reportValue);
			StringBuilder newReportItemNode = new StringBuilder();
			for(Consumption.SalesConsumption salesConsumption : list){
				// The item is cut from the unmodified content, while the region replaced below is
				// cut from newReport. The two match as long as the item region holds no
				// <!--consumption-sales--> placeholder.
				String templateContent = content.substring(content.indexOf("<!--start-consumption-detail-item-->"), content.indexOf("<!--end-consumption-detail-item-->"));
				
				Consumption.ConsumptionMeasurement consumption = salesConsumption.getConsumption();
				Dish d = salesConsumption.getDish();
				
				String itemName = d != null ? escape(d.getNameWithMasterId()) : "unknown";
				
				String consumptionCost = "";
				String consumptionQty = DishManager.formatQty(consumption.getTotal(), 0)+" "+in.getUnit();
				if(!TextUtils.isEmpty(in.getDisplayUnit()) && in.getDisplayRatio() != 0){
					consumptionCost = DishManager.formatQty(in.convert(true, consumption.getTotal()), PrefManager.getDecimalPlaces())+" "+in.getDisplayUnit();
				}else{
					consumptionCost = consumptionQty;
				}

				String newItem = templateContent.replace("<!--name-->", itemName);
				// getQty() fills the dish quantity cell; the primary and secondary cells hold the
				// stock amount consumed by that dish.
				newItem = newItem.replace("<!--qty-->", Integer.toString(consumption.getQty()));
				newItem = newItem.replace("<!--primary-->", consumptionQty);
				newItem = newItem.replace("<!--secondary-->", consumptionCost);
				newReportItemNode.append(newItem);
			}
			
			if(newReportItemNode.length() > 0){
				String oldItem = newReport.substring(newReport.indexOf("<!--start-consumption-detail-item-->"),
						newReport.indexOf("<!--end-consumption-detail-item-->"));
				newReport = newReport.replace(oldItem, newReportItemNode);
				
				html.append(newReport);
			}
		}
		
		return html;
	}

	/**
	 * Nine-column discount table with a grand-total row. Selling Price After Bill Discount is
	 * price times quantity times (100 - discount) / 100: a price of 10, quantity 3 and discount 20
	 * give 24. The total row shows the summed quantity and the sum of those amounts.
	 */
	public static String addTableDiscount(Context context, String title, List<OrderDetail> list) {
		StringBuilder html = new StringBuilder();
		
		if(!TextUtils.isEmpty(title)){
			html.append(addHeader3(title));
		}
		
		if(list.size() > 0){
			
			DishManager dm = DishManager.getInstance();
			String priceStr, priceBeforeDiscountStr, perDiscountStr, handlingPersonStr;
			String[] columns = new String[]{"Type","Item Name","Price","Selling Price","Qty","Bill Discount","Selling Price After Bill Discount","Order No","Staff"};
			int alternate=0;

			html.append(TABLE_STYLE);
			html.append(TABLE_HEADER_LEFT_STYLE);
			for(final String str : columns){
				html.append("<th>");
				html.append(str);
				html.append("</th>");
			}
			html.append("</tr>");
			
			double totalSellingPriceAfterBillDiscount = 0;
			int totalQuantity = 0;
			
			for (OrderDetail details : list){
				String difference = details.getMessage();
				String dishType = "Menu Item";

				if(!TextUtils.isEmpty(difference)){
					// Type is the message text before the first @; split takes a regular
					// expression, hence the escape. A message "Promo@x" gives Promo, and an empty
					// message leaves Menu Item.
					final String[] tokens = difference.split("\\@");
					dishType = tokens[0];
				}

				String dishName = PrintJob.getEnglishDishName(details.getDishName());
				double priceBeforeDiscount = details.getOriginalPriceVal(null);
				// A zero original price is replaced by the current selling price, so both price
				// columns then show the same value.
				if(priceBeforeDiscount == 0){
					priceBeforeDiscount = details.getPriceValue();
				}
				priceStr = dm.formatPrice(details.getPriceValue(), false);
				priceBeforeDiscountStr = dm.formatPrice(priceBeforeDiscount,false);
				perDiscountStr = dm.formatPercent(details.getDiscount());
				
				double discount = details.getPriceValue() * details.getQuantity() * (100-details.getDiscount()) / 100;
				
				String order = DishManager.formatOrderNo(details.getReceiptNo());
				
				// The staff cell falls back from the user recorded under "discount" to the line's
				// user, then to unknown.
				handlingPersonStr = details.getUsername("discount");
				if(TextUtils.isEmpty(handlingPersonStr)){
					handlingPersonStr = details.getUser();
				}
				if(TextUtils.isEmpty(handlingPersonStr)){
					handlingPersonStr = "unknown";
				}
				
				if(alternate%2 == 0){
					html.append(TABLE_CONTENT_LEFT_STYLE_2);
				}else {
					html.append(TABLE_CONTENT_LEFT_STYLE_1);
				}
				++alternate;

				html.append(String.format("<td>%s</td>",escape(dishType)));//Type
				html.append(String.format("<td>%s</td>",escape(dishName)));//Item name
				html.append(String.format("<td>%s</td>",priceBeforeDiscountStr));//Price
				html.append(String.format("<td>%s</td>",priceStr));//Selling price
				html.append(String.format("<td>%d</td>",details.getQuantity()));//Quantity
				html.append(String.format("<td>%s</td>",perDiscountStr));//Bill discount
				html.append(String.format("<td>%s</td>",dm.formatPrice(discount, false)));//Selling price after bill discount
				html.append(String.format("<td><a href=\"https://reports.example/page?to=/order/%s/%s\">%s</a></td>",
						PrefManager.getDevice(),details.getReceiptNo(),order));
				html.append(String.format("<td>%s</td>",escape(handlingPersonStr)));
				
				html.append("</tr>");
				
				totalQuantity += details.getQuantity();
				totalSellingPriceAfterBillDiscount += discount;
			}
			
			{//GRAND TOTAL
				// The total row spans its label over the first four columns and puts the quantity
				// and the summed after-discount amount in the following cells.
				html.append("<tr align=\"left\" style=\"background-color:"+COLOR_GREY+";width: 100%\" >");
				html.append("<td align=\"right\" colspan=\"4\">Total</td>");
				html.append("<td align=\"left\" colspan=\"2\">"+Integer.toString(totalQuantity)+"</td>");
				html.append("<td align=\"left\" colspan=\"6\">"+dm.formatPrice(totalSellingPriceAfterBillDiscount, false)+"</td>");
				html.append("</tr>");
			}
			
			html.append("</table>");
		}else{
			html.append("<p>No Data.</p>");
		}
		
		return html.toString();
	}

	/**
	 * Template version of the discount report, for lines without a member; member lines go to
	 * addTableMemberShipDiscount. Each line fills a copy of the discount-item region. A TOTAL item
	 * built from the same region is appended after the rows. Per-line discount amounts are rounded
	 * through getPriceFormatted with the currency DecimalFormat before they are summed, so totals
	 * add the rounded values.
	 */
	public static String addTableDiscount(String content, Context context, String title, List<OrderDetail> list) {
		StringBuilder html = new StringBuilder();

		if(!TextUtils.isEmpty(title)){
			html.append(addHeader3(title));
		}

		if(list.size() > 0){
			DishManager dm = DishManager.getInstance();

			String priceStr, priceBeforeDiscountStr, perDiscountStr, handlingPersonStr;
			DecimalFormat df = dm.getCurrencyFormat(false);

			StringBuilder groupNode = new StringBuilder();

			double totalSellingPriceAfterBillDiscount = 0;
			double totalItemDiscount = 0;
			int totalQuantity = 0;
			double totalBillDiscount = 0;
			double totalGrossSales = 0;

			for (OrderDetail details : list) {
				if(details.getMember() == null){
					String difference = details.getMessage();
					String dishType = "Menu Item";

					if(!TextUtils.isEmpty(difference)){
						final String[] tokens = difference.split("\\@");
						dishType = tokens[0];
					}

					String dishName = PrintJob.getEnglishDishName(details.getDishName());
					double priceBeforeDiscount = details.getOriginalPriceVal(null);
					double priceAfterDiscount = details.getPriceValue();
					int quantity = details.getQuantity();
					double itemDiscount = 0;
					if(priceBeforeDiscount == 0){
						priceBeforeDiscount = details.getPriceValue();
						itemDiscount = 0f;
					}else{
						// Worked example: original 12, current 10 and quantity 3 give an item
						// discount of 6. Only lines with a stored original price add to
						// totalItemDiscount.
						itemDiscount = (priceBeforeDiscount - priceAfterDiscount)*quantity;
						itemDiscount = dm.getPriceFormatted(df, itemDiscount);
						totalItemDiscount += itemDiscount;
					}
					priceStr = dm.formatPrice(priceAfterDiscount, false);
					priceBeforeDiscountStr = dm.formatPrice(priceBeforeDiscount, false);
					String itemDiscountStr = dm.formatPrice(itemDiscount, false);
					perDiscountStr = dm.formatPercent(details.getDiscount());

					double totalPrice = details.getPriceValue() * details.getQuantity();
					// After-bill-discount amount, e.g. price 10, quantity 3 and discount 20 give
					// 24, rounded to the currency format.
					double discount = details.getPriceValue() * details.getQuantity() * (100-details.getDiscount()) / 100;
					discount = dm.getPriceFormatted(df, discount);
					String totalItemGrossSalesStr = dm.formatPrice(totalPrice, false);

					String order = DishManager.formatOrderNo(details.getReceiptNo());

					// The authorizing person falls back from the "discount" user to the line's
					// user, then to the "PAID" user, then to "--".
					handlingPersonStr = details.getUsername("discount");
					if(TextUtils.isEmpty(handlingPersonStr)){
						handlingPersonStr = details.getUser();
					}
					if(TextUtils.isEmpty(handlingPersonStr)){
						handlingPersonStr = details.getUsername("PAID");
					}
					if(TextUtils.isEmpty(handlingPersonStr)){
						handlingPersonStr = "--";
					}

					String template = content.substring(content.indexOf("<!--start-discount-item-->"), content.indexOf("<!--end-discount-item-->"));
					double billDiscount;
					double dollarDiscount;
					// The DISCOUNT_BY_VALUE_VIRTUAL line shows zero in every price cell and adds
					// nothing to gross sales. Its dollar discount is the negated price value, so a
					// price value of -5 adds 5 to totalBillDiscount right here, and billDiscount
					// stays 0 for the shared sum below.
					if(details.getDishId() == OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL){
						priceBeforeDiscountStr = dm.formatPrice(0.0, false);
						priceStr = dm.formatPrice(0.0, false);
						itemDiscountStr = dm.formatPrice(0.0, false);
						totalItemGrossSalesStr = dm.formatPrice(0.0, false);
                        discount = dm.getPriceFormatted(df, 0.0);

                        dollarDiscount = -priceAfterDiscount;
                        billDiscount = 0;
                        totalPrice = 0;
                        totalBillDiscount += dollarDiscount;
					}else{
                        dollarDiscount = 0;
                        // For other lines, bill discount is gross minus the rounded after-discount
                        // amount: 30 - 24 = 6 in the earlier example.
                        billDiscount = details.getPriceValue() * details.getQuantity() - discount;
					}

					String newNode = template.replace("<!--transaction-no-->", String.valueOf(details.getGlobalId()));
					newNode = newNode.replace("<!--item-name-->", escape(dishName));
					newNode = newNode.replace("<!--original-selling-price-->", priceBeforeDiscountStr);
					newNode = newNode.replace("<!--selling-price-after-item-discount-->", priceStr);
					newNode = newNode.replace("<!--qty-->", String.valueOf(details.getQuantity()));

					newNode = newNode.replace("<!--total-item-discount-->", itemDiscountStr);
					newNode = newNode.replace("<!--total-item-gross-sales-->", totalItemGrossSalesStr);

                    // The virtual line shows an amount in the bill-discount cell. Other lines show
                    // formatPercent of the line's discount there, and billDiscount in the total
                    // cell.
                    if(details.getDishId() == OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL){
                        // This writes the amount after the currency symbol, in the currency format.
                        newNode = newNode.replace("<!--bill-discount-->", dm.formatCurrencySymbol("$") + dm.formatPrice(dollarDiscount, false));
                        newNode = newNode.replace("<!--total-bill-discount-->", dm.formatPrice(dollarDiscount, false));
                    }else{
                        newNode = newNode.replace("<!--bill-discount-->", perDiscountStr);
                        newNode = newNode.replace("<!--total-bill-discount-->", dm.formatPrice(billDiscount, false));
                    }

					newNode = newNode.replace("<!--selling-price-after-bill-discount-->", dm.formatPrice(discount, false));
					newNode = newNode.replace("<!--order-no-->", String.format("<a href=\"https://reports.example/page?to=/order/%s/%s\">%s</a>",
							PrefManager.getDevice(),details.getReceiptNo(),order));
					newNode = newNode.replace("<!--authorized-person-->", escape(handlingPersonStr));

					totalQuantity += details.getQuantity();
                    totalSellingPriceAfterBillDiscount += discount;
                    totalGrossSales += totalPrice;
                    totalBillDiscount += billDiscount;

					groupNode.append(newNode);
				}
			}

			// The TOTAL item reuses the item template. Placeholders it does not fill, such as the
			// transaction and order numbers, stay in the output as invisible HTML comments. With
			// no non-member lines, groupNode stays empty and only the optional title is returned.
			if(groupNode.length() > 0){
				String template = content.substring(content.indexOf("<!--start-discount-item-->"), content.indexOf("<!--end-discount-item-->"));
				String newNode = template.replace("<!--item-name-->","TOTAL");
				newNode = newNode.replace("<!--total-item-gross-sales-->", dm.formatPrice(totalGrossSales, false));
				newNode = newNode.replace("<!--qty-->", String.valueOf(totalQuantity));
				newNode = newNode.replace("<!--total-item-discount-->", dm.formatPrice(totalItemDiscount, false));
				newNode = newNode.replace("<!--total-bill-discount-->", dm.formatPrice(totalBillDiscount, false));
				newNode = newNode.replace("<!--selling-price-after-bill-discount-->", dm.formatPrice(totalSellingPriceAfterBillDiscount, false));

				groupNode.append(newNode);

				String newlayout = content.substring(content.indexOf("<!--start-discount-item-->"), content.indexOf("<!--end-discount-item-->"));
				content = content.replace(newlayout, groupNode);
				html.append(content);
			}
		}else{
			String replace = "<p>No Data.</p>";
			String oldlayout = content.substring(content.indexOf("<!--start-discount-items-content-->"), content.indexOf("<!--end-discount-items-content-->"));
			content = content.replace(oldlayout, replace);
			html.append(content);
		}

		return html.toString();
	}

	/**
	 * Member counterpart of the discount report, using the eber-discount-item region and
	 * member-prefixed placeholders. Only lines with a member, and not the
	 * DISCOUNT_BY_VALUE_VIRTUAL line, are listed. The rounding and the authorizing-person
	 * fallbacks follow the non-member version, and a TOTAL item closes the rows.
	 */
	public static String addTableMemberShipDiscount(String content, Context context, String title, List<OrderDetail> list) {
		StringBuilder html = new StringBuilder();

		if(!TextUtils.isEmpty(title)){
			html.append(addHeader3(title));
		}

		if(list.size() > 0){
			DishManager dm = DishManager.getInstance();

			String priceStr, priceBeforeDiscountStr, perDiscountStr, handlingPersonStr;
			DecimalFormat df = dm.getCurrencyFormat(false);

			StringBuilder groupNode = new StringBuilder();

			double totalSellingPriceAfterBillDiscount = 0;
			double totalItemDiscount = 0;
			int totalQuantity = 0;
			double totalBillDiscount = 0;
			double totalGrossSales = 0;

			for (OrderDetail details : list) {
				if(details.getMember() != null){
					if(details.getDishId() != OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) {
						String difference = details.getMessage();
						String dishType = "Menu Item";

						if (!TextUtils.isEmpty(difference)) {
							final String[] tokens = difference.split("\\@");
							dishType = tokens[0];
						}

						String dishName = PrintJob.getEnglishDishName(details.getDishName());
						double priceBeforeDiscount = details.getOriginalPriceVal(null);
						double priceAfterDiscount = details.getPriceValue();
						int quantity = details.getQuantity();
						double itemDiscount = 0;
						if (priceBeforeDiscount == 0) {
							priceBeforeDiscount = details.getPriceValue();
							itemDiscount = 0f;
						} else {
							itemDiscount = (priceBeforeDiscount - priceAfterDiscount) * quantity;
							itemDiscount = dm.getPriceFormatted(df, itemDiscount);
							totalItemDiscount += itemDiscount;
						}
						priceStr = dm.formatPrice(priceAfterDiscount, false);
						priceBeforeDiscountStr = dm.formatPrice(priceBeforeDiscount, false);
						String itemDiscountStr = dm.formatPrice(itemDiscount, false);
						perDiscountStr = dm.formatPercent(details.getDiscount());

						double totalPrice = details.getPriceValue() * details.getQuantity();
						double discount = details.getPriceValue() * details.getQuantity() * (100 - details.getDiscount()) / 100;
						discount = dm.getPriceFormatted(df, discount);
						String totalItemGrossSalesStr = dm.formatPrice(totalPrice, false);

						String order = DishManager.formatOrderNo(details.getReceiptNo());

						handlingPersonStr = details.getUsername("discount");
						if (TextUtils.isEmpty(handlingPersonStr)) {
							handlingPersonStr = details.getUser();
						}
						if (TextUtils.isEmpty(handlingPersonStr)) {
							handlingPersonStr = details.getUsername("PAID");
						}
						if (TextUtils.isEmpty(handlingPersonStr)) {
							handlingPersonStr = "--";
						}

						String template = content.substring(content.indexOf("<!--start-eber-discount-item-->"), content.indexOf("<!--end-eber-discount-item-->"));

						// A positive price gives gross minus the after-discount amount, e.g. price
						// 8, quantity 2 and discount 25 give 16 - 12 = 4. A zero or negative price
						// is negated, so -5 gives 5.
						double dDiscount = 0.0;
						if (details.getPriceValue() > 0.0) {
							dDiscount = details.getPriceValue() * details.getQuantity() - discount;
						} else {
							// dollar discount
							dDiscount = -(details.getPriceValue());
						}
						// When formatPercent yields exactly "0%", the cell shows the raw double
						// with a suffix instead, e.g. "4.0 Dollar Discount".
						if (perDiscountStr.equals("0%")) {
							perDiscountStr = dDiscount + " Dollar Discount";
						}

						String newNode = template.replace("<!--member-transaction-no-->", String.valueOf(details.getGlobalId()));
						newNode = newNode.replace("<!--member-item-name-->", escape(dishName));
						newNode = newNode.replace("<!--member-original-selling-price-->", priceBeforeDiscountStr);
						newNode = newNode.replace("<!--member-selling-price-after-item-discount-->", priceStr);
						newNode = newNode.replace("<!--member-qty-->", String.valueOf(details.getQuantity()));

						newNode = newNode.replace("<!--member-total-item-discount-->", itemDiscountStr);
						newNode = newNode.replace("<!--member-total-item-gross-sales-->", totalItemGrossSalesStr);

						newNode = newNode.replace("<!--member-bill-discount-->", perDiscountStr);
						newNode = newNode.replace("<!--member-selling-price-after-bill-discount-->", dm.formatPrice(discount, false));
						newNode = newNode.replace("<!--member-total-bill-discount-->", dm.formatPrice(dDiscount, false));
						newNode = newNode.replace("<!--member-order-no-->", String.format("<a href=\"https://reports.example/page?to=/order/%s/%s\">%s</a>",
								PrefManager.getDevice(), details.getReceiptNo(), order));
						newNode = newNode.replace("<!--member-authorized-person-->", escape(handlingPersonStr));

						// The provider name is filled only for an EberMember; for any other member
						// type the placeholder stays as a comment.
						if(details.getMember() instanceof EberMember){
							EberMember m = (EberMember)details.getMember();
							newNode = newNode.replace("<!--member-provider-->", m.getProviderName());
						}

						totalQuantity += details.getQuantity();
						totalSellingPriceAfterBillDiscount += discount;

						totalGrossSales += totalPrice;
						totalBillDiscount += dDiscount;

						groupNode.append(newNode);
					}
				}
			}

			if(groupNode.length() > 0){
				String template = content.substring(content.indexOf("<!--start-eber-discount-item-->"), content.indexOf("<!--end-eber-discount-item-->"));
				String newNode = template.replace("<!--member-item-name-->","TOTAL");
				newNode = newNode.replace("<!--member-total-item-gross-sales-->", dm.formatPrice(totalGrossSales, false));
				newNode = newNode.replace("<!--member-qty-->", String.valueOf(totalQuantity));
				newNode = newNode.replace("<!--member-total-item-discount-->", dm.formatPrice(totalItemDiscount, false));
				newNode = newNode.replace("<!--member-total-bill-discount-->", dm.formatPrice(totalBillDiscount, false));
				newNode = newNode.replace("<!--member-selling-price-after-bill-discount-->", dm.formatPrice(totalSellingPriceAfterBillDiscount, false));

				groupNode.append(newNode);

				String newlayout = content.substring(content.indexOf("<!--start-eber-discount-item-->"), content.indexOf("<!--end-eber-discount-item-->"));
				content = content.replace(newlayout, groupNode);
				html.append(content);
			}
		}else{
			String replace = "<p>No Data.</p>";
			String oldlayout = content.substring(content.indexOf("<!--start-eber-discount-items-content-->"), content.indexOf("<!--end-eber-discount-items-content-->"));
			content = content.replace(oldlayout, replace);
			html.append(content);
		}

		return html.toString();
	}

	/**
	 * Cancelled-items table with a total-quantity row. The price is the original price, falling
	 * back to the current one when that is zero. Staff falls back from the user recorded under
	 * "cancel" to the line's user, then to "--".
	 */
	public static String addTableCancel(Context context, String title, List<OrderDetail> list) {
		StringBuilder html = new StringBuilder();
	
		if(!TextUtils.isEmpty(title)){
			html.append(addHeader3(title));
		}
		
		if(list.size() > 0){
			DishManager dm = DishManager.getInstance();
			String priceStr, handlingPersonStr;
			String[] columns = new String[]{ "Item Name", "Price", "Qty", "Order No", "Staff"};
			int alternate = 0;
			
			html.append(TABLE_STYLE);
			html.append(TABLE_HEADER_LEFT_STYLE);
			
			for(final String str : columns){
				html.append("<th>");
				html.append(str);
				html.append("</th>");
			}
			
			html.append("</tr>");
			
			int totalQuantity =0 ;
			for (OrderDetail details : list) {
				String dishName = PrintJob.getEnglishDishName(details.getDishName());
				double price = details.getOriginalPriceVal(null);
				
				if(price == 0){
					price = details.getPriceValue();
				}
				
				priceStr = dm.formatPrice(price,false);

				
				String order = DishManager.formatOrderNo(details.getReceiptNo());
				handlingPersonStr = details.getUsername("cancel");
				if(TextUtils.isEmpty(handlingPersonStr)){
					handlingPersonStr = details.getUser();
				}
				if(TextUtils.isEmpty(handlingPersonStr)){
					handlingPersonStr = "--";
				}
				
				if(alternate % 2 == 0){
					html.append(TABLE_CONTENT_LEFT_STYLE_2);
				}else {
					html.append(TABLE_CONTENT_LEFT_STYLE_1);
				}

				++alternate;

				html.append(String.format("<td>%s</td>",escape(dishName) ));//Item name
				html.append(String.format("<td>%s</td>",priceStr));//Price
				html.append(String.format("<td>%d</td>",details.getQuantity()));//Qty
				html.append(String.format("<td><a href=\"https://reports.example/page?to=/order/%s/%s\">%s</a></td>",
						PrefManager.getDevice(),details.getReceiptNo(),order));
				html.append(String.format("<td>%s</td>",escape(handlingPersonStr)));
				
				html.append("</tr>");
				
				totalQuantity += details.getQuantity();
			}
			
			{//Grand total
				html.append("<tr align=\"left\" style=\"background-color:"+COLOR_GREY+";width:100%\" >");
				// The total row puts its label across the first two columns and the quantity
				// across the remaining three, matching the five header cells.
				html.append("<td align=\"right\" colspan=\"2\">Total</td>");
				html.append("<td align=\"left\" colspan=\"3\">"+Integer.toString(totalQuantity)+"</td>");
				html.append("</tr>");
			}
			html.append("</table>");
		}else{
			html.append("<p>No Data.</p>");
		}
		return html.toString();
	}

	/**
	 * Template version of the cancelled-items report. Each line gets a bill status, a note with
	 * who cancelled it and any cancel note, and a link to its order. Total price and quantity are
	 * written into the content after the rows are inserted. Both status sets may be null.
	 */
	public static String addTableCancel(String content,Context context, String title, List<OrderDetail> list,HashSet<Long> pendingOrder,HashSet<Long> cancelOrder) {
		StringBuilder html = new StringBuilder();
	
		if(!TextUtils.isEmpty(title)){
			html.append(addHeader3(title));
		}
		
		if(list.size() > 0){
			DishManager dm = DishManager.getInstance();
			String priceStr, handlingPersonStr;

			StringBuilder groupNode = new StringBuilder();

			double totalPrice =0 ;
			int totalQuantity = 0;
			for (OrderDetail details : list) {
				String dishName = PrintJob.getEnglishDishName(details.getDishName());
				double price = details.getOriginalPriceVal(null);
				int quantity = details.getQuantity();
				if(price == 0){
					price = details.getPriceValue();
				}
				String qtyStr = String.valueOf(details.getQuantity());
				priceStr = dm.formatPrice(price,false);
				String order = DishManager.formatOrderNo(details.getReceiptNo());


				String noteStr;
                // The note names the user recorded under "CANCEL", or else the line's user; a
                // cancel note is then appended after a comma, e.g. "by Sam, wrong table". The note
                // is escaped when inserted.
                handlingPersonStr = details.getUsername("CANCEL");
                if(TextUtils.isEmpty(handlingPersonStr)){
					noteStr = "by "+details.getUser();
				}else{
					noteStr = "by "+handlingPersonStr;
                }
				String cancelNote = details.getCancelNote();
				if(!TextUtils.isEmpty(cancelNote)){
					noteStr = noteStr + ", " +cancelNote;
				}
				String stateStr = "Paid";
				// Pending takes priority over Cancel when a receipt is in both sets; a receipt in
				// neither set is labelled Paid.
				if(pendingOrder != null && pendingOrder.contains(details.getReceiptNo())){
					stateStr = "Pending";
				}else if(cancelOrder != null && cancelOrder.contains(details.getReceiptNo())){
					stateStr = "Cancel";
				}

				String template = content.substring(content.indexOf("<!--start-cancel-item-->"), content.indexOf("<!--end-cancel-item-->"));
				String builder = template.replace("<!--bill-status-->",stateStr);
				builder = builder.replace("<!--transaction-no-->", String.valueOf(details.getGlobalId()));
				builder = builder.replace("<!--item-name-->", escape(dishName));
				builder = builder.replace("<!--original-selling-price-->", priceStr);
				builder = builder.replace("<!--qty-->", qtyStr);
				builder = builder.replace("<!--order-no-->", String.format("<a href=\"https://reports.example/page?to=/order/%s/%s\">%s</a>",
						PrefManager.getDevice(),details.getReceiptNo(),order));
				builder = builder.replace("<!--note-->", escape(noteStr));

				totalQuantity += quantity;
				// The price is summed with its sign, as quantity times the original-or-current
				// price.
				totalPrice += quantity*price;
				groupNode.append(builder);
			}
			
			if(groupNode.length() > 0){
				String newlayout = content.substring(content.indexOf("<!--start-cancel-item-->"), content.indexOf("<!--end-cancel-item-->"));
				content = content.replace(newlayout, groupNode);

				// The totals are written after the rows are inserted, and only when there are
				// rows, so every <!--total-price--> and <!--total-qty--> in the content receives
				// them.
				content = content.replace("<!--total-price-->", dm.formatPrice(totalPrice,false));
				content = content.replace("<!--total-qty-->", String.valueOf(totalQuantity));

				html.append(content);
			}
		}else{
			String replace = "<p>No Data.</p>";
			String oldlayout = content.substring(content.indexOf("<!--start-cancel-items-content-->"), content.indexOf("<!--end-cancel-items-content-->"));
			content = content.replace(oldlayout, replace);
			html.append(content);
		}
		return html.toString();
	}

	/**
	 * Pending-items template: one item per line with its short status, original-or-current price,
	 * waiter and order link. An empty user leaves the waiter cell blank.
	 */
	public static String addTablePending(String content,Context context, String title, List<OrderDetail> list) {
		StringBuilder html = new StringBuilder();
		
		if(!TextUtils.isEmpty(title)){
			html.append(addHeader3(title));
		}
		
		if(list.size() > 0){
			DishManager dm = DishManager.getInstance();
			String priceStr;
			
			StringBuilder groupNode =  new StringBuilder();
			for (OrderDetail details : list) {
				String dishName = PrintJob.getEnglishDishName(details.getDishName());
				double price = details.getOriginalPriceVal(null);
				
				if(price == 0){
					price = details.getPriceValue();
				}
				
				priceStr = dm.formatPrice(price,false);
				String order = DishManager.formatOrderNo(details.getReceiptNo());
				String handlingPersonStr = "";
				if(!TextUtils.isEmpty(details.getUser())){
					handlingPersonStr = details.getUser();
				}
				
				String template = content.substring(content.indexOf("<!--start-pending-item-->"), content.indexOf("<!--end-pending-item-->"));
				String newNode = template.replace("<!--transaction-no-->", String.valueOf(details.getGlobalId()));
				newNode = newNode.replace("<!--status-->", OrderDetail.convertStatusToShortString(details.getStatus()));
				newNode = newNode.replace("<!--item-name-->", escape(dishName));
				newNode = newNode.replace("<!--original-selling-price-->", priceStr);
				newNode = newNode.replace("<!--qty-->", String.valueOf(details.getQuantity()));
				newNode = newNode.replace("<!--waiter-->", escape(handlingPersonStr));
				newNode = newNode.replace("<!--order-no-->", String.format("<a href=\"https://reports.example/page?to=/order/%s/%s\">%s</a>",
						PrefManager.getDevice(),details.getReceiptNo(),order));
				
				int quantity = details.getQuantity();
				groupNode.append(newNode);
			}
			
			if(groupNode.length() > 0){
				String newlayout = content.substring(content.indexOf("<!--start-pending-item-->"), content.indexOf("<!--end-pending-item-->"));
				content = content.replace(newlayout, groupNode);
				html.append(content);
			}
		}else{
			String replace = "<p>No Data.</p>";
			String oldlayout = content.substring(content.indexOf("<!--start-pending-items-content-->"), content.indexOf("<!--end-pending-items-content-->"));
			content = content.replace(oldlayout, replace);
			html.append(content);
		}
		return html.toString();
	}

	/**
	 * Complimentary and coupon table. Type is the message text before the first @. Staff falls
	 * back from the user recorded under "coupon" to the line's user, then to unknown. The total
	 * row sums quantities and the absolute value of each line's price times its quantity.
	 */
	public static String addTableCoupon(Context context, String title, List<OrderDetail> list) {
		StringBuilder html = new StringBuilder();
	
		if(!TextUtils.isEmpty(title)){
			html.append(addHeader3(title));
		}
		
		if(list.size() > 0){
			DishManager dm = DishManager.getInstance();
			String priceStr, handlingPersonStr;
			String[] columns = new String[]{ "Type","Item Name", "Qty", "Price", "Order No","Staff"};
			int alternate = 0;
			
			html.append("<p><ul><li><i>Price</i> is the original price before complimentary/promotion/discount.</li>");
			html.append("</ul></p>");
			
			html.append(TABLE_STYLE);
			html.append(TABLE_HEADER_LEFT_STYLE);
			for(final String str : columns){
				html.append("<th>");
				html.append(str);
				html.append("</th>");
			}
			
			html.append("</tr>");
			
			int totalQuantity = 0;
			double sellingPrice = 0;
			for (OrderDetail details : list) {
				String difference = details.getMessage();
				String dishType = "Menu Item";

				if(!TextUtils.isEmpty(difference)){
					final String[] tokens = difference.split("\\@");
					dishType = tokens[0];
				}
				
				String dishName = PrintJob.getEnglishDishName(details.getDishName());
				double price = details.getOriginalPriceVal(null);
				
				if(price == 0){
					price = details.getPriceValue();
				}
				
				priceStr = dm.formatPrice(price,false);
				String order = DishManager.formatOrderNo(details.getReceiptNo());
				
				handlingPersonStr = details.getUsername("coupon");
				if(TextUtils.isEmpty(handlingPersonStr)){
					handlingPersonStr = details.getUser();
				}
				if(TextUtils.isEmpty(handlingPersonStr)){
					handlingPersonStr = "unknown";
				}
				
				if(alternate%2 == 0){
					html.append(TABLE_CONTENT_LEFT_STYLE_2);
				}else {
					html.append(TABLE_CONTENT_LEFT_STYLE_1);
				}
				++alternate;

				html.append(String.format("<td>%s</td>",escape(dishType)));//Type
				html.append(String.format("<td>%s</td>",escape(dishName) ));//Item name
				html.append(String.format("<td>%d</td>",details.getQuantity()));//Qty
				html.append(String.format("<td>%s</td>",priceStr));//Price
				html.append(String.format("<td><a href=\"https://reports.example/page?to=/order/%s/%s\">%s</a></td>",
						PrefManager.getDevice(),details.getReceiptNo(),order));
				html.append(String.format("<td>%s</td>",escape(handlingPersonStr)));
				
				html.append("</tr>");
				
				totalQuantity += details.getQuantity();
				
				// Negative prices are counted by magnitude: a price of -3 with quantity 2 adds 6
				// to the total.
				if(price<0){
					price = -price;
				}
				
				sellingPrice += details.getQuantity() * price;
			}
			
			{//Grand total
				html.append(TABLE_FOOTER_LEFT_STYLE);
				html.append("<td align=\"right\" colspan=\"2\">Total</td>");
				html.append("<td align=\"left\" >"+Integer.toString(totalQuantity)+"</td>");
				html.append(String.format("<td align=\"left\" colspan=\"3\">%s</td>",dm.formatPrice(sellingPrice,false)));
				html.append("</tr>");
			}
			html.append("</table>");
		}else{
			html.append("<p>No Data.</p>");
		}
		
		return html.toString();
	}

	/**
	 * Template version of the complimentary report. The note cell carries the type and, when
	 * present, " by " plus the user recorded under "item_discount_log". Quantity and absolute
	 * price totals go into the content's total placeholders.
	 */
	public static String addTableCoupon(String content, Context context, String title, List<OrderDetail> list) {
		StringBuilder html = new StringBuilder();
		
		if(!TextUtils.isEmpty(title)){
			html.append(addHeader3(title));
		}
		
		if(list.size() > 0){
			DishManager dm = DishManager.getInstance();
			
			StringBuilder groupNode = new StringBuilder();
			
			double sellingPrice = 0;
			int totalQuantity = 0;
			for (OrderDetail details : list) {
				String difference = details.getMessage();
				String dishType = "Menu Item";

				if(!TextUtils.isEmpty(difference)){
					final String[] tokens = difference.split("\\@");
					dishType = tokens[0];
				}
				
				String dishName = PrintJob.getEnglishDishName(details.getDishName());
				double price = details.getOriginalPriceVal(null);
				
				if(price == 0){
					price = details.getPriceValue();
				}
				
				String priceStr = dm.formatPrice(price,false);
				String order = DishManager.formatOrderNo(details.getReceiptNo());
				
				String user = details.getUsername("item_discount_log");
				if(!TextUtils.isEmpty(user)){
					dishType += " by "+user;
				}
				dishType = escape(dishType);

				String template = content.substring(content.indexOf("<!--start-complimentary-item-->"),
						content.indexOf("<!--end-complimentary-item-->"));
				String newNode = template.replace("<!--transaction-no-->", String.valueOf(details.getGlobalId()));
				newNode = newNode.replace("<!--item-name-->", escape(dishName));
				newNode = newNode.replace("<!--qty-->", String.valueOf(details.getQuantity()));
				newNode = newNode.replace("<!--original-selling-price-->", priceStr);
				
				newNode = newNode.replace("<!--order-no-->", String.format("<a href=\"https://reports.example/page?to=/order/%s/%s\">%s</a>",
						PrefManager.getDevice(),details.getReceiptNo(),order));
				newNode = newNode.replace("<!--note-->", dishType);
				
				groupNode.append(newNode);
				
				totalQuantity += details.getQuantity();
				
				if(price<0){
					price = -price;
				}
				
				sellingPrice += details.getQuantity() * price;
			}
			
			// The totals are filled before the item region is located, so the region text taken
			// below matches the content being changed. With a non-empty list there is always at
			// least one row here.
			content = content.replace("<!--total-qty-->", String.valueOf(totalQuantity));
			content = content.replace("<!--total-original-selling-price-->", dm.formatPrice(sellingPrice,false));
			
			if(groupNode.length() > 0){
				String newlayout = content.substring(content.indexOf("<!--start-complimentary-item-->"), content.indexOf("<!--end-complimentary-item-->"));
				content = content.replace(newlayout, groupNode);
				html.append(content);
			}
		}else{
			String replace = "<p>No Data.</p>";
			String oldlayout = content.substring(content.indexOf("<!--start-complimentary-items-content-->"), content.indexOf("<!--end-complimentary-items-content-->"));
			content = content.replace(oldlayout, replace);
			html.append(content);
		}
		
		return html.toString();
	}

	/**
	 * Waste-items template. Each line fills a copy of the waste-item region; the note is the
	 * message text before the first @ with the [Waste] tag removed, plus " by " and the
	 * "waste_log" user when one exists. Quantity and absolute price totals are written into the
	 * content.
	 */
	public static String addTableWaste(String content,Context context, String title, List<OrderDetail> list) {
		StringBuilder html = new StringBuilder();
		
		if(!TextUtils.isEmpty(title)){
			html.append(addHeader3(title));
		}
		
		if(list.size() > 0){
			DishManager dm = DishManager.getInstance();
			
			StringBuilder groupNode = new StringBuilder();
			
			double totalPrice =0 ;
			int totalQuantity = 0;
			for (OrderDetail details : list) {
				String difference = details.getMessage();
				String dishType = "";

				if(!TextUtils.isEmpty(difference)){
					final String[] tokens = difference.split("\\@");
					// Only the literal text [Waste] is removed, so "[Waste]Dropped@x" gives
					// "Dropped". An empty message leaves the note empty before the user is added.
					dishType = tokens[0].replace("[Waste]","");
				}

				String dishName = PrintJob.getEnglishDishName(details.getDishName());
				double price = details.getOriginalPriceVal(null);
				
				if(price == 0){
					price = details.getPriceValue();
				}
				
				String priceStr = dm.formatPrice(price,false);
				String order = DishManager.formatOrderNo(details.getReceiptNo());

				String user = details.getUsername("waste_log");
				if(!TextUtils.isEmpty(user)){
					dishType += " by "+user;
				}
				dishType = escape(dishType);

				String template = content.substring(content.indexOf("<!--start-waste-item-->"),content.indexOf("<!--end-waste-item-->"));
				String newNode = template.replace("<!--transaction-no-->", String.valueOf(details.getGlobalId()));
				newNode = newNode.replace("<!--item-name-->", escape(dishName));
				newNode = newNode.replace("<!--qty-->", String.valueOf(details.getQuantity()));
				newNode = newNode.replace("<!--original-selling-price-->", priceStr);

				newNode = newNode.replace("<!--order-no-->", String.format("<a href=\"https://reports.example/page?to=/order/%s/%s\">%s</a>",
						PrefManager.getDevice(),details.getReceiptNo(),order));
				newNode = newNode.replace("<!--note-->", dishType);
				
				groupNode.append(newNode);
				
				totalQuantity += details.getQuantity();
				
				if(price<0){
					price = -price;
				}
				
				totalPrice +=  details.getQuantity() * price;
			}

			content = content.replace("<!--total-qty-->", String.valueOf(totalQuantity));
			content = content.replace("<!--total-original-selling-price-->", dm.formatPrice(totalPrice,false));
			
			if(groupNode.length() > 0){
				String newlayout = content.substring(content.indexOf("<!--start-waste-item-->"), content.indexOf("<!--end-waste-item-->"));
				content = content.replace(newlayout, groupNode);
				html.append(content);
			}
		}else{
			String replace = "<p>No Data.</p>";
			String oldlayout = content.substring(content.indexOf("<!--start-waste-items-content-->"), content.indexOf("<!--end-waste-items-content-->"));
			content = content.replace(oldlayout, replace);
			html.append(content);
		}
		return html.toString();
	}
	
	/**
	 * Paid-order table with one row per order. The first detail whose status equals the order's
	 * supplies the cashier, refund data and paid time; an order without such a detail is skipped.
	 * Optional two-cell column groups for service charge, discount and two taxes appear only when
	 * their configured names are non-empty. The percentage and amount cells sit under a second
	 * header row.
	 */
	public static String addTablePaidOrderList(Context context, String title, List<Order> list) {
		StringBuilder html = new StringBuilder();
		DishManager dm = DishManager.getInstance();
		
		if(!TextUtils.isEmpty(title)){
			html.append(addHeader3(title));
		}
		
		if(list != null && !list.isEmpty()){
			
			String currency = dm.formatCurrencySymbol("$");
			
			String srvName = null;
			// Each optional name stays null when its preference is empty, which the header and
			// cell code below tests to decide whether that column group exists.
			if(!TextUtils.isEmpty(PrefManager.getTaxBeforeName(context))){
				srvName = PrefManager.getTaxBeforeName(context);
			}
			String discountName = PrefManager.getDiscountDefaultName(context);
			String tax1Name = null;
			if(!TextUtils.isEmpty(PrefManager.getTax1Name(context))){
				tax1Name = PrefManager.getTax1Name(context);
			}
			String tax2Name = null;
			if(!TextUtils.isEmpty(PrefManager.getTax2Name(context))){
				tax2Name = PrefManager.getTax2Name(context);
			}
			
			html.append(TABLE_STYLE);
			
			{//Header
				// All columns except the last two span both header rows. The optional tax groups
				// are inserted between Sub Total and Total, and Total and Collected are then
				// appended last. For example, with a service charge and tax1 named and no discount
				// name, the second header row holds four cells.
				final String[] columns = new String[]{ "No","Date (dd MMM)","Time (HH:mm)","Duration (H:mm:ss)","Order No","Related Order No","Waiter",
						"Cashier","Agent","Table","Pax","Total Items","Cancel Items","Paid Type","Payment Note","Sub Total","Total", "Collected"};
				html.append(TABLE_HEADER_LEFT_STYLE);
				for(int i=0; i<columns.length-2; ++i){
					html.append("<th rowspan=\"2\">");
					html.append(columns[i]);
					html.append("</th>");
				}
	
				StringBuilder taxes = new StringBuilder();
				String taxesTemplate = "<th>PCT</th><th>"+currency+"</th>";
				if(!TextUtils.isEmpty(PrefManager.getTaxBeforeName(context))){
					html.append("<th colspan=\"2\">"+srvName+"</th>");
					taxes.append(taxesTemplate);
				}
				if(!TextUtils.isEmpty(discountName)){
					html.append("<th colspan=\"2\">"+discountName+"</th>");
					taxes.append(taxesTemplate);
				}
				if(!TextUtils.isEmpty(tax1Name)){
					html.append("<th colspan=\"2\">"+tax1Name+"</th>");
					taxes.append(taxesTemplate);
				}
				if(!TextUtils.isEmpty(tax2Name)){
					html.append("<th colspan=\"2\">"+tax2Name+"</th>");
					taxes.append(taxesTemplate);
				}
				html.append("<th rowspan=\"2\">"+columns[columns.length-2]+"</th>");
				html.append("<th rowspan=\"2\">"+columns[columns.length-1]+"</th>");
				html.append("</tr>");
				
				if(taxes.length()>0){
					html.append(TABLE_HEADER_LEFT_STYLE);
					html.append(taxes.toString());
					html.append("</tr>");
				}
			}
			
			int alternate = 0;

			long firstSalesTime, sysTimeInMilli;
			SimpleDateFormat timeFormatter = getTimeFormatter();
			SimpleDateFormat dateFormatter = getShortDateFormatter();
			for(final Order order : list){
				int rowStart = html.length();
				int rowAlternate = alternate;
				try{
					List<String> waiters = new ArrayList<String>();
					List<Long> relatedOrders = new ArrayList<Long>();
					OrderDetail orderDetailPaid = null;
					// The first detail with the order's status is kept as the paid detail; the
					// loop stops at that first match.
					for(OrderDetail detail : order.getAll(false)){
						if(detail.getStatus() == order.getStatus()){
							orderDetailPaid = detail;
							break;
						}
					}

					// Related order numbers and waiters are gathered from every detail with the
					// order's status, skipping repeats and the detail's own receipt. Users A, B, A
					// therefore give "A, B".
					for(OrderDetail detail : order.getAll(false)){
						if(detail.getStatus() == order.getStatus()){
							for(long related : detail.getRelatedOrderNo()){
								if(!relatedOrders.contains(related) && detail.getReceiptNo() != related){
									relatedOrders.add(related);
								}
							}

							String user = detail.getUser();
							if(!waiters.contains(user)){
								waiters.add(user);
							}
						}
					}
					String relatedOrdersStr = "";
					for(int i=0;i<relatedOrders.size();i++){
						Long order2 = relatedOrders.get(i);
						if(i == relatedOrders.size()-1){
							relatedOrdersStr += DishManager.formatOrderNo(order2);
						}else{
							relatedOrdersStr += DishManager.formatOrderNo(order2)+", ";
						}
					}
					
					String waiter = "";
					for(int i=0;i<waiters.size();i++){
						String userName = waiters.get(i);
						if(i == waiters.size()-1){
							waiter += userName;
						}else{
							waiter += userName+", ";
						}
					}

					String cashier = "";
					String orderNoLink;
					long duration;
					if(orderDetailPaid != null){
						// A refund row names the cashier recorded under "REFUND", shows the
						// original order in brackets when getLastOrgOrderNo is non-zero, and has
						// no duration.
						if(orderDetailPaid.getStatus() == OrderDetail.STATUS.REFUND){ // refund
							cashier = orderDetailPaid.getUsername("REFUND");
							long orgOrderNo = orderDetailPaid.getLastOrgOrderNo();
							if(orgOrderNo != 0){
								orderNoLink = String.format(HREF_ORDER_LINK,
										PrefManager.getDevice(),order.getReceiptNo(),DishManager.formatOrderNo(order.getReceiptNo()));
								orderNoLink += " ("+
										String.format(HREF_ORDER_LINK,
										PrefManager.getDevice(),orgOrderNo,DishManager.formatOrderNo(orgOrderNo))+")";
							}else{
								orderNoLink = String.format(HREF_ORDER_LINK,
										PrefManager.getDevice(),order.getReceiptNo(),DishManager.formatOrderNo(order.getReceiptNo()));
							}
							duration = 0;
						}else{
							cashier = orderDetailPaid.getUsername("PAID");
							sysTimeInMilli = orderDetailPaid.getModifiedTime("PAID");
							firstSalesTime = order.getFirstCreateTime();
							// Duration is the paid time minus the first create time; 3,725,000 ms
							// later is shown below as 1:02:05.
							duration = sysTimeInMilli - firstSalesTime;

							orderNoLink = String.format(HREF_ORDER_LINK,
									PrefManager.getDevice(),order.getReceiptNo(),DishManager.formatOrderNo(order.getReceiptNo()));
						}
					}else{
						// The skip happens before any cell is appended, so the row counter and
						// output are unchanged for this order.
						continue;
					}

					String agent = order.getAgentCode();
					
					String srvPct = dm.formatPercent(order.getTaxBefore(true));
					String discountPct = dm.formatPercent(order.getDiscount());
					String tax1Pct = dm.formatPercent(order.getTax1());
					String tax2Pct = dm.formatPercent(order.getTax2());
					
					String subTotal = dm.formatPrice(order.getPrintedSubTotal(), false);
					String srv = dm.formatPrice(order.getPrintedTaxBefore(), false);
					String discount = dm.formatPrice(order.getPrintedDiscount(), false);
					String tax1 = dm.formatPrice(order.getPrintedTax1(), false);
					String tax2 = dm.formatPrice(order.getPrintedTax2(), false);
					
					String total = dm.formatPrice(order.getPrintedTotal(), false);
					String actualTotal = dm.formatPrice(order.getPrintedActualTotal(), false);
					
					if(alternate%2 !=0){
						html.append(TABLE_CONTENT_LEFT_STYLE_1);
					}else {
						html.append(TABLE_CONTENT_LEFT_STYLE_2);
					}
					++alternate;
					
					// The counter has already been incremented, so rows are numbered from 01; %02d
					// pads to two digits and allows more, e.g. 100.
					html.append(String.format("<td>%02d</td>",alternate));
					html.append(String.format("<td>%s</td>",dateFormatter.format(order.getFirstCreateTime())));
					html.append(String.format("<td>%s</td>",timeFormatter.format(order.getFirstCreateTime())));
					if(duration != 0){//order Duration
						html.append(String.format("<td>%d:%02d:%02d</td>",
								TimeUnit.MILLISECONDS.toHours(duration),
								TimeUnit.MILLISECONDS.toMinutes(duration) % 60,
								TimeUnit.MILLISECONDS.toSeconds(duration) % 60));
					}else {
						html.append(String.format("<td>0</td>"));
					}
					html.append(String.format("<td>%s</td>",orderNoLink));
					html.append(String.format("<td>%s</td>",relatedOrdersStr));
					html.append(String.format("<td>%s</td>",escape(waiter)));
					html.append(String.format("<td>%s</td>",escape(cashier)));
					html.append(String.format("<td>%s</td>",escape(agent)));
					// A null table would make toString throw; the catch below then drops this
					// order's row.
					html.append(String.format("<td>%s</td>",escape(order.getTable().toString())));
					html.append(String.format("<td>%d</td>",order.getNoPax()));
					html.append(String.format("<td>%d</td>",order.getTotalDishCount()));
					html.append(String.format("<td>%d</td>",order.getCancelCount()));
					html.append(String.format("<td>%s</td>",order.getPaidMode().getPaidType(true)));
					String notes = order.getSpecialNote();
					if(TextUtils.isEmpty(notes)){
						notes = " ";
					}
					html.append(String.format("<td>%s</td>",escape(notes)));
					html.append(String.format("<td>%s</td>",subTotal));
					// These conditions mirror the header conditions, so each row has exactly as
					// many tax cells as the header has tax groups.
					if(!TextUtils.isEmpty(PrefManager.getTaxBeforeName(context))){
						html.append(String.format("<td>%s</td><td>%s</td>",srvPct,srv));
					}
					if(!TextUtils.isEmpty(discountName)){
						html.append(String.format("<td>%s</td><td>%s</td>",discountPct,discount));
					}
					if(!TextUtils.isEmpty(tax1Name)){
						html.append(String.format("<td>%s</td><td>%s</td>",tax1Pct,tax1));
					}
					if(!TextUtils.isEmpty(tax2Name)){
						html.append(String.format("<td>%s</td><td>%s</td>",tax2Pct,tax2));
					}
					html.append(String.format("<td>%s</td><td>%s</td>",total, actualTotal));
					html.append("</tr>");
				}catch(Exception e){
					// One bad order is logged and skipped, and the rest of the report is still
					// written. Any partial row already appended for that order is removed.
					html.setLength(rowStart);
					alternate = rowAlternate;
					DishManager.eventError("ReportManager", "Encountered "+e.getClass().toString()+":"+e.getMessage());
					continue;
				}
			}
			html.append("</table>");
		}else{
			String replace = "<p>No Data.</p>";
			html.append(replace);
		}
		
		return html.toString();
	}
	
	/**
	 * Template version of the paid-order list. It first fills or removes the service-charge,
	 * discount and tax column names in the template as a whole. It then copies the
	 * paid-orders-item region once per order with order-level figures: date, duration, order and
	 * related links, staff, member code, table, taxes, totals, and a tip, over-pay or short-pay
	 * note. An order that throws is logged and left out. An empty list turns the paid-orders
	 * content region into No Data.
	 */
	public static String addTablePaidOrderList(String allContent, Context context, String title, List<Order> list) {
		StringBuilder html = new StringBuilder();
		DishManager dm = DishManager.getInstance();
		
		if(!TextUtils.isEmpty(title)){
			html.append(addHeader3(title));
		}
		
		if(list != null && !list.isEmpty()){

			boolean hasOverAllDiscount = false;
			for(final Order order : list){
				OrderDetail discountMode = order.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL);
				if(discountMode != null){
					hasOverAllDiscount = true;
					break;
				}
			}
			
			dm.formatCurrencySymbol("$");
			
			int variousDiscount = PrefManager.getVariousItemTax(context);

			String srvName = null;
			if(!TextUtils.isEmpty(PrefManager.getTaxBeforeName(context))){
				srvName = PrefManager.getTaxBeforeName(context);
			}
			String discountName = PrefManager.getDiscountDefaultName(context);
			String tax1Name = null;
			if(!TextUtils.isEmpty(PrefManager.getTax1Name(context))){
				tax1Name = PrefManager.getTax1Name(context);
			}
			String tax2Name = null;
			if(!TextUtils.isEmpty(PrefManager.getTax2Name(context))){
				tax2Name = PrefManager.getTax2Name(context);
			}
			
			// Column names are resolved on the whole template before any item is cut, so every
			// item copy already has the names filled or the empty column sections removed.
			String content = allContent;
			if(!TextUtils.isEmpty(srvName)){
				content = content.replace("<!--service-charge-name-->", srvName);
			}else{
				// An empty name removes that column's header section, from its start marker up to
				// its end marker, and each row later removes the matching cell section.
				String oldlayout = content.substring(content.indexOf("<!--start-service-charge-name-->"), content.indexOf("<!--end-service-charge-name-->"));
				content = content.replace(oldlayout, "");
			}

			if(!TextUtils.isEmpty(discountName)){
				content = content.replace("<!--discount-name-->", discountName);
			}else{
				String oldlayout = content.substring(content.indexOf("<!--start-discount-name-->"), content.indexOf("<!--end-discount-name-->"));
				content = content.replace(oldlayout, "");
			}

			if(!TextUtils.isEmpty(tax1Name)){
				content = content.replace("<!--tax1-name-->", tax1Name);
			}else{
				String oldlayout = content.substring(content.indexOf("<!--start-tax1-name-->"), content.indexOf("<!--end-tax1-name-->"));
				content = content.replace(oldlayout, "");
			}

			if(!TextUtils.isEmpty(tax2Name)){
				content = content.replace("<!--tax2-name-->", tax2Name);
			}else{
				String oldlayout = content.substring(content.indexOf("<!--start-tax2-name-->"), content.indexOf("<!--end-tax2-name-->"));
				content = content.replace(oldlayout, "");
			}

			long firstSalesTime, sysTimeInMilli;
			SimpleDateFormat timeFormatter = getTimeFormatter();
			SimpleDateFormat dateFormatter = getShortDateFormatter();

			StringBuilder groupNode = new StringBuilder();
			for(final Order order : list){
				try{
					List<String> waiters = new ArrayList<String>();
					List<Long> relatedOrders = new ArrayList<Long>();
					OrderDetail orderDetailPaid = null;
					for(OrderDetail detail : order.getAll(false)){
						if(detail.getStatus() == order.getStatus()){
							orderDetailPaid = detail;
							break;
						}
					}

					for(OrderDetail detail : order.getAll(false)){
						if(detail.getStatus() == order.getStatus()){
							for(long related : detail.getRelatedOrderNo()){
								if(!relatedOrders.contains(related) && detail.getReceiptNo() != related){
									relatedOrders.add(related);
								}
							}

							String user = detail.getUser();
							if(!waiters.contains(user)){
								waiters.add(user);
							}
						}
					}
					String relatedOrdersStr = "";
					for(int i=0;i<relatedOrders.size();i++){
						Long order2 = relatedOrders.get(i);
						if(i == relatedOrders.size()-1){
							relatedOrdersStr += DishManager.formatOrderNo(order2);
						}else{
							relatedOrdersStr += DishManager.formatOrderNo(order2)+", ";
						}
					}

					String waiter = "";
					for(int i=0;i<waiters.size();i++){
						String userName = waiters.get(i);
						if(i == waiters.size()-1){
							waiter += userName;
						}else{
							waiter += userName+", ";
						}
					}

					String cashier = "";
					String orderNoLink;
					long duration;
					if(orderDetailPaid != null){
						if(orderDetailPaid.getStatus() == OrderDetail.STATUS.REFUND){ // refund
							cashier = orderDetailPaid.getUsername("REFUND");
							long orgOrderNo = orderDetailPaid.getLastOrgOrderNo();
							if(orgOrderNo != 0){
								orderNoLink = String.format(HREF_ORDER_LINK,
										PrefManager.getDevice(),order.getReceiptNo(),DishManager.formatOrderNo(order.getReceiptNo()));
								orderNoLink += " ("+
										String.format(HREF_ORDER_LINK,
												PrefManager.getDevice(),orgOrderNo,DishManager.formatOrderNo(orgOrderNo))+")";
							}else{
								orderNoLink = String.format(HREF_ORDER_LINK,
										PrefManager.getDevice(),order.getReceiptNo(),DishManager.formatOrderNo(order.getReceiptNo()));
							}
							duration = 0;
						}else{
							cashier = orderDetailPaid.getUsername("PAID");
							firstSalesTime = order.getFirstCreateTime();
							sysTimeInMilli = orderDetailPaid.getModifiedTime("PAID");
							// A non-positive paid time gives a duration of 0, which is shown as
							// "0" instead of a time.
							if(sysTimeInMilli > 0){
								duration = sysTimeInMilli - firstSalesTime;
							}else{
								duration = 0;
							}

							orderNoLink = String.format(HREF_ORDER_LINK,
									PrefManager.getDevice(),order.getReceiptNo(),DishManager.formatOrderNo(order.getReceiptNo()));
						}
					}else{
						continue;
					}

                    String eberCode = "";
                    if(order.getMembership() != null){
                        eberCode = order.getMembership();
                    }

					String agent = order.getAgentCode();

					String srvPct = dm.formatTaxBeforeDiscountPercent(order.getTaxBefore(true));
					String discountPct = dm.formatPercent(order.getDiscount());
					String tax1Pct = null;
					// A negative tax rate is shown with a plus sign and its magnitude, e.g. a rate
					// of -7 becomes "+" followed by formatPercent(7).
					if(order.getTax1() >= 0){
						tax1Pct = dm.formatPercent(order.getTax1());
					}else{
						tax1Pct = "+"+dm.formatPercent(-order.getTax1());
					}
					String tax2Pct = null;
					if(order.getTax2() >= 0){
						tax2Pct = dm.formatPercent(order.getTax2());
					}else{
						tax2Pct = "+"+dm.formatPercent(-order.getTax2());
					}

					String subTotal = dm.formatPrice(order.getPrintedSubTotal(), false);
                    String srv = dm.formatPrice(order.getPrintedTaxBefore(), false);
                    String srvAfter = dm.formatPrice(order.getTaxBeforeDiscountNet(), false);

					String discount = dm.formatPrice(order.getDiscountAmount(), false);

                    String totalDiscountValue = "";
					boolean hasDollarDiscount = false;
					// The not-cancelled DISCOUNT_BY_VALUE_VIRTUAL line supplies the dollar
					// discount, shown as its negated price value; without one the value text stays
					// empty.
					OrderDetail discountMode = order.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL);
					if(discountMode != null){
						totalDiscountValue = dm.formatPrice(discountMode.getPriceValue()*-1, false);
						hasDollarDiscount = true;
					}

					String tax1 = dm.formatPrice(order.getPrintedTax1(), false);
					String tax2 = dm.formatPrice(order.getPrintedTax2(), false);

					String total = dm.formatPrice(order.getPrintedTotal(), false);
					String actualTotalStr = "";
					double actualTotal = order.getPrintedActualTotal();
					// Received total is the smaller of the printed actual total and the collected
					// amount: 50 due and 45 collected shows 45, and 60 collected shows 50.
					if(actualTotal > order.getCollectedAmount(false)){
						actualTotalStr = dm.formatPrice(order.getCollectedAmount(false), false);
					}else{
						actualTotalStr = dm.formatPrice(order.getPrintedActualTotal(), false);
					}
					String different = "";
					double differentActualTotal = order.getDifferentInPayment();
					// A non-zero payment difference is labelled Tip when a tip was paid, otherwise
					// OverPay if positive and ShortPay if negative; no difference leaves the note
					// empty.
					if(differentActualTotal != 0){
						if(order.getPaidTip() > 0){
							different = "Tip: "+dm.formatPrice((differentActualTotal), false);
						}else if(differentActualTotal > 0){
							different = "OverPay: "+dm.formatPrice((differentActualTotal), false);
						}else{
							different = "ShortPay: "+dm.formatPrice((differentActualTotal), false);
						}
					}

					String startMarker = "<!--start-paid-orders-item-->";
					String endMarker = "<!--end-paid-orders-item-->";
					// Unlike the other item templates, this cut starts after the start marker, so
					// the filled rows do not repeat it. The region replaced at the end includes
					// the marker, so it does not appear in the output.
					String template = content.substring(content.indexOf(startMarker)+startMarker.length(), content.indexOf(endMarker));

					String dateOfMonth = dateFormatter.format((order.getFirstCreateTime()));
					String time = timeFormatter.format((order.getFirstCreateTime()));
					String newTemplate = template.replace("<!--date-time-->", dateOfMonth + " " + time);
					if(duration != 0){
						newTemplate = newTemplate.replace("<!--duration-->", String.format("%d:%02d:%02d",
								TimeUnit.MILLISECONDS.toHours(duration),
								TimeUnit.MILLISECONDS.toMinutes(duration) % 60,
								TimeUnit.MILLISECONDS.toSeconds(duration) % 60));
					}else {
						newTemplate = newTemplate.replace("<!--duration-->", "0");
					}

					newTemplate = newTemplate.replace("<!--order-no-->", orderNoLink);
					newTemplate = newTemplate.replace("<!--related-order-no-->", relatedOrdersStr);
					newTemplate = newTemplate.replace("<!--waiter-->",escape(waiter));
					newTemplate = newTemplate.replace("<!--cashier-->",escape(cashier));
					newTemplate = newTemplate.replace("<!--agent-->",escape(agent));
					newTemplate = newTemplate.replace("<!--member-->",escape(eberCode));
					newTemplate = newTemplate.replace("<!--table-->",getTableNo(order.getTable()));
					newTemplate = newTemplate.replace("<!--pax-->",String.valueOf(order.getNoPax()));
					// orderDetailPaid is non-null here because a null value already skipped the
					// order above.
					newTemplate = newTemplate.replace("<!--reopen-->",escape(orderDetailPaid.getReopenUsers()));
					newTemplate = newTemplate.replace("<!--total-items-->",String.valueOf(order.getTotalDishCount()));
					newTemplate = newTemplate.replace("<!--cancel-items-->",String.valueOf(order.getCancelCount()));
					newTemplate = newTemplate.replace("<!--subtotal-->",subTotal);
					String saleType = "1";
					// Sale type is "2" when the paid category is 1, and "1" for any other
					// category.
					if(order.getPaidCategory() == 1){
						saleType = "2";
					}

					newTemplate = newTemplate.replace("<!--sale-type-->", saleType);
					newTemplate = newTemplate.replace("<!--payment-type-->",order.getPaidMode().getPaidType(true));
					String notes = escape(order.getSpecialNote());
					String discountNote = order.getDiscountNote();

					if(TextUtils.isEmpty(notes)){
						notes = " ";
					}
					newTemplate = newTemplate.replace("<!--payment-note-->",notes);

					if(!TextUtils.isEmpty(srvName)){
						newTemplate = newTemplate.replace("<!--service-charge-->",srv+" ("+srvPct+")");
						newTemplate = newTemplate.replace("<!--service-charge-net-->",srvAfter);
					}else{
						String oldlayout = newTemplate.substring(newTemplate.indexOf("<!--start-service-charge-->"), newTemplate.indexOf("<!--end-service-charge-->"));
						newTemplate = newTemplate.replace(oldlayout, "");
					}
                    if(hasDollarDiscount){
						newTemplate = newTemplate.replace("<!--discount-value-->", totalDiscountValue+" Dollar Discount ");
					}else{
						newTemplate = newTemplate.replace("<!--discount-value-->", totalDiscountValue+" - ");
					}
					if(!TextUtils.isEmpty(discountName)){
						// The discount note is appended, escaped, only when it differs from the
						// configured discount name; otherwise only the amount and percentage are
						// shown.
						if(!TextUtils.isEmpty(discountNote)){
							if(discountNote.compareTo(discountName) != 0){
								newTemplate = newTemplate.replace("<!--discount-->", discount+" ("+discountPct+") "+escape(discountNote));
							}else{
								newTemplate = newTemplate.replace("<!--discount-->", discount+" ("+discountPct+")");
							}
						}else{
							newTemplate = newTemplate.replace("<!--discount-->", discount+" ("+discountPct+")");
						}
					}else{
						String oldlayout = newTemplate.substring(newTemplate.indexOf("<!--start-discount-->"), newTemplate.indexOf("<!--end-discount-->"));
						newTemplate = newTemplate.replace(oldlayout, "");
					}
					if(!TextUtils.isEmpty(tax1Name)){
						// When the preference from getVariousItemTax is 0, tax cells show the
						// amount with its percentage; any other value shows the amount alone.
						if(variousDiscount == 0){
							newTemplate = newTemplate.replace("<!--tax1-->",tax1+" ("+tax1Pct+")");
						}else{
							newTemplate = newTemplate.replace("<!--tax1-->",tax1);
						}
					}else{
						String oldlayout = newTemplate.substring(newTemplate.indexOf("<!--start-tax1-->"), newTemplate.indexOf("<!--end-tax1-->"));
						newTemplate = newTemplate.replace(oldlayout, "");
					}

					if(!TextUtils.isEmpty(tax2Name)){
						if(variousDiscount == 0){
							newTemplate = newTemplate.replace("<!--tax2-->",tax2+" ("+tax2Pct+")");
						}else{
							newTemplate = newTemplate.replace("<!--tax2-->",tax2);
						}
					}else{
						String oldlayout = newTemplate.substring(newTemplate.indexOf("<!--start-tax2-->"), newTemplate.indexOf("<!--end-tax2-->"));
						newTemplate = newTemplate.replace(oldlayout, "");
					}

					newTemplate = newTemplate.replace("<!--gross-total-->",total);
					newTemplate = newTemplate.replace("<!--received-total-->",actualTotalStr);
					newTemplate = newTemplate.replace("<!--received-note-->",different);
					
					groupNode.append(newTemplate);
				}catch(Exception e){
					DishManager.eventError("ReportManager", "Encountered "+e.getClass().toString()+":"+e.getMessage());
					continue;
				}
			}
			// If every order was skipped, nothing but the optional title is returned.
			if(groupNode.length() > 0){
				String newlayout = content.substring(content.indexOf("<!--start-paid-orders-item-->"), content.indexOf("<!--end-paid-orders-item-->"));
				content = content.replace(newlayout, groupNode);
				html.append(content);
			}
		}else{
			String replace = "<p>No Data.</p>";
			String oldlayout = allContent.substring(allContent.indexOf("<!--start-paid-orders-content-->"), allContent.indexOf("<!--end-paid-orders-content-->"));
			allContent = allContent.replace(oldlayout, replace);
			html.append(allContent);
		}
		
		return html.toString();
	}

	/**
	 * Table label for templates, escaped. Null or empty gives "-". The exact strings "t:", "f:",
	 * "i:" and "s:" get "-" appended, e.g. "t:" becomes "t:-".
	 */
	private static String getTableNo(TableInfo tableInfo) {
		String tableStr = "-";
		if(tableInfo != null){
			tableStr = escape(tableInfo.toString());
			if(TextUtils.isEmpty(tableStr)){
				tableStr = "-";
			}else if(tableStr.equals("t:") || tableStr.equals("f:")
					|| tableStr.equals("i:") || tableStr.equals("s:")){
				tableStr += "-";
			}
		}
		return tableStr;
	}

	/**
	 * Refund-order table laid out like the paid-order table, without duration, waiter or related
	 * orders, and with an Original Order No column instead. Rows that throw are rolled back and
	 * logged as in the paid list.
	 */
	public static String addTableRefundOrderList(Context context, String title, List<Order> list) {
		StringBuilder html = new StringBuilder();
		DishManager dm = DishManager.getInstance();
		
		if(!TextUtils.isEmpty(title)){
			html.append(addHeader3(title));
		}
		
		if(list != null && !list.isEmpty()){
			
			String currency = dm.formatCurrencySymbol("$");
			
			String srvName = null;
			if(!TextUtils.isEmpty(PrefManager.getTaxBeforeName(context))){
				srvName = PrefManager.getTaxBeforeName(context);
			}
			String discountName = PrefManager.getDiscountDefaultName(context);
			String tax1Name = null;
			if(!TextUtils.isEmpty(PrefManager.getTax1Name(context))){
				tax1Name = PrefManager.getTax1Name(context);
			}
			String tax2Name = null;
			if(!TextUtils.isEmpty(PrefManager.getTax2Name(context))){
				tax2Name = PrefManager.getTax2Name(context);
			}
			
			html.append(TABLE_STYLE);

			{//Header
				final String[] columns = new String[]{ "No","Date (dd MMM)","Time (HH:mm)","Original Order No","Order No","Cashier","Agent","Table",
						"Pax","Total Items","Cancel Items","Paid Type","Payment Note","Sub Total","Total", "Collected"};
				html.append(TABLE_HEADER_LEFT_STYLE);
				for(int i=0; i<columns.length-2; ++i){
					html.append("<th rowspan=\"2\">");
					html.append(columns[i]);
					html.append("</th>");
				}

				StringBuilder taxes = new StringBuilder();
				String taxesTemplate = "<th>PCT</th><th>"+currency+"</th>";
				if(!TextUtils.isEmpty(PrefManager.getTaxBeforeName(context))){
					html.append("<th colspan=\"2\">"+srvName+"</th>");
					taxes.append(taxesTemplate);
				}
				if(!TextUtils.isEmpty(discountName)){
					html.append("<th colspan=\"2\">"+discountName+"</th>");
					taxes.append(taxesTemplate);
				}
				if(!TextUtils.isEmpty(tax1Name)){
					html.append("<th colspan=\"2\">"+tax1Name+"</th>");
					taxes.append(taxesTemplate);
				}
				if(!TextUtils.isEmpty(tax2Name)){
					html.append("<th colspan=\"2\">"+tax2Name+"</th>");
					taxes.append(taxesTemplate);
				}
				html.append("<th rowspan=\"2\">"+columns[columns.length-2]+"</th>");
				html.append("<th rowspan=\"2\">"+columns[columns.length-1]+"</th>");
				html.append("</tr>");

				if(taxes.length()>0){
					html.append(TABLE_HEADER_LEFT_STYLE);
					html.append(taxes.toString());
					html.append("</tr>");
				}
			}
			
			int alternate = 0;
			
			SimpleDateFormat timeFormatter = getTimeFormatter();
			SimpleDateFormat dateFormatter = getShortDateFormatter();
			for(final Order order : list){
				int rowStart = html.length();
				int rowAlternate = alternate;
				try{
					OrderDetail orderDetailRefund = null;
					for(OrderDetail detail : order.getAll(false)){
						if(detail.getStatus() == order.getStatus()){
							orderDetailRefund = detail;
							break;
						}
					}
					
					String cashier = "";
					String orderNoLink;
					long orgOrderNo;
					if(orderDetailRefund != null){
						if(orderDetailRefund.getStatus() == OrderDetail.STATUS.REFUND){ // refund
							cashier = orderDetailRefund.getUsername("REFUND");
							// The original order number falls back to the order's own receipt when
							// getLastOrgOrderNo is 0, or when the matching detail is not a refund.
							orgOrderNo = orderDetailRefund.getLastOrgOrderNo();
							if(orgOrderNo != 0){
								orderNoLink = String.format(HREF_ORDER_LINK,
										PrefManager.getDevice(),order.getReceiptNo(),DishManager.formatOrderNo(order.getReceiptNo()));
							}else{
								orgOrderNo = order.getReceiptNo();
								orderNoLink = String.format(HREF_ORDER_LINK,
										PrefManager.getDevice(),order.getReceiptNo(),DishManager.formatOrderNo(order.getReceiptNo()));
							}
						}else{
							cashier = orderDetailRefund.getUsername("PAID");
							orderDetailRefund.getModifiedTime("PAID");
							order.getFirstCreateTime();
							orgOrderNo = order.getReceiptNo();
							orderNoLink = String.format(HREF_ORDER_LINK,
									PrefManager.getDevice(),order.getReceiptNo(),DishManager.formatOrderNo(order.getReceiptNo()));
						}
					}else{
						continue;
					}
					
					String agent = order.getAgentCode();
					
					String srvPct = dm.formatTaxBeforeDiscountPercent(order.getTaxBefore(true));
					String discountPct = dm.formatPercent(order.getDiscount());
					String tax1Pct = dm.formatPercent(order.getTax1());
					String tax2Pct = dm.formatPercent(order.getTax2());
					
					String subTotal = dm.formatPrice(order.getPrintedSubTotal(), false);
					String srv = dm.formatPrice(order.getPrintedTaxBefore(), false);
					String discount = dm.formatPrice(order.getPrintedDiscount(), false);
					String tax1 = dm.formatPrice(order.getPrintedTax1(), false);
					String tax2 = dm.formatPrice(order.getPrintedTax2(), false);
					
					String total = dm.formatPrice(order.getPrintedTotal(), false);
					String actualTotal = dm.formatPrice(order.getPrintedActualTotal(), false);
					
					if(alternate%2 !=0){
						html.append(TABLE_CONTENT_LEFT_STYLE_1);
					}else {
						html.append(TABLE_CONTENT_LEFT_STYLE_2);
					}
					++alternate;
					
					html.append(String.format("<td>%02d</td>",alternate));
					html.append(String.format("<td>%s</td>",dateFormatter.format(order.getFirstCreateTime())));
					html.append(String.format("<td>%s</td>",timeFormatter.format(order.getFirstCreateTime())));
					// The original order cell links to orgOrderNo, while the following cell links
					// to the order itself.
					html.append(String.format("<td><a href=\"https://reports.example/page?to=/order/%s/%s\">%s</a></td>",
						PrefManager.getDevice(),orgOrderNo,DishManager.formatOrderNo(orgOrderNo)));
					html.append(String.format("<td>%s</td>",orderNoLink));
					html.append(String.format("<td>%s</td>",escape(cashier)));
					html.append(String.format("<td>%s</td>",escape(agent)));
					html.append(String.format("<td>%s</td>",escape(order.getTable().toString())));
					html.append(String.format("<td>%d</td>",order.getNoPax()));
					html.append(String.format("<td>%d</td>",order.getTotalDishCount()));
					html.append(String.format("<td>%d</td>",order.getCancelCount()));
					html.append(String.format("<td>%s</td>",order.getPaidMode().getPaidType(true)));
					String notes = order.getSpecialNote();
					if(TextUtils.isEmpty(notes)){
						notes = " ";
					}
					html.append(String.format("<td>%s</td>",escape(notes)));
					html.append(String.format("<td>%s</td>",subTotal));
					if(!TextUtils.isEmpty(PrefManager.getTaxBeforeName(context))){
						html.append(String.format("<td>%s</td><td>%s</td>",srvPct,srv));
					}
					if(!TextUtils.isEmpty(discountName)){
						html.append(String.format("<td>%s</td><td>%s</td>",discountPct,discount));
					}
					if(!TextUtils.isEmpty(tax1Name)){
						html.append(String.format("<td>%s</td><td>%s</td>",tax1Pct,tax1));
					}
					if(!TextUtils.isEmpty(tax2Name)){
						html.append(String.format("<td>%s</td><td>%s</td>",tax2Pct,tax2));
					}
					html.append(String.format("<td>%s</td><td>%s</td>",total, actualTotal));
					html.append("</tr>");
				}catch(Exception e){
					html.setLength(rowStart);
					alternate = rowAlternate;
					DishManager.eventError("ReportManager", "Encountered "+e.getClass().toString()+":"+e.getMessage());
					continue;
				}
			}
			html.append("</table>");
		}else{
			String replace = "<p>No Data.</p>";
			html.append(replace);
		}
		
		return html.toString();
	}
	
	/**
	 * Template version of the refund list, filling the refund-orders-item region per order with
	 * the original and current order links, distinct waiters, member code, table and tax figures.
	 * Column names are resolved on the whole template first, as in the paid-order template. Tax
	 * percentages use the same plus-sign rule for negative rates, but amounts are always shown
	 * with their percentages.
	 */
	public static String addTableRefundOrderList(String allContent, Context context, String title, List<Order> list) {
		StringBuilder html = new StringBuilder();
		DishManager dm = DishManager.getInstance();
		
		if(!TextUtils.isEmpty(title)){
			html.append(addHeader3(title));
		}
		
		if(list != null && !list.isEmpty()){
			
			dm.formatCurrencySymbol("$");
			
			String srvName = null;
			if(!TextUtils.isEmpty(PrefManager.getTaxBeforeName(context))){
				srvName = PrefManager.getTaxBeforeName(context);
			}
			String discountName = PrefManager.getDiscountDefaultName(context);
			String tax1Name = null;
			if(!TextUtils.isEmpty(PrefManager.getTax1Name(context))){
				tax1Name = PrefManager.getTax1Name(context);
			}
			String tax2Name = null;
			if(!TextUtils.isEmpty(PrefManager.getTax2Name(context))){
				tax2Name = PrefManager.getTax2Name(context);
			}
			
			String content = allContent;
			if(!TextUtils.isEmpty(srvName)){
				content = content.replace("<!--service-charge-name-->", srvName);
			}else{
				String oldlayout = content.substring(content.indexOf("<!--start-service-charge-name-->"), content.indexOf("<!--end-service-charge-name-->"));
				content = content.replace(oldlayout, "");
			}
			
			if(!TextUtils.isEmpty(discountName)){
				content = content.replace("<!--discount-name-->", discountName);
			}else{
				String oldlayout = content.substring(content.indexOf("<!--start-discount-name-->"), content.indexOf("<!--end-discount-name-->"));
				content = content.replace(oldlayout, "");
			}
			
			if(!TextUtils.isEmpty(tax1Name)){
				content = content.replace("<!--tax1-name-->", tax1Name);
			}else{
				String oldlayout = content.substring(content.indexOf("<!--start-tax1-name-->"), content.indexOf("<!--end-tax1-name-->"));
				content = content.replace(oldlayout, "");
			}
			
			if(!TextUtils.isEmpty(tax2Name)){
				content = content.replace("<!--tax2-name-->", tax2Name);
			}else{
				String oldlayout = content.substring(content.indexOf("<!--start-tax2-name-->"), content.indexOf("<!--end-tax2-name-->"));
				content = content.replace(oldlayout, "");
			}
			
			SimpleDateFormat timeFormatter = getTimeFormatter();
			SimpleDateFormat dateFormatter = getShortDateFormatter();
			
			StringBuilder groupNode = new StringBuilder();

			for(final Order order : list){
				try{
					
					// Waiters are collected before the refund detail is found, from every detail
					// whose status equals the order's, in first-seen order.
					List<String> waiters = new ArrayList<String>();
					for(OrderDetail detail : order.getAll(false)){
						if(detail.getStatus() == order.getStatus()){
							
							String user = detail.getUser();
							if(!waiters.contains(user)){
								waiters.add(user);
							}
						}
					}
					
					String cashier = "";
					String orderNoLink;
					long orgOrderNo;
					OrderDetail orderDetailRefund = null;
					for(OrderDetail detail : order.getAll(false)){
						if(detail.getStatus() == order.getStatus()){
							orderDetailRefund = detail;
							break;
						}
					}

					if(orderDetailRefund != null){
						if(orderDetailRefund.getStatus() == OrderDetail.STATUS.REFUND){ // refund
							cashier = orderDetailRefund.getUsername("REFUND");
							orgOrderNo = orderDetailRefund.getLastOrgOrderNo();
							if(orgOrderNo != 0){
								orderNoLink = String.format(HREF_ORDER_LINK,
										PrefManager.getDevice(),order.getReceiptNo(),DishManager.formatOrderNo(order.getReceiptNo()));
							}else{
								orgOrderNo = order.getReceiptNo();
								orderNoLink = String.format(HREF_ORDER_LINK,
										PrefManager.getDevice(),order.getReceiptNo(),DishManager.formatOrderNo(order.getReceiptNo()));
							}
						}else{
							cashier = orderDetailRefund.getUsername("PAID");
							orderDetailRefund.getModifiedTime("PAID");
							order.getFirstCreateTime();
							orgOrderNo = order.getReceiptNo();
							orderNoLink = String.format(HREF_ORDER_LINK,
									PrefManager.getDevice(),order.getReceiptNo(),DishManager.formatOrderNo(order.getReceiptNo()));
						}
					}else{
						continue;
					}

                    String eberCode = "";
                    if(order.getMembership() != null){
                        eberCode = order.getMembership();
                    }

					String agent = order.getAgentCode();
					
					String srvPct = dm.formatTaxBeforeDiscountPercent(order.getTaxBefore(true));
					String discountPct = dm.formatPercent(order.getDiscount());
					String tax1Pct = null;
					if(order.getTax1() >= 0){
						tax1Pct = dm.formatPercent(order.getTax1());
					}else{
						tax1Pct = "+"+dm.formatPercent(-order.getTax1());
					}
					String tax2Pct = null;
					if(order.getTax2() >= 0){
						tax2Pct = dm.formatPercent(order.getTax2());
					}else{
						tax2Pct = "+"+dm.formatPercent(-order.getTax2());
					}
					
					String subTotal = dm.formatPrice(order.getPrintedSubTotal(), false);
					String srv = dm.formatPrice(order.getPrintedTaxBefore(), false);
					String srvAfter = dm.formatPrice(order.getTaxBeforeDiscountNet(), false);

					
					String discount = dm.formatPrice(order.getPrintedDiscount(), false);
					String tax1 = dm.formatPrice(order.getPrintedTax1(), false);
					String tax2 = dm.formatPrice(order.getPrintedTax2(), false);
					
					String total = dm.formatPrice(order.getPrintedTotal(), false);
					String actualTotal = dm.formatPrice(order.getPrintedActualTotal(), false);

					String startMarker = "<!--start-refund-orders-item-->";
					String endMarker = "<!--end-refund-orders-item-->";
					// This cut keeps the start marker, so each filled row begins with it, as in
					// most templates here.
					String template = content.substring(content.indexOf(startMarker), content.indexOf(endMarker));

					String dateOfMonth = dateFormatter.format((order.getFirstCreateTime()));
					String time = timeFormatter.format((order.getFirstCreateTime()));
					String newTemplate = template.replace("<!--date-time-->", dateOfMonth + " " + time);
					newTemplate = newTemplate.replace("<!--original-order-no-->", String.format(HREF_ORDER_LINK,
							PrefManager.getDevice(),orgOrderNo,DishManager.formatOrderNo(orgOrderNo)));
					newTemplate = newTemplate.replace("<!--order-no-->", orderNoLink);
					String waiter = "";
					for(int i=0;i<waiters.size();i++){
						String userName = waiters.get(i);
						if(i == waiters.size()-1){
							waiter += userName;
						}else{
							waiter += userName+", ";
						}
					}
					newTemplate = newTemplate.replace("<!--waiter-->",escape(waiter));
					newTemplate = newTemplate.replace("<!--cashier-->",escape(cashier));
					newTemplate = newTemplate.replace("<!--agent-->",escape(agent));
					newTemplate = newTemplate.replace("<!--member-->",escape(eberCode));
					newTemplate = newTemplate.replace("<!--table-->",getTableNo(order.getTable()));
					newTemplate = newTemplate.replace("<!--pax-->",String.valueOf(order.getNoPax()));
					newTemplate = newTemplate.replace("<!--total-items-->",String.valueOf(order.getTotalDishCount()));
					newTemplate = newTemplate.replace("<!--subtotal-->",subTotal);
					String saleType = "1";
					if(order.getPaidCategory() == 1){
						saleType = "2";
					}

					newTemplate = newTemplate.replace("<!--sale-type-->", saleType);
					newTemplate = newTemplate.replace("<!--payment-type-->",order.getPaidMode().getPaidType(true));
					String notes = escape(order.getSpecialNote());
					if(TextUtils.isEmpty(notes)){
						notes = " ";
					}
					newTemplate = newTemplate.replace("<!--payment-note-->",notes);
					if(!TextUtils.isEmpty(srvName)){
						newTemplate = newTemplate.replace("<!--service-charge-->",srv+" ("+srvPct+")");
						newTemplate = newTemplate.replace("<!--service-charge-net-->",srvAfter);
					}else{
						String oldlayout = newTemplate.substring(newTemplate.indexOf("<!--start-service-charge-->"), newTemplate.indexOf("<!--end-service-charge-->"));
						newTemplate = newTemplate.replace(oldlayout, "");
					}
					if(!TextUtils.isEmpty(discountName)){
						newTemplate = newTemplate.replace("<!--discount-->",discount+" ("+discountPct+")");
					}else{
						String oldlayout = newTemplate.substring(newTemplate.indexOf("<!--start-discount-->"), newTemplate.indexOf("<!--end-discount-->"));
						newTemplate = newTemplate.replace(oldlayout, "");
						
					}
					if(!TextUtils.isEmpty(tax1Name)){
						newTemplate = newTemplate.replace("<!--tax1-->",tax1+" ("+tax1Pct+")");
					}else{
						String oldlayout = newTemplate.substring(newTemplate.indexOf("<!--start-tax1-->"), newTemplate.indexOf("<!--end-tax1-->"));
						newTemplate = newTemplate.replace(oldlayout, "");
					}
					if(!TextUtils.isEmpty(tax2Name)){
						newTemplate = newTemplate.replace("<!--tax2-->",tax2+" ("+tax2Pct+")");
					}else{
						String oldlayout = newTemplate.substring(newTemplate.indexOf("<!--start-tax2-->"), newTemplate.indexOf("<!--end-tax2-->"));
						newTemplate = newTemplate.replace(oldlayout, "");
					}
					newTemplate = newTemplate.replace("<!--gross-total-->",total);
					newTemplate = newTemplate.replace("<!--received-total-->",actualTotal);
					groupNode.append(newTemplate);
				}catch(Exception e){
					DishManager.eventError("ReportManager", "Encountered "+e.getClass().toString()+":"+e.getMessage());
					continue;
				}
			}
			if(groupNode.length() > 0){
				String newlayout = content.substring(content.indexOf("<!--start-refund-orders-item-->"), content.indexOf("<!--end-refund-orders-item-->"));
				content = content.replace(newlayout, groupNode);
				html.append(content);
			}
		}else{
			String replace = "<p>No Data.</p>";
			String oldlayout = allContent.substring(allContent.indexOf("<!--start-refund-orders-content-->"), allContent.indexOf("<!--end-refund-orders-content-->"));
			allContent = allContent.replace(oldlayout, replace);
			html.append(allContent);
		}
		
		return html.toString();
	}

	/**
	 * In-progress order table, one row per order, with its short status. No exceptions are caught
	 * here, so a failing order stops the whole method.
	 */
	public static String addTableProgressOrderList(Context context, String title, List<Order> list) {
		StringBuilder html = new StringBuilder();
		
		if(!TextUtils.isEmpty(title)){
			html.append(addHeader3(title));
		}
		
		if(list != null && !list.isEmpty()){
			
			html.append(TABLE_STYLE);
			
			{//Header
				final String[] columns = new String[]{ "No","Date (dd MMM)","Time (HH:mm)","Order No","Waiter","Table","Pax",
						"Total Items","Cancel Items","Status"};

				html.append(TABLE_HEADER_LEFT_STYLE);
				for(int i=0; i<columns.length; ++i){
					html.append("<th>");
					html.append(columns[i]);
					html.append("</th>");
				}
				html.append("</tr>");
			}
			
			int alternate = 0;
			
			SimpleDateFormat timeFormatter = getTimeFormatter();
			SimpleDateFormat dateFormatter = getShortDateFormatter();
			for(final Order order : list){
				
				// The counter is incremented before styling, so the first row is odd and takes the
				// unshaded _2 style, the reverse of the other tables.
				alternate++;
				
				if(alternate%2!=0){
					html.append(TABLE_CONTENT_LEFT_STYLE_2);
				}else {
					html.append(TABLE_CONTENT_LEFT_STYLE_1);
				}
				
				String waiter = " ";
				// The waiter is the first non-empty user among details whose status equals the
				// order's; details with another status are ignored.
				for(OrderDetail detail : order.getAll(false)){
					if(detail.getStatus() != order.getStatus()){
						continue;
					}
					waiter = detail.getUser();
					if(!TextUtils.isEmpty(waiter)){
						break;
					}
				}
				
				// An empty user name is shown as a blank cell, as for an order with no
				// matching detail.
				if(TextUtils.isEmpty(waiter)){
					waiter = " ";
				}
				
				html.append(String.format("<td>%02d</td>",alternate));
				html.append(String.format("<td>%s</td>",dateFormatter.format(order.getFirstCreateTime())));
				html.append(String.format("<td>%s</td>",timeFormatter.format(order.getFirstCreateTime())));
				html.append(String.format("<td>%s</td>",String.format(HREF_ORDER_LINK,
						PrefManager.getDevice(),order.getReceiptNo(),DishManager.formatOrderNo(order.getReceiptNo()))));
				html.append(String.format("<td>%s</td>",escape(waiter)));
				html.append(String.format("<td>%s</td>",escape(order.getTable().toString())));
				html.append(String.format("<td>%d</td>",order.getNoPax()));
				html.append(String.format("<td>%d</td>",order.getTotalDishCount()));
				html.append(String.format("<td>%d</td>",order.getCancelCount()));
				html.append(String.format("<td>%s</td>",OrderDetail.convertStatusToShortString(order.getStatus())));
				html.append("</tr>");
			}
			html.append("</table>");
		}else{
			String replace = "<p>No Data.</p>";
			html.append(replace);
		}
		
		return html.toString();
	}

	/**
	 * Template version for pending or cancelled orders, filling the pending-cancel-orders-item
	 * region with links, related orders, waiters, reopen users, total amount and status. There is
	 * no per-order catch. An empty list turns the content region into No Data and also removes the
	 * note region.
	 */
	public static String addTableProgressOrderList(String content, Context context, String title, List<Order> list) {
		StringBuilder html = new StringBuilder();
		DishManager dm = DishManager.getInstance();
		
		if(!TextUtils.isEmpty(title)){
			html.append(addHeader3(title));
		}
		
		if(list != null && !list.isEmpty()){
			SimpleDateFormat timeFormatter = getTimeFormatter();
			SimpleDateFormat dateFormatter = getShortDateFormatter();
			
			StringBuilder groupNode = new StringBuilder();

			for(final Order order : list){
				List<String> waiters = new ArrayList<String>();
				List<Long> relatedOrders = new ArrayList<Long>();
				OrderDetail orderDetailPaid = null;
				for(OrderDetail detail : order.getAll(false)){
					if(detail.getStatus() == order.getStatus()){
						orderDetailPaid = detail;
						break;
					}
				}

				for(OrderDetail detail : order.getAll(false)){
					if(detail.getStatus() == order.getStatus()){
						for(long related : detail.getRelatedOrderNo()){
							if(!relatedOrders.contains(related) && detail.getReceiptNo() != related){
								relatedOrders.add(related);
							}
						}

						String user = detail.getUser();
						if(!waiters.contains(user)){
							waiters.add(user);
						}
					}
				}
				String relatedOrdersStr = "";
				for(int i=0;i<relatedOrders.size();i++){
					Long order2 = relatedOrders.get(i);
					if(i == relatedOrders.size()-1){
						relatedOrdersStr += DishManager.formatOrderNo(order2);
					}else{
						relatedOrdersStr += DishManager.formatOrderNo(order2)+", ";
					}
				}
				
				String waiter = "";
				for(int i=0;i<waiters.size();i++){
					String userName = waiters.get(i);
					if(i == waiters.size()-1){
						waiter += userName;
					}else{
						waiter += userName+", ";
					}
				}

				String startMarker = "<!--start-pending-cancel-orders-item-->";
				String endMarker = "<!--end-pending-cancel-orders-item-->";
				String template = content.substring(content.indexOf(startMarker), content.indexOf(endMarker));

				String dateAndTime = dateFormatter.format((order.getFirstCreateTime()))+" "+timeFormatter.format((order.getFirstCreateTime()));
				String newTemplate = template.replace("<!--date-time-->",dateAndTime);
				newTemplate = newTemplate.replace("<!--order-no-->",String.format(HREF_ORDER_LINK,
						PrefManager.getDevice(),order.getReceiptNo(),DishManager.formatOrderNo(order.getReceiptNo())));
				newTemplate = newTemplate.replace("<!--related-order-no-->", relatedOrdersStr);
				newTemplate = newTemplate.replace("<!--waiter-->",escape(waiter));
				newTemplate = newTemplate.replace("<!--table-->",getTableNo(order.getTable()));
				newTemplate = newTemplate.replace("<!--pax-->",String.valueOf(order.getNoPax()));
				// Reopen users come from the first detail matching the order's status; without one
				// the cell is empty.
				newTemplate = newTemplate.replace("<!--reopen-->",orderDetailPaid != null ? escape(orderDetailPaid.getReopenUsers()) : "");
				newTemplate = newTemplate.replace("<!--total-selling-price-->",
						dm.formatPrice(order.getTotalAmount(), false));
				newTemplate = newTemplate.replace("<!--total-items-->",String.valueOf(order.getTotalDishCount()));
				newTemplate = newTemplate.replace("<!--cancel-items-->",String.valueOf(order.getCancelCount()));
				newTemplate = newTemplate.replace("<!--status-->",OrderDetail.convertStatusToShortString(order.getStatus()));
				groupNode.append(newTemplate);
			}

			if(groupNode.length() > 0){
				String newlayout = content.substring(content.indexOf("<!--start-pending-cancel-orders-item-->"), content.indexOf("<!--end-pending-cancel-orders-item-->"));
				content = content.replace(newlayout, groupNode);
				html.append(content);
			}
		}else{
			String replace = "<p>No Data.</p>";
			String oldlayout = content.substring(content.indexOf("<!--start-pending-cancel-orders-content-->"), content.indexOf("<!--end-pending-cancel-orders-content-->"));
			content = content.replace(oldlayout, replace);
			oldlayout = content.substring(content.indexOf("<!--start-pending-cancel-orders-note-->"), content.indexOf("<!--end-pending-cancel-orders-note-->"));
			content = content.replace(oldlayout, "");
			html.append(content);
		}
		
		return html.toString();
	}
	
	/**
	 * One chart row: the time in a 20% cell, then a nested table whose bar cell is as wide as the
	 * given percentage, followed by the price text. Widths above 50 use the darker orange, and 1
	 * to 50 the lighter one.
	 */
	private static String addChart(String time, String price, int width) {
		
		StringBuilder html = new StringBuilder();
		html.append("<tr>");
		html.append("<td width=\"20%\">"+time+"</td>");
		html.append("<td width=\"80%\">");
		html.append("<table border =\"0\" width =\"100%\" cellpadding =\"1\" cellspacing=\"1\">");
		html.append("<tr>");
		// A zero width writes no bar cell at all, so only the price appears.
		if(width !=0){
			if(width > 50){
				html.append("<td align=\"left\" bgcolor=\""+COLOR_ORANGE+"\" width=\""+width+"%\"> </td>");
			}else{
				html.append("<td align=\"left\" bgcolor=\""+COLOR_ORANGE_LIGHT+"\" width=\""+width+"%\"> </td>");
			}
		}
		html.append("<td align=\"left\">"+price+"</td>");
		html.append("</tr>");
		html.append("</table>");
		html.append("</td>");
		html.append("</tr>");
		
		return html.toString();
		
	}

	/**
	 * Template chart row. The parameter variables are reused: time holds the template with the
	 * time filled, and price holds the finished row. A zero width removes the progress region
	 * between its markers. Widths above 50 colour the bar orange, and smaller ones light orange.
	 */
	private static String addChart(String content, String time, String price, int width) {
		time = content.replace("<!--time-->", time);
		if(width == 0){
			price = time.replace("<!--price-->", price);
			String oldlayout = price.substring(price.indexOf("<!--start-progress-->"), price.indexOf("<!--end-progress-->"));
			price = price.replace(oldlayout, "");
			return price;
			
		}else if(width > 50){
			price = time.replace("<!--price-->", price);
			price = price.replace("<!--percentage-->", width+"%");
			price = price.replace("<!--color-->", COLOR_ORANGE);
			return price;
		}else{
			price = time.replace("<!--price-->", price);
			price = price.replace("<!--percentage-->", width+"%");
			price = price.replace("<!--color-->",COLOR_ORANGE_LIGHT);
			return price;
		}
	}

	/**
	 * Revenue-by-hour chart table. Each bar width is that hour's revenue as a whole percentage of
	 * revenueMax. revenueList is read at the same index as startTimeList, so it must be at least
	 * as long.
	 */
	public static StringBuilder addTableSalesByHour(DishManager dm, String title, Double revenueMax, List<String> startTimeList,
			List<Double> revenueList) {
		StringBuilder html = new StringBuilder();
		
		if(!TextUtils.isEmpty(title)){
			html.append(addHeader3(title));
		}
		
		html.append(TABLE_STYLE);
		html.append(TABLE_HEADER_LEFT_STYLE);
		html.append("<th width=\"20%\">Time</th>");
		html.append("<th width=\"80%\">Revenue ("+dm.formatCurrencySymbol("$")+")</th>");
		html.append("</tr>");
		html.append("<tr>");
		
		int percentage = 0;
		for(int i =0;i<startTimeList.size();i++){
			if(revenueList.get(i) != 0){
				// The cast truncates: revenue 30 with maximum 80 gives 37, a light-orange bar,
				// while the maximum itself gives 100.
				percentage = (int)(revenueList.get(i)*100/revenueMax);
			}else{
				percentage = 0;
			}
			html.append(addChart(startTimeList.get(i),dm.formatPrice(revenueList.get(i),false), percentage));
		}
		html.append("</tr>");
		html.append("</table>");
		return html;
	}

	/**
	 * Template version of the revenue-by-hour chart. The currency symbol is filled first; then the
	 * sale-by-hour-item region is filled once per hour through the template addChart and the
	 * joined rows replace the region. The result comes back as a StringBuilder and there is no No
	 * Data branch.
	 */
	public static StringBuilder addTableSalesByHour(DishManager dm, String content, String title, Double revenueMax, List<String> startTimeList,
			List<Double> revenueList) {
		int percentage = 0;
		content = content.replace("<!--currency-->", dm.formatCurrencySymbol("$"));
		
		StringBuilder groupNode = new StringBuilder();
		String startMarker = "<!--start-sale-by-hour-item-->";
		String endMarker = "<!--end-sale-by-hour-item-->";

		String template = content.substring(content.indexOf(startMarker), content.indexOf(endMarker));

		for(int i =0;i<startTimeList.size();i++){
			if(revenueList.get(i) != 0){
				percentage = (int)(revenueList.get(i)*100/revenueMax);
			}else{
				percentage = 0;
			}
			groupNode.append(addChart(template, startTimeList.get(i),dm.formatPrice(revenueList.get(i),false), percentage));
		}
		// The region text cut above is swapped for all chart rows; an empty startTimeList removes
		// the region and leaves nothing in its place.
		content = content.replace(template, groupNode);
		return new StringBuilder(content);
	}

	/**
	 * Single-row table: a centred header of titles over one row of values. Each loop stops at its
	 * first null, so trailing nulls shorten the header or row, and neither text is escaped.
	 */
	public static String addTableByRow(String title,
			String[] titles, 
			List<String> values) {
		StringBuilder html = new StringBuilder();
		
		if(!TextUtils.isEmpty(title)){
			html.append(addHeader3(title));
		}
		
		html.append(TABLE_STYLE);
		html.append(TABLE_HEADER_CENTER_STYLE);
		
		for(final String str : titles){
			if(str == null){
				break;
			}
			html.append("<th>");
			html.append(str);
			html.append("</th>");
		}
		
		html.append("</tr>");
		
		html.append("<tr>");
		for(final String str : values){
			if(str == null){
				break;
			}
			html.append("<td align=\"center\">");
			html.append(str);
			html.append("</td>");
		}
		html.append("</tr>");
		
		html.append("</table>");
		
		return html.toString();
	}
	
	/**
	 * Column table where the last row uses the grey footer style, as a total row. Cells appear in
	 * the order col1, col3, col2, and when mvGet also col5, col4, col6. The header uses the first
	 * six titles, or the first three when mvGet is false. The other lists are read at col1's
	 * indices, so they must be at least as long.
	 */
	public static String addTableByCol(String title, boolean mvGet,
			String[] titles, 
			List<String> col1, 
			List<String> col2, 
			List<String> col3, 
			List<String> col4, 
			List<String> col5, 
			List<String> col6) {
		StringBuilder html = new StringBuilder();
		
		if(!TextUtils.isEmpty(title)){
			html.append(addHeader3(title));
		}
		
		int totalCol = 6;
		if(!mvGet){
			totalCol = 3;
		}
		
		html.append(TABLE_STYLE);
		html.append(TABLE_HEADER_LEFT_STYLE);
		
		for(int i=0; i<totalCol; ++i){
			html.append("<th>");
			html.append(titles[i]);
			html.append("</th>");
		}
		
		html.append("</tr>");
		
		int i=0;
		for(i=0; i<col1.size(); ++i){
			// Only the row at the last index of col1 gets the footer style; the others use a plain
			// left-aligned row.
			if(i == col1.size()-1){
				html.append(TABLE_FOOTER_LEFT_STYLE);
			}else{
				html.append("<tr align=\"left\" >");
			}
			html.append("<td>");
			html.append(col1.get(i));
			html.append("</td>");
			
			html.append("<td>");
			html.append(col3.get(i));
			html.append("</td>");
			
			html.append("<td>");
			html.append(col2.get(i));
			html.append("</td>");
			
			if(mvGet){
				html.append("<td>");
				html.append(col5.get(i));
				html.append("</td>");
				
				html.append("<td>");
				html.append(col4.get(i));
				html.append("</td>");
				
				html.append("<td>");
				html.append(col6.get(i));
				html.append("</td>");
			}
			
			html.append("</tr>");
		}
		
		html.append("</table>");
		
		return html.toString();
	}
	
	/**
	 * Column table that puts every title in the header. Each row holds col1, col3, col4, then
	 * guestCount and col5 when those lists are non-null. When hastotal is set, the last row is a
	 * grey footer in which col1 and col4 each span two columns, and col3 and guestCount are left
	 * out.
	 */
	public static String addTableByCol(String title, 
			String[] titles, 
			List<String> col1, 
			List<String> col3, 
			List<String> col4, 
			List<String> guestCount, 
			List<String> col5, 
			boolean hastotal) {
		StringBuilder html = new StringBuilder();
		
		if(!TextUtils.isEmpty(title)){
			html.append(addHeader3(title));
		}
		
		
		html.append(TABLE_STYLE);
		html.append(TABLE_HEADER_LEFT_STYLE);
		
		for(int i=0; i<titles.length; ++i){
			html.append("<th>");
			html.append(titles[i]);
			html.append("</th>");
		}
		
		html.append("</tr>");
		
		int i = 0;
		for(i=0; i<col1.size(); ++i){
			if(hastotal){
				if(i == col1.size()-1){	
					html.append(TABLE_FOOTER_LEFT_STYLE);
				}else{
					html.append("<tr>");
				}
			}else{
				html.append("<tr>");
			}
			
			// For the total row, col1 spans two columns in place of col1 and col3; e.g. a "Total"
			// label followed by a col4 amount that also spans two columns.
			if(hastotal){
				if(i == col1.size()-1){
					html.append("<td colspan=\"2\">");
					html.append(col1.get(i));
					html.append("</td>");
				}else{
					html.append("<td>");
					html.append(col1.get(i));
					html.append("</td>");
					
					html.append("<td>");
					html.append(col3.get(i));
					html.append("</td>");
				}
			}else{
				html.append("<td>");
				html.append(col1.get(i));
				html.append("</td>");
				
				html.append("<td>");
				html.append(col3.get(i));
				html.append("</td>");
			}
			
			if(hastotal){
				if(i == col1.size()-1){					
					html.append("<td colspan=\"2\">");
					html.append(col4.get(i));
					html.append("</td>");
				}else{
					html.append("<td>");
					html.append(col4.get(i));
					html.append("</td>");
					
					// A null guestCount drops that column from every row; the titles array must
					// then not include a header for it.
					if(guestCount!=null){
						html.append("<td>");
						html.append(guestCount.get(i));
						html.append("</td>");
					}
				}
			}else{
				html.append("<td>");
				html.append(col4.get(i));
				html.append("</td>");
				
				if(guestCount!=null){
					html.append("<td>");
					html.append(guestCount.get(i));
					html.append("</td>");
				}
			}
			
			if(col5 != null){
				html.append("<td>");
				html.append(col5.get(i));
				html.append("</td>");
			}
			
			html.append("</tr>");
		}
		
		html.append("</table>");
		return html.toString();
	}
	
	/**
	 * Footer-styled column table. With mvGet set, every title is shown and each row has col1,
	 * col3, col4 and col5. Without it, only the first two titles and the col1 and col3 cells are
	 * written. The last row always takes the grey footer style.
	 */
	public static String addTableByCol(String title, boolean mvGet, 
			String[] titles, 
			List<String> col1, 
			List<String> col3, 
			List<String> col4, 
			List<String> col5) {
		StringBuilder html = new StringBuilder();
		
		if(!TextUtils.isEmpty(title)){
			html.append(addHeader3(title));
		}
		
		int totalCol = titles.length;
		if(!mvGet){
			totalCol = 2;
		}
		
		html.append(TABLE_STYLE);
		html.append(TABLE_HEADER_LEFT_STYLE);
		
		for(int i=0; i<totalCol; ++i){
			html.append("<th>");
			html.append(titles[i]);
			html.append("</th>");
		}
		
		html.append("</tr>");
		
		int i=0;
		for(i=0; i<col1.size(); ++i){
			if(i == col1.size()-1){
				html.append(TABLE_FOOTER_LEFT_STYLE);
			}else{
				html.append("<tr align=\"left\" >");
			}
			html.append("<td>");
			html.append(col1.get(i));
			html.append("</td>");
			
			html.append("<td>");
			html.append(col3.get(i));
			html.append("</td>");
			
			if(mvGet){
				html.append("<td>");
				html.append(col4.get(i));
				html.append("</td>");
				
				html.append("<td>");
				html.append(col5.get(i));
				html.append("</td>");
			}
			
			html.append("</tr>");
		}
		
		html.append("</table>");
		return html.toString();
	}
	
	/**
	 * Same layout as the previous overload, except that the last row gets the grey footer style
	 * only when hasTotal is true; otherwise it is a plain row like the rest.
	 */
	public static String addTableByCol(String title, boolean mvGet, 
			String[] titles, 
			List<String> col1, 
			List<String> col3, 
			List<String> col4, 
			List<String> col5, boolean hasTotal) {
		StringBuilder html = new StringBuilder();
		
		if(!TextUtils.isEmpty(title)){
			html.append(addHeader3(title));
		}
		
		int totalCol = titles.length;
		if(!mvGet){
			totalCol = 2;
		}
		
		html.append(TABLE_STYLE);
		html.append(TABLE_HEADER_LEFT_STYLE);
		
		for(int i=0; i<totalCol; ++i){
			html.append("<th>");
			html.append(titles[i]);
			html.append("</th>");
		}
		
		html.append("</tr>");
		
		int i=0;
		for(i=0; i<col1.size(); ++i){
			if(i == col1.size()-1){
				if(hasTotal){
					html.append(TABLE_FOOTER_LEFT_STYLE);	
				}else{
					html.append("<tr align=\"left\" >");
				}
			}else{
				html.append("<tr align=\"left\" >");
			}
			
			html.append("<td>");
			html.append(col1.get(i));
			html.append("</td>");
			
			html.append("<td>");
			html.append(col3.get(i));
			html.append("</td>");
			
			if(mvGet){
				html.append("<td>");
				html.append(col4.get(i));
				html.append("</td>");
				
				html.append("<td>");
				html.append(col5.get(i));
				html.append("</td>");
			}
			
			html.append("</tr>");
		}
		
		html.append("</table>");
		return html.toString();
	}
}

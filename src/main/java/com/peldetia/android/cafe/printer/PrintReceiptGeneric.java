/*
 * Builds the printable output of a receipt, either for an order or for a free-text message,
 * through a Formatter chosen from the target printer. The constructors store the manager with
 * either an order or a text, and configure() then reads the receipt preferences into fields that
 * getPrint uses. For an order, getPrint writes the header, merges and sorts item lines, then
 * prints subtotal, discounts, taxes, totals and payment lines. It then adds notes, a remote
 * delivery lookup, staff footers and member details, and returns the formatter's output with an
 * optional payment QR code. For printers other than the internal one it also raises the order's
 * printed-copy counter, so repeated calls change the order.
 */
package com.peldetia.android.cafe.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.BackupLocal;
import com.peldetia.android.cafe.helper.NetworkUtils;
import com.peldetia.android.cafe.payment.PayNow;
import com.peldetia.android.cafe.printer.Sunmi.PrintBarcode;
import com.peldetia.android.cafe.selfOrder.PrefManagerSO;
import com.welnetia.sdk.CRM.Cedele.AscentisMember;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.AbstractJSONMember;
import com.welnetia.sdk.data.Department;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.ErrorException;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.OrderDetailSort;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.PaymentMode;
import com.welnetia.sdk.data.SpecialNote;
import com.welnetia.sdk.data.TableInfo;
import com.welnetia.sdk.data.TaxAmount;
import com.welnetia.sdk.printer.FormatHTML;
import com.welnetia.sdk.printer.Formatter;
import com.welnetia.sdk.printer.Formatter.Align;
import com.welnetia.sdk.printer.PrintJob;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrintReceiptGeneric extends PrintJob {

	/**
	 * Receipt number for which the debug subtotal mismatch was last logged. It is static, so all
	 * instances share it, and the same receipt is not logged again on back-to-back prints.
	 */
	static long receiptNoError;
	DishManager manager;
	/**
	 * The constructors set exactly one of order and content. Both getPrint and getString test
	 * content first.
	 */
	Order order;
	String content;
	/**
	 * Price-label mode for item lines, read in configure(): 1 to 4 each build the label
	 * differently in getPrint, and any other value leaves it empty.
	 */
	int printPriceName = 1;
	/**
	 * Subtitle mode for item names: 0 none, 1 and 2 use the category, 3 and 4 the first
	 * department. Odd values append " # subtitle" and even values prefix "[subtitle] ".
	 */
	int printPromo = 0;
	boolean printModifier = false;
	/**
	 * Line order and merging: 0 and 2 sort by dish sequence and 1 by creation date. 1 and 2 also
	 * add the creation time to the merge key, so separately entered lines are never combined.
	 */
	int sequence = 0;
	/**
	 * Set through setSaveReceipt(). The output is written to local storage only when the
	 * save-receipt preference is also on.
	 */
	boolean saveReceipt = false;
    /**
     * When 0, or when the order is cancelled, one line is printed per tax from the order's totals.
     * Any other value prints one line per tax rate from the payment cache.
     */
    int variousTax = 0;
    /**
     * When 1, the names of the item's nonzero taxes are put in front of each item name.
     */
    int printItemTax = 0;
    /**
     * When 1, discounts are shown with item-level bill discount amounts and NET-TOTAL lines. Any
     * other value shows the order-level discount amount.
     */
    int printBillDiscountPosition = 0;
    
    /**
     * Size passed to the QR image generator when the extra config asks for a QR image file.
     */
    int QRCodeSize = 200;
    /**
     * Passed to printItem for every item line. configure() clears it when the order sorts
     * promotions.
     */
    String setMealPrefix = null;

    /**
     * Makes getPrintContent print the content as centred HTML instead of left-aligned plain text.
     */
    boolean htmlMsg = false;
    
	/**
	 * Receipt job for an order. configure() runs last because it needs both the manager and the
	 * order.
	 */
	public PrintReceiptGeneric(List<PrinterSetting> printers,int type, DishManager manager, Order order) {
		super(printers,type);
		this.manager = manager;
		this.order = order;
		this.content = null;
		configure();
	}

	/**
	 * Message job that prints the given text in place of a receipt. Since the order is null, the
	 * set-meal prefix is always read from preferences.
	 */
	public PrintReceiptGeneric(List<PrinterSetting> printers,int type, DishManager manager, String content) {
		super(printers,type);
		this.manager = manager;
		this.order = null;
		this.content = content;
		configure();
	}
	
	/**
	 * Reads the receipt preferences once, when the job is built. Preference changes made after
	 * construction do not reach this job.
	 */
	void configure() {
		printPriceName = PrefManager.getPrintPriceNameOnReceipt2(manager.getContext());
		printItemTax = PrefManager.getPrintItemTaxNameOnReceipt(manager.getContext());		
		printPromo = PrefManager.getPrintPomoNameOnReceipt(manager.getContext());
		sequence = PrefManager.getReceiptSequence(manager.getContext());
        variousTax = PrefManager.getVariousItemTax(manager.getContext());
		printModifier = PrefManager.isShowReceiptModifier(manager.getContext());
		printBillDiscountPosition = PrefManager.getPrintBillDiscountPosition(manager.getContext());

		// The order is null for message jobs, so this check also sends them to the preference
		// branch.
		if (order!=null && order.getSortPromotion()) {
			setMealPrefix = null;
		}else {
			setMealPrefix = PrefManager.getReceiptSetmealPrefix(manager.getContext());				
		}
	}
	
	public Order getOrder() {
		return order;
	}

	/**
	 * Only marks the job. Saving happens at the end of getPrint, and only if the save-receipt
	 * preference is also enabled.
	 */
	public void setSaveReceipt() {
		saveReceipt = true;
	}
	
	/**
	 * Picks the formatter by printer kind. A null printer gets the HTML formatter with 0 columns,
	 * a graphic printer gets the graphics formatter set up with its columns and language helper,
	 * and any other printer supplies its own formatter. ln is the expected line count passed to
	 * the formatter.
	 */
	public Formatter getFormatter(PrinterSetting printer,int ln) {
		Formatter f=null;
		if (printer == null) {    		
			f = this.manager.getUI().getPrinterHTML();	        
	        f.setup(manager.getContext(),printer,0,ln,null);	         
		}else
		if (printer.isGraphicPrint()) {
	        f = this.manager.getUI().getPrinterGraphics();
	        f.setup(manager.getContext(),printer,printer.getCol(),ln,printer.getLanguageHelper());	        
		}else {
			f = printer.getFormatter(ln);
		}
		return f;
	}
	
	public void setPrintHTMLMsg() {
		htmlMsg=true;		
	}
	
	/**
	 * Counts lines after turning each "<br>" into a newline and doubles the count on large-font
	 * printers. For example, "A<br>B\nC" counts 3 lines, or 6 for large font. The largeFont
	 * argument is passed to the formatter apart from the printer's own large-font flag.
	 */
	public Object getPrintContent(PrinterSetting printer,boolean largeFont) {
		int ln = this.content.replaceAll("<br>", "\n").split("\n").length;
		Formatter formatter = getFormatter(printer,(printer != null && printer.getIsLargeFont()) ? ln*2 : ln );		
		if (htmlMsg)
			formatter.printHTML(this.content, Align.CENTER, (printer != null && printer.getIsLargeFont()),largeFont);
		else
			formatter.printMsg(this.content,Align.LEFT,(printer != null && printer.getIsLargeFont()),largeFont);			
		return formatter.getOutput();
		
	}

	/**
	 * Adds a space after each comma that sits between two quoted items, so "a","b" becomes "a",
	 * "b". A null input is returned as null.
	 */
	String formatLongString(String s) {
		return s != null ? s.replaceAll("\",\"", "\", \"") : s;
	}
	
	/**
	 * Returns -1 when the preference to print one chosen payment line is off, which means every
	 * payment line prints. Otherwise it returns the configured payment position.
	 */
	int getPrintPaymentIndex(Order order) {
		if (PrefManager.getReceiptShowPrintType(this.manager.getContext()))
			return PrefManager.getReceiptPrintType(this.manager.getContext());
		return -1;
	}

	/**
	 * Replaces the "[NPT]" marker in an item name. With a tax-before name of "SC", "Tea [NPT]"
	 * becomes "Tea (No SC)". With an empty name the default resource text is put in the
	 * parentheses.
	 */
	String formatName(Context context,String name) {
		if (!PrefManager.getTaxBeforeName(manager).isEmpty()) {
			 return name.replace("[NPT]", "(No "+PrefManager.getTaxBeforeName(manager)+")");
		}
		
		return name.replace("[NPT]", "("+context.getString(R.string.title_default_no_service_charge)+")");
	}

	/**
	 * Builds the whole receipt in printing order, because each formatter call adds to the output
	 * in sequence. Throws ErrorException when the copy limit below is hit.
	 */
	@Override
	public Object getPrint(PrinterSetting printer) throws ErrorException {
		// Message jobs skip all order handling and are always printed with large font allowed.
		if (content != null)
			return getPrintContent(printer,true);

		Context context = this.manager.getApplicationContext();
		
		List<OrderDetail> membersList = new ArrayList<OrderDetail>();
		Formatter formatter = null;
		
		// Uses the temporary receipt number while no final number exists. A result of 0 means the
		// order has no number, which selects the shorter header below.
		long orderNo = this.order.getReceiptNo();	
		
		if (orderNo == 0 && order.getTempReceiptNo() > 0)
			orderNo = order.getTempReceiptNo();
		// Empty rather than null, because it replaces "#AGENT#" in several templates.
		String agentCode = order.getAgentCode();
		if (agentCode == null)
			agentCode = "";
		
		int ln = 0;
		
		// Stays -1 for a null or internal printer. A positive value turns on the copy number, the
		// copy limit, the counter increment and the staff footer notes.
		int billCount = -1;
		// Non-null only when the order is about to become PAID and a total-discount template is
		// set. It then collects the customer's savings for the note printed near the end.
		Double gstOfAllDish = null;
		if (order.getNextStatus() ==OrderDetail.STATUS.PAID && !TextUtils.isEmpty(PrefManager.getReceiptTotalDiscount(context))) {
			gstOfAllDish = new Double(0.0);			
		}
		String title = "";
		String footer = "";
		// The header and footer texts are used only on external printers. The internal printer and
		// the HTML path get neither.
		if (printer!=null && !"internal".equals(printer.getBrand())) {
			billCount = order.getPrintBillCount()+1;
			
			title = PrefManager.getReceiptHeader(context);
			if (!TextUtils.isEmpty(title)) {
				ln += title.split("\n").length;				
			}

			footer = PrefManager.getReceiptFooter(context);					
			if (!TextUtils.isEmpty(footer)) {
				ln += footer.split("\n").length;				
			}
		}
		// The capacity hint is 50 fixed lines plus the header and footer lines plus 2 per order
		// detail. For example, 3 header lines, 2 footer lines and 10 details give 3+2+50+20 = 75.
		ln += 50;  

		List<OrderDetail> details= order.getAllByCreationDate(false);
		formatter = this.getFormatter(printer, ln+2*details.size());
				
		// With the one-copy preference (value 1), a non-admin cannot print an order that has
		// already been printed. The error is thrown before anything is written to the formatter.
		if (printer!=null && !"internal".equals(printer.getBrand())) {			
			if (order.getPrintBillCount()>0 && !manager.isUserAdmin() 
					&& PrefManager.getPrintBillCopyAllow(context) == 1) {
				throw new ErrorException(1000, "No permission to print more then 1 copy!");
			}
		}		
		
		DateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
		Date date = new Date();
	
		// Any failure to parse or set the logo is ignored, and the receipt prints without it.
		String receiptLogo = PrefManager.getReceiptLogo(context);
		if (!TextUtils.isEmpty(receiptLogo)) {
			try {
				formatter.setLogo(Uri.parse(receiptLogo));	
			}catch(Exception e) {}
		}
		
		
		// Puts the queue number at the top, but only for orders that already have a number.
		if (orderNo > 0 && PrefManager.isShowReceiptOrderNoTop(context) ) {
			formatter.setOrderNo(order.getQueue(manager),1);
		}

		String text = null;
		boolean isCanceledReceipt=false;
		
		/*Calcuate refund line*/
		final SpecialNote specialNote = new SpecialNote(order);
		// The refund or cancel text is added to the title after a blank line, and it is printed
		// again near the end of the receipt.
		if (order.isRefund()) {
			text = PrefManager.getRefundText(order);
		}else
		if (order.isOrderCancel()) {
			text = context.getString(R.string.whole_order_cancel_long_string);
			isCanceledReceipt= true;
		}
		List<String> receiptTopMsg = null;
		if (!TextUtils.isEmpty(text)) if (TextUtils.isEmpty(title)) title= text; else title += "\n\n"+text;
		
		if (!TextUtils.isEmpty(title))
			formatter.setTitle(title,1);


		String tableNo = null;

		// Non-refund orders first created on an earlier day show their creation time. Refunds and
		// same-day orders show the current time.
		if (!order.isRefund() && !DateUtils.isToday(order.getFirstCreateTime())) {
			date.setTime(order.getFirstCreateTime());
		}
		
		String space = "";
		
		// Orders with no number get only the date, plus the special-note lines and table. The
		// special-note lines are used only when there are at least two of them; the first is
		// printed bold.
		if (orderNo == 0) {
			formatter.addInfo(formatter.getText("Date"), df.format(date));				

			receiptTopMsg = specialNote.getReceiptTop();		
			if (receiptTopMsg != null && receiptTopMsg.size() > 1) {
				formatter.addInfoBold("", receiptTopMsg.get(0),-2);			
				for(int i=1;i<receiptTopMsg.size();i++)
					formatter.addInfo("", receiptTopMsg.get(i));
				
				String method = specialNote.getMethod();
				
				
				// The table line is left out when the table content already contains the method
				// text from the special note, or when there is no table number.
				if(order.getTable().getContent().contains(method) || TextUtils.isEmpty(order.getTable().getTableNo()) ) 
				{
					
				}else {
					 tableNo = TableInfo.removeKeywords(order.getTable().getTableNo());
					formatter.addInfoBold(PrefManager.getReceiptTable(context),tableNo,-2);	
				
					if (PrefManager.getPrintePaxOnReceipt(manager.getContext())) {
						if (order.getNoPax()>0)
							formatter.addInfoBold(PrefManager.getReceiptPax(context),""+order.getNoPax(),-2);
					}
				}
			}			
		}else {
			// HTML output gets no ": " separator, and every other formatter gets one.
			if (!(formatter instanceof FormatHTML))
				space = ": ";
			// After the first printed copy, the copy number is appended. For example, an order
			// printed once before shows the formatted number followed by "#2".
			if (billCount>0) {
				formatter.addInfo(formatter.getText("Receipt No"),space+DishManager.formatOrderNo(orderNo)+"#"+billCount);
			}else {
				formatter.addInfo(formatter.getText("Receipt No"),space+DishManager.formatOrderNo(orderNo));
			}
			formatter.addInfo(formatter.getText("Date"),space+df.format(date));
			tableNo = order.getTable().getContent();

			receiptTopMsg = specialNote.getReceiptTop();
			String method = specialNote.getMethod();
			if (receiptTopMsg != null && receiptTopMsg.size() > 1) {	
				// When the special-note lines are printed, a table whose content contains the
				// method text gets no table line, because tableNo is cleared.
				if (tableNo.contains(method)) tableNo=null;
				formatter.addInfoBold("", receiptTopMsg.get(0),-2);			
				for(int i=1;i<receiptTopMsg.size();i++)
					formatter.addInfoBold("", receiptTopMsg.get(i),-2);	
			}

			if (tableNo != null) {
				// Source "i" and source "f" print the table content under fixed labels. Any other
				// source prints the cleaned table number, and the pax when enabled.
				if (order.getTable().getSource().compareTo("i")==0) {
					/*Display from Internet*/
					formatter.addInfoBold("Web",order.getTable().getContent(),-2);	
				}else
				if (order.getTable().getSource().compareTo("f")==0) {
					formatter.addInfoBold("Facebook",order.getTable().getContent(),-2);					
				}else
				if (!TextUtils.isEmpty(order.getTable().getTableNo())) {
					tableNo = TableInfo.removeKeywords(order.getTable().getTableNo());					
					int pax = order.getNoPax();
					String tTitle = formatter.getText(PrefManager.getReceiptTable(context));
					if (!TextUtils.isEmpty(tTitle))
						formatter.addInfoBold(tTitle,tableNo,-2);	
				
					if (PrefManager.getPrintePaxOnReceipt(manager.getContext())) {
						if (order.getNoPax()>0)
							formatter.addInfoBold(PrefManager.getReceiptPax(context),""+order.getNoPax(),-2);
					}
				}				
			}
		}
		

		// Called after every title and info entry has been added, and before any item line.
		formatter.printTitle();


		List<OrderDetail> orderDetails = order.getAll(false);
		
		// A cancelled receipt always shows zero-value lines, so every cancelled item stays
		// visible.
		boolean showZeroValue = isCanceledReceipt ? true :PrefManagerSO.isShowReceiptOrderWithZeroValue(context);
		Map<String,OrderDetail> map = new HashMap<String,OrderDetail>();
		
		
		// Besides an explicitly cancelled order, an order whose items are all cancelled counts as
		// wholly cancelled only when its status is PAID.
		boolean wholeOrderCancel = order.isOrderCancel();
		if (!wholeOrderCancel) {
			wholeOrderCancel = order.isAllItemCancelled(orderDetails);
			if (wholeOrderCancel) wholeOrderCancel = order.getStatus() == OrderDetail.STATUS.PAID;
		}			

	    // First pass: filters the details and merges matching lines into the map, summing their
	    // quantities. Printing happens in a second pass over the sorted result.
	    for (final OrderDetail dc: orderDetails ) {
	    	// Value discounts are left out of the item list and printed in the totals section.
	    	if (dc.getDishId() == OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) continue;

	    	Dish dish = this.manager.getDish(dc.getDishId());
	    	Boolean openPrice = (dish != null) ? dish.isOpen()  : null;
	    	// A line whose price and original price are both zero is printed only if showItem ends
	    	// up true. Without show-zero, lines whose price name contains "free" or "compli" are
	    	// still kept. With show-zero, dishes whose print-receipt flag is 1 are dropped.
	    	boolean showItem =showZeroValue;

			if (dc.getOriginalPriceVal(openPrice) == 0.0) {
				if (!showZeroValue) {
					String s = Name.cleanPriceName(dc.getPriceName());
					if (!TextUtils.isEmpty(s) && (s.toLowerCase().contains("free") || s.toLowerCase().contains("compli")))
						 showItem = true;
				}else{
					if (dish!=null && dish.getPrintReceipt()==1) {
						showItem = false;		
					}
				}
			}
			
			// Zero-priced lines are dropped unless showItem was set. Cancelled lines are dropped
			// unless they are void lines, flagged to print, or the order is void or wholly
			// cancelled.
			if (!showItem && dc.getPriceValue() == 0.0 && dc.getOriginalPriceVal(openPrice) == 0.0) {
				continue;
			} else
			if (!dc.isVoid() && dc.getStatus() == OrderDetail.STATUS.CANCEL &&
					dc.getPrintReceipt()!=1 && !order.isVoid() && !wholeOrderCancel)
				continue;

			// Only positive quantities are merged. A cancelled line needs a void order or a
			// whole-order cancel to get in.
			if (dc.getQuantity() > 0 && (  
					(dc.getQuantity() > 0 && (dc.getStatus() != OrderDetail.STATUS.CANCEL || order.isVoid())) || wholeOrderCancel)) {
				String priceName = null;
				if (printPriceName==1 || printPriceName==2) {
					priceName = dc.getPriceName();
				}
				
				// Lines merge only when dish id, unit price, name, discount note and comment all
				// match. For example, two separate "Tea" orders of dish 12 at 3.5 with no notes
				// become one line with their quantities added.
				String key = Long.toString(dc.getDishId())+" "+Double.toString(dc.getPriceValue())
						+" "+dc.getDishName()+" "+dc.getItemDiscountNote()+" "+dc.getComment(true, false);
				
				
				long value = dc.getInitialCreateTime();
				// Modes 1 and 2 make every line unique by creation time. Otherwise only linked
				// lines get the time: a child with a parent id, or a line that some other line
				// names as its parent. This keeps set components from merging with plain orders of
				// the same dish.
				if (sequence == 1 || sequence == 2) {
					key += " "+Long.toString(value);
				}else{					
					/*Is there a link*/
					boolean inLink = false;
					if (dc.getParentGlobalId()>0) {
						inLink = true;
					}else {
						for(OrderDetail linkdc : orderDetails)
							if (linkdc.getParentGlobalId()>0 && linkdc.getParentGlobalId() == value) {
								inLink = true;
								break;
							}
					}
					if (inLink)
						key += " "+Long.toString(dc.getInitialCreateTime());	
				}
				
				// The later line's quantity is added to the stored entry, and the entry keeps the
				// lowest receipt number of the merged lines.
				if (map.containsKey(key)) {
					OrderDetail dc2 = map.get(key);
										
					dc2.setQuantity(dc2.getQuantity() + dc.getQuantity());					
	    			if (dc2.getReceiptNo()>dc.getReceiptNo())
	    				dc2.setReceiptNo(dc.getReceiptNo());
					
				}else {
					// The first line seen for a key is stored as a clone, and later quantities are
					// added to that stored entry.
					OrderDetail dc2 = dc.clone();
					dc2.setQuantity(dc.getQuantity());
					map.put(key, dc2);
				}
			}	    
	    }
	    
	    // HashMap values come out in no set order, so the sort below alone sets the printed order.
	    List<OrderDetail> orderDetails2 = new ArrayList<OrderDetail>(map.values());
	    		    
		List<OrderDetail> formatOrder;
		if (this.sequence == 0 || this.sequence == 2) {
	        formatOrder = new OrderDetailSort(OrderDetailSort.SORT.DISH_SEQUENCE, true, false).sortForReceipt(orderDetails2, order);
		}else
	    	formatOrder = this.order.getOrderDetailsByCreationDate(orderDetails2, true);
		
	    // Falls back to font type 1 when there is no printer.
	    int fontType = printer !=null ? 
	    		printer.getFontType() : 1;
	    
		String waiter= null;
		double subTotal = 0;
		
		long parent = 0;
		
		// Second pass: prints each merged line and collects the savings, members and debug
		// subtotal.
		for(OrderDetail dc: formatOrder) {
			if (dc.getDishId() == OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) continue;
			// The waiter shown in the footer is the user of the first printed line.
			if (waiter == null) waiter = dc.getUser();
			Dish dish = this.manager.getDish(dc.getDishId());
			Boolean openPrice = (dish != null) ? dish.isOpen()  : null;
			String name = dc.getDishName();	
			// Name fallback: the detail's name, then the dish's name, then the "item not defined"
			// resource text.
			if (TextUtils.isEmpty(name)) { 
					name = dish != null ? dish.getName() : null;
					if (TextUtils.isEmpty(name)) {
						name = context.getString(R.string.err_item_not_defined);
					}
			}
		
			if (printPromo != 0) {
				String subTitle = null; 

				if (printPromo ==1 || printPromo ==2) {  //Category
					subTitle = dc.getCategoryMaster();
				}else
				if (printPromo == 3 || printPromo == 4) {
					if (dish!=null && dish.getListDepartments()!= null && !dish.getListDepartments().isEmpty()) {
						Department dept = dish.getListDepartments().get(0);
						// The department name table can be null, and then no subtitle is added.
						if (manager.departmentName != null)
							subTitle = manager.departmentName.getPrintableName(dept.getId());
					}
				}
				
				if (!TextUtils.isEmpty(subTitle)) {				
					if (printPromo ==1 || printPromo ==3) {
						name =name+ " # " +subTitle;
					}else {
						name = "["+subTitle+"] "+name;
					}
				}
			}

			// Mode 1 shows the price name when the dish has several prices or an extra unit, and
			// adds the unit price for quantities over 1 at a positive price, for example the price
			// name followed by the formatted 4.5 in parentheses. Mode 2 shows the price name, mode
			// 3 always shows the unit price, and mode 4 shows it only for quantities over 1.
			String price = "";
			
			if (printPriceName==1) {
				if (dish!=null) {
					if ((dish.getListPrices().size() > 1) || !TextUtils.isEmpty(dc.getAdditionalUnitName())) {
							price = Name.cleanPriceName(dc.getPriceName());
					}
				}				

				if (dc.getQuantity() > 1 && dc.getPriceValue() > 0) {
					if (!TextUtils.isEmpty(price))
						price = price +" ("+manager.formatPriceSpecial(dc.getPriceValue(),false)+")";
					else
						price = manager.formatPriceSpecial(dc.getPriceValue(),false);
				}
			}else 
			   if (printPriceName==2){
				if (dish!=null && dc.getQuantity()>0) {
					price = Name.cleanPriceName(dc.getPriceName());
				}
			}else if (printPriceName==3){
				if (dish!=null && dc.getQuantity()>0)
					price = manager.formatPriceSpecial(dc.getPriceValue(),false);
			}else if (printPriceName==4){
				if (dish!=null && dc.getQuantity()>1)
					price = manager.formatPriceSpecial(dc.getPriceValue(),false);
			}
			
			// With tax names A and B both nonzero, "Tea" becomes "[A][B] Tea" and "[Drinks] Tea"
			// becomes "[A][B][Drinks] Tea". A bracketed subtitle gets no space.
			if (printItemTax == 1) {
				String tax = "";
				if (dc.getTax1() != 0 && !TextUtils.isEmpty(dc.getTax1Name()))
					tax += "["+dc.getTax1Name()+"]";
				
				if (dc.getTax2() != 0 && !TextUtils.isEmpty(dc.getTax2Name()))
					tax += "["+dc.getTax2Name()+"]"; 
	    		
				if (!TextUtils.isEmpty(tax)) {
					if (name.startsWith("["))				
						name = tax + name;
					else 
						name = tax + " " + name;				
				}
			}
			
			// The detail text is built from modifiers, then the message, then the discount note.
			// Modifiers print when enabled, or for dishes with a weight conversion above 1. The
			// discount note is skipped if the text already contains it.
			StringBuilder sb = new StringBuilder();
			String extra = dc.getComment(true, false);
			if (this.printModifier && !TextUtils.isEmpty(extra)) {
				if (!TextUtils.isEmpty(sb)) sb.append("\n");					
				sb.append(extra);
			}else
			if (dish!=null && dish.getWeightConversion()>1.0 && !TextUtils.isEmpty(extra) ) {
				if (!TextUtils.isEmpty(sb)) sb.append("\n");					
				sb.append(extra);
			}

			String msg = dc.getMessage();
			if (!TextUtils.isEmpty(msg)) {
				if (sb.length() != 0) sb.append("\n");
				sb.append(msg);
			}

			msg = dc.getItemDiscountNote();
			if (!TextUtils.isEmpty(msg)) {
				if (!TextUtils.isEmpty(sb)) {
					if (sb.toString().contains(msg)) {
						msg = null;						
					}else
						sb.append("\n");	
				}
				if (msg != null) sb.append(msg);
			}
									
			if(!TextUtils.isEmpty(dc.getItemMember())){
				membersList.add(dc);
			}

			// Adds (original price − rounded price) × quantity for each fixed-price line that is
			// not cancelled and sold below its original price. For example, original 5.0, price
			// 4.0 and quantity 2 add 2.0.
			if (gstOfAllDish != null) {
				if (dc.getStatus() != OrderDetail.STATUS.CANCEL) {
					if (dish != null && !dish.isOpen()) {
						if (dc.hasOriginalPriceVal(openPrice)
								&& dc.getOriginalPriceVal(openPrice) > dc
								.getPriceValue()) {
							gstOfAllDish += manager.getPriceFormatted(
											this.formatter,
											dc.getOriginalPriceVal(openPrice)
													- manager.getPriceFormatted(
															this.formatter,
															dc.getPriceValue()))
									* dc.getQuantity();
						}
					}
				}
			}
			
	    	// The unit price is rounded by the manager's formatting. In debug mode a change made
	    	// by this rounding is logged.
	    	Double  itemSubtotal = manager.getPriceFormatted(this.formatter,dc.getPriceValue());

			if (PrefManager.isDebug() && Double.compare(itemSubtotal, dc.getPriceValue())!=0) {
				DishManager.eventError("PrintJob", "GetPriceFormmated ERROR "+dc.getDishName()+" : "+dc.getQuantity()+" x "+dc.getPriceValue());
			}
			
			// A line is marked as a child only when its parent id equals the creation time of the
			// last non-child line. The sort must therefore place children right after their
			// parent.
			boolean child = false;
			if (dc.getParentGlobalId() > 0 && parent !=0 && dc.getParentGlobalId() == parent)
				child = true;
			else
				parent = dc.getInitialCreateTime(); 
			
			   
			// A cancelled line flagged for printing shows quantity 0 with its cancel note. It is
			// left out of the debug subtotal.
			if (!order.isOrderCancel() && dc.getStatus() == OrderDetail.STATUS.CANCEL && dc.getPrintReceipt() == 1) {
				if (!TextUtils.isEmpty(dc.getCancelNote())) {
					if (!TextUtils.isEmpty(sb)) sb.append("\n");					
					sb.append(dc.getCancelNote());
				}
				formatter.printItem(getReceiptDishName(formatName(context, name)), sb.toString(), 0,  itemSubtotal, price, fontType,child,setMealPrefix);
			}else{
		    	formatter.printItem(getReceiptDishName(formatName(context, name)), sb.toString(), dc.getQuantity(), itemSubtotal  , price, fontType,child,setMealPrefix);
		    	if (PrefManager.isDebug()) {
		    		// The debug subtotal is rounded after each addition, so it can be compared
		    		// with the order's own subtotal.
		    		subTotal += manager.getPriceFormatted(this.formatter, dc.getQuantity() * itemSubtotal);
		    		subTotal = manager.getPriceFormatted(this.formatter, subTotal);
		    	}
			}
			
		}
		if (PrefManager.isDebug()) {
			// Logs the item list once per receipt, because receiptNoError remembers the last
			// receipt that was logged.
			if (subTotal != order.getSubTotalAmount() && order.getReceiptNo() != receiptNoError) {
				DishManager.eventError("PrintJob","Sub Total (Correct:"+this.manager.formatPrice(order.getSubTotalAmount(), false)
						+",Cal:"+manager.formatPrice( subTotal,false)+") not tally for receipt no:"+order.getReceiptNo());
				for(OrderDetail dc: formatOrder) {
					DishManager.eventInfo("PrintJob", dc.getDishName()+" : "+dc.getQuantity()+" x "+dc.getPriceValue());
				}
				receiptNoError = order.getReceiptNo();
			}
		}
		
		double subTotalAmount = order.getSubTotalAmount();
		double tax1Amount = 0.0;
		double tax1Taxable= 0.0;
		double tax2Amount = 0.0;
		double tax2Taxable= 0.0;	
		double totalForRefundCancel = 0.0;

		// A wholly cancelled receipt totals the recorded payments instead of using the order
		// total.
		if (wholeOrderCancel) {
			List<PaymentDetail> paymentDetails = order.getPaidMode().getList();
			for (int i = 0; i < paymentDetails.size(); i++) {
				PaymentDetail paymentDetail = paymentDetails.get(i);
				totalForRefundCancel += paymentDetail.getAmount();
			}
		}
		
		// The breakdown appears only when there is a tax-before charge, a discount, a tax rate or
		// a value discount. Otherwise the receipt goes straight to TOTAL.
		if ( order.getTaxBefore(true) != 0 || order.getDiscount() != 0 || order.getTax1()!=0  
				|| order.getTax2() != 0 ||order.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL)!=null) {			
			formatter.printLine();
			
			formatter.printPrice(formatter.getText("SUB-TOTAL"),subTotalAmount,true);		
			
			// Mode 1 shows the discount as item-level bill discount amounts, each followed by
			// NET-TOTAL, and the tax-before charge on the discounted net.
			if (printBillDiscountPosition == 1) {
				double itemBillDiscountAmount = order.getItemBillDiscountAmount();
				double itemNetTotal = order.getItemNetTotal();
				double taxBeforeDiscountNet = order.getTaxBeforeDiscountNet();

				if (order.getDiscount() != 0 ) {
					String discountTitle = formatter.getText("DISCOUNT");
					if (!TextUtils.isEmpty(order.getDiscountNote())) {
						String[] s= order.getDiscountNote().split(":",1);
						if (s != null && !TextUtils.isEmpty(s[0])	) {
							discountTitle = s[0].trim();
						}
					}
					if (itemBillDiscountAmount != 0)
						formatter.printPrice(discountTitle+" "+manager.formatPercent(order.getDiscount()),-itemBillDiscountAmount,true);
					else
						formatter.printPrice(discountTitle+" "+manager.formatPercent(order.getDiscount()),0.0,true);

					formatter.printPrice(formatter.getText("NET-TOTAL"),itemNetTotal,true);				
				}
					
				if (order.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL)!=null) {
					OrderDetail discountDetail = order.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL);						
					// The value-discount line also takes in the item bill discount. For example, a
					// bill discount of 2.0 and a value discount of -5.0 print -7.0.
					if (itemBillDiscountAmount != 0)
						formatter.printPrice(discountDetail.getDishName(),(-itemBillDiscountAmount+discountDetail.getPriceValue()),true);				
					else
						formatter.printPrice(discountDetail.getDishName(),(discountDetail.getPriceValue()),true);				
					
					formatter.printPrice(formatter.getText("NET-TOTAL"),itemNetTotal,true);				
				}

				if (order.getTaxBefore(false) > 0.0) {
					String nopstText = PrefManager.getTaxBeforeName(context);
					// A tax-before name stored on the order takes the place of the preference
					// name.
					if (!TextUtils.isEmpty(order.getTaxBeforeName()))
						nopstText = order.getTaxBeforeName();
					formatter.printPrice(nopstText+" "+manager.formatPercent(order.getTaxBefore(false)),taxBeforeDiscountNet,true);	
				}
			} else {
				// Other modes print the tax-before amount first, then the percentage discount and
				// the value discount as separate lines.
				if (order.getTaxBefore(false) > 0.0) {
					
					String nopstText = PrefManager.getTaxBeforeName(context);
					if (!TextUtils.isEmpty(order.getTaxBeforeName()))
						nopstText = order.getTaxBeforeName();									
					formatter.printPrice(nopstText+" "+manager.formatPercent(order.getTaxBefore(false)),order.getTaxBeforeDiscountAmount(false),true);	
				}
				
				if ( order.getDiscount() != 0 || order.getTax1()!=0 ||
						order.getTax2() != 0 ||order.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL)!=null) {
									
					if ( order.getDiscount() != 0 ) {
						String discountTitle = formatter.getText("DISCOUNT");
						if (!TextUtils.isEmpty(order.getDiscountNote())) {
							String[] s= order.getDiscountNote().split(":",1);
							if (s != null && !TextUtils.isEmpty(s[0])	) {
								discountTitle = s[0].trim();
							}
						}
						formatter.printPrice(discountTitle+" "+manager.formatPercent(order.getDiscount()),-order.getDiscountAmount(),true);	
					}
						
					if (order.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL)!=null) {
						OrderDetail discountDetail = order.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL);						
						formatter.printPrice(discountDetail.getDishName(),discountDetail.getPriceValue(),true);				
					}
				}
			}
			
			// Only this branch fills the tax amounts used by the "#TAX...#" placeholders. With
			// per-rate printing they stay 0.0.
			if (this.variousTax==0 || order.getStatus() == OrderDetail.STATUS.CANCEL) {
				tax1Amount = order.getTax1Amount();
				tax1Taxable = order.getTax1Taxable();
				tax2Amount = order.getTax2Amount();
				tax2Taxable = order.getTax2Taxable();

		        // A positive rate prints normally. A negative rate prints through
		        // printPriceSpecial, with its sign flipped inside parentheses.
		        if (order.getTax1() > 0 && order.getTax1Amount() != 0) {    	
	                formatter.printPrice(PrefManager.getTax1Name(context)+" "+manager.formatPercent(order.getTax1()),order.getTax1Amount(),true);    	
	            }

	            if (order.getTax2() > 0 && order.getTax2Amount() != 0) {    	
	                formatter.printPrice(PrefManager.getTax2Name(context)+" "+manager.formatPercent(order.getTax2()),order.getTax2Amount(),true);    	
	            }

	            if (order.getTax1() < 0 && order.getTax1Amount() != 0) {    	
	                formatter.printPriceSpecial(PrefManager.getTax1Name(context)+"("+manager.formatPercent(order.getTax1()*-1)+")",order.getTax1Amount(),true);    	
	            }

	            if (order.getTax2() < 0 && order.getTax2Amount() != 0) {    	
	                formatter.printPriceSpecial(PrefManager.getTax2Name(context)+"("+manager.formatPercent(order.getTax2()*-1)+")",order.getTax2Amount(),true);    	
	            }            			
			}else {
				// Each rate gets its own line, labelled with the rate and, after "@", the gross
				// amount the rate applies to.
				List<TaxAmount> listTax1 = order.getPaymentCache(false).listTax1Map();
				List<TaxAmount> listTax2 = order.getPaymentCache(false).listTax2Map();
				
				if (listTax1 != null) {
					for(TaxAmount ta : listTax1) {

				        if (ta.per > 0.0 && ta.tax != 0) {
			                formatter.printPrice(PrefManager.getTax1Name(context)+" "+manager.formatPercent(ta.per)+" @ "+manager.formatPrice(ta.gross, false),ta.tax,true);
			            }
			            if (ta.per < 0 && ta.tax != 0) {
			            	formatter.printPriceSpecial(PrefManager.getTax1Name(context)+"("+manager.formatPercent(ta.per*-1)+") @ "+manager.formatPrice(ta.gross, false),ta.tax,true);
	    	            }
					}
				}
				
				if (listTax2 != null) {
					for(TaxAmount ta : listTax2) {
				        if (ta.per > 0.0 && ta.tax != 0) {
			                formatter.printPrice(PrefManager.getTax2Name(context)+" "+manager.formatPercent(ta.per)+" @ "+manager.formatPrice(ta.gross, false),ta.tax,true);
			            }
			            if (ta.per < 0 && ta.tax != 0) {
			            	formatter.printPriceSpecial(PrefManager.getTax2Name(context)+"("+manager.formatPercent(ta.per*-1)+") @ "+manager.formatPrice(ta.gross, false),ta.tax,true);
	    	            }
					}
				}
			}                    	
		}

		// Fallback chain for the amount actually due: the paid rounding, then the printed actual
		// total, then the order total.
		double actualTotalAmount = order.getPaidRounding();
		
		if (actualTotalAmount == 0.0) {
			actualTotalAmount =order.getPrintedActualTotal();
			if (actualTotalAmount == 0.0)
				actualTotalAmount = order.getTotalAmount();
		}
			
		double totalAmount = order.getTotalAmount();
		formatter.printLine();

		// Used only when the HTML output is asked to include a summary.
		String sharePaymentTotalStr = null;
		// A nonzero rounded difference between the amount due and the order total shows SUB-TOTAL,
		// an over or short line, then TOTAL. For example, total 10.00 against 10.05 due prints
		// TIP/OVER PAY 0.05 and TOTAL 10.05. A recorded tip always gives a single TOTAL line.
		double diff = manager.getPriceFormatted(this.formatter, actualTotalAmount - totalAmount);
		if (order.getPaidTip() != 0 || diff  == 0.0) {
			
			if (wholeOrderCancel) {
				formatter.printPriceBold(formatter.getText("TOTAL"),totalForRefundCancel,true);
				sharePaymentTotalStr = "Total :   "+this.manager.formatPrice(totalAmount,true);
			}else {				
				formatter.printPriceBold(formatter.getText("TOTAL"),totalAmount,true);
				sharePaymentTotalStr = "Total :   "+this.manager.formatPrice(totalAmount,true);
			}
		}else{
			formatter.printPrice(formatter.getText("SUB-TOTAL"),totalAmount ,true);	
			if (diff > 0.0) {
				formatter.printPrice(formatter.getText("TIP/OVER PAY"),diff ,true);
			}else
				formatter.printPrice(formatter.getText("SHORT PAY"),diff ,true);
			
			formatter.printPriceBold(formatter.getText("TOTAL"),actualTotalAmount,true);	
			sharePaymentTotalStr = "Total :  "+this.manager.formatPrice(actualTotalAmount,true);
			
		}
		// A recorded tip is printed as its own bold line below the total.
		if (order.getPaidTip() > 0) {
			formatter.printPriceBold(formatter.getText("TIP"),order.getPaidTip(),true);
		}
		
		String shortPayNote = null;
		String payNowQR = null;

		// The first payment's type supplies the setting for the QR code and the payment notes.
		// Without one, the order's default setting is used.
		PaymentMode payment = order.getPaidMode();
		PaymentSetting paymentSetting = order.getPaymentSettingDefault();
		if (payment != null && payment.getList() != null  && !payment.getList().isEmpty() && payment.getList().get(0).getType() !=null) {
			paymentSetting = payment.getList().get(0).getType().getPaymentSetting();
		}
		
		double paidAmount;
		// Payment lines are printed only when payments exist and the paid amount is positive.
		// Otherwise the else branch prints one total and may add a payment QR.
		if(payment.getList() != null && payment.getList().size() > 0 && payment.getPaidAmount(false) > 0) {
			double tt = payment.getPaidAmount(true);
			paidAmount = tt;
			int size = order.getPaidMode().getList().size();
			double noprint =0;
			
			// A non-negative index limits the loop to that one payment and shows its amount on the
			// closing summary line.
			int index = getPrintPaymentIndex(order);									
			
			List<PaymentDetail> list = order.getPaidMode().getList();
			
			if (index  >= 0) {
				for(int i=0;i<list.size();i++) {
					if (i != index )
						noprint+=list.get(i).getAmount();					
				}
			}
			
			// With several payments and no chosen index, each line is numbered "1 - ", "2 - " and
			// so on.
			int n =1;
			
			for(int i=0;i<list.size();i++) {
				if (index != i && index >= 0) continue;
				
				PaymentDetail pd = list.get(i);
				String num = "";
				if (index >= 0) {
					noprint = pd.getAmount();
				}else {
					if (size > 1) {
						num = Integer.toString(n)+" - ";
						n++;
					}
				}
				
				if (order.getStatus() == OrderDetail.STATUS.CANCEL) {
					if (order.isVoid())
						formatter.printPrice(num+formatter.getText("VOID")+" [ "+pd.getType().get()+" ]",pd.getAmount(),true);
					else
						formatter.printPrice(num+formatter.getText("CANCEL")+" [ "+pd.getType().get()+" ]",pd.getAmount(),true);
				}else
				if (order.getStatus() == OrderDetail.STATUS.REFUND) {
					formatter.printPrice(num+formatter.getText("REFUND")+" [ "+pd.getType().get()+" ]",pd.getAmount(),true);
				}else {
					// A single payment prints its tender and change. For example, tender 20
					// against 12.5 prints CHANGE 7.5. A status line follows when the paid amount
					// differs from the amount due, or when there is a tip.
					if (size == 1) {	
						formatter.printPrice(num+formatter.getText("TENDER")+" [ "+pd.getType().get()+" ]",pd.getAmountTender(true),true);
						double changeAmount = pd.getAmountTender(true) -pd.getAmount();
						if (changeAmount>0)
							formatter.printPriceBold(num+formatter.getText("CHANGE"),changeAmount,true);
						else if (changeAmount<0) {
							formatter.printPriceBold(num+formatter.getText("CHANGE (Short Pay)"),changeAmount,true);
						}

						if (pd.getAmount() - actualTotalAmount != 0) {
							if (order.getStatus() == OrderDetail.STATUS.CANCEL) {
								if (order.isVoid()) 
									formatter.printPriceBold(num+formatter.getText("VOID"),pd.getAmount(),true);
								else
									formatter.printPriceBold(num+formatter.getText("CANCEL"),pd.getAmount(),true);
							}else if (order.getStatus() == OrderDetail.STATUS.PAID) {
								formatter.printPriceBold(num+formatter.getText("RECEIVED"),pd.getAmount(),true);
							}else {
								double changeAmount1 = actualTotalAmount - pd.getAmount();
								formatter.printPriceBold(num+formatter.getText("PAYABLE"),changeAmount1,true);
							}
						}else if (order.getPaidTip() > 0) {
							if (order.getStatus() == OrderDetail.STATUS.CANCEL) 
								if (order.isVoid()) 
									formatter.printPriceBold(num+formatter.getText("VOID"),pd.getAmount(),true);
								else
									formatter.printPriceBold(num+formatter.getText("CANCEL"),pd.getAmount(),true);
							else if (order.getStatus() == OrderDetail.STATUS.PAID) {
								formatter.printPriceBold(num+formatter.getText("RECEIVED"),pd.getAmount(),true);
							}else {
								double changeAmount1 = actualTotalAmount - pd.getAmount();
								Log.d("CHANGE1",String.valueOf(changeAmount1));
								formatter.printPriceBold(num+formatter.getText("PAYABLE"),changeAmount1,true);
							}
						}
					}else {
						// Each of several payments gets a "+++ type +++" heading. When the tender
						// equals the amount, one status line is printed. Otherwise the status,
						// tender and change are printed.
						formatter.printPriceName("+++ "+pd.getType().get() + " +++");																		
						if (pd.getAmount() == pd.getAmountTender(true)) {
							if (order.getStatus() == OrderDetail.STATUS.CANCEL)
								if (order.isVoid())
									formatter.printPrice(num+formatter.getText("VOID") ,pd.getAmountTender(true),true);
								else
									formatter.printPrice(num+formatter.getText("CANCEL") ,pd.getAmountTender(true),true);
							else if (order.getStatus() == OrderDetail.STATUS.PAID) {
								formatter.printPrice(num+formatter.getText("RECEIVED") ,pd.getAmountTender(true),true);
							}
							else	
							formatter.printPrice(num+formatter.getText("PAYABLE") ,pd.getAmountTender(true),true);
						}else {
							if (order.getStatus() == OrderDetail.STATUS.CANCEL)
								if (order.isVoid())
									formatter.printPrice(num+formatter.getText("VOID"),pd.getAmount(),true);
								else
								formatter.printPrice(num+formatter.getText("CANCEL"),pd.getAmount(),true);
							else if (order.getStatus() == OrderDetail.STATUS.PAID) {
								formatter.printPrice(num+formatter.getText("RECEIVED"),pd.getAmount(),true);
							}
							else
							formatter.printPrice(num+formatter.getText("PAYABLE"),pd.getAmount(),true);
							formatter.printPrice(num+formatter.getText("TENDER") ,pd.getAmountTender(true),true);
							
							double changeAmount = pd.getAmountTender(true) -pd.getAmount();
							if (changeAmount>0)
								formatter.printPrice(num+formatter.getText("CHANGE"),changeAmount,true);
							else if (changeAmount<0) {
								formatter.printPrice(num+formatter.getText("CHANGE (Short Pay)"),changeAmount,true);
							}
						}
					}
				}
				
			}
			
			// Closing line for the chosen payment, labelled by order status.
			if (index >= 0) {
				formatter.printLine();
				if (order.getStatus() == OrderDetail.STATUS.CANCEL)
					if (order.isVoid())
						formatter.printPriceBold(formatter.getText("*** VOID ***"),noprint,true);
					else
						formatter.printPriceBold(formatter.getText("*** CANCEL ***"),noprint,true);
				else if (order.getStatus() == OrderDetail.STATUS.REFUND)
					formatter.printPriceBold(formatter.getText("REFUND"),noprint,true);
				else if (order.getStatus() == OrderDetail.STATUS.PAID)
					formatter.printPriceBold(formatter.getText("RECEIVED"),noprint,true);
				else
					formatter.printPriceBold(formatter.getText("PAYABLE"),noprint,true);
			}else if (size>1) {
				formatter.printLine();
				if (order.getStatus() == OrderDetail.STATUS.CANCEL)
					if (order.isVoid())
						formatter.printPriceBold(formatter.getText("*** VOID ***"),tt,true);
					else
						formatter.printPriceBold(formatter.getText("*** CANCEL ***"),tt,true);
				else  if (order.getStatus() == OrderDetail.STATUS.REFUND)
					formatter.printPriceBold(formatter.getText("TOTAL REFUND"),tt,true);
				else {
					if (order.getStatus() == OrderDetail.STATUS.PAID)
						formatter.printPriceBold(formatter.getText("TOTAL RECEIVED"),tt,true);
					else	
					formatter.printPriceBold(formatter.getText("TOTAL PAYABLE"),tt,true);
					Double over = tt-actualTotalAmount;
					Double overPay = manager.getPriceFormatted(this.formatter, over);
					if (overPay > 0)
						formatter.printPriceBold(formatter.getText("OVER PAY"),overPay,true);
					else if (overPay < 0) {
						formatter.printPriceBold(formatter.getText("SHORT PAY"),overPay,true);
					}
				}
			}
		}else {
			double amount = order.getPrintedActualTotal();
			paidAmount = amount;
			if (amount != 0) {
				if (order.getStatus() == OrderDetail.STATUS.CANCEL) {
					if (order.isVoid()) 
						formatter.printPriceBold(formatter.getText("*** VOID ***"), amount,true);
					else
						formatter.printPriceBold(formatter.getText("*** CANCEL ***"), amount,true);
				}else if (order.getStatus() == OrderDetail.STATUS.REFUND)
					formatter.printPriceBold(formatter.getText("TOTAL REFUND"), amount,true);
				else if (order.getStatus() == OrderDetail.STATUS.PAID) {
					formatter.printPriceBold(formatter.getText("TOTAL RECEIVED"),amount,true);
					double changeAmount = amount - actualTotalAmount;
					if (changeAmount!=0.0) {
						if (changeAmount >= 0)
							formatter.printPriceBold(formatter.getText("TOTAL CHANGE"), changeAmount,true);
						else
							formatter.printPriceBold(formatter.getText("TOTAL CHANGE (Short Pay)"), changeAmount,true);
					}
				}else {
					if (paymentSetting != null) {
					PayNow pn = new PayNow();
						if (pn.generate(manager, paymentSetting, order, amount)) {
							payNowQR = pn.getPaynowQR();
							shortPayNote = pn.getPaynowText();
						}
					}
				}					
			}else if (order.getStatus() <= OrderDetail.STATUS.BILLED 
					&& actualTotalAmount > 0) {
				if (paymentSetting != null) {
					PayNow pn = new PayNow();
						if (pn.generate(manager, paymentSetting, order, actualTotalAmount)) {
							payNowQR = pn.getPaynowQR();
							shortPayNote = pn.getPaynowText();
						}
					}
			}
		}

		formatter.printLine();
		// Payment notes and the savings note print only on external printers for orders with
		// payments. Any exception here drops the rest of this section silently.
		if (billCount > 0 && payment!=null && payment.getList()!=null && payment.getList().size()>0
				&& payment.getPaidAmount(false)>=0) {
			try {
				PaymentSetting paymentSetting2 = payment.getList().get(0).getType().getPaymentSetting() ;
				// The savings note adds the order discount to the collected savings. The template
				// is filled through its format specifier and also through "#AMOUNT#".
				if (gstOfAllDish != null && paymentSetting2.getPrintTotalDiscount() != 0) { 
					gstOfAllDish += order.getDiscountAmount();
					if (gstOfAllDish>0) {
						String gst = this.manager.formatPrice(gstOfAllDish,true);
						 String notes = String.format(PrefManager.getReceiptTotalDiscount(context),gst);
						notes = notes.replace("#AMOUNT#", gst);
						formatter.printMsg("\n"+notes, Align.CENTER, fontType, false);
					}
				}
				
				// For orders still at BILLED or lower, this QR replaces any earlier one and uses
				// the paid amount.
				if (paymentSetting2 != null) {
					if (order.getStatus() <= OrderDetail.STATUS.BILLED 
							&& paidAmount > 0) {
						PayNow pn = new PayNow();
							if (pn.generate(manager, paymentSetting2, order, paidAmount)) {
								payNowQR = pn.getPaynowQR();
								shortPayNote = pn.getPaynowText();
							}
						}				
				}
				
				
				// With a chosen payment index above zero and inside the list, only that payment's
				// note prints. Otherwise each payment's note prints, and a payment whose note
				// lookup throws is skipped.
				int index0 = getPrintPaymentIndex(order);	

				if (index0 > 0 && index0 < payment.getList().size()) {							
					PaymentSetting setting = payment.getList().get(index0).getType().getPaymentSetting() ;
					String msg = formatLongString(setting.getPrintNote());
					if (!TextUtils.isEmpty(msg))
						formatter.printMsg(msg.toString(), Align.LEFT, false,false);
				}else
				for(PaymentDetail pd : payment.getList()) {
					try {
						PaymentSetting setting = pd.getType().getPaymentSetting() ;
						String msg = formatLongString(setting.getPrintNote());
						if (!TextUtils.isEmpty(msg))
							formatter.printMsg(msg.toString(), Align.LEFT, false,false);
					}catch(Exception e){					
						
					}
				}
			}catch(Exception e) {}			
		}
		// The special note is printed, and then delivery details are looked up for the order id
		// taken from the table print text.
		if (!TextUtils.isEmpty(order.getSpecialNote())) {
			formatter.printLine();
			formatter.printMsg(formatLongString(order.getSpecialNote()), Align.LEFT, false, false);
			
			// The table print text is split on whitespace, and its second token is the order id.
			// If that token contains "/", the part after the first "/" is used; for example, "T1
			// A/123" gives "123". With fewer than two tokens the id is empty.
			String tableStr = order.getTablePrint(manager);
			// Both arrays start as the whitespace tokens. When the slash form is found, ordertable
			// holds the two sides of the second token, and the id then falls back to that whole
			// token.
			String orderid[] = tableStr.split("\\s+");
			String ordertable[] = order.getTablePrint(manager).split("\\s+");
			
			if (orderid.length > 1 && orderid[1].contains("/")) {
				ordertable = orderid[1].split("/");
			}

			String Dataorderid = "";
			if (ordertable.length > 1 && !ordertable[1].isEmpty()){
				Dataorderid = ordertable[1];
			}else if (orderid.length > 1){
				Dataorderid = orderid[1];
			}

			Log.d("listorderid",Dataorderid);
			List<ParseObject> listorderid = null;
			
			// The remote lookup runs only when the device is online. query.find blocks the calling
			// thread until the result arrives.
			if (NetworkUtils.isOnline(context)) {
				listorderid = getListOrder(Dataorderid);
			}

			if (listorderid != null && !listorderid.isEmpty()){
				formatter.printLine();
				// Each result can supply driver id, name and phone, and the estimated delivery and
				// pickup times. A missing driver or timeline map is replaced by an empty one.
				for(ParseObject listgetorders : listorderid){
					Map<String, Object> drivergetorders = (Map<String, Object>) listgetorders.get("driver");
					if (drivergetorders == null) drivergetorders = new HashMap<String, Object>();
					if (!String.valueOf(drivergetorders.get("id")).isEmpty() && String.valueOf(drivergetorders.get("id")) != "null"){
						formatter.printMsg("Driver");
						formatter.printMsg("id: "+ drivergetorders.get("id"));
					}
					if (!String.valueOf(drivergetorders.get("name")).isEmpty() && String.valueOf(drivergetorders.get("name")) != "null"){
						formatter.printMsg("name: "+ drivergetorders.get("name"));
					}
					if (!String.valueOf(drivergetorders.get("phone_number")).isEmpty() && String.valueOf(drivergetorders.get("phone_number")) != "null"){
						formatter.printMsg("Phone: "+ drivergetorders.get("phone_number"));
					}
					Map<String, Object> timelinegetorders = (Map<String, Object>) listgetorders.get("timeline");
					if (timelinegetorders == null) timelinegetorders = new HashMap<String, Object>();
					if (!String.valueOf(timelinegetorders.get("estimated_delivery_time")).isEmpty() && timelinegetorders.get("estimated_delivery_time") != null){
						// The time is expected as date "T" time with a fraction, such as "D T
						// hh:mm:ss.fff". It is printed as "D hh:mm:ss", and the fraction is
						// dropped when present. A value without "T" throws.
						String[] datesetdelivery = String.valueOf(timelinegetorders.get("estimated_delivery_time")).split("T");
						String setdelivery = String.valueOf(timelinegetorders.get("estimated_delivery_time"));
						if (!String.valueOf(datesetdelivery).isEmpty() && String.valueOf(datesetdelivery) != null) {
							String firstdate = datesetdelivery[0];
							String lastdate = datesetdelivery[1];
							setdelivery = firstdate+" "+(lastdate.contains(".") ? lastdate.substring(0,lastdate.indexOf(".")) : lastdate);
						}
						formatter.printMsg("Estimated Delivery Time: " + setdelivery);
					}
					// The pickup time is printed in the same date and time form as the delivery
					// time above.
					if (!String.valueOf(timelinegetorders.get("estimated_pickup_time")).isEmpty() && timelinegetorders.get("estimated_pickup_time") != null){
						String[] datesetdelivery = String.valueOf(timelinegetorders.get("estimated_pickup_time")).split("T");
						String setdelivery = String.valueOf(timelinegetorders.get("estimated_pickup_time"));
						if (!String.valueOf(datesetdelivery).isEmpty() && String.valueOf(datesetdelivery) != null) {
							String firstdate = datesetdelivery[0];
							String lastdate = datesetdelivery[1];
							setdelivery = firstdate + " " + (lastdate.contains(".") ? lastdate.substring(0, lastdate.indexOf(".")) : lastdate);
						}
						formatter.printMsg("Estimated Pickup Time: " + setdelivery);
					}
				}
			}
		}

		// Repeats the refund or cancel text at the bottom.
		if (!TextUtils.isEmpty(text)) {
			formatter.printLine();
			formatter.printMsg(text,Align.CENTER,false,false);			
		}
		

		// On external printers each call counts one more printed copy and marks the order dirty.
		// The next print then shows a higher copy number and may hit the copy limit.
		if (billCount > 0) {
			formatter.printLine();

			order.setPrintBillCount(order.getPrintBillCount()+1);
			order.setPrintDirty(true);				
			// The user "guest" gets no cashier note.
			String cashierName = null;
			if (!TextUtils.isEmpty(DishManager.getUsername()) && "guest".compareTo(DishManager.getUsername())!=0) {
				cashierName = DishManager.getUsername();
			}

			// The waiter template is filled through its format specifier and also through "#USER#"
			// and "#AGENT#". A failure in any template is logged, not thrown.
			try {
				if (!TextUtils.isEmpty(PrefManager.getReceiptWaiter(manager.getApplicationContext()))
						&& !TextUtils.isEmpty(waiter)) {					
					String writer = String.format(PrefManager.getReceiptWaiter(manager.getApplicationContext()),
							 waiter);

					if (!TextUtils.isEmpty(waiter))
						writer =writer.replace("#USER#", waiter);			

					writer= writer.replace("#AGENT#", agentCode);			
					formatter.printMsg("\n"+writer, Align.LEFT, false,false);		
				}
				

				// "#DEVICE#" is cut to 8 characters plus "..." when longer. For example,
				// "FrontCounter1" becomes "FrontCou...". "#TIME#" is the current time.
				if (!TextUtils.isEmpty(PrefManager.getReceiptCashier(manager.getApplicationContext())) && !TextUtils.isEmpty(cashierName)) {
					String cashierNote = String.format(PrefManager.getReceiptCashier(manager.getApplicationContext()),
					cashierName);

					String deviceName = PrefManager.getDevice();
					String dateNowStr = df.format(new Date(System.currentTimeMillis()));
					if (!TextUtils.isEmpty(deviceName)) 
						cashierNote =cashierNote.replace("#DEVICE#",deviceName.length()>8 ? deviceName.substring(0,8)+"..." : deviceName);
					if (!TextUtils.isEmpty(cashierName)) 
						cashierNote =cashierNote.replace("#USER#", cashierName);					
					if (!TextUtils.isEmpty(dateNowStr)) 
						cashierNote =cashierNote.replace("#TIME#", dateNowStr);					

					cashierNote = cashierNote.replace("#AGENT#", agentCode);								
						
					formatter.printMsg("\n"+cashierNote, Align.LEFT, false,false);				
				}

				// An order about to be paid or cancelled gets the closed-bill note with the
				// current user, device and time.
				if (order.getNextStatus() == OrderDetail.STATUS.PAID || order.isOrderCancel()) {
					if (!TextUtils.isEmpty(PrefManager.getReceiptClosedBill(manager.getApplicationContext()))) {
						String cashierName2 = DishManager.getUsername();
						String deviceName = PrefManager.getDevice();
						long paidDate = System.currentTimeMillis();
						String orderSR = df.format(paidDate);
						String cashierNote2 = PrefManager.getReceiptClosedBill(manager.getApplicationContext());
						
						if (!TextUtils.isEmpty(deviceName)) {
							cashierNote2 =cashierNote2.replace("#DEVICE#",deviceName.length()>8 ? deviceName.substring(0,8)+"..." : deviceName);
						}
						if (!TextUtils.isEmpty(cashierName2)) {
							cashierNote2 =cashierNote2.replace("#USER#",cashierName2);
						}
						if (!TextUtils.isEmpty(orderSR)) {
							cashierNote2 =cashierNote2.replace("#TIME#",orderSR);
						}			
						if (cashierNote2.contains("#TAX")) {
							cashierNote2 =cashierNote2.replace("#TAX1_AMOUNT#", this.manager.formatPrice(tax1Amount, false));
							cashierNote2 =cashierNote2.replace("#TAX1_TAXABLE#", this.manager.formatPrice(tax1Taxable, false));
							cashierNote2 =cashierNote2.replace("#TAX2_AMOUNT#", this.manager.formatPrice(tax2Amount, false));
							cashierNote2 =cashierNote2.replace("#TAX2_TAXABLE#", this.manager.formatPrice(tax2Taxable, false));						
							
						}
						

						cashierNote2= cashierNote2.replace("#AGENT#", agentCode);								
						formatter.printMsg("\n"+cashierNote2, Align.LEFT, false,false);
					}

				}else
				if (order.getStatus() == OrderDetail.STATUS.PAID || order.getStatus() == OrderDetail.STATUS.CANCEL) {
					if (!TextUtils.isEmpty(PrefManager.getReceiptClosedBill(manager.getApplicationContext()))) {
						String statusStr = "PAID";
						if (order.getStatus() == OrderDetail.STATUS.CANCEL) {
							statusStr = context.getString(R.string.whole_order_cancel_short_string);
						}
						
						OrderDetail detail = null;
						for (int i = 0; i < orderDetails.size(); i++) {
							detail = orderDetails.get(i);
							if (detail.getStatus() == order.getStatus()) break;
							detail = null;
						}

						if (detail!=null) {
							String cashierName2 = detail.getUsername(statusStr);
							String device = detail.getDevice(statusStr);
							String orderSR = null;
							long paidTime = detail.getModifiedTime(statusStr);
							if (paidTime > 0) {
								orderSR = df.format(new Date(paidTime));
							}

							String cashierNote2 = PrefManager.getReceiptClosedBill(manager.getApplicationContext());
							
							if (!TextUtils.isEmpty(device)) {
								cashierNote2 =cashierNote2.replace("#DEVICE#",device.length()>8 ? device.substring(0,8)+"..." : device);
							}
							if (!TextUtils.isEmpty(cashierName2)) {
								cashierNote2 =cashierNote2.replace("#USER#",cashierName2);
							}
							if (!TextUtils.isEmpty(orderSR)) {
								cashierNote2 =cashierNote2.replace("#TIME#",orderSR);
							}			
							if (cashierNote2.contains("#TAX")) {
								cashierNote2 =cashierNote2.replace("#TAX1_AMOUNT#", this.manager.formatPrice(tax1Amount, false));
								cashierNote2 =cashierNote2.replace("#TAX1_TAXABLE#", this.manager.formatPrice(tax1Taxable, false));
								cashierNote2 =cashierNote2.replace("#TAX2_AMOUNT#", this.manager.formatPrice(tax2Amount, false));
								cashierNote2 =cashierNote2.replace("#TAX2_TAXABLE#", this.manager.formatPrice(tax2Taxable, false));						
								
							}
							

							cashierNote2= cashierNote2.replace("#AGENT#", agentCode);								
							formatter.printMsg("\n"+cashierNote2, Align.LEFT, false,false);
						}	
					}
				}else {
					if (!TextUtils.isEmpty(PrefManager.getReceiptPendingBill(manager.getApplicationContext()))) {
						String cashierName2 = DishManager.getUsername();
						String deviceName = PrefManager.getDevice();
						long paidDate = System.currentTimeMillis();
						String orderSR = df.format(paidDate);
						String cashierNote2 = PrefManager.getReceiptPendingBill(manager.getApplicationContext());
						
						if (!TextUtils.isEmpty(deviceName)) {
							cashierNote2 =cashierNote2.replace("#DEVICE#",deviceName.length()>8 ? deviceName.substring(0,8)+"..." : deviceName);
						}
						if (!TextUtils.isEmpty(cashierName2)) {
							cashierNote2 =cashierNote2.replace("#USER#",cashierName2);
						}
						if (!TextUtils.isEmpty(orderSR)) {
							cashierNote2 =cashierNote2.replace("#TIME#",orderSR);
						}		
						
						if (cashierNote2.contains("#TAX")) {
							cashierNote2 =cashierNote2.replace("#TAX1_AMOUNT#", this.manager.formatPrice(tax1Amount, false));
							cashierNote2 =cashierNote2.replace("#TAX1_TAXABLE#", this.manager.formatPrice(tax1Taxable, false));
							cashierNote2 =cashierNote2.replace("#TAX2_AMOUNT#", this.manager.formatPrice(tax2Amount, false));
							cashierNote2 =cashierNote2.replace("#TAX2_TAXABLE#", this.manager.formatPrice(tax2Taxable, false));						
							
						}

						cashierNote2= cashierNote2.replace("#AGENT#", agentCode);								
						formatter.printMsg("\n"+cashierNote2, Align.LEFT, false,false);					
					}
				}
			}catch(Exception e) {DishManager.eventError("PrinterManager", "Encountered Error while formating Cashier & Waiter:"+e.getClass().toString()+":"+e.getMessage());}
			
				
		}
		
		// The agent code is printed only when the multiple-agent-code setting is on.
		if (!TextUtils.isEmpty(order.getAgentCode()) && PrefManager.supportMultipleAgentCode(context)) {
			formatter.printLine();
			formatter.printMsg(order.getAgentCode(),Align.RIGHT,false,false);
		}
		
		if (PrefManager.getPrinteTableNoteOnReceipt(context) && order.getTable()!=null) {
			String msg = order.getTable().getTableNote();
			if (!TextUtils.isEmpty(msg)) {				
				formatter.printLine();
				formatter.printMsg(msg,Align.LEFT,false,false);
			}
		}
		
		// The footer is handed to the formatter with "#AGENT#" replaced, rather than being printed
		// at this point.
		if (!TextUtils.isEmpty(footer)) {
			formatter.setFooter(footer.replace("#AGENT#", agentCode),1);				
		}
		
		// The two member types each print their own receipt block. Other member types print
		// nothing here.
		if (order.getMember() != null && (order.getMember() instanceof AscentisMember)) {
			formatter.printLine();
			formatter.printMsg(((AscentisMember)order.getMember()).printReceiptInfo(),Align.LEFT,false,false);			
		}else
		if (order.getMember() != null && (order.getMember() instanceof AbstractJSONMember)) {
			formatter.printLine();
			formatter.printMsg(((AbstractJSONMember)order.getMember()).printReceiptInfo(),Align.LEFT,false,false);			
		}
		
		// Lists each item that has member data, with its quantity, unit price and name, followed
		// by that data.
		if(!membersList.isEmpty()){
			formatter.printLine();			
			formatter.printMsg("Member Item Transaction:");
			for(OrderDetail dc: membersList) {
				String itemMember = dc.getItemMember();							
				if (!TextUtils.isEmpty(itemMember)) {					
					formatter.printMsg("\n#"+ dc.getQuantity()+" x "+this.manager.formatPrice(dc.getPriceValue(),true)
							+" - "+dc.getDishName());
					formatter.printMsg(""+itemMember);
				}
			}			
		}
		
		Object ret;
		// For HTML output, "SECOND" in the extra config turns the QR into an image file with a
		// logo and falls back to the plain QR if no file is made. "SUMMARY" passes the total
		// string to the output.
		final String extraConfig = this.getExtraConfig();
		
		if (formatter instanceof FormatHTML) {
			FormatHTML htmlFormatter = (FormatHTML)formatter;
			if (!TextUtils.isEmpty(extraConfig)) {
				if (!TextUtils.isEmpty(payNowQR)) {					
					if (extraConfig.contains("SECOND")) {
						Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.payment_paynow);

						Uri uri = PrintBarcode.generateFile(context, payNowQR, logo,QRCodeSize);
						if (uri != null) {
							htmlFormatter.printTopQRImage(shortPayNote, uri);
						}else
							htmlFormatter.printTopQR(context, payNowQR, shortPayNote);							
					}else
						htmlFormatter.printTopQR(context, payNowQR, shortPayNote);
				}
				if (extraConfig.contains("SUMMARY")){
					ret = htmlFormatter.getOutput(sharePaymentTotalStr);
				}else
					ret = htmlFormatter.getOutput();
			}else 
			if (!TextUtils.isEmpty(payNowQR)) {
				formatter.printTopQR(context, payNowQR, shortPayNote);
				ret = formatter.getOutput();				
			}else
				ret = formatter.getOutput();	
		}
		else
		if (!TextUtils.isEmpty(payNowQR)) {
			formatter.printTopQR(context, payNowQR, shortPayNote);
			ret = formatter.getOutput();
		}else
			ret = formatter.getOutput();
		
		// Bitmap output is saved as a .jpg and String output as a .pdf, named by the formatted
		// order number. Any other output type is not saved.
		if (this.saveReceipt && PrefManager.getReceiptPrinterSave(manager.getApplicationContext())) {
			if (ret instanceof Bitmap) {
				BackupLocal.saveToLocal(manager.getApplicationContext(), 2, DishManager.formatOrderNo(orderNo)+".jpg", ret);
			}else
			if (ret instanceof String) {
				BackupLocal.saveToLocal(manager.getApplicationContext(), 2, DishManager.formatOrderNo(orderNo)+".pdf", ret);
			}				
		}
		

		return ret;
		
	}	
	/**
	 * Short text description of the job, starting with "Print".
	 */
	@Override
	public String getString() {
		if (this.content != null) return "Print Content "+this.content;

		return "Print "+getReceiptString(this.manager, this.order);		
	}

	// Looks up delivery orders stored for this device by order id
	public List<ParseObject> getListOrder(String orderid){
		// Matches this device's controller and the order id, returning at most 500 rows. A
		// ParseException is logged and gives null, which the caller treats as no result.
		ParseQuery query = ParseQuery.getQuery("PandaGoOrders");
		query.whereEqualTo("controller", PrefManager.getDevice());
		query.whereEqualTo("welnetia_order_id",orderid);
		query.setLimit(500);
		try {
			Log.d("listquery", String.valueOf(query));
			return query.find();
		}catch (ParseException e){
			Log.d("getOrder:", String.valueOf(e));
		}
		return null;
	}
}

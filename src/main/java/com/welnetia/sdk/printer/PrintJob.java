/*
 * Holds the enabled printer settings that one print job targets and walks through them with a
 * shared cursor, while each subclass renders the job for a given printer through getPrint. Callers
 * start with getCurPrinter and move on with getNextPrinter or hasNextPrinter. Static helpers build
 * receipt text and HTML by asking the UI for a receipt job. Other helpers build order summaries as
 * plain text or HTML, and pick one line out of a multi-line dish name after removing #...# tags.
 */
package com.welnetia.sdk.printer;

import android.text.TextUtils;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.ErrorException;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.TableInfo;
import com.welnetia.sdk.setting.PrinterSetting;
import com.welnetia.sdk.setting.TempNetworkPrinter;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class PrintJob {
	public static final String TAG = "PrintJob";
	
	/**
	 * Only settings whose getEnableDisable() equals 1 are kept, so three settings with one
	 * disabled leave two printers. A null or empty list leaves lPrinter empty, and getCurPrinter
	 * then returns null.
	 */
	public PrintJob(List<PrinterSetting> list, int numCopy){
		if (list!=null && !list.isEmpty())
			for(PrinterSetting ps : list){
				if (ps.getEnableDisable() == 1)
				lPrinter.add(ps);
			}
		numCopies = numCopy;
		curPrinter = 0;
		formatter = DishManager.getInstance().getCurrencyFormat(false);
	}
	
	public DecimalFormat formatter = null;

	private int numCopies;
	/**
	 * getReceiptHTML sets this to "SUMMARY", "SUMMARY SECOND" or "SECOND" before it calls
	 * getPrint; otherwise it stays null.
	 */
	String extraConfig;
	private List<PrinterSetting> lPrinter = new ArrayList<PrinterSetting>();
	
	/**
	 * getReceiptString casts the result to String, and getReceiptHTML passes a null printer, so an
	 * implementation used by those helpers must return a String and accept null.
	 */
	public abstract Object getPrint(PrinterSetting ps) throws ErrorException;
	public abstract String getString();
	/**
	 * Index into lPrinter; only the constructor sets it back to 0, and getNextPrinter moves it
	 * forward.
	 */
	int curPrinter;
	
	/**
	 * Returns the entry at the cursor if isAvailable() is true, otherwise advances through
	 * getNextPrinter; once the cursor is at or past the end it returns null.
	 */
	public PrinterSetting getCurPrinter(){ return(curPrinter<lPrinter.size())?(lPrinter.get(curPrinter).isAvailable()?lPrinter.get(curPrinter):getNextPrinter()):null;}
	/**
	 * Pre-increments the cursor and recursively skips entries with an empty address or type 0.
	 * With three printers where index 1 has type 0, a call from cursor 0 skips index 1 and returns
	 * index 2, leaving curPrinter at 2. Past the end it returns null with the cursor equal to the
	 * list size.
	 */
	public PrinterSetting getNextPrinter(){ return (++curPrinter<lPrinter.size())?((TextUtils.isEmpty(lPrinter.get(curPrinter).getAddess()) || lPrinter.get(curPrinter).getType()==0)?getNextPrinter():lPrinter.get(curPrinter)):null;}
	/**
	 * Only checks that a later entry exists, not whether getNextPrinter's address and type filter
	 * would accept it.
	 */
	public boolean hasNextPrinter(){ return (curPrinter+1)<lPrinter.size();}
	
	public int getNumCopy(){
		return numCopies;
	}
	
	public String getExtraConfig(){ return extraConfig; }
	public void setExtraConfig(String config){ extraConfig = config; }
	
	/**
	 * Renders through a temporary TempNetworkPrinter set to 88 columns, brand "internal" and the
	 * loopback address. On any exception the error text is logged and returned in place of the
	 * receipt, so failure never shows up as null.
	 */
	public static String getReceiptString(DishManager dm,Order order){
		String val = "";
		try{
			PrintJob prnjob = dm.getUI().getReceiptPrinter(dm, order);
			PrinterSetting printer = new TempNetworkPrinter(dm.getContext());
			printer.setCol(88);
			printer.setBrand("internal");
			printer.setAddess("127.0.0.1");
			val = (String)prnjob.getPrint(printer);
		}catch(Exception ex){
			val = "getReceiptString"+" has encountered "+ ex.getClass().toString()+":"+ex.getMessage();
			DishManager.eventError(TAG, val);
		}
		return val;
	}
	
    /**
     * With isSummary and isReceiptTwo both false, extraConfig is left unset. The job is rendered
     * with a null printer, and the error text still begins with "getReceiptString".
     */
    public static String getReceiptHTML(DishManager dm, Order order, boolean isSummary, boolean isReceiptTwo){
        String val = "";
        try{
            PrintJob prnjob = dm.getUI().getReceiptPrinter(dm, order);
            if (isSummary){
                if (isReceiptTwo)
                    prnjob.setExtraConfig("SUMMARY SECOND");
                else
                    prnjob.setExtraConfig("SUMMARY");
            }else {
                if (isReceiptTwo)
                    prnjob.setExtraConfig("SECOND");
            }
            val = (String)prnjob.getPrint(null);
        }catch(Exception ex){
            val = "getReceiptString"+" has encountered "+ ex.getClass().toString()+":"+ex.getMessage();
            DishManager.eventError(TAG, val);
        }
        return val;
    }

    /**
     * The header comes from the first detail only: receipt number, then the table source. Sources
     * "s", "f" and "i" print the content with that letter; any other source prints "Tbl/Pax". Each
     * item then adds a line such as "2 x Tea (Large, 3.5)", its global id and its status.
     */
    public static String getOrderString(DishManager dm, List<OrderDetail> ldt){
        StringBuilder builder = new StringBuilder();
        builder.append(("By:")+ DishManager.getUsername());
        if (ldt==null || ldt.size()==0)
            builder.append("\nNo Order");
        else {
            OrderDetail temp = ldt.get(0);
            builder.append("\n"+("Order No")+": "+DishManager.formatOrderNo(temp.getReceiptNo()));
            TableInfo tableInfo = new TableInfo();
            tableInfo.set(temp.getTableNo());
            if (tableInfo.getSource().compareTo("s")==0)
                builder.append("\nS: "+tableInfo.getContent());
            else if (tableInfo.getSource().compareTo("f")==0)
                builder.append("\nF: "+tableInfo.getContent());
            else if (tableInfo.getSource().compareTo("i")==0)
                builder.append("\nI: "+tableInfo.getContent());
            else
                builder.append("\n"+("Tbl/Pax")+": "+ TableInfo.removeKeywords(tableInfo.getContent())+"/"+temp.getPax());

            for(OrderDetail odh:ldt){
                String dishname = odh.getDishName().replaceAll("#.*?#", "");
                builder.append("\n"+odh.getQuantity()+" x "+dishname+
                        (" ("+odh.getPriceName()+", "+odh.getPriceValue()+")"));
                builder.append("\n"+odh.getGlobalId());
                builder.append("\n  ## "+ OrderDetail.convertStatusToString(odh.getStatus())+" ##");
            }
        }

        return builder.toString();
    }

    public static String getOrderHTML(DishManager dm, List<OrderDetail> ldt){
        return getOrderHTML(dm,ldt,false);
    }
	public static String getOrderHTML(DishManager dm, List<OrderDetail> ldt, boolean waiterCopy){
        StringBuilder builder = new StringBuilder();
        builder.append("<p align=\"left\">");
        if (ldt==null || ldt.size()==0)
            builder.append("<b>"+("No Order")+"</b>");
        else {
            OrderDetail temp = ldt.get(0);
            TableInfo tableInfo = new TableInfo();
            tableInfo.set(temp.getTableNo());
            // The queue number is printed only for a positive receipt number and a non-empty table
            // note. The table must contain "Foodster" or "QR", or the agent code must be web,
            // grabfood, foodpanda or gpay.
            if (temp.getReceiptNo() > 0 && (
                    tableInfo.getTableNo().contains("Foodster") ||
                            tableInfo.getTableNo().contains("QR")||
                            temp.getAgentCode().compareTo("web") == 0 ||
                            temp.getAgentCode().compareTo("grabfood") == 0 ||
                            temp.getAgentCode().compareTo("foodpanda") == 0 ||
                            temp.getAgentCode().compareTo("gpay") == 0 )&&
                    !TextUtils.isEmpty(tableInfo.getTableNote())){
                builder.append(("Queue No")+" : "+tableInfo.getTableNote());
            }
            if (temp.getReceiptNo()>0)
                builder.append("<br>"+("Order No")+" : " + temp.getReceiptNo());
            // Date and time come from the first detail's create time, for example "05-Mar-24
            // 14:30".
            DateFormat df = new SimpleDateFormat("dd-MMM-yy HH:mm");
            Date date = new Date();
            date.setTime(temp.getCreateTime());
            builder.append("<br>"+("Date")+" : " + df.format(date));

            builder.append("</p><hr>");

            builder.append("<p align=\"left\">");
            boolean itemListed = false;
            for(OrderDetail odh:ldt){
                String dishname = odh.getDishName().replaceAll("#.*?#", "");
                // Entries with a positive parent id are add-ons. They print as " +1 x Egg" on the
                // line after their parent, because every entry ends with a break.
                if (odh.getParentGlobalId() > 0){
                    builder.append(" +"+odh.getQuantity()+" x "+dishname);
                }else{
                    // Every top-level item after the first gets an extra break, so item groups are
                    // separated by a blank line.
                    if (itemListed)
                        builder.append("<br>");
                    itemListed = true;
                    builder.append(odh.getQuantity()+" x "+dishname);
                }

                if (waiterCopy)
                    builder.append("<br>## "+ OrderDetail.convertStatusToString(odh.getStatus())+" ##");

                // The comment's presence is tested with getComment(false,false), but the bracketed
                // text printed comes from getComment(false,true).
                if (!TextUtils.isEmpty(odh.getComment(false,false)))
                    builder.append("<br>  ["+odh.getComment(false,true)+"]");

                builder.append("<br>");
            }

            builder.append("<br>"+tableInfo.getContent());
        }

        builder.append("</p><hr>");
        // The footer is added unless the plan check for "solutiondetails" passes.
        if (!MyPlan.checkFZCode(DishManager.getInstance().getContext(),"solutiondetails")) {
            builder.append("<p align=\"right\">powered by <b>WelneTia.com</b></p>");
        }
		return builder.toString();
	}

    /**
     * Trims, strips #...# tags and returns the first line, so "Chicken Rice\nLine2" gives "Chicken
     * Rice". Null or empty input is returned unchanged.
     */
    public static String getEnglishDishName(String dishname) {
        if (!TextUtils.isEmpty(dishname)) {
            dishname = dishname.trim().replaceAll("#.*?#", "");
            String[] array = dishname.split("\n");
            return array[0];
        }else {
            return dishname;
        }
    }

    /**
     * With three or more lines it returns the third, so "A\nB\nC" gives "C". With exactly two it
     * returns the first. A single line falls through and is returned with its tags removed.
     */
    public static String getReceiptDishName(String dishname) {
        if (!TextUtils.isEmpty(dishname)){
            dishname = dishname.replaceAll("#.*?#", "");
            String[] array = dishname.split("\n");
            if (array.length >= 3) {
                return array[2];
            }else if (array.length >= 2){
                return array[0];
            }
        }
        return dishname.replaceAll("#.*?#", "");
    }

    /**
     * With two or more lines it returns the second, minus any "[NP]" and "[NQ]" markers, so
     * "Tea\nTeh[NP]" gives "Teh". A single line is returned with only its tags removed.
     */
    public static String getOrderDishName(String dishname) {
        if (!TextUtils.isEmpty(dishname)) {
            dishname = dishname.replaceAll("#.*?#", "");
            String[] array = dishname.split("\n");
            if (array.length >= 2) {
                dishname = array[1];
                return dishname
                        .replace("[NP]","")
                        .replace("[NQ]","");
            }

        }
        return dishname.replaceAll("#.*?#", "");
    }
}

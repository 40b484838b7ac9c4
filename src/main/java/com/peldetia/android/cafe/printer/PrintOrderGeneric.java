/*
 * Builds kitchen order slips from one list of order details for each configured printer, as cloud
 * JSON, text or HTML formatter output, graphic formatter output, or label-printer command strings.
 * getPrint sends cloud printers to JSON, email printers and those under 100 columns to the text
 * path, and all others to the graphic path. Those paths then choose per-unit labels, one page per
 * item group (getIndividual) or one slip for the whole order (getAll). The second constructor
 * reads slip preferences once, and curTime fixes the clock for hold-and-fire timing. getAll, and
 * getIndividual in order mode 4, replace lOrder with a reordered list.
 */
package com.peldetia.android.cafe.printer;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.HoldFireSetting;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.OrderDetailSort;
import com.welnetia.sdk.data.TableInfo;
import com.welnetia.sdk.printer.BitmapWithID;
import com.welnetia.sdk.printer.FormatHTML;
import com.welnetia.sdk.printer.Formatter;
import com.welnetia.sdk.printer.PrintJob;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import com.welnetia.sdk.setting.TesterPrinter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds state for one batch of details: the detail list, preference flags copied at construction,
 * a creation-time clock and the printedItem set used by the label path.
 */
public class PrintOrderGeneric extends PrintJob
{
    DishManager manager;
    /**
     * Details of one order; header values such as receipt number, table, pax, user and from-table
     * are read from the first entry, and getAll overwrites this field with its sorted list.
     */
    List<OrderDetail> lOrder;

    boolean merge;
    /**
     * 0 prints no price; 1 prints the price name, falling back to the formatted unit price times
     * quantity when the name is empty; 2 always prints that formatted amount; any other value
     * prints none. Whether it equals 1 is also passed as the boolean flag to
     * OrderDetailSort.merge.
     */
    int printPriceName;
    /**
     * When true, set-meal child lines carry the parent dish name in brackets before their own
     * name.
     */
    boolean printParentName;
    /**
     * When true, getAll shows a queue number (Q:) or, failing that, the agent code (A:) above the
     * title.
     */
    boolean showQueueNo;

    /**
     * Sets no detail list and reads no preferences, so the print methods that test lOrder for null
     * return null on such an instance.
     */
    public PrintOrderGeneric(List<PrinterSetting> l, int col, DishManager manager) {
        super(l, col);

        this.manager = manager;
    }

    /**
     * Reads most slip preferences once here, so later preference changes do not reach these
     * fields; getAll and getIndividual still read the pax, footer and barcode preferences at print
     * time.
     */
    public PrintOrderGeneric(List<PrinterSetting> lPrinterSetting, int col, DishManager manager, List<OrderDetail> lOrder) {
        super(lPrinterSetting, col);

        this.lOrder = lOrder;
        this.manager = manager;

        printPriceName      = PrefManager.getOrderSlipPrice2(manager.getContext());
        printParentName     = PrefManager.getOrderSlipParent(manager.getContext());

        showQueueNo         = PrefManager.isShowReceiptOrderNoTop(manager.getContext());

        // Any positive hold-fire preference turns on hold-and-fire display; the two cut-offs are
        // later compared with elapsed seconds since an item was fired, so they act as second
        // counts.
        if (PrefManager.getHoldFire(manager.getContext()) > 0) {
            isHoldFire = true;
            setting = new HoldFireSetting(this.manager.getCurrentActivity(), this.manager.getContext(), false);
            SHOW_FIRE_CUT_OFF_TIME_1 = setting.getFire1Time();
            SHOW_FIRE_CUT_OFF_TIME_2 = setting.getFire2Time(true);
        }

        printBarCode = PrefManager.getOrderBarcode(manager.getContext());
        setMealPrefix  =  PrefManager.getOrderSetmealPrefix(manager.getContext());

        // Preference 0 keeps the order sequence; any other value sorts by dish sequence.
        if (PrefManager.getOrderArrangement(manager.getContext()) == 0)
            orderArrange = OrderDetailSort.SORT.ORDER_SEQUENCE;
        else
            orderArrange = OrderDetailSort.SORT.DISH_SEQUENCE;
    }

    public void setMerge(boolean status) {
        merge = status;
    }

    /**
     * Switches getAll to HTML output. With hideHeader set, the title, order number, table, pax and
     * time lines are dropped, but s, f and i source lines are still added.
     */
    public void setHTML(boolean hideHeader) {
        showHTML = true;
        this.hideHeader = hideHeader;
    }

    public void setOrderFirstCreateTime(long time) {
        orderFirstCreateTime = time;
    }

    /**
     * Makes the status checks and status text use getStatusProgress instead of getStatus.
     */
    public void setSecondaryProgress() {
        secondaryProgress = true;
    }

    /**
     * Returns null for a missing or empty list. A column count of exactly 100 takes the graphic
     * path here, but getFormatter only builds a graphics formatter above 100, so such a printer
     * gets HTML or text output.
     */
    @Override
    public Object getPrint(PrinterSetting printerSetting) {
        if (lOrder == null || lOrder.size() == 0)
            return null;

        if (printerSetting.isCloud())
            return getCloud(printerSetting);

        if (printerSetting.isEmail(true))
            return getTextPrint(printerSetting);

        if (printerSetting.getCol() < 100) {
            return getTextPrint(printerSetting);

        } else {
            return getGraphicPrint(printerSetting);
        }
    }

    /**
     * Returns the first detail's special note only when the order-slip footer contains the
     * #PAYMENTNOTE# placeholder; an empty footer, or one without it, gives null.
     */
    public String getSpecialNote(PrinterSetting printerSetting) {
        if (lOrder == null || lOrder.size() == 0)
            return null;

        if (TextUtils.isEmpty(printerSetting.getOrderSlipFooter()))
            return null;
        else if (printerSetting.getOrderSlipFooter().contains("#PAYMENTNOTE#"))
            return lOrder.get(0).getSpecialNote();
        else
            return null;
    }

    /**
     * Serialises each detail with toJSON into one JSON array string; a JSONException is reported
     * through DishManager.eventError and the method then returns null.
     */
    public Object getCloud(PrinterSetting printerSetting) {
        if (lOrder == null || lOrder.size() == 0)
            return null;

        try {
            JSONArray ja = new JSONArray();
            for (OrderDetail o: lOrder)     ja.put(o.toJSON());
            return ja.toString();
        } catch (JSONException e) {
            DishManager.eventError("PrinterManager", "getCloud has encountered JSONException: " + e.getMessage());
        }

        return null;
    }

    /**
     * Label printers and order mode 2 get one label per unit; otherwise a printer with no tag and
     * a non-zero order mode gets separate pages from getIndividual, and tagged printers or mode 0
     * get one slip from getAll.
     */
    public Object getGraphicPrint(PrinterSetting printerSetting) {

        if (printerSetting.isLabel() || printerSetting.getOrderMode() == 2)
            return getPrintIndividualForLabel(printerSetting);

        else {
            if ((printerSetting.getTag() == null) &&
                    (printerSetting.getOrderMode() != 0))
                return getIndividual(printerSetting);

            else
                return getAll(printerSetting);
        }
    }

    /**
     * Same choice as getGraphicPrint, except that order mode 2 alone does not select labels, so an
     * untagged mode-2 printer on this path goes to getIndividual.
     */
    public Object getTextPrint(PrinterSetting printerSetting) {

        if (printerSetting.isLabel())
            return getPrintIndividualForLabel(printerSetting);

        if ((printerSetting.getTag() == null) &&
                (printerSetting.getOrderMode() != 0))
            return getIndividual(printerSetting);

        else
            return getAll(printerSetting);
    }

    /**
     * Above 100 columns a graphics formatter is sized by an estimated row count: 30, plus 2 per
     * detail, plus 2 per comma-separated comment piece. For three details where one has the
     * comment "no ice, less sugar", that is 30 + 6 + 4 = 40. A null list leaves 30.
     */
    public Formatter getFormatter(PrinterSetting printerSetting, List<OrderDetail> l) {

        if (printerSetting.getCol() > 100) {
            int max_col = 30;

            if (l != null) {
                for (OrderDetail od : l) {
                    max_col = max_col + 2; //two line for default
                    if(!TextUtils.isEmpty(od.getComment(true, false)))
                        max_col = max_col + od.getComment(true, false).split(",").length*2;
                }
            } else {
                max_col = 30;
            }

            // The graphics formatter comes from the UI object and is set up again on each call
            // with this printer's settings and the estimated row count.
            FormatGraphics f = (FormatGraphics)manager.getUI().getPrinterGraphics();
            f.setup(manager.getContext(), printerSetting, printerSetting.getCol(), max_col, null);

            return f;
        }
        else if(showHTML)
            return manager.getUI().getPrinterHTML();

        else
            return printerSetting.getFormatter(999);
    }

    /**
     * Merges rows only when doMerge is set, then orders them; the sorter gets the hold-fire
     * cut-offs and curTime, so it uses the same clock as the fire labels in getAll.
     */
    List<OrderDetail> sorting(List<OrderDetail> l, boolean doMerge, OrderDetailSort.SORT sort, boolean filterOutDiscount, boolean isHoldFire) {
        OrderDetailSort orderSort = new OrderDetailSort(sort, doMerge, filterOutDiscount, isHoldFire, SHOW_FIRE_CUT_OFF_TIME_1, SHOW_FIRE_CUT_OFF_TIME_2, curTime);

        if (doMerge)
            l = orderSort.merge(l, printPriceName == 1);

        return orderSort.sortForOrder(l);
    }

    boolean showHTML = false;
    boolean hideHeader = false;
    boolean secondaryProgress = false;
    boolean isHoldFire = false;
    boolean printBarCode = false;
    /**
     * Hold-and-fire cut-offs from HoldFireSetting, compared in getAll with seconds elapsed since
     * an item's fire time; zero for the first one turns off the Fire 1/2/3 labels.
     */
    long SHOW_FIRE_CUT_OFF_TIME_1 = 0;
    long SHOW_FIRE_CUT_OFF_TIME_2 = 0;
    HoldFireSetting setting = null;
    /**
     * Text placed before set-meal child lines; when it is empty, getAll marks those children with
     * a + before the quantity instead.
     */
    String setMealPrefix="";
    OrderDetailSort.SORT orderArrange = OrderDetailSort.SORT.ORDER_SEQUENCE;
    /**
     * Captured when the job is created, so the elapsed-time checks in this job measure from that
     * moment, not from print time.
     */
    long curTime = System.currentTimeMillis();
    long orderFirstCreateTime = 0;

    /**
     * Builds one slip for the whole order: a header (title, queue or agent, source, time), then
     * the sorted item lines routed to this printer, then source, user and footer. Returns the
     * formatter output, or null when no item was printed, so a printer with no matching items gets
     * no slip.
     */
    public Object getAll(PrinterSetting printerSetting) {
        if (lOrder == null || lOrder.size() == 0)
            return null;

        OrderDetail header = lOrder.get(0);
        boolean bPrinted = false;
        int fontSize = printerSetting.getFontType();

        // The title ends with #1 when getNumCopy() is negative and with #2+ otherwise.
        final String TAILER1 = "#1";
        final String TAILER2 = "#2+";
        String tailer;
        if (getNumCopy() < 0)
            tailer = TAILER1;
        else
            tailer = TAILER2;

        // Routing keys: -1 accepts every department, -2 accepts tables whose number lacks [NPT],
        // -3 accepts tables containing [NPT], and other keys match department ids.
        Map<Long, Long> location = printerSetting.getLocation();

        TableInfo tableInfo = new TableInfo();
        tableInfo.set(header.getTableNo());

        String title;
        UpdateData updateData = null;

        // In text mode the slip prefix is run through UpdateData and placed before the formatted
        // receipt number; the UpdateData instance is kept and reused for the footer, so it is
        // built at most once.
        if (!showHTML){
            String suffix = printerSetting.getOrderSlipPrefix();
            if (!TextUtils.isEmpty(suffix)) {
                updateData = new UpdateData(manager, lOrder, printerSetting, location, tableInfo, showHTML);
                suffix = updateData.parse(suffix);
            }

            title = suffix + DishManager.formatOrderNo(header.getReceiptNo());
        }
        else
            title = DishManager.formatOrderNo(header.getReceiptNo());

        title += tailer;

        String orderNo = null;
        boolean getInfo = true;                                       //get other info
        // For a table marked with Order.TABLE_FOR_BOTTY that carries a note, the note becomes the
        // first title line and the table and pax block is skipped; the queue number is then not
        // shown.
        if (tableInfo.getTableNo().contains(Order.TABLE_FOR_BOTTY) && !TextUtils.isEmpty(tableInfo.getTableNote())) {
            title = tableInfo.getTableNote() + "\n" + title;
            getInfo = false;
        }
        else if (showQueueNo) {
            // The queue number wins over the agent code; when both are empty, no order-number line
            // is printed.
            orderNo = header.getQueue(manager);

            if (!TextUtils.isEmpty(orderNo))
                orderNo = "Q: " + orderNo;
            else if (!TextUtils.isEmpty(header.getAgentCode()))
                orderNo = "A: " + header.getAgentCode();
            else
                orderNo = null;
        }

        Formatter formatter = getFormatter(printerSetting, lOrder);
        FormatHTML formatterHTML = null;
        // formatterHTML is non-null only for the HTML formatter and is only dereferenced in
        // showHTML branches.
        if(formatter instanceof FormatHTML) formatterHTML = (FormatHTML)formatter;

        if (!hideHeader) {
            if (showHTML) {
                if (!TextUtils.isEmpty(orderNo)) {
                    formatter.printMsg(orderNo, Formatter.Align.CENTER, fontSize, true);
                }
                formatter.setTitle(title, fontSize);
            } else {
                if (!TextUtils.isEmpty(orderNo)) {
                    formatter.setOrderNo(orderNo, 1);
                }
                formatter.setTitle(title, fontSize);
            }
        }
        String source = null;
        DateFormat dateFormat = new SimpleDateFormat("dd-MMM / HH:mm:ss");
        Date date = new Date();
        date.setTime(orderFirstCreateTime);

        // Source letters s, f and i add an info line even with hideHeader set; source also keeps a
        // one-line summary for the optional footer.
        if (tableInfo.getSource().compareTo("s") == 0) {
            formatter.addInfo("S", tableInfo.getContent());
            source = "S: " + tableInfo.getContent();
        } else if (tableInfo.getSource().compareTo("f") == 0) {
            formatter.addInfo("F", tableInfo.getContent());
            source = "F: " + tableInfo.getContent();
        } else if (tableInfo.getSource().compareTo("i") == 0) {
            formatter.addInfo("I", tableInfo.getContent());
            source = "I: " + tableInfo.getContent();
        } else if (getInfo) {
            String info = tableInfo.getContent();
            boolean printPax = PrefManager.getPrintePaxOnReceipt(manager.getContext());
            // Keywords are stripped from the table content before display; pax is shown only when
            // the preference is on and pax is positive, and font size 2 or more uses bold info
            // lines.
            info = TableInfo.removeKeywords(info);

            source = "Table: " + info;
            if (printPax && header.getPax() > 0) source += " | Pax: " + header.getPax();

            if (!hideHeader) {
                if (fontSize >= 2) {
                    formatter.addInfoBold(PrefManager.getReceiptTable(manager.getContext()), info, 2);
                    if (printPax && header.getPax() > 0)
                        formatter.addInfoBold(PrefManager.getReceiptPax(manager.getContext()), header.getPax() + "", 2);
                } else {
                    formatter.addInfo(PrefManager.getReceiptTable(manager.getContext()), info);
                    if (printPax && header.getPax() > 0)
                        formatter.addInfo(PrefManager.getReceiptPax(manager.getContext()), header.getPax() + "");
                }
            }
        }

        // The header time is the confirm time when set, otherwise the modified time, formatted as
        // day-month / hours:minutes:seconds.
        if (!hideHeader) {
            if (fontSize >= 2) {
                if (header.getConfirmOrderTime() != 0)
                    formatter.addInfoBold("Time", dateFormat.format(header.getConfirmOrderTime()), 2);
                else
                    formatter.addInfoBold("Time", dateFormat.format(header.getModifiedTime()), 2);
            } else {
                if (header.getConfirmOrderTime() != 0)
                    formatter.addInfo("Time", dateFormat.format(header.getConfirmOrderTime()));
                else
                    formatter.addInfo("Time", dateFormat.format(header.getModifiedTime()));
            }

            formatter.printLine();
        }
        // A group-dish value of 0 or below has the sorter merge rows; in that mode set-meal
        // children keep the current category and drop their seat, while otherwise identical
        // neighbouring rows are folded in the loop below.
        boolean doMerge = printerSetting.getGroupDish() <= 0;
        // The sorted list replaces the field, so every later step and the footer's UpdateData see
        // it; filterOutDiscount is passed as true.
        lOrder = sorting(lOrder, doMerge, orderArrange, true, isHoldFire);

        int status = -1;
        /*
         * When all items share the same status, show it once instead of per item
         */
        String statusMsg = null;
        String fromTableMsg = null;
        // Only in text mode: status becomes -10 as soon as two rows differ, and a shared status is
        // summarised only when it lies outside 1 to 5. Example: every row at status 0 gives one
        // summary line at the top and the bottom, and the per-row status lines of the non-hold
        // branch are suppressed because statusMsg is set.
        if (!showHTML && lOrder.size() >= 1) {
            OrderDetail d = lOrder.get(0);
            if (secondaryProgress)
                status = d.getStatusProgress();
            else
                status = d.getStatus();

            // A move line is built from the first row when its table differs from the header's
            // from-table number; once it is set, per-row move lines are suppressed.
            if (!TextUtils.isEmpty(header.getFromTableNo())) {
                if (!d.getTableNo().equals(header.getFromTableNo()))
                    fromTableMsg = "Tbl " + header.getFromTableNo() + "->Tbl " + d.getTableNo() + "\n";
            }

            for (int i = 1; i < lOrder.size(); i++) {
                d = lOrder.get(i);
                boolean isDiff = (secondaryProgress ? status != d.getStatusProgress() : status != d.getStatus());

                if (isDiff) {
                    status = -10;
                    break;
                }
            }

            if (status >= 0 && (status > 5 || status < 1)) {
                statusMsg = OrderDetail.convertStatusToShortString_v2(status);
            }

        }

        if (statusMsg != null)      formatter.printItem(statusMsg, "", "", fontSize, true, true);
        if (fromTableMsg != null)   formatter.printItem(fromTableMsg, "", "", fontSize, true, true);

        // Loop state: previous_parent_id and category_id drive category separators,
        // parent_global_id remembers the last top-level row for set-meal markers, and lastStatus
        // drives HTML status separators.
        long previous_parent_id=0;
        long parent_global_id=0;
        long category_id=-1;
        int lastStatus = -1;

        // An exception on one row is logged and that row is skipped; the loop carries on with the
        // next row.
        for (int i = 0; i < lOrder.size(); i++) {
            OrderDetail od = lOrder.get(i);

            if (od.getDishId() == OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL)
                continue;

            boolean print = false;

            try {
                Dish dish = manager.getDish(od.getDishId());
                boolean tagged = printerSetting.getTag() != null;

                // Tagged printers take every row; otherwise the location keys decide, checked in
                // the order -2, -3, then -1 or the department.
                if (tagged)                                                                                     print = true;
                else if (location.containsKey(-2L) &&
                        !tableInfo.getTableNo().contains("[NPT]"))                                              print = true;
                else if (location.containsKey(-3L) &&
                        tableInfo.getTableNo().contains("[NPT]"))                                               print = true;
                else if (location.containsKey(-1L) ||
                        location.containsKey(od.getDepartmentId()))                                             print = true;

                /* Untagged dishes without preparation printing are only shown in HTML */
                if (print && (tagged || dish == null || dish.getPrintPrepare() > 0 || showHTML)) {
                    boolean printCategory = false;
                    boolean savedStatus = false;

                    // In HTML a separator line is printed when this row's status differs from the
                    // previous printed row's; the first printed row only sets lastStatus.
                    if(showHTML){
                        if(secondaryProgress) {
                            savedStatus = (lastStatus >= 0) && (lastStatus != od.getStatusProgress());
                            lastStatus = od.getStatusProgress();
                        }
                        else{
                            savedStatus = (lastStatus >= 0) && (lastStatus != od.getStatus());
                            lastStatus = od.getStatus();
                        }
                    }
                    /* set parent */
                    if (printerSetting.getcategory() == 1) {
                        if (doMerge && previous_parent_id != 0 && (od.getParentGlobalId() != 0 && od.getParentGlobalId() == previous_parent_id)) {
                            /* item of the current set meal, keep category */
                        } else {
                            // Each row that is not a child of the current set meal records its
                            // initial create time, which later set-meal children are matched
                            // against through their parent global id.
                            previous_parent_id = od.getInitialCreateTime();

                            if (dish != null && !dish.getListCategories().isEmpty()) {
                                long tmp_category_id = dish.getListCategories().get(0).getId();

                                // The first known category only sets the baseline; a line is
                                // printed when a later row's first category differs. Dishes
                                // without categories leave the baseline untouched.
                                if(category_id != -1 && category_id != tmp_category_id) {
                                    printCategory = true;
                                }
                                category_id = tmp_category_id;
                            }
                        }
                    }

                    if(printCategory || savedStatus) {
                        formatter.printLine();
                    }
                    // c starts as this row's quantity and grows as neighbouring rows are folded
                    // in.
                    int c = od.getQuantity();
                    String seat = od.getSeat();
                    od.getTotalPrice(manager, this.formatter);

                    if (doMerge) {
                        /* set meal items don't show seat */
                        if(od.getParentGlobalId()>0) seat = "";
                    } else {
                        /* Merge same dishes */
                        boolean bMerged = false;
                        // Folds following rows into this one while each matches dish id, price
                        // value, equal non-empty price name, status, trimmed comment and the
                        // sms-pref rule; the first mismatch stops the scan. Example: rows A(qty 2,
                        // seat 1), A(qty 1, seat 3), B give quantity 3 and seat "1, 3", and i
                        // moves to the second A so it is not printed again.
                        for (int j = i + 1; j < lOrder.size(); j++) {
                            OrderDetail nextOrder = lOrder.get(j);
                            final Dish nextDish = manager.getDish(nextOrder.getDishId());

                            // A dish missing from the manager does not block folding on its sms
                            // pref.
                            if (nextOrder.getDishId() == od.getDishId()
                                    && (nextOrder.getPriceValue().compareTo(od.getPriceValue()) == 0)
                                    && !TextUtils.isEmpty(od.getPriceName())
                                    && !TextUtils.isEmpty(nextOrder.getPriceName())
                                    && (nextOrder.getPriceName().compareTo(od.getPriceName()) == 0)
                                    && (nextOrder.getStatus() == od.getStatus())
                                    && (od.getComment(true, false).trim().compareTo(nextOrder.getComment(true, false).trim()) == 0)
                                    && (dish == null || dish.getSmsDishIdPref() != -10000L)
                                    && (nextDish == null || nextDish.getSmsDishIdPref() != -10000L)) {
                                c += nextOrder.getQuantity();
                                if (!TextUtils.isEmpty(nextOrder.getSeat())) {
                                    if (TextUtils.isEmpty(seat)) {
                                        seat = nextOrder.getSeat();
                                    } else {
                                        seat += ", " + nextOrder.getSeat();
                                    }
                                }
                                nextOrder.getTotalPrice(manager, this.formatter);
                                i = j;
                                bMerged = true;
                            } else {
                                bMerged = false;
                            }

                            if (!bMerged)
                                break;
                        }
                    }
                    String quantity, pri;

                    String statusMsg1 = "";
                    // hold marks cancelled or zero rows for strike-through in HTML; highlight
                    // marks rows that carry a status, move or hold-fire line.
                    boolean hold=false;
                    boolean highlight = false;
                    String dishName = od.getDishName();
                    StringBuilder sb = new StringBuilder();
                    boolean noQuantity = false;

                    // [NQ] in the dish name hides the quantity and also drops every status,
                    // hold-fire and set-meal marker for the row, since that block runs only when a
                    // quantity is shown.
                    if (dishName.contains("[NQ]")) {
                        quantity = "";
                        noQuantity = true;
                    } else
                        quantity = Integer.toString(c);

                    // [NP] in the dish name suppresses the price; the amount is multiplied by the
                    // row's own quantity.
                    if (!dishName.contains("[NP]")) {
                        if (printPriceName == 1) {
                            pri = od.getPriceName();
                            if (TextUtils.isEmpty(pri))
                                pri = manager.formatPrice(od.getPriceValue() * od.getQuantity(), false);
                        } else if (printPriceName == 2) {
                            pri = manager.formatPrice(od.getPriceValue() * od.getQuantity(), false);
                        } else
                            pri = "";
                    } else
                        pri = "";

                    if (!noQuantity) {
                        int fire = od.getHoldFire();
                        // Hold-and-fire rows whose hold-fire value is neither 1 nor 3 and that are
                        // not cancelled show HOLD when the value is 0 and FIRE otherwise; in HTML
                        // the text is encoded into a blue cell, in text it becomes a highlighted
                        // line above the name.
                        if (isHoldFire && fire != 3 && fire != 1 && od.getStatus() != OrderDetail.STATUS.CANCEL) {
                            if (od.getHoldFire() == 0) {
                                statusMsg1 = "== HOLD ==";
                            } else {
                                statusMsg1 = "** FIRE **";
                            }
                            if (TextUtils.isEmpty(statusMsg1)) {
                                statusMsg1 = "";
                            } else if (showHTML) {
                                statusMsg1 = "<span style =\"display:table-cell;width:100%;color:white;background-color:blue\">" + formatterHTML.htmlEncode(statusMsg1) + "</span>";
                            } else {
                                sb.append(statusMsg1 + "\n");
                                highlight = true;
                            }
                        } else {
                            int tmp_status;
                            if (secondaryProgress)
                                tmp_status = od.getStatusProgress();
                            else
                                tmp_status = od.getStatus();

                            // Status text uses the v2 short form under hold-and-fire and the plain
                            // short form otherwise; statusMsg1 only reaches the output in HTML
                            // mode.
                            if (isHoldFire)
                                statusMsg1 = OrderDetail.convertStatusToShortString_v2(tmp_status);
                            else
                                statusMsg1 = OrderDetail.convertStatusToShortString(tmp_status);

                            // For status 2 under hold-and-fire the cell shows Fire 1, 2 or 3 by
                            // seconds since the fire time. Example: cut-offs 300 and 600 with the
                            // item fired 420 seconds before curTime give Fire 2; 600 seconds or
                            // more gives Fire 3.
                            if (isHoldFire && SHOW_FIRE_CUT_OFF_TIME_1 > 0 && tmp_status == 2) {
                                long timeElapsed = (curTime - od.getFireTime()) / 1000;

                                if (timeElapsed < SHOW_FIRE_CUT_OFF_TIME_1) {
                                    statusMsg1 = "<span class=\"tab blink\" style =\"display:table-cell;width:100%;color:white;background-color:green\">= Fire 1 =</span>";
                                } else if (timeElapsed < SHOW_FIRE_CUT_OFF_TIME_2) {
                                    statusMsg1 = "<span class=\"blink\" style =\"display:table-cell;width:100%;color:white;background-color:orange\">= Fire 2 =</span>";
                                } else {
                                    statusMsg1 = "<span class=\"blinkfast\" style =\"display:table-cell;width:100%;color:white;background-color:red\">* Fire 3 *</span>";
                                }
                            }
                        }

                        // Paid rows get a [$] prefix; cancelled or zero-quantity rows get a cancel
                        // line in text and are struck through in HTML through hold.
                        if (od.getStatus() == OrderDetail.STATUS.PAID) {
                            sb.append("[$] ");
                        } else if (od.getStatus() == OrderDetail.STATUS.CANCEL || od.getQuantity() == 0) {
                            if(!showHTML) sb.append(OrderDetail.convertStatusToShortString_v2(OrderDetail.STATUS.CANCEL) + "\n");

                            hold = true;
                            highlight = true;
                        } else if (!isHoldFire || od.getHoldFire() == 1) {
                            if(secondaryProgress){
                                // Progress statuses of 1 or below, or above 5, are flagged: a blue
                                // cell in HTML, a highlighted line in text.
                                if(od.getStatusProgress() <= 1 || od.getStatusProgress() > 5) {

                                    if (statusMsg == null) {
                                        if(showHTML){
                                            statusMsg1 = "<span style =\"display:table-cell;width:100%;color:white;background-color:blue\">" + formatterHTML.htmlEncode(statusMsg1) + "</span>";
                                        }
                                        else{
                                            highlight = true;
                                            sb.append(OrderDetail.convertStatusToShortString_v2(od.getStatusProgress()) + "\n");
                                        }
                                    }
                                }
                            }
                            else {
                                // Statuses at or below WAITING_COOKING or above DELIVERED are
                                // flagged the same way.
                                if(od.getStatus() <= OrderDetail.STATUS.WAITING_COOKING || od.getStatus() > OrderDetail.STATUS.DELIVERED) {
                                    if (statusMsg == null) {
                                        if(!showHTML){
                                            highlight = true;
                                            sb.append(OrderDetail.convertStatusToShortString_v2(od.getStatus()) + "\n");
                                        }
                                        else
                                        {
                                            statusMsg1 = "<span style =\"display:table-cell;width:100%;color:white;background-color:blue\">" + formatterHTML.htmlEncode(statusMsg1) + "</span>";
                                        }
                                    }
                                }
                            }
                        }

                        // Per-row move lines appear only when no shared move line was built from
                        // the first row.
                        if (fromTableMsg == null) {
                            if (!TextUtils.isEmpty(header.getFromTableNo())) {
                                if (!od.getTableNo().equals(header.getFromTableNo())) {
                                    sb.append("Tbl " + header.getFromTableNo() + "->Tbl " + od.getTableNo() + "\n");
                                    highlight = true;
                                }
                            }
                        }

                        /* for normal order output */
                        if (od.getParentGlobalId() > 0) {
                            // A child of the last top-level row gets a marker: without a prefix,
                            // quantity 2 becomes "+2"; with prefix "- " and c of 2, the line
                            // starts "2 x - " and the quantity column is blanked. The insert goes
                            // before any status lines already in sb.
                            if (parent_global_id > 0 && od.getParentGlobalId() == parent_global_id) {
                                if(TextUtils.isEmpty(setMealPrefix))
                                    quantity="+"+quantity;
                                else{
                                    if(c>1)
                                        sb.insert(0, quantity+" x "+setMealPrefix);
                                    else
                                        sb.insert(0, setMealPrefix);

                                    quantity="";
                                }
                            }

                            if (printParentName) {
                                if (!TextUtils.isEmpty(od.getParentName())) {
                                    sb.append("[" + getOrderDishName(od.getParentName()) + "] ");
                                }
                            }
                        } else {
                            // A top-level row becomes the parent that following children are
                            // compared with.
                            parent_global_id = od.getInitialCreateTime();
                        }
                    } else {
                        statusMsg1 = "";
                    }

                    sb.append(getOrderDishName(dishName));

                    // With font size above 2, or in HTML, the price joins the name as " - price"
                    // and the price column is left empty.
                    if (fontSize > 2 || showHTML) {
                        if (!TextUtils.isEmpty(pri)) {
                            sb.append(" - " + pri);

                            pri = "";
                        }
                    }

                    // Text output is HTML-encoded once here, held items included.
                    if (showHTML) {
                        String text = sb.toString();
                        sb.setLength(0);
                        sb.append(formatterHTML.htmlEncode(text));
                    }

                    /*
                     * Append comments
                     */
                    String comment = od.getComment(true, false);
                    // Comment parts are split on commas, trimmed, and blank parts dropped.
                    // Example: "no ice, , less sugar" becomes the two lines "* no ice" and "* less
                    // sugar"; in HTML they are encoded and wrapped in mark.
                    if (!TextUtils.isEmpty(comment)) {
                        String[] lcomment = comment.split(",");
                        StringBuilder temp = new StringBuilder();
                        for (String ccomment : lcomment) {
                            if (!TextUtils.isEmpty(ccomment.trim())) {
                                temp.append("\n* " + ccomment.trim());
                            }
                        }
                        if (showHTML)
                            sb.append("<mark>" + formatterHTML.htmlEncode(temp.toString()) + "</mark>");
                        else
                            sb.append(temp.toString());
                    }

                    /*
                     * Append seat
                     */
                    if (!TextUtils.isEmpty(seat)) {
                        if (showHTML)
                            sb.append(formatterHTML.htmlEncode("\n  [ " + seat + " ]"));
                        else
                            sb.append("\n  [ " + seat + " ]");
                    }

                    // Text output hands highlight to printItem; HTML output adds the strike or
                    // mark tags itself.
                    if (!showHTML)
                        formatter.printItem(sb.toString(), quantity, pri, fontSize, highlight, true);
                    else {
                        // Held items are wrapped in strike and highlighted items in mark, without
                        // re-encoding, because their text is already encoded.
                        if (hold) sb = new StringBuilder("<strike>" + sb.toString() + "</strike>");
                        else if (highlight) sb = new StringBuilder("<mark>" + sb.toString() + "</mark>");
                        if (hold) statusMsg1 = "<strike>" + statusMsg1 + "</strike>";

                        quantity = "<big><b>" + quantity + "</b></big>";

                        // The HTML printItem takes the quantity, the line text and the status
                        // cell, in that order.
                        formatterHTML.printItem(quantity, sb.toString(), statusMsg1, fontSize, false, true, false);
                    }


                    bPrinted = true;
                } else
                    continue;
            } catch (Exception e) {
                Log.e("PrintJob", "getAll has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }

        // The move and status summaries are repeated after the items, in reverse order from the
        // top.
        if(fromTableMsg != null)
            formatter.printItem(fromTableMsg, "", "", fontSize, true, true);

        if (statusMsg != null)
            formatter.printItem(statusMsg, "", "", fontSize, true, true);

        // With the order-footer preference on and a source line, the footer shows source in bold
        // and then the user; otherwise only the user, plus a blank line for font size 2 or more.
        // The slip footer text is then expanded through UpdateData.
        if (bPrinted) {
            if (PrefManager.getOrderFooter(manager.getContext()) && source != null) {
                formatter.printMsg("\n");
                formatter.printMsg(source, Formatter.Align.LEFT, fontSize, true);

                if (!TextUtils.isEmpty(header.getUser()))
                    formatter.printMsg("(by " + header.getUser() + ")", Formatter.Align.LEFT, fontSize, false);

                formatter.printMsg("\n");
            }
            else
            {
                if (!TextUtils.isEmpty(header.getUser()))
                    formatter.printMsg("\n(by " + header.getUser() + ")", Formatter.Align.LEFT, fontSize, false);

                if (fontSize >= 2)
                    formatter.printMsg("\n");
            }

            String msg = printerSetting.getOrderSlipFooter();

            if (!TextUtils.isEmpty(msg)) {
                if (updateData == null)
                    updateData = new UpdateData(manager, lOrder, printerSetting, location, tableInfo, showHTML);

                msg = updateData.parse(msg);

                formatter.printMsg(msg);
            }

            return formatter.getOutput();
        } else {
            return null;
        }
    }

    /**
     * Splits the order into pages: each page starts at one row, carries its own copy of the header
     * and keeps the following set-meal children of that row. Barcode mode, break-page mode and the
     * last row end a page after one item. Returns a list of page outputs, with bitmaps wrapped in
     * BitmapWithID, or null when no page printed anything.
     */
    public Object getIndividual(PrinterSetting printerSetting) {

        if (lOrder == null || lOrder.size() == 0)
            return null;

        // Order mode 3 gives one page per unit of quantity.
        boolean breakPage = printerSetting.getOrderMode() == 3;

        OrderDetail header = lOrder.get(0);
        Object result;
        boolean bPrinted;

        int fontSize = printerSetting.getFontType();
        List<Object> l = new ArrayList<>();

        DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        Date date = new Date();
        TableInfo tableInfo = new TableInfo();
        tableInfo.set(header.getTableNo());
        String source;
        String suffix;
        UpdateData updateData = null;
        int counter = 0;
        int get_quantity = 0;

        Map<Long, Long> location = printerSetting.getLocation();

        //highlight set content
        if (printerSetting.getOrderMode() == 4) {
            // Children with a parent name are grouped under the parent name plus the parent global
            // id, so they can be attached to their parent below.
            Map<String, List<OrderDetail>> map = new HashMap<>();

            /*
             * Sort key and array
             */
            for (int i = 0; i < lOrder.size(); i++) {
                OrderDetail od = lOrder.get(i);
                if (!TextUtils.isEmpty(od.getParentName())) {
                    String key = od.getParentName() + "_" + Long.toString(od.getParentGlobalId());

                    if (map.get(key) == null) {
                        map.put(key, new ArrayList<OrderDetail>());
                    }
                    map.get(key).add(od);
                }
            }

            List<OrderDetail> _lOrder = new ArrayList<>();
            /*
             * Bind relation
             */
            for (int i = 0; i < lOrder.size(); i++) {
                OrderDetail od = lOrder.get(i);

                if (od.getDishId() == OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL)
                    continue;

                OrderDetail _od = od.clone();
                /*
                 * Set Meal Body
                 */
                if (TextUtils.isEmpty(od.getParentName())) {
                    // Each unit of a top-level row is added with quantity 1, followed by its
                    // children. The same clone is added once per unit, so those entries are one
                    // object. Rows with a parent name reach the new list only through this lookup.
                    int c = od.getQuantity();
                    Map<String, Integer> moreInformation = new HashMap<>();
                    for (int j = 1; j <= c; j++) {

                        _od.setQuantity(1);
                        _lOrder.add(_od);

                        String key_init  = od.getDishName() + "_" + Long.toString(od.getInitialCreateTime());
                        String key_boot  = od.getDishName() + "_" + Long.toString(od.getCreateTime());

                        // Children are looked up by dish name plus initial create time first, then
                        // by dish name plus create time.
                        if (map.get(key_init) != null || map.get(key_boot) != null) {
                            String key = key_init;
                            if (map.get(key_init) == null) key = key_boot;

                            List<OrderDetail> lSetMeal = map.get(key);

                            for (int k = 0; k < lSetMeal.size(); k++) {
                                OrderDetail _od_temp = lSetMeal.get(k);
                                OrderDetail _od_setmeal = _od_temp.clone();

                                int c_body_num = _od_temp.getQuantity();

                                /*
                                 * Appending set meal
                                 */
                                if ((c_body_num % c) == 0) {
                                    // A child quantity divisible by the parent quantity is split
                                    // evenly: parent 2 and child 4 give child quantity 2 under
                                    // each unit.
                                    c_body_num /= c;
                                }
                                /*
                                 * More called
                                 */
                                else {
                                    // Otherwise the whole child quantity goes to the first unit
                                    // only: parent 2 and child 3 add the child with quantity 3
                                    // under the first unit, record 3 for that dish id, and skip it
                                    // under the second unit since 3 is not below 3.
                                    String mkey = Long.toString(_od_temp.getDishId());
                                    int n = 0;
                                    if (mkey != null && moreInformation.get(mkey) != null) {
                                        n = moreInformation.get(mkey);
                                    }
                                    if (n < c_body_num) {
                                        moreInformation.put(mkey, n + c_body_num);
                                    } else {
                                        continue;
                                    }
                                }
                                _od_setmeal.setQuantity(c_body_num);
                                _lOrder.add(_od_setmeal);
                            }
                        }
                    }
                }
            }
            // The expanded list replaces the field and drives the pages below; discount rows were
            // left out of it.
            lOrder = _lOrder;
        }

        // Each pass of this loop builds one page starting at counter; UpdateData is created on the
        // first non-empty prefix and reused.
        do {
            OrderDetail first = lOrder.get(counter);

            suffix = printerSetting.getOrderSlipPrefix();
            if (!TextUtils.isEmpty(suffix)) {
                if (updateData == null)
                    updateData = new UpdateData(manager, lOrder, printerSetting, location, tableInfo, showHTML);

                suffix = updateData.parse(suffix);
            } else suffix = "";

            // A null list keeps the graphics row estimate at its base of 30 for each page.
            Formatter formatter = getFormatter(printerSetting, null);

            // In barcode mode the title uses the global id of the page's first row instead of the
            // receipt number.
            if (printBarCode)
                formatter.setTitle(suffix + DishManager.formatOrderNo(first.getGlobalId()), fontSize);
            else
                formatter.setTitle(suffix + DishManager.formatOrderNo(header.getReceiptNo()), fontSize);

            if (tableInfo.getSource().compareTo("s") == 0) {
                formatter.addInfo("S", tableInfo.getContent());
                source = "S: " + tableInfo.getContent();
            } else if (tableInfo.getSource().compareTo("f") == 0) {
                formatter.addInfo("F", tableInfo.getContent());
                source = "F: " + tableInfo.getContent();
            } else if (tableInfo.getSource().compareTo("i") == 0) {
                formatter.addInfo("I", tableInfo.getContent());
                source = "I: " + tableInfo.getContent();
            } else {
                // For other sources the table and pax always share one line, with no pax
                // preference check, and are bold at font size 2 or more.
                source = "T: " + TableInfo.removeKeywords(tableInfo.getContent());
                source = source + " | P: " + header.getPax();

                if (fontSize >= 2)
                    formatter.addInfoBold("", source, fontSize);
                else
                    formatter.addInfo("", source);
            }

            if (header.getConfirmOrderTime() != 0)
                formatter.addInfo("Time", dateFormat.format(header.getConfirmOrderTime()));
            else
                formatter.addInfo("Time", dateFormat.format(header.getModifiedTime()));

            formatter.printLine();
            bPrinted = false;
            // itemCount counts the items already on this page; the first item of a page is always
            // given its parent name when it is a set-meal child.
            int itemCount = 0;
            int next;
            // Items join the page while the next row is a child of the page's first row.
            do {
                OrderDetail od = lOrder.get(counter);
                next = counter + 1;
                boolean bMerged = false;

                if (od.getDishId() != OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) {
                    try {
                        Dish dish = manager.getDish(od.getDishId());

                        // A row not routed to this printer, or whose dish has a print-prepare
                        // value other than 1, ends the page without an item; a page with nothing
                        // printed is dropped, but counter still moves past the row.
                        if ((!location.containsKey(-1L) && !location.containsKey(od.getDepartmentId())
                                && !(location.containsKey(-2L) && !tableInfo.getTableNo().contains("[NPT]"))
                                && !(location.containsKey(-3L) && tableInfo.getTableNo().contains("[NPT]")))
                                || (dish != null && dish.getPrintPrepare() != 1))
                            break;

                        StringBuilder sb = new StringBuilder();
                        boolean print;
                        int statusMessage = od.getStatus();
                        // print doubles as the highlight flag: cancelled or zero rows and statuses
                        // outside the range above WAITING_COOKING up to DELIVERED get a
                        // highlighted status line, while rows inside that range are highlighted
                        // only when moved from another table.
                        if (statusMessage == OrderDetail.STATUS.CANCEL || od.getQuantity() == 0) {
                            sb.append(OrderDetail.convertStatusToShortString_v2(OrderDetail.STATUS.CANCEL) + "\n");
                            print = true;
                        } else if (od.getStatus() <= OrderDetail.STATUS.DELIVERED && od.getStatus() > OrderDetail.STATUS.WAITING_COOKING) {
                            if (!TextUtils.isEmpty(header.getFromTableNo())
                                    && !od.getTableNo().equals(header.getFromTableNo())) {
                                sb.append("Tbl " + header.getFromTableNo() + "->Tbl " + od.getTableNo() + "\n");
                                print = true;
                            } else
                                print = false;
                        } else {
                            sb.append(OrderDetail.convertStatusToShortString_v2(od.getStatus()) + "\n");
                            print = true;
                        }

                        int c = od.getQuantity();

                        String quantity, pri;

                        /* break a multi-quantity item into one page per unit */
                        if (breakPage && (get_quantity > 0 || c > 1)) {
                            // get_quantity keeps the row's original quantity across pages. Example
                            // with quantity 3: pages show [3/3], [2/3] and [1/3], each with
                            // quantity 1; next-- makes the following page revisit the same row
                            // with its quantity reduced, and the last page restores 3.
                            if(get_quantity==0) get_quantity=c;

                            sb.append("[" + c + "/" + Integer.toString(get_quantity) + "] ");
                            if (c > 1) {
                                od.setQuantity(c - 1);
                                next--;
                                quantity = "1";
                            } else {
                                od.setQuantity(get_quantity);
                                quantity = "1";
                                get_quantity=0;
                            }
                        } else
                            quantity = Integer.toString(c);

                        if (printPriceName == 1) {
                            String temp = od.getPriceName();

                            if (TextUtils.isEmpty(temp))
                                temp = manager.formatPrice(od.getPriceValue() * od.getQuantity(), false);

                            pri = temp;
                        } else if (printPriceName == 2) {
                            pri = manager.formatPrice(od.getPriceValue() * od.getQuantity(), false);
                        } else
                            pri = "";

                        // A set-meal child gets its parent name in brackets when printParentName
                        // is on or it is the first item on the page; then the prefix, and "c x "
                        // for a quantity above 1, go in front and the quantity column is blanked.
                        if (!TextUtils.isEmpty(od.getParentName())) {
                            if (printParentName || itemCount == 0) {
                                sb.append(" [" + getOrderDishName(od.getParentName()) + "] ");
                            }

                            if(c>1)
                                sb.insert(0,c+" x "+setMealPrefix);
                            else
                                sb.insert(0,setMealPrefix);

                            quantity="";
                        }

                        sb.append(getOrderDishName(od.getDishName()));

                        if (fontSize > 2) {
                            if (!TextUtils.isEmpty(pri)) {
                                sb.append(" - " + pri);
                                pri = "";
                            }
                        }

                        if (!TextUtils.isEmpty(od.getSeat()))
                            sb.append("\n  [ " + od.getSeat() + " ]");

                        if (!TextUtils.isEmpty(od.getComment(true,false))) {
                            String str = od.getComment(true,false);

                            String[] lcomment = str.split(",");
                            for (String ccomment : lcomment) {
                                if (!TextUtils.isEmpty(ccomment.trim())) {
                                    sb.append("\n* " + ccomment.trim());
                                }
                            }
                        }
                        formatter.printItem(sb.toString(), quantity, pri, fontSize, print, true);
                        bPrinted = true;

                        // Barcode and break-page modes print one item per page; the last row ends
                        // the page too.
                        if (printBarCode || breakPage || next >= lOrder.size())
                            break;

                        /* keep set meal items on the same page as their parent */
                        OrderDetail n = lOrder.get(next);
                        // The page continues only when the next row's parent global id matches the
                        // page's first row by initial create time or by create time.
                        bMerged = n.getParentGlobalId() == first.getInitialCreateTime();
                        if (n.getParentGlobalId() == first.getCreateTime())
                            bMerged = true;

                        itemCount++;
                    } catch (Exception e) {
                        // Any exception ends the current page; items already printed on it are
                        // kept.
                        break;
                    }
                }

                // Discount rows leave bMerged false and so also end the page.
                if (!bMerged)
                    break;

                counter = next;
            } while (true);

            // Footer lines follow the same rules as in getAll.
            if (bPrinted) {
                if (PrefManager.getOrderFooter(manager.getContext()) && source != null) {
                    formatter.printMsg("\n");
                    formatter.printMsg(source, Formatter.Align.LEFT, fontSize, true);

                    if (!TextUtils.isEmpty(header.getUser()))
                        formatter.printMsg("(by " + header.getUser() + ")", Formatter.Align.LEFT, fontSize, false);

                    formatter.printMsg("\n");
                }
                else
                {
                    if (!TextUtils.isEmpty(header.getUser()))
                        formatter.printMsg("\n(by " + header.getUser() + ")", Formatter.Align.LEFT, fontSize, false);

                    if (fontSize >= 2)
                        formatter.printMsg("\n");
                }


                String msg = printerSetting.getOrderSlipFooter();

                if (!TextUtils.isEmpty(msg)) {
                    if (updateData == null)
                        updateData = new UpdateData(manager, lOrder, printerSetting, location, tableInfo, showHTML);

                    msg = updateData.parse(msg);

                    formatter.printMsg(msg);
                }

                result = formatter.getOutput();

                // Bitmap output is wrapped in BitmapWithID; the global id of the page's first row
                // is attached only when the barcode preference, read again here, is on.
                if(result instanceof Bitmap) {
                    BitmapWithID bitmapWithID = new BitmapWithID();
                    bitmapWithID.b = (Bitmap) formatter.getOutput();

                    if (PrefManager.getOrderBarcode(manager.getContext()))
                        bitmapWithID.globalId = first.getGlobalId();

                    l.add(bitmapWithID);
                } else
                    l.add(result);
            }

            // After the last row the collected pages are returned, or null if no page printed
            // anything.
            if (next >= lOrder.size()) {
                if (l.isEmpty())
                    result = null;
                else
                    result = l;

                break;
            }

            counter = next;
        } while (true);

        return result;
    }

    @Override
    public String getString() {
        // Describes the job as "Print " followed by getOrderString over the current, possibly
        // re-sorted, detail list.
        return "Print " + getOrderString(manager, lOrder);
    }

    /**
     * Builds a 25 x 15 mm label program: order number and title on the first line, item1 on the
     * second, and item2 with the running count [num/max_id] on the third.
     */
    private String getLabel2(String title, String item1, String item2, String orderNo, int num, int max_id) {

        String line1 = String.format("TEXT 2,10,\"2\",0,1,1,\"%s %s\"\r\n", orderNo, title);
        String line2 = "TEXT 2,44,\"4\",0,1,1,\"" + item1 + "\"\r\n";
        String str = "GAP 0 0\r\n" +
                "SIZE 25 mm, 15 mm\r\n" +
                "CLS\r\n" +
                "DIRECTION 1,0\r\n" +
                line1 +
                line2 +
                String.format("TEXT 2,88,\"3\",0,1,1,\"%s [%d/%d]\"\r\n", item2, num, max_id) +
                "PRINT 1,1\r\n";

        return str;
    }

    /**
     * Builds a 60 x 40 mm label: the title, four text lines at fixed heights, then a last line
     * "[num/max_id] line5 / line6"; the callers pass the table as line5 and "No " plus the order
     * number as line6.
     */
    private String getLabel3(String title, String line1, String line2, String line3, String line4, String line5, String line6, int num, int max_id) {
        String line = String.format("TEXT 8,20,\"5\",0,1,1,\"%s\"\r\n", title);
        String line1$ = "TEXT 8,80,\"3\",0,1,1,\"" + line1 + "\"\r\n";
        String line2$ = "TEXT 8,130,\"4\",0,1,1,\"" + line2 + "\"\r\n";
        String line3$ = "TEXT 8,170,\"4\",0,1,1,\"" + line3 + "\"\r\n";
        String line4$ = "TEXT 8,210,\"4\",0,1,1,\"" + line4 + "\"\r\n";

        return "GAP 0 0\r\n" +
                "SIZE 60 mm, 40 mm\r\n" +
                "CLS\r\n" +
                "DIRECTION 1,0\r\n" +
                line +
                line1$ +
                line2$ +
                line3$ +
                line4$ +
                String.format("TEXT 8,280,\"3\",0,1,1,\"[%d/%d] %s / %s\"\r\n", num, max_id, line5, line6) +
                "PRINT 1,1\r\n";
    }

    /**
     * Builds a 60 x 40 mm label with table and order number on the left, a zero-padded count such
     * as [03/12] on the right, five name lines, the price and a footer line.
     */
    private String getLabel4(String footer, String line1, String line2, String line3, String line4, String line5, String price, String table, String orderNo, int num, int max_id) {
        String header$ = String.format("TEXT 8,20,\"4\",0,1,1,\"%s%s\"\r\n", table, orderNo);
        String num$ = String.format("TEXT 330,20,\"3\",0,1,1,\"[%02d/%02d]\"\r\n", num, max_id);
        String line1$ = "TEXT 8,80,\"4\",0,1,1,\"" + line1 + "\"\r\n";
        String line2$ = "TEXT 8,120,\"3\",0,1,1,\"" + line2 + "\"\r\n";
        String line3$ = "TEXT 8,155,\"3\",0,1,1,\"" + line3 + "\"\r\n";
        String line4$ = "TEXT 8,190,\"3\",0,1,1,\"" + line4 + "\"\r\n";
        String line5$ = "TEXT 8,225,\"3\",0,1,1,\"" + line5 + "\"\r\n";
        String price$ = "TEXT 8,260,\"2\",0,1,1,\"" + price + "\"\r\n";
        String footer$ = "TEXT 8,290,\"3\",0,1,1,\"" + footer + "\"\r\n";

        return "GAP 0 0\r\n" +
                "SIZE 60 mm, 40 mm\r\n" +
                "CLS\r\n" +
                "DIRECTION 1,0\r\n" +
                header$ +
                num$ +
                line1$ +
                line2$ +
                line3$ +
                line4$ +
                line5$ +
                price$ +
                footer$ +
                "PRINT 1,1\r\n";
    }

    /* Length given in a tag such as "#NAME1:16#" */
    int getTagLen(String tag)
    {
        // Reads the number between the first colon and the following #: "#NAME1:16#" gives 16. A
        // tag without a colon, such as "#ORDER#", yields an empty string, which fails to parse, so
        // the length is 0.
        String s = tag.substring(tag.indexOf(":")+1, tag.indexOf("#", tag.indexOf(":")+1));

        int len;

        try {
            len = Integer.parseInt(s);
        } catch (Exception e) {
            len = 0;
        }

        return len;
    }

    /* Splits the text into words spread over the numbered tags of the layout */
    String[] getString(String layout, String s, String tag) {
        // Wraps s over the numbered slots #NAME1, #NAME2 and so on (or the #COMMENT slots), each
        // sized by its tag length; with no first slot the result is empty. Example: "Chicken Rice
        // Large" with #NAME1:10# and #NAME2:10# gives "Chicken" and "Rice Large".
        List<String> l = new ArrayList<>();
        int i = 1;

        String itemTag = getTag(layout, tag + Integer.toString(i));

        if (itemTag != null) {
            int maxLen = getTagLen(itemTag);

            if (s.length() > maxLen) {
                String sItems[] = s.split(" ");
                String tmp = sItems[0];
                int tagNo = 2;

                for (; i < sItems.length; i++) {
                    String word = sItems[i].trim();

                    // The fit test adds the two lengths without counting the joining space; words
                    // starting with a comma are attached without a space.
                    if (tmp.length() + word.length() <= maxLen) {
                        if (word.startsWith(","))
                            tmp += word;
                        else
                            tmp += " " + word;
                    } else {
                        l.add(tmp);
                        itemTag = getTag(layout, tag + Integer.toString(tagNo++));

                        // When the slots run out, the word that did not fit becomes the last entry
                        // and any later words are dropped.
                        if (itemTag == null) {
                            tmp = word;
                            break;
                        }
                        maxLen = getTagLen(itemTag);
                        tmp = word;
                    }
                }
                l.add(tmp);
            } else
                l.add(s);
        }

        return l.toArray(new String[l.size()]);
    }

    /**
     * Returns the tag text from the first occurrence of t through the next #, such as "#NAME1:16#"
     * for t "#NAME1", or null when t is absent.
     */
    public String getTag(String layout, String t) {
        String tag;

        int idx = layout.indexOf(t);
        if (idx >= 0) {
            tag = layout.substring(idx, layout.indexOf("#", idx + 1) + 1);
        } else {
            tag = null;
        }

        return tag;
    }

    /**
     * Fills a customised label layout by replacing placeholder tags with values; tags that are
     * present but have no value are replaced with an empty string. The result is reported through
     * DishManager.eventInfo and returned as the printer program.
     */
    private String getLabelGeneric(String layout, String s, String comment, String pri, String table, String pax, String agentId, String hash, long receiptNo, int num, int max_id, long orderTime, String providerFooter) {
        String[] a1, b1;
        String tag;

        String line = "";
        String date = "";

        // Layouts store line breaks as the literal two-character escapes backslash-r backslash-n:
        // real line breaks are removed, the text is split on those escapes, and each trimmed line
        // is joined back with a real CRLF.
        String []lline = layout.replaceAll("\n", "").replaceAll("\r", "").split(Pattern.quote("\\")+"r"+Pattern.quote("\\")+"n");
        int len;

        StringBuilder sb = new StringBuilder();
        for (len = 0; len < lline.length; len++) {
            sb.append(lline[len].trim()+"\r\n");
        }
        layout = sb.toString();
        if (!TextUtils.isEmpty(s))
            b1 = getString(layout, s, "#NAME");
        else
            b1 = null;

        if (!TextUtils.isEmpty(comment)) {
            a1 = getString(layout, comment, "#COMMENT");
        } else
            a1 = null;

        // Up to ten name slots and five comment slots are filled; slots beyond the wrapped text
        // become empty.
        for (len = 0; len < 10; len++) {
            tag = getTag(layout, "#NAME" + Integer.toString(len + 1));

            if (tag == null)
                continue;
            if (b1 == null || len >= b1.length)
                s = "";
            else
                s = b1[len];

            layout = layout.replace(tag, s);
        }

        for (len = 0; len < 5; len++) {
            tag = getTag(layout, "#COMMENT" + Integer.toString(len + 1));

            if (tag == null)
                continue;
            if (a1 == null || len >= a1.length)
                comment = "";
            else
                comment = a1[len];

            layout = layout.replace(tag, comment);
        }

        // #PRICENAME is replaced before #PRICE because getTag finds #PRICE by a plain substring
        // search, which would otherwise match the start of #PRICENAME. It receives the detail's
        // price name, passed in as providerFooter.
        tag = getTag(layout, "#PRICENAME");

        if (tag != null) {
            if (!TextUtils.isEmpty(providerFooter))
                layout = layout.replace(tag, providerFooter);
            else
                layout = layout.replace(tag, "");
        }

        tag = getTag(layout, "#PRICE");

        if (tag != null) {
            if (!TextUtils.isEmpty(pri))
                layout = layout.replace(tag, pri);
            else
                layout = layout.replace(tag, "");
        }

        tag = getTag(layout, "#PAX");

        if (tag != null) {
            if (!TextUtils.isEmpty(pax))
                layout = layout.replace(tag, pax);
            else
                layout = layout.replace(tag, "");
        }

        tag = getTag(layout, "#TABLE");

        if (tag != null) {
            if (!TextUtils.isEmpty(table))
                layout = layout.replace(tag, table);
            else
                layout = layout.replace(tag, "");
        }

        tag = getTag(layout, "#AGENT");

        if (tag != null) {
            if (!TextUtils.isEmpty(agentId))
                layout = layout.replace(tag, agentId);
            else
                layout = layout.replace(tag, "");
        }
        tag = getTag(layout, "#MEMBER");

        if (tag != null) {
            if (!TextUtils.isEmpty(hash))
                layout = layout.replace(tag, hash);
            else
                layout = layout.replace(tag, "");
        }

        // The order number is cut to its last N digits, with N taken from the tag and 4 when
        // absent: receipt 123456 with "#ORDER#" prints 3456, and with "#ORDER:2#" prints 56.
        tag = getTag(layout, "#ORDER");

        if (tag != null) {
            len = getTagLen(tag);
            if (len == 0) len = 4;
            String o = Long.toString(receiptNo);
            if (o.length()>len) o = o.substring(o.length()-len);
            if (!TextUtils.isEmpty(o))
                layout = layout.replace(tag, o);
            else
                layout = layout.replace(tag, "");
        }

        tag = getTag(layout, "#CUR_COUNT");

        if (tag != null)
            layout = layout.replace(tag, Integer.toString(num));

        tag = getTag(layout, "#TOTAL_COUNT");

        if (tag != null)
            layout = layout.replace(tag, Integer.toString(max_id));

        // The number in #TIME, or in #DATE when there is no #TIME, is added to the order time as
        // seconds before formatting, so "#TIME:60#" shows the time one minute later. With no
        // positive order time both are blank.
        tag = getTag(layout, "#TIME");
        String tag1 = getTag(layout, "#DATE");

        len = 0;
        if (tag != null)
            len = getTagLen(tag);
        else if(tag1 != null)
            len = getTagLen(tag1);

        if (orderTime > 0) {
            DateFormat dateFormat = new SimpleDateFormat("dd-MMM");
            DateFormat timeFormat = new SimpleDateFormat("HH:mm");

            Date date1 = new Date();

            date1.setTime(orderTime + (len * 1000));

            date = dateFormat.format(date1);
            line = timeFormat.format(date1);
        }

        if(tag1 != null){
            layout = layout.replace(tag1, date);
        }
        if (tag != null) {
            layout = layout.replace(tag, line);
        }

        DishManager.eventInfo("PrintJob", layout);

        return layout;
    }

    /**
     * Renders a label through the graphics formatter set up with 300 rows; the footer joins table,
     * order number and the zero-padded count, such as "T5#42   [03/12]". Exceptions reach the
     * caller, which reports them.
     */
    private Object getLabelGraphic(PrinterSetting printerSetting, String title, String content, String time, String price, String table, String orderNo, int num, int count) throws Exception {
        FormatGraphics f = (FormatGraphics)manager.getUI().getPrinterGraphics();

        f.setup(manager.getContext(), printerSetting, printerSetting.getCol(), 300, null);

        String footer = String.format("%s%s   [%02d/%02d]", table, orderNo, num, count);

        f.printLabel(manager.getContext(), title, footer, time, content);

        return f.getOutput();
    }

    /**
     * Builds a 40 x 30 mm label: table and order number with a zero-padded count on the first row,
     * five lines, then the footer; the 950–959 branch passes the price in the fifth slot.
     */
    private String getLabel5(String footer, String line1, String line2, String line3, String line4, String line5, String table, String orderNo, int num, int max_id) {
        String header$ = String.format("TEXT 8,10,\"2\",0,1,1,\"%s%s\"\r\n", table, orderNo);
        String num$ = String.format("TEXT 190,10,\"2\",0,1,1,\"[%02d/%02d]\"\r\n", num, max_id);
        String line1$ = "TEXT 8,45,\"2\",0,1,1,\"" + line1 + "\"\r\n";
        String line2$ = "TEXT 8,80,\"2\",0,1,1,\"" + line2 + "\"\r\n";
        String line3$ = "TEXT 8,110,\"2\",0,1,1,\"" + line3 + "\"\r\n";
        String line4$ = "TEXT 8,140,\"2\",0,1,1,\"" + line4 + "\"\r\n";
        String line5$ = "TEXT 8,170,\"2\",0,1,1,\"" + line5 + "\"\r\n";
        String footer$ = "TEXT 8,200,\"2\",0,1,1,\"" + footer + "\"\r\n";

        return "GAP 0 0\r\n" +
                "SIZE 40 mm, 30 mm\r\n" +
                "CLS\r\n" +
                "DIRECTION 1,0\r\n" +
                header$ +
                num$ +
                line1$ +
                line2$ +
                line3$ +
                line4$ +
                line5$ +
                footer$ +
                "PRINT 1,1\r\n";
    }

    /**
     * Builds a 25 x 15 mm label with item2 and the count on the first line and item1 below.
     */
    private String getLabel(String item1, String item2, int num, int max_id) {
        String line1 = String.format("TEXT 2,11,\"3\",0,1,1,\"%s  [%d/%d]\"\r\n", item2, num, max_id);
        String line2 = "TEXT 2,58,\"5\",0,1,1,\"" + item1 + "\"\r\n";
        String str = "GAP 0 0\r\n" +
                "SIZE 25 mm, 15 mm\r\n" +
                "CLS\r\n" +
                "DIRECTION 1,0\r\n" +
                line1 +
                line2 +
                "PRINT 1,1\r\n";

        return str;
    }

    /**
     * Keys of the rows already labelled in the current label run, each made of a parent id and a
     * department id; cleared at the start of getPrintIndividualForLabel.
     */
    HashSet<String> printedItem = new HashSet<>();

    /**
     * A set-meal child uses its parent global id and a top-level row its own initial create time,
     * so a parent and its children in the same department share one key. Example: a parent with
     * initial create time 42 in department 7 and its child both give "42_7".
     */
    boolean isPrintedItem(OrderDetail od) {

        long parent_id = od.getInitialCreateTime();

        if (od.getParentGlobalId() > 0)
            parent_id = od.getParentGlobalId();

        String key = parent_id + "_" + od.getDepartmentId();

        return printedItem.contains(key);
    }

    /**
     * Records the same key that isPrintedItem checks.
     */
    void addPrintedItem(OrderDetail od) {

        long parent_id = od.getInitialCreateTime();

        if (od.getParentGlobalId() > 0) {
            parent_id = od.getParentGlobalId();
        }

        String key = parent_id + "_" + od.getDepartmentId();

        printedItem.add(key);
    }

    void resetPrintedItem() {
        printedItem.clear();
    }

    /**
     * Pairs a label name with the extra price summed from set-meal children folded into it.
     */
    class NamePrice
    {
        String name;
        Double price;

        NamePrice(String name, Double price)
        {
            this.name = name;
            this.price = price;
        }
    }

    /**
     * Builds the label name for d and, in set-meal mode 2, appends the children of the same
     * department with their share of the price; those children are marked printed so the label
     * loop skips them. Mode 1 marks nothing, leaving children to get their own labels.
     */
    private NamePrice getNameWithSetMeal(OrderDetail d, List<OrderDetail> lOrder, boolean formula1, int setMealMode)
    {
        String name;
        Dish dish;
        Double price = 0.;

        // Modes 0 and 2 mark d itself, so another row with the same key is not labelled again in
        // this run.
        if (setMealMode != 1) addPrintedItem(d);

        StringBuilder sb = new StringBuilder();

        // formula1 removes spaces and then turns dots into spaces after getOrderDishName:
        // "Hot.Milk Tea" becomes "Hot MilkTea".
        if (formula1)
            sb.append(getOrderDishName(d.getDishName()).replace(" ", "").replace(".", " "));
        else
            sb.append(getOrderDishName(d.getDishName()));

        int dq = d.getQuantity();

        //add set meal items of the same department
        if (setMealMode ==0 || setMealMode==2) {
            // Children point at the parent through their parent global id; a top-level d uses its
            // own initial create time as that id. Dishes with a print-prepare value of 0 or below
            // are skipped, and mode 0 skips every child.
            long parent_id = d.getParentGlobalId();
            if (parent_id <= 0)
                parent_id = d.getInitialCreateTime();

            for (OrderDetail od: lOrder) {
                if (d.getInitialCreateTime() == od.getInitialCreateTime()) continue;

                dish = manager.getDish(od.getDishId());

                if (dish != null && dish.getPrintPrepare() <= 0) continue;

                if (od.getParentGlobalId() == parent_id) {
                    if (setMealMode<=0) continue;

                    if (od.getDepartmentId() != d.getDepartmentId()) continue;

                    addPrintedItem(od);

                    String name_temp = getOrderDishName(od.getDishName());
                    // q is the child quantity per parent unit, using integer division: parent 2
                    // and child 4 give q 2, appended as ", 2xFries", and the child's formatted
                    // price is added twice.
                    int q = od.getQuantity()/dq;

                    price += manager.getPriceFormatted(formatter, od.getPriceValue())*q;

                    if (formula1) name_temp = name_temp.replace(" ", "").replace(".", " ");

                    if (q<=1)
                        sb.append(", "+name_temp);
                    else
                        sb.append(String.format(", %dx%s", q, name_temp));
                }
            }
        }

        name = sb.toString();

        return new NamePrice(name, price);
    }

    /**
     * Produces one label per unit of each routed row, as printer command strings, a generic layout
     * or a graphic, chosen by printer type and order mode; returns the list, or null when nothing
     * was produced.
     */
    public Object getPrintIndividualForLabel(PrinterSetting printerSetting) {
        if (lOrder == null || lOrder.size() == 0)
            return null;

        // Setting "1" gives mode 1, where children are labelled on their own; "2" gives mode 2,
        // where same-department children are folded into the parent; anything else gives mode 0,
        // where children get no label.
        String setMealValue = printerSetting.getPrintSetMealItem();
        int setMealMode = 0;

        if (!TextUtils.isEmpty(setMealValue)) {
            if (setMealValue.compareTo("1")==0)
                setMealMode=1;
            else if (setMealValue.compareTo("2")==0)
                setMealMode=2;
        }

        OrderDetail header = lOrder.get(0);

        Map<Long, Long> location = printerSetting.getLocation();

        long orderNo = header.getReceiptNo();
        // The agent code, when present, replaces the queue number on labels.
        String orderNo$ = !TextUtils.isEmpty(header.getAgentCode()) ? header.getAgentCode(): manager.formatQueueNo(orderNo);

        String table = TableInfo.removeKeywords(header.getTableNo());

        // formula1 name formatting applies only in mode 0 on printer types 960–969.
        boolean formula1 = setMealMode==0 && (printerSetting.getType()>=960 && printerSetting.getType()<970);

        // total_num is the denominator of the label count: quantities of non-cancelled top-level
        // rows, plus children in mode 1, counted over the whole list before routing.
        int total_num = 0;
        for (OrderDetail od : lOrder) {
            if (od.getStatus() != OrderDetail.STATUS.CANCEL && (od.getParentGlobalId() <= 0 || setMealMode==1))
                total_num += od.getQuantity();
        }

        // printedItem is emptied first, so keys left from an earlier run on this instance do not
        // suppress labels.
        resetPrintedItem();
        List<Object> l = new ArrayList<>();

        String title = null;
        String description = null;
        int counter = 0;

        for (OrderDetail od : lOrder) {
            if (od.getDishId() == OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL)
                continue;

            // Mode 2 lets children through this check too, but those folded into a same-department
            // parent are already marked and skipped.
            if (od.getStatus() != OrderDetail.STATUS.CANCEL && (od.getParentGlobalId() <= 0 || setMealMode >= 1)) {
                if (!isPrintedItem(od)) {
                    boolean print = printerSetting instanceof TesterPrinter ||
                            (location.containsKey(-2L) && !header.getTableNo().contains("[NPT]")) ||
                            (location.containsKey(-3L) && header.getTableNo().contains("[NPT]")) ||
                            (location.containsKey(-1L) || location.containsKey(od.getDepartmentId()));

                    if (print) {
                        Dish dish1 = manager.getDish(od.getDishId());

                        // A routed dish with print-prepare 0 produces no label but still advances
                        // counter by its quantity. Example: with three units in total, if the
                        // first row has quantity 1 and print-prepare 0, the next label reads 2/3.
                        if (dish1 != null && dish1.getPrintPrepare() == 0) {
                            if (od.getParentGlobalId() <= 0 || (setMealMode==1)) counter+= od.getQuantity();

                            continue;
                        }

                        int num = od.getQuantity();
                        for (int i=0; i<num; i++) {
                            Object oneValue = null;

                            // counter is the running label number; children outside mode 1 do not
                            // advance it.
                            if (od.getParentGlobalId() <= 0 || (setMealMode==1)) counter++;

                            // Printer types 910–919: the title comes from the first line of the
                            // receipt header, kept in title after the first label, and the name is
                            // spread over two lines on commas.
                            if (printerSetting.getType()>=910 && printerSetting.getType()<920) {
                                if (title == null) {
                                    String temp = PrefManager.getReceiptHeader(manager.getContext());

                                    if (!TextUtils.isEmpty(temp)) {
                                        String[] elements = temp.split("\n");

                                        if (elements != null && elements.length > 0) {
                                            title = elements[0];
                                            if (elements.length > 1)
                                                description = elements[1];
                                            else
                                                description = "";
                                        } else {
                                            title = "";
                                            description = "";
                                        }
                                    } else {
                                        title = "";
                                        description = "";
                                    }
                                    // Spaces are removed from the title.
                                    title = title.trim().replace(" ", "").trim().replace(" ", "");
                                }

                                String name = getOrderDishName(od.getDishName());

                                String[] line = new String[3];

                                line[0] = "";
                                line[1] = "";
                                line[2] = "";

                                if (name.length() > 7) {
                                    String[] temp_line = name.split(",");

                                    line[0] = temp_line[0];

                                    //adjust word position
                                    for (int j = 1; j < temp_line.length; j++) {
                                        String word = temp_line[j].trim();

                                        if (line[1].length() > 0)
                                            line[1] += word;
                                        else if (line[0].length() + word.length() <= 7)
                                            line[0] += word;
                                        else
                                            line[1] = word;
                                    }
                                } else
                                    line[0] = name.replace(",", "");

                                oneValue = getLabel2(title, line[0], line[1], orderNo$, counter, total_num);
                            } else if (printerSetting.getType()>=920 && printerSetting.getType()<930) {
                                if (title == null) {
                                    String temp = PrefManager.getReceiptHeader(manager.getContext());

                                    if (!TextUtils.isEmpty(temp)) {
                                        String[] elements = temp.split("\n");

                                        if (elements != null && elements.length > 0) {
                                            title = elements[0];
                                            if (elements.length > 1)
                                                description = elements[1];
                                            else
                                                description = "";
                                        } else {
                                            title = "";
                                            description = "";
                                        }
                                    } else {
                                        title = "";
                                        description = "";
                                    }
                                }

                                NamePrice nameAndPrice = getNameWithSetMeal(od, lOrder, formula1, setMealMode);
                                String name = nameAndPrice.name;

                                String[] line = new String[3];

                                line[0] = "";
                                line[1] = "";
                                line[2] = "";

                                if (name.length() > 16) {
                                    String[] temp_line = name.split(" ");

                                    line[0] = temp_line[0];

                                    for (int j = 1; j < temp_line.length; j++) {
                                        String word = temp_line[j].trim();

                                        if (line[2].length() > 0) {
                                            if (word.startsWith(","))
                                                line[2] += word;
                                            else
                                                line[2] += " " + word;
                                        } else if (line[1].length() > 0) {
                                            if (line[1].length() + word.length() <= 16) {
                                                if (word.startsWith(","))
                                                    line[1] += word;
                                                else
                                                    line[1] += " " + word;
                                            } else
                                                line[2] = word;
                                        } else if (line[0].length() + word.length() <= 16) {
                                            if (line[0].length() > 0) {
                                                if (word.startsWith(","))
                                                    line[0] += word;
                                                else
                                                    line[0] += " " + word;
                                            } else
                                                line[0] = word;
                                        } else
                                            line[1] = word;
                                    }
                                } else
                                    line[0] = name.replace(",", "");

                                // The third line plus the bracketed comment goes to the label's
                                // fourth text line.
                                name = line[2];

                                if (!TextUtils.isEmpty(od.getComment(true, false))) {
                                    name += "[" + od.getComment(true, false) + "]";
                                }
                                oneValue = getLabel3(title, description, line[0], line[1], name, table, "No " + orderNo$, counter, total_num);

                            } else if (printerSetting.getType()>=970 && printerSetting.getType()<990) {
                                // Types 970–989 fill the printer's customised layout; because this
                                // range is tested first, the next branch only handles 930–969. The
                                // price adds the folded children's price to the row's unit price.
                                NamePrice nameAndPrice = getNameWithSetMeal(od, lOrder, false, setMealMode);

                                String price = manager.formatPrice(od.getPriceValue()+nameAndPrice.price, true);

                                oneValue = getLabelGeneric(printerSetting.getCustomizeLabel(), nameAndPrice.name, od.getComment(true, false),
                                        price, table, Integer.toString(od.getPax()), od.getAgentCode(), od.getMembership(), od.getReceiptNo(),
                                        counter, total_num, od.getInitialCreateTime(), od.getPriceName());
                            } else if (printerSetting.getType()>=930 && printerSetting.getType()<990) {
                                // Types 950 and above use 13-character lines and the time only;
                                // 930–949 use 16 characters with date and time.
                                int col;
                                DateFormat dateFormat;

                                if (printerSetting.getType() >= 950)    {col=13; dateFormat = new SimpleDateFormat("HH:mm");}
                                else                                    {col=16; dateFormat = new SimpleDateFormat("dd-MMM HH:mm");}

                                if (title == null) {
                                    String temp = PrefManager.getReceiptHeader(manager.getContext());

                                    if (!TextUtils.isEmpty(temp)) {
                                        String[] elements = temp.split("\n");

                                        if (elements != null && elements.length > 0) {
                                            title = elements[0];
                                            if (elements.length > 1)
                                                description = elements[1];
                                            else
                                                description = "";
                                        } else {
                                            title = "";
                                            description = "";
                                        }
                                    } else {
                                        title = "";
                                        description = "";
                                    }
                                }

                                NamePrice nameAndPrice = getNameWithSetMeal(od, lOrder, formula1, setMealMode);

                                String name = nameAndPrice.name;

                                String[] line = new String[5];

                                line[0] = "";
                                line[1] = "";
                                line[2] = "";
                                line[3] = "";
                                line[4] = "";

                                // Same greedy wrap as the 16-character one, over five lines of col
                                // characters; the fifth line takes all overflow and then the
                                // bracketed comment.
                                if (name.length() > col) {
                                    String[] temp_line = name.split(" ");

                                    line[0] = temp_line[0];

                                    for (int j = 1; j < temp_line.length; j++) {
                                        String word = temp_line[j].trim();

                                        if (line[4].length() > 0) {
                                            if (word.startsWith(","))
                                                line[4] += word;
                                            else
                                                line[4] += " " + word;
                                        }
                                        else if (line[3].length() > 0) {
                                            if (line[3].length() + word.length() <= col) {
                                                if (word.startsWith(","))
                                                    line[3] += word;
                                                else
                                                    line[3] += " " + word;
                                            }
                                            else
                                                line[4] = word;
                                        }
                                        else if (line[2].length() > 0) {
                                            if (line[2].length() + word.length() <= col) {
                                                if (word.startsWith(","))
                                                    line[2] += word;
                                                else
                                                    line[2] += " " + word;
                                            }
                                            else
                                                line[3] = word;
                                        }
                                        else if (line[1].length() > 0) {
                                            if (line[1].length() + word.length() <= col) {
                                                if (word.startsWith(","))
                                                    line[1] += word;
                                                else
                                                    line[1] += " " + word;
                                            }
                                            else
                                                line[2] = word;
                                        }
                                        else {
                                            if (line[0].length() + word.length() <= col) {
                                                if (line[0].length() > 0) {
                                                    if (word.startsWith(","))
                                                        line[0] += word;
                                                    else
                                                        line[0] += " " + word;
                                                }
                                                else
                                                    line[0] = word;
                                            }
                                            else
                                                line[1] = word;
                                        }
                                    }
                                } else
                                    line[0] = name.replace(",", "");

                                if (!TextUtils.isEmpty(od.getComment(true, false))) {
                                    line[4] += "[" + od.getComment(true, false) + "]";
                                }

                                String timeStr = "";

                                // The footer shows the creation time followed by the receipt
                                // header title; a non-positive creation time leaves it empty.
                                if (od.getInitialCreateTime() > 0) {
                                    Date date = new Date();
                                    date.setTime(od.getInitialCreateTime());

                                    timeStr = dateFormat.format(date) + " " + title;
                                }

                                String price = manager.formatPrice(od.getPriceValue()+nameAndPrice.price, true);

                                if (printerSetting.getType()>=960 && printerSetting.getType()<970)
                                    oneValue = getLabel5(timeStr, line[0], line[1], line[2], line[3], line[4], table, "#" + orderNo$, counter, total_num);
                                else if (printerSetting.getType()>=950 && printerSetting.getType()<960){
                                    if(!TextUtils.isEmpty(line[3])){
                                        line[4]= line[3] + " " + line[4];
                                    }
                                    oneValue = getLabel5(timeStr, line[0], line[1], line[2], line[4], price, table, "#" + orderNo$, counter, total_num);
                                }
                                else
                                    oneValue = getLabel4(timeStr, line[0], line[1], line[2], line[3], line[4], price, table, "#" + orderNo$, counter, total_num);

                            } else if (printerSetting.getType()>=920 && printerSetting.getType()<930) {
                                if (title == null) {
                                    String temp = PrefManager.getReceiptHeader(manager.getContext());

                                    if (!TextUtils.isEmpty(temp)) {
                                        String[] elements = temp.split("\n");

                                        if (elements != null && elements.length > 0) {
                                            title = elements[0];
                                            if (elements.length > 1)
                                                description = elements[1];
                                            else
                                                description = "";
                                        } else {
                                            title = "";
                                            description = "";
                                        }
                                    } else {
                                        title = "";
                                        description = "";
                                    }
                                }

                                NamePrice nameAndPrice = getNameWithSetMeal(od, lOrder, formula1, setMealMode);

                                String name = nameAndPrice.name;

                                String[] line = new String[3];

                                line[0] = "";
                                line[1] = "";
                                line[2] = "";

                                if (name.length() > 16) {
                                    String[] temp_line = name.split(" ");

                                    line[0] = temp_line[0];

                                    for (int j = 1; j < temp_line.length; j++) {
                                        String word = temp_line[j].trim();

                                        if (line[2].length() > 0) {
                                            if (word.startsWith(","))
                                                line[2] += word;
                                            else
                                                line[2] += " " + word;
                                        } else if (line[1].length() > 0) {
                                            if (line[1].length() + word.length() <= 16) {
                                                if (word.startsWith(","))
                                                    line[1] += word;
                                                else
                                                    line[1] += " " + word;
                                            } else
                                                line[2] = word;
                                        } else {
                                            if (line[0].length() + word.length() <= 16) {
                                                if (line[0].length() > 0) {
                                                    if (word.startsWith(","))
                                                        line[0] += word;
                                                    else
                                                        line[0] += " " + word;
                                                } else
                                                    line[0] = word;
                                            } else
                                                line[1] = word;
                                        }
                                    }
                                } else
                                    line[0] = name.replace(",", "");

                                name = line[2];

                                if (!TextUtils.isEmpty(od.getComment(true, false))) {
                                    name += "[" + od.getComment(true, false) + "]";
                                }

                                oneValue = getLabel3(title, description, line[0], line[1], name, table, "No " + orderNo$, counter, total_num);
                            } else if (printerSetting.getOrderMode() == 2) {
                                DateFormat dateFormat = new SimpleDateFormat("dd-MMM HH:mm");
                                if (title == null) {
                                    title = PrefManager.getReceiptHeader(manager.getContext());
                                }

                                NamePrice nameAndPrice = getNameWithSetMeal(od, lOrder, false, setMealMode);
                                String name = nameAndPrice.name.replace(",", "\n+");

                                if (!TextUtils.isEmpty(od.getComment(true, false))) {
                                    name += "\n[" + od.getComment(true, false) + "]";
                                }

                                String timeStr="";

                                if (od.getInitialCreateTime() > 0) {
                                    Date date = new Date();
                                    date.setTime(od.getInitialCreateTime());

                                    timeStr = dateFormat.format(date);
                                }

                                String price = manager.formatPrice(od.getPriceValue()+nameAndPrice.price, true);

                                // If the graphics formatter cannot render the label, the error is
                                // reported and this unit produces nothing.
                                try {
                                    oneValue = getLabelGraphic(printerSetting, title, name, timeStr, price, table, "#" + orderNo$, counter, total_num);
                                } catch (Exception e) {
                                    DishManager.eventError("PrintJob", "Label Graphic Not supported! " + e.getMessage());
                                    oneValue = null;
                                }
                            } else
                                oneValue = getLabel(getOrderDishName(od.getDishName()).replace(",", "").trim(), orderNo$, counter, total_num);

                            // Units that produced no output are left out of the list.
                            if (oneValue != null)
                                l.add(oneValue);
                        }
                    }
                }
            }
        }

        if (l.isEmpty())
            return null;
        else
            return l;
    }
}

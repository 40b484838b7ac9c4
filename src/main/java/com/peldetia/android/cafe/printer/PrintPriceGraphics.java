/*
 * Builds per-item price prints from an order's lines, choosing among three outputs by printer
 * width and settings. Printers under 100 columns get text labels, but only if they are label
 * printers, each made by filling the printer's custom template of #tags; wider printers get one
 * bitmap per line, paired with an undashed barcode string when order barcodes are enabled in
 * preferences. All paths read the inherited manager, formatter and lOrder fields, and return null
 * rather than an empty list.
 */
package com.peldetia.android.cafe.printer;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.printer.BitmapWithID;
import com.welnetia.sdk.printer.Formatter;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class PrintPriceGraphics extends PrintOrderGeneric {

    public PrintPriceGraphics(List<PrinterSetting> printer_order, int copy, DishManager manager, List<OrderDetail> lOrder) {
        super(printer_order, copy, manager, lOrder);
    }

    @Override
    public Object getPrint(PrinterSetting printer) {
        // Missing or empty orders print nothing; the width test runs before the barcode setting,
        // so narrow printers never reach the bitmap paths.
        if (lOrder == null || lOrder.size() == 0) return null;
        if (printer.getCol() < 100) return getTextPrint(printer);
        if (PrefManager.getOrderBarcode(manager.getContext()))
            return getPrintIndividual(printer);
        else
            return getPrintNonBarcode(printer);
    }

    @Override
    public Object getTextPrint(PrinterSetting _printer) {
        // A narrow printer that is not a label printer produces nothing.
        if (_printer.isLabel()) return gtPrintLabel(_printer);
        return null;
    }

    /**
     * Makes one filled template string per order line; count numbers only lines that produced a
     * label, while total_count is the full number of lines.
     */
    private Object gtPrintLabel(PrinterSetting _printer) {

        if (lOrder == null || lOrder.size() == 0) return null;

        OrderDetail firstDish = lOrder.get(0);

        int font_type = _printer.getFontType();
        DateFormat dateFormat = new SimpleDateFormat("dd-MMM HH:mm");
        Date cur_date = Calendar.getInstance().getTime();
        String timeStamp = dateFormat.format(cur_date);

        List<String> list = new ArrayList<>();

        String bar_code;
        String format_bar_code;
        int count = 1;

        int total_count = lOrder.size();

        for (OrderDetail dd : lOrder) {
            long did = dd.getDishId();
            String name = getReceiptDishName(dd.getDishName());
            String price_name = dd.getPriceName();
            double dish_price = dd.getPriceValue();
            int quantity = dd.getQuantity();
            // The line total is quantity times unit price, passed through
            // manager.getPriceFormatted with the inherited formatter.
            double amount = manager.getPriceFormatted(formatter, quantity * dish_price);
            int price_pos = 0;
            // price_pos stays 0 unless the line's tag is a PriceDish; instanceof alone already
            // rejects null.
            if (null != dd.getTag() && dd.getTag() instanceof PriceDish)
                price_pos = ((PriceDish) dd.getTag()).getPricePos();
            // Barcode digits are a 4-digit dish id, 1-digit price position, 6-digit quantity and
            // the unit price times 10000 in at least 7 digits; e.g. dish 12, position 1, qty 2,
            // price 3.5 give 0012, 1, 000002, 0035000, so "001210000020035000". Widths are
            // minimums, so larger values lengthen the code.
            bar_code = String.format("%04d%01d%06d%07.0f", did, price_pos, quantity, dish_price * 10000);
            // Same fields separated by dashes, e.g. "0012-1-000002-0035000".
            format_bar_code = String.format("%04d-%01d-%06d-%07.0f", did, price_pos, quantity, dish_price * 10000);
            String comment = dd.getComment(true, false);

            String formated_order = getLabel(_printer.getCustomizeLabel(), name, comment, price_name, dd.getTableNo(), Integer.toString(dd.getPax()), dd.getAgentCode(), dd.getMembership(), dd.getReceiptNo(), count, total_count,
                    dd.getCreateTime(), bar_code, format_bar_code, dish_price, amount, quantity);
            if (formated_order != null) {
                list.add(formated_order);
                count++;
            }

        }

        if (list.isEmpty()) return null;
        return list;
    }

    /**
     * Fills a label template by locating each token with getTag and replacing it with this line's
     * value, returning the finished text; tokens absent from the template are simply skipped.
     */
    private String getLabel(String edit_lable,
                            String name,
                            String comment,
                            String price_name,
                            String table,
                            String pax,
                            String agent_code,
                            String membership,
                            long receipt_no,
                            int cur_number,
                            int total_number,
                            long cur_time,
                            String bar_code,
                            String format_bar_code,
                            double price,
                            double amount,
                            int quantity) {
        String strDate = "";
        String strTime = "";

        // turn literal "\r\n" sequences into real line breaks
        edit_lable = edit_lable.replaceAll("\n", "").replaceAll("\r", "");
        // Real CR and LF characters are stripped first, so only the typed two-character escapes
        // for CR and LF mark line breaks; Pattern.quote makes the backslash literal in the split
        // regex.
        String escapedLabel = Pattern.quote("\\");
        String ss[] = edit_lable.split(escapedLabel + "r" + escapedLabel + "n");
        StringBuilder sb = new StringBuilder();
        // Each segment is trimmed and ended with CRLF, e.g. a template "A \r\n B" typed with
        // literal backslashes becomes the lines "A" and "B".
        for (int a = 0; a < ss.length; a++) {
            ss[a] = ss[a].trim();
            sb.append(ss[a] + "\r\n");
        }

        String edit_label = sb.toString();

        // names and comments stay null when the value is empty, which blanks every numbered slot
        // below.
        String names[] = null;
        if (!TextUtils.isEmpty(name))
            names = getString(edit_label, name, "#NAME");
        String comments[] = null;
        if (!TextUtils.isEmpty(comment))
            comments = getString(edit_label, comment, "#COMMENT");

        // Up to ten #NAME1 to #NAME10 slots are filled from names in order; a slot beyond the
        // array's length gets empty text.
        for (int i = 0; i < 10; i++) {
            String strName = "#NAME" + Integer.toString(i + 1);
            String token = getTag(edit_label, strName);
            if (token != null) //have #NAME
            {
                String tmp = "";
                if (names != null && i < names.length)
                    tmp = names[i];
                edit_label = edit_label.replace(token, tmp);
            }
        }

        // Likewise up to five #COMMENT1 to #COMMENT5 slots are filled from comments.
        for (int i = 0; i < 5; i++) {
            String strName = "#COMMENT" + Integer.toString(i + 1);
            String token = getTag(edit_label, strName);
            if (token != null) //have #COMMENT
            {
                String tmp = "";
                if (comments != null && i < comments.length)
                    tmp = comments[i];
                edit_label = edit_label.replace(token, tmp);
            }
        }

        String tokenPrice = getTag(edit_label, "#PRICE");
        // For optional text fields an empty or null value blanks the token rather than leaving the
        // tag visible on the label.
        if (tokenPrice != null) {
            if (!TextUtils.isEmpty(price_name))
                edit_label = edit_label.replace(tokenPrice, price_name);
            else
                edit_label = edit_label.replace(tokenPrice, "");
        }

        String tokenPAX = getTag(edit_label, "#PAX");
        if (tokenPAX != null) {
            if (!TextUtils.isEmpty(pax))
                edit_label = edit_label.replace(tokenPAX, pax);
            else
                edit_label = edit_label.replace(tokenPAX, "");
        }

        // Numeric fields always replace their token; both prices go through manager.formatPrice
        // with false as its second argument.
        String tokenQuantity = getTag(edit_label, "#QTY");
        if (tokenQuantity != null) {
            edit_label = edit_label.replace(tokenQuantity, Integer.toString(quantity));
        }

        String tokenPrice1 = getTag(edit_label, "#ITEM_PRICE");
        if (tokenPrice1 != null) {
            edit_label = edit_label.replace(tokenPrice1, manager.formatPrice(price, false));
        }

        String tokenAmount = getTag(edit_label, "#TOTAL_PRICE");
        if (tokenAmount != null) {
            edit_label = edit_label.replace(tokenAmount, manager.formatPrice(amount, false));
        }

        String tokenTable = getTag(edit_label, "#TABLE");
        if (tokenTable != null) {
            if (!TextUtils.isEmpty(table))
                edit_label = edit_label.replace(tokenTable, table);
            else
                edit_label = edit_label.replace(tokenTable, "");
        }

        String tokenAgent = getTag(edit_label, "#AGENT");
        if (tokenAgent != null) {
            if (!TextUtils.isEmpty(agent_code))
                edit_label = edit_label.replace(tokenAgent, agent_code);
            else
                edit_label = edit_label.replace(tokenAgent, "");
        }

        String tokenMember = getTag(edit_label, "#MEMBER");
        if (tokenMember != null) {
            if (!TextUtils.isEmpty(membership))
                edit_label = edit_label.replace(tokenMember, membership);
            else
                edit_label = edit_label.replace(tokenMember, "");
        }

        String tokenOrder_no = getTag(edit_label, "#ORDER");
        if (tokenOrder_no != null) {
            // Keeps only the last tag_len digits of the receipt number, using 4 when getTagLen
            // returns 0; e.g. receipt 123456 then prints 3456, while 42 prints unchanged.
            int tag_len = getTagLen(tokenOrder_no);
            if (tag_len == 0) tag_len = 4;

            String order_no_str = Long.toString(receipt_no);
            if (order_no_str.length() > tag_len) {
                int offset = order_no_str.length() - tag_len;
                order_no_str = order_no_str.substring(offset);
            }

            if (!TextUtils.isEmpty(order_no_str))
                edit_label = edit_label.replace(tokenOrder_no, order_no_str);
            else
                edit_label = edit_label.replace(tokenOrder_no, "");
        }

        // Position among produced labels and the total line count, e.g. 2 and 5 for the second of
        // five.
        String curCount = getTag(edit_label, "#CUR_COUNT");
        if (curCount != null) {
            edit_label = edit_label.replace(curCount, Integer.toString(cur_number));
        }

        String totalCount = getTag(edit_label, "#TOTAL_COUNT");
        if (totalCount != null) {
            edit_label = edit_label.replace(totalCount, Integer.toString(total_number));
        }

        String barCode = getTag(edit_label, "#BAR_CODE");
        if (barCode != null) {
            edit_label = edit_label.replace(barCode, bar_code);
        }

        String formatted_bar_code = getTag(edit_label, "#FORMATTED_BAR_CODE");
        if (formatted_bar_code != null) {
            edit_label = edit_label.replace(formatted_bar_code, format_bar_code);
        }

        // getTagLen's value for #TIME, or for #DATE when there is no #TIME, is added as seconds to
        // the order's create time; e.g. 90 turns 12:00:00 into 12:01:30, shown as 12:01.
        String tokenTime = getTag(edit_label, "#TIME");

        int time_int = 0;
        if (tokenTime != null) {
            time_int = getTagLen(tokenTime);
        }
        String tokenDate = getTag(edit_label, "#DATE");
        if (tokenTime == null & tokenDate != null) {
            time_int = getTagLen(tokenDate);
        }

        SimpleDateFormat simpleDate = null;
        SimpleDateFormat simpleTime = null;
        // A create time of zero or less leaves both date and time blank; the formats use the
        // device's default locale and time zone.
        if (cur_time > 0) {
            long curLong = cur_time + (time_int * 1000);
            simpleDate = new SimpleDateFormat("dd-MMM");
            simpleTime = new SimpleDateFormat("HH:mm");

            Date dateObj = new Date();
            dateObj.setTime(curLong);
            strDate = simpleDate.format(dateObj);
            strTime = simpleTime.format(dateObj);
        }
        if (tokenDate != null) {
            edit_label = edit_label.replace(tokenDate, strDate);
        }
        if (tokenTime != null) {
            edit_label = edit_label.replace(tokenTime, strTime);
        }
        // Logging the print content for debugging before send it to printer device.
        DishManager.eventInfo("PrintJob", edit_label);

        return edit_label;
    }

    /**
     * Draws one bitmap per order line without barcode data, obtaining a formatter from
     * getFormatter for each line.
     */
    public Object getPrintNonBarcode(PrinterSetting _printer) {
        if (lOrder == null || lOrder.size() == 0) return null;

        OrderDetail firstDish = lOrder.get(0);

        int fontType = _printer.getFontType();
        List<Bitmap> list = new ArrayList<>();

        for (OrderDetail dd : lOrder) {

            Formatter formatter = getFormatter(_printer, lOrder);

            String name = getReceiptDishName(dd.getDishName());
            String priceName = dd.getPriceName();
            double priceValue = dd.getPriceValue();
            int qty = dd.getQuantity();
            // Rounding uses the inherited this.formatter, not the per-line local formatter that
            // draws.
            double amount = manager.getPriceFormatted(this.formatter, qty * priceValue);

            String header = PrefManager.getReceiptHeader(manager.getContext());
            if (!TextUtils.isEmpty(header)) {
                // Only the first line of the receipt header becomes the title; the limit of 2
                // stops splitting after that line.
                String[] headers = header.split("\n", 2);
                if (!TextUtils.isEmpty(headers[0]))
                    formatter.setTitle(headers[0], 0);
            }

            formatter.printLine();
            StringBuilder sb = new StringBuilder();
            StringBuilder sb2 = new StringBuilder();
            sb.append(name);

            // With several units the total sits beside the name and a right-aligned "qty x
            // unit/priceName" line follows, e.g. "3 x 2.00/Large"; a single unit shows the
            // comment, or "---", beside the name and the total on its own line in the next font
            // type.
            if (qty > 1) {
                formatter.printItem(sb.toString(), "", manager.formatPrice(amount, true), fontType, false, false);
                sb2.append(Integer.toString(qty) + " x " + manager.formatPriceSpecial(priceValue, true) + "/" + priceName);
                formatter.printMsg(sb2.toString(), Formatter.Align.RIGHT, false, false);
                if (!TextUtils.isEmpty(dd.getComment(true, false)))
                    formatter.printMsg("  " + dd.getComment(true, false));
            } else {
                String comment = "---";
                if (!TextUtils.isEmpty(dd.getComment(true, false)))
                    comment = dd.getComment(true, false);
                formatter.printItem(sb.toString(), "", comment, fontType, false, false);
                formatter.printItem(manager.formatPrice(amount, true), "", "", fontType + 1, false, false);
            }

            // getOutput must return a Bitmap here for the cast to succeed.
            list.add((Bitmap) formatter.getOutput());
        }
        if (list.isEmpty()) return null;
        return list;
    }

    /**
     * Like getPrintNonBarcode, but each bitmap is titled with the dashed barcode, footed with
     * print time and header, and paired with the undashed barcode in a BitmapWithID.
     */
    public Object getPrintIndividual(PrinterSetting _printer) {
        if (lOrder == null || lOrder.size() == 0) return null;

        OrderDetail firstDish = lOrder.get(0);

        int fontType = _printer.getFontType();
        List<BitmapWithID> list = new ArrayList<BitmapWithID>();

        // One print-time stamp is taken before the loop and shared by every line's footer.
        DateFormat dateFormat = new SimpleDateFormat("dd-MMM HH:mm");
        Date cur_date = Calendar.getInstance().getTime();
        String timeStamp = dateFormat.format(cur_date);
        for (OrderDetail dd : lOrder) {

            Formatter formatter = getFormatter(_printer, lOrder);

            long dishId = dd.getDishId();
            String name = getReceiptDishName(dd.getDishName());
            String priceName = dd.getPriceName();
            double priceValue = dd.getPriceValue();
            int qty = dd.getQuantity();
            double totalValue = manager.getPriceFormatted(this.formatter, qty * priceValue);

            int price_pos = 0;
            if (null != dd.getTag() && dd.getTag() instanceof PriceDish)
                price_pos = ((PriceDish) dd.getTag()).getPricePos();

            // Same barcode layout as the label path, so labels and bitmaps encode an item
            // identically.
            String bar_code = String.format("%04d%01d%06d%07.0f", dishId, price_pos, qty, priceValue * 10000);
            String format_bar_code = String.format("%04d-%01d-%06d-%07.0f", dishId, price_pos, qty, priceValue * 10000);

            formatter.setTitle(format_bar_code, 0);

            formatter.printLine();

            StringBuilder sb = new StringBuilder();
            sb.append("" + name);
            formatter.printItem(sb.toString(), "", manager.formatPrice(totalValue, true), fontType, false, false);

            // The unit-price breakdown appears only for more than one unit; the comment prints
            // whenever it is non-empty.
            if (qty > 1) {
                StringBuilder sb2 = new StringBuilder();
                sb2.append(Integer.toString(qty) + " x " + manager.formatPriceSpecial(priceValue, true) + "/" + priceName);
                formatter.printMsg(sb2.toString(), Formatter.Align.RIGHT, false, false);
            }

            if (!TextUtils.isEmpty(dd.getComment(true, false)))
                formatter.printMsg(dd.getComment(true, false));

            // Footer: print time, fixed spacing, then the trimmed first line of the receipt
            // header.
            String header = PrefManager.getReceiptHeader(manager.getContext());
            if (!TextUtils.isEmpty(header)) {
                formatter.printMsg(timeStamp + "           " + header.split("\n")[0].trim(), Formatter.Align.LEFT, false, false);
            }

            BitmapWithID bmp = new BitmapWithID();
            bmp.b = (Bitmap) formatter.getOutput();
            // extendedBarCode carries the undashed code alongside the image.
            bmp.extendedBarCode = bar_code;

            list.add(bmp);
        }

        if (list.isEmpty()) return null;
        return list;
    }

    @Override
    public String getString() {
        // Fixed job name, independent of the order's content.
        return "PrintPrice";
    }
}

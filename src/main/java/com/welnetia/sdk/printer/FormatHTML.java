/*
 * Builds an HTML receipt by appending table rows to a shared buffer as the Formatter print calls
 * arrive, then wrapping them into a page in getOutput. Most print methods escape their text with
 * htmlEncode and pass it either to addContentTable, which writes a row with quantity, description
 * and amount cells, or to htmlFormat, which writes one full-width aligned row. Prices are
 * formatted by the DishManager singleton. A header block held in topInfo, set by the QR methods,
 * is placed around the table when output is built, so those methods must run before getOutput for
 * it to appear. Rows are appended in call order and nothing in this class clears the buffer, so
 * one instance collects one receipt.
 */
package com.welnetia.sdk.printer;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrinterSetting;

import java.net.URLEncoder;
import java.util.HashMap;

public class FormatHTML implements Formatter {

	/**
	 * Holds the table rows only; the html, head and table wrappers are added later by getOutput.
	 */
	StringBuilder buffer = new StringBuilder();
	/**
	 * Header markup (optional caption plus an img tag) built by printTopQR or printTopQRImage;
	 * stays null until one of them runs.
	 */
	String topInfo = null;

    HashMap<String,String> hCustomizedString = null;

    /**
     * Column widths are static and not final, so they are shared by every instance; the two-column
     * span (70%) plus the amount column (30%) fills the full table width.
     */
    static String table_col1_width = "10%";
    static String table_col2_width = "40%";
    static String table_col3_width = "30%";
    static String table_col1_col2_width = "70%";

    /**
     * Wraps the rows in a full UTF-8 HTML document, with the topInfo paragraph above the table
     * when it is set.
     */
    public String getOutput () {
		StringBuilder sb = new StringBuilder();
        String s = buffer.toString();
        String style = "";
        // The animation stylesheet is added only when some row contains the text blink, which also
        // covers blinkfast.
        if (s.contains("blink") || s.contains("blinkfast")) {
            style = STYLE;
        }
		sb.append("<!DOCTYPE html><html><head>");
        sb.append("<meta charset=\"utf-8\">");
        sb.append(style);
		sb.append("</head><body>");
        if (!TextUtils.isEmpty(topInfo)) {
            sb.append("<p align=\"center\">").append(topInfo).append("</p><hr>");
        }
		sb.append("<table width=\"100%\" border=\"0\">").append(buffer).append("</table></body></html>");
		return sb.toString();
	}

    static final String STYLE = "<style type \"text/css\">" +
        ".blinkfast {-webkit-animation: blink 1s linear infinite;-moz-animation: blink 1s linear infinite;" +
        "-ms-animation: blink 1s linear infinite;-o-animation: blink 1s linear infinite; animation: blink 1s linear infinite;}" +
        ".blink {-webkit-animation: blink 1.5s linear infinite;-moz-animation: blink 1.5s linear infinite;" +
        "-ms-animation: blink 1.5s linear infinite;-o-animation: blink 1.5s linear infinite; animation: blink 1.5s linear infinite;}" +
        "@-webkit-keyframes blink {0% { opacity: 1; }50% { opacity: 1; }50.01% { opacity: 0; }100% { opacity: 0; }}" +
        "@-moz-keyframes blink {0% { opacity: 1; }50% { opacity: 1; }50.01% { opacity: 0; }100% { opacity: 0; }}" +
        "@-ms-keyframes blink {0% { opacity: 1; }50% { opacity: 1; }50.01% { opacity: 0; }100% { opacity: 0; }}" +
        "@-o-keyframes blink {0% { opacity: 1; }50% { opacity: 1; }50.01% { opacity: 0; }100% { opacity: 0; }}" +
        "@keyframes blink {0% { opacity: 1; }50% { opacity: 1; }50.01% { opacity: 0; }100% { opacity: 0; }}" +
        "</style>";

    /**
     * Unlike getOutput(), the result depends on the buffer: without blink content it is a bare
     * fragment (title, topInfo, then the table) with no html or head tags; with blink content it
     * is a full document that needs a head for the style, and the title and topInfo come after the
     * table.
     */
    public String getOutput (String title) {
        StringBuilder sb = new StringBuilder();
        StringBuilder info = new StringBuilder();

        String s = buffer.toString();
        String style = "";
        if (s.contains("blink") || s.contains("blinkfast")) {
            style = STYLE;
        }
        if (!TextUtils.isEmpty(title)) {
            info.append("<h2 align=\"center\">").append(title).append("</h2><hr>");
        }
        if (!TextUtils.isEmpty(topInfo)) {
            info.append("<p align=\"center\">").append(topInfo).append("</p><hr>");
        }

        if (TextUtils.isEmpty(style)) {
            sb.append(info).append("<table width=\"100%\" border=\"0\">").append(buffer).append("</table>");
        } else {
            sb.append("<!DOCTYPE html><html><head>");
            sb.append(style);
            sb.append("</head><body>");
            sb.append("<table width=\"100%\" border=\"0\">").append(buffer).append("</table>");
            sb.append(info).append("</body></html>");
        }
        return sb.toString();
    }

    private void addLineToTableContent(StringBuilder buffer) {

        // One row with a horizontal rule across all three columns.
        buffer.append("<tr><td colspan=\"3\"><hr></td></tr>");
    }

    private void addPriceTableBold(String name, Double price, boolean append_currency) {

        addContentTable(buffer, "", htmlBold(name), htmlBold(formatPrice(price, append_currency)));
    }

    private void addPriceTable(String name, Double price, boolean append_currency) {

        addContentTable(buffer, "", name, formatPrice(price, append_currency));
    }

    private void addPriceSpecialTable(String name, Double price, boolean append_currency) {

        // Shows the price in parentheses, e.g. formatPrice giving 2.00 becomes (2.00).
        addContentTable(buffer, "", name, "(" + formatPrice(price, append_currency) + ")");
    }

    private void addPriceRoundingTable(int rounding_type, String name, Double price) {

        // Always asks for the currency symbol, unlike the other price rows.
        addContentTable(buffer, "", name, formatPriceRounding(rounding_type, price, true));
    }

    String htmlBold(String line) {
        return "<b>" + line + "</b>";
    }

    /**
     * Uses the mark element, a highlight rather than bold.
     */
    String htmlMark(String line) {
        return "<mark>" + line + "</mark>";
    }

    private void htmlFormat(StringBuilder buffer, String line, Align left) {

        buffer.append("<tr>");
        buffer.append("<td colspan=\"3\" ");
        // Any Align value not listed falls to the default and gets no align attribute.
        switch (left) {
            case RIGHT:
                buffer.append("align=\"right\">");
                break;
            case CENTER:
                buffer.append("align=\"center\">");
                break;
            case LEFT:
                buffer.append("align=\"left\">");
                break;
            case JUSTIFY:
                buffer.append("align=\"justify\">");
                break;
            default:
                buffer.append(">");
                break;
        }

        buffer.append(line + "</td></tr>");
    }

    /**
     * When col1 is empty, col2 takes both leading columns at 70%; e.g. printPriceName passes ""
     * for col1 and col3, giving one 70% cell plus an empty 0% amount cell. Cell contents are
     * inserted as given, so callers must escape text first.
     */
    private void addContentTable(StringBuilder buffer, String col1, String col2, String col3) {

        buffer.append("<tr>");
        if (TextUtils.isEmpty(col1))
            buffer.append("<td valign=\"top\" align=\"left\" width=\"" + table_col1_col2_width + "\" colspan=\"2\" >" + col2 + "</td>");
        else {

            buffer.append("<td valign=\"top\" align=\"left\" width=\"" + table_col1_width + "\">" + col1 + "</td>");
            buffer.append("<td valign=\"top\" align=\"left\" width=\"" + table_col2_width + "\">" + col2 + "</td>");
        }

        // An empty amount cell gets 0% width so the description can take the space.
        if (TextUtils.isEmpty(col3))
            buffer.append("<td valign=\"top\" align=\"right\" width=\"0%\">" + col3 + "</td>");
        else
            buffer.append("<td valign=\"top\" align=\"right\" width=\"" + table_col3_width + "\">" + col3 + "</td>");

        buffer.append("</tr>");
    }

	@Override
	public void setup(Context context, PrinterSetting setting, int m1, int m2
            , LanguageHelper l1) {
	    // The HTML output needs no device setup, so all arguments are ignored.
	    return;
	}

    private String formatPriceSpecial(Double price, boolean append_currency) {

        // Each price helper only forwards to the DishManager singleton, so number and currency
        // formatting match the rest of the app.
        String result_price = DishManager.getInstance().formatPriceSpecial(price, append_currency);

        return result_price;
    }

    private String formatPrice(Double price, boolean append_currency) {

        String result_price = DishManager.getInstance().formatPrice(price, append_currency);

        return result_price;
    }

    private String formatPriceRounding(int rounding_type, Double price, boolean append_currency) {
        String result_price = DishManager.getInstance().formatPriceRounding(rounding_type, price, append_currency);

        return result_price;
    }

    @Override
	public void printTitle() {

		// Header row framed by two rules; labels come through getText so they can be customized.
		printLine();
		addContentTable(buffer, htmlBold(getText("Qty")), htmlBold(getText("Description")), htmlBold(getText("Amount")));
		printLine();
	}

    /**
     * Null or empty input is returned as is, so callers test for null afterwards. Newlines become
     * br tags after escaping, so the tags are not escaped themselves.
     */
    public String htmlEncode(String input) {
        if (!TextUtils.isEmpty(input)) {
            String output = TextUtils.htmlEncode(input).replaceAll("\n", "<br>");
            return output;
        }
        return input;
    }

    @Override
	public void printItem(String name, String modifiers, int qty, double price, String price_s, int category, boolean show_category, String category_s) {

        String szName = htmlEncode(name);
        String szPrice = htmlEncode(price_s);

        // A price text, when given, takes precedence; otherwise a unit price is shown only for qty
        // above 1 and a nonzero price, e.g. Tea, qty 2, price 1.5 becomes Tea @ plus the formatted
        // 1.5, with the amount column showing formatPrice(3.0).
        if (!TextUtils.isEmpty(szPrice)) {
            szName = szName + " @" + szPrice;
        } else if (qty > 1 && price != 0.0) {
            szName = szName + " @" + formatPriceSpecial(price, false);
        }

		String szQty = Integer.toString(qty);

		// The category is joined to the name with no separator, and the quantity moves into the
		// name (2 x CatTea). The quantity cell becomes a non-breaking space, which is not empty,
		// so the three-cell layout is kept.
		if (show_category && !TextUtils.isEmpty(category_s)) {

			// append category name in front of the item name
            category_s = htmlEncode(category_s);
			if (qty > 1 )
				szName = qty + " x " + category_s + szName;
			else
				szName = category_s + szName;

			szQty = "&nbsp;";
		}

		if (!TextUtils.isEmpty(modifiers)) {

            modifiers = htmlEncode(modifiers);
			// The line break is written as a br tag directly, since modifiers were
			// encoded separately; szName itself is not encoded again here.
			szName = szName + "<br>[" + modifiers + "]";
        }

		// A zero price shows a dash instead of a formatted amount.
		if (price == 0) {
			addContentTable(buffer, szQty, szName, "-");
		} else
			addContentTable(buffer, szQty, szName, formatPrice(qty * price, false));
	}

    @Override
    public void printItem(String name, int qty, String total) {
    
        name = htmlEncode(name);
        total = htmlEncode(total);
        addContentTable(buffer, Integer.toString(qty), name, total);
    }

    @Override
	public void printItem(String name, String modifiers, String qty, int price, boolean modifiers_isBold, boolean qty_isBold) {
	    printItem(name, modifiers, qty, price, modifiers_isBold, qty_isBold, true);
	}

    public void printItem(String name, String modifiers, String qty, int price, boolean modifiers_isBold, boolean qty_isBold, boolean add_hr) {

        // When add_hr is false, all three strings are written as given, so they may carry markup.
        if (add_hr) {

            name = htmlEncode(name);
            modifiers = htmlEncode(modifiers);
            qty = htmlEncode(qty);
        }

        String m_string;
        if (modifiers_isBold) {
            m_string = htmlMark(name);
        } else
            m_string = name;

        // The name goes in the narrow first column, modifiers in the description column and qty in
        // the amount column.
        addContentTable(buffer, m_string, modifiers, qty);
    }

    @Override
    public void printMsg(String message, Align left, int size, boolean isBold) {

        String msg = htmlEncode(message);
        if (msg != null) {

            if (isBold)
                msg = htmlBold(msg);
            htmlFormat(buffer, msg, left);
        }
    }

    /**
     * The flag only decides whether the text is escaped; callers pass false when the message
     * already contains markup they built, as setOrderNo does with its b tags.
     */
    private void printMsg (String message, Align left, boolean largeSize) {

        if (largeSize)
            message = htmlEncode(message);
        if (message != null)
            htmlFormat(buffer, message, left);
    }

    @Override
    public void printMsg (String message, Align left) {

        printMsg(message, left, true);
    }

    /**
     * Same pattern as above but always left-aligned; the addInfo methods pass false because they
     * build their own b tags around escaped parts.
     */
    private void printMsg(String message, boolean append_endI) {
        if (append_endI)
            message = htmlEncode(message);
        if (message != null) {
            htmlFormat(buffer, message, Align.LEFT);
        }
    }
	
	@Override
	public void printMsg(String msg) {
		printMsg(msg, true);
	}

    @Override
    public void printPriceBold(String stringName, Double price, boolean append_currency) {

        addPriceTableBold(htmlEncode(stringName), price, append_currency);
    }
	
	@Override 
	public void printPrice(String n, Double p, boolean i) {
		addPriceTable(htmlEncode(n), p, i);
	}
    
	@Override
	public void printPriceName(String msg) {

        msg = htmlEncode(msg);
		addContentTable(buffer, "", msg, "");
	}

    @Override
    public void printPriceSpecial(String n, Double p, boolean i) {
        addPriceSpecialTable(htmlEncode(n), p, i);
    }

    @Override
    public void printPriceRounding(int rounding_type, String n, Double p) {

        addPriceRoundingTable(rounding_type, htmlEncode(n), p);
    }

    @Override
    public void addInfo(String stringName, String stringValue) {

        stringName = htmlEncode(stringName);
        stringValue = htmlEncode(stringValue);

        // With no label, only the value is shown; otherwise the label and a colon are bold,
        // followed by the plain value.
        if (TextUtils.isEmpty(stringName))
            printMsg(stringValue, false);
        else
            printMsg(htmlBold(stringName + ": ") + stringValue, false);
    }

    @Override
    public void addInfoBold(String stringName, String stringValue, int id) {

        stringName = htmlEncode(stringName);
        stringValue = htmlEncode(stringValue);

        // With no label, the value itself is bold, unlike addInfo.
        if (TextUtils.isEmpty(stringName))
            printMsg(htmlBold(stringValue), false);
        else
            printMsg(htmlBold(stringName + ": ") + stringValue, false);
    }

    @Override
    public void addInfoCustom(String stringName, String stringValue, boolean isDouble, int id) {

        stringName = htmlEncode(stringName);
        stringValue = htmlEncode(stringValue);

        if (TextUtils.isEmpty(stringName))
            printMsg(htmlBold(stringValue), false);
        else
            printMsg(htmlBold(stringName + ": ") + stringValue, false);
    }

    @Override
    public void printMsg(String message, Align left, boolean isBold, boolean noRoom) {

        // isBold and noRoom do not change the output; the message is escaped and centered or
        // aligned like any plain message.
        printMsg(message, left, true);
    }

    @Override
    public void printHTML(String message, Align left, boolean isBold, boolean noRoom) {

        printMsg(message, left, true);
    }

    @Override
    public void setOrderNo(String szQueueNo, int size) {

        // Only the number is escaped, so the b tag added next survives; the dashed line below acts
        // as a separator.
        szQueueNo = "QUEUE NO " + htmlEncode(szQueueNo);
        printMsg(htmlBold(szQueueNo), Align.CENTER, false);

        szQueueNo = "------------";
        printMsg(szQueueNo, Align.CENTER, false);
    }

    @Override
    public void setTitle(String title, int size) {

        printMsg(title, Align.CENTER, true);
        // htmlEncode returns the empty string unchanged (not null), so this adds an empty centered
        // row as a spacer.
        printMsg("", Align.CENTER, true);
    }

    @Override
    public void setFooter(String footer, int size) {

        printMsg(footer, Align.CENTER, true);
    }

    @Override
    public void printLine() {
        addLineToTableContent(buffer);
    }

    @Override
    public void printTopQR(Context context, String data, String file) {

        // A non-empty file caption replaces any earlier topInfo; with no caption, the image is
        // appended to whatever topInfo already holds.
        if (!TextUtils.isEmpty(file)) {
            topInfo = htmlEncode(file) + "<br>";
        }
        String encoded;
        try {
            // The data is URL-encoded for the query string; if encoding throws, the raw data is
            // used. The alt text gets HTML escaping instead, since it sits in an attribute.
            encoded = URLEncoder.encode(data, "UTF-8");
        } catch (Exception e) {
            encoded = data;
        }
        topInfo = (topInfo == null ? "" : topInfo) + "<img src=\"http://qr.shop.example/beta/qr.php?logo=https://www.shop.example/public/img/qr_paynow.png&logowidth=40&size=300x300&data=" + encoded + "\" alt=\"" + htmlEncode(data) + "\">";
    }

    public void printTopQRImage(String file, Uri u) {

        if (!TextUtils.isEmpty(file)) {
            topInfo = htmlEncode(file) + "<br>";
        }
        // The URI is HTML-escaped so quotes or ampersands cannot break the src attribute.
        topInfo = (topInfo == null ? "" : topInfo) + "<img src=\"" + TextUtils.htmlEncode(u.toString()) + "\">";
    }

    @Override
    public String getText(String id) {
        // Label lookup is shared with the text formatter and uses this instance's
        // customized-string map.
        return FormatText.getText(hCustomizedString, id);
    }

    /**
     * Logos are not rendered in this output; the URI is ignored.
     */
    @Override
    public void setLogo(Uri u) {

    }
}

/*
 * Builds a plain-text receipt for a fixed-width printer by appending formatted lines to one
 * buffer. setup fixes the line width and derives the description column from it. Callers then
 * issue print calls in receipt order and read the whole text with getOutput. Item and price rows
 * share three columns: quantity, description and amount. Descriptions are word-wrapped by
 * SeparateString and padded so that characters above 127 count as two columns, and names pass
 * through the LanguageHelper unless supportUCS2 is set.
 */
package com.welnetia.sdk.printer;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class FormatText implements Formatter{

    /**
     * Static, so every instance shares it: setup on one formatter changes the width used by all of
     * them and by getWidth.
     */
    private static int width = 32;

    /**
     * Quantity column width; col3 is the right-aligned amount column and col1 the description
     * column, sized so col2 + 1 + col1 + 1 + col3 equals width (3 + 1 + 15 + 1 + 12 = 32).
     */
    private int col2 = 3;
    private int col3 = 12;
    private int col1 = 15;
    private static final int minWidth = 32;
    PrinterSetting printer;

    /**
     * The 2 subtracted here are the single spaces between the three columns; for width 48, col1 =
     * 48 - 3 - 12 - 2 = 31. Until setup runs, the defaults match a width of 32.
     */
    private void setWidth(int width1) {
        width = width1;
        col1 = width - col2 - col3 - 2;
    }
    /**
     * Every print method appends here through formatter; getOutput reads the accumulated text and
     * does not clear it.
     */
    StringBuffer buffer = new StringBuffer();

    private java.util.Formatter formatter = new java.util.Formatter(buffer);
    LanguageHelper language = null;
    /**
     * When true, text skips the LanguageHelper conversion and getOutput keeps non-ASCII
     * characters.
     */
    boolean supportUCS2 = false;
    public void setSupportUCS2(boolean s){
        this.supportUCS2 = s;
    }
    public static int getWidth(){
        return width;
    }
    @Override
    public void setup(Context context, PrinterSetting printer, int pwidth, int width2, LanguageHelper language) {
        // Only the width, printer and language are kept; context and width2 are not read here.
        setWidth(pwidth);
        this.printer = printer;
        this.language = language;
        // A printer with a non-empty encoding sets NONASCII_DOUBLE, which drives the double-column
        // counting in calLen and calNonAsciiLen.
        if(printer != null && !TextUtils.isEmpty(printer.getEncoding())){
            NONASCII_DOUBLE = true;
        }
    }

    @Override
    public void setLogo(Uri imageUri) {

    }

    /**
     * Large digits indexed as [row][digit]: five rows per digit, each glyph five wide except '1',
     * which is three wide; setOrderNo joins them row by row.
     */
    String[][] numberLarge = new String[][] {
            {"00000", " 11", "22222", "33333", "4  4 ", "55555", "66666", "77777", "88888", "99999"},
            {"0   0", "111", "    2", "    3", "4  4 ", "5    ", "6    ", "    7", "8   8", "9   9"},
            {"0   0", " 11", "22222", " 3333", "44444", "55555", "66666", "    7", "88888", "99999"},
            {"0   0", " 11", "2    ", "    3", "   4 ", "    5", "6   6", "    7", "8   8", "    9"},
            {"00000", " 11", "22222", "33333", "   4 ", "55555", "66666", "    7", "88888", "    9"}
    };
    String[][] pineapple = new String[][] {
            {"-----------------"},
            {"|   $ $ $ $ $   |"},
            {"|    $ $ $ $    |"},
            {"|     $$$$$     |"},
            {"|     XXXXX     |"},
            {"|    X  X  X    |"},
            {"|   X X X X X   |"},
            {"|   X  X X  X   |"},
            {"|   X X X X X   |"},
            {"|    X  X  X    |"},
            {"|     XXXXX     |"},
            {"-----------------"}
    };
    String[][] pineapple1 = new String[][] {
            {"     ^^     "},
            {"    ^||^    "},
            {"   ^\\||/^   "},
            {"  .><><><.  "},
            {" .<><><><>. "},
            {".<><><><><>."},
            {".><><><><><."},
            {".<><><><><>."},
            {" .<><><><>. "}
    };

    /**
     * When true and supportUCS2 is set, calLen and calNonAsciiLen count each character above 127
     * as two printer columns; without UCS2, getOutput prints one '.' for each.
     */
    boolean NONASCII_DOUBLE = true;
    @Override
    public String getOutput() {
        if(supportUCS2){
            return buffer.toString();
        }
        // Without UCS2, each character outside 0–127 becomes one '.', so line lengths are kept.
        return buffer.toString().replaceAll("[^\\x00-\\x7F]",".");
    }

    @Override
    public void printLine() {
        // A full-width rule, e.g. 32 dashes at width 32.
        for (int i=0; i<width; i++)
            formatter.format("-");
        formatter.format("\n");
    }

    private String formatPrice(Double price, boolean format){
       return DishManager.getInstance().formatPrice(price, format);
    }
    private String formatPriceRounding(int type, Double price, boolean format){
        return DishManager.getInstance().formatPriceRounding(type, price, format);
    }

    @Override
    public void printTitle() {
        printLine();
        // Header labels pass through getText so receipt-customized strings can replace them; at
        // width 32 the pattern is "%-3s %-15s %12s", filling all 32 columns.
        formatter.format("%-"+col2+"s %-"+col1+"s %"+col3+"s\n", getText("Qty"), getText("Description"), getText("Amount"));
        printLine();
    }

    @Override
    public void printItem(String name, String additionInfo, int quantity, double price,
                          String reserved, int reserved2, boolean inverteColor, String id) {
        String nameie = name, reserveiee = reserved;
        // Conversion applies only when UCS2 is off and a helper was given; additionInfo is never
        // converted.
        if(!supportUCS2 && this.language != null) {
            nameie = this.language.ConvertString(name, true);
            reserveiee = this.language.ConvertString(reserved, true);
        }

        // Multiples show the unit price: quantity 3 at 2.5 appends " @" plus formatPrice(2.5);
        // free items get no suffix.
        if(quantity > 1 && price != 0){
            nameie += " @" + formatPrice(price, false);
        }
        // quantity shown in the first column; the amount still uses the real quantity
        int tqty = quantity;
        // With inverteColor and an id, the id (preceded by "N x " when N > 1) moves into the
        // description, e.g. "3 x " + id + name, and tqty 0 blanks the quantity column.
        if(inverteColor && !TextUtils.isEmpty(id)){

            if(quantity > 1){
                nameie = quantity + " x " + id + nameie;
            } else {
                nameie = id + nameie;
            }

            tqty = 0;
        }

        ArrayList<String> s = SeparateString(nameie);
        for (int i = 0; i<s.size(); ++i) {
            int tcol1 = col1;
            String item = s.get(i).trim();
            // Each character above 127 takes two columns, so the pad width shrinks by that count:
            // "Phở" gives nlen 1 and tcol1 14, keeping the amount column aligned.
            int nlen = calNonAsciiLen(item);
            if(nlen > 0){
                tcol1 -= nlen;
            }

            // Only the first wrapped line carries quantity and amount. A zero price prints "-"
            // instead of an amount, and a tqty below 1 leaves the quantity cell blank.
            if(i == 0) {
                if(price == 0){
                    if(tqty < 1)
                        formatter.format("%-" + col2 + "s %-"+tcol1+"s %" + col3 + "s\n",
                                "", item, "-");
                    else
                        formatter.format("%-" + col2 + "d %-"+tcol1+"s %" + col3 + "s\n",
                                tqty, item, "-");
                } else {
                    if(tqty < 1)
                        formatter.format("%-" + col2 + "s %-"+tcol1+"s %" + col3 + "s\n",
                                "", item, formatPrice(price * quantity, false));
                    else
                        formatter.format("%-" + col2 + "d %-"+tcol1+"s %" + col3 + "s\n",
                                tqty, item, formatPrice(price * quantity, false));
                }

            } else {
                // Continuation lines indent past the quantity column and leave the amount column
                // empty.
                formatter.format("%" + col2 + "s %-" + tcol1 + "s \n", "", item);
            }
        }
        // The converted reserved text goes on its own unwrapped line; additionInfo follows in
        // square brackets, padded to col1.
        if(!TextUtils.isEmpty(reserveiee)) {
            formatter.format("%" + col2 + "s %-" + col1 + "s \n", "", reserveiee);
        }
        if(!TextUtils.isEmpty(additionInfo))
            formatter.format("%"+ col2 + "s [%-" + col1 + "s]\n", "", additionInfo);
    }

    /**
     * Same wrapped layout with the amount given as ready-made text, so no price arithmetic
     * happens; the price text is also converted by the helper.
     */
    @Override
    public void printItem(String item, int quantity, String price) {
        String name = item;
        if(!supportUCS2 && this.language != null) {
            name = this.language.ConvertString(item, true);
            price = this.language.ConvertString(price, true);
        }

        //item
        ArrayList<String> s = SeparateString(name);
        for (int i = 0; i<s.size(); ++i) {
            int tcol1 = col1;
            String one = s.get(i).trim();
            int nlen = calNonAsciiLen(one);
            if(nlen > 0){
                tcol1 -= nlen;
            }

            if(i == 0) {
                formatter.format("%-" + col2 + "d %-"+tcol1+"s %" + col3 + "s\n",
                        quantity,
                        one,
                        price);
            } else {
                formatter.format("%"+ col2 + "s %-" + tcol1 + "s \n", "", one);
            }
        }
    }

    /**
     * Variant taking the quantity as text, left-aligned in the quantity column; the six-argument
     * printItem routes through it.
     */
    public void printItem(String name, String quantity, String price) {
        if(!supportUCS2 && this.language != null) {
            name = this.language.ConvertString(name, true);
            price = this.language.ConvertString(price, true);
        }

        //item
        ArrayList<String> s = SeparateString(name);
        for (int i = 0; i<s.size(); ++i) {
            int tcol1 = col1;
            String one = s.get(i).trim();
            int nlen = calNonAsciiLen(one);
            if(nlen > 0){
                tcol1 -= nlen;
            }

            if(i == 0) {
                formatter.format("%-" + col2 + "s %-"+tcol1+"s %" + col3 + "s\n",
                        quantity,
                        one,
                        price);
            } else {
                formatter.format("%"+ col2 + "s %-" + tcol1 + "s \n", "", one);
            }
        }
    }

    @Override
    public void printItem(String item, String additionInfo, String quantity, int price, boolean inverteColor, boolean reserved) {
        // Quantity text of col3 or more characters is cut to col3 - 1; at col3 12 that keeps 11
        // characters, leaving room in the amount column.
        int nlen = col3;
        if(quantity != null && quantity.length() >= col3) {
            nlen = col3 - 1;
            quantity = quantity.substring(0, nlen);
        }
        // Each newline-separated line is printed separately. On the first line, additionInfo fills
        // the three-wide quantity column and the quantity text fills the right-aligned amount
        // column, and inverteColor frames the line as "### line ###".
        String[] lines = item.split("\n");
        for (int i = 0; i<lines.length; ++i) {
            if(i == 0) {
                if (inverteColor) {
                    printItem("### " + lines[0] + " ###", additionInfo, quantity);
                } else {
                    printItem(lines[0], additionInfo, quantity);
                }
            } else {
                printItem(lines[i], "", "");
            }
        }


    }

    /**
     * Pads the line with width spaces on each side and keeps the middle width characters, so
     * longer text is cut at both ends. For width 32 and "ABC": padded length 67, mid 33, start 17,
     * end 49, giving 15 spaces before and 14 after.
     */
    private String center(String input, int width) {
        StringBuilder ret = new StringBuilder();
        String[] lines = input.split("\n");
        for (int j = 0; j < lines.length; ++j) {
            String line = lines[j];
            String format = String.format("%" + width + "s%s%" + width + "s", "", line, "");
            float mid = (format.length() / 2);
            float start = mid - (width / 2);
            float end = start + width;
            if(j != 0) {
                ret.append("\n");
            }
            ret.append(format.substring((int) start, (int) end));
        }
        return ret.toString();
    }

    @Override
    public void printMsg(String rawstr, Align align, int size, boolean bold) {
        if(rawstr != null) {
            String[] lines = rawstr.split("\n");
            for (int i = 0; i < lines.length; ++i) {
                String text = lines[i];
                // LEFT and JUSTIFY leave the line as given; RIGHT pads on the left to width but
                // does not cut longer lines. Size and bold have no plain-text effect, and no
                // language conversion happens here.
                switch (align) {
                    case RIGHT:
                        text = String.format("%" + width + "s", text);
                        break;
                    case CENTER:
                        text = center(text, width);
                        break;
                }
                formatter.format("%s\n", text);
            }
        }

    }

    @Override
    public void printMsg(String rawstr, Align align) {
        // Same per-line alignment as the four-argument form, also without LanguageHelper
        // conversion.
        if(rawstr != null) {
            String[] lines = rawstr.split("\n");
            for (int i = 0; i < lines.length; ++i) {
                String text = lines[i];
                switch (align) {
                    case RIGHT:
                        text = String.format("%" + width + "s", text);
                        break;
                    case CENTER:
                        text = center(text, width);
                        break;
                }
                formatter.format("%s\n", text);
            }
        }
    }

    @Override
    public void printMsg(String str) {
        String text = str;
        // Written as one chunk without alignment, so embedded newlines pass through unchanged.
        if(!supportUCS2 && this.language != null) {
            text = this.language.ConvertString(text, true);
        }
        formatter.format("%s\n", text);
    }
    @Override
    public void printTopQR(Context context, String data, String message){
        //Nothing to do

    }

    public void printDay() {
        DateFormat df = new SimpleDateFormat("yyyy/MM/dd");

        Date date = new Date();

        // The current date is left-aligned in width - 15 columns (17 at width 32), followed by a
        // space.
        formatter.format("%-"+(width-15)+"s \n",df.format(date));
    }

    @Override
    public void printPriceName(String name) {
        // The label spans the quantity and description columns (3 + 15 = 18) and the blank amount
        // field takes col3 + 2 = 14, filling 32. A longer label is not cut and pushes the line
        // past width.
        final int totalWidth1 = col1 + col2;

        int nlen = calNonAsciiLen(name);
        int tcol1 = totalWidth1;
        if(nlen > 0){
            tcol1 -= nlen;
        }
        formatter.format("%-" + tcol1 + "s%" + (col3 + 2) + "s\n", name, "");
    }

    @Override
    public void printPrice(String name, Double price, boolean format) {
        // Same 18 + 14 split as printPriceName, with the amount from DishManager's formatPrice
        // right-aligned; the label width shrinks by the non-ASCII count.
        final int totalWidth = col1 + col2;

        int nlen = calNonAsciiLen(name);
        int tcol1 = totalWidth;
        if(nlen > 0){
            tcol1 -= nlen;
        }
        formatter.format("%-" + tcol1 + "s%" + (col3 + 2) + "s\n", name, formatPrice(price, format));
    }
    @Override
    public void printPriceBold(String name, Double price, boolean format) {
        // Output is identical to printPrice, since plain text has no bold.
        final int totalWidth = col1 + col2;

        int nlen = calNonAsciiLen(name);
        int tcol1 = totalWidth;
        if(nlen > 0){
            tcol1 -= nlen;
        }
        formatter.format("%-" + tcol1 + "s%" + (col3 + 2) + "s\n", name, formatPrice(price, format));
    }
    @Override
    public void printPriceSpecial(String name, Double price, boolean format) {
        final int totalWidth = col1 + col2;

        int nlen = calNonAsciiLen(name);
        int tcol1 = totalWidth;
        if(nlen > 0){
            tcol1 -= nlen;
        }
        // The parentheses take two of the 14 amount columns.
        formatter.format("%-" + tcol1 + "s%" + (col3 + 2) + "s\n", name, "(" + formatPrice(price, format)+")");
    }

    @Override
    public void printPriceRounding(int type, String name, Double price) {
            final int totalWidth = col1 + col2;

        int nlen = calNonAsciiLen(name);
        int tcol1 = totalWidth;
        if(nlen > 0){
            tcol1 -= nlen;
        }
        // The amount comes from DishManager's formatPriceRounding with the given type and format
        // set to true.
        formatter.format("%-" + tcol1 + "s%" + (col3 + 2) + "s\n", name, formatPriceRounding(type, price, true));
    }

    /**
     * Display width: the length plus one extra per character above 127 when NONASCII_DOUBLE and
     * supportUCS2 are set; "Phở" gives 4.
     */
    private int calLen(String s){
        int nlen = s.length();
        if(NONASCII_DOUBLE && supportUCS2) {
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) > 127) {
                    nlen += 1;
                }
            }
        }
        return nlen;
    }
    /**
     * Returns only the extra columns, i.e. calLen(s) - s.length(); callers subtract it from a pad
     * width.
     */
    private int calNonAsciiLen(String s){
        int nlen = 0;
        if(NONASCII_DOUBLE && supportUCS2) {
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) > 127) {
                    nlen += 1;
                }
            }
        }
        return nlen;
    }

    /**
     * Greedy word wrap to col1; str must be non-null. With col1 15, "Chicken Rice Large" becomes
     * "Chicken Rice" and then "Large", because "Chicken Rice" + "Large" + " " measures 18.
     */
    public ArrayList<String> SeparateString(String str){
        str = str.trim();
        String[] words = str.split(" ");
        ArrayList<String> strline = new ArrayList<String>();
        String line = "";
        // The tested string has the same length as the joined line + " " + word, so a kept line
        // never exceeds col1. A word longer than col1 is not split: it stands alone, and if it is
        // the first word, an empty entry comes before it.
        for (int i=0; i<words.length; ++i) {
            //to make it safe for printer, single line must be < col1.
            //so, just add space more a character. move the last character to next line when line length = col1

            if(calLen(line + words[i] + " ") > col1){
                strline.add(line);
                line = words[i];    //add word to new line
            }else {
                //there is a space for next word
                if(line.isEmpty())
                    line = words[i];
                else
                    line += " " + words[i];
            }
        }
        // The last line is always added, so empty input still yields one empty entry.
        if(line != null){
            strline.add(line);
        }

        return strline;
    }

    @Override
    public void setOrderNo(String orderNo, int id) {
        try {
            // Big digits are drawn only for all-digit numbers on a printer whose brand is not
            // "internal". Other numbers print as "**** no ****", and any exception falls back to
            // "*** no ***". Digits are separated by two spaces, so "12" gives row 0 " 11  22222".
            // n digits need at most 7n - 2 columns: four fit in 32, while five make 33, which
            // center trims.
            if(TextUtils.isDigitsOnly(orderNo) && printer != null && !"internal".equals(printer.getBrand())) {
                int n = orderNo.length();
                ArrayList<StringBuilder> strorder = new ArrayList<>();

                strorder.add(new StringBuilder());
                strorder.add(new StringBuilder());
                strorder.add(new StringBuilder());
                strorder.add(new StringBuilder());
                strorder.add(new StringBuilder());
                for (int i = 0; i < n; i++) {

                    String st = orderNo.substring(i, i + 1);
                    try {
                        int temp = Integer.parseInt(st);
                        for (int j = 0; j < 5; j++) {
                            if (i == 0) {
                                strorder.get(j).append(numberLarge[j][temp]);
                            } else {
                                strorder.get(j).append("  " + numberLarge[j][temp]);
                            }

                        }
                    } catch (Exception ex) {
                        DishManager.eventError("Formatter", "Queue No " + orderNo + " is not number.");
                    }
                }

                // Layout: a header, a blank line, the five glyph rows, then two blank lines, all
                // centered.
                printMsg("QUEUE NO " + orderNo, Align.CENTER);
                printMsg(" ", Align.CENTER);
                for (int j = 0; j < 5; j++) {
                    printMsg(strorder.get(j).toString(), Align.CENTER);
                }

                printMsg(" ", Align.CENTER);
                printMsg(" ", Align.CENTER);
            } else {
                printMsg("\n", Align.CENTER);
                printMsg("**** " + orderNo + " ****", Align.CENTER);
            }
        } catch (Exception ex){
            printMsg("\n", Align.CENTER);
            printMsg("*** " + orderNo + " ***", Align.CENTER);

        }
    }

    @Override
    public void addInfo(String key, String val) {
        // An empty key centers the value alone. Otherwise the key is padded to 10 columns before
        // the colon, e.g. "Name      :value", and the line goes through printMsg(String) for
        // conversion.
        if(TextUtils.isEmpty(key)) {
            printMsg(val, Align.CENTER);
        } else {
            printMsg(String.format("%-10s:%s", key, val));
        }

    }
    @Override
    public void addInfoBold(String key, String val, int size) {
        // Size and bold have no plain-text form, so these delegate to addInfo.
        addInfo(key, val);
    }

    @Override
    public void addInfoCustom(String key, String val, boolean bold, int size) {
        addInfo(key, val);
    }
    @Override
    public void printMsg(String msg, Align align, boolean isBold, boolean isUnderline){
        printMsg(msg, align);
    }
    @Override
    public void printHTML(String msg, Align align, boolean isBold, boolean isUnderline){
        // Any markup in msg is printed as literal text.
        printMsg(msg, align);
    }
    @Override
    public void setTitle(String subTitle, int size){
        // The title is centered; size has no effect.
        printMsg(subTitle, Align.CENTER);
    }

    @Override
    public void setFooter(String footer, int size) { printMsg(footer, Align.CENTER);
    }
    /**
     * Passed to the static getText. While it is null, the preference text is parsed on every call,
     * because the map built there is local and not stored back.
     */
    HashMap<String, String> hCustomizedString = null;
    @Override
    public String getText(String input) {
        return getText(hCustomizedString, input);
    }
    /**
     * Preference text is read as "key:value" lines split at the first colon and trimmed, so
     * "Amount: Total" maps "Amount" to "Total"; lines without a colon are skipped. The lookup
     * trims the input, and an unmatched input is returned unchanged and untrimmed; input must be
     * non-null.
     */
    public static String getText(HashMap<String, String> ccustomizeString, String input){
        if(ccustomizeString == null){
            ccustomizeString = new HashMap<>();

            String[] customizeStrings = PrefManager.getReceiptCustomizeString(
                    DishManager.getInstance().getContext()).split("\n");
            for(String str: customizeStrings){
                String[] keyvalue =  str.split(":", 2);
                if(keyvalue.length == 2){
                    ccustomizeString.put(keyvalue[0].trim(), keyvalue[1].trim());
                }
            }
        }

        String out = ccustomizeString.get(input.trim());
        if(out == null){
            return input;
        }else{
            return out;
        }
    }

    /**
     * minWidth 32 equals the default col2 + col1 + col3 + 2.
     */
    public static int getMinWidth() {
        return minWidth;
    }
}

/*
 * Declares the receipt formatter contract: setup with a printer setting, width, logo width limit
 * and LanguageHelper, then print calls that append to the output in receipt order, and getOutput
 * to collect it. FormatText implements it as fixed-width plain text, where size, bold and
 * underline arguments have no effect.
 */
package com.welnetia.sdk.printer;

import android.content.Context;
import android.net.Uri;

import com.welnetia.sdk.setting.PrinterSetting;

public interface Formatter {

    void setup(Context context, PrinterSetting printerSetting, int width, int maxLogoWidth, final LanguageHelper language);

    public void setFooter(String footer, int size);
    public void setTitle(String tilte, int size);
    /**
     * In FormatText only RIGHT and CENTER change a line; LEFT and JUSTIFY leave it as given.
     */
    public enum Align{
        LEFT,
        RIGHT,
        CENTER,
        JUSTIFY
    }


    public void setLogo(Uri imageUri);
    /**
     * The Object return type lets each implementation choose its output form; FormatText returns a
     * String.
     */
    public Object getOutput();
    public void printTitle();
    public void printItem(String name, String amount, int quantity, double total, String description, int percent, boolean bold, String age);
    public void printItem(String name, int quantity, String total);
    public void printItem(String name, String itemOption, String quantity, int total, boolean isCombo, boolean isBold);
    public void printLine();
    public void printMsg(String msg);
    public void printMsg(String msg, Align align, int size, boolean bold);
    public void printMsg(String msg, Align align, boolean isBold, boolean isUnderline);
    public void printMsg(String msg, Align align);
    public void printHTML(String html, Align align, boolean isBold, boolean isUnderline);
    public void printPriceName(String username);
    public void printPrice(String name, Double price, boolean format);
    public void printPriceBold(String name, Double price, boolean format);
    public void printPriceSpecial(String name, Double price, boolean format);
    public void printPriceRounding(int type, String name, Double price);

    public void printTopQR(Context context, String url, String message);
    public void setOrderNo(String orderNo, int displayShortOrderNo);

    /**
     * to show extra information, for example: Customer Name, Customer Phone
     * @param key
     * @param value
     */
    void addInfo(String key, String value);

    /**
     * same as previous function but a special style, bold.
     * @param key
     * @param value
     * @param size
     */
    void addInfoBold(String key, String value, int size);
    /**
     * same as previous function but a special style, bold.
     * @param key
     * @param value
     */
    void addInfoCustom(String key, String value, boolean bold, int size);

    /**
     * Maps a label to its receipt-customized text and returns the input when no mapping exists.
     */
    public String getText(String input);
}

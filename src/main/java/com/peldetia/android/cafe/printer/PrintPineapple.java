/*
 * Print job that outputs a text block plus a QR code payload, either as plain text for narrow
 * printers or as a rendered bitmap for wider ones. getPrint skips the job when both strings are
 * empty; otherwise getPrintPineapple picks the route by the printer's column width and draws
 * through the graphics formatter supplied by the manager's UI, adding the receipt logo and header
 * from preferences.
 */
package com.peldetia.android.cafe.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;

import java.util.ArrayList;
import java.util.List;

public class PrintPineapple extends PrintOrderGeneric {
    String text;
    String qrcode;
    String name;

    public PrintPineapple(List<PrinterSetting> printer_order, int copy, DishManager manager, String text, String qrcode, String name) {
        super(printer_order, copy, manager);
        this.text = text;
        this.qrcode = qrcode;
        this.name = name;
    }

    @Override
    public Object getPrint(PrinterSetting printer) {
        // A job with neither text nor QR payload produces nothing, so no blank ticket is printed.
        if (TextUtils.isEmpty(text) && TextUtils.isEmpty(qrcode)) return null;
        return getPrintPineapple(printer);
    }

    public Object getPrintPineapple(PrinterSetting printer) {
        // Widths below 300 get plain text: the text, a blank line, then the QR payload as raw
        // characters.
        if (printer.getCol() < 300) {
            return text + "\n\n" + qrcode;
        }

        List<Bitmap> list = new ArrayList<>();
        Context context = manager.getContext();
        int width = printer.getCol();
        // The formatter is obtained from the UI and must be set up for this printer and width
        // before printPineapple draws into it.
        FormatGraphics formatter = (FormatGraphics) manager.getUI().getPrinterGraphics();
        formatter.setup(manager.getContext(), printer, width, 300, null);
        String companyLogo = PrefManager.getReceiptLogo(context);
        formatter.printPineapple(context, text, qrcode, companyLogo, PrefManager.getReceiptHeader(context), name);

        list.add((Bitmap) formatter.getOutput());
        if (list.isEmpty()) return null;
        return list;
    }

    @Override
    public String getString() {
        // Identifies the job by its text and QR payload joined with a colon.
        return text + ":" + qrcode;
    }
}

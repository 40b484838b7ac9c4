/*
 * Renders one QR-code ticket bitmap per URL for a printer setting, using the printer graphics
 * object that the DishManager UI supplies. Each URL is paired by index with a table label, and
 * that label either fills the header's #TAG# placeholder or is added below the header. The result
 * is a list of bitmaps, or null when there are no URLs or the printer is too narrow.
 */
package com.peldetia.android.cafe.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrinterSetting;

import java.util.ArrayList;
import java.util.List;

/*
*   PRINT QR CODE PRINTING LOGIC
 */
public class PrintQRCode extends PrintOrderGeneric {

    /**
     * These are parallel lists: the table label for urls.get(i) is tables.get(i), so tables needs
     * at least as many entries as urls.
     */
    List<String> urls;
    String header;
    String footer;
    List<String> tables;

    public PrintQRCode(List<PrinterSetting> settings,
                       int type,
                       DishManager manager,
                       String header,
                       String footer,
                       List<String> tables,
                       List<String> urls){
        super(settings, type, manager);
        this.urls = urls;
        this.header = header;
        this.footer = footer;
        this.tables = tables;
    }

    @Override
    public Object getPrint(PrinterSetting setting) {
        if (urls == null || urls.size() == 0) {
            return null;
        }
        return getPrintQRCode(setting);
    }

    public Object getPrintQRCode(PrinterSetting setting) {
        if (urls == null || urls.size() == 0) {
            return null;
        }
        int width = setting.getCol();
        // Printers narrower than 300 dots get no output; the same 300 is also passed to setup as
        // the height.
        if (width < 300 ) {
            return null;
        }

        final List<Bitmap> result = new ArrayList<>();
        Context context = manager.getContext();

        for (int qrcode=0; qrcode<urls.size(); qrcode++) {
            String url = urls.get(qrcode);
            String t = tables.get(qrcode);

            FormatGraphics formatGraphics = (FormatGraphics) manager.getUI().getPrinterGraphics();
            formatGraphics.setup(manager.getContext(), setting, width, 300,null);

            String title;
            // Example: header "Scan #TAG#" with table "7" gives "Scan 7", while header "Welcome"
            // gives "Welcome" with a second line "[ Table 7 ]".
            if (header.contains("#TAG#")) {
                title = header.replace("#TAG#", t);
            } else {
                title = header + "\n" +
                        "[ Table " + t + " ]";
            }

            formatGraphics.printQRCode(context, title, footer, url);
            result.add((Bitmap) formatGraphics.getOutput());
        }
        return result.isEmpty() ? null : result;
    }

    @Override
    public String getString() {
        return "PrintQRCode";
    }
}

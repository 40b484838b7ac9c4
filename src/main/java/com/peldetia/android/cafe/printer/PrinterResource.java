/*
 * Converts between the integer printer mode kept in settings and the positions of the brand and
 * connection spinners, using string arrays from the app resources. A mode holds a brand value from
 * printer_brand_values in its tens and above and a connection code in its last digit, so 135 is
 * brand 130 with connection digit 5; 0 means unknown. getPrinterType builds a mode from the two
 * selections, and getPrinterBrand with getPrinterConfiuration splits it back into them. Lookups
 * that find nothing fall back to 0.
 */
package com.peldetia.android.cafe.printer;

import android.content.Context;
import android.content.res.Resources;

import com.peldetia.android.R;

/*
*   Utility methods
 */

public class PrinterResource {

    public PrinterResource() {
    }

    /*
    *   Return the printer mode according to the selected position
     */
    public static int getPrinterModeBySelection(Context context, int pos) {
        Resources r = context.getResources();
        String[] strArray = r.getStringArray(R.array.printer_mode_values);
        // Positions past the end give 0; a negative position also ends in 0, because the index
        // exception is caught below.
        if (pos >= strArray.length) {
            return 0;
        }
        try {
            return Integer.parseInt(strArray[pos]);
        }catch (Exception e) {
        }
        return 0;
    }

    /*
    *   Return the selected position according to the printer mode
     */
    public static int getPrinterSelectionByMode(Context context, int mode) {
        Resources r = context.getResources();
        String[] strArray = r.getStringArray(R.array.printer_mode_values);
        // Entries that are not integers are skipped. With duplicates the first matching position
        // wins, and no match gives 0, the same as the first position.
        for (int i = 0; i < strArray.length; i++) {
            try {
                if (Integer.parseInt(strArray[i]) == mode) {
                    return i;
                }
            }catch (Exception e) {
            }
        }
        return 0;
    }

    /*
    *   Return the connection selection according to the
    *   printer mode and whether it is kitchen printer or not
     */
    public static int getPrinterConfiuration(int mode, boolean isKitchen) {
        if (mode == 0) {
            return 0; //unknown
        }
        // Only the last digit matters here. Kitchen printers map 5, 6 and 1 to spinner positions
        // 1, 2 and 3, while other printers only recognise 1; for example, 135 gives 1 for a
        // kitchen printer and 0 otherwise.
        int type = mode % 10;
        if (isKitchen) {
            switch (type) {
                case 5: //LAN
                    return 1;
                case 6: //USB
                    return 2;
                case 1: //BT
                    return 3;
                default:
                    return 0; //unknown
            }
        } else {
            if (type == 1) {
                return 1;
            } else {
                return 0; //unknown
            }
        }
    }

    /*
    *   Return the printer descriptor according to the
    *   printer mode
     */
    public static String getPrinterDescription(Context context, int mode) {

        Resources r = context.getResources();
        String[] printerName = r.getStringArray(R.array.printer_brand_names);
        if (mode == 0) {
            return printerName[0];
        }
        // Clears the connection digit, so 135 becomes 130, which is then matched as a string
        // against printer_brand_values; printer_brand_names is indexed in step with that array.
        int brand = mode - mode % 10;
        String strBrand = Integer.toString(brand);

        String[] strArray = r.getStringArray(R.array.printer_brand_values);
        for (int i = 0; i < strArray.length; i++) {
            if (strArray[i].compareTo(strBrand) == 0) {
                return printerName[i];
            }
        }
        return printerName[0];
    }

    /*
     *   Return the printer brand according to the
     *   printer mode
     */
    public static int getPrinterBrand(Context context, int mode) {
        if (mode == 0) {
            return 0;
        }
        // Same brand extraction as getPrinterDescription, but this returns the matching index
        // instead of the name, which is the brand spinner position.
        int brand = mode - mode % 10;
        String strBrand = Integer.toString(brand);
        Resources r = context.getResources();

        String[] strArray = r.getStringArray(R.array.printer_brand_values);
        for (int i = 0; i < strArray.length; i++) {
            if (strArray[i].compareTo(strBrand) == 0) {
                return i;
            }
        }
        return 0;
    }

    /**
     * -10 means "not computed yet"; after the first call this holds the cached index, or -1 when
     * no brand value is "130".
     */
    static int VIRTUAL_PRINTER_POS = -10;

    /*
     *   Return the position of virtual printer
     *   We assume that the mode identifier of virtual printer is 130
     */
    public static int getVirtualPrinterPosition(Context context) {
        if (VIRTUAL_PRINTER_POS == -10) {
            Resources r = context.getResources();

            String[] strArray = r.getStringArray(R.array.printer_brand_values);
            VIRTUAL_PRINTER_POS = 0;
            for (String printer : strArray) {
                if (printer.compareTo("130") == 0) {
                    break;
                }
                VIRTUAL_PRINTER_POS++;
            }
            // Reaching the array length means the loop never found "130".
            if (VIRTUAL_PRINTER_POS == strArray.length) {
                VIRTUAL_PRINTER_POS = -1;
            }
        }
        return VIRTUAL_PRINTER_POS;
    }

    /*
    *   Return Printer type according to the selection
     */
    public static int getPrinterType(Context context, int brand_position, int connection_spinner_position, boolean isKitchen) {
        Resources r = context.getResources();
        String[] strArray = r.getStringArray(R.array.printer_brand_values);
        int type = 0;
        try {
            // An out-of-range position or a non-numeric entry leaves type at 0, which is reported
            // as unknown.
            type = Integer.parseInt(strArray[brand_position]);
        } catch (Exception e) {
        }

        if (type == 0) {
            return 0; //unknown
        }

        if (isKitchen) {
            // Kitchen example: brand 130 with spinner position 1 gives 135. Position 0 or any
            // other value leaves the last digit at 0.
            switch (connection_spinner_position) {
                case 1: //LAN
                    type += 5;
                    break;
                case 2: //USB
                    type += 6;
                    break;
                case 3: //BT
                    type += 1;
            }
        } else {
            // For non-kitchen printers only position 1 adds a connection digit, which
            // getPrinterConfiuration maps back to 1.
            if (connection_spinner_position == 1) {
                type += 1;
            }
        }
        return type;
    }
}

// Stand-in for the iMin printer SDK PrintUtils (com.imin.printerlib.print, not served here): only
// the member this app calls. The stand-in printer (IminPrintUtils) keeps jobs in memory and is
// always ready, so the status is READY (0); -1 would mean an error.
package com.imin.printerlib.print;

public class PrintUtils {

    static final int READY = 0;

    private PrintUtils() {
    }

    public static int getPrintStatus() {
        return READY;
    }
}

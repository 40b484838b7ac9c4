/*
 * Callback that receives a string result and returns it on request.
 */
package com.peldetia.android.cafe.printer.Sunmi;

public interface PrinterCallback {

    void onReturnString(String result);

    String getResult();
}

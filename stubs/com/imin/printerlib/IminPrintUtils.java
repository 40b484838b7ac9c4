// Stand-in for the iMin printer SDK IminPrintUtils (com.imin.printerlib, not served here): only
// the members this app calls. No printer is driven: every job (text with the current format,
// QR code, barcode, bitmap, cut, raw bytes) is appended to an in-memory journal, readable with
// getJournal() and getRawData(), and the printer always reports ready (status 0).
package com.imin.printerlib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;

public class IminPrintUtils {

    public enum PrintConnectType {
        USB, BLUETOOTH, SPI
    }

    private static IminPrintUtils instance;

    private final StringBuilder journal = new StringBuilder();
    private final ByteArrayOutputStream raw = new ByteArrayOutputStream();
    private PrintConnectType connectType;
    private int alignment;
    private int textSize;
    private int textWidth;
    private float lineSpacing;
    private int textStyle;
    private Typeface typeface;
    private int barCodeHeight;
    private int barCodeWidth;

    private IminPrintUtils() {
        resetDevice();
    }

    public static synchronized IminPrintUtils getInstance(Context context) {
        if (instance == null) {
            instance = new IminPrintUtils();
        }
        return instance;
    }

    /** Back to the default format: left aligned, size 28, width 576, spacing 1.0, plain style. */
    public synchronized void resetDevice() {
        alignment = 0;
        textSize = 28;
        textWidth = 576;
        lineSpacing = 1.0f;
        textStyle = 0;
        typeface = Typeface.DEFAULT;
    }

    public synchronized void initPrinter(PrintConnectType type) {
        connectType = type;
        journal.append("[init ").append(type).append("]\n");
    }

    public synchronized void initPrinter(PrintConnectType type, BluetoothDevice device) {
        connectType = type;
        journal.append("[init ").append(type).append(device == null ? "" : " " + device.getAddress()).append("]\n");
    }

    public synchronized void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public synchronized void setTextSize(int size) {
        this.textSize = size;
    }

    public synchronized void setTextWidth(int width) {
        this.textWidth = width;
    }

    public synchronized void setTextLineSpacing(float spacing) {
        this.lineSpacing = spacing;
    }

    public synchronized void setTextStyle(int style) {
        this.textStyle = style;
    }

    public synchronized void setTextTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public synchronized void setBarCodeHeight(int height) {
        this.barCodeHeight = height;
    }

    public synchronized void setBarCodeWidth(int width) {
        this.barCodeWidth = width;
    }

    public synchronized void printText(String text) {
        journal.append("[text align=").append(alignment).append(" size=").append(textSize)
                .append(" width=").append(textWidth).append(" spacing=").append(lineSpacing)
                .append(" style=").append(textStyle).append(typeface == Typeface.DEFAULT ? "" : " typeface")
                .append("]").append(text).append('\n');
    }

    public synchronized void printAndLineFeed() {
        journal.append('\n');
    }

    public synchronized void printQrCode(String content, int alignment) {
        journal.append("[qr align=").append(alignment).append("]").append(content).append('\n');
    }

    public synchronized void printBarCode(int type, String content, int alignment) {
        journal.append("[barcode type=").append(type).append(" w=").append(barCodeWidth).append(" h=")
                .append(barCodeHeight).append(" align=").append(alignment).append("]").append(content).append('\n');
    }

    public synchronized void printSingleBitmap(Bitmap bitmap, int alignment) {
        journal.append("[bitmap ").append(bitmap == null ? "null" : bitmap.getWidth() + "x" + bitmap.getHeight())
                .append(" align=").append(alignment).append("]\n");
    }

    public synchronized void partialCut() {
        journal.append("[cut]\n");
    }

    public synchronized void sendRAWData(byte[] data) {
        if (data != null) {
            raw.write(data, 0, data.length);
            journal.append("[raw ").append(data.length).append(" bytes]\n");
        }
    }

    /** Tells the callback the status (always ready here). */
    public void getPrinterStatus(PrintConnectType type, Callback callback) {
        if (callback != null) {
            callback.callback(0);
        }
    }

    public synchronized void release() {
        connectType = null;
    }

    public synchronized String getJournal() {
        return journal.toString();
    }

    public synchronized byte[] getRawData() {
        return raw.toByteArray();
    }
}

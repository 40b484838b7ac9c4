/*
 * Singleton facade over the iMin printing library. Every print, cut, drawer and status method
 * first checks the shared IminPrintUtils handle and throws IMinException when it is null, then
 * forwards to the library and logs through DishManager. The handle is set by initPrinter() or by
 * the service connection callback, and is cleared only when that service disconnects. Callers call
 * getInstance(), call setBtDevice() when using Bluetooth, then call initPrinter() before printing.
 * Bitmaps pass through getBlackWhiteBitmap(), which grays and dithers them to pure black and
 * white.
 */
package com.peldetia.android.cafe.printer.IMin;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.IBinder;

import com.welnetia.sdk.DishManager;
import com.imin.library.IminSDKManager;
import com.imin.printerlib.Callback;
import com.imin.printerlib.IminPrintUtils;
import com.imin.printerlib.print.PrintUtils;

public class iMinUtil {

    private final static String TAG = "iMinPrinter";

    private final static String error_disconnected = "The IMin printer service has been disconnected!";

    private final static String SERVICE＿ACTION = "com.peldetia.android.cafe.printer.IMin.IMinService";
    private final static String SERVICE＿PACKAGE = "com.peldetia.android.cafe.printer.IMin";

    private Context context;
    private BluetoothDevice btDevice;

    /**
     * Null means disconnected; isConnect() and every guard test this field.
     */
    private IminPrintUtils mIminPrintUtils;
    private static iMinUtil mIMinUtil;

    /**
     * Keeps mIminPrintUtils in step with the service: it is set on connect and nulled on
     * disconnect, so later calls throw IMinException.
     */
    private ServiceConnection connService = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mIminPrintUtils = null;
            DishManager.eventInfo(TAG, "Service Disconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            {
                mIminPrintUtils = IminPrintUtils.getInstance(DishManager.getInstance().getContext());
                DishManager.eventInfo(TAG, "Service IMin Connected");
                try {

                    DishManager.eventInfo(TAG, "Init IMin Printer success");
                } catch (Exception e) {
                    DishManager.eventError(TAG,"Init IMin Printer has failed!");
                }
            }
        }
    };

    public static iMinUtil getInstance() throws Exception {
        // Only the first call creates the instance, logs and sleeps 2000 ms; later calls return at
        // once. Creating the instance does not open the printer: mIminPrintUtils stays null until
        // initPrinter() or the service callback sets it.
        if (mIMinUtil == null) {
            mIMinUtil = new iMinUtil();
        } else {
            return mIMinUtil;
        }
        try {
            DishManager.eventInfo(TAG, "Init IMin Printer success");
        } catch (Exception e) {
            DishManager.eventError(TAG,"Init IMin Printer has failed!");
            DishManager.eventError(TAG,e.getMessage());
        }
        try {
            Thread.sleep(2000);
        } catch (Exception ignored) {
        }
        return mIMinUtil;
    }

    public void destroy() {
        // release() leaves the field set, so isConnect() still returns true after destroy().
        if (mIminPrintUtils != null) {
            mIminPrintUtils.release();
        }
    }

    public boolean isConnect() {
        return mIminPrintUtils != null;
    }

    public void initPrinter(String Type) throws Exception {
        // Fetched lazily from the DishManager context when the service callback has not set it
        // yet.
        if (mIminPrintUtils == null) {
            mIminPrintUtils = IminPrintUtils.getInstance(DishManager.getInstance().getContext());
        }
        if (mIminPrintUtils == null)
            throw new IMinException("initPrinter: " + error_disconnected);
        // The device is reset before the type is checked, so an unsupported type still resets it
        // before IMinException is thrown; a null Type throws NullPointerException at the switch.
        mIminPrintUtils.resetDevice();
        switch(Type)
        {
            case "bt":{
                // btDevice must be set beforehand through setBtDevice(); otherwise the library
                // receives null.
                mIminPrintUtils.initPrinter(IminPrintUtils.PrintConnectType.BLUETOOTH,btDevice);
                break;
            }
            case "usb":{
                mIminPrintUtils.initPrinter(IminPrintUtils.PrintConnectType.USB);
                break;
            }
            default:{
                throw new IMinException("initPrinter: No support Connect Type");
            }
        }
    }

    public void setBtDevice(BluetoothDevice device) {
        this.btDevice = device;
    }

    /**
     * Has no null check of its own; it relies on each caller's guard.
     */
    void lineWrap() {
        mIminPrintUtils.printAndLineFeed();
    }

    public void printQr(String qrcode, int moduleSize, int errorLevel) throws Exception {
        if (mIminPrintUtils == null)
            throw new IMinException("initPrinter printQr: " + error_disconnected);
        // moduleSize and errorLevel are only logged; the library call receives the content and a
        // fixed 1.
        DishManager.eventInfo(TAG, "Printer QR Module size (" + moduleSize + ")");
        DishManager.eventInfo(TAG, "Printer QR Error Level (" + errorLevel + ")");
        mIminPrintUtils.printQrCode(qrcode, 1);
        lineWrap();
    }

    public void printBarCode(String code, int symbology, int height, int width, int textposition) throws Exception {
        if (mIminPrintUtils == null)
            throw new IMinException("initPrinter printBarCode: " + error_disconnected);

        mIminPrintUtils.setBarCodeHeight(height);
        mIminPrintUtils.setBarCodeWidth(width);

        // The barcode type and content come from fixed literals. The code argument is printed as
        // text underneath, and symbology and textposition are only logged.
        mIminPrintUtils.printBarCode(73, "{A1456AAA", 1);
        mIminPrintUtils.printText(code);
        DishManager.eventInfo(TAG, "Printer BarCode Symbology (" + symbology + ")");
        DishManager.eventInfo(TAG, "Printer BarCode Text Position (" + textposition + ")");
        mIminPrintUtils.printAndLineFeed();
        lineWrap();
    }

    /**
     * Bold sets style 1 and resets it to 0 after the text is printed. The size is applied whether
     * or not doubleH is set.
     */
    public void printText(String text, float size, boolean bold, boolean doubleH) throws Exception {
        if (mIminPrintUtils == null)
            throw new IMinException("initPrinter: printText" + error_disconnected);
        if(bold)
        {
            mIminPrintUtils.setTextStyle(1);
        }
        if(doubleH)
        {
            mIminPrintUtils.setTextSize((int) size);
        }

        DishManager.eventInfo(TAG, "Printer printText" + getstatus());
        // The float size is truncated to int, e.g. 24.9 becomes 24. If printText throws, style 1
        // stays set for later prints.
        mIminPrintUtils.setTextSize((int) size);
        mIminPrintUtils.printText(text);
        if(bold)
        {
            mIminPrintUtils.setTextStyle(0);
        }
        lineWrap();
    }
    public void printText(String text) throws Exception {
        if (mIminPrintUtils == null)
            throw new IMinException("initPrinter: printText" + error_disconnected);

        DishManager.eventInfo(TAG, "Printer printText" + getstatus());
        mIminPrintUtils.printText(text);
        lineWrap();
    }
    public void printTextTest() throws Exception {
        if (mIminPrintUtils == null)
            throw new IMinException("initPrinter: printText" + error_disconnected);
        DishManager.eventInfo(TAG, "Printer printTextTest" + getstatus());
        mIminPrintUtils.printText("Test Printer");
        lineWrap();
    }

    public void printBitmap(Bitmap bm) throws Exception {
        if (mIminPrintUtils == null)
            throw new IMinException("initPrinter: printBitmap" + error_disconnected);
        DishManager.eventInfo(TAG, "Printer Bitmap" + getstatus());
        // The printer receives only the dithered black-and-white copy, never bm itself.
        Bitmap bmpblack = getBlackWhiteBitmap(bm);
        mIminPrintUtils.printSingleBitmap(bmpblack, 1);
        lineWrap();
    }

    public void openCashDrawer() throws Exception {
        if (mIminPrintUtils == null)
            throw new IMinException("initPrinter: openCashDrawer" + error_disconnected);
        // The drawer is opened through IminSDKManager and does not use mIminPrintUtils; the guard
        // only requires the handle to exist.
        IminSDKManager.opencashBox();
    }


    public void cutPaper() throws Exception {
        if (mIminPrintUtils == null)
            throw new IMinException("initPrinter: cutPaper" + error_disconnected);
        DishManager.eventInfo(TAG, "Printer Cut Paper" + getstatus());
        // Feeds twice first, so the last printed lines are advanced before the cut.
        lineWrap();
        lineWrap();
        mIminPrintUtils.partialCut();
    }

    public void sendRawData(byte[] bytes) throws Exception {
        if (mIminPrintUtils == null)
            throw new IMinException("initPrinter: sendRawData" + error_disconnected);
        DishManager.eventInfo(TAG, "Printer sendRawData" + getstatus());
        mIminPrintUtils.sendRAWData(bytes);
    }

    public int getPrintMode() throws Exception {
        if (mIminPrintUtils == null)
            throw new IMinException("initPrinter: getPrintMode" + error_disconnected);
        // Returns the static PrintUtils status, the same value as getstatus(); the handle is only
        // checked, not used.
        return PrintUtils.getPrintStatus();
    }

    public void selfCheck() throws Exception {
        if (mIminPrintUtils == null)
            throw new IMinException("initPrinter: selfCheck" + error_disconnected);
        // Queries status with the SPI connection type, whatever initPrinter() chose; the result
        // goes to printerCallBack, which only logs it.
        mIminPrintUtils.getPrinterStatus(IminPrintUtils.PrintConnectType.SPI, printerCallBack);
    }

    public int getstatus() throws Exception {
        if (mIminPrintUtils == null)
            throw new IMinException("initPrinter: getstatus" + error_disconnected);
        return PrintUtils.getPrintStatus();
    }

    private Callback printerCallBack = new Callback() {
        @Override
        public void callback(int i) {
            // An error is logged only when both the callback value and the current print status
            // are -1; e.g. callback -1 with status 0 logs "Printer Success (-1)".
            if (i == -1 && PrintUtils.getPrintStatus() == -1) {
                DishManager.eventError(TAG, "Printer Error (" + i + ")");
            } else {
                DishManager.eventInfo(TAG, "Printer Success (" + i + ")");
            }
        }
    };
    /**
     * Converts to gray with weights 0.33, 0.59 and 0.11, then dithers via getGreyBitmap(). The
     * weights sum to 1.03, so white (255,255,255) gives 262, which is clamped to 255, and black
     * gives 0. The per-pixel alpha is dropped by the RGB_565 target, which has no alpha channel.
     */
    public static Bitmap getBlackWhiteBitmap(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        Bitmap grayBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        int[] pixels = new int[w * h];
        int[] grayPixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        int alpha = 0xFF << 24;
        int red, green, blue;
        int gray;
        for (int i = 0; i < pixels.length; i++) {
            red = Color.red(pixels[i]);
            green = Color.green(pixels[i]);
            blue = Color.blue(pixels[i]);
            alpha = Color.alpha(pixels[i]);
            gray = (int) ((float) red * 0.33 + (float) green * 0.59 + (float) blue * 0.11);
            gray = gray > 255 ? 255 : gray;
            gray = gray > 255 ? 255 : gray;
            gray = gray > 255 ? 255 : gray;
            grayPixels[i] = Color.argb(alpha, gray, gray, gray);
        }
        grayBitmap.setPixels(grayPixels, 0, w, 0, 0, w, h);
        Bitmap blackBitmap = getGreyBitmap(grayBitmap);

        return blackBitmap;
    }
    /**
     * Error-diffusion dithering. Each pixel's gray level is read from the red channel, since the
     * input is already gray, and thresholded at 128 to black or white. The difference is then
     * spread to neighbours not yet visited. Returns null for null input.
     */
    public static Bitmap getGreyBitmap(Bitmap img) {
        if (img == null)
            return null;
        int width = img.getWidth();
        int height = img.getHeight();
        int[] data = new int[width * height];
        img.getPixels(data, 0, width, 0, 0, width, height);
        int[] dataGrey = new int[width * height];
        int pix = 0;
        int red = 0;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                pix = i * width + j;
                red = (data[pix] & 0x00FF0000) >> 16;
                dataGrey[pix] = red;
            }
        }
        int err = 0;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                pix = i * width + j;
                // E.g. gray 100 becomes black with err 100, so the right and lower neighbours each
                // gain 37 (integer 300/8) and the diagonal gains 25. Gray 200 becomes white with
                // err -55, giving -20 and -13 after truncation toward zero.
                if(dataGrey[pix] >=128) {
                    err = dataGrey[pix] - 255;
                    data[pix] = Color.WHITE;
                } else {
                    err = dataGrey[pix] - 0;
                    data[pix] = Color.BLACK;
                }
                // Interior pixels spread 3/8 right, 3/8 down and 1/4 diagonally. The last column
                // only pushes 3/8 down, the last row only pushes 1/4 right, and the bottom-right
                // pixel spreads nothing. Accumulated values may leave 0..255 and are thresholded
                // as they are.
                if (j < width-1 && i < height - 1) {
                    dataGrey[i*width+j+1] += 3*err/8;
                    dataGrey[(i+1)*width+j] += 3*err/8;
                    dataGrey[(i+1)*width+j+1] += err/4;
                } else if (j == width - 1 && i < height-1) {
                    dataGrey[(i+1)*width+j] += 3*err/8;
                } else if (j < width -1 && i == height - 1) {
                    dataGrey[ i*width+j+1] += err/4;
                }
            }
        }
        Bitmap mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        mBitmap.setPixels(data, 0, width, 0, 0, width, height);
        return mBitmap;
    }
}

/*
 * Renders text as a QR code bitmap using zxing at error-correction level H, painting each module
 * with the app's black or white colour resource and optionally stamping a logo at the centre. The
 * public generate variants each pick a logo drawable and a side length, then share the private
 * generate and addLogo. generateFile runs the same pipeline but saves the result as a PNG in the
 * public Downloads folder. It keeps the last input and its Uri in static fields, and its lock
 * covers both that cache and the file-name counter.
 */
package com.peldetia.android.cafe.printer.Sunmi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class PrintBarcode {
    static String TAG = "PrintBarcode";
    /**
     * Side length in pixels for the default, PayNow and Pineapple variants; the Grab and AliPay
     * variants pass 576 instead.
     */
    static int QRcodeWidth = 560;
    /**
     * The Uri and input most recently saved by generateFile, which together act as a one-entry
     * cache.
     */
    static Uri lastQRFile;
    static String lastQR;
    /**
     * Rotating suffix for saved file names: it cycles through 0 to 10, so at most 11 names are
     * reused.
     */
    static int counter = 0;

    public static Bitmap generateGrabQR(Context context, String inputValue) {
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_grab);
        return generate(context, inputValue, logo, 576);
    }

    public static Bitmap generateAliPayQR(Context context, String inputValue) {
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.payment_alipay);
        return generate(context, inputValue, logo, 576);
    }

    public static Bitmap generate(Context context, String inputValue) {
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.barcode_logo);
        return generate(context, inputValue, logo, QRcodeWidth);
    }

    public static Bitmap generatePayNow(Context context, String inputValue) {
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.payment_paynow);
        return generate(context, inputValue, logo, QRcodeWidth);
    }

    public static Bitmap generatePineapple(Context context, String inputValue) {
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.payment_pineapple);
        return generate(context, inputValue, logo, QRcodeWidth);
    }

    /**
     * Returns null if zxing cannot encode the input; a null logo yields a plain code. The
     * QRcodeWidth parameter hides the static field of the same name.
     */
    private static Bitmap generate(Context context, String inputValue, Bitmap logo, int QRcodeWidth) {
        Bitmap bitmap = null;
        BitMatrix bitMatrix;

        Map<EncodeHintType, ErrorCorrectionLevel> hashMap = new HashMap<EncodeHintType, ErrorCorrectionLevel>();
        // H is the highest QR error-correction level, which leaves redundancy for the area the
        // logo will cover.
        hashMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

        QRCodeWriter writer = new QRCodeWriter();
        try {
            bitMatrix = writer.encode(inputValue, BarcodeFormat.QR_CODE, QRcodeWidth, QRcodeWidth, hashMap);
        } catch (WriterException e) {
            Log.d(TAG, "generate has encountered WriterException:" + e.getMessage());
            return null;
        }

        // Row-major layout: module (x, y) goes to index y * width + x, so at width 560 the module
        // (3, 2) lands at 1123.
        int[] pixels = new int[bitMatrix.getWidth() * bitMatrix.getHeight()];
        for (int y = 0; y < bitMatrix.getHeight(); y++) {
            int offset = y * bitMatrix.getWidth();
            for (int x = 0; x < bitMatrix.getWidth(); x++) {
                pixels[offset + x] = bitMatrix.get(x, y) ? context.getResources().getColor(R.color.black) :context.getResources().getColor(R.color.white);
            }
        }
        // ARGB_4444 stores each pixel in 2 bytes rather than the 4 bytes of ARGB_8888.
        bitmap = Bitmap.createBitmap(bitMatrix.getWidth(), bitMatrix.getHeight(), Bitmap.Config.ARGB_4444);
        bitmap.setPixels(pixels, 0, bitMatrix.getWidth(), 0, 0, bitMatrix.getWidth(), bitMatrix.getHeight());

        if (logo != null) {
            bitmap = addLogo(bitmap, logo);
        }

        return bitmap;
    }

    /**
     * Draws the logo over a copy of src. For a 560-pixel code, the logo is scaled to 93x93 and
     * drawn at offset (560 - 93) / 2 = 233 on both axes. Scaling ignores the logo's own aspect
     * ratio.
     */
    private static Bitmap addLogo(Bitmap src, Bitmap logo) {
        //get bitmap width & height
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();

        //scale logo to a sixth of the code size
        Bitmap compLogo = Bitmap.createScaledBitmap(logo, srcWidth / 6, srcHeight / 6, true);

        //draw logo on the center of barcode
        Bitmap bmp = Bitmap.createBitmap(srcWidth, srcHeight, src.getConfig());
        Canvas canvas = new Canvas(bmp);
        // The code is drawn first with an identity matrix, so the logo painted next sits on top of
        // it.
        canvas.drawBitmap(src, new Matrix(), null);
        canvas.drawBitmap(compLogo, (canvas.getWidth() - compLogo.getWidth()) / 2, (canvas.getHeight() - compLogo.getHeight()) / 2, null);
        return bmp;
    }

    /**
     * Builds the image with the same steps as generate and then saves it to a file. A cache hit
     * depends only on the input string, so a repeated input returns the earlier Uri even if the
     * logo or width differ. A null input always skips the cache.
     */
    public synchronized static Uri generateFile(Context context, String inputValue, Bitmap logo, int QRcodeWidth) {
        //reuse the last saved file when the same content is requested again
        if(lastQR != null && inputValue != null && lastQR.compareTo(inputValue) == 0) {
            return lastQRFile;
        }

        Bitmap bitmap = null;
        BitMatrix bitMatrix;
        Map<EncodeHintType, ErrorCorrectionLevel> hashMap = new HashMap<EncodeHintType, ErrorCorrectionLevel>();
        hashMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

        QRCodeWriter writer = new QRCodeWriter();
        try {
            bitMatrix = writer.encode(inputValue, BarcodeFormat.QR_CODE, QRcodeWidth, QRcodeWidth, hashMap);
        } catch (WriterException e) {
            Log.d(TAG, "generate has encountered WriterException:" + e.getMessage());
            return null;
        }

        int[] pixels = new int[bitMatrix.getWidth() * bitMatrix.getHeight()];
        for (int y = 0; y < bitMatrix.getHeight(); y++) {
            int offset = y * bitMatrix.getWidth();
            for (int x = 0; x < bitMatrix.getWidth(); x++) {
                pixels[offset + x] = bitMatrix.get(x, y) ? context.getResources().getColor(R.color.black) :context.getResources().getColor(R.color.white);
            }
        }
        bitmap = Bitmap.createBitmap(bitMatrix.getWidth(), bitMatrix.getHeight(), Bitmap.Config.ARGB_4444);
        bitmap.setPixels(pixels, 0, bitMatrix.getWidth(), 0, 0, bitMatrix.getWidth(), bitMatrix.getHeight());

        if (logo != null) {
            bitmap = addLogo(bitmap, logo);
        }

        Uri imageFile = null;
        if(bitmap != null) {
            // The cache is updated even when saving fails, so lastQRFile can be null and a later
            // call with the same input returns that null.
            lastQR = inputValue;
            lastQRFile =  saveBitMapToFile(context, bitmap);
            return lastQRFile;
        }else {
            return imageFile;
        }
    }

    /**
     * Writes the bitmap as a PNG named from the device value, "_paynow_" and the counter, so older
     * files are overwritten in turn. It returns null after logging and reporting any exception.
     */
    static Uri saveBitMapToFile(Context context, Bitmap inputBMP) {
        Uri imageFile = null;
        try {
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File file = new File(downloadsDir + File.separator + PrefManager.getDevice() + "_paynow_" + Integer.toString(counter) + ".png");
            counter++;
            // After the file ending in _10 is written, counter becomes 11, which is reset to 0.
            if(counter > 10) {
                counter = 0;
            }

            FileOutputStream out = new FileOutputStream(file);

            // PNG is lossless, so the quality value 90 has no effect.
            inputBMP.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
            // The caller's bitmap is recycled here and cannot be drawn or reused after this call.
            inputBMP.recycle();

            imageFile = Uri.fromFile(file);

        } catch (Exception e) {
            DishManager.eventError(TAG, "saveBitMapToFile has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
            Log.e(TAG, "Throwable for saveBitMapToFile", e);
        }
        return imageFile;
    }
}

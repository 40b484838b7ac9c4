package com.peldetia.android.cafe.printer;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Byte forms used by the virtual printer frames.
 */
public class ByteUtils {

    /**
     * The bitmap as PNG bytes.
     */
    public static byte[] getByteArray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Four bytes, most significant first: 258 gives 00 00 01 02.
     */
    public static byte[] intToByteArray(int value) {
        return new byte[]{
                (byte) (value >>> 24),
                (byte) (value >>> 16),
                (byte) (value >>> 8),
                (byte) value};
    }
}

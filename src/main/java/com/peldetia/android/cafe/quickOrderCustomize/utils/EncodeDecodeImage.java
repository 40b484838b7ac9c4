package com.peldetia.android.cafe.quickOrderCustomize.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * Converts button and page images to and from the base64 text stored in a profile.
 */
public class EncodeDecodeImage {

    private static final String TAG = "EncodeDecodeImage";

    /**
     * PNG-encodes the bitmap as base64 without line breaks; a null bitmap gives "".
     */
    public static String encodeImage(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Returns null for empty text, text that is not base64, or bytes that are not an image.
     */
    public static Bitmap decodeImage(String base64) {
        if (TextUtils.isEmpty(base64)) {
            return null;
        }
        try {
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "decodeImage: not base64 text, " + e.getMessage());
            return null;
        }
    }
}

package com.welnetia.sdk.printer;

import android.graphics.Bitmap;

/**
 * A rendered page with the barcode to print above it: extendedBarCode when set, else globalId
 * when above 0, else none.
 */
public class BitmapWithID {
	public Bitmap b = null;
	public long globalId = 0;
	public String extendedBarCode = null;
}

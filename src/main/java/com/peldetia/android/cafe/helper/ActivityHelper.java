package com.peldetia.android.cafe.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import com.peldetia.android.R;

public final class ActivityHelper {

	private static final String TAG = "ActivityHelper";

	/**
	 * Shows the dialog only while its activity can still hold a window. A finishing or destroyed
	 * activity gets no dialog, and a window that is already gone is only logged.
	 */
	public static void showDialog(Activity activity, Dialog dialog) {
		if (activity == null || dialog == null) {
			return;
		}
		if (activity.isFinishing()) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
			return;
		}
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			Log.e(TAG, "showDialog", e);
		}
	}

	/**
	 * Safe to call with null or with a dialog that is not showing. A dialog whose window was
	 * already detached, for example after its activity was destroyed, is only logged.
	 */
	public static void dismissDialog(Dialog dialog) {
		if (dialog == null || !dialog.isShowing()) {
			return;
		}
		try {
			dialog.dismiss();
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "dismissDialog", e);
		}
	}

	/**
	 * The payment image is an index into the payment_options array, the same one the icon picker
	 * lists. An index outside the array gives 0, which leaves an ImageView empty.
	 */
	public static int getPaymentImageResourceId(Context context, int index) {
		TypedArray paymentImages = context.getResources().obtainTypedArray(R.array.payment_options);
		int resId = 0;
		if (index >= 0 && index < paymentImages.length()) {
			resId = paymentImages.getResourceId(index, 0);
		}
		paymentImages.recycle();
		return resId;
	}
}

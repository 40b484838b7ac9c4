/*
 * Closes a Spinner's open drop-down by calling its non-public detach method through reflection.
 */
package com.peldetia.android.cafe.helper;

import android.util.Log;
import android.widget.Spinner;

import java.lang.reflect.Method;

public final class SpinnerUtils {

    private static final String TAG = "SpinnerUtils";

    public static void hideSpinnerDropDown(Spinner spinner) {
        try {
            // Detaching the spinner dismisses its open popup
            Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
            method.setAccessible(true);
            method.invoke(spinner);
        } catch (Exception e) {
            Log.e(TAG, "hideSpinnerDropDown", e);
        }
    }
}

package com.peldetia.android.cafe.scanner;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a barcode/QR scan and reads its result through zxing-android-embedded's
 * IntentIntegrator. The scan comes back to the activity's onActivityResult with request code
 * 0xC0DE (49374).
 */
public class IntentIntegrator {

    private final com.google.zxing.integration.android.IntentIntegrator integrator;

    public IntentIntegrator(Activity activity) {
        integrator = new com.google.zxing.integration.android.IntentIntegrator(activity);
    }

    public final void initiateScan() {
        integrator.initiateScan();
    }

    /**
     * Null when the request code is not the scanner's; a cancelled scan gives a result whose
     * contents are null.
     */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        com.google.zxing.integration.android.IntentResult result =
                com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        return result == null ? null : new IntentResult(result);
    }
}

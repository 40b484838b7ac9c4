package com.peldetia.android.cafe.scanner;

/**
 * Result of a scan started through IntentIntegrator.
 */
public final class IntentResult {

    private final com.google.zxing.integration.android.IntentResult result;

    IntentResult(com.google.zxing.integration.android.IntentResult result) {
        this.result = result;
    }

    /**
     * The scanned text, or null when the scan was cancelled.
     */
    public String getContents() {
        return result.getContents();
    }
}

/*
 * Progress callback that takes either a text status or a count out of a total.
 */
package com.welnetia.sdk.asyncTask;

public interface OnProgressListener {
    void notifyProgress(String process);

    void notifyProgress(int progress, int total);
}

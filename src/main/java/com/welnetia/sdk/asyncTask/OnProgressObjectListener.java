/*
 * Progress callback that pairs a text status with an extra object.
 */
package com.welnetia.sdk.asyncTask;

public interface OnProgressObjectListener {
    void notifyProgress(String process, Object obj);
}

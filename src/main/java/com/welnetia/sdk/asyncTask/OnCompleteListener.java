/*
 * Callback telling a caller whether an operation succeeded or failed.
 */
package com.welnetia.sdk.asyncTask;

public interface OnCompleteListener {
    void notifySuccess();

    void notifyFailure();
}

/*
 * Success and failure callback that also passes a result object along.
 */
package com.welnetia.sdk.asyncTask;

public interface OnCompleteListenerWithValue {
    void notifySuccess(Object obj);

    void notifyFailure(Object obj);
}

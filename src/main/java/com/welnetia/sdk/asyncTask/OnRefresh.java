/*
 * Single callback asking the receiver to update itself.
 */
package com.welnetia.sdk.asyncTask;

public interface OnRefresh {
    void notifyUpdate();
}

/*
 * Receives merge-mode checkbox changes by position and each finished page load.
 */
package com.peldetia.android.cafe.orderListDisplayDialog;

public interface OrderMergeListener {
    void onCheckedOrder(int position, boolean isChecked);
    void onLoadComplete();
}

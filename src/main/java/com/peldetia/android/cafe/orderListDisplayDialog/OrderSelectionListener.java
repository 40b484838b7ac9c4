/*
 * Receives tapped order positions and a positive-button callback.
 */
package com.peldetia.android.cafe.orderListDisplayDialog;

public interface OrderSelectionListener {
    void onPositiveClick();

    void onItemClick(int position);
}

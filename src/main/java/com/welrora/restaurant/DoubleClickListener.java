package com.welrora.restaurant;

import android.view.View;

/**
 * Receives the clicks sorted by DoubleClick: a lone click, or two clicks close together.
 */
public interface DoubleClickListener {

    void onSingleClick(View view);

    void onDoubleClick(View view);
}

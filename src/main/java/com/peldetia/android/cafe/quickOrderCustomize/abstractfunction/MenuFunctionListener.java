/*
 * Receives the dish picked in a menu dialog, each AlertDialog that dialog creates, and a view to
 * hide.
 */
package com.peldetia.android.cafe.quickOrderCustomize.abstractfunction;

import android.app.AlertDialog;
import android.view.View;

import com.welnetia.sdk.data.PriceDish;

public interface MenuFunctionListener {
    public void onSelectItem(PriceDish priceDish);

    public void getAlertDialog(AlertDialog alertDialog);

    void hideViewForMenuFunction(View view);
}

/*
 * Message dialog variant styled for errors, with an error icon, the no-network title and
 * background colors, and black text on all three message lines.
 */
package com.peldetia.android.cafe.helper;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.NonNull;

import com.peldetia.android.R;

public class ErrorDialogBuilder extends MessageDialogBuilder {


    public ErrorDialogBuilder(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void init() {
        // The base init runs first, so these settings replace any defaults it sets.
        super.init();
        setIconResource(R.drawable.icon_error_chicken);
        setTitleBackgroundResource(R.color.no_network_title_bg);
        setBackgroundColorResource(R.color.no_network_bg);
        setTextColorMessage1(Color.BLACK);
        setTextColorMessage2(Color.BLACK);
        setTextColorMessage3(Color.BLACK);
    }
}

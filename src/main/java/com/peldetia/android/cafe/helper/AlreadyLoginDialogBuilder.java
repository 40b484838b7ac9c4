/*
 * Sets up a message dialog for an account that is already logged in, with its own icon, title and
 * three message lines from resources.
 */
package com.peldetia.android.cafe.helper;

import android.content.Context;

import com.peldetia.android.R;

public class AlreadyLoginDialogBuilder extends MessageDialogBuilder {

    public AlreadyLoginDialogBuilder(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        super.init();

        this.setIconResource(R.drawable.logout);
        this.setMessageTitle(R.string.new_dialog_already_login_title);
        this.setMessageMessage1(R.string.new_dialog_already_login_message_1);
        this.setMessageMessage2(R.string.new_dialog_already_login_message_2);
        this.setMessageMessage3(R.string.new_dialog_already_login_message_3);
        // Passes false to the cancelable setting, which the locked-account builder leaves as the
        // base init set it.
        this.setMessageCancelable(false);
    }
}

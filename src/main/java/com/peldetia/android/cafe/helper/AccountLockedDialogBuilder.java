/*
 * Sets up a message dialog for a locked account: after the base init runs, it sets the icon, title
 * and three message lines from resources.
 */
package com.peldetia.android.cafe.helper;

import android.content.Context;

import com.peldetia.android.R;

public class AccountLockedDialogBuilder extends MessageDialogBuilder {

    public AccountLockedDialogBuilder(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        // Called first, so any value the base init gives these fields is replaced by the ones set
        // below.
        super.init();

        this.setIconResource(R.drawable.account_locked);
        this.setMessageTitle(R.string.new_dialog_account_locked_title);
        this.setMessageMessage1(R.string.new_dialog_account_locked_message_1);
        this.setMessageMessage2(R.string.new_dialog_account_locked_message_2);
        this.setMessageMessage3(R.string.new_dialog_account_locked_message_3);
    }
}

/*
 * Sets up a dialog builder that tells the user a verification email was sent, with a single button
 * that reports back through one OK callback. The constructor runs init, which fills in the button
 * label, title, icon, messages and typefaces, and hides the second and third message. The button
 * texts live in this class's own fields, which the overridden accessors read and write. create()
 * attaches the button only at that point, so the negative text must be set before create() is
 * called.
 */
package com.peldetia.android.cafe.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;

import com.peldetia.android.R;

public class RegisterdBuilder extends CircleDialogBuilder {

    private CharSequence negativeText;

    private CharSequence positiveText;

    private RegisterdBuilder.OnClickListener clickListener;

    public RegisterdBuilder(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // 设置默认值
        setNegativeText(context.getText(R.string.button_ok));
        setTitle(R.string.new_dialog_verify_email_title);
        setIconResource(R.drawable.icon_email_verification);
        setIconBackgroundResource(R.drawable.premium_oval_light);
        setIconMessage1(R.string.msg_sent_verification_email);
        setIconTypefaceMessage1(Typeface.DEFAULT, Typeface.BOLD);
        setIconTypefaceMessage2(Typeface.DEFAULT, Typeface.BOLD);
        setMessage1(R.string.msg_verify_receive_auto_daily_sales_report);
        setTypefaceMessage1(Typeface.DEFAULT, Typeface.BOLD);
        setVisibilityMessage2(View.GONE);
        setVisibilityMessage3(View.GONE);
    }

    public interface OnClickListener {
        void onOkClick(DialogInterface dialog, int which);
    }

    /**
     * The text is kept in this class's field rather than passed to the parent, so
     * getNegativeText() returns what was stored here.
     */
    @Override
    public void setNegativeText(CharSequence negativeText) {
        this.negativeText = negativeText;
    }

    @Override
    public void setPositiveText(CharSequence positiveText) {
        this.positiveText = positiveText;
    }

    @Override
    public CharSequence getNegativeText() {
        return this.negativeText;
    }

    @Override
    public CharSequence getPositiveText() {
        return this.positiveText;
    }

    public void setOnClickListener(RegisterdBuilder.OnClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public AlertDialog create() {
        // Setting the negative text to null means no button is attached.
        if (getNegativeText() != null) {
            setNegativeButton(getNegativeText(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The listener is read when the button is clicked, so it can also be set after
                    // create().
                    if (clickListener != null) {
                        clickListener.onOkClick(dialog, which);
                    }
                }
            });
        }
        return super.create();
    }
}

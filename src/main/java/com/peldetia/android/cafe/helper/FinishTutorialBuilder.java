/*
 * Dialog shown when a tutorial finishes, with a title, three message lines and View Report and
 * Later buttons. The texts are loaded in the constructor, but the buttons are attached only in
 * create, and each forwards its click to the registered listener.
 */
package com.peldetia.android.cafe.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;

import com.peldetia.android.R;

public class FinishTutorialBuilder extends DialogBuilder {

    /**
     * Read at click time, so a listener added after create still receives clicks. When it is null,
     * a click triggers only the dialog's default dismissal.
     */
    private OnClickListener mListener;
    private CharSequence positiveText;
    private CharSequence negativeText;

    public void addOnClickListener(OnClickListener listener) {
        mListener = listener;
    }

    public interface OnClickListener {
        void onViewReportClick(DialogInterface dialog, int which);
        void onLaterClick(DialogInterface dialog, int which);
    }

    public FinishTutorialBuilder(@NonNull Context context) {
        super(context);
        init(context);
    }

    private void init(@NonNull Context context) {
        negativeText = context.getText(R.string.button_later);
        positiveText = context.getText(R.string.tutorial_cafe_1_dialog_button_view_report);
        setTitle(R.string.tutorial_cafe_1_dialog_title);
        setMessage1(R.string.tutorial_cafe_1_dialog_msg_1);
        setMessage2(R.string.tutorial_cafe_1_dialog_msg_2);
        setMessage3(R.string.tutorial_cafe_1_dialog_msg_3);
    }

    @Override
    public AlertDialog create() {
        // Buttons are wired here rather than in init, so each create call installs handlers that
        // consult mListener when clicked.
        if (positiveText != null) {
            setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mListener != null) {
                        mListener.onViewReportClick(dialog, which);
                    }
                }
            });
        }

        if (negativeText != null) {
            setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mListener != null) {
                        mListener.onLaterClick(dialog, which);
                    }
                }
            });
        }

        return super.create();
    }
}

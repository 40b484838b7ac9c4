/*
 * Builds a dialog that asks for a transfer code and reports a cancel or submit through one
 * listener. The constructor inflates the layout, keeps references to its views and sets the
 * default labels for the cancel and confirm buttons. create() attaches the view and adds each
 * button whose text is not null. Submit passes the current text of the code field to the listener.
 * setErrorMessage shows or hides an error line inside the same view. Button texts are read when
 * create() runs, while the listener is read at click time, so it can be set later.
 */
package com.peldetia.android.cafe.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldetia.android.R;

public class TransferPlanBuilder extends AlertDialog.Builder {

    /**
     * The view is inflated once in init and reused by each call to create().
     */
    protected View view;

    public interface OnClickListener {
        void onCancelClick(DialogInterface dialog, int which);

        void onSubmitClick(DialogInterface dialog, int which, String transferCode);
    }

    private OnClickListener clickListener;

    private CharSequence negativeText;

    private CharSequence positiveText;

    private LinearLayout titleLayout;
    private LinearLayout backgroundLayout;
    private TextView title;
    private ImageView icon;
    private EditText editTransferCode;
    private TextView error;


    public TransferPlanBuilder(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // 设置默认值
        negativeText = context.getText(R.string.button_cancel);
        positiveText = context.getText(R.string.new_dialog_transfer_plan_confirm_button);

        // 找出所有的组件
        view = LayoutInflater.from(context).inflate(R.layout.dialog_transfer_plan_code, null);
        titleLayout = view.findViewById(R.id.titleLayout);
        backgroundLayout = view.findViewById(R.id.backgroundLayout);
        title = view.findViewById(R.id.title);
        icon = view.findViewById(R.id.icon);
        editTransferCode = view.findViewById(R.id.editTransferCode);
        error = view.findViewById(R.id.error);
    }


    public void setOnClickListener(OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    public void setNegativeText(String negativeText) {
        this.negativeText = negativeText;
    }

    /**
     * A null or empty message only hides the error line and leaves its previous text in place.
     */
    public void setErrorMessage(String errorMessage) {
        if (error != null) {
            if (!TextUtils.isEmpty(errorMessage)) {
                error.setText(errorMessage);
                setErrorMessageVisibility(View.VISIBLE);
            } else {
                setErrorMessageVisibility(View.GONE);
            }
        }
    }

    public void setErrorMessageVisibility(int visibility) {
        if (error != null) {
            error.setVisibility(visibility);
        }
    }

    @Override
    public AlertDialog create() {
        setView(view);

        // Setting the positive text to null leaves the dialog without a submit button.
        if (positiveText != null) {
            this.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (clickListener != null) {
                        // The code is read at click time, without trimming. It is an empty string
                        // if the layout has no such field.
                        String transferCode = editTransferCode == null ? "" : editTransferCode.getText().toString();
                        clickListener.onSubmitClick(dialog, which, transferCode);
                    }
                }
            });
        }

        // Setting the negative text to null leaves the dialog without a cancel button.
        if (negativeText != null) {
            this.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (clickListener != null) {
                        clickListener.onCancelClick(dialog, which);
                    }
                }
            });
        }

        return super.create();
    }

}

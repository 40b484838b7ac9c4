/*
 * An in-layout assistant panel that offers call-waiter, bill and admin actions. It inflates once,
 * shows by putting its view into the attach FrameLayout, and hides by emptying and hiding that
 * frame. Close-button and backdrop taps hide it and then call onDismiss. The three action buttons
 * go through the onClick switch to listener callbacks, and call-waiter and bill also swap the
 * message image to the "attend shortly" drawable. The panel stays open after an action.
 */
package com.peldetia.android.cafe.selfOrder.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.peldetia.android.R;

public class DialogAssistant implements View.OnClickListener {
    public interface DialogAssistantListener
    {
        void onDismiss();

        void onCallWaiter();
        void onBill();
        void onAdmin();
    }
    private DialogAssistantListener mListener;
    public void addDialogAssistantListener(DialogAssistantListener listener)
    {
        mListener = listener;
    }

    private Context            mContext;
    private View               mDialogView;
    private FrameLayout mAttachView;
    /**
     * The view is reused across show and dismiss, and nothing here resets this image, so once
     * swapped it stays swapped on later shows.
     */
    private ImageView imImageMsg;

    public DialogAssistant(Context context)
    {
        this.mContext = context;
        initDialog();
    }

    public void setAttachView(FrameLayout view)
    {
        this.mAttachView = view;
    }

    private void initDialog()
    {
        mDialogView = LayoutInflater.from(mContext).inflate(R.layout.self_order_new_dialog_assistant, null, false);
        View contentContainer = mDialogView.findViewById(R.id.content_container);
        Button btnCallWaiter = (Button) mDialogView.findViewById(R.id.button_call_waiter);
        Button btnBill = (Button) mDialogView.findViewById(R.id.button_bill);
        Button btnAdmin = (Button) mDialogView.findViewById(R.id.button_admin);

        ImageButton imbtnClose = (ImageButton) mDialogView.findViewById(R.id.image_button_close);

        imImageMsg = (ImageView) mDialogView.findViewById(R.id.image_msg);

        imbtnClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The panel is hidden before the listener hears onDismiss, so the callback sees it
                // already gone.
                dismiss();
                if(mListener != null)
                {
                    mListener.onDismiss();
                }
            }
        });

        // The root covers the backdrop, so a tap outside the content acts like the close button.
        mDialogView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
                if(mListener != null)
                {
                    mListener.onDismiss();
                }
            }
        });

        // Swallow clicks on the content so they don't reach the outer view and dismiss it
        contentContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

            }
        });

        // The three action buttons share this object's onClick, which tells them apart by view id.
        btnCallWaiter.setOnClickListener(this);
        btnBill.setOnClickListener(this);
        btnAdmin.setOnClickListener(this);
    }

    public void show()
    {
        if (mAttachView != null)
        {
            mAttachView.removeAllViews();
            mAttachView.addView(mDialogView);
            mAttachView.setVisibility(View.VISIBLE);
        }
    }

    public void dismiss()
    {
        if (mAttachView != null)
        {
            mAttachView.removeAllViews();
            mAttachView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            // Admin only notifies the listener; the message image is left as it is.
            case R.id.button_admin:
                if(mListener != null)
                {
                    mListener.onAdmin();
                }
                break;
            case R.id.button_bill:
                if(mListener != null)
                {
                    mListener.onBill();
                    // The image changes only when a listener exists, since this is inside the
                    // listener check.
                    if(imImageMsg != null)
                    {
                        imImageMsg.setImageResource(R.drawable.so_attend_shortly);
                    }

                }
                break;
            case R.id.button_call_waiter:
                if(mListener != null)
                {
                    mListener.onCallWaiter();

                    if(imImageMsg != null)
                    {
                        imImageMsg.setImageResource(R.drawable.so_attend_shortly);
                    }

                }
                break;
        }
    }
}

/*
 * One category tab in a horizontal strip, made of a name label and an optional divider. Each tab
 * listens for a local broadcast carrying the selected position and marks itself selected only when
 * that matches the position given through setPosition, so one broadcast updates every attached tab
 * at once. Listening lasts from attach to detach.
 */
package com.peldetia.android.cafe.selfOrder.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.peldetia.android.R;

public class HorizontalCateItemView extends LinearLayout
{
    private TextView mTextView;
    private TextView mDivider;

    private int mPosition;
    /**
     * Senders must put the selected index as an int extra under CATE_SELECTED_POS.
     */
    public static final String CATE_REFRESH_ACTION = "cate_refresh_action";
    public static final String CATE_SELECTED_POS = "cate_selected_pos";

    public HorizontalCateItemView(Context context)
    {
        super(context, null);
        init();
    }

    public HorizontalCateItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public HorizontalCateItemView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        // Passing this as the root adds the layout's children directly to this LinearLayout, so
        // the lookups below find them.
        inflate(getContext(), R.layout.self_order_new_cate_item, this);
        mTextView = (TextView) findViewById(R.id.text_view);
        mDivider = (TextView) findViewById(R.id.divider);


    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Receiver
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, new IntentFilter(CATE_REFRESH_ACTION));
    }

    @Override
    protected void onDetachedFromWindow()
    {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
        super.onDetachedFromWindow();
    }

    public void setPosition(int position)
    {
        mPosition = position;
    }

    public void setCateName(String cate)
    {
        if(mTextView != null)
        {
            mTextView.setText(cate);
        }
    }

    /**
     * Only the label's selected state changes; without a super call, the layout itself keeps its
     * own selected state.
     */
    @Override
    public void setSelected(boolean selected)
    {
        if (mTextView != null)
        {
            mTextView.setSelected(selected);
        }

    }

    public void setDividerVisible(boolean visible)
    {
        if (mDivider != null)
        {
            if(visible)
            {
                mDivider.setVisibility(View.VISIBLE);
            }
            else{
                mDivider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A field initializer, so it exists before the constructor body runs and before any attach.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing extra defaults to 0 and selects the tab at position 0. For example, a
            // broadcast with 3 selects the tab whose position is 3 and deselects all the others.
            int selectedPos = intent.getIntExtra(CATE_SELECTED_POS, 0);

            if(mPosition == selectedPos)
            {
                setSelected(true);
            }
            else{
                setSelected(false);
            }
        }
    };
}

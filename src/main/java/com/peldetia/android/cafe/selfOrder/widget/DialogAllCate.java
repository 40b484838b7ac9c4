/*
 * Shows category names as an overlay inside the layout rather than in a separate window. The
 * inflated view is placed into the attach FrameLayout by show() and removed by dismiss(). Tapping
 * a row reports its position to the listener and then closes the overlay; tapping the backdrop or
 * the close button closes it without a report. setAttachView must be called before show(), or show
 * and dismiss do nothing.
 */
package com.peldetia.android.cafe.selfOrder.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.selfOrder.adapter.SODialogAllCateAdapter;

public class DialogAllCate {
    public interface DialogAllCateListener
    {
        void onCateSelect(int position);
    }
    private DialogAllCateListener mListener;
    public void addDialogAllCateListener(DialogAllCateListener listener)
    {
        mListener = listener;
    }


    private Context            mContext;
    private View               mDialogView;

    private AlertDialog        mDialog;
    private FrameLayout mAttachView;
    private SODialogAllCateAdapter mAdapter;
    private ListView mListView;

    public DialogAllCate(Context context)
    {
        this.mContext = context;
        initDialog();
    }

    private String[] mCateList;
    /**
     * The adapter is created in the constructor, so new names are pushed to the list at once, even
     * while it is showing.
     */
    public void setData(final String[] cateList)
    {
        mCateList = cateList;

        if(mAdapter != null)
        {
            mAdapter.setData(mCateList);
        }
    }

    public void setAttachView(FrameLayout view)
    {
        this.mAttachView = view;
    }

    private void initDialog()
    {
        // Inflated with no parent; the root gets its layout params only when show() adds it to the
        // attach view.
        mDialogView = LayoutInflater.from(mContext).inflate(R.layout.self_order_new_dialog_cate_all, null, false);
        View contentContainer = mDialogView.findViewById(R.id.content_container);
        Button btnClose = (Button) mDialogView.findViewById(R.id.button_close);
        mListView = (ListView) mDialogView.findViewById(R.id.list_view);
        mAdapter = new SODialogAllCateAdapter(mContext);
        mListView.setAdapter(mAdapter);
        // The reported position is the row index in the adapter. The listener is called before the
        // overlay closes.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                         {
                                             @Override
                                             public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                             {
                                                 if(mListener != null)
                                                 {
                                                     mListener.onCateSelect(position);
                                                 }

                                                 dismiss();
                                             }
                                         }
        );

        // The root view covers the backdrop, so a tap outside the content closes the overlay.
        mDialogView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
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

        btnClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
            }
        });
    }

    public void show()
    {
        if (mAttachView != null)
        {
            // removeAllViews also clears anything else in the attach frame, so the overlays that
            // share a frame replace each other.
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
            // GONE makes the empty frame take no space and receive no touches.
            mAttachView.setVisibility(View.GONE);
        }
    }
}

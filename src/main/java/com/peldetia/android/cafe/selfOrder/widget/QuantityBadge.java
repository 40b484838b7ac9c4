/*
 * Category strip for the top bar, with arrow buttons and a row of text items. setData fills the
 * inner adapter and rebuilds one view per label. Item taps and arrow taps only report an index
 * through HorizontalCategoryListener. setSelection stores the index, updates the arrows, posts a
 * smooth scroll that centres the selected item, and rebuilds all item views so the highlight
 * follows. setData must be called before setSelection, which ignores calls while no data is set.
 */
package com.peldetia.android.cafe.selfOrder.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldetia.android.R;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 顶部栏的分类栏
 */
public class QuantityBadge extends LinearLayout implements View.OnClickListener {
    private ImageButton mImageButtonCateLeft;
    private ImageButton mImageButtonCateRight;
    private HorizontalScrollView mScrollView;
    private LinearLayout mScrollViewContainer;

    private CateAdapter mAdapter;
    /**
     * Null until setData; while it is null, setSelection and the arrows do nothing.
     */
    private String[] mDatas;
    /**
     * 0 after setData with labels, -1 for a null or empty array; getView highlights the item at
     * this index.
     */
    private int mSelectedPos;
    private HorizontalCategoryListener mListener;

    public void addHorizontalCategoryListener(HorizontalCategoryListener listener) {
        mListener = listener;
    }

    public QuantityBadge(Context context) {
        super(context, null);
        init();
    }

    public QuantityBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public QuantityBadge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The layout is inflated before the views are looked up, because initComponents attaches this
     * class as the arrows' click handler.
     */
    private void init() {
        inflate(getContext(), R.layout.self_order_new_top_bar, this);
        mImageButtonCateLeft = findViewById(R.id.image_button_cate_left);
        mImageButtonCateRight = findViewById(R.id.image_button_cate_right);
        mScrollView = findViewById(R.id.scroll_view);
        mScrollViewContainer = findViewById(R.id.scroll_view_container);
        initComponents();
    }

    private void initComponents() {
        mAdapter = new CateAdapter();
        mImageButtonCateLeft.setOnClickListener(this);
        mImageButtonCateRight.setOnClickListener(this);
    }

    private void refreshScrollView() {
        mScrollViewContainer.removeViewAt(mSelectedPos);
        mScrollViewContainer.addView(mAdapter.getView(mSelectedPos, null, null), mSelectedPos);
        mScrollViewContainer.invalidate();
        mScrollViewContainer.postInvalidate();
    }

    /**
     * Removes and re-creates every item view, which is how a changed selection or new data becomes
     * visible.
     */
    private void initScrollView() {
        mScrollViewContainer.removeAllViews();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            mScrollViewContainer.addView(mAdapter.getView(i, null, null));
        }
    }

    /**
     * A repeated index is ignored, so no rebuild or scroll happens; the value is not range
     * checked.
     */
    public void setSelection(int selectedPos) {
        if (mDatas != null && mSelectedPos != selectedPos) {
            mSelectedPos = selectedPos;
            setSelectedPos(false);
        }
    }

    /**
     * The selection is reset before the rebuild because getView reads mSelectedPos to mark the
     * highlighted item.
     */
    public void setData(String[] datas) {
        mDatas = datas;
        if (datas != null && datas.length > 0) {
            mSelectedPos = 0;
        } else {
            mSelectedPos = -1;
        }
        if (mAdapter != null) {
            mAdapter.setData(datas);
            initScrollView();
        }
    }

    /**
     * Reports the neighbouring index clamped to the array bounds. Example with 4 labels: selected
     * 3 gives 4, which clamps to 3; selected 0 gives -1, which clamps to 0.
     */
    @Override
    public void onClick(View v) {
        int pos = -1;
        switch (v.getId()) {
            case R.id.image_button_cate_left:
                if (mDatas != null) {
                    //left
                    pos = mSelectedPos - 1;
                    if (pos <= 0) {
                        pos = 0;
                    }
                    if (mListener != null) {
                        mListener.onCateSelected(pos);
                    }
                }
                break;
            case R.id.image_button_cate_right:
                if (mDatas != null) {
                    pos = mSelectedPos + 1;
                    if (pos >= mDatas.length-1) {
                        pos = mDatas.length - 1;
                    }
                    if (mListener != null) {
                        mListener.onCateSelected(pos);
                    }
                }
                break;
        }
    }

    /**
     * With 2 labels, index 0 disables only the left arrow and index 1 only the right; -1 disables
     * both and returns before any scrolling.
     */
    private void setSelectedPos(boolean refresh) {
        if (mSelectedPos == -1) {
            mImageButtonCateLeft.setEnabled(false);
            mImageButtonCateRight.setEnabled(false);
            return;
        }
        mImageButtonCateLeft.setEnabled(true);
        mImageButtonCateRight.setEnabled(true);
        if (mSelectedPos <= 0) {
            mImageButtonCateLeft.setEnabled(false);
        }
        if (mSelectedPos >= mDatas.length-1) {
            mImageButtonCateRight.setEnabled(false);
        }
        // Posted, so it runs on the UI thread after the current work, including the rebuild below
        // when refresh is false.
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                int offset = getScrollOffsetForIndex(mSelectedPos);
                // Example: earlier widths 90 and 110, selected 2 with width 60, view width 400:
                // offset 200, target x = 200 - 200 + 30 = 30.
                mScrollView.smoothScrollTo(offset - (mScrollView.getWidth() / 2) + ((getItemWidth(mSelectedPos)) / 2), 0);
            }
        });
        // false rebuilds the item views so the highlight moves; true leaves the views alone and
        // reports the index to the listener.
        if (!refresh) {
            initScrollView();
        } else {
            if (mListener != null) {
                mListener.onCateSelected(mSelectedPos);
            }
        }
    }


    /**
     * Measures a newly built item view, not the one already shown in the container.
     */
    public int getItemWidth(int pos) {
        View view = mAdapter.getView(pos, null, null);
        measureChild(view);
        return view.getMeasuredWidth();
    }


    /**
     * Sums the measured widths of the items before the index; the loop stops at the adapter count,
     * so a larger index gives the full row width.
     */
    public int getScrollOffsetForIndex(int index) {
        Queue<Integer> queue = new LinkedList<>();
        int totalWidth = 0;
        for (int i = 0; i < index; i++) {
            if (i >= mAdapter.getCount()) {
                break;
            }
            View view = mAdapter.getView(i, null, null);
            measureChild(view);
            queue.offer(view.getMeasuredWidth());
            totalWidth += view.getMeasuredWidth();
        }
        return totalWidth;
    }

    /**
     * UNSPECIFIED width gives each label its natural width; the height is capped at this view's
     * height.
     */
    private void measureChild(View view) {
        view.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
    }

    private class CateAdapter extends BaseAdapter {
        /**
         * Separate reference to the same array as the outer field once setData has run.
         */
        private String[] mDatas;

        public void setData(String[] datas) {
            mDatas = datas;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mDatas == null ? 0 : mDatas.length;
        }

        @Override
        public String getItem(int position) {
            return mDatas == null ? null : mDatas[position];
        }

        /**
         * No stable ids; every position returns -1.
         */
        @Override
        public long getItemId(int position) {
            return -1;
        }

        /**
         * Callers here pass null for convertView and parent, so each call inflates a fresh item
         * view with no parent layout.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.self_order_new_cate_item, parent, false);
                holder.textView = convertView.findViewById(R.id.text_view);
                holder.divider = convertView.findViewById(R.id.divider);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A null label leaves the view unfilled and without a click handler.
            final String data = mDatas[position];
            if (data != null) {
                if (position == mSelectedPos) {
                    holder.textView.setSelected(true);
                } else {
                    holder.textView.setSelected(false);
                }
                holder.textView.setText(data);
                // The last item hides its divider.
                if (position == mDatas.length-1) {
                    holder.divider.setVisibility(GONE);
                } else {
                    holder.divider.setVisibility(VISIBLE);
                }

                // Reports the tapped position; the selection is updated only if the listener calls
                // setSelection.
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onCateSelected(position);
                        }
                    }
                });
            }
            return convertView;
        }

        class ViewHolder {
            public TextView textView;
            public TextView divider;
        }
    }

    public interface HorizontalCategoryListener {
        void onCateSelected(int position);
    }
}

/*
 * Horizontal category strip with left and right arrow buttons. setData passes the labels to an
 * inner adapter and places one item view per label in the scroll container. Taps on an item or an
 * arrow only report an index through HorizontalCategoryListener; the stored selection changes only
 * through setData or setSelection. setSelection stores the index, enables or disables the arrows
 * at either end, and sends a local broadcast carrying the index. scrollToSelected centres the
 * selected item using measured widths from getScrollOffsetForIndex and getItemWidth.
 */
package com.peldetia.android.cafe.selfOrder.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.peldetia.android.R;

import java.util.LinkedList;
import java.util.Queue;

public class HorizontalCategory extends LinearLayout implements View.OnClickListener {
    private ImageButton mImageButtonCateLeft;
    private ImageButton mImageButtonCateRight;
    private HorizontalScrollView mScrollView;
    private LinearLayout mScrollViewContainer;

    /**
     * Built once in initComponents and never replaced, so every method here reads labels through
     * this one adapter.
     */
    private CateAdapter mAdapter;
    /**
     * Same array the adapter holds; null until setData is called, and setSelection and the arrow
     * buttons do nothing while it is null.
     */
    private String[] mDatas;
    /**
     * Index of the highlighted label: 0 after setData with a non-empty array, -1 when the array is
     * null or empty.
     */
    private int mSelectedPos;
    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    private HorizontalCategoryListener mListener;

    public void addHorizontalCategoryListener(HorizontalCategoryListener listener) {
        mListener = listener;
    }

    public HorizontalCategory(Context context) {
        super(context, null);
        init();
    }

    public HorizontalCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HorizontalCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflates the top bar layout into this view, then looks up the arrows, scroll view and item
     * container before the adapter is created, because initComponents attaches click handlers to
     * those buttons.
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
     * Rebuilds every item view from scratch, so the highlight and divider state that getView
     * applies take effect only when this runs.
     */
    private void initScrollView() {
        mScrollViewContainer.removeAllViews();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            mScrollViewContainer.addView(mAdapter.getView(i, null, null));
        }
    }

    /**
     * Skips the update when the index is unchanged, so no broadcast is sent for a repeated
     * selection; the index is not range checked here.
     */
    public void setSelection(int selectedPos) {
        if (mDatas != null && mSelectedPos != selectedPos) {
            mSelectedPos = selectedPos;
            setSelectedPos(false);
        }
    }

    public int getSelected() {
        return mSelectedPos;
    }

    /**
     * Resets the selection to the first label, or to -1 for no labels, before the item views are
     * rebuilt, because getView reads mSelectedPos to mark the highlighted item.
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
     * Arrows do not move the selection themselves; they report the neighbouring index, clamped to
     * the array bounds. Example with 5 labels: selected 4 gives 5, which clamps to 4; selected 0
     * gives -1, which clamps to 0.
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
     * Enables both arrows, then disables the one at an end: with 3 labels, index 0 disables left
     * and index 2 disables right. With false it broadcasts "cate_refresh_action" with
     * "cate_selected_pos" through LocalBroadcastManager; with true it calls the listener instead.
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
        if (!refresh) {
            Intent intent = new Intent("cate_refresh_action");
            intent.putExtra("cate_selected_pos", mSelectedPos);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        } else {
            if (mListener != null) {
                mListener.onCateSelected(mSelectedPos);
            }
        }
    }

    /**
     * The offset is measured and the scroll runs on the UI thread through post.
     * The new Thread only posts that work.
     */
    public void scrollToSelected() {
        // 在UI线程中计算
        new Thread(new Runnable() {
            @Override
            public void run() {

                // 主线程执行计算与 UI 操作
                mScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        // -1 means there are no labels, so there is nothing to scroll to.
                        if (mSelectedPos < 0) {
                            return;
                        }
                        // Puts the item's centre at the middle of the view. Example: widths 100,
                        // 120 and 80, selected 2, view width 300: offset 220, scroll x = 220 - 150
                        // + 40 = 110.
                        int offset = getScrollOffsetForIndex(mSelectedPos);
                        // 精确滚动
                        mScrollView.scrollTo(offset - mScrollView.getWidth() / 2 + (getItemWidth(mSelectedPos) / 2), 0);
                    }
                });
            }
        }).start();
    }


    /**
     * Builds a fresh item view for the index and measures it without attaching it, so it does not
     * depend on the views already in the container.
     */
    public int getItemWidth(int pos) {
        View view = mAdapter.getView(pos, null, null);
        measureChild(view);
        return view.getMeasuredWidth();
    }


    /**
     * Left edge of the item at the index, taken as the sum of the measured widths of the items
     * before it; the loop stops at the adapter count, so an index past the end gives the total
     * width.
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
     * Width is UNSPECIFIED so each item takes its natural width; the height is capped at this
     * view's current height.
     */
    private void measureChild(View view) {
        view.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
    }

    /**
     * Keeps its own reference to the labels array, set through setData, which also calls
     * notifyDataSetChanged.
     */
    private class CateAdapter extends BaseAdapter {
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
         * Items have no stable ids; every position returns -1.
         */
        @Override
        public long getItemId(int position) {
            return -1;
        }

        /**
         * Every caller in this class passes a null convertView and parent, so each call inflates a
         * new view with no parent layout.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.self_order_new_cate_item_layout, parent, false);
                holder.itemView = convertView.findViewById(R.id.item_view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A null label leaves the view unfilled and without a click handler.
            final String data = mDatas[position];
            if (data != null) {
                holder.itemView.setPosition(position);
                if (position == mSelectedPos) {
                    holder.itemView.setSelected(true);
                } else {
                    holder.itemView.setSelected(false);
                }
                holder.itemView.setCateName(data);
                // The last item hides its divider so no separator trails the strip.
                if (position == mDatas.length-1) {
                    holder.itemView.setDividerVisible(false);
                } else {
                    holder.itemView.setDividerVisible(true);
                }

                // Reports the tapped position to the listener without changing mSelectedPos.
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
            public HorizontalCateItemView itemView;
        }
    }

    public interface HorizontalCategoryListener {
        void onCateSelected(int position);
    }
}

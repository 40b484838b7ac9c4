/*
 * Lays out a vertical menu where each entry is either a String section title or a List of dishes,
 * drawn as a GridLayout with mColCount columns. One shared SelfOrderMenuGridGridAdapter, built
 * over SelfOrderHelper.mOrder, creates the grid cells, and its item and add presses are forwarded
 * to this adapter's listener. The last row gets a blank spacer, sized from the screen height, the
 * fixed bar heights and the last grid's row count.
 */
package com.peldetia.android.cafe.selfOrder.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.selfOrder.SelfOrderHelper;
import com.peldetia.android.cafe.selfOrder.util.DisplayTools;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.PriceDish;

import java.util.ArrayList;
import java.util.List;

public class SelfOrderMenuGridAdapter extends BaseAdapter {
    public interface SelfOrderMenuGridAdapterListener {
        void onItemPressed(PriceDish priceDish);
        void onAddPressed(PriceDish priceDish);
    }
    private SelfOrderMenuGridAdapterListener mListener;
    /**
     * Replaces any earlier listener. The forwarders read mListener only when a press happens, so
     * the listener may be set after construction.
     */
    public void addSelfOrderMenuGridAdapterListener(SelfOrderMenuGridAdapterListener listener){
        mListener = listener;
    }

    private SelfOrderMenuGridGridAdapter mAdapter;
    private Context mContext;
    private Typeface mTypeFaceDish;
    private ArrayList mDataList;
    private int mColCount;
    private int mPadding;
    public SelfOrderMenuGridAdapter(Context context, Typeface typeFaceDish, Order order, int colCount, int padding){
        mContext = context;
        mTypeFaceDish = typeFaceDish;
        mColCount = colCount;
        mPadding = padding;
        mAdapter = new SelfOrderMenuGridGridAdapter(mContext, mTypeFaceDish, SelfOrderHelper.mOrder, mPadding);
        mAdapter.addSelfOrderMenuGridGridAdapterListener(new SelfOrderMenuGridGridAdapter.SelfOrderMenuGridGridAdapterListener() {
            @Override
            public void onItemPressed(PriceDish priceDish) {
                if(mListener!=null) mListener.onItemPressed(priceDish);
            }

            @Override
            public void onAddPressed(PriceDish priceDish) {
                if(mListener!=null) mListener.onAddPressed(priceDish);
            }
        });
    }
    public void setData(ArrayList data){
        mDataList = data;
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return mDataList==null?0:mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList==null?null:mDataList.get(position);
    }

    // Height of the blank area below the last row: screen height minus the fixed bars and the last grid's rows
    private int getBlankSpace(){
        int space = 0;
        // Any exception leaves space at 0, for example an empty or null list where get fails, or a
        // context that is not an Activity.
        try {
            int h = DisplayTools.getScreenHeight((Activity) mContext);

            int grid = (int)DisplayTools.pxFromDp(mContext, 255);
            int hc = (int)DisplayTools.pxFromDp(mContext, 70);
            int hf = (int)DisplayTools.pxFromDp(mContext, 68);
            Object obj = mDataList.get(getCount() - 1);
            if (obj != null && obj instanceof List) {
                int count = ((List) obj).size();
                // Each grid row counts as 255dp, with count/mColCount rounded up rows. For example,
                // 9 dishes in 4 columns count as 3 rows, so on a 1920px screen at density 1 the
                // space is 1920-70-68-765 = 1017.
                space = h- hc- hf- grid*((count + mColCount - 1) / mColCount);
            }

            // Clamps to 0 when the grids are already taller than the screen.
            if(space<0) space = 0;
        }catch (Exception e){
            e.printStackTrace();
        }

        return space;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        if(convertView==null){
            holder = new ViewHolder();
            view = ((Activity)mContext).getLayoutInflater().inflate(R.layout.self_order_new_menu_grid_item,parent,false);
            holder.textView = (TextView)view.findViewById(R.id.text_view);

            holder.gridLayout = (GridLayout) view.findViewById(R.id.grid_layout);

            holder.viewBlank = view.findViewById(R.id.view_blank);

            view.setTag(holder);
        }else{
            view = convertView;
            holder = (ViewHolder)view.getTag();
        }

        // Only the last row gets a spacer height. Every other row sets it to 0, because a recycled
        // view may have been the last row before.
        if(position==getCount()-1){
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, getBlankSpace());
            holder.viewBlank.setLayoutParams(params);
        }else{
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0);
            holder.viewBlank.setLayoutParams(params);
        }


        // Entries that are neither String nor List leave a recycled view's content unchanged.
        Object obj = mDataList.get(position);
        if(obj!=null){
            if(obj instanceof String){
                holder.textView.setText(""+obj);

                ((View)holder.textView.getParent()).setVisibility(View.VISIBLE);
                holder.gridLayout.setVisibility(View.GONE);
            }else if(obj instanceof List){
                // The shared grid adapter is given this entry's columns and data right before the
                // cells are built. After the old cells are removed, it creates fresh cells with no
                // convertView on every bind.
                holder.gridLayout.setColumnCount(mColCount);
                mAdapter.setColCount(mColCount);
                mAdapter.setData((List) obj);
                holder.gridLayout.removeAllViews();
                for(int i=0;i<mAdapter.getCount();i++){
                    View v = mAdapter.getView(i, null, null);
                    holder.gridLayout.addView(v);
                }

                ((View)holder.textView.getParent()).setVisibility(View.GONE);
                holder.gridLayout.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder{
        TextView textView;
        GridLayout gridLayout;
        View viewBlank;
    }
}

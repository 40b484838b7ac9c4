/*
 * Shows a one-line list whose entries are either plain Strings, shown as they are, or PriceDish
 * objects, shown as "name(price)" using SelfOrderHelper's formatting. Inflation casts the context
 * to Activity, so the adapter needs an Activity context.
 */
package com.peldetia.android.cafe.selfOrder.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.selfOrder.SelfOrderHelper;
import com.welnetia.sdk.data.PriceDish;

import java.util.ArrayList;

public class SOSettingPriceDishListAdapter extends BaseAdapter {
    /**
     * Raw list. Entries that are neither String nor PriceDish leave a recycled row's text
     * unchanged.
     */
    private ArrayList mData;
    private Context mContext;
    public SOSettingPriceDishListAdapter(Context context){
        mContext = context;
    }
    public void setData(ArrayList data){
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        if(convertView==null){
            holder = new ViewHolder();
            view = ((Activity)mContext).getLayoutInflater().inflate(R.layout.so_setting_price_dish_list_item,parent,false);

            holder.textView = (TextView)view.findViewById(R.id.text_view);

            view.setTag(holder);
        }else{
            view = convertView;
            holder = (ViewHolder)view.getTag();
        }

        // A null entry returns the view without setting its text, so a recycled row keeps its old
        // text.
        Object obj = getItem(position);
        if(obj==null)
            return view;

        if(obj instanceof String){
            holder.textView.setText(""+obj);
        }else if(obj instanceof PriceDish ){
            PriceDish dish = (PriceDish)obj;
            if(dish!=null) {
                String name = SelfOrderHelper.getDishName(dish.getDish().getName(), 0);
                String price = SelfOrderHelper.getPrice(mContext, dish.getIndicatedPrice().getValue());

                holder.textView.setText(name + "(" + price + ")");
            }
        }

        return view;
    }

    @Override
    public Object getItem(int position) {
        return mData==null?null:mData.get(position);
    }

    @Override
    public int getCount() {
        return mData==null?0:mData.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }



    static class ViewHolder{
        TextView  textView;
    }
}

/*
 * Supplies one text row per string of a category name array to a list view, with the usual
 * view-holder reuse; setData swaps the array and calls notifyDataSetChanged so the list redraws.
 */
package com.peldetia.android.cafe.selfOrder.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldetia.android.R;

public class SODialogAllCateAdapter extends BaseAdapter {
	private String[] mCateList;
	
	private Context mContext;
	
	public SODialogAllCateAdapter(Context context) {
		mContext = context;
	}
	
	/**
	 * The array is kept as passed, so later edits to it show on the next redraw.
	 */
	public void setData(String[] cateList) {
		mCateList = cateList;
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view;
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			view = ((Activity) mContext).getLayoutInflater()
										.inflate(R.layout.self_order_new_dialog_all_cate_item, parent, false);
			viewHolder.textView = (TextView) view.findViewById(R.id.text_view);
			
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		}
		
		final String item = getItem(position);
		if (item != null) {
			viewHolder.textView.setText(item);
		}
		
		return view;
	}
	
	static class ViewHolder {
		TextView textView;
	}
	
	@Override
	public String getItem(int position) {
		// Returns null before any data is set; getView then leaves the text as inflated.
		return mCateList == null ? null : mCateList[position];
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getCount() {
		return mCateList == null ? 0 : mCateList.length;
	}
}

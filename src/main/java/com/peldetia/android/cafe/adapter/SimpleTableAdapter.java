/*
 * Lists table buttons in a fixed order: the starred and SMS tables first, then the tables
 * configured in preferences. Each button is coloured from the per-table statistics of an
 * OrderSortByTable built from the current orders. Passing new orders to updateData rebuilds that
 * grouping and redraws the list. The array handed to the superclass is not what is shown, because
 * getCount and getItem read the internal list instead.
 */
package com.peldetia.android.cafe.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldetia.android.R;
import com.welnetia.sdk.data.GroupTable;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderSortByTable;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.List;

public class SimpleTableAdapter extends ArrayAdapter<String> {
	
	private final static String TAG = "SimpleTableAdapter";
	
	private Context c; 
	private int id;
	private List<String> tables = null;
	/**
	 * Null when no orders were supplied, in which case every table shows the plain button.
	 */
	OrderSortByTable groupTable = null;
	
	public SimpleTableAdapter(Context context, List<Order> o){
		super(context, R.layout.item_table_only, PrefManager.getTablesArray());
		
		c = context;
		id = R.layout.item_table_only;
		
		tables = new ArrayList<String>();
		
		// special tables come before the regular ones
		tables.add(OrderSortByTable.TABLE_STARRED);
		tables.add(OrderSortByTable.TABLE_SMS);
		
		final String regular[] = PrefManager.getTablesArray();
		
	    for	(String i : regular)
	    	tables.add(i);
		
		if (o != null)
			groupTable = new OrderSortByTable(o, false);
		else
			groupTable = null;
	}
	
	/**
	 * A null list clears the grouping, so all buttons fall back to the plain style.
	 */
	public void updateData(List<Order> o) {
		if (o != null)
			groupTable = new OrderSortByTable(o, false);
		else
			groupTable = null;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return tables.size();
	}
	
	@Override
	public String getItem(int position){
		// Returns null past the end instead of throwing.
		if(tables != null && position < tables.size())
			return tables.get(position);
		else
			return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {   
		View v = convertView;
		if (v == null){
			LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(id, null);
		}

		// Reset on every call because a recycled row may still carry an earlier table's colour.
		v.setBackgroundResource(android.R.color.background_light);

		final String tableNo = getItem(position);
		Log.i(TAG, "tableNo: " + tableNo + "; position=" + position);
		if(tableNo != null && tableNo instanceof String){
			GroupTable gTable = null;

			final TextView tv =  (TextView) v.findViewById(R.id.textViewTableNo); 
			tv.setText(tableNo); 
			v.setTag(tableNo);
			
			if (groupTable != null)
				gTable = groupTable.get(tableNo);
			
			if (gTable != null) {
				int complete = gTable.getDishesCompleted();
				int total = gTable.getDishesTotal();
				
				// A table waiting for confirmation shows orange even if its bill was printed;
				// green is used only when nothing is waiting.
				if (gTable.getWaitingConfirmation() > 0)
					v.setBackgroundResource(android.R.color.holo_orange_light);
				else if (gTable.isBillPrinted())
					v.setBackgroundResource(android.R.color.holo_green_light);
				
				// No dishes completed uses style 1 and all completed uses style 3, anything
				// between uses style 2, so 2 of 5 gives style 2. A table with 0 of 0 matches the
				// first test and gets style 1.
				if (complete == 0)
					tv.setBackgroundResource(R.drawable.button_table_1);
				else if (complete == total)
					tv.setBackgroundResource(R.drawable.button_table_3);
				else
					tv.setBackgroundResource(R.drawable.button_table_2);
			
				// Listeners find a GroupTable tag on tables that have orders and the table number
				// string on the rest.
				v.setTag(gTable);
			} else {
				tv.setBackgroundResource(R.drawable.button_table);
				v.setTag(tableNo);
			}
		}

		return v;
	}
}

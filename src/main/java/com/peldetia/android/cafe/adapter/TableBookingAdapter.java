/*
 * Builds a grid of table bookings from a comma-separated preference list, skipping entries named
 * in an exclude list. Each entry is parsed from tableNo#pax#type#itemMasterId#tableInfo into a
 * TableBookingInfo. updateData stores an order grouping by table and rebuilds the entries, and
 * until it is first called getCount reports no rows. getView combines each entry with its
 * GroupTable and the manager's table status to set the HTML label, status icon, dish progress,
 * sync icon and colours, then tags the row with the entry.
 */
package com.peldetia.android.cafe.adapter;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.GroupTable;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderSortByTable;
import com.welnetia.sdk.data.TableStatus;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableBookingAdapter extends BaseAdapter {
	
	static final String TAG = "TableBooking";
	
	DishManager manager = null;

	Context context;
	
	/**
	 * Null until the first updateData call; while it is null, getCount returns 0 and getItem
	 * returns null.
	 */
	OrderSortByTable cacheGroupTable = null;
	List<TableBookingInfo> tables;
	
	/**
	 * Holds an entry object from tables; updateData builds new entries, so afterwards this no
	 * longer matches any of them.
	 */
	TableBookingInfo selectedTable = null;
	boolean showItemProgress = true;
	boolean returnTableNoIfEmpty = false;
	/**
	 * Applied to each newly inflated row so every row has the same fixed height.
	 */
	int height;
	
	
	public class TableBookingInfo {
		/**
		 * Re-parses the raw string and shares the same GroupTable; queueNo and numCopies return to
		 * their defaults of "" and null.
		 */
		@Override
		public TableBookingInfo clone() {
			TableBookingInfo anotherTable = new TableBookingInfo(this.info);
			anotherTable.gTable = this.gTable;
			return anotherTable;
		}
		public String info;  // raw: tableNo#pax#type#itemMasterId#tableInfo
		public String tableInfo; // may contains html styles
		public String tableNo;
		public int pax, type;
		public String queueNo = "";
		public String itemMasterId;
		public Integer numCopies = null;
		public GroupTable gTable;
		
		/**
		 * A limit of 5 keeps any further '#' inside the last field. "T1#4#2#M9#<b>T1</b>" gives
		 * table T1, pax 4, type 2, item M9 and label "<b>T1</b>". A bare "T1" gives pax 1, type 1,
		 * item "" and label "T1".
		 */
		public TableBookingInfo(String str){
			info = str;
			final String[] tokens = str.split("#", 5);
			if(tokens.length >= 1)
				tableNo = tokens[0];
			else
				tableNo = "";
			
			if(tokens.length >= 2) {
				// A non-numeric pax becomes 0 and is reported; a missing pax defaults to 1.
				try {
					pax = Integer.parseInt(tokens[1]);
				} catch(Exception e) {
					pax = 0;
					DishManager.eventError("TableBooking", "TableBookingInfo PAX has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
				}
			} else
				pax = 1;
			
			if(tokens.length >= 3) {
				try {
					// A non-numeric or missing type falls back to 1.
					type = Integer.parseInt(tokens[2]);
				} catch(Exception e) {
					type = 1;
					DishManager.eventError("TableBooking", "TableBookingInfo TYPE has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
				}
			} else
				type = 1;
			
			if(tokens.length >= 4)
				itemMasterId = tokens[3]; 
			else
				itemMasterId = "";
			
			
			if(tokens.length >= 5)
				tableInfo = tokens[4];
			else
				tableInfo = tableNo;
		}
	}

	/**
	 * This manager instance, not the singleton, supplies the table statuses in getView.
	 */
	public TableBookingAdapter(Context context, DishManager manager, int height) {
		DishManager.getInstance();
		this.context = context;
		this.manager = manager;
		this.height = height;
		
		tables = new ArrayList<TableBookingInfo>();
	}
	
	public void updateData(List<Order> o) {
		OrderSortByTable groupTable = new OrderSortByTable(o, false);
		updateData(groupTable);
	}
	
	/**
	 * The old grouping is cleared before being replaced, and the entries are parsed again from
	 * preferences on each call, so preference changes appear on the next update.
	 */
	public void updateData(OrderSortByTable gTable) {
		if (cacheGroupTable != null) {
			cacheGroupTable.clear();
		}
		cacheGroupTable = gTable;
		tables.clear();
		initData();
		notifyDataSetChanged();
	}
	
	public void setReturnTableNoIfEmpty() {
		returnTableNoIfEmpty = true;
	}
	
	private void initData() {
		// comma separated entries of tableNo#pax#type#itemMasterId#tableInfo
		String str = PrefManager.getTableBookingList(context);

		if (!TextUtils.isEmpty(str)) {
			// Only the whole string is trimmed, so spaces around individual entries stay part of
			// the table number and stop it matching.
			final String[] tables = str.trim().split(",");

			if (tables != null) {
				final List<String> tableNo = new ArrayList<String>(Arrays.asList(tables));
				final String ignoreStr = PrefManager.getTableExcludeList(context);
				List<String> ignoreTableNo = new ArrayList<String>();
				
				if (!TextUtils.isEmpty(ignoreStr)) {
					final String[] ignores = ignoreStr.trim().split(",");
					ignoreTableNo = new ArrayList<String>(Arrays.asList(ignores));
				}
					
				// each excluded entry hides one matching table
				final List<String> potentialit = new ArrayList<String>(ignoreTableNo); 
				// For bookings "A#2,A#4" with exclude list "A", only the first A entry is hidden.
				for(int i = 0; i < tableNo.size(); i++) {
					final String tableNoStr = tableNo.get(i);
					final TableBookingInfo tableInfo = new TableBookingInfo(tableNoStr);
					if(tableInfo.tableNo == null)
						continue;
					
					boolean ignore = false;
					for(String ig : potentialit) {
						if(tableInfo.tableNo.equals(ig)) {
							ignore = true;
							// Breaking right after the removal ends the loop before the iterator
							// is used again, which avoids a ConcurrentModificationException.
							potentialit.remove(ig);
							break;
						}
					}
						
					if(!ignore)
						this.tables.add(tableInfo);
				}
			}
		}
	}
	
	/**
	 * Throws IndexOutOfBoundsException for a position outside the entry list.
	 */
	public void setSelected(int position){
		selectedTable = tables.get(position);
		notifyDataSetChanged();
	}
	
	public void setShowItemProgress(boolean value) {
		showItemProgress = value;
	}
	
	public boolean getShowItemProgress() {
		return showItemProgress;
	}
	
	public TableBookingInfo getSelected(){
		return selectedTable;
	}
	
	public TableBookingInfo getTableNo(int position){
		return tables.get(position);
	}

	public void resetSelected() {
		selectedTable = null;
	}
	
	@Override
	public int getCount() {
		if (cacheGroupTable == null)
			return 0;
		
		return tables.size();
	}

	/**
	 * Returns whatever the grouping holds for the row's table number, and Integer 1 for a position
	 * past the end.
	 */
	@Override
	public Object getItem(int position) {
		if (cacheGroupTable == null)
			return null;
		else if (position >= tables.size())
			return new Integer(1);
		
		return cacheGroupTable.get(tables.get(position).tableNo);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {   
		GroupTable gTable = null;
		View v = convertView;
		if (v == null){
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
	        v = inflater.inflate(R.layout.item_table_booking, null);
	        
	        // Inflating without a parent usually leaves no layout params, in which case the else
	        // branch sets MATCH_PARENT width with the fixed height.
	        final ViewGroup.LayoutParams params  = ((LinearLayout)v).getLayoutParams();
	        if (params != null)
	        {
	        	params.height = height;
	        	v.setLayoutParams(params);
	        } else {
	        	v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
	        }
		}
		// Cleared each time because a recycled row may still show an earlier table's orange or
		// green.
		v.setBackgroundResource(android.R.color.background_light);
		
		final TableBookingInfo tableInfo = tables.get(position);
		
		if (cacheGroupTable != null) {
			gTable = cacheGroupTable.get(tableInfo.tableNo);
			// The current grouping is stored on the entry so code reading the row tag sees fresh
			// order data.
			tableInfo.gTable = gTable;
		} else {
			tableInfo.gTable = null;
		}
		
		TextView tableTextView = ((TextView) v.findViewById(R.id.textViewTableInfo));
		
		String tableInfoText = tableInfo.tableInfo;
		// FROM_HTML_MODE_COMPACT exists from API 24; older devices use the deprecated
		// single-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			tableTextView.setText(Html.fromHtml(tableInfoText, Html.FROM_HTML_MODE_COMPACT));
		} else {
			tableTextView.setText(Html.fromHtml(tableInfoText));
		}
		
		ProgressBar progressBar = (ProgressBar)v.findViewById(R.id.progressBarOrder);
		ImageView imageViewSync = (ImageView)v.findViewById(R.id.imageViewSync);
		ImageView imageViewTableStatus = (ImageView)v.findViewById(R.id.imageViewTableStatus);
		
		final String tableNo = tableInfo.tableNo;
		final TableStatus ts =  manager.getHashTableStatus(tableNo);
		// A status other than EMPTY takes priority over the note icon; status values not listed in
		// the switch hide the icon.
		if (ts != null && ts.getStatus() != TableStatus.STATUS.EMPTY) {
			imageViewTableStatus.setVisibility(View.VISIBLE);
			switch (ts.getStatus()) {
			case TableStatus.STATUS.OCCUPIED:
				imageViewTableStatus.setImageResource(R.drawable.noti_play);
				break;
			case TableStatus.STATUS.CLOSED:
				imageViewTableStatus.setImageResource(R.drawable.noti_closed);
				break;
			case TableStatus.STATUS.MERGE:
				imageViewTableStatus.setImageResource(R.drawable.noti_merge);
				break;
			case TableStatus.STATUS.PAUSED:
				imageViewTableStatus.setImageResource(R.drawable.noti_pause);
				break;
			case TableStatus.STATUS.RESERVED:
				imageViewTableStatus.setImageResource(R.drawable.noti_reserved);
				break;
			default:
				imageViewTableStatus.setVisibility(View.GONE);
			}
		} else {
			// With no active status, a table that has a note shows the user icon.
			if (gTable != null) {
				if(!TextUtils.isEmpty(gTable.getTableNote())){
					imageViewTableStatus.setVisibility(View.VISIBLE);
					imageViewTableStatus.setImageResource(R.drawable.noti_user);
				}
				else
					imageViewTableStatus.setVisibility(View.GONE);
			} else
				imageViewTableStatus.setVisibility(View.GONE);
		}
		
		if (gTable != null) {
			int total = gTable.getDishesTotal();
			int complete = gTable.getDishesCompleted();
			int waiting = gTable.getWaitingConfirmation();
			// The bar's maximum is the table's dish count and its progress is the number of
			// completed dishes.
			progressBar.setMax(total);
			progressBar.setProgress(complete);
			
			// In client mode the sync icon appears only while the table is not yet synced.
			if (PrefManager.isClient()) {
				imageViewSync.setVisibility(View.VISIBLE);
				if (gTable.isSynced())
					imageViewSync.setVisibility(View.GONE);
				else
					imageViewSync.setImageResource(R.drawable.syncing);
			} else
				imageViewSync.setVisibility(View.GONE);
			
			// Waiting confirmations show orange ahead of the green printed-bill colour.
			if (waiting > 0)
				v.setBackgroundResource(android.R.color.holo_orange_light);
			else if (gTable.isBillPrinted()) 
				v.setBackgroundResource(android.R.color.holo_green_light);

			// Zero dishes gives the plain style and none completed gives style 1, all completed
			// gives style 3 and anything in between gives style 2, so 3 of 3 uses style 3.
			if (total == 0)
				tableTextView.setBackgroundResource(R.drawable.button_table_v2);
			else if (complete == 0)
				tableTextView.setBackgroundResource(R.drawable.button_table_1_v2);
			else if (complete == total)
				tableTextView.setBackgroundResource(R.drawable.button_table_3_v2);
			else
				tableTextView.setBackgroundResource(R.drawable.button_table_2_v2);
		} else {
			// Tables without orders get an empty bar with a placeholder maximum of 6.
			progressBar.setMax(6);
			progressBar.setProgress(0);
			tableTextView.setBackgroundResource(R.drawable.button_table_v2);
			imageViewSync.setVisibility(View.GONE);
		}
		
		v.setTag(tableInfo);
		
		return v;
	}

	
}

/*
 * Backs a list of restaurant tables, one row per table number, each showing the table's live
 * status, its order or payment progress and its sync state. updateData swaps in a new
 * OrderSortByTable and a sorted copy of its table numbers, then getView joins each number with its
 * GroupTable and with the TableStatus held by the DishManager. The two pseudo-tables TABLE_STARRED
 * and TABLE_SMS get their own badge and text, and have no status line. Each row's tag carries its
 * GroupTable or, optionally, its bare table number, so click handlers can tell filled tables from
 * empty ones.
 */
package com.peldetia.android.cafe.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.GroupTable;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderSortByTable;
import com.welnetia.sdk.data.TableInfo;
import com.welnetia.sdk.data.TableStatus;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TablePaymentAdapter extends BaseAdapter {
	/**
	 * Supplies table statuses through getHashTableStatus and formats every amount shown.
	 */
	DishManager manager = null;
	Context context = null;
	/**
	 * Cache of orders grouped by table, keyed by table number; null until updateData is first
	 * called.
	 */
	OrderSortByTable cacheGroupTable = null;
	/**
	 * True shows dish progress (completed/total dishes); false shows payment progress
	 * (paid/pending amounts).
	 */
	boolean showItemProgress = true;
	/**
	 * Once set by setReturnTableNoIfEmpty it stays true for the life of the adapter.
	 */
	boolean returnTableNoIfEmpty = false;
	/**
	 * Sorted table numbers; the order here fixes row order and the index used by getTableNo and
	 * getView.
	 */
	List<String> tables = null;
	/**
	 * An empty string means no table is selected; getSelectTable relies on that.
	 */
	String selectedTable = "";
	
	public TablePaymentAdapter(Context context, DishManager manager) {
		DishManager.getInstance();
		this.context = context;
		this.manager = manager;
		this.tables = new ArrayList<String>();
	}
	
	/**
	 * One layout is used for every row, so any recycled convertView can be refilled as-is.
	 */
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}	
		
	/**
	 * Clears the previous cache before dropping it, then sorts the table numbers as strings, so
	 * "10" sorts before "2". notifyDataSetInvalidated makes the list rebuild all rows instead of
	 * just refreshing them.
	 */
	public void updateData(OrderSortByTable groupTable) {
		if (cacheGroupTable != null) {
			cacheGroupTable.clear();
		}
		cacheGroupTable = groupTable;
		this.tables = groupTable.listTables();
		Collections.sort(this.tables);
		notifyDataSetInvalidated();
	}

	public void setReturnTableNoIfEmpty() {
		this.returnTableNoIfEmpty = true;
	}
	
	/**
	 * Position 0 stands for "no table", so position n selects tables[n-1]; for example, position 3
	 * selects the third sorted table. Only a real selection triggers a redraw, and any position of
	 * 0 or less just clears the selection.
	 */
	public void setSelected(int position) {
		if (position > 0) {
			selectedTable = tables.get(position - 1);
			notifyDataSetChanged();
		} else {
			selectedTable = "";
		}
	}
	
	public void setShowItemProgress(boolean showItemProgress) {
		this.showItemProgress = showItemProgress;
	}
	
	public boolean getShowItemProgress() {
		return this.showItemProgress;
	}
	
	public String getSelected() {
		return selectedTable;
	}
	
	/**
	 * Never returns null: with no selection, or with a selected table that has no orders, the
	 * TableInfo comes back as newly constructed. Otherwise it copies the table info from the
	 * table's first order.
	 */
	public TableInfo getSelectTable() {
		TableInfo info = new TableInfo();
		if(!TextUtils.isEmpty(selectedTable)){
			GroupTable table = cacheGroupTable.get(selectedTable);
			if (table != null && table.getListOrder()!=null && table.getListOrder().size() > 0) {
				info.set(table.getListOrder().get(0).getTable());
			}
		}
		return info;
	}
	
	public String getTableNo(int index) {
		return tables.get(index);
	}

	public void resetSelected() {
		selectedTable = "";
	}
	
	/**
	 * Unlike getCount, this returns 0 when the table list is null.
	 */
	public int getTableNoteCount() {
		return (tables != null)?tables.size():0;
	}
	
	@Override
	public int getCount() {
		return tables.size();
	}

	/**
	 * Uses the same offset as setSelected: position 0 and positions past the end give null, and
	 * position n maps to the GroupTable for tables[n-1]. Positions in getView, by contrast, index
	 * tables directly.
	 */
	@Override
	public Object getItem(int position) {
		if(position == 0) {
			return null;
		}
		position--;


		if (cacheGroupTable == null) {
			return null;
		}
		
		if(position >= tables.size()) {
			return null;
		}
		
		return cacheGroupTable.get(tables.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		GroupTable orderForTable = null;
		if( view == null ) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			view = inflater.inflate(R.layout.item_table_tag, null);			
		}
		
		// Rows map straight onto the sorted list, so position 0 here is the first table.
		String tableNo = tables.get(position);
		if (cacheGroupTable != null) {
			orderForTable = cacheGroupTable.get(tableNo);
		}
		
		TextView btnTableNo = (TextView)view.findViewById(R.id.textViewTableNo);
		btnTableNo.setText(tableNo);
		
		ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBarOrder);
		TextView    textProgress = (TextView) view.findViewById(R.id.textViewProgress);
		final TextView    noOfOrder = (TextView) view.findViewById(R.id.textViewNoOrder);
		final TextView    time = (TextView) view.findViewById(R.id.textViewTableStatus);
		final ImageView imageSync = (ImageView)view.findViewById(R.id.imageViewSync);
		final ImageView btnTableStatus = (ImageView) view.findViewById(R.id.imageViewTableStatus);
		final TextView    price = (TextView) view.findViewById(R.id.textViewPrice);
		
		// Rows are recycled, so the orange or green highlight from an earlier row has to be reset
		// before this row's state is applied.
		view.setBackgroundResource(android.R.color.background_light);
		textProgress.setBackgroundResource(android.R.color.background_light);


		if (tableNo.compareTo(OrderSortByTable.TABLE_STARRED) == 0 || tableNo.compareTo(OrderSortByTable.TABLE_SMS) == 0) {
			time.setVisibility(View.GONE);
			btnTableStatus.setVisibility(View.GONE);
		} else {
			// Status is looked up live from the manager on every bind, not taken from the cached
			// groups; a null or EMPTY status hides both the icon and the text.
			TableStatus tableStatus = manager.getHashTableStatus(tableNo);
			if (tableStatus != null && tableStatus.getStatus() != TableStatus.STATUS.EMPTY) {
				time.setVisibility(View.VISIBLE);
				btnTableStatus.setVisibility(View.VISIBLE);
				// show the table status icon and description
				int status = tableStatus.getStatus();
				switch (status) {
		            // The text names whoever attends the table, then the device nickname, and
		            // falls back to a generic occupied message.
		            case TableStatus.STATUS.OCCUPIED:
		            	btnTableStatus.setImageResource(R.drawable.noti_play);
		            	if (!TextUtils.isEmpty(tableStatus.getAttendedBy())){
		            		time.setText(context.getString(R.string.msg_table_occupied_browsing, tableStatus.getAttendedBy()));
		            	}else if (!TextUtils.isEmpty(tableStatus.getDeviceNickname())){
		            		time.setText(context.getString(R.string.msg_table_occupied_browsing, tableStatus.getDeviceNickname()));
		            	}else{
		            		time.setText(R.string.msg_table_occupied);
		            	}
		                break;
		            case TableStatus.STATUS.PAUSED:
		            	btnTableStatus.setImageResource(R.drawable.noti_pause);
		            	if (!TextUtils.isEmpty(tableStatus.getAttendedBy())) {
		            		time.setText(context.getString(R.string.msg_table_occupied_paused, tableStatus.getAttendedBy()));
		            	} else if (!TextUtils.isEmpty(tableStatus.getDeviceNickname())){
		            		time.setText(context.getString(R.string.msg_table_occupied_paused, tableStatus.getDeviceNickname()));
		            	}else{
		            		time.setText(R.string.msg_table_occupied);
		            	}
		            	break;
		            // Merged, closed and reserved tables show the table note when it has one, and
		            // otherwise a fixed message.
		            case TableStatus.STATUS.MERGE:
		            	btnTableStatus.setImageResource(R.drawable.noti_merge);
		            	
		            	if (!TextUtils.isEmpty(tableStatus.getTableInfo().getTableNote())) {
		            		time.setText(tableStatus.getTableInfo().getTableNote());
		            	} else {
		            		time.setText(R.string.msg_table_merged);
		            	}
		                break;
		            case TableStatus.STATUS.CLOSED:
		            	btnTableStatus.setImageResource(R.drawable.noti_closed);
		            	if (!TextUtils.isEmpty(tableStatus.getTableInfo().getTableNote())) {
		            		time.setText(tableStatus.getTableInfo().getTableNote());
		            	} else {
		            		time.setText(R.string.msg_table_closed);
		            	}
		                break;
		            case TableStatus.STATUS.RESERVED:
		            	btnTableStatus.setImageResource(R.drawable.noti_reserved);
		            	if (!TextUtils.isEmpty(tableStatus.getTableInfo().getTableNote())) {
		            		time.setText(tableStatus.getTableInfo().getTableNote());
		            	} else {
		            		time.setText(R.string.msg_table_reserved);
		            	}
		            	break;
		            default:
		            	time.setVisibility(View.GONE);
		            btnTableStatus.setVisibility(View.GONE);
		            break;
				}
			} else {
				time.setVisibility(View.GONE);
				btnTableStatus.setVisibility(View.GONE);
			}
		}
		
		
		if (orderForTable != null) {
			int totalOrderItems = orderForTable.getDishesTotal();
			int totalSubmittedItems = orderForTable.getDishesCompleted();
			int totalWaitConfirm = orderForTable.getWaitingConfirmation();
			
			// In dish mode the bar is scaled in dish counts; 5 dishes with 2 completed gives max 5
			// and progress 2.
			if (showItemProgress) {
				progressBar.setMax(totalOrderItems);
				progressBar.setProgress(totalSubmittedItems);
				textProgress.setText(context.getString(R.string.progress_no_of_dishes, totalSubmittedItems, totalOrderItems));
				price.setVisibility(View.GONE);
			} else {
				// In payment mode the bar is scaled in hundredths so it can take ints: 12.50 paid
				// plus 7.50 pending gives max 2000 and progress 1250. The price line reads
				// "paid/pending".
				double totalAmount = orderForTable.getTotalPaidAmount() + orderForTable.getTotalPendingAmount();
				price.setVisibility(View.VISIBLE);
				price.setText(manager.formatPrice(Double.valueOf(orderForTable.getTotalPaidAmount()), false) + "/" + manager.formatPrice(Double.valueOf(orderForTable.getTotalPendingAmount()), false));
				textProgress.setText(context.getString(R.string.progress_payment_summary, manager.formatPrice(totalAmount, true)));
				progressBar.setMax((int)(totalAmount * 100));
				progressBar.setProgress((int)(orderForTable.getTotalPaidAmount() * 100));
			}
			
			// Only client devices show the sync icon, and only while this table's orders are not
			// yet synced.
			if (PrefManager.isClient()) {
				imageSync.setVisibility(View.VISIBLE);
				if (orderForTable.isSynced()) {
					imageSync.setVisibility(View.GONE);
				} else {
					imageSync.setImageResource(R.drawable.syncing);
				}
			} else {
				imageSync.setVisibility(View.GONE);
			}
			
			// For the pseudo-tables, the badge shows the order count in place of a table number.
			if (tableNo.compareTo(OrderSortByTable.TABLE_STARRED) == 0) {
				btnTableNo.setBackgroundResource(R.drawable.button_starred2);
				btnTableNo.setText(Integer.toString(orderForTable.getOrderTotal()));
				noOfOrder.setText(context.getString(R.string.progress_no_of_starred, orderForTable.getOrderTotal()));
				noOfOrder.setVisibility(View.VISIBLE);
			} else if (tableNo.compareTo(OrderSortByTable.TABLE_SMS) == 0) {
				btnTableNo.setBackgroundResource(R.drawable.button_msg2);
				btnTableNo.setText(Integer.toString(orderForTable.getOrderTotal()));
				noOfOrder.setText(context.getString(R.string.progress_no_of_onlined, orderForTable.getOrderTotal()));
				noOfOrder.setVisibility(View.VISIBLE);
			} else {
				// Orders waiting for confirmation take priority over a printed bill, so such a row
				// turns orange even when its bill is printed.
				if (totalWaitConfirm > 0) {
					// orders need confirm first
					view.setBackgroundResource(android.R.color.holo_orange_light);
					textProgress.setBackgroundResource(android.R.color.holo_orange_light);
				} else if(orderForTable.isBillPrinted()) {
					view.setBackgroundResource(android.R.color.holo_green_light);
					textProgress.setBackgroundResource(android.R.color.holo_green_light);
				} 				
				
				// The badge reflects dish progress: no dishes, none done, all done, or partly
				// done; for example, 2 of 5 done picks button_table_2_v2.
				if(totalOrderItems == 0) {
					btnTableNo.setBackgroundResource(R.drawable.button_table_v2);
				} else if( totalSubmittedItems == 0) {
					btnTableNo.setBackgroundResource(R.drawable.button_table_1_v2);
				} else if( totalSubmittedItems == totalOrderItems) {
					btnTableNo.setBackgroundResource(R.drawable.button_table_3_v2);
				} else {
					btnTableNo.setBackgroundResource(R.drawable.button_table_2_v2);
				} 
				// The order count appears only when the table has more than one order.
				if (orderForTable.getOrderTotal() > 1){
					noOfOrder.setText(context.getString(R.string.progress_no_of_order, orderForTable.getOrderTotal()));
					noOfOrder.setVisibility(View.VISIBLE);
				} else {
					noOfOrder.setVisibility(View.GONE);
				}
			}
			
			// A table with no dishes counts as empty from here on, so the tag logic below treats
			// it like a table with no orders; the starred row keeps its group.
			if(totalOrderItems == 0 && tableNo.compareTo(OrderSortByTable.TABLE_STARRED) != 0) {
				orderForTable = null;
			}
		} else {
			// With no group the row shows an empty bar and a zero total, and hides the counters
			// and sync icon.
			progressBar.setProgress(0);
			progressBar.setMax(6);
			if (showItemProgress) {
				textProgress.setText(R.string.progress_no_of_dishes_zero);
				price.setVisibility(View.GONE);
				price.setVisibility(View.GONE);
			} else {
				textProgress.setText("Total" + '\n' + manager.formatPrice(Double.valueOf(0.0), true));
				price.setVisibility(View.INVISIBLE);
			}
			noOfOrder.setVisibility(View.GONE);
			imageSync.setVisibility(View.GONE);
			if (tableNo.compareTo(OrderSortByTable.TABLE_STARRED) == 0) {
				btnTableNo.setBackgroundResource(R.drawable.button_starred);
				btnTableNo.setText("0");
				noOfOrder.setVisibility(View.VISIBLE);
				noOfOrder.setText("Bookmark"); 
			} else if (tableNo.compareTo(OrderSortByTable.TABLE_SMS) == 0) {
				btnTableNo.setBackgroundResource(R.drawable.button_msg);
				btnTableNo.setText("0");
				noOfOrder.setVisibility(View.VISIBLE);
				noOfOrder.setText("Online");
			} else {
				btnTableNo.setBackgroundResource(R.drawable.button_table);
			}
		} 
		
		// The tag is a String table number for empty regular tables when returnTableNoIfEmpty is
		// set, null for empty pseudo-tables, and otherwise the GroupTable, which may itself be
		// null. Click handlers must therefore check the tag's type.
		if (orderForTable == null && returnTableNoIfEmpty) {
			if (tableNo.compareTo(OrderSortByTable.TABLE_STARRED) != 0
					&& tableNo.compareTo(OrderSortByTable.TABLE_SMS) != 0)
			{
				view.setTag(tableNo);
			}		
			else
			{
				view.setTag(null);
			}
			
		} else {
			view.setTag(orderForTable);
		}
		
		return view;
	}
	
	/**
	 * Formats the timestamp as a relative span rounded to whole minutes in abbreviated form, for
	 * example "5 min. ago", and places it inside the created_text string.
	 */
	void showCreatedTime(TextView t, long time) {
		// get time and show the elapsed time
		String when = (String) DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
		
		t.setText(context.getString(R.string.created_text, when));
	}

}

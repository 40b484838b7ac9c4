/*
 * Builds the grid of table tiles, each showing a table's order progress or payment totals along
 * with its live status. updateData takes orders grouped by table name in an OrderSortByTable and
 * rebuilds the row list: the starred and SMS rows first, then the table numbers saved in
 * preferences minus those in the saved exclusion list, then the edit-table and edit-menu rows.
 * getView looks up each row's GroupTable by name in that grouping and its TableStatus through the
 * DishManager, and leaves a GroupTable, a table number or null in the view's tag. The selected row
 * is kept by name, not by position.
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

public class TableItemAdapter extends BaseAdapter {
	Context context;
	/**
	 * Replaced by the constructor's manager argument.
	 */
	DishManager manager = DishManager.getInstance();
	/**
	 * Orders grouped by row name; null until the first updateData, which keeps getCount at zero.
	 */
	OrderSortByTable cacheGroupTable = null;
	/**
	 * Row names in display order, including the special starred, SMS and edit rows.
	 */
	List<String> tables;
	String selectedTable = "";
    /**
     * When true, tiles show served/total dish progress; when false, they show paid and pending
     * amounts.
     */
    boolean showItemProgress = true;
    /**
     * When true, an empty ordinary table's view is tagged with its table number instead of null.
     */
    boolean returnTableNoIfEmpty = false;

	public TableItemAdapter(Context context, DishManager manager) {
		super();
		this.context = context;
		this.manager = manager;
		tables = new ArrayList();

	}

	public void updateData(List<Order> orderList) {		
		updateData(new OrderSortByTable(orderList, false));
	}
	public void updateData(OrderSortByTable orderTableList) {
		// The previous grouping is cleared before the new one takes its place.
		if(cacheGroupTable != null)
			cacheGroupTable.clear();
		cacheGroupTable = orderTableList;
		tables.clear();
			// The two special rows are added before the saved tables, so they stay at positions 0
			// and 1.
			tables.add(OrderSortByTable.TABLE_STARRED);
			tables.add(OrderSortByTable.TABLE_SMS);
		initData();
		notifyDataSetChanged();
	}

    public void setReturnTableNoIfEmpty() {
		returnTableNoIfEmpty = true;
	}

	private void initData() {

		// copy data from preference
		final String tableListStr = PrefManager.getTableList(context);
		if (!TextUtils.isEmpty(tableListStr)) {
			// The saved list is comma separated; for example "1,2,3" with exclusion list "2" gives
			// rows [starred, SMS, "1", "3", edit table, edit menu].
			final String[] tableList = tableListStr.trim().split(",");
			if (tableList != null) {
				ArrayList<String> mList = new ArrayList<>(Arrays.asList(tableList));
				String tableExcumeStr = PrefManager.getTableExcludeList(context);
				ArrayList<String> mExcludeTableList = new ArrayList<>();
				if(!TextUtils.isEmpty(tableExcumeStr)) {
					String[] excludeTableList = tableExcumeStr.trim().split(",");
					mExcludeTableList = new ArrayList<>(Arrays.asList(excludeTableList));
				}
				ArrayList<String> excludeList = new ArrayList<>(mExcludeTableList);
				for(int i=0; i<mList.size(); i++){
					String table = mList.get(i);
					if(table != null){
						boolean isChecked = false;
						for(String x: excludeList){
							if(table.equals(x)){
								// Each exclusion entry is used up by one match on the copy, so a
								// table name listed twice is dropped only as often as it appears
								// in the exclusion list.
								excludeList.remove(x);
								isChecked = true;
								break;
							}
						}
						if(isChecked == false) {
							tables.add(table);
						}
					}
				}
			}
		}

		// The edit rows are appended whether or not a table list is saved, so they always close
		// the grid.
		tables.add(context.getString(R.string.edit_table_));
		tables.add(context.getString(R.string.edit_menu_));    
	}

	public void setSelected(int selectedRow)
	{
		// selectedRow must be a valid row index; the name is stored, so the selection follows the
		// table when rows shift.
		selectedTable = tables.get(selectedRow);
		notifyDataSetChanged();
	}

	public void setShowItemProgress(boolean b) {
		showItemProgress = b;
	}
	public boolean getShowItemProgress() {
		return showItemProgress;
	}
	public String getSelected()
	{
		return selectedTable;
	}

	public String getTableNo(int position) {
		return tables.get(position);
	}

	public void resetSelected() {
		// An empty string means no row is selected.
		selectedTable = "";
	}

	@Override
	public int getCount() {
		if (cacheGroupTable == null)		
			return 0;	
		return tables.size();
	}

	@Override
	public Object getItem(int position) {
		if (cacheGroupTable == null)
			return null;		
		// Out-of-range positions return an Integer, so the result is not always a GroupTable.
		if (position < 0 || position >= tables.size())
			return new Integer(1);		
		// Special rows are looked up by their names too; the result is null for a row without
		// orders.
		return cacheGroupTable.get(tables.get(position));                
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_table, null);
		}
		// The background is reset first because later code only sets it for pending or
		// bill-printed tables; a recycled tile would otherwise keep its old colour.
		convertView.setBackgroundResource(android.R.color.background_light);
		String tableNo = tables.get(position);
		GroupTable tableOrder = null;

		if (cacheGroupTable != null)
			tableOrder = cacheGroupTable.get(tableNo);	

		LinearLayout layoutMain = (LinearLayout) convertView.findViewById(R.id.item_table_main);
		TextView textViewTableNo = (TextView) convertView.findViewById(R.id.textViewTableNo);
		textViewTableNo.setText(tableNo);
		ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progressBarOrder);
		TextView textViewProgress = (TextView) convertView.findViewById(R.id.textViewProgress);
		TextView textViewNoOrder = (TextView) convertView.findViewById(R.id.textViewNoOrder);
		TextView textViewTableStatus = (TextView) convertView.findViewById(R.id.textViewTableStatus);
		ImageView imageViewSync = (ImageView) convertView.findViewById(R.id.imageViewSync);
		ImageView imageViewTableStatus = (ImageView) convertView.findViewById(R.id.imageViewTableStatus);
		TextView textViewPrice = (TextView) convertView.findViewById(R.id.textViewPrice);

		// Edit rows hide every order and status widget, show only the label, are tagged with the
		// row name and return early.
		if(tableNo.compareTo(context.getString(R.string.edit_table_)) == 0)
		{
			textViewTableNo.setText(R.string.edit_table);
			progressBar.setVisibility(View.INVISIBLE);
			textViewNoOrder.setVisibility(View.GONE);
			textViewProgress.setVisibility(View.GONE);
			textViewPrice.setVisibility(View.GONE);
			imageViewSync.setVisibility(View.GONE);
			imageViewTableStatus.setVisibility(View.GONE);
			textViewTableStatus.setVisibility(View.INVISIBLE);
			textViewTableNo.setBackgroundResource(0);			
			textViewTableNo.setTextColor(context.getResources().getColor(R.color.black));
			convertView.setTag(tableNo);
			if(PrefManager.getEnableDarkMode(context))
			{
				textViewTableNo.setTextColor(context.getResources().getColor(R.color.white));
				layoutMain.setBackgroundColor(context.getResources().getColor(R.color.black));
			}
			return convertView;
		}
		if(tableNo.compareTo(context.getString(R.string.edit_menu_)) == 0)
		{
			textViewTableNo.setText(R.string.edit_menu);
			progressBar.setVisibility(View.INVISIBLE);
			textViewNoOrder.setVisibility(View.GONE);
			textViewProgress.setVisibility(View.GONE);
			textViewPrice.setVisibility(View.GONE);
			imageViewSync.setVisibility(View.GONE);
			imageViewTableStatus.setVisibility(View.GONE);
			textViewTableStatus.setVisibility(View.INVISIBLE);
			textViewTableNo.setBackgroundResource(0);
			textViewTableNo.setTextColor(context.getResources().getColor(R.color.black));
			convertView.setTag(tableNo);
			if(PrefManager.getEnableDarkMode(context))
			{
				textViewTableNo.setTextColor(context.getResources().getColor(R.color.white));
				layoutMain.setBackgroundColor(context.getResources().getColor(R.color.black));
			}
			return convertView;
		}

		// Views are reused, so every widget an edit row hid is shown again before the branches
		// below hide what they do not need.
		progressBar.setVisibility(View.VISIBLE);
		textViewNoOrder.setVisibility(View.VISIBLE);
		textViewProgress.setVisibility(View.VISIBLE);
		textViewPrice.setVisibility(View.VISIBLE);
		imageViewSync.setVisibility(View.VISIBLE);
		imageViewTableStatus.setVisibility(View.VISIBLE);
		textViewTableStatus.setVisibility(View.VISIBLE);
		textViewTableNo.setTextColor(context.getResources().getColor(R.color.white));

		if (tableNo.compareTo(OrderSortByTable.TABLE_STARRED) == 0 || tableNo.compareTo(OrderSortByTable.TABLE_SMS) == 0)
		{
			// Starred and SMS rows have no table status.
			textViewTableStatus.setVisibility(View.GONE);
			imageViewTableStatus.setVisibility(View.GONE);
		}
		else
		{
			// A status that is null or EMPTY falls through to the grouped order's table note.
			TableStatus tableStatus = manager.getHashTableStatus(tableNo);
			// status 0: no status set
			if (tableStatus != null && tableStatus.getStatus() != TableStatus.STATUS.EMPTY)
			{				
				textViewTableStatus.setVisibility(View.VISIBLE);
				imageViewTableStatus.setVisibility(View.VISIBLE);

				switch (tableStatus.getStatus())
				{
				// OCCUPIED and PAUSED prefer the attendant's name, then the device nickname, then
				// a generic occupied message.
				case TableStatus.STATUS.OCCUPIED: // occupied, browsing
					imageViewTableStatus.setImageResource(R.drawable.noti_play);
					if(!TextUtils.isEmpty(tableStatus.getAttendedBy()))
						textViewTableStatus.setText(context.getString(R.string.msg_table_occupied_browsing, tableStatus.getAttendedBy()));
					else
						if(!TextUtils.isEmpty(tableStatus.getDeviceNickname()))
							textViewTableStatus.setText(context.getString(R.string.msg_table_occupied_browsing, tableStatus.getDeviceNickname()));
						else
							textViewTableStatus.setText(R.string.msg_table_occupied);
					break;
				// RESERVED, CLOSED and MERGE show the table note when one is set and a fixed
				// message otherwise.
				case TableStatus.STATUS.RESERVED: // reserved
					imageViewTableStatus.setImageResource(R.drawable.noti_reserved);
					if(!TextUtils.isEmpty(tableStatus.getTableInfo().getTableNote()))
						textViewTableStatus.setText(tableStatus.getTableInfo().getTableNote());
					else
						textViewTableStatus.setText(R.string.msg_table_reserved);
					break;
				case TableStatus.STATUS.CLOSED: // closed
					imageViewTableStatus.setImageResource(R.drawable.noti_closed);
					if(!TextUtils.isEmpty(tableStatus.getTableInfo().getTableNote()))
						textViewTableStatus.setText(tableStatus.getTableInfo().getTableNote());
					else
						textViewTableStatus.setText(R.string.msg_table_closed);
					break;
				case TableStatus.STATUS.PAUSED: // occupied, paused
					imageViewTableStatus.setImageResource(R.drawable.noti_pause);
					if(!TextUtils.isEmpty(tableStatus.getAttendedBy()))
						textViewTableStatus.setText(context.getString(R.string.msg_table_occupied_paused, tableStatus.getAttendedBy()));
					else
						if(!TextUtils.isEmpty(tableStatus.getDeviceNickname()))
							textViewTableStatus.setText(context.getString(R.string.msg_table_occupied_paused, tableStatus.getDeviceNickname()));
						else
							textViewTableStatus.setText(R.string.msg_table_occupied);
					break;
				case TableStatus.STATUS.MERGE: // merged
					imageViewTableStatus.setImageResource(R.drawable.noti_merge);
					if(!TextUtils.isEmpty(tableStatus.getTableInfo().getTableNote()))
						textViewTableStatus.setText(tableStatus.getTableInfo().getTableNote());
					else
						textViewTableStatus.setText(R.string.msg_table_merged);					
					break;
				default:				
					textViewTableStatus.setVisibility(View.GONE);
					imageViewTableStatus.setVisibility(View.GONE);
					break;
				}
			}
			else if (tableOrder != null && !TextUtils.isEmpty(tableOrder.getTableNote()))
			{
				// No status is set but the grouped order carries a note, so the note is shown with
				// the user icon.
				textViewTableStatus.setVisibility(View.VISIBLE);
				imageViewTableStatus.setVisibility(View.VISIBLE);				

				textViewTableStatus.setText(tableOrder.getTableNote());
				imageViewTableStatus.setImageResource(R.drawable.noti_user);

			}
			else
			{
				textViewTableStatus.setVisibility(View.GONE);
				imageViewTableStatus.setVisibility(View.GONE);
			}
		}
		if (tableOrder != null) { // table has orders
			// These counts drive the progress bar, the tile image and the orange background for
			// unconfirmed items.
			int total = tableOrder.getDishesTotal();
			int served = tableOrder.getDishesCompleted();
			int pending = tableOrder.getWaitingConfirmation();
			if(showItemProgress)
			{
				// Dish progress uses raw counts: 3 of 8 dishes served gives max 8 and progress 3.
				progressBar.setMax(total);
				progressBar.setProgress(served);
				textViewProgress.setText(context.getString(R.string.progress_no_of_dishes, served, total));
                textViewPrice.setVisibility(View.GONE);
			}
			else
			{
				double grandTotal = tableOrder.getTotalPaidAmount() + tableOrder.getTotalPendingAmount();
                textViewPrice.setVisibility(View.VISIBLE);
                // Paid amounts and the grand total appear only when isUserReport is true;
                // otherwise "--" placeholders take their place.
                if(manager.isUserReport()) {
                    textViewPrice.setText(manager.formatPrice(Double.valueOf(tableOrder.getTotalPaidAmount()), false) + "/" + manager.formatPrice(Double.valueOf(tableOrder.getTotalPendingAmount()), false));
                    textViewProgress.setText(context.getString(R.string.progress_payment_summary, manager.formatPrice(grandTotal, true)));
                }
                else
                {
                    textViewPrice.setText("-- /" + manager.formatPrice(Double.valueOf(tableOrder.getTotalPendingAmount()), false));
                    textViewProgress.setText(context.getString(R.string.progress_payment_summary, "--"));
                }
				// Amounts are scaled by 100 and truncated to ints so the bar keeps cents: paid
				// 12.50 and pending 7.50 give max 2000 and progress 1250.
				progressBar.setMax((int) (grandTotal*100));
				progressBar.setProgress((int) (tableOrder.getTotalPaidAmount()*100));
			}


			// The sync icon shows only on a client, and there only while the order is not synced.
			if (PrefManager.isClient())
			{
				imageViewSync.setVisibility(View.VISIBLE);
				if (tableOrder.isSynced())
				{
					imageViewSync.setVisibility(View.GONE);
				}
				else
				{
					imageViewSync.setImageResource(R.drawable.syncing);
				}
			}
			else
			{
				imageViewSync.setVisibility(View.GONE);
			}

			
			// Starred and SMS tiles use the order count as their label, with a caption giving the
			// same count.
			if (tableNo.compareTo(OrderSortByTable.TABLE_STARRED) == 0)
			{
				textViewTableNo.setBackgroundResource(R.drawable.button_starred2);
				textViewTableNo.setText(Integer.toString(tableOrder.getOrderTotal()));
				textViewNoOrder.setText(context.getString(R.string.progress_no_of_starred, tableOrder.getOrderTotal()));
				textViewNoOrder.setVisibility(View.VISIBLE);
			}
			else if (tableNo.compareTo(OrderSortByTable.TABLE_SMS) == 0)
			{
				textViewTableNo.setBackgroundResource(R.drawable.button_msg2);
				textViewTableNo.setText(Integer.toString(tableOrder.getOrderTotal()));
				textViewNoOrder.setText(context.getString(R.string.progress_no_of_onlined, tableOrder.getOrderTotal()));
				textViewNoOrder.setVisibility(View.VISIBLE);
			}
			else 
			{
				
	    		// Pending confirmations take precedence over the bill-printed colour.
	    		if(pending > 0)
	    			convertView.setBackgroundResource(android.R.color.holo_orange_light);
	    		else if(tableOrder.isBillPrinted())
	    			convertView.setBackgroundResource(android.R.color.holo_green_light);
	    		
				// The tile image follows progress: no dishes, none served, all served, or partly
				// served.
				if (total == 0) { // for table without dish
					textViewTableNo.setBackgroundResource(R.drawable.button_table);
				} else if (served == 0) {
					textViewTableNo.setBackgroundResource(R.drawable.button_table_1);
				} else if (served == total) {
					textViewTableNo.setBackgroundResource(R.drawable.button_table_3);
				} else {
					textViewTableNo.setBackgroundResource(R.drawable.button_table_2);
				}				

				// The order count line appears only when the table has more than one order.
				if(tableOrder.getOrderTotal() > 1)
				{
					textViewNoOrder.setText(context.getString(R.string.progress_no_of_order, tableOrder.getOrderTotal()));
					textViewNoOrder.setVisibility(View.VISIBLE);
				}
				else
				{
					textViewNoOrder.setVisibility(View.GONE);
				}
			}
			// Orders with no dishes are treated as empty below, except on the starred row; for
			// example, an SMS row with total 0 ends with a null GroupTable.
			if(total != 0 || tableNo.compareTo(OrderSortByTable.TABLE_STARRED) == 0)
			{
				convertView.setTag(tableOrder);
			}
			else
			{
				tableOrder = null;
			}

		}		
		else 
		{			
			// Without orders, the bar shows zero progress and the labels show empty defaults.
			progressBar.setProgress(0);
			progressBar.setMax(6);
			if(showItemProgress)
			{
				textViewProgress.setText(R.string.progress_no_of_dishes_zero);
                textViewPrice.setVisibility(View.GONE);
                textViewPrice.setVisibility(View.GONE);
			}
			else
			{
                textViewProgress.setText("Total" + "\n" + manager.formatPrice(Double.valueOf(0.0), true));
                textViewPrice.setVisibility(View.INVISIBLE);
            }
			textViewNoOrder.setVisibility(View.GONE);
			imageViewSync.setVisibility(View.GONE);

			if (tableNo.compareTo(OrderSortByTable.TABLE_STARRED) == 0)
			{
				textViewTableNo.setBackgroundResource(R.drawable.button_starred);
				textViewTableNo.setText("0");				
				textViewNoOrder.setVisibility(View.VISIBLE);
				textViewNoOrder.setText("Bookmark");
			}
			else if (tableNo.compareTo(OrderSortByTable.TABLE_SMS) == 0)
			{
				textViewTableNo.setBackgroundResource(R.drawable.button_msg);
				textViewTableNo.setText("0");
				textViewNoOrder.setVisibility(View.VISIBLE);
				textViewNoOrder.setText("Online");		
			}
			else
			{
				textViewTableNo.setBackgroundResource(R.drawable.button_table);
			}
		}
		// Final tag: the GroupTable when present; otherwise the table number for an ordinary table
		// when returnTableNoIfEmpty is set, and null in every other case. This replaces any tag
		// set earlier.
		if(tableOrder == null && returnTableNoIfEmpty)
		{
			if (tableNo.compareTo(OrderSortByTable.TABLE_STARRED) != 0 && tableNo.compareTo(OrderSortByTable.TABLE_SMS) != 0)
				convertView.setTag(tableNo);
			else
				convertView.setTag(null);
		}else
			convertView.setTag(tableOrder);


		// Dark mode is applied last, so its colours override the text colours set above.
		if(PrefManager.getEnableDarkMode(context))
		{
			textViewTableStatus.setTextColor(context.getResources().getColor(R.color.white));
			textViewPrice.setTextColor(context.getResources().getColor(R.color.white));
			textViewNoOrder.setTextColor(context.getResources().getColor(R.color.white));
			textViewProgress.setTextColor(context.getResources().getColor(R.color.white));
			layoutMain.setBackgroundColor(context.getResources().getColor(R.color.black));
		}	
		return convertView;
	}

	void showCreatedTime(TextView textViewCreated, long time) {		
		// Formats the time relative to now, with a minimum resolution of one minute (1000 * 60 ms)
		// and abbreviated units.
		CharSequence ago = DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), 1000 * 60, DateUtils.FORMAT_ABBREV_RELATIVE);
		textViewCreated.setText(context.getString(R.string.created_text, ago));
	}

}

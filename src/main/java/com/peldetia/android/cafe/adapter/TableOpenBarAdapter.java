/*
 * Feeds an adapter view of tables built from orders grouped by table: position 0 is an "add" cell
 * and each later position is one key from the sorted table list. updateData swaps in a new grouped
 * cache and its sorted keys, and getView reads both to draw each table cell with its number, its
 * live status from the DishManager, either dish progress or paid and pending amounts, sync state
 * and a highlight colour. Each table cell's tag carries its GroupTable, or the bare table number
 * for an empty table when setReturnTableNoIfEmpty was called. Selection is kept as a table key,
 * set from an adapter position and resolved to a TableInfo through the same cache.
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

public class TableOpenBarAdapter extends BaseAdapter {
	/**
	 * Starts as the shared instance but is replaced by the constructor argument, which getView
	 * uses for table status and price formatting.
	 */
	DishManager manager = DishManager.getInstance();
	Context context;
    /**
     * Stays null until the first updateData; until then getCount reports only the add cell.
     */
    OrderSortByTable cacheGroupTable = null;
    List<String> tables;
    /**
     * An empty string means no table is selected.
     */
    String selectedTable = ""; 
    boolean showItemProgress;
	boolean returnTableNoIfEmpty = false;
	
	public TableOpenBarAdapter(Context context, DishManager manager) {
		this.showItemProgress = true;
		this.context = context; 
		this.manager = manager;
		tables = new ArrayList<String>(); 
	}
	
	/**
	 * Groups the raw orders by table through OrderSortByTable before handing them to the overload
	 * below.
	 */
	public void updateData(List<Order> data) {
		updateData(new OrderSortByTable(data, true));    
    }
	
	public void updateData(OrderSortByTable data) {
		// The previous cache object is cleared before the new one takes its place, so callers
		// should not keep using the old OrderSortByTable after this call.
		if(cacheGroupTable != null)
			cacheGroupTable.clear();
		
    	cacheGroupTable = data;
    	tables = cacheGroupTable.listTables();
        // Adapter positions map to this order, so position 1 is the first key after sorting.
        Collections.sort(tables); //sort the keys
        // Invalidated rather than changed, since both the row count and every row's content may
        // differ.
        notifyDataSetInvalidated();
    }
	
	public void setReturnTableNoIfEmpty() {
		this.returnTableNoIfEmpty = true;
	}
	
	/**
	 * Takes an adapter position, so the add cell at 0 is skipped; for example i = 3 selects
	 * tables.get(2). Zero or a negative value clears the selection, and only a positive value
	 * triggers a redraw.
	 */
	public void setSelected(int i) {
		if(i > 0) {
			int index = i-1; 
			selectedTable = tables.get(index); 
			notifyDataSetChanged();
		} else
			selectedTable = ""; 
	}
	
	public void setShowItemProgress(boolean show) {
		this.showItemProgress = show;
	}
	
	public boolean getShowItemProgress() {
		return this.showItemProgress;
	}
	
	public String getSelected() {
		return selectedTable;
	}
	
	public TableInfo getSelectTable() {
		
		// With no selection the caller gets a fresh TableInfo with nothing set on it.
		TableInfo tableInfo= new TableInfo();
		if(!TextUtils.isEmpty(selectedTable)) { 
			// The selected table may be missing from the current cache. If updateData dropped it,
			// get returns null and an empty TableInfo is returned.
			GroupTable items =  cacheGroupTable.get(selectedTable);
			if(items != null && items.getListOrder() != null && items.getListOrder().size() > 0)
				tableInfo.set(items.getListOrder().get(0).getTable());
		}
		return tableInfo;
	}
	
	/**
	 * Indexes the sorted keys directly, without the offset of 1 that adapter positions carry.
	 */
	public String getTableNo(int i) {
		return tables.get(i);
	}
	
	public void resetSelected() {
		selectedTable = "";
	}
	
	/**
	 * Counts table keys only, without the add cell that getCount adds.
	 */
	public int getTableNoteCount() {
		if(tables != null)
			return tables.size();
		
		return 0;
	}
    @Override
    public int getCount() {
    	if(cacheGroupTable == null)
    		return 1;
    	// One extra row for the add cell at position 0.
    	return tables.size() + 1; 
    }

    @Override
    public Object getItem(int position) {
    	if(position == 0) {
    		return null;
    	} else {
    		position-=1;  
    		if(cacheGroupTable == null)
    			return null;
    		if(position >= tables.size())
    			return new Integer(1); // return a non null value
    		else
    			return cacheGroupTable.get(tables.get(position));
    	}
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
	public int getViewTypeCount() {
		// Two view types keep recycling apart, so a convertView handed back for a given position
		// always comes from the same layout that position inflates below.
		return 2;
	}
    
    @Override
	public int getItemViewType(int position) {
		if(position == 0)
			return 0;
		return 1;
	}
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View item = convertView;
    	if(item == null) {
	    	if(getItemViewType(position) == 0)
				item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_table_add, null);
	        else
	        	item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_table_tag, null);
    	}
    	
    	if(getItemViewType(position) == 0) {
			// The add cell carries no tag, which lets click handling tell it apart from table
			// cells.
			item.setTag(null);
			return item;
		}
    	// Shift from adapter position to an index into the sorted keys; position 1 reads
    	// tables.get(0).
    	position = position -1;
    	String tableNo = tables.get(position);
    	GroupTable items = null;
        
		if(cacheGroupTable != null)
			items = cacheGroupTable.get(tableNo);
		
        TextView textViewTableNo = (TextView)item.findViewById(R.id.textViewTableNo);  
        textViewTableNo.setText(tableNo);
        
        ProgressBar progressBar = (ProgressBar)item.findViewById(R.id.progressBarOrder);
        TextView textViewProgress = (TextView)item.findViewById(R.id.textViewProgress); 
        TextView textViewNoOrder = (TextView)item.findViewById(R.id.textViewNoOrder);
        
        TextView textViewStatus = (TextView)item.findViewById(R.id.textViewTableStatus);
        ImageView imageViewSync = (ImageView)item.findViewById(R.id.imageViewSync);
        ImageView imageViewStatus = (ImageView)item.findViewById(R.id.imageViewTableStatus);
        TextView textViewPrice = (TextView) item.findViewById(R.id.textViewPrice);
        
        // Dark mode forces these four texts to black; there is no branch that sets them back for
        // light mode.
        if (PrefManager.getEnableDarkMode(context)) {
        	textViewProgress.setTextColor(context.getResources().getColor(R.color.black));
        	textViewNoOrder.setTextColor(context.getResources().getColor(R.color.black));
        	textViewStatus.setTextColor(context.getResources().getColor(R.color.black));
        	textViewPrice.setTextColor(context.getResources().getColor(R.color.black));
        }
        
        //make sure all the status look normal.
        item.setBackgroundResource(android.R.color.background_light);
        // Recycled views may still hold the orange or green highlight applied further down, so
        // both backgrounds are reset before any new one is chosen.
        textViewProgress.setBackgroundResource(android.R.color.background_light);
        
        // Starred and SMS rows are not real tables, so they never show a table status.
        if(tableNo.compareTo(OrderSortByTable.TABLE_STARRED) == 0 || tableNo.compareTo(OrderSortByTable.TABLE_SMS) == 0) {
        	textViewStatus.setVisibility(View.GONE); 
        	imageViewStatus.setVisibility(View.GONE); 
        } else {
	        //check the table status and the table icon
        	TableStatus tableStatus = manager.getHashTableStatus(tableNo);
	        // A missing status and an EMPTY status both hide the status text and icon.
	        if(tableStatus != null && tableStatus.getStatus() != TableStatus.STATUS.EMPTY) {
	        	textViewStatus.setVisibility(View.VISIBLE); 
	        	imageViewStatus.setVisibility(View.VISIBLE);
	        	switch(tableStatus.getStatus()) {
		        	case TableStatus.STATUS.OCCUPIED: // browsing
		        		imageViewStatus.setImageResource(R.drawable.noti_play);
		        		// The label names whoever attends the table, falls back to the device
		        		// nickname, and ends with a plain occupied message if both are empty.
		        		if (!TextUtils.isEmpty(tableStatus.getAttendedBy()))
		        			textViewStatus.setText(
		        					context.getString(R.string.msg_table_occupied_browsing, tableStatus.getAttendedBy()));
		        		else if(!TextUtils.isEmpty(tableStatus.getDeviceNickname()))
		        			textViewStatus.setText(context.getString(R.string.msg_table_occupied_browsing, tableStatus.getDeviceNickname()));
		        		else
		        			textViewStatus.setText(R.string.msg_table_occupied);
		        		break;
		        	case TableStatus.STATUS.PAUSED: // paused
		        		imageViewStatus.setImageResource(R.drawable.noti_pause);
		        		if (!TextUtils.isEmpty(tableStatus.getAttendedBy()))
		        			textViewStatus.setText(
		        					context.getString(R.string.msg_table_occupied_paused, tableStatus.getAttendedBy()));
		        		else if(!TextUtils.isEmpty(tableStatus.getDeviceNickname()))
		        			textViewStatus.setText(context.getString(R.string.msg_table_occupied_paused, tableStatus.getDeviceNickname())); 
		        		else
		        			textViewStatus.setText(R.string.msg_table_occupied);
		        		break;
		        	case TableStatus.STATUS.MERGE: // merged
		        		imageViewStatus.setImageResource(R.drawable.noti_merge);
		        		// Merged, reserved and closed tables prefer the table note and use a fixed
		        		// message only when the note is empty.
		        		if(!TextUtils.isEmpty(tableStatus.getTableInfo().getTableNote()))
		        			textViewStatus.setText(tableStatus.getTableInfo().getTableNote());
		        		else
		        			textViewStatus.setText(R.string.msg_table_merged);
		        		break;
		        	case TableStatus.STATUS.RESERVED: // reserved
		        		imageViewStatus.setImageResource(R.drawable.noti_reserved);
		        		if(!TextUtils.isEmpty(tableStatus.getTableInfo().getTableNote()))
		        			textViewStatus.setText(tableStatus.getTableInfo().getTableNote());
		        		else
		        			textViewStatus.setText(R.string.msg_table_reserved);
		        		break;
		        	case TableStatus.STATUS.CLOSED: // closed
		        		imageViewStatus.setImageResource(R.drawable.noti_closed);
		        		if(!TextUtils.isEmpty(tableStatus.getTableInfo().getTableNote()))
		        			textViewStatus.setText(tableStatus.getTableInfo().getTableNote());
		        		else
		        			textViewStatus.setText(R.string.msg_table_closed);
		        		break;
		        	default:
		        		textViewStatus.setVisibility(View.GONE); 
			        	imageViewStatus.setVisibility(View.GONE); 
		        		break;
	        	}
	        } else {
	        	textViewStatus.setVisibility(View.GONE); 
	        	imageViewStatus.setVisibility(View.GONE);
	        }
        }
        
       
                
        if(items != null) { 
	        	int dishesTotal = items.getDishesTotal();
	    		int dishesCompleted = items.getDishesCompleted();
	    		int waitingToBeConfirmedOrder = items.getWaitingConfirmation();
	    		// Progress mode shows completed out of total dishes; for example 2 of 4 dishes
	    		// sets max 4 and progress 2.
	    		if (showItemProgress) {
		    		progressBar.setMax(dishesTotal);
		    		progressBar.setProgress(dishesCompleted);
		    		textViewProgress.setText(context.getString(R.string.progress_no_of_dishes, dishesCompleted, dishesTotal));
		    		textViewPrice.setVisibility(View.GONE);
	    		}
	    		else {
	    			// Amounts are scaled by 100 so the integer progress bar keeps cents; with
	    			// 12.50 paid and 7.50 pending, grandTotal is 20.0, max 2000 and progress 1250,
	    			// while the price line shows paid/pending.
	    			double grandTotal = items.getTotalPaidAmount() + items.getTotalPendingAmount();
	    			textViewPrice.setVisibility(View.VISIBLE);
	    			textViewPrice.setText(manager.formatPrice(Double.valueOf(items.getTotalPaidAmount()), false) + "/" +
	    					manager.formatPrice(Double.valueOf(items.getTotalPendingAmount()), false));
	    			textViewProgress.setText(context.getString(
	    					R.string.progress_payment_summary,
	    					manager.formatPrice(grandTotal, true)));
	    			progressBar.setMax((int)(grandTotal * 100));
					progressBar.setProgress((int)(items.getTotalPaidAmount() * 100));
	    		}

				// The sync icon is shown only in client mode while the group is not yet synced; in
				// every other case it is hidden.
				imageViewSync.setVisibility(android.view.View.VISIBLE);
				if (PrefManager.isClient()) {
					if (items.isSynced())
						imageViewSync.setVisibility(View.GONE);
					else
						imageViewSync.setImageResource(R.drawable.syncing);
				} else
					imageViewSync.setVisibility(View.GONE);

				// starred and SMS heads show their order count
				if (tableNo.compareTo(OrderSortByTable.TABLE_STARRED) == 0) {
					// Starred and SMS heads replace the table number with their order count.
					textViewTableNo.setBackgroundResource(R.drawable.button_starred2);
					textViewTableNo.setText(Integer
							.toString(items.getOrderTotal()));
					textViewNoOrder.setText(context.getString(
							R.string.progress_no_of_starred,
							items.getOrderTotal()));
					textViewNoOrder.setVisibility(View.VISIBLE);
				} else if (tableNo.compareTo(OrderSortByTable.TABLE_SMS) == 0) {
					textViewTableNo.setBackgroundResource(R.drawable.button_msg2);
					textViewTableNo.setText(Integer
							.toString(items.getOrderTotal()));
					textViewNoOrder
							.setText(context.getString(
									R.string.progress_no_of_onlined,
									items.getOrderTotal()));
					textViewNoOrder.setVisibility(View.VISIBLE);
				} else {
					// An order waiting for confirmation turns the row orange, and this overrides
					// the green used once the bill is printed.
					if (waitingToBeConfirmedOrder > 0) {
						item.setBackgroundResource(android.R.color.holo_orange_light);
						textViewProgress.setBackgroundResource(android.R.color.holo_orange_light);
					} else {
						if (items.isBillPrinted()) {
							item.setBackgroundResource(android.R.color.holo_green_light);
							textViewProgress.setBackgroundResource(android.R.color.holo_green_light);
						}
					}

					// The number badge follows dish progress: one image for no dishes, others for
					// none done, all done, and partly done.
					if (dishesTotal == 0)
						textViewTableNo.setBackgroundResource(R.drawable.button_table_v2);
					else if (dishesCompleted == 0)
						textViewTableNo.setBackgroundResource(R.drawable.button_table_1_v2);
					else if (dishesCompleted == dishesTotal)
						textViewTableNo.setBackgroundResource(R.drawable.button_table_3_v2);
					else
						textViewTableNo.setBackgroundResource(R.drawable.button_table_2_v2);

					// The order count appears only when the table holds more than one order.
					if (items.getOrderTotal() > 1) {
						textViewNoOrder.setText(context.getString(
								R.string.progress_no_of_order,
								items.getOrderTotal()));
						textViewNoOrder.setVisibility(android.view.View.VISIBLE);
					} else
						textViewNoOrder.setVisibility(android.view.View.GONE);
				}
        	
        	// A table with no dishes, other than the starred head, is treated like an empty table
        	// for the tag set below.
        	if(dishesTotal == 0 && tableNo.compareTo(OrderSortByTable.TABLE_STARRED) != 0)
        		items = null;
        } else {
        	progressBar.setProgress(0); 
        	// With nothing to show, progress is 0 on an arbitrary max so the bar stays empty.
        	progressBar.setMax(6);
        	if (showItemProgress) {
		        textViewProgress.setText(R.string.progress_no_of_dishes_zero);
				textViewPrice.setVisibility(android.view.View.GONE);
        	}
        	else {
        		textViewProgress.setText("Total\n" +
        				manager.formatPrice(Double.valueOf(0.0), true));
        		// INVISIBLE rather than GONE keeps the price line's space in the layout.
        		textViewPrice.setVisibility(View.INVISIBLE);
        	}
        	textViewNoOrder.setVisibility(View.GONE);
        	imageViewSync.setVisibility(View.GONE);
	        if(tableNo.compareTo(OrderSortByTable.TABLE_STARRED) == 0) {
	        	textViewTableNo.setBackgroundResource(R.drawable.button_starred);
				textViewTableNo.setText("0"); 
				textViewNoOrder.setVisibility(View.VISIBLE);
				textViewNoOrder.setText("Bookmark");
	        } else if(tableNo.compareTo(OrderSortByTable.TABLE_SMS) == 0) {
				textViewTableNo.setBackgroundResource(R.drawable.button_msg);
				textViewTableNo.setText("0");
				textViewNoOrder.setVisibility(View.VISIBLE);
				textViewNoOrder.setText("Online");
			}else {
				textViewTableNo.setBackgroundResource(R.drawable.button_table);
			}
        }
        
        // For empty tables the tag becomes the table number only when setReturnTableNoIfEmpty was
        // called; starred and SMS heads get null instead. Otherwise the tag is the GroupTable, or
        // null when the table had no group or no dishes.
        if(items == null && returnTableNoIfEmpty) {
        	if(tableNo.compareTo(OrderSortByTable.TABLE_STARRED) != 0 &&
        			tableNo.compareTo(OrderSortByTable.TABLE_SMS) != 0) {
        		item.setTag(tableNo); //empty table returns its table number
        	} else {
        		item.setTag(null);
        	}
        }
        else
        	item.setTag(items);     
        return item;
    }

    void showCreatedTime(TextView tv, long time) {
    	// Formats the time relative to now at minute resolution in abbreviated form, then fits it
    	// into the created_text string.
    	String timeStr = (String) DateUtils.getRelativeTimeSpanString(time, 
    			System.currentTimeMillis(), 
    			DateUtils.MINUTE_IN_MILLIS, 
    			DateUtils.FORMAT_ABBREV_RELATIVE);
    	
    	tv.setText(context.getString(R.string.created_text, timeStr));
    }
}

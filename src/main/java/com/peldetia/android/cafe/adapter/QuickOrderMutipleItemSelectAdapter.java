/*
 * Shows the lines of one order as a list in which each tapped row is toggled between selected and
 * unselected. A parallel list of Boolean flags, sized from order.getAll(false) when the adapter is
 * built, records which rows are checked. onItemClick flips a flag and redraws, and getView colours
 * each row from its flag. getSelectedOrder maps the checked indices back onto order.getAll(true)
 * to return the chosen details.
 */
package com.peldetia.android.cafe.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class QuickOrderMutipleItemSelectAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	
	DishManager manager = null;
	Context context;
    Order order;
    /**
     * One flag per row, indexed by list position and all false at first; the flags stay aligned
     * with the rows only while the order's detail list keeps its size.
     */
    List<Boolean> itemChecked = null;
    
	public QuickOrderMutipleItemSelectAdapter(Context context, Order order) {
    	DishManager.getInstance();
		manager = DishManager.getInstance(); 
		
		// Without an order the adapter falls back to the manager's currency format, so formatter
		// is never left null by this constructor.
		if (order != null)
			formatter = order.getFormatterCurrency();
		else
			formatter = DishManager.getInstance().getCurrencyFormat(false);
		
		this.context = context;
		this.order = order;
		itemChecked = new ArrayList<Boolean>();
		// With a null order the flag list stays empty, which matches getCount returning 0.
		if (order != null) {
			for (int i = 0; i < order.getAll(false).size(); ++i)
				itemChecked.add(false);
		}
	}

	/**
	 * Flipping the flag and calling notifyDataSetChanged makes getView repaint the row in its new
	 * background colour.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Boolean checked = itemChecked.get(position);
		itemChecked.set(position, !itemChecked.get(position));
		notifyDataSetChanged();
	}
	
	/**
	 * Returns an empty list when there is no order; otherwise it keeps row order. For example,
	 * flags [false, true, true] return the details at indexes 1 and 2.
	 */
	public List<OrderDetail> getSelectedOrder() {
		final List<OrderDetail> selectedOrder = new ArrayList<OrderDetail>();
		if (order == null)
			return selectedOrder;
		final List<OrderDetail> od = order.getAll(true);
		for (int i = 0; i < itemChecked.size(); ++i) {
			if (itemChecked.get(i)) {
				selectedOrder.add(od.get(i));
			}
		}
		return selectedOrder;
	}

	@Override
	public int getCount() {
		if (order != null)
			return order.getAll(false).size();
		else 
			return 0;
	}

	@Override
	public Object getItem(int position) {
		return order.getAll(true).get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Passed into getTotalPrice when each row's price is worked out.
	 */
	public DecimalFormat formatter = null;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		
		// A recycled row is reused as is, so every field below is set again on each call to clear
		// values from the row's earlier position.
		if (rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
	        rowView = inflater.inflate(R.layout.show_quick_order_split_detail, null);
		}
		
		Object o = getItem(position);
		if (o instanceof OrderDetail) {
			OrderDetail od = (OrderDetail)o;
			final RelativeLayout layoutGroup = (RelativeLayout) rowView.findViewById(R.id.layoutGroup);
			final TextView textViewQty = (TextView)rowView.findViewById(R.id.textViewQty);
	    	final TextView textViewPrice = (TextView)rowView.findViewById(R.id.textViewPrice);
	    	final TextView textViewDishName = (TextView)rowView.findViewById(R.id.textViewDishName);
	    	final TextView textViewComment = (TextView)rowView.findViewById(R.id.textViewComment);
	    	
	    	// Details with a positive parent id are shown with a plus sign, for example "+2", so
	    	// they read as add-ons to a previous line.
	    	if (od.getParentGlobalId() > 0) {
	    		textViewQty.setText("+" + Integer.toString(od.getQuantity()));
	    	} else {
	    		textViewQty.setText(Integer.toString(od.getQuantity()));
	    	}
	    	
	        if (od.getStatus() == OrderDetail.STATUS.CANCEL) {
	        	// calculate the price including cancelled quantity
	        	textViewPrice.setText(manager.formatPrice(od.getTotalPriceIgnoreCancel(), false));
	        } else {
	        	// A zero total is shown as "----" rather than as a formatted zero amount.
	        	if (od.getTotalPrice(manager, formatter) == 0) {
	            	textViewPrice.setText("----");
	            } else {
	            	textViewPrice.setText(manager.formatPrice(od.getTotalPrice(manager, formatter), false));
	            }
	        }
	        
	    	StringBuilder str = new StringBuilder();
	    	// With no stored name, the name comes from the manager's dish record; otherwise a
	    	// multi-line name uses its third line if it has at least three lines, else its first.
	    	// "A\nB\nC" shows "C", while "A\nB" shows "A".
	    	if (TextUtils.isEmpty(od.getDishName())) {  
	            str.append(manager.getDish(od.getDishId()).getName());
	    	} else {
	    		final String[] array = od.getDishName().split("\n");
	    		if (array.length > 2)
	    			str.append(array[2]);
	    		else
	    			str.append(array[0]);
	    	}
	    	
	    	final String pname = od.getPriceName();
	        // For a cancelled order, reopened details get no price suffix at all.
	        if (order.getStatus() == OrderDetail.STATUS.CANCEL && od.isReopen()) {
	        	// do not display
	        } else if (od.getQuantity() == 0 || od.getStatus() == OrderDetail.STATUS.CANCEL) {
	        	// Overrides the quantity set above, so cancelled or empty lines read 0.
	        	textViewQty.setText(Integer.toString(0));
	        	if (!TextUtils.isEmpty(pname))
	        		str.append(" (" + od.getPriceName() + ")");
	        } else {
	        	// With QuickOrderItemAdapter.showPriceName on, a quantity above 1 also shows the
	        	// formatted unit price after the price name, as in "(Large/price)".
	        	if (QuickOrderItemAdapter.showPriceName && !TextUtils.isEmpty(od.getPriceName())) {
	        		if (od.getQuantity() > 1)
	        			str.append(" (" + od.getPriceName() + "/" + manager.formatPrice(od.getPriceValue(), false) + ")");
	        		else
	        			str.append(" (" + od.getPriceName() + ")");
	        	} else if (od.getQuantity() > 1 && od.getPriceValue() > 0) {
	        		// Without a price name, the unit price is shown only when it explains a total
	        		// for several items.
	        		str.append(" (" + manager.formatPrice(od.getPriceValue(), false) + ")");
	        	}
	        }
	        // The message goes on its own line, in square brackets.
	        if (!TextUtils.isEmpty(od.getMessage()))
	        	str.append("\n[" + od.getMessage() + "]");

	    	textViewDishName.setText(str.toString());
	    	
	    	// GONE rather than INVISIBLE, so an empty comment takes no space in the row.
	    	if(TextUtils.isEmpty(od.getComment(false, false)))
	    		textViewComment.setVisibility(View.GONE);
	    	else {
	    		textViewComment.setVisibility(View.VISIBLE);
	    		textViewComment.setText(od.getComment(false, false));
	    	}
	    	
	    	if (itemChecked.get(position))
	    		layoutGroup.setBackgroundResource(R.color.blue_select_v2);
	    	else
	    		layoutGroup.setBackgroundResource(R.color.disable_light_grey_v2);
	    	
	    	rowView.setTag(od);
		}
        return rowView;
	}
}

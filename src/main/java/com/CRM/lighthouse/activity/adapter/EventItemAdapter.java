/*
 * Fills an outer list with one row per event. Each row holds an AdapterLinearLayout that gets a
 * TicketTypeAdapter over that event's ticket types. The same click listener is passed down through
 * the type and rate adapters, so clicks on nested rows reach the VerifyMembershipActivity's
 * handler.
 */
package com.CRM.lighthouse.activity.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.CRM.lighthouse.activity.VerifyMembershipActivity;
import com.peldetia.android.R;
import com.peldetia.android.cafe.control.AdapterLinearLayout;
import com.welnetia.sdk.CRM.Lighthouse.EventItems;
import com.welnetia.sdk.CRM.Lighthouse.TicketTypes;

import java.util.ArrayList;
import java.util.List;

public class EventItemAdapter extends ArrayAdapter<EventItems> {
    private List<EventItems> eventItems = new ArrayList<EventItems>();
    private VerifyMembershipActivity mContext = null;
    private View.OnClickListener listener;
    
    public EventItemAdapter(VerifyMembershipActivity context,
                                          List<EventItems> items, View.OnClickListener l) {
        // The resource id is 0 because getView inflates the row layout itself.
        super(context, 0, items);
        mContext = context;
        eventItems = items;
        listener = l;
    }
    
    @Override
    public int getCount() {
    	// A null list gives zero rows instead of a NullPointerException.
    	if (eventItems != null)
    		return eventItems.size();
    	else 
    		return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.crm_lighthouse_event_item_row, parent, false);
        }
        
        EventItems item = eventItems.get(position);
        List<TicketTypes> ticketTypes = item.getTicketTypes();
        
        AdapterLinearLayout list = (AdapterLinearLayout)convertView.findViewById(R.id.ticketTypeList);
        // A new nested adapter is made on every bind. On a recycled row it replaces the adapter
        // left by the previous event.
        TicketTypeAdapter ticketTypeAdapter = new TicketTypeAdapter(mContext, item, ticketTypes, listener);
        list.setAdapter(ticketTypeAdapter);
        
        return convertView;
    }
}

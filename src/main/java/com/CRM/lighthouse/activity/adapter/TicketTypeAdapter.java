/*
 * Lists the ticket types of one event. Each row nests a TicketRateAdapter over that type's tickets
 * and shows a placeholder when there are none. The event's own description is shown only above the
 * first type. Every visibility is set on each bind because rows may be recycled views that still
 * carry the state of another row.
 */
package com.CRM.lighthouse.activity.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.CRM.lighthouse.activity.VerifyMembershipActivity;
import com.peldetia.android.R;
import com.peldetia.android.cafe.control.AdapterLinearLayout;
import com.welnetia.sdk.CRM.Lighthouse.EventItems;
import com.welnetia.sdk.CRM.Lighthouse.TicketTypes;

import java.util.ArrayList;
import java.util.List;

public class TicketTypeAdapter extends ArrayAdapter<TicketTypes> {
    private List<TicketTypes> ticketTypes = new ArrayList<TicketTypes>();
    private VerifyMembershipActivity activity = null;
    private View.OnClickListener listener;
    EventItems event;
    
    public TicketTypeAdapter(VerifyMembershipActivity context, EventItems eEvent,
                                          List<TicketTypes> items, View.OnClickListener l) {
        super(context, 0, items);
        activity = context;
        ticketTypes = items;
        listener = l;
        event = eEvent;
    }
    
    @Override
    public int getCount() {
    	if (ticketTypes != null)
    		return ticketTypes.size();
    	else 
    		return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(
                    R.layout.crm_lighthouse_ticket_type_row, parent, false);
        }
        
        TicketTypes item = ticketTypes.get(position);
                
        // The event description is a header for the whole group, so only position 0 shows it.
        // Other rows hide it explicitly, since a recycled view may still have it visible.
        if (position == 0) {
        	if (TextUtils.isEmpty(event.getDescription()) == false) {
	        	convertView.findViewById(R.id.layoutDescriptionItems).setVisibility(View.VISIBLE);
	        	TextView description = (TextView)convertView.findViewById(R.id.tvDescriptionItems);
	        	description.setText(event.getDescription());
        	} else {
        		convertView.findViewById(R.id.layoutDescriptionItems).setVisibility(View.GONE);
        	} 
        } else {
        	convertView.findViewById(R.id.layoutDescriptionItems).setVisibility(View.GONE);
        }
      
        AdapterLinearLayout list = (AdapterLinearLayout)convertView.findViewById(R.id.ticketRateList);
        // The nested rate adapter is only attached when the type has a ticket list.
        if (item.getAllTickets() != null) {
        	TicketRateAdapter ticketRateAapter = new TicketRateAdapter(activity, item.getAllTickets(), listener);
        	list.setAdapter(ticketRateAapter);
        }
        
        View empty = convertView.findViewById(R.id.textEmpty);
        // A null or empty ticket list shows the empty placeholder and hides the rate list;
        // otherwise the reverse.
        if (item.getAllTickets() == null || item.getAllTickets().size() == 0) {
        	empty.setVisibility(View.VISIBLE);
        	list.setVisibility(View.GONE);
        } else {
        	empty.setVisibility(View.GONE);
        	list.setVisibility(View.VISIBLE);
        }
      
        // Ticket type description
        View layoutTicketType = convertView.findViewById(R.id.layoutDescription);
        // Builds the label as description plus id, so "VIP" with id 3 shows "VIP (3)".
        String description = item.getDescription() + " (" + item.getId() + ")";
        if (TextUtils.isEmpty(description)) {
        	layoutTicketType.setVisibility(View.GONE);
        } else {
        	layoutTicketType.setVisibility(View.VISIBLE);
        	TextView tvDescription = (TextView)convertView.findViewById(R.id.tvDescription);
        	tvDescription.setText(description);
        }
       
        return convertView;
    }
}

/*
 * Shows one row per ticket rate with its number, description, id, unit price, quota, used and
 * remaining counts, and Lock, Unlock and Confirm buttons. Two values worked out once in the
 * constructor decide which buttons are enabled. lock_enable is set when the activity has a redeem
 * item. lockTicket is the rate id read from the member's last transaction. Each button is tagged
 * with its TicketRate and shares the listener passed in, so one handler can tell which rate was
 * pressed.
 */
package com.CRM.lighthouse.activity.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.CRM.lighthouse.activity.VerifyMembershipActivity;
import com.peldetia.android.R;
import com.welnetia.sdk.CRM.Lighthouse.TicketRate;

import java.util.ArrayList;
import java.util.List;

public class TicketRateAdapter extends ArrayAdapter<TicketRate> {
	private List<TicketRate> ticketRate = new ArrayList<TicketRate>();
	private VerifyMembershipActivity activity = null;
	private View.OnClickListener listener;
	boolean lock_enable;
	long lockTicket = 0;
	
	public TicketRateAdapter(VerifyMembershipActivity context,
                                          List<TicketRate> items, View.OnClickListener l) {
		super(context, 0, items);		
		activity = context;
		ticketRate = items;
		listener = l;
		
		// lock can be enable if redeem item is assigned
		if (context.redeemItem != null) {
			lock_enable = true;
		}
		
		
		// A non-empty result is parsed as an int, so "42" gives lockTicket 42. Empty or null
		// leaves it at 0, and non-numeric text makes the constructor throw NumberFormatException.
		String lock = context.member.getTransactionLastTransaction(null);
		if (TextUtils.isEmpty(lock) == false) {
			lockTicket = Integer.parseInt(lock);
		}
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(
                    R.layout.crm_lighthouse_ticket_rate_row, parent, false);
        }
        
        TicketRate item = ticketRate.get(position);
        
        TextView no = (TextView)convertView.findViewById(R.id.tvDescription);
        // Rows are numbered from 1, so position 0 with description "Adult" and id 5 shows "1:
        // Adult (5)".
        no.setText(Integer.toString(position + 1) + ": " + item.getDescription() + " (" + item.getId() + ")");
        
        TextView unitPrice = (TextView)convertView.findViewById(R.id.unitPrice);
        // Adding "" turns the price into text whatever its numeric type.
        unitPrice.setText(item.getUnitPrice() + "");
               
        TextView ticket_quota = (TextView)convertView.findViewById(R.id.quota);
        ticket_quota.setText(Long.toString(item.getQuota()));
        
        TextView usedTicket = (TextView)convertView.findViewById(R.id.totalUsedTicket);
        usedTicket.setText(Long.toString(item.getUsedTickets()));
       
        TextView availTicket = (TextView)convertView.findViewById(R.id.totalAvailTicket);
        availTicket.setText(Long.toString(item.getRemainingTickets()));
      
        Button lock = (Button)convertView.findViewById(R.id.btnLock);
        lock.setTag(item);
        // Lock needs both a redeem item and stock left, so a rate with 0 remaining stays disabled
        // even with a redeem item set.
        if (lock_enable == true && item.getRemainingTickets() > 0) {
        	lock.setEnabled(true);
        } else {
        	lock.setEnabled(false);
        }        
              
        Button unlock = (Button)convertView.findViewById(R.id.btnUnlock);
        unlock.setTag(item);
        // Only the rate named by the last transaction, with at least one used ticket, can be
        // unlocked. With lockTicket 5, rate id 5 and 1 used ticket, the button is enabled; rate id
        // 6 leaves it disabled.
        if (lockTicket == item.getId() && item.getUsedTickets() > 0) {
        	unlock.setEnabled(true);
        } else {
        	unlock.setEnabled(false);
        }
               
        Button confirm = (Button)convertView.findViewById(R.id.btnConfirm);
        confirm.setTag(item);
        if (lockTicket == item.getId() && item.getUsedTickets() > 0) {
        	confirm.setEnabled(true);
        } else {
        	confirm.setEnabled(false);
        }
        
        // Listeners are set again on every bind, so a recycled view always points at this
        // adapter's listener.
        confirm.setOnClickListener(listener);
        unlock.setOnClickListener(listener);
        lock.setOnClickListener(listener);
                
        return convertView;
    }
}

/*
 * Shows each Transaction as one row with its HTML summary and an action button. The button uses
 * the listener passed to the constructor and carries its transaction as the tag, so the listener
 * can tell which row was pressed.
 */
package com.CRM.Pineapple;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.peldetia.android.R;
import com.welnetia.sdk.CRM.Pineapple.Transaction;
import com.welnetia.sdk.DishManager;

import java.util.List;

public class TransactionAdapter extends ArrayAdapter<Transaction>{

	private Context mContext;
    List<Transaction> transaction;
    private DishManager manager;
    
    private View.OnClickListener listener = null;
    
	public TransactionAdapter(Context context, List<Transaction> cust, View.OnClickListener _listener) {
		super(context, 0, cust);
		mContext = context;
		transaction = cust;
    	manager = DishManager.getInstance();
    	listener = _listener;
	}
	
    /**
     * A null list counts as empty, so getView is never asked for a row.
     */
    @Override
    public int getCount() {
        if (transaction != null) {
            return transaction.size();
        }
        return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows keep their old tag and enabled state, which is why both are set again
        // below on every call.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.crm_pineapple_transaction, parent, false);
        }
        
        Transaction trans = transaction.get(position);
        TextView descTextView = (TextView)convertView.findViewById(R.id.tvDescription);
        Button btnAction = (Button) convertView.findViewById(R.id.btnAction);
        
        String str = trans.getSummary(manager, true);
        // The one-argument fromHtml is deprecated from Android N, where the legacy flag gives the
        // same parsing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        	descTextView.setText(Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY));
        } else {
        	descTextView.setText(Html.fromHtml(str));
        }
        
        if (listener != null) {
	        btnAction.setOnClickListener(listener);
	        btnAction.setTag(trans);
	        // Deleted transactions and types starting with "Delete" cannot be acted on again;
	        // without a listener the button is always disabled.
	        if (trans.isDeleted() || trans.getType().startsWith("Delete")) {
	        	btnAction.setEnabled(false);
	        } else {
	        	btnAction.setEnabled(true);
	        }
        } else {
        	btnAction.setEnabled(false);
        }
        return convertView;
    }
}

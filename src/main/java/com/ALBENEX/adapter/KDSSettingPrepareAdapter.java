/*
 * Shows prepare-station names as a single-choice list of radio buttons, saving the chosen row in
 * preferences and checking it again whenever rows are drawn. Row 0 adds a customized name to its
 * label and shows an edit button that passes its click to the Callback given at construction. When
 * no customized name is stored, one is built from the department names and saved, so later draws
 * reuse it. Only admins get enabled controls, and the shared selected field lets a new click
 * uncheck the earlier choice.
 */
package com.ALBENEX.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ALBENEX.KDSDepartment;
import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.List;

public class KDSSettingPrepareAdapter extends BaseAdapter {
	
	Activity activity;
	Context context;
	List<String> preparelist;
	Button btn_prepare_edit;
	Callback callback;
	DishManager manager;
	TextView textView;
	
	/**
	 * Last checked button across all rows, replaced on each click and when the saved row is drawn.
	 */
	RadioButton selected = null;
	
	public KDSSettingPrepareAdapter(Activity activity, Context context, List<String> preparelist, Callback callback) {
		this.activity = activity;
		this.context = context;
		this.preparelist = preparelist;
		this.callback = callback;
		this.manager = DishManager.getInstance(); 
	}

	@Override
	public int getCount() {
		return preparelist.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View vi = view;
		if(vi == null){
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			vi = inflater.inflate(R.layout.kds_custom_prepare_station_layout, null);
		} 
		
		/***initialize widget here***/
		btn_prepare_edit = (Button) vi.findViewById(R.id.btn_prepare_edit);
		RadioButton radio_button = (RadioButton) vi.findViewById(R.id.rb_prepare);
		
		/***check permission here****/
		btn_prepare_edit.setEnabled(manager.isUserAdmin());
        radio_button.setEnabled(manager.isUserAdmin());
          
		radio_button.setTag(position);
		// Read for every row so the checked state follows a choice saved by a click once the list
		// redraws.
		int initialPosition = PrefManager.getKDSPrepareStationPosition(context);
		if(String.valueOf(initialPosition) == null){
			initialPosition = 0;
		}
		
		if (position == initialPosition) {
			radio_button.setChecked(true);
			selected = radio_button;
		} else {
			// Needed because a recycled view may still be checked from the row it showed before.
			radio_button.setChecked(false);
		}
		final int savedPosition = initialPosition;
		radio_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RadioButton rb = (RadioButton) v;
				// The tag set above gives the row this recycled button now stands for.
				int position = (Integer) v.getTag();
				
				if(position!=savedPosition && selected != null){
					selected.setChecked(false);
				}			
				
	            if (rb.isChecked()) {
	            	rb.setChecked(false);
	            }

	            if ( selected != null) {
	            	selected.setChecked(false);
	            }

	            rb.setChecked(true);
	            selected = rb;
	            
	            // Only the row index is stored; the label text is not saved.
	            PrefManager.setKDSPrepareStationPosition(context, position);
			}
		});		
		
		if(position==0){
			// A stored name of a single space is treated as unset; any other value is shown in
			// parentheses after the row's name.
			if(!PrefManager.getKDSPrepareCustomizedName(context).equals(" ")){
				radio_button.setText(String.valueOf(preparelist.get(position))+" ( "+
						PrefManager.getKDSPrepareCustomizedName(context)+" ) ");
			}else{
				List<String> arrayList = new ArrayList<String>();
				arrayList.clear();
				// Collects the name of each department in the static department list.
				for(int i=0;i<KDSDepartment.lDepartment.size();i++){
					arrayList.add(String.valueOf(KDSDepartment.lDepartment.get(i).getName()));
				}
				
				StringBuilder sb = new StringBuilder();
				if(arrayList.size()== 0){
					// With no departments the single-space value is stored, so this branch runs
					// again on the next draw.
					sb.append(" ");
				}
				else{
					for(String read:arrayList){
						sb.append(read+", ");
					}
					// Removes only the comma of the last separator, keeping its space: departments
					// A and B build "A, B, " and end as "A, B ".
					sb.deleteCharAt(sb.lastIndexOf(", "));
				}
				// Saving the built name makes later draws take the stored-name branch instead of
				// rebuilding it.
				PrefManager.setKDSPrepareCustomizedName(context, sb.toString());
				radio_button.setText(String.valueOf(preparelist.get(position))+" ( "+
						PrefManager.getKDSPrepareCustomizedName(context)+" ) ");
			}
			
			btn_prepare_edit.setVisibility(View.VISIBLE);
			btn_prepare_edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// What editing does is left to the owner of the callback.
					callback.onEditButtonClick();
				}
			});
		}
		else{
			radio_button.setText(String.valueOf(preparelist.get(position)));
			btn_prepare_edit.setVisibility(View.INVISIBLE);
			// Clearing the listener keeps a recycled row-0 view from still calling the callback.
			btn_prepare_edit.setOnClickListener(null);
		}
		return vi;
	}
	
	/**
	 * Lets the owning screen react to the row-0 edit button.
	 */
	public interface Callback {
	    public abstract void onEditButtonClick();
	}
}

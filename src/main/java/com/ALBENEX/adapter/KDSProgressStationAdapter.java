/*
 * Lists station names as a single-choice list of radio buttons and saves the chosen row in
 * preferences, so the choice lasts beyond the screen. Each getView call reads the saved row to
 * decide which button is checked. The shared selected field lets a click uncheck the button
 * checked before it. Only admins get enabled controls, and only row 0 shows an edit button, whose
 * click goes to the abstract ShowDialogProgressStation that a subclass must supply.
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

import com.ALBENEX.KDSDeviceUserInterfaceSetting;
import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;

import java.util.List;

public abstract class KDSProgressStationAdapter extends BaseAdapter {

	Context context;
	Activity activity;
	List<String> progresslist;
	Button btn_prepare_edit;
	DishManager manager;
	
	/**
	 * Last radio button checked, across all rows; it stays null until the row matching the saved
	 * position is drawn or a button is clicked.
	 */
	RadioButton selected = null;
	
	public KDSProgressStationAdapter(KDSDeviceUserInterfaceSetting kdsDeviceUserInterfaceSetting, Context context, List<String> progresslist) {
		this.activity = kdsDeviceUserInterfaceSetting;
		this.context = context;
		this.progresslist = progresslist;		
		this.manager = DishManager.getInstance();
	}

	@Override
	public int getCount() {
		return progresslist.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the row index itself rather than the list's string.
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
		
		// Looked up on each call because views are recycled; the field keeps only the button of
		// the row drawn last.
		btn_prepare_edit = (Button) vi.findViewById(R.id.btn_prepare_edit);
		RadioButton radio_button = (RadioButton) vi.findViewById(R.id.rb_prepare);
		
		/***check permission here****/
		btn_prepare_edit.setEnabled(manager.isUserAdmin());
        // Both controls follow the admin flag on every draw, so other users see the choice but
        // cannot change it.
        radio_button.setEnabled(manager.isUserAdmin());
        
		/***check previous saved data here****/
        
		radio_button.setTag(position);
		// Read for every row drawn, so a choice saved by a click shows once the list redraws.
		int initialPosition = PrefManager.getKDSProgressStationPosition(context);
		if(String.valueOf(initialPosition) == null){
			initialPosition = 0;
		}
		
		if (position == initialPosition) {
			radio_button.setChecked(true);
			selected = radio_button;
		} else {
			// Unchecking matters for a recycled view that was checked while showing another row.
			radio_button.setChecked(false);
		}
		final int savedPosition = initialPosition;
		radio_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RadioButton rb = (RadioButton) v;
				// The tag tells which row this possibly recycled button now stands for.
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

	            // However the steps above ran, the clicked button ends checked and the previously
	            // tracked one unchecked.
	            rb.setChecked(true);
	            selected = rb;
	            
	            // The progress saved is one less than the row, so row 2 stores 1 and row 0 stores
	            // -1, while the row itself is kept for redrawing.
	            PrefManager.setProgress(context, (position-1));
	            PrefManager.setKDSProgressStationPosition(context, position);
			}
		});		
		
		if(position==0){		
			radio_button.setText(String.valueOf(progresslist.get(position)));
			btn_prepare_edit.setTag(position);
			btn_prepare_edit.setVisibility(View.VISIBLE);
			btn_prepare_edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(v.getTag()!=null){
						int position = (Integer) v.getTag();
						// Only row 0 gets a tag, so the dialog is asked for position -1 here.
						ShowDialogProgressStation(position-1);
					}
				}
			});
		}
		else{
			radio_button.setText(String.valueOf(progresslist.get(position)));
			// A null tag makes a listener left on a recycled row-0 view do nothing.
			btn_prepare_edit.setTag(null);
			btn_prepare_edit.setVisibility(View.INVISIBLE);
		}
		return vi;
	}
	
	public abstract void ShowDialogProgressStation(int position);
}

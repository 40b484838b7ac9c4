/*
 * Lists payment settings by name in a reorderable list, showing each row's move handle and hiding
 * its checkbox and radio button. remove and insert change the adapter's own list without
 * refreshing the view, so callers call notifyDataSetChanged themselves. save copies the current
 * order into the shared list returned by PaymentSetting.getPaymentList, persists it and records a
 * new menu cloud version.
 */
package com.peldetia.android.cafe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.peldetia.android.R;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;

import java.util.List;

public class PaymentTypeAdapter extends BaseAdapter {
	Context context;
	List<PaymentSetting> lPayment;
		
	public PaymentTypeAdapter(Context context, List<PaymentSetting> lPayment) {
		super();
		this.context = context;
		this.lPayment = lPayment;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		super.notifyDataSetInvalidated();
	}

	@Override
	public int getCount() {
		// Assumes a non-null list from the constructor; there is no empty fallback.
		return lPayment.size();
	}

	@Override
	public Object getItem(int index) {
		return lPayment.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}
	
	/**
	 * Indices follow java.util.List rules, so an index outside the list throws.
	 */
	public void remove(int index) {
		lPayment.remove(index);
	}
	
	public void insert(PaymentSetting group, int index) {
		lPayment.add(index, group);
	}
	public void insert(PaymentSetting group) {
		lPayment.add(group);
	}
	
	public void save() {
		List<PaymentSetting> list = PaymentSetting.getPaymentList();
		// Clearing first means the saved list holds exactly the adapter's entries in their
		// displayed order, e.g. after moving item 2 to position 0.
		list.clear();
		for (PaymentSetting host : lPayment) {
			list.add(host);
		}
		
		PaymentSetting.save(context);
		PrefManager.setMenuCloudVer(context);
	}	


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
		{
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_name_checkbox, null);

			View moveView = convertView.findViewById(R.id.layoutViewMove);
			if (moveView != null) moveView.setVisibility(View.VISIBLE);
		}

		PaymentSetting mData = (PaymentSetting)getItem(position);
		TextView textViewName = (TextView) convertView.findViewById(R.id.textViewName);
		textViewName.setText(mData.getName(false));
		
		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
		RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.radioButton);
		// Both selection controls are hidden on every bind because this list is only for naming
		// and ordering payment types.
		radioButton.setVisibility(View.GONE);
		checkBox.setVisibility(View.GONE);
		
		return convertView;
	}
	
}

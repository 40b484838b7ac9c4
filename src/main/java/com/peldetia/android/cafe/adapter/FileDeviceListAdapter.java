/*
 * Lists storage devices, each row with the storage icon and a single title line; the second line
 * and the date line are hidden. The title comes from the system StorageManager volume at the same
 * position, so the items list must follow the order of getStorageVolumes().
 */
package com.peldetia.android.cafe.adapter;

import android.content.Context;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.StorageUtils;
import com.welnetia.sdk.setting.PrefManager;

import java.util.List;

public class FileDeviceListAdapter extends ArrayAdapter<StorageUtils.StorageInfo>{
	private Context context;
	private int layoutResId;
	private List<StorageUtils.StorageInfo> items;
	public FileDeviceListAdapter(Context context, int textViewResourceId,List<StorageUtils.StorageInfo> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.layoutResId = textViewResourceId;
		this.items = objects;
	}

	@Override
	public StorageUtils.StorageInfo getItem(int i) {
		// Delegates to the superclass, which holds the same list reference passed to the
		// constructor.
		return super.getItem(i);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(layoutResId, null);
		}
		StorageUtils.StorageInfo o = items.get(position);
		if (o != null) {
			TextView t1 = (TextView) v.findViewById(R.id.TextView01);
			TextView t2 = (TextView) v.findViewById(R.id.TextView02);
			TextView t3 = (TextView) v.findViewById(R.id.TextViewDate);
			ImageView imif= (ImageView)v.findViewById(R.id.fd_Icon1);
			
			t2.setVisibility(View.GONE);
			t3.setVisibility(View.GONE);
			imif.setImageResource(R.drawable.storage_icon);
			
			if (t1 != null && t1.getVisibility() != View.VISIBLE) {
				t1.setVisibility(View.VISIBLE);
			}
			StorageManager storageManager = (StorageManager) getContext().getSystemService(Context.STORAGE_SERVICE);
			if (storageManager != null){
				try{
					// If there is no volume at this index or the lookup throws, the exception is
					// logged and the row is returned without a new title.
					StorageVolume volume = storageManager.getStorageVolumes().get(position);
					t1.setText(volume.getDescription(getContext()));
				
				}catch (Exception e){
					Log.e("File Device List ", String.valueOf(e));
				}
			}
			
			// The row carries its StorageInfo so the chosen device can be read back from the row
			// view.
			v.setTag(o);
			
			if(PrefManager.getEnableDarkMode(context)){
				t1.setTextColor(context.getResources().getColor(R.color.white));
			}
		}
			return v;
	}
}

/*
 * Shows file entries in a list, each row with a name, a data line, a date and an icon found by
 * drawable name. The entry named "Add Folder" gets its name centred vertically and its other two
 * texts hidden. Every other entry restores those settings, because rows are recycled.
 */
package com.peldetia.android.cafe.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetia.android.R;

import java.util.List;

public class FileArrayAdapter extends ArrayAdapter<FileItem> {

	private Context context;
	private int layoutResId;
	private List<FileItem> items;

	public FileArrayAdapter(Context context, int textViewResourceId,List<FileItem> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.layoutResId = textViewResourceId;
		this.items = objects;
	}

	@Override
	public FileItem getItem(int i) {
		// Reads from the list given to the constructor, the same reference the superclass was
		// given.
		return items.get(i);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(layoutResId, null);
		}
		final FileItem o = items.get(position);
		if (o != null) {
			TextView t1 = (TextView) v.findViewById(R.id.TextView01);
			TextView t2 = (TextView) v.findViewById(R.id.TextView02);
			TextView t3 = (TextView) v.findViewById(R.id.TextViewDate);
			ImageView imif= (ImageView)v.findViewById(R.id.fd_Icon1);
			
			/* Take the ImageView from layout and set the img URI */
			String uri = "drawable/" + o.getImage();
			// Looks up a resource named drawable/<image> in this app's package, so an image value
			// of "folder" resolves to the drawable called folder.
			int imageResource =context.getResources().getIdentifier(uri, null, context.getPackageName());
			imif.setImageDrawable(context.getResources().getDrawable(imageResource));
			
			if (t1 != null && t1.getVisibility() != View.VISIBLE) {
				t1.setVisibility(View.VISIBLE);
			}
			t1.setText(o.getName());
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) t1.getLayoutParams();
			lp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			t1.setLayoutParams(lp);
			if (t2 != null && t2.getVisibility() != View.VISIBLE) {
				t2.setVisibility(View.VISIBLE);
			}
			t2.setText(o.getData());
			if (t3 != null && t3.getVisibility() != View.VISIBLE) {
				t3.setVisibility(View.VISIBLE);
			}
			t3.setText(o.getDate());
			if (!TextUtils.isEmpty(o.getName())) {
				// The added CENTER_VERTICAL rule and the hidden t2/t3 are reset above when the view
				// is recycled for another item.
				if (o.getName().equals("Add Folder")){
					if (t1 != null){
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) t1.getLayoutParams();
						params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
						t1.setLayoutParams(params);
					}
					
					if (t2 != null){
						t2.setVisibility(View.GONE);
					}
					
					if (t3 != null){
						t3.setVisibility(View.GONE);
					}
				}
			}
		}
		return v;
	}
}

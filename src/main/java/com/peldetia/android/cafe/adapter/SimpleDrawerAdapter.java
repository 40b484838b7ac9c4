/*
 * Keeps two parallel lists, one of display names and one of views, that share the same index, and
 * shows only the names as drawer rows. Each mutator changes both lists and then refreshes the
 * list. getView(int) hands back the stored view for a row, or null when the index is out of range.
 */
package com.peldetia.android.cafe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldetia.android.R;

import java.util.ArrayList;

public class SimpleDrawerAdapter extends BaseAdapter {

    /**
     * Index i in usernames belongs to index i in views.
     */
    private ArrayList<String> usernames = new ArrayList<String>();  
    private ArrayList<View> views = new ArrayList<View>();
    private Context context;
    private int layoutId;

    public SimpleDrawerAdapter(Context context, int textViewResourceId) {
        this.context = context;
        this.layoutId = textViewResourceId ;
    }

    public void addItem(String name, View v) {

        this.usernames.add(name);
        this.views.add(v);

        this.notifyDataSetChanged();
    }

    /**
     * Removes the first equal name and the first equal view independently, so the pair stays
     * aligned only if both sit at the same index.
     */
    public void remove(String name, View v) {

        this.usernames.remove(name);
        this.views.remove(v);

        this.notifyDataSetChanged();
    }
    
    /**
     * indexOf returns -1 for a view that is not stored, and remove(-1) then throws, so the view
     * must already be in the list.
     */
    public void remove(View v) {
    	final int index = this.views.indexOf(v);
    	this.usernames.remove(index);
        this.views.remove(index);

        this.notifyDataSetChanged();
    }

    public void setname(int position , String name) {
    	// An out-of-range position is ignored without any change or refresh.
    	try {
    	this.usernames.set(position, name);
    	this.notifyDataSetChanged();
    	} catch (IndexOutOfBoundsException e) {
    		
    	}

    	
    }

    public View getView(int position) {
    	try {
    		return views.get(position);
    	} catch (IndexOutOfBoundsException e) {
    		return null;
    	}

    }
    
    @Override
    public int getCount() {
        return usernames.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, and getItemId returns 0 for every row.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        if(convertView==null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The given layout must contain R.id.item_textView, or the next lookup returns null.
            v = vi.inflate(layoutId, null);
       }
        else {
            v=convertView;
       }

        TextView userNameTextView=(TextView) v.findViewById(R.id.item_textView);
        userNameTextView.setText(usernames.get(position));

        return v;
    }
}

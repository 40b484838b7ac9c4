/*
 * Shows a list of Name records from a NameDataSource with checkboxes, radio buttons or neither,
 * depending on the selection mode, and keeps each name's chosen state in its tag, where non-null
 * means chosen. The constructor loads the list and clears every tag; toogle flips a name's state,
 * clearing all others first in single mode, and getCheckedName collects the chosen names. remove
 * and insert let the list be reordered, and save writes each position back to the source as that
 * name's order. Clicks on the selectors are forwarded to the hosting context, which must be an
 * AddCategoryDepartment.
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
import com.peldetia.android.cafe.AddCategoryDepartment;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.source.NameDataSource;

import java.util.ArrayList;
import java.util.List;

public class NameItemAdapter extends BaseAdapter  {
    
    /**
     * Selection modes read by getView and toogle; SELECT_NONE hides both selectors.
     */
    public static final int SELECT_NONE = 0;
    public static final int SELECT_SINGLE = 1;
    public static final int SELECT_MUTIPLE = 2;
    
    List<Name> lNames;
    NameDataSource source;
    Context context;
    int selection = SELECT_MUTIPLE;
    boolean editable = true;

    public NameItemAdapter(Context context, NameDataSource source){		
		this.source = source;
		this.context = context;
        lNames = source.get();
        clearAllTag();

    }
    
    /**
     * Returns names in current list order, chosen meaning a non-null tag.
     */
    public ArrayList<CharSequence> getCheckedName(){
    	ArrayList<CharSequence> lTeam = new ArrayList<CharSequence>();
    	    	
    	for(Name n : lNames){
    		if(n.getTag() != null)
    			lTeam.add(n.getName());
    	}
    	    	
    	return lTeam;
    }  
    
    public void setEditable(boolean editable){
    	this.editable = editable;
    }
    
    public void setSelection(int selection){
    	this.selection = selection;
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
        return lNames.size();
    }

    @Override
    public Object getItem(int position) {
        return lNames.get(position);
    }
    
    public void remove(int pos) {
        lNames.remove(pos);
    }

    public void insert(Name name, int pos) {
    	lNames.add(pos, name);
    }

    public void insert(Name name) {
    	lNames.add(name);
    }
    
    /**
     * The index becomes the order, so the third row gets order 2; then the menu cloud version
     * preference is updated and the source refreshed.
     */
    public void save(){
    	// store the current list order
        for(int i = 0; i < lNames.size(); i++){
        	Name c = lNames.get(i);
        	c.setOrder(i);
        	source.add(c, false, true);
        }
        
        PrefManager.setMenuCloudVer(DishManager.getInstance().getContext());
        source.refresh();
        

    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View item_view = convertView;
        
        if(item_view == null) {
            item_view = LayoutInflater.from(parent.getContext()).inflate(
            		R.layout.item_name_checkbox, null);
            // Move-handle visibility is set only when a row is first inflated; a reused row keeps
            // what it got then.
            View viewMove = item_view.findViewById(R.id.layoutViewMove);
            if(viewMove != null){            	
            	if(editable && selection != SELECT_SINGLE) {
            		viewMove.setVisibility(View.VISIBLE);        		
            	}
            	else{
            		viewMove.setVisibility(View.GONE);
            	}
            }
        }
        
        Name n = lNames.get(position);

        TextView textViewName = (TextView) item_view.findViewById(R.id.textViewName);
        textViewName.setText(n.getName());
        textViewName.setTag(n);    
               
        CheckBox check = (CheckBox)item_view.findViewById(R.id.checkBox);
        RadioButton radio = (RadioButton)item_view.findViewById(R.id.radioButton);
        // The checked state comes from the tag on every bind, so a recycled row never keeps the
        // state of another name.
        if(selection == SELECT_MUTIPLE){
        	radio.setVisibility(View.GONE);
        	check.setVisibility(View.VISIBLE);
        	if(n.getTag() != null)
        		check.setChecked(true);
        	else
        		check.setChecked(false);        

        	check.setTag(n);
        }else if(selection == SELECT_SINGLE){
        	radio.setVisibility(View.VISIBLE);
        	check.setVisibility(View.GONE);          
        	if(n.getTag() != null)
        		radio.setChecked(true);
        	else
        		radio.setChecked(false);
        	radio.setTag(n);
        }else{
        	radio.setVisibility(View.GONE);
        	check.setVisibility(View.GONE);      	
        }
        
        // Listeners are reassigned on each bind so a recycled view reports its current position;
        // the cast fails unless the context is an AddCategoryDepartment.
        radio.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((AddCategoryDepartment)context).onClickCheck(v, position);
			}
		});
        
        check.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((AddCategoryDepartment)context).onClickCheck(v, position);
			}
		});

        return item_view;
        
    }
        
    private void clearAllTag(){
      	for(Name n : lNames){
    		n.setTag(null);
    	}
    }
    
    /**
     * Returns the new state. In single mode, toggling an unchosen name clears all tags and then
     * sets its own to true, giving true; toggling a chosen one clears all including itself, giving
     * false. Null returns false with no change.
     */
    public boolean toogle(Name name){
    	if(name == null)
    		return false;    	
    	
    	Boolean b = false;
    	if(name.getTag() != null){
    		b = true;
    	}
    	
    	if(selection == SELECT_SINGLE)
    		clearAllTag();
    	
    	if(!b)
    		name.setTag(!b);
    	else
    		name.setTag(null);
    	
    	return !b;
    }
    
    /**
     * Uses the first name whose text compares equal; no match passes null on and returns false.
     */
    public boolean toogle(String val){
    	Name name = null;
    	
    	for(Name n : lNames){
    		if(n.getName().compareTo(val) == 0){
    			name = n;
    			break;
    		}
    	}	
    	
    	return toogle(name);
    }
}

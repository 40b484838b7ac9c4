/*
 * Parses discount choices from a comma-separated list of name[value] entries into one static list
 * shared by every caller. The setup and setupByValue variants clear that list and refill it,
 * either from a given string or from the string PrefManager stores; an empty string leaves one
 * default entry. The list methods return the list whole or filtered by kind (percentage versus
 * by-value), seeding a default first when it is empty, and getDiscountDefault reports the first
 * entry's name.
 */
package com.welnetia.sdk.data;

import android.content.Context;
import android.text.TextUtils;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.List;

public class DiscountGroup {
	boolean isPercentage=true;
	String name;
	double val;
	
	/**
	 * Reads one entry of the form name[value]. For example " Staff [10] " gives name Staff, val
	 * 10, percentage; "Staff[-5]" gives val -5, by value; "Staff[-]" gives val 0, by value. An
	 * entry without [ is all name with val 0, and an unparseable value falls back to 0 and is
	 * reported as an error event.
	 */
	public DiscountGroup(String item) {
		item=item.trim();
		
		int iStart=item.indexOf("[");
		if(iStart>=0) {
			name=item.substring(0,iStart).trim();
			int iEnd=item.indexOf("]", iStart);
			if(iEnd>1) {
				String pValue=item.substring(iStart+1,iEnd).trim();
				if(pValue.length()>0) {
					if(pValue.equals("-")) {
						val=0;
						isPercentage=false;	//treat it as Discount by Value
					}else {//value
						try {
							// Uses the plain Java parser until a DishManager instance exists, and
							// its parseDouble after that.
							if (DishManager.getInstance()==null) {
								val =Double.parseDouble(pValue);
							}else {
								val =DishManager.getInstance().parseDouble(pValue);
							}
							if(val<0) {
								isPercentage=false;	//negative value: treat it as Discount by Value
							}
						}catch(Exception e) {
							val=0;
							DishManager.eventError("PrefManager", "DiscountGroup has encountered "+e.getClass().toString()+":"+e.getMessage());
						}
					}
					
				}
			}
		}else {
			name=item;
			val=0;
		}
	}
	
	public DiscountGroup(String name, double val) {
		this.name=name;
		this.val=val;
	}
	
	public String getName() {
		return name;
	}
	
	public double getValPercentage() {
		return val;
	}
	
	public boolean isDiscountPercentage() {
		return isPercentage;
	}
	
	public void setDiscountPercentage(boolean isPercentage) {
		this.isPercentage=isPercentage;
	}

	/**
	 * Shared by all callers; each setup variant clears it before refilling.
	 */
	static List<DiscountGroup> group=new ArrayList<>();
	public static void setup(String s) {//name[value],name[value],...
		group.clear();
		if(TextUtils.isEmpty(s)) {
			group.add(new DiscountGroup("Discount",-1));
		}else {
			// Splitting on commas means no name or value can contain a comma, and each piece, even
			// a blank one, becomes its own group.
			String[] sPair=s.split(",");
			for(String x:sPair) {
				DiscountGroup g=new DiscountGroup(x);
				group.add(g);
			}
		}		
	}

	public static void setupByValue(String s) {//name[value],name[value],...
		group.clear();
		if(TextUtils.isEmpty(s)) {
			group.add(new DiscountGroup("Discount by value",-1));
		}else {
			String[] sPair=s.split(",");
			for(String x:sPair) {
				DiscountGroup g=new DiscountGroup(x);
				group.add(g);
			}
		}		
	}
	
	public static void setup(Context context) {
		String s=PrefManager.getDiscountGroupString(context);
		group.clear();
		if(TextUtils.isEmpty(s)) {
			group.add(new DiscountGroup("Discount",-1));
		}else {
			String[] sPair=s.split(",");
			for(String x:sPair) {
				DiscountGroup g=new DiscountGroup(x);
				group.add(g);
			}
		}		
	}
	
	public static void setupByValue(Context context) {
		String s=PrefManager.getDiscountGroupString(context);
		group.clear();
		if(TextUtils.isEmpty(s)) {
			group.add(new DiscountGroup("Discount by value",-1));
		}else {
			String[] sPair=s.split(",");
			for(String x:sPair) {
				DiscountGroup g=new DiscountGroup(x);
				group.add(g);
			}
		}		
	}
	
	public static List<DiscountGroup> listDiscountGroup(){
		if(group.isEmpty()) {
			setup("");
		}
		return group;
	}
	
	/**
	 * When the list was empty it returns the freshly seeded shared list itself; otherwise it
	 * returns a new list holding only the percentage entries.
	 */
	public static List<DiscountGroup> listDiscountGroupByPercentage(){
		if(group.isEmpty()) {
			setup("");
			return group;
		}
		List<DiscountGroup> lItem=new ArrayList<>();
		for(DiscountGroup g:group) {
			if(g.isDiscountPercentage()) {
				lItem.add(g)	;
			}
		}
		return lItem;
	}
	
	public static List<DiscountGroup> listDiscountGroupByValue(){
		if(group.isEmpty()) {
			setupByValue("");
			return group;
		}
		List<DiscountGroup> lItem=new ArrayList<>();
		for(DiscountGroup g:group) {
			if(g.isDiscountPercentage()==false) {
				lItem.add(g)	;
			}
		}
		// Keeps callers from getting an empty by-value list by adding a zero-valued placeholder,
		// which is not stored in the shared list.
		if (lItem.size()<=0) {
			DiscountGroup dGroup_nothing = new DiscountGroup("Discount by value", 0);
			dGroup_nothing.setDiscountPercentage(false);
			lItem.add(dGroup_nothing);
		}
		return lItem;
	}
	
	/**
	 * Seeds from preferences when empty, so the first name in the stored string becomes the
	 * default.
	 */
	public static String getDiscountDefault(Context context) {
		if(group==null || group.isEmpty()) {
			setup(context);
		}
		if(group==null || group.isEmpty()) {
			return "Discount";
		}else {
			return group.get(0).getName();
		}
	}
}

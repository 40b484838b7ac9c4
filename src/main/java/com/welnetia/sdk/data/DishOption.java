/*
 * Turns a dish's option specification into a set of choices and prompting rules, then hands the
 * choice to DishManager's UI dialogs. The constructor finds the spec, normalizes it and sets
 * mustPrompt, isMultipleSelect and options. getHint and getFormatted rebuild display and storage
 * strings from those fields, and createDialog uses them to pick a multi-select, single-select or
 * free-text dialog.
 */
package com.welnetia.sdk.data;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.OnCompleteListenerWithValue;

public class DishOption {
	static final  int MAX_QUANTITY_VALUE = 99;
	Dish dish;
	boolean isMultipleSelect;
	boolean mustPrompt;
	String[] options;
	Object tag;
	public Object getTag() {
		return tag;
	}
	public void setTag(Object tag) {
		this.tag = tag;
	}
	public Dish getDish() {
		return dish;
	}
	public DishOption(Dish dish) {
		this.dish=dish;
		
		String other = null;
		// The modifier name's others text is used first; the description is read only when the
		// dish has no positive modifier index or that lookup yields nothing.
		if(dish.getModifierIndex()>0) {
			//all modifier names
			if(DishManager.getInstance()!=null && DishManager.getInstance().modifierName!=null) {
				Name name=DishManager.getInstance().modifierName.findName(dish.getModifierIndex());
				if(name!=null){
					other=name.getOthers();
				}
			}
		}
		if(TextUtils.isEmpty(other)) {
			String description=dish.getDescription();
			if(!TextUtils.isEmpty(description)) {
				// Only the last #-separated block counts: "Soup#Hot;Mild" yields Hot;Mild. "Soup#"
				// splits to one element because trailing empty strings are dropped, so it yields
				// no options.
				String a[]=description.split("\\#");
				if(a!=null && a.length>1) {
					other=a[a.length-1];//get last block, separated by # from Description of the modifier
				}
			}
		}
		isMultipleSelect=false;
		mustPrompt=false;
		options=null;
		this.tag=null;
		if(!TextUtils.isEmpty(other)) {
			//take care of Chinese , char if any
			other=other.replace("\uFF0C", ";");
			if(!TextUtils.isEmpty(other)) {
				//prompt unless the options start with *
				if(other.startsWith("*") && other.length()>1) {
					mustPrompt=false;
				}else {
					mustPrompt=true;
				}
				//prepare multipe select option.
				if(other.endsWith(";") && other.length()>1) {
					isMultipleSelect=true;
					other=other.substring(0,other.length()-1);
				}else {
					isMultipleSelect=false;
				}

				//select from one option
				options=other.split("\\;");
				//clear the first char if neccessary
				if(options!=null && options.length>0 && options[0].length()>1) {
					if(options[0].startsWith("*")) {
						options[0]=options[0].substring(1,options[0].length());
					}
				}
			}
		}
		
	}
	
	/**
	 * Joins the options with ", " and restores the * when prompting is off, so the example above
	 * gives "*Hot, Mild". Fewer than two options give an empty string.
	 */
	public String getHint() {
		if(this.options!=null && this.options.length>1) {
			StringBuilder sb=new StringBuilder();
			sb.append(options[0]);
			for(int i=1;i<options.length;i++) {
				sb.append(", "+options[i]);
			}
			if(!mustPrompt) {
				sb.insert(0,"*");
			}
			return sb.toString();
		}
		return "";
	}
	
	private String getDialogTitle() {
		return dish.getName();
	}
	
	/**
	 * Rebuilds the spec with commas in place of ;, adding a trailing comma for multi-select and a
	 * leading * for no prompt, so the example above gives "*Hot,Mild,". Fewer than two options
	 * give an empty string.
	 */
	public String getFormatted() {
		if(this.options!=null && this.options.length>1) {
			StringBuilder sb=new StringBuilder();
			sb.append(options[0]);
			for(int i=1;i<options.length;i++) {
				sb.append(","+options[i]);
			}
			
			if(this.isMultipleSelect) {
				sb.append(",");
			}
			if(!mustPrompt) {
				sb.insert(0,"*");
			}
			return sb.toString();
		}
		return "";
	}

	public String[] getOptions() {
		return options;
	}
	public boolean isMultipleSelect() {
		return isMultipleSelect;
	}
	
	public boolean mustPromoptOptions() {
		return mustPrompt;
	}
	
	/**
	 * Returns null when no options were found, so callers must check before attaching it.
	 */
	public ArrayAdapter<String> getAdapter(Context context) {
		ArrayAdapter<String> adapter=null;
		if(options!=null) {
			adapter=new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, options);
		}
		return adapter;
	}

	/**
	 * Non-empty options choose the multi-select or single-select dialog; otherwise the user types
	 * free text. The result is true in every case.
	 */
	public boolean createDialog(Context context, EditText editText, OnCompleteListener listener) {
		if(this.getOptions()!=null && this.getOptions().length>0) {
			if(this.isMultipleSelect) {
				selectDishMultipleOptions(context,this.getOptions(),editText,listener);
			}else {
				selectDishOptions(context,this.getOptions(),editText,listener);
			}
		}else {
			inputOptionDialog(context,editText,listener);
		}
		return true;
	}

	public void inputQtyDialog(int nOldQty, Activity context, OnCompleteListenerWithValue listener) {
		DishManager.getInstance().getUI().inputQtyDialog(nOldQty, getDialogTitle(), context, listener);
	}
	
	private void inputOptionDialog(Context context, EditText editText, OnCompleteListener listener) {
		DishManager.getInstance().getUI().inputOptionDialog(context, getDialogTitle(), editText, listener);
	}
	
	private void hideKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}
	
	private void selectDishMultipleOptions(Context context, String[] collection, EditText editText, OnCompleteListener listener) {
		DishManager.getInstance().getUI().selectDishMultipleOptions(context, getDialogTitle(), collection, editText, listener);
	}
	
	private void selectDishOptions(Context context, String[] collection, EditText editText,OnCompleteListener listener) {
		DishManager.getInstance().getUI().selectDishOptions(context, getDialogTitle(), collection, editText, listener);
	}
}

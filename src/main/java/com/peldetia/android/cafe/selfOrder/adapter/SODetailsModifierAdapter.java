/*
 * Renders a DishOption's option strings as radio-button or checkbox rows inside a GridLayout
 * rather than in a list view. setLayout must supply the container before either setData overload
 * runs, because setData immediately calls invalidateView, which clears the container and adds one
 * getView row per option. The initial selection is a comma-separated option string, passed
 * directly or taken from an order detail's comment, and matching rows start checked.
 * isMultipleSelect, derived from the dish description, decides between the checkbox and radio
 * modes, and user changes are reported through the registered listener.
 */
package com.peldetia.android.cafe.selfOrder.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.peldetia.android.R;
import com.welnetia.sdk.data.DishOption;
import com.welnetia.sdk.data.OrderDetail;

public class SODetailsModifierAdapter extends BaseAdapter {

	/**
	 * Each row holds both widget kinds; getView hides the parent of the one the current mode does
	 * not use.
	 */
	static class ViewHolder {
		public RadioButton					radioButton;
		public CheckBox						checkBox;
		public TextView						textViewRadio;
		public TextView						textViewCheckBox;
	}

	private Context						mContext			= null;

	private GridLayout					mContainer			= null;

	private DishOption					mData				= null;
	private OrderDetail					mOrderDetail		= null;
	/**
	 * Comma-separated options that start checked; null means nothing is preselected.
	 */
	private String						mOptionsInit;

	private RadioButton					mCurrentRadio		= null;

	private SODetailsModifierAdapterListener		mListener			= null;

	public void addSODetailsModifierAdapterListener(SODetailsModifierAdapterListener mListener) {
		this.mListener = mListener;
	}

	public SODetailsModifierAdapter(Context mContext) {
		this.mContext = mContext;
	}

	public void setLayout(GridLayout mContainer) {
		this.mContainer = mContainer;
	}

	public void setData(DishOption mData, String mOptionsInit) {
		this.mData = mData;
		this.mOptionsInit = mOptionsInit;
		
		invalidateView();
	}
	
	/**
	 * The initial selection is taken from the detail's getComment(true, false); a null detail
	 * keeps whatever mOptionsInit was set before.
	 */
	public void setData(DishOption mData, OrderDetail mOrderDetail) {
		this.mData = mData;
		this.mOrderDetail = mOrderDetail;
		if (mOrderDetail != null) {
			this.mOptionsInit = mOrderDetail.getComment(true, false);
		}

		invalidateView();
	}
	
	@Override
	public int getCount() {
		// Zero rows when there is no data or no options array, which makes invalidateView hide the
		// container.
		return mData != null && mData.getOptions() != null ? mData.getOptions().length : 0;
	}

	@Override
	public String getItem(int position) {
		return mData != null && mData.getOptions() != null ? mData.getOptions()[position] : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	// multiple selection is enabled when the last '#' section of the dish description ends with ';'
	public boolean isMultipleSelect(){
		if(mData !=null){
			if(mData.getDish() !=null){
				String makeup = mData.getDish().getDescription();
				if(!TextUtils.isEmpty(makeup)){
					// Example: "Latte#sweet;" splits into "Latte" and "sweet;", so the result is
					// multiple. "Latte" alone gives one piece and "Latte#;" ends in ";" of length
					// 1, so both are single. Trailing empty pieces are dropped by split, so
					// "Latte#" is single too.
					String makeupOptions[] = makeup.split("\\#");
					if(makeupOptions != null && makeupOptions.length>1){
						String dishOption = makeupOptions[makeupOptions.length-1];
						if(!(TextUtils.isEmpty(dishOption))&&dishOption.endsWith(";")&&dishOption.length()>01)
							return true;
					}
				}
				
			}
		}
		
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder = null;
		View mView = null;

		// invalidateView always passes a null convertView, so rows built there are always freshly
		// inflated and have no parent.
		if (convertView == null) {
			mHolder = new ViewHolder();
			// The context must be an Activity, because the layout inflater is taken from it.
			mView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.self_order_new_details_modifier_item, parent, false);
			mHolder.radioButton = (RadioButton) mView.findViewById(R.id.radio_button);
			mHolder.checkBox = (CheckBox) mView.findViewById(R.id.check_box);
			mHolder.textViewRadio = (TextView) mView.findViewById(R.id.text_view_radio);
			mHolder.textViewCheckBox = (TextView) mView.findViewById(R.id.text_view_checkbox);
			mView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
			mView = convertView;
		}
		
		final ViewHolder viewHolder = mHolder;
		final String item = getItem(position);
		if(item != null){	
			if(isMultipleSelect()){
				((View)mHolder.radioButton.getParent()).setVisibility(View.GONE);
				((View)mHolder.checkBox.getParent()).setVisibility(View.VISIBLE);
				mHolder.textViewCheckBox.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						viewHolder.checkBox.performClick();
					}
		
				});
				
				mHolder.textViewCheckBox.setText(item);
				// The hidden widget's listener is cleared so it cannot report changes for this
				// row.
				mHolder.radioButton.setOnCheckedChangeListener(null);

				// On a freshly inflated row no listener is attached yet, so preselecting an item
				// does not notify the listener.
				if (isChecked(item)) {
					mHolder.checkBox.setChecked(true);
				}

				mHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							if (mListener != null) {
								mListener.onMultipleItemSelected(item);
							}
						} else {
							if (mListener != null) {
								mListener.onMultipleItemUnSelected(item);
							}
						}
					}
				});
			}else{
				((View)mHolder.radioButton.getParent()).setVisibility(View.VISIBLE);
				((View)mHolder.checkBox.getParent()).setVisibility(View.GONE);
				
				mHolder.textViewRadio.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						viewHolder.radioButton.performClick();
					}
				});
				mHolder.textViewRadio.setText(item);
				mHolder.checkBox.setOnCheckedChangeListener(null);

				if (isChecked(item)) {
					mHolder.radioButton.setChecked(true);
				}
				// Single mode reports only selection; unchecking a radio row sends no callback.
				mHolder.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							if (mListener != null) {
								mListener.onSingleItemSelected(item);
							}
						}
					}
				});
			}
		}

		return mView;
	}

	/**
	 * Matching trims both sides and ignores case, skipping empty entries. Example: with "Hot, Less
	 * Sugar", the option "less sugar" matches and the option "Cold" does not.
	 */
	private boolean isChecked(String option) {
		if (mOptionsInit == null) {
			return false;
		}
		String[] mDishOptions = mOptionsInit.trim().split(",");
		for (String mDishOption : mDishOptions) {
			if (!TextUtils.isEmpty(mDishOption.trim()) && mDishOption.trim().equalsIgnoreCase(option.trim())) {
				mOptionsInit.replace(option, "");
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Every call rebuilds all rows in option order, so any checked state that only lives in the
	 * widgets is reset to what mOptionsInit gives.
	 */
	public void invalidateView() {
		if (getCount() == 0) {
			mContainer.setVisibility(View.GONE);
		} else {
			if (mContainer != null) {
				mContainer.setVisibility(View.VISIBLE);
				mContainer.removeAllViews();

				for (int i = 0; i < getCount(); i++) {
					mContainer.addView(getView(i, null, null));
				}
			}
		}
	}

	/**
	 * Multiple mode reports both select and unselect for each option; single mode reports only
	 * selection.
	 */
	public interface SODetailsModifierAdapterListener {
		public void onMultipleItemSelected(String item);
		public void onMultipleItemUnSelected(String item);
		public void onSingleItemSelected(String item);
	}

}

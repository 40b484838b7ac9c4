/*
 * Shows one editable quantity row per dish and keeps each dish's entered amount as a Usage stored
 * in the dish's tag. The constructor attaches existing UsageDish entries to dishes by id, getView
 * creates a zero-quantity UsageDish for any dish still without one, and a focus listener writes
 * typed text into that usage when the field loses focus. getInventoryUsage first clears the
 * focused field so its pending text is committed, then collects the usages with a positive value.
 */
package com.peldetia.android.cafe.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.Usage;
import com.welnetia.sdk.data.UsageDish;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.List;

public class DishesItemAdapter extends BaseAdapter {
	DishManager manager;

	Context context;
	List<Dish> lDish;
	
	/**
	 * The quantity field that has focus, kept so clearFocus can force its pending value to be
	 * saved.
	 */
	View focusView = null;

	public DishesItemAdapter(Context context, List<Dish> list, List<UsageDish> listUsage) {
		this.context = context;
		this.lDish = list;

		manager = DishManager.getInstance();
		
		// Each usage goes onto the first dish with a matching id; unknown ids are reported through
		// eventError and skipped.
		if (listUsage != null) {
			for (UsageDish usage : listUsage) {
				Dish dish = getDishById(usage.getId());
				if (dish == null) {
					DishManager.eventError("DishesItemAdapter", "Dish with id(" + usage.getId() + ") not found!");
					continue;
				}
				dish.setTag(usage);
			}
		}
		
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	/**
	 * Linear search returning the first match, or null if no dish has the id.
	 */
	Dish getDishById(long id) {
		for (Dish dish : lDish)
			if (dish.getId() == id)
				return dish;
		return null;
	}
	
	//get inventory dish usages with a quantity above zero
	public List<Usage> getInventoryUsage() {
		// Losing focus runs CustomOnFocusChangeListener, which saves the typed text before the
		// usages are read.
		clearFocus(); // make sure we update changes

		List<Usage> mRet = new ArrayList<Usage>();
		
		for (Dish dish : lDish) {
			// usage is kept in the dish tag
			if (dish.getTag() != null) {
				Usage u = (Usage) dish.getTag();
				// Zero and negative quantities are left out.
				if(u.getValue() > 0)
					mRet.add(u);
			}
		}

		return mRet;
	}
	
	private void clearFocus() {
		if (focusView != null) {
			focusView.clearFocus();
		}
	}

	@Override
	public int getCount() {
		if (lDish == null) {
			return 0;
		} else {
			return lDish.size();
		}
	}

	@Override
	public Object getItem(int position) {
		return lDish.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	//stores the typed quantity when the field loses focus
	class CustomOnFocusChangeListener implements android.view.View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			// On focus loss the text is parsed, through the manager's parser if there is one, then
			// rounded to the inventory decimal places and stored. Empty text keeps the old value,
			// and unparseable text sets an error and also keeps it. The field then shows the
			// stored value as its hint and its text is cleared, so the hint matches what was
			// saved.
			if (hasFocus)
				focusView = view;
			else {
				focusView = null;
				Usage u = (Usage) view.getTag();
				EditText editTextQty = ((EditText) view);
				String line = editTextQty.getText().toString();
				try {
					if (!TextUtils.isEmpty(line)) {
						if(manager != null)
							u.setValue(DishManager.roundQty(manager.parseDouble(line), PrefManager.getInventoryDecimalPlaces()));
						else
							u.setValue(DishManager.roundQty(Double.parseDouble(line), PrefManager.getInventoryDecimalPlaces()));
					}
					} catch (Exception e) {
						editTextQty.setError(context.getString(R.string.msg_error_invalid_decimal_number));
					}
					editTextQty.setHint(DishManager.formatQty(u.getValue(), PrefManager.getInventoryDecimalPlaces()));
					editTextQty.setText("");
				}
			}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row;
		//initial the view in first time
		if (null == convertView) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			row = inflater.inflate(R.layout.item_ingredient, null);
		}
		else
			row = convertView;
		
		// Clears any tag left on a recycled row view.
		row.setTag(null);
		
		Object o = getItem(position);
		
		if (o != null) {
			if (o instanceof Dish) { // If is Dish
				Dish dish = (Dish) o;

				TextView textViewName = (TextView) row.findViewById(R.id.textViewName);
				TextView textViewSub = (TextView) row.findViewById(R.id.textViewSub);
				EditText editTextQty = (EditText) row.findViewById(R.id.editTextQty);

				// A recycled field still in focus saves its typed value to its previous usage first.
				if (editTextQty.hasFocus())
					editTextQty.clearFocus();

				//dish usage or create new
				UsageDish u;
				if (dish.getTag() != null) {
					u = (UsageDish) dish.getTag();

					editTextQty.setHint(DishManager.formatQty(u.getValue(), PrefManager.getInventoryDecimalPlaces()));
					editTextQty.setText("");
				} else {
					// A new usage starts at 0 with the dish's first price, so each dish needs at
					// least one price.
					u = new com.welnetia.sdk.data.UsageDish(dish.getId(), 0.0, null);
					Price price = dish.getListPrices().get(0);
					u.setPrice(u.getSetType(), price.getValue(), price.getNameId(), price.getUsages(0, false));
					dish.setTag(u);

					editTextQty.setHint(DishManager.formatQty(u.getValue(), PrefManager.getInventoryDecimalPlaces()));
					editTextQty.setText("");
				}
				// The usage goes on the field's tag, where both the focus listener and the reset
				// button look it up.
				editTextQty.setTag(u);

				//focus on Qty editText
				editTextQty.setOnFocusChangeListener(
					new CustomOnFocusChangeListener()
				);

				// textViewName
				Price price = dish.getListPrices().get(0);
				textViewName.setText(dish.getName() + " " + manager.formatPrice(price.getValue(), false));
				textViewSub.setText(dish.getDescriptionOnly());

				// buttonReset
				Button buttonReset = (Button) row.findViewById(R.id.buttonReset);
				// The button keeps its quantity field in its tag and reaches the usage through the
				// field's tag, so after rebinding a recycled row, reset acts on the current dish.
				buttonReset.setTag(editTextQty);
				buttonReset.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EditText editTextQty = (EditText) v.getTag();

						editTextQty.setText("");
						editTextQty.setHint("0");

						Usage usage = (Usage) editTextQty.getTag();
						
						// Reset sets the stored value to 0 at once, so getInventoryUsage leaves
						// this dish out.
						usage.setValue(0.0);
					}
				});
			}
		}

		return row;
	}
}

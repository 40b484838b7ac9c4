/*
 * Shows one editable stock-take row per inventory in a list. update wraps each Inventory in an
 * InventoryItem that holds the row's entries. getView binds a row to its item and fills the
 * existing balance from an InventoryTransactionSummary found in the inventory's tag. Each inflated
 * view gets one ViewHolder whose three watchers write edits into whichever item setItem last
 * attached. The base-unit and display-unit balance fields mirror each other through the
 * inventory's display ratio, and item.actualBalance always holds the base-unit value.
 */
package com.peldetia.android.cafe.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Inventory;
import com.welnetia.sdk.data.InventoryTransactionSummary;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.List;

public class InventoryStockTakeAdapter extends BaseAdapter
{
	Context context;
	/**
	 * Source list as last passed to update; lItems holds one InventoryItem per element, in the
	 * same order.
	 */
	List<Inventory> lInventory;
	boolean editable = true;
	DishManager manager;
	List<InventoryItem> lItems;

	public InventoryStockTakeAdapter(Context aContext, DishManager aManager)
	{
		context = aContext;
		lInventory = null;
		manager = aManager;
	}

	/**
	 * Rebuilds every InventoryItem, so entries typed so far are discarded. Passing null clears
	 * lInventory but leaves the previous lItems in place, so getCount keeps returning the old
	 * size.
	 */
	public void update(List<Inventory> lNewInventory)
	{
		lInventory = lNewInventory;
		if (lInventory != null)
		{
			lItems = new ArrayList<>();
			for (Inventory inv : lInventory)
			{
				InventoryItem item = new InventoryItem();
				item.inventory = inv;
				lItems.add(item);
			}
		}
	}

	public void setEditable(boolean value)
	{
		editable = value;
	}

	public List<Inventory> getInventories()
	{
		return lInventory;
	}

	public List<InventoryItem> getItems()
	{
		return lItems;
	}

	@Override
	public int getCount()
	{
		if (lItems == null)
			return 0;

		return lItems.size();
	}

	@Override
	public InventoryItem getItem(int position)
	{
		return lItems.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Overridden with an empty body and no super call, so calling it does not notify registered
	 * observers.
	 */
	@Override
	public void notifyDataSetChanged()
	{
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.dialog_stock_take_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// setItem must run before the setText calls below: those calls fire the attached watchers,
		// which write into holder.item, and on a recycled view that would otherwise still be the
		// previous row's item.
		InventoryItem item = getItem(position);
		Inventory inv = item.inventory;
		holder.setItem(item);
		// Firing the watcher here reformats the value and mirrors it into the display field; a
		// null actualBalance shows as empty, and the watcher's empty branch then stores "" back
		// into the item.
		holder.actualBalance.setText(item.actualBalance);
		holder.comment.setText(item.comment);
		holder.title.setText(inv.getName());

		String displayStr = inv.getDisplayUnit();
		// The display-unit input row is shown only when the inventory defines a display unit.
		holder.displayLayout.setVisibility(TextUtils.isEmpty(displayStr) ? View.GONE : View.VISIBLE);
		holder.textActualBalance.setText(TextUtils.isEmpty(inv.getUnit()) ? "" : inv.getUnit());
		holder.textActualBalanceDisplay.setText(TextUtils.isEmpty(inv.getDisplayUnit()) ? "" : inv.getDisplayUnit());

		double dExistingStock = 0, dExistingDisplayStock = 0;
		// Without a summary tag, both existing balances stay 0.
		if (inv.getTag() != null && inv.getTag() instanceof InventoryTransactionSummary)
		{
			InventoryTransactionSummary summary = (InventoryTransactionSummary) inv.getTag();
			dExistingStock = summary.getBalance(false, true);
			dExistingDisplayStock = summary.getBalance(true, true);
		}

		// The label shows the display-unit balance when a display unit exists, otherwise the
		// base-unit balance.
		holder.existingBalance.setText(TextUtils.isEmpty(inv.getDisplayUnit())
				? DishManager.formatQty(dExistingStock, PrefManager.getInventoryDecimalPlaces())
				: DishManager.formatQty(dExistingDisplayStock, PrefManager.getInventoryDecimalPlaces()));

		// The tag keeps the unclamped base-unit balance, which may be negative, before the
		// clamping below.
		holder.existingBalance.setTag(new Double(dExistingStock));

		// Negative balances become 0 for the hints and for the item, so a balance of -3 shows a
		// hint of 0.
		if (dExistingStock < 0)
			dExistingStock = 0;
		if (dExistingDisplayStock < 0)
			dExistingDisplayStock = 0;

		holder.actualBalance.setHint(DishManager.formatQty(dExistingStock, PrefManager.getInventoryDecimalPlaces()));
		holder.actualBalanceDisplay.setHint(DishManager.formatQty(dExistingDisplayStock, PrefManager.getInventoryDecimalPlaces()));
		// Recomputed on every bind, so these item values follow the latest summary rather than any
		// entered amount.
		item.existingBalance = item.balance = dExistingStock;

		return convertView;
	}

	public void save()
	{
	}

	public class ViewHolder
	{
		public TextView existingBalance;
		public EditText actualBalance;
		public TextView textActualBalance;
		public EditText actualBalanceDisplay;
		public TextView textActualBalanceDisplay;
		public LinearLayout displayLayout;
		public EditText comment;

		public TextView title;

		/**
		 * Null until setItem is called; all three watchers dereference it.
		 */
		private InventoryItem item;

		public ViewHolder(View view)
		{
			title = (TextView) view.findViewById(R.id.title);

			comment = (EditText) view.findViewById(R.id.editTextComment);

			existingBalance = (TextView) view.findViewById(R.id.textViewExistingBalance);
			actualBalance = (EditText) view.findViewById(R.id.editTextActualBalance);
			textActualBalance = (TextView) view.findViewById(R.id.textViewActualBalance);
			actualBalanceDisplay = (EditText) view.findViewById(R.id.editTextActualBalanceDisplay);
			textActualBalanceDisplay = (TextView) view.findViewById(R.id.textViewActualBalanceDisplay);

			displayLayout = (LinearLayout) view.findViewById(R.id.displayLayout);

			// Each watcher mirrors its value into the other field with that field's watcher detached
			bTextWatcher = new TextWatcher()
			{

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}

				@Override
				public void afterTextChanged(Editable s)
				{
					String bText = s.toString();
					if (!TextUtils.isEmpty(bText))
					{
						try
						{
							double dActual = manager.parseDouble(bText);

							if (dActual == 0)
							{
								item.actualBalance = DishManager.formatQty(0, PrefManager.getInventoryDecimalPlaces());
								// Detaching first keeps this setText from firing the display
								// watcher, which would write back into actualBalance and bounce
								// between the two fields.
								actualBalanceDisplay.removeTextChangedListener(bDisplayTextWatcher);
								actualBalanceDisplay.setText(item.actualBalance);
								actualBalanceDisplay.addTextChangedListener(bDisplayTextWatcher);
							}
							else
							{
								Inventory inv = item.inventory;
								// With a display ratio of 12, typing 24 here stores 24 formatted
								// as the base balance and puts 24 / 12 = 2, formatted, into the
								// display field; with no display unit, the display field copies
								// the base value.
								item.actualBalance = DishManager.formatQty(dActual, PrefManager.getInventoryDecimalPlaces());
								String displayText = item.actualBalance;
								if (!TextUtils.isEmpty(inv.getDisplayUnit()))
									displayText = DishManager.formatQty(dActual / inv.getDisplayRatio(), PrefManager.getInventoryDecimalPlaces());

								actualBalanceDisplay.removeTextChangedListener(bDisplayTextWatcher);
								actualBalanceDisplay.setText(displayText);
								actualBalanceDisplay.addTextChangedListener(bDisplayTextWatcher);
							}
						}
						catch (Exception e)
						{
							// On a parse failure, only this field gets an error; the display field
							// keeps its old text while the item's balance is cleared.
							actualBalance.setError(context.getString(R.string.err_invalid_number_format) + "!");
							item.actualBalance = "";
							return;
						}
					}
					else
					{
						actualBalanceDisplay.removeTextChangedListener(bDisplayTextWatcher);
						actualBalanceDisplay.setText("");
						actualBalanceDisplay.addTextChangedListener(bDisplayTextWatcher);
						item.actualBalance = "";
					}
				}
			};

			bDisplayTextWatcher = new TextWatcher()
			{

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void afterTextChanged(Editable s)
				{
					String bDisplayText = s.toString();
					if (!TextUtils.isEmpty(bDisplayText))
					{
						try
						{
							double dDisplayActual = manager.parseDouble(bDisplayText);

							if (dDisplayActual == 0)
							{
								item.actualBalance = DishManager.formatQty(0, PrefManager.getInventoryDecimalPlaces());
								actualBalance.removeTextChangedListener(bTextWatcher);
								actualBalance.setText(item.actualBalance);
								actualBalance.addTextChangedListener(bTextWatcher);
							}
							else
							{
								Inventory inv = item.inventory;
								if (!TextUtils.isEmpty(inv.getDisplayUnit()))
									item.actualBalance = DishManager.formatQty(dDisplayActual * inv.getDisplayRatio(), PrefManager.getInventoryDecimalPlaces());
								else
									item.actualBalance = DishManager.formatQty(dDisplayActual, PrefManager.getInventoryDecimalPlaces());

								actualBalance.removeTextChangedListener(bTextWatcher);
								actualBalance.setText(item.actualBalance);
								actualBalance.addTextChangedListener(bTextWatcher);
							}
						}
						catch (Exception e)
						{
							// An invalid display entry clears the stored balance but leaves the
							// base field's text unchanged.
							actualBalanceDisplay.setError(context.getString(R.string.err_invalid_number_format) + "!");
							item.actualBalance = "";
							return;
						}
					}
					else
					{
						actualBalance.removeTextChangedListener(bTextWatcher);
						actualBalance.setText("");
						actualBalance.addTextChangedListener(bTextWatcher);
						item.actualBalance = "";
					}
				}
			};

			cTextWatcher = new TextWatcher()
			{

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void afterTextChanged(Editable s)
				{
					// Stores the raw text, including "" when the field is cleared or bound to a
					// null comment.
					item.comment = s.toString();
				}
			};

			// Attached once per inflated view; recycled views reuse these watchers, so only
			// setItem changes where edits go.
			actualBalance.addTextChangedListener(bTextWatcher);
			actualBalanceDisplay.addTextChangedListener(bDisplayTextWatcher);
			comment.addTextChangedListener(cTextWatcher);
		}

		/**
		 * These initializers run before the constructor body, so the watchers assigned there are
		 * not overwritten with null.
		 */
		private TextWatcher bTextWatcher = null;
		private TextWatcher bDisplayTextWatcher = null;
		private TextWatcher cTextWatcher = null;

		public void setItem(InventoryItem item)
		{
			this.item = item;
		}
	}

	/**
	 * Per-row state shared between the adapter and the watchers. actualBalance is the formatted
	 * base-unit balance last entered in either field, or empty when the input is blank or invalid.
	 */
	public class InventoryItem
	{
		public String actualBalance;
		/**
		 * Both this and existingBalance are set by getView to the clamped existing stock.
		 */
		public double balance;
		public String comment;
		public Inventory inventory;
		public double existingBalance;
	}
}

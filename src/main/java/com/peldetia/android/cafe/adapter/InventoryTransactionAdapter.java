/*
 * Lists one inventory's transactions as returned by getToday for its id and a cut time held at 0.
 * The list is loaded in the constructor and reloaded only by notifyDataSetInvalidated. getView
 * turns each transaction's type into a label, then fills either a balance row for summary
 * transactions or an IN/OUT usage row for the others. Each filled view is tagged with its
 * transaction.
 */
package com.peldetia.android.cafe.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Inventory;
import com.welnetia.sdk.data.InventoryTransaction;
import com.welnetia.sdk.storage.source.InventoryDataSource;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class InventoryTransactionAdapter extends BaseAdapter
{
	Context context;
	Inventory inventory;
	InventoryDataSource source;
	long todayCutTime;
	List<InventoryTransaction> lTransaction;

	/**
	 * Delegates only and does not reload; callers that need fresh data from storage must use
	 * notifyDataSetInvalidated.
	 */
	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated()
	{
		// Re-queries storage before telling observers the data is invalid, so redrawn rows see the
		// new list.
		lTransaction = source.getTransactionDataSource().getToday(inventory.getId(), todayCutTime);
		super.notifyDataSetInvalidated();
	}

	public InventoryTransactionAdapter(Context context, DishManager manager, Inventory inventory)
	{
		this.context = context;
		this.inventory = inventory;
		this.source = manager.getInventoryDataSource();

		todayCutTime = 0;

		lTransaction = source.getTransactionDataSource().getToday(inventory.getId(), todayCutTime);
	}

	@Override
	public int getCount()
	{
		if (lTransaction == null)
			return 0;

		return lTransaction.size();
	}

	@Override
	public Object getItem(int position)
	{
		return lTransaction.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_inventory_detail, null);
		// Clearing the tag first keeps a recycled view from carrying an older transaction when
		// this row is not an InventoryTransaction.
		view.setTag(null);

		Object obj = getItem(position);
		if (obj != null && obj instanceof InventoryTransaction)
		{
			InventoryTransaction trans = (InventoryTransaction) obj;

			TextView textViewName = (TextView) view.findViewById(R.id.textViewName);
			TextView textViewDate = (TextView) view.findViewById(R.id.textViewDate);
			TextView textViewType = (TextView) view.findViewById(R.id.textViewType);
			TextView textViewTotal = (TextView) view.findViewById(R.id.textViewTotal);
			TextView textViewCostPrice = (TextView) view.findViewById(R.id.textViewCostPrice);
			LinearLayout layoutUsage = (LinearLayout) view.findViewById(R.id.layoutUsage);

			StringBuilder sb = new StringBuilder();

			// The description, when present, goes on its own line above the timestamp in the same
			// text view.
			if (!TextUtils.isEmpty(trans.getDescription()))
				sb.append(trans.getDescription() + "\n");

			// Day, abbreviated month and two-digit year, then 24-hour time, formatted in the
			// device's default locale.
			String strDateTime = new SimpleDateFormat("dd-MMM-yy | HH:mm:ss", Locale.getDefault()).format(trans.getUsageTime());
			textViewDate.setText(sb.append(strDateTime).toString());

			StringBuilder transName = new StringBuilder();
			// Every label ends with a space so a bracketed user, order number or reference can
			// follow it.
			switch (trans.getType())
			{
			case InventoryTransaction.TYPE.SUMMARY_IN:
			case InventoryTransaction.TYPE.SUMMARY_OUT:
				transName.append(context.getString(R.string.title_trans_stock_take) + " ");
				break;

			case InventoryTransaction.TYPE.OUT_SPILLAGE:
				transName.append(context.getString(R.string.title_trans_spillage) + " ");
				break;

			case InventoryTransaction.TYPE.IN_NONE:
				transName.append(context.getString(R.string.title_trans_user_defined) + " ");
				break;

			case InventoryTransaction.TYPE.IN_PURCHASE:
				transName.append(context.getString(R.string.title_trans_purchase) + " ");
				break;

			case InventoryTransaction.TYPE.IN_TRANSFER:
			case InventoryTransaction.TYPE.OUT_TRANSFER:
				transName.append(context.getString(R.string.title_trans_transfer) + " ");
				break;

			case InventoryTransaction.TYPE.IN_PREPARE:
				transName.append(context.getString(R.string.title_trans_prepare_internal) + " ");
				break;

			// Looks up the parent transaction, then that transaction's inventory, and falls back
			// to the internal label if either lookup returns null.
			case InventoryTransaction.TYPE.OUT_PREPARE:
				// Internal usage: name it after the inventory of the parent transaction when known
				long ltransId = trans.getParentStock();
				InventoryTransaction parentTrans = source.getTransactionDataSource().get(ltransId);
				if (parentTrans != null)
				{
					Inventory inv = source.get(parentTrans.getInventoryId());
					if (inv != null)
						transName.append(context.getString(R.string.title_trans_prepare) + "-" + inv.getName()
								+ " ");
					else
						transName.append(context.getString(R.string.title_trans_internal) + " ");
				}
				else
					transName.append(context.getString(R.string.title_trans_internal) + " ");
				break;

			case InventoryTransaction.TYPE.OUT_SALES:
				transName.append(context.getString(R.string.title_trans_sales) + " ");
				break;

			case InventoryTransaction.TYPE.OUT_VOID:
				transName.append(context.getString(R.string.title_trans_void) + " ");
				break;

			case InventoryTransaction.TYPE.IN_RETURN:
				transName.append(context.getString(R.string.title_trans_return) + " ");
				break;

			case InventoryTransaction.TYPE.IN_CANCEL:
				transName.append(context.getString(R.string.title_trans_cancel) + " ");
				break;
			case InventoryTransaction.TYPE.IN_REFUND:
				transName.append(context.getString(R.string.title_trans_refund) + " ");
				break;

			case InventoryTransaction.TYPE.OUT_NONE:
				transName.append(context.getString(R.string.title_trans_user_defined) + " ");
				break;

			case InventoryTransaction.TYPE.LAST_PAST_BALANCE:
				transName.append(context.getString(R.string.title_trans_past_balance) + " ");
				break;

			default:
				transName.append(context.getString(R.string.title_trans_unknown) + " ");
				break;
			}

			if (trans.isSummary())
			{
				String userName = trans.getUser();
				if (!TextUtils.isEmpty(userName))
					transName.append("[" + userName + "]");
				textViewName.setText(transName.toString());

				StringBuilder totalBalance = new StringBuilder();
				StringBuilder balanceExp = new StringBuilder();
				balanceExp.append("BAL");
				// A past-balance row shows its usage as the balance; other summary rows show the
				// actual stock.
				if (trans.getType() == InventoryTransaction.TYPE.LAST_PAST_BALANCE)
				{
					totalBalance.append(inventory.getDualDisplay(trans.getUsage(), 1));
				}
				else
				{
					totalBalance.append(inventory.getDualDisplay(trans.getStock_ActualStock(), 1));
				}

				textViewCostPrice.setText("");

				// The expected figure undoes the adjustment: with actual stock 10 and usage 3,
				// SUMMARY_IN shows Exp 7 and SUMMARY_OUT shows Exp 13. Rows with zero usage show
				// only BAL.
				if (trans.getUsage() != 0)
				{
					if (trans.getType() == InventoryTransaction.TYPE.SUMMARY_IN)
						balanceExp.append(" Exp (" + inventory.getDualDisplay(trans.getStock_ActualStock() - trans.getUsage(), 3) + ")");
					else if (trans.getType() == InventoryTransaction.TYPE.SUMMARY_OUT)
						balanceExp.append(" Exp (" + inventory.getDualDisplay(trans.getStock_ActualStock() + trans.getUsage(), 3) + ")");
				}
				textViewType.setText(balanceExp.toString());
				layoutUsage.setBackgroundResource(R.color.inventory_balance_bg);
				textViewTotal.setText(totalBalance.toString());
			}
			else
			{
				textViewCostPrice.setText("");
				if (!TextUtils.isEmpty(trans.getReference()))
				{
					// Sales, cancel and refund rows with a non-zero order number show the
					// formatted order number in place of the reference, plus the total cost price
					// when it is positive.
					if ((trans.getType() == InventoryTransaction.TYPE.OUT_SALES || trans.getType() == InventoryTransaction.TYPE.IN_CANCEL || trans.getType() == InventoryTransaction.TYPE.IN_REFUND) && trans.getOrder_OrderNo() != 0)
					{
						transName.append("[" + DishManager.formatOrderNo(trans.getOrder_OrderNo()) + "]");
						if (trans.getTotalCostPriceVal() > 0)
						{
							textViewCostPrice.setText(DishManager.getInstance().formatPriceSpecial(
									trans.getTotalCostPriceVal(), true));
						}

					}
					else
						transName.append("[" + trans.getReference() + "]");
				}
				textViewName.setText(transName.toString());

				// The direction decides both the IN/OUT label and the background colour of the
				// usage area.
				if (trans.isIn())
				{
					textViewType.setText("IN");
					layoutUsage.setBackgroundResource(R.color.inventory_in_bg);
				}
				else
				{
					textViewType.setText("OUT");
					layoutUsage.setBackgroundResource(R.color.inventory_out_bg);
				}
				textViewTotal.setText(inventory.getDualDisplay(trans.getUsage(), 1));
			}

			// Only transaction rows get this tag, so a null tag means the row holds no
			// transaction.
			view.setTag(trans);
		}
		return view;
	}

}

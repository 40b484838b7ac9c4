/*
 * Splits one order line into two. A dialog picks how many units stay on the original detail, and
 * the task moves the rest to a cloned detail under a new order number. show() opens the dialog.
 * The split button runs the task with 0 and the auto button with 1, and the auto run also sets the
 * original's order status to -1. The busy view shows during the work, and the result text becomes
 * a toast.
 */
package com.peldetia.android.cafe.asyncTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.storage.source.OrderDataSource;

public class AsyncTaskSpiltDish extends AsyncTask<Integer, Integer, String> {
	static final String TAG = "AsyncTaskSpiltDish";
	Activity activity;
	OrderDetail spiltOrder;
	View vBusy;	
	DishManager manager=null;
	public AsyncTaskSpiltDish(Activity context, View busy, OrderDetail od) {
		activity = context;
		spiltOrder = od;
		vBusy = busy;
		manager=DishManager.getInstance();
	}
	public void show()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		View dlgView = inflater.inflate(R.layout.dialog_spilt_order, null);
		alert.setView(dlgView);
		alert.setTitle(activity.getString(R.string.dialog_spilt_title, spiltOrder.getDishName()));
		final SeekBar input = (SeekBar) dlgView.findViewById(R.id.seekBarOrder);
		final TextView tvOrder1 =(TextView) dlgView.findViewById(R.id.textViewOrder1);
		final TextView tvOrder2 =(TextView) dlgView.findViewById(R.id.textViewOrder2);
		// The bar runs from 0 to the quantity, and the labels show both sides; for quantity 5 at
		// progress 2 they read 2 and 3.
		input.setMax(spiltOrder.getQuantity());
		input.setKeyProgressIncrement(1);
		tvOrder1.setText("0");
		tvOrder2.setText(Integer.toString(spiltOrder.getQuantity()));
		input.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					tvOrder1.setText(Integer.toString(progress));
					tvOrder2.setText(Integer.toString(spiltOrder.getQuantity()-progress));

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

			});
		alert.setPositiveButton(R.string.button_spilt, new DialogInterface.OnClickListener() {		

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A choice of 0 or the full quantity would leave one side empty, so such
					// clicks close the dialog without splitting.
					if (input.getProgress() != spiltOrder.getQuantity() && input.getProgress()!=0) {
						execute(0, input.getProgress());
					}
				}
			});
		alert.setNeutralButton(R.string.button_spilt_auto, new DialogInterface.OnClickListener() {		

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (input.getProgress() != spiltOrder.getQuantity() && input.getProgress()!=0) {
						execute(1, input.getProgress());
					}
				}		
			});
		alert.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
		alert.show();
	}
	@Override
	protected void onPreExecute() {
		if (vBusy != null) {
			vBusy.setVisibility(View.VISIBLE);
		}
		super.onPreExecute();
	}



	@Override
	protected String doInBackground(Integer... params) {
		try
		{
			int automated = params[0];
			int newQty = params[1];
			// A new order number is required; zero or below returns the failure text before any
			// detail is changed.
			long orderNo = manager.getNextOrderNo();
			if (orderNo <= 0) {
				return activity.getString(R.string.msg_spilt_order_has_failed);
			}
			// The clone takes quantity minus newQty and the original keeps newQty: quantity 5
			// split at 2 leaves 2 on the original and 3 on the clone. The clone gets global id
			// orderNo*100, a create time one higher and auto-combine off.
			OrderDetail dup = spiltOrder.clone();
			dup.setQuantity(spiltOrder.getQuantity() - newQty);
			spiltOrder.setQuantity(newQty);
			dup.setGlobalId(orderNo * 100);
			dup.setCreateTime(dup.getCreateTime()+1);
			dup.setAutoCombine(false);
			if (automated > 0) {
				manager.getUI().setOrderStatus(spiltOrder, -1);
			}
			// Both details are marked dirty and written, the clone first; only the write for the
			// original passes true as the third flag.
			spiltOrder.setDirty(true);
			dup.setDirty(true);
			OrderDataSource ds=manager.getOrderDataSource();
			ds.updateDetail(dup, false, false, false);
			ds.updateDetail(spiltOrder, false, true, false);
			return activity.getString(R.string.msg_spilt_order_ok);
		}catch(Exception e)
		{
			// The error text carries the exception class and message, is sent to
			// DishManager.eventError and is returned for the toast.
			String err=activity.getString(R.string.msg_spilt_order_exception)+e.getClass().toString()+":"+e.getMessage();
			DishManager.eventError(TAG,err);
			return err;				
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);	
	}

	@Override
	protected void onPostExecute(String result) {
		// Hides the busy view and toasts any non-empty result, whether it reports success or an
		// error.
		if (vBusy != null) {
			vBusy.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(result))
			AlertUtils.showToast(activity, result);
		super.onPostExecute(result);
	}
}

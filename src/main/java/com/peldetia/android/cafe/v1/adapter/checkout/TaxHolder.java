/*
 * Builds and shows a modal dialog where the user enters one of three checkout percentages for a
 * Payment: type 1 is the tax-before charge, type 2 is tax1 and type 3 is tax2. A TaxHolder
 * instance holds the base amount and the percentage being edited. Its two getters compute the
 * charge and the resulting total, and a text watcher refreshes both labels after each edit. OK
 * writes the percentage back to the Payment and Clear writes 0; both then call
 * payment.refresh(true, true), while Cancel changes nothing.
 */
package com.peldetia.android.cafe.v1.adapter.checkout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;

class TaxHolder {

	TextView tvAfter;
	TextView tvAmount;
	TextView tvBefore;

	/**
	 * Base amount that the percentage is applied to; it is set once when the dialog opens.
	 */
	double before;
	/**
	 * Percentage as typed. For a negative tax-before setting it holds the magnitude, and
	 * isNegative supplies the sign.
	 */
	double per;

	boolean isNegative;

	double getAfter() {
		// Base plus the signed percentage: before 200 with per 10 gives 200 * 110 / 100 = 220, or
		// 180 when isNegative is set.
		return before * ((isNegative ? -per : per) + 100) / 100;
	}

	double getAmount() {
		// Only the charge: before 200 with per 10 gives 20, or -20 when isNegative is set, so the
		// total equals before + getAmount() up to floating-point rounding.
		return before * (isNegative ? -per : per) / 100;
	}

	public static void showDialog(final Payment payment, final int type) {
		Activity activity = payment.activity;
		final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		final TaxHolder taxessHolder = new TaxHolder();

		String title = null;
		// A type other than 1, 2 or 3 leaves the title null and both per and before at 0, so the
		// dialog shows zero amounts.
		switch (type) {
		case 1:
			title = payment.activity.getString(R.string.dialog_title_select_before_discount, PrefManager.getTaxBeforeName(activity));
			// A negative configured percentage marks this as a reduction: per stores the
			// getTaxBefore(false) value with its sign flipped, and the OK handler restores the
			// sign.
			if (PrefManager.getTaxBeforePercentage(activity) < 0) {
				// Zero is assigned directly because negating 0.0 yields -0.0, which
				// Double.toString would show as "-0.0" in the hint.
				if (payment.getTaxBefore(false) == 0) {
					taxessHolder.per = 0;
				} else
					taxessHolder.per = -payment.getTaxBefore(false);
				taxessHolder.isNegative = true;
			} else {
				taxessHolder.per = payment.getTaxBefore(false);
				taxessHolder.isNegative = false;
			}

			taxessHolder.before = payment.getTotalAmountForTaxBefore();
			break;
		case 2:
			title = payment.activity.getString(R.string.dialog_title_select_tax1, PrefManager.getTax1Name(activity));
			taxessHolder.per = payment.getTax1();
			taxessHolder.before = payment.getTotalAmountForTax1();
			break;
		case 3:
			title = payment.activity.getString(R.string.dialog_title_select_tax2, PrefManager.getTax2Name(activity));
			taxessHolder.per = payment.getTax2();
			taxessHolder.before = payment.getTotalAmountForTax2();
			break;
		}
		alert.setTitle(title);
		LayoutInflater inflater = payment.activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_tax, null);
		alert.setView(layout);

		taxessHolder.tvAfter = (TextView) layout.findViewById(R.id.textViewAfter);
		taxessHolder.tvBefore = (TextView) layout.findViewById(R.id.textViewBefore);
		taxessHolder.tvAmount = (TextView) layout.findViewById(R.id.textViewAmount);

		// Starting percentage, restored whenever the field is empty or cannot be parsed, so
		// clearing the text brings back the starting amounts.
		final Double orig = taxessHolder.per;

		final EditText editText = (EditText) layout.findViewById(R.id.editTextDiscount);
		// The current value appears only as a hint and the field starts empty, so typing replaces
		// the value instead of appending to it.
		editText.setHint(Double.toString(taxessHolder.per));
		editText.setText("");
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String txt = s.toString();
				if (!TextUtils.isEmpty(txt)) {
					try {
						// A parse failure of any exception type flags the field and falls back to
						// orig instead of keeping the last good entry.
						taxessHolder.per = DishManager.getInstance().parseDouble(txt);
					} catch (Exception e) {
						editText.setError(payment.activity.getString(R.string.msg_invalid_percentage));
						taxessHolder.per = orig;
					}
				} else {
					taxessHolder.per = orig;
				}
				taxessHolder.tvAmount.setText(payment.manager.formatPrice(taxessHolder.getAmount(), true));
				taxessHolder.tvAfter.setText(payment.manager.formatPrice(taxessHolder.getAfter(), true));

			}
		});

		// The labels are filled here because the watcher runs only after the first edit.
		taxessHolder.tvBefore.setText(payment.manager.formatPrice(taxessHolder.before, true));
		taxessHolder.tvAmount.setText(payment.manager.formatPrice(taxessHolder.getAmount(), true));
		taxessHolder.tvAfter.setText(payment.manager.formatPrice(taxessHolder.getAfter(), true));

		alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (type) {
				case 1:
					// Undoes the sign flip made when the dialog opened, so the stored tax-before
					// value gets its negative sign back.
					if(taxessHolder.isNegative){
						payment.setTaxBefore(-taxessHolder.per);
					}else{
						payment.setTaxBefore(taxessHolder.per);	
					}
					break;
				case 2:
					payment.setTax1(taxessHolder.per);
					break;
				case 3:
					payment.setTax2(taxessHolder.per);
					break;
				}
				payment.refresh(true, true);
			}
		});

		alert.setNeutralButton(R.string.button_clear_option, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (type) {
				case 1:
					payment.setTaxBefore(0);
					break;
				case 2:
					payment.setTax1(0);
					break;
				case 3:
					payment.setTax2(0);
					break;
				}
				payment.refresh(true, true);
			}
		});

		alert.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});
		// Back presses and outside touches do not dismiss the dialog, so one of the three buttons
		// must be used.
		alert.setCancelable(false);
		AlertDialog dialog = alert.show();
		if (dialog != null) {
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

}

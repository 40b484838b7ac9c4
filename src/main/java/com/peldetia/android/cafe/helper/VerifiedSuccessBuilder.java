/*
 * Builds a dialog confirming a verified email, with three messages and an OK button. The third
 * message is clickable: from an Activity it asks the SDK UI for a password dialog leading to
 * OrderSetting at NORMAL level, then dismisses the dialog that create stored. create must
 * therefore have run before that click can close the dialog.
 */
package com.peldetia.android.cafe.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;

import com.peldetia.android.R;
import com.peldetia.android.cafe.v1.setup.OrderSetting;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.UserLogin;

public class VerifiedSuccessBuilder extends DialogBuilder {
	
	/**
	 * Set by create and null until then, so the third-message click dismisses only a dialog built
	 * through this builder.
	 */
	private AlertDialog dialog;
	private CharSequence negativeText;
	private OnClickListener clickListener;
	
	public VerifiedSuccessBuilder(Context context) {
		super(context);
		init(context);
	}
	
	private void init(final Context context) {
		negativeText = context.getText(R.string.button_ok);
		
		setTitle(R.string.title_email_verified_successful);
		setIconResource(R.drawable.icon_daily_sales_report);
		
		setMessage1(R.string.msg_email_verified_successful_one);
		setTypefaceMessage1(Typeface.DEFAULT);
		
		setMessage2(R.string.msg_email_verified_successful_two);
		setTypefaceMessage2(Typeface.DEFAULT);
		
		setMessage3(R.string.msg_email_verified_successful_three);
		setTypefaceMessage3(Typeface.DEFAULT, Typeface.BOLD);
		setOnClickListenerMessage3(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// From a non-Activity context the click does nothing, because the password dialog
				// call needs an Activity.
				if (context instanceof Activity) {
					
					Intent intent = new Intent(context, OrderSetting.class);
					DishManager.getInstance().getUI().createPasswordDialog(
							(Activity) context, intent, true, UserLogin.Level.NORMAL);
					
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			}
		});
	}
	
	public void setOnClickListener(OnClickListener listener) {
		clickListener = listener;
	}
	
	@Override
	public AlertDialog create() {
		// negativeText is set only in init, so the OK button is added whenever a label was found.
		// Its click reaches onOkClick only when a listener is set, and the listener is read at
		// click time.
		if (negativeText!=null) {
	        setNegativeButton(this.negativeText, new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (clickListener != null) {
						clickListener.onOkClick(dialog, which);
					} 
				}
			});
		}
		dialog = super.create();
		return dialog;
	}
	
	public interface OnClickListener {
		public void onOkClick(DialogInterface dialog, int which);
	}
	
}

/*
 * Configures a circle-style dialog with verify and later buttons, a title, an icon and one body
 * message. init sets labels, texts and typefaces; create turns each non-null label into a button
 * whose click goes to the OnVerifyClickListener, then lets the parent build the AlertDialog.
 */
package com.peldetia.android.cafe.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;

import com.peldetia.android.R;

public class VerifyEmailBuilder extends CircleDialogBuilder {
	
	/**
	 * The overridden setters store the labels in these fields, and create reads them back.
	 */
	private CharSequence negativeText;
	private CharSequence positiveText;
	private OnVerifyClickListener clickListener;

	public VerifyEmailBuilder(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		
		setNegativeText(context.getText(R.string.button_later));
		setPositiveText(context.getText(R.string.button_verify));
		
		setTitle(R.string.title_receive_auto_daily_sales_report);	
		setIconResource(R.drawable.icon_email_verification);
		
		setIconMessage1(R.string.title_verify_email);
		setIconTypefaceMessage1(Typeface.DEFAULT, Typeface.BOLD);
		setIconTypefaceMessage2(Typeface.DEFAULT, Typeface.BOLD);
		
		setMessage1(R.string.msg_dialog_receive_auto_daily_sales_report);
		setTypefaceMessage1(Typeface.DEFAULT, Typeface.BOLD);
		
		// Besides Messages 2 and 3, the icon's second message is hidden, leaving the icon's first
		// message and Message1.
		setIconVisibilityMessage2(View.GONE);
		setVisibilityMessage2(View.GONE);
		setVisibilityMessage3(View.GONE);
		
	}
	
	@Override
	public void setNegativeText(CharSequence text) {
		negativeText = text;
	}
	
	@Override
	public void setPositiveText(CharSequence text) {
		positiveText = text;
	}
	
	@Override
	public CharSequence getNegativeText() {
		return negativeText;
	}
	
	@Override
	public CharSequence getPositiveText() {
		return positiveText;
	}
	
	public void setOnVerifyClickListener(OnVerifyClickListener listener) {
		clickListener = listener;
	}
	
	@Override
	public AlertDialog create() {
		// A label set to null before create leaves that button out. The listener is read at click
		// time, so one set after create still receives onVerifyClick or onLaterClick.
		if (getPositiveText() != null) {
	        setPositiveButton(getPositiveText(), new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (clickListener != null) {
						clickListener.onVerifyClick(dialog, which);
					} 
				}
			});
		}
		if (getNegativeText() != null) {
			setNegativeButton(getNegativeText(), new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (clickListener != null) {
						clickListener.onLaterClick(dialog, which);
					}
				}
			});
		}
		return super.create();
	}
	
	public interface OnVerifyClickListener {
		public void onVerifyClick(DialogInterface dialog, int which);
		public void onLaterClick(DialogInterface dialog, int which);
	}

}

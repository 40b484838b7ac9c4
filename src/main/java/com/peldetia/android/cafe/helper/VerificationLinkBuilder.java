/*
 * Configures a circle-style dialog that shows an email-verification icon and message and offers
 * open-email and later buttons. The constructor fills title, icon, messages and labels; create
 * then attaches the two buttons, each forwarding its click to the OnVerifyClickListener, before
 * the parent builds the AlertDialog.
 */
package com.peldetia.android.cafe.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;

import com.peldetia.android.R;

public class VerificationLinkBuilder extends CircleDialogBuilder {
	
	/**
	 * The overridden setters store the labels in these fields, and create reads them back.
	 */
	private CharSequence negativeText;
	private CharSequence positiveText;
	private OnVerifyClickListener clickListener;
	
	public VerificationLinkBuilder(Context context) {
		super(context);      
		init(context);
	}
	
	/**
	 * Runs after the parent constructor, so a caller can still change any of these settings before
	 * create.
	 */
	private void init(Context context) {
		setNegativeText(context.getText(R.string.button_later));
		setPositiveText(context.getText(R.string.button_open_email));
		
		setTitle(R.string.title_receive_auto_daily_sales_report);
		setIconResource(R.drawable.icon_email_verification);
		setIconBackgroundResource(R.drawable.premium_oval_light);
		
		setIconMessage1(R.string.msg_sent_verification_email);
		setIconTypefaceMessage1(Typeface.DEFAULT, Typeface.BOLD);
		setIconTypefaceMessage2(Typeface.DEFAULT, Typeface.BOLD);
		
		setMessage1(R.string.msg_verify_receive_auto_daily_sales_report);
		setTypefaceMessage1(Typeface.DEFAULT, Typeface.BOLD);
		
		// Only Message1 stays in the body; Messages 2 and 3 are hidden.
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
		// A label set to null before create leaves that button out. Each handler reads
		// clickListener when clicked, so a listener set after create is still used; with none set,
		// the click calls nothing here.
		if (getPositiveText() != null) {
	        setPositiveButton(getPositiveText(), new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (clickListener != null) {
						clickListener.onOpenEmailClick(dialog, which);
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
		public void onOpenEmailClick(DialogInterface dialog, int which);
		public void onLaterClick(DialogInterface dialog, int which);
	}
}

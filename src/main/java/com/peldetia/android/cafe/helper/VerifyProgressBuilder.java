/*
 * Sets up a progress dialog with an account-verification title and message and a single cancel
 * button. create attaches that button, forwarding clicks to the OnClickListener's onCancel, and
 * then builds through the parent progress builder.
 */
package com.peldetia.android.cafe.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;

import com.peldetia.android.R;

public class VerifyProgressBuilder extends ProgressDialogBuilder {

	private CharSequence cancelText;
	private OnClickListener clickListener;
	
	public VerifyProgressBuilder(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		cancelText = context.getText(R.string.button_cancel);
		
		setTitle(R.string.title_verifying_account);
		setMessage(context.getString(R.string.msg_verifying_account));
		setTypefaceMessage(Typeface.DEFAULT, Typeface.BOLD);
		
	}
	
	public void setOnClickListener(OnClickListener listener) {
		clickListener = listener;
	}
	
	@Override
	public AlertDialog create() {
		
		// cancelText is assigned only in init, so the button is added whenever a label was found;
		// the listener is read at click time and may be set after create.
		if (cancelText != null) {
			setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (clickListener!=null) {
						clickListener.onCancel(dialog, which);
					}
				}
			});
		}
		
		return super.create();
	}
	
	public interface OnClickListener {
		public void onCancel(DialogInterface dialog, int which);
	}
	
	

}

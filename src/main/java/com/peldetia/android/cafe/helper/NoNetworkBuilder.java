/*
 * Error-styled dialog telling the user there is no network connection, with a Retry button and a
 * Cancel button whose clicks go to one OnClickListener. The cancel label can be replaced, or set
 * to null to leave the dialog without a cancel button.
 */
package com.peldetia.android.cafe.helper;

import android.content.Context;
import android.content.DialogInterface;

import com.peldetia.android.R;

public class NoNetworkBuilder extends ErrorDialogBuilder {

	public NoNetworkBuilder(Context context) {
		super(context);
	}

	@Override
	protected void init() {
		super.init();
		setMessageTitle(R.string.title_no_network);
		setMessageMessage1(R.string.msg1_no_network);
		setMessageMessage2(R.string.msg2_no_network);
		setPositiveText(getContext().getString(R.string.button_retry));
		setNegativeText(getContext().getString(R.string.button_cancel));
	}

	/**
	 * The empty default bodies let a caller override just one of the two callbacks.
	 */
	public abstract static class AbsClickListener implements OnClickListener {

		public void onRetryClick(DialogInterface dialog, int which) {}
		public void onCancelClick(DialogInterface dialog, int which) {}
	}

	public interface OnClickListener {

		public void onRetryClick(DialogInterface dialog, int which);
		public void onCancelClick(DialogInterface dialog, int which);
	}

	/**
	 * Retry is the positive button and Cancel the negative one.
	 */
	public void setOnClickListener(final OnClickListener listener) {
		addMessageDialogListener(new MessageDialogListener() {

			@Override
			public void onPositiveClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onRetryClick(dialog, which);
				}
			}

			@Override
			public void onNegativeClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onCancelClick(dialog, which);
				}
			}
		});
	}

	public void setCancelText(String text) {
		setNegativeText(text);
	}
}

/*
 * General message dialog built on DialogBuilder: a title, up to three message lines and up to
 * three buttons, set through chainable setters. A button appears only when its text is non-null,
 * and a message line whose text is empty is hidden. Clicks go to one MessageDialogListener.
 * Subclasses preset icon, texts and colors by overriding init(), which the constructor runs.
 */
package com.peldetia.android.cafe.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

public class MessageDialogBuilder extends DialogBuilder {

	private CharSequence positiveText;
	private CharSequence negativeText;
	private CharSequence neutralText;

	private CharSequence message1Text;
	private CharSequence message2Text;
	private CharSequence message3Text;

	private boolean cancelable;
	private boolean cancelableOutside;

	private MessageDialogListener messageDialogListener;

	/**
	 * The dialog made by the last create call, which show() reuses instead of building another.
	 */
	private AlertDialog dialog;

	public MessageDialogBuilder(Context context) {
		super(context);
		init();
	}

	/**
	 * Sets the defaults: no buttons, no message lines, cancelable by back but not by a touch
	 * outside. Overrides call super first and then apply their own presets.
	 */
	protected void init() {
		positiveText = null;
		negativeText = null;
		neutralText = null;
		message1Text = null;
		message2Text = null;
		message3Text = null;
		setMessageCancelable(true);
		setMessageCancelableOutside(false);
	}

	/**
	 * Created with builder.new MessageDialogListener() { ... }. Every callback closes the dialog,
	 * so an override only needs the callbacks it cares about and may call super for the close.
	 */
	public class MessageDialogListener implements OnClickListener {

		@Override
		public void onPositiveClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}

		@Override
		public void onNeutralClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}

		@Override
		public void onNegativeClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}

		/**
		 * Called when back or an outside touch cancels the dialog, which is then already closed.
		 */
		public void onCancel(DialogInterface dialog) {
		}
	}

	public MessageDialogBuilder addMessageDialogListener(MessageDialogListener listener) {
		this.messageDialogListener = listener;
		return this;
	}

	public MessageDialogBuilder setMessageTitle(int resId) {
		setTitle(resId);
		return this;
	}

	public MessageDialogBuilder setMessageTitle(String text) {
		setTitle(text);
		return this;
	}

	public MessageDialogBuilder setMessageMessage1(int resId) {
		message1Text = getContext().getText(resId);
		setMessage1(resId);
		return this;
	}

	public MessageDialogBuilder setMessageMessage1(String text) {
		message1Text = text;
		setMessage1(text);
		return this;
	}

	public MessageDialogBuilder setMessageMessage2(int resId) {
		message2Text = getContext().getText(resId);
		setMessage2(resId);
		return this;
	}

	public MessageDialogBuilder setMessageMessage2(String text) {
		message2Text = text;
		setMessage2(text);
		return this;
	}

	public MessageDialogBuilder setMessageMessage3(int resId) {
		message3Text = getContext().getText(resId);
		setMessage3(resId);
		return this;
	}

	public MessageDialogBuilder setMessageMessage3(String text) {
		message3Text = text;
		setMessage3(text);
		return this;
	}

	/**
	 * Passing null leaves the dialog without that button.
	 */
	public MessageDialogBuilder setPositiveText(String text) {
		this.positiveText = text;
		return this;
	}

	public MessageDialogBuilder setNegativeText(String text) {
		this.negativeText = text;
		return this;
	}

	public MessageDialogBuilder setNeutralText(String text) {
		this.neutralText = text;
		return this;
	}

	/**
	 * False makes back and outside touches ignored, so only a button closes the dialog.
	 */
	public MessageDialogBuilder setMessageCancelable(boolean cancelable) {
		this.cancelable = cancelable;
		setCancelable(cancelable);
		return this;
	}

	/**
	 * Applied in create; it has effect only while the dialog is cancelable.
	 */
	public MessageDialogBuilder setMessageCancelableOutside(boolean cancelableOutside) {
		this.cancelableOutside = cancelableOutside;
		return this;
	}

	@Override
	public AlertDialog create() {
		setVisibleMessage1(!TextUtils.isEmpty(message1Text));
		setVisibleMessage2(!TextUtils.isEmpty(message2Text));
		setVisibleMessage3(!TextUtils.isEmpty(message3Text));

		// The listener is read at click time, so one added after create still gets the clicks.
		if (positiveText != null) {
			setPositiveButton(positiveText, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (messageDialogListener != null) {
						messageDialogListener.onPositiveClick(dialog, which);
					}
				}
			});
		}
		if (negativeText != null) {
			setNegativeButton(negativeText, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (messageDialogListener != null) {
						messageDialogListener.onNegativeClick(dialog, which);
					}
				}
			});
		}
		if (neutralText != null) {
			setNeutralButton(neutralText, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (messageDialogListener != null) {
						messageDialogListener.onNeutralClick(dialog, which);
					}
				}
			});
		}

		setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (messageDialogListener != null) {
					messageDialogListener.onCancel(dialog);
				}
			}
		});

		dialog = super.create();
		// setCanceledOnTouchOutside(true) would also make the dialog cancelable, so it is only
		// turned on for a cancelable dialog.
		dialog.setCanceledOnTouchOutside(cancelable && cancelableOutside);
		return dialog;
	}

	/**
	 * Shows the dialog from the last create call, creating one first if there is none yet.
	 */
	@Override
	public AlertDialog show() {
		if (dialog == null) {
			create();
		}
		dialog.show();
		return dialog;
	}
}

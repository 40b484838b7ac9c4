/*
 * Message dialog asking for a menu code, with a code field added below the message lines. Enter
 * passes the typed code, trimmed, to the listener; Request code and Cancel only report the click.
 * An error message, when set, is shown in red above the field.
 */
package com.peldetia.android.cafe.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.peldetia.android.R;

public class MenuCodeBuilder extends MessageDialogBuilder {

	private EditText editTextCode;

	public MenuCodeBuilder(Context context) {
		super(context);
	}

	@Override
	protected void init() {
		super.init();
		setMessageTitle(R.string.dialog_menu_code_title);
		setMessageMessage1(R.string.dialog_menu_code_msg);
		setTextColorMessage2(Color.RED);
		setPositiveText(getContext().getString(R.string.button_ok));
		setNeutralText(getContext().getString(R.string.button_request_code));
		setNegativeText(getContext().getString(R.string.button_cancel));

		editTextCode = new EditText(getContext());
		editTextCode.setSingleLine(true);
		editTextCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		editTextCode.setHint(R.string.dialog_menu_code_hint);

		// The field goes at the end of the layout's message area, or of the root when the layout
		// has no such area.
		View container = view.findViewById(R.id.backgroundLayout);
		if (!(container instanceof ViewGroup)) {
			container = view;
		}
		if (container instanceof ViewGroup) {
			((ViewGroup) container).addView(editTextCode, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	public interface OnClickListener {

		public void onEnterClick(DialogInterface dialog, int which, String code);
		public void onRequestCodeClick(DialogInterface dialog, int which);
		public void onCancelClick(DialogInterface dialog, int which);
	}

	/**
	 * Enter is the positive button, Request code the neutral one and Cancel the negative one.
	 */
	public void setOnClickListener(final OnClickListener listener) {
		addMessageDialogListener(new MessageDialogListener() {

			@Override
			public void onPositiveClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onEnterClick(dialog, which, editTextCode.getText().toString().trim());
				}
			}

			@Override
			public void onNeutralClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onRequestCodeClick(dialog, which);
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

	/**
	 * Fills the code field; null leaves it empty.
	 */
	public void setCode(String code) {
		editTextCode.setText(code == null ? "" : code);
		editTextCode.setSelection(editTextCode.getText().length());
	}

	/**
	 * Null or empty hides the error line.
	 */
	public void setErrorMessage(String errorMessage) {
		setMessageMessage2(errorMessage);
	}

	@Override
	public AlertDialog create() {
		AlertDialog dialog = super.create();
		// Keeps the keyboard open so the code can be typed at once.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		return dialog;
	}
}

package com.peldetia.android.cafe.setup;

import android.app.Activity;
import android.widget.EditText;

/**
 * Base of the setup screens. Each screen decides who may edit it and how messages are shown; the
 * number parsers are shared with the SetupChildAbstract pages hosted on the screen.
 */
public abstract class SetupActivityAbstract extends Activity {

	/**
	 * False makes the screen read-only: its widgets are disabled and nothing is saved.
	 */
	public abstract boolean isAdmin();

	public abstract void showToast(String msg);

	/**
	 * The field's trimmed text as an int, or -1 when it is empty or not a whole number, so the
	 * caller's range check reports it as invalid.
	 */
	public int parseInt(EditText editText) {
		try {
			return Integer.parseInt(editText.getText().toString().trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * The field's trimmed text as a double, 0 when it is empty (callers check empty fields of
	 * switched-on values themselves), or -1 when it is not a number.
	 */
	public double parseDouble(EditText editText) {
		try {
			String text = editText.getText().toString().trim();
			return text.isEmpty() ? 0 : Double.parseDouble(text);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}

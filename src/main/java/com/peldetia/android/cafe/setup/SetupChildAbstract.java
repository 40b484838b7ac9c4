package com.peldetia.android.cafe.setup;

import android.widget.EditText;

/**
 * Base of a settings page that lives inside a SetupActivityAbstract screen and works on that
 * screen's views. The host loads, checks and saves the page through these methods. Admin rights,
 * toasts and number parsing all come from the host.
 */
public abstract class SetupChildAbstract {

	protected SetupActivityAbstract activity;

	public SetupChildAbstract(SetupActivityAbstract activity) {
		this.activity = activity;
	}

	/**
	 * Fills the page's widgets from the stored settings.
	 */
	public abstract void load();

	/**
	 * Writes the widgets back to the stored settings. Call it only after check() found no error.
	 */
	public abstract void save();

	/**
	 * Validates the widgets and returns the error text, empty when everything is valid.
	 */
	public abstract StringBuilder check();

	/**
	 * Called when the host leaves without saving, for a page that has to undo something.
	 */
	public abstract void cancel();

	/**
	 * Called when the host expands (true) or collapses (false) the page.
	 */
	public abstract void expand(boolean expand);

	public boolean isAdmin() {
		return activity.isAdmin();
	}

	public void showToast(String msg) {
		activity.showToast(msg);
	}

	public int parseInt(EditText editText) {
		return activity.parseInt(editText);
	}

	public double parseDouble(EditText editText) {
		return activity.parseDouble(editText);
	}

	/**
	 * True for an IPv4 address of four dot-separated numbers from 0 to 255, such as
	 * "192.168.1.100". Anything else, such as a host name or an address with spaces, gives false,
	 * because the text is stored as it was typed.
	 */
	public boolean checkValidIP(String ip) {
		if (ip == null) {
			return false;
		}
		String[] parts = ip.split("\\.", -1);
		if (parts.length != 4) {
			return false;
		}
		for (String part : parts) {
			// Up to three digits keeps parseInt within range and rejects signs and spaces.
			if (!part.matches("[0-9]{1,3}")) {
				return false;
			}
			if (Integer.parseInt(part) > 255) {
				return false;
			}
		}
		return true;
	}
}

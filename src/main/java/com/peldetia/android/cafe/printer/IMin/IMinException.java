/*
 * Checked exception holding only a message, thrown by iMinUtil's guards.
 */
package com.peldetia.android.cafe.printer.IMin;

public class IMinException extends Exception {
	public IMinException(String message) {
		super(message);
	}
}

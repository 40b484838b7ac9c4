package com.welnetia.sdk.data;

/**
 * Checked exception carrying a numeric code and a message; getMessage() returns the same message.
 */
public class ErrorException extends Exception {
	private static final long serialVersionUID = 4471958253079123462L;

	public int code;
	public String msg;

	public ErrorException(int code, String msg) {
		super(msg);
		this.code = code;
		this.msg = msg;
	}
}

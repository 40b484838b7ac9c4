/*
 * Checked exception that carries only a message string.
 */
package com.welnetia.sdk.network;

public class DecodeException extends Exception {
	private static final long serialVersionUID = -1689585647962816025L;

	public DecodeException(String msg) {
        super(msg);
    }
}

/*
 * Checked exception that carries only a message; it adds no fields.
 */
package com.welnetia.sdk.network;

public class NoAckException extends Exception {
	private static final long serialVersionUID = -1689585647962816025L;

	public NoAckException(String msg) {
        super(msg);
    }
}

package com.welnetia.member.sdk.parse;

/**
 * The ParseException thrown by this package's Parse types. It is a com.parse.ParseException, so a
 * catch of the com.parse type also catches it, and getCode keeps the code of the error it wraps.
 */
public class ParseException extends com.parse.ParseException {

    /**
     * Wraps an error from the Parse SDK with the same code and message.
     */
    ParseException(com.parse.ParseException cause) {
        super(cause.getCode(), cause.getMessage(), cause);
    }
}

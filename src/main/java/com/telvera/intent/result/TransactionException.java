/*
 * Unchecked exception carrying a message plus separate reason and help texts that are kept in
 * final fields. The KEY_ constants are built like the other result types' keys, from the fully
 * qualified class name plus a suffix.
 */
package com.telvera.intent.result;

public class TransactionException extends RuntimeException {

    public static final String KEY_REASON = TransactionException.class.getName() + ".reason";
    public static final String KEY_HELP = TransactionException.class.getName() + ".help";
    public static final String KEY_MESSAGE = TransactionException.class.getName() + ".message";
    public static final String KEY_CAUSE = TransactionException.class.getName() + ".cause";

    private final String mReason;
    private final String mHelp;

    /**
     * With a non-null cause, the cause's stack frames replace the ones captured here; a null cause
     * keeps the trace recorded at construction.
     */
    public TransactionException(Throwable cause, String message, String reason, String help) {
        super(message);
        if (cause != null) {
            setStackTrace(cause.getStackTrace());
        }
        mReason = reason;
        mHelp = help;
    }

    /**
     * Same as the full constructor with a null cause, so the trace is this exception's own.
     */
    public TransactionException(String message, String reason, String help) {
        this(null, message, reason, help);
    }

    public String getReason() {
        return mReason;
    }

    public String getHelp() {
        return mHelp;
    }
}

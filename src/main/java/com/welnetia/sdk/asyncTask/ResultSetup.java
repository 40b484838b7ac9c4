/*
 * Pairs a message with a Type that labels what kind of result or follow-up the message describes,
 * e.g. a warning or a toast.
 */
package com.welnetia.sdk.asyncTask;

public class ResultSetup {
    public String msg;
    public Type type;
    public enum Type
    {
        MSG,
        WARNING,
        BACKGROUND,
        CRITICAL,
        ASK_IP,
        TOAST,
        CONFIG_TIME,
        SYNC_MENU,
        ENABLE_NETWORK,
        CONFIG_CONTROLLER,
        RESET,
        INVALID_SESSION_TOKEN
    };

    public ResultSetup(String msg, Type type) {
        this.msg = msg;
        this.type = type;
    }
}

/*
 * Checks whether the terminal is ready by sending the NETS function code "55" with no fields. It
 * differs from NetsPos only in its fixed timeout and command name, and each callback defers to the
 * parent.
 */
package com.peldetia.android.cafe.payment.NetsTerminal.data;

import android.app.Activity;

import com.peldetia.android.cafe.payment.NetsTerminal.AsyncNetsTerminal;

public class NetsTerminalStatus extends NetsPos
{
    /**
     * Returned by getTimeout in place of the inherited value, in whatever unit NetsPos uses for
     * its timeouts.
     */
    static final int TIMEOUT = 3000;
    static String PING_FUNCTION_CODE = "55";
    public NetsTerminalStatus(){
        super();
        MessageTransmit mt = new MessageTransmit(PING_FUNCTION_CODE);
        this.setTransmit(mt);
    }

    @Override
    public void onSuccess(Activity ctx, boolean isRefund) {
        super.onSuccess(ctx, isRefund);
    }

    @Override
    public void onFail(AsyncNetsTerminal terminal, Activity ctx, boolean isRefund, String message) {
        super.onFail(terminal, ctx, isRefund, message);
    }

    @Override
    public boolean isSuccess() {
        return super.isSuccess();
    }

    @Override
    public String getResponseMsg() {
        return super.getResponseMsg();
    }

    @Override
    public int getTimeout() {
        return TIMEOUT;
    }

    @Override
    public String commandName(){
        return "Check Terminal Ready";
    }
}

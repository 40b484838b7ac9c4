/*
 * Sends the NETS function code "81" with no extra fields. On success it logs the whole terminal
 * response through DishManager before the usual NetsPos handling; the other callbacks simply defer
 * to NetsPos.
 */
package com.peldetia.android.cafe.payment.NetsTerminal.data;

import android.app.Activity;

import com.peldetia.android.cafe.payment.NetsTerminal.AsyncNetsTerminal;
import com.welnetia.sdk.DishManager;

public class NetsSettlement extends NetsPos {
    static String LOGON_FUNCTION_CODE = "81";
    public NetsSettlement(){
        MessageTransmit mt = new MessageTransmit(LOGON_FUNCTION_CODE);
        setTransmit(mt);
    }

    @Override
    public void onSuccess(Activity ctx, boolean isRefund) {
        // The null check keeps a missing response from breaking the log call before the parent
        // handler runs.
        if(response != null)
            DishManager.eventInfo("NetsPos", response.toString());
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
    public String commandName() {
        return "NETS Settlement";
    }
}

/*
 * Runs an UpdateApp check when broadcast, with the first constructor flag set to true.
 */
package com.peldetia.android.cafe.updateApp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peldetia.android.cafe.updateApp.business.UpdateApp;

public class UpdateExecutionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Differs from UpdateNotifyReceiver only in this first flag.
        UpdateApp updateApp = new UpdateApp(context,true, false, false);
        updateApp.execute();
    }
}

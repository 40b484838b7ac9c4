/*
 * Asks the user, through an alert dialog and an alarm sound, whether to grant a new client, shown
 * by device ID and address, and hands the answer to a caller that is waiting for it. onPreExecute
 * shows the dialog on the UI thread. doInBackground waits on the result lock until the grant,
 * reject or cancel handler sets the answer and calls notify. onPostExecute copies the answer into
 * the caller's retVal and notifies on it. If the dialog cannot be shown, failedToShow lets the
 * background thread skip the wait, and the answer stays false.
 */
package com.peldetia.android.cafe.asyncTask;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;

import com.peldetia.android.R;
import com.welnetia.sdk.data.ClientInfo;

import java.util.concurrent.atomic.AtomicBoolean;

public class AsyncTaskAskPermission extends AsyncTask<Integer, String, String> {
    Context context;
    /**
     * Serves as both the answer and the lock shared by the dialog handlers and the background
     * thread; it starts false.
     */
    AtomicBoolean result;
    AtomicBoolean retVal;
    ClientInfo clientInfo;
    /**
     * Set only when showing the dialog throws, and read by doInBackground under the same lock.
     */
    boolean failedToShow;

    public AsyncTaskAskPermission(Context context, ClientInfo clientInfo, AtomicBoolean retVal) {
        this.context = context;
        this.result = new AtomicBoolean(false);
        this.retVal = retVal;
        this.clientInfo = clientInfo;
    }


    private void showDialogAskPermission(Context context) {
        // The sound falls back from alarm to notification to ringtone, and none plays if no
        // default exists.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (notification == null) {
            notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (notification == null) {
                notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }

        final Ringtone ringtoneToStop;
        if (notification != null) {
            ringtoneToStop = RingtoneManager.getRingtone(context, notification);
            ringtoneToStop.play();
        } else
            ringtoneToStop = null;

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.dialog_new_client_title);
            builder.setMessage(context.getString(R.string.dialog_new_client_msg, clientInfo.getDeviceId(), clientInfo.getAddress()));

            builder.setPositiveButton(R.string.button_grant, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (ringtoneToStop != null)
                        ringtoneToStop.stop();

                    // notify must be called while holding the lock, which is why every handler
                    // sets and notifies inside a synchronized block.
                    synchronized (result) {
                        result.set(true);
                        result.notify();
                    }
                }
            })
                    .setNegativeButton(R.string.button_reject, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (ringtoneToStop != null)
                                ringtoneToStop.stop();

                            synchronized (result) {
                                result.set(false);
                                result.notify();
                            }
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // Dismissing with back or a touch outside counts as a rejection.
                        public void onCancel(DialogInterface dialog) {
                            if (ringtoneToStop != null)
                                ringtoneToStop.stop();

                            synchronized (result) {
                                result.set(false);
                                result.notify();
                            }
                        }
                    });

            android.app.AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception ex) {
            // If building or showing the dialog fails, the sound is stopped and the task ends at
            // once with false.
            if (ringtoneToStop != null)
                ringtoneToStop.stop();

            synchronized (result) {
                result.set(false);
                failedToShow = true;
                result.notify();
            }
        }
    }

    @Override
    protected void onPreExecute() {
        // The dialog is set up before the background step starts, so failedToShow is already set
        // when doInBackground reads it.
        showDialogAskPermission(context);
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Integer... params) {
        synchronized (result) {
            try {
                // The background thread sleeps until a dialog button or cancel calls notify on the
                // same lock; if the dialog is never answered, the task never finishes.
                if (!failedToShow)
                    result.wait();
            } catch (InterruptedException e) {
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        synchronized (retVal) {
            // This runs on the UI thread and wakes a caller that is blocked waiting on retVal.
            retVal.set(result.get());
            retVal.notify();
        }
        super.onPostExecute(s);
    }
}

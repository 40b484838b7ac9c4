/*
 * Fetches the Dropbox account for a given client off the UI thread and reports it to a callback on
 * the UI thread. doInBackground stores a caught DbxException in a field rather than throwing it,
 * and onPostExecute reads that field to choose onError or onComplete.
 */
package com.peldetia.android.cafe.v1.setup;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

/**
 * Async task to get current {@link com.dropbox.core.v2.users.FullAccount} for the client.
 */
class GetCurrentAccountTask extends AsyncTask<Void, Void, FullAccount> {

    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    private Exception mException;

    public interface Callback {
        void onComplete(FullAccount result);
        void onError(Exception e);
    }

    GetCurrentAccountTask(DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(FullAccount result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onComplete(result);
        }
    }

    @Override
    protected FullAccount doInBackground(Void... params) {
        try {
            return mDbxClient.users().getCurrentAccount();
        } catch (DbxException e) {
            mException = e;
        }

        // Reached only after a caught DbxException, so mException is set and onPostExecute sends
        // the error rather than this null.
        return null;
    }
}

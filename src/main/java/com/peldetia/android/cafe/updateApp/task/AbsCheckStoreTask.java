/*
 * Base for background checks that run on their own thread: start() calls run, which calls the
 * subclass's execute off the main thread, while mHandler, bound to the main looper, lets execute
 * post results to mListener on the UI thread.
 */
package com.peldetia.android.cafe.updateApp.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class AbsCheckStoreTask extends Thread {
    public static final String TAG = AbsCheckStoreTask.class.getSimpleName();

    protected Context mContext;
    protected Handler mHandler;
    protected AbsCheckStoreListener mListener;

    public interface AbsCheckStoreListener {
        void onCheckStoreAlready(boolean alreadyStored);
    }

    public void addAbsCheckStoreListener(AbsCheckStoreListener listener){
        mListener = listener;
    }

    public AbsCheckStoreTask(Context context){
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
    }

    public abstract void execute();

    @Override
    public void run() {
        execute();
    }
}

/*
 * Reads the number of new dishes in the current order on a background thread and posts it to the
 * listener on the main thread. Unlike the other tasks, its Handler is made inside run() from the
 * main Looper, so the task can be constructed on any thread. Nothing is posted when there is no
 * current order, no DishManager or no listener.
 */
package com.peldetia.android.cafe.selfOrder.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.peldetia.android.cafe.selfOrder.SelfOrderHelper;
import com.welnetia.sdk.DishManager;

public class TaskUpdateOrderCount extends Thread
{
    private Context mContext;
    private DishManager mDishManager;

    public interface TaskUpdateOrderCountListener
    {
        void onOrderCountAlready(int count);
    }

    private TaskUpdateOrderCountListener mListener;
    public void addTaskUpdateOrderCountListener(TaskUpdateOrderCountListener listener)
    {
        this.mListener = listener;
    }

    public TaskUpdateOrderCount(final Context context)
    {
        this.mContext = context;
        mDishManager = DishManager.getInstance();
    }

    @Override
    public void run()
    {
        if(mDishManager != null && SelfOrderHelper.mOrder != null)
        {
            // The count is read on the worker thread and captured as final, so the posted runnable
            // delivers this value even if the order changes before it runs.
            final int orderCount = SelfOrderHelper.mOrder.getNewDishCount(false);

            if(mListener != null)
            {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        mListener.onOrderCountAlready(orderCount);
                    }
                });
            }
        }
    }
}

/*
 * Runs a menu search on a background thread. It filters SelfOrderHelper.mListCategoryPriceDish by
 * the search key through prepareDatasView, then, on the Handler of the constructing thread,
 * dismisses the progress dialog and delivers the result list to the listener.
 */
package com.peldetia.android.cafe.selfOrder.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.peldetia.android.cafe.helper.ActivityHelper;
import com.peldetia.android.cafe.selfOrder.SelfOrderHelper;
import com.welnetia.sdk.DishManager;

import java.util.ArrayList;

public class TaskSearchMenu extends Thread
{
    private Context            mContext;
    private String            mSearchKey;

    private Handler            mHandler;
    private TaskSearchMenuListener mListener;

    private DishManager mDishManager;
    private ProgressDialog mProgressDialog;

    public interface TaskSearchMenuListener
    {
        void onSearchResultAlready(ArrayList<ArrayList> list);
    }

    public void addTaskSearchMenuListener(TaskSearchMenuListener listener)
    {
        this.mListener = listener;
    }

    public TaskSearchMenu(final Context context, final String key)
    {
        this.mContext = context;
        this.mSearchKey = key;


        // Bound to the constructing thread's Looper, so the result callback runs on that thread.
        mHandler = new Handler();
        mDishManager = DishManager.getInstance();

        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setIndeterminate(true);
    }

    @Override
    public void run()
    {
        // The search flag is true and the key is passed, unlike the full list load, which passes
        // false and null.
        final ArrayList resultList = SelfOrderHelper.prepareDatasView(SelfOrderHelper.mListCategoryPriceDish, false, true, mSearchKey);

        // With no listener nothing is posted, so the progress dialog is not dismissed by this task
        // either.
        if (mListener != null)
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    ActivityHelper.dismissDialog(mProgressDialog);

                    mListener.onSearchResultAlready(resultList);
                }
            });
        }
    }
}

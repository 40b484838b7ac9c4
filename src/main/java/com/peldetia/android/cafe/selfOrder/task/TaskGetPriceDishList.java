/*
 * Loads the menu categories from DishManager on a background thread and wraps each non-empty one
 * in a CategoryPriceDish. It runs them through SelfOrderHelper.prepareDatasView and hands the
 * fourth element of that result to the listener as the price-dish list, posted through a Handler
 * bound to the thread that constructed the task. When the result is null or does not have exactly
 * four elements, the listener receives null.
 */
package com.peldetia.android.cafe.selfOrder.task;

import android.content.Context;
import android.os.Handler;

import com.peldetia.android.cafe.adapter.CategoryPriceDish;
import com.peldetia.android.cafe.selfOrder.SelfOrderHelper;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.CategoryGroup;
import com.welnetia.sdk.data.PriceDish;

import java.util.ArrayList;
import java.util.List;

public class TaskGetPriceDishList extends Thread
{
    private Context            mContext;
    private Handler            mHandler;
    private TaskGetPriceDishListListener mListener;

    private DishManager mDishManager;

    public interface TaskGetPriceDishListListener
    {
        void onPriceDishListAlready(ArrayList<PriceDish> list);
    }

    public void addTaskGetPriceDishListListener(TaskGetPriceDishListListener listener)
    {
        this.mListener = listener;
    }

    public TaskGetPriceDishList(final Context context)
    {
        this.mContext = context;
        // This binds to the constructing thread's Looper, so the task must be created on a thread
        // that has one.
        mHandler = new Handler();

        mDishManager = DishManager.getInstance();
    }

    @Override
    public void run()
    {
        List<CategoryGroup> list = mDishManager.listCategory();

        List<CategoryPriceDish> listCate = new ArrayList<>();
        for (CategoryGroup cg: list)
        {


            // Categories with a count of 0 get no entry.
            if (cg.getCount() > 0)
            {
                CategoryPriceDish dish = new CategoryPriceDish(mDishManager, cg, null, true, null);
                listCate.add(dish);
            }

        }

        // Only index 3 of this result is used below, cast without a check to a list of PriceDish.
        final ArrayList datas = SelfOrderHelper.prepareDatasView(listCate, false, false, null);

        if (mHandler != null)
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The listener is read when the posted runnable runs; if it is null then, the
                    // result is dropped.
                    if(mListener != null)
                    {
                        if(datas != null && datas.size() == 4)
                        {
                            mListener.onPriceDishListAlready((ArrayList<PriceDish>) datas.get(3));
                        }
                        else{
                            mListener.onPriceDishListAlready(null);
                        }
                    }
                }
            });
        }
    }
}

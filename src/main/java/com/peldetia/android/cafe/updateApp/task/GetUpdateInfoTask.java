/*
 * Fetches update information on a worker thread and reports it on the main thread. run calls
 * UpdateAppData.getUpdateInfo synchronously with the request given to the constructor. It then
 * posts either onResultAlready with the content object or onErrorAlready with the whole response
 * through a main-looper Handler. The listener is read inside run, so it must be added before
 * start, and if none is set the result is dropped.
 */
package com.peldetia.android.cafe.updateApp.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.peldetia.android.cafe.helper.restful.model.ResultResponse;
import com.peldetia.android.cafe.updateApp.data.UpdateAppData;
import com.peldetia.android.cafe.updateApp.model.UpdateInfoRequest;
import com.peldetia.android.cafe.updateApp.model.UpdateInfoResponse;

public class GetUpdateInfoTask extends Thread {
    public static final String TAG = GetUpdateInfoTask.class.getSimpleName();

    private Context mContext;
    private Handler mHandler;
    private UpdateInfoRequest mRequest;
    /**
     * Written on the worker thread before the callbacks are posted, then read inside them on the
     * main thread.
     */
    private ResultResponse<UpdateInfoResponse> mResultResponse;
    private UpdateAppData mUpdateData;
    private GetUpdateInfoTaskListener mListener;

    public interface GetUpdateInfoTaskListener {
        void onResultAlready(UpdateInfoResponse response);

        void onErrorAlready(ResultResponse<UpdateInfoResponse> errResponse);
    }

    public void addGetUpdateInfoTaskListener(GetUpdateInfoTaskListener listener) {
        this.mListener = listener;
    }

    public GetUpdateInfoTask(Context context, UpdateInfoRequest request) {
        mContext = context;
        this.mRequest = request;
        mHandler = new Handler(Looper.getMainLooper());

        mUpdateData = new UpdateAppData(mContext);
    }

    @Override
    public void run() {
        // load update info data
        mResultResponse = mUpdateData.getUpdateInfo(this.mRequest);
        // A response without a content object is treated as an error, whatever else it holds.
        if (mResultResponse.getContentObject() != null) {
            if (mListener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onResultAlready(mResultResponse.getContentObject());
                    }
                });
            }
        } else {
            if (mListener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onErrorAlready(mResultResponse);
                    }
                });
            }
        }
    }
}

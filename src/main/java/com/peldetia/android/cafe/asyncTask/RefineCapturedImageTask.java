/*
 * Runs on its own thread to refine a captured image with BitmapUtils and write it back to the same
 * path, while a non-cancelable progress dialog is shown. The constructor shows the dialog, so the
 * task has to be built on the main thread. The listener should be added before start(). The result
 * is posted to the main looper, which dismisses the dialog and hands the listener the final Uri.
 * When refining is skipped or returns no bitmap, the listener receives the original Uri.
 */
package com.peldetia.android.cafe.asyncTask;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.BitmapUtils;

public class RefineCapturedImageTask extends Thread {

    public interface RefineCapturedImageTaskListener {
        void onRefinedAlready(Uri imageUri);
    }

    private RefineCapturedImageTaskListener mListener;

    /**
     * Keeps a single listener, so a later call replaces the earlier one.
     */
    public void addRefineCapturedImageTaskListener(RefineCapturedImageTaskListener listener) {
        mListener = listener;
    }

    private Context mContext;
    private Uri mImageUri;
    private ProgressDialog mProgressDialog;

    /**
     * The dialog appears at construction, before start() is called.
     */
    public RefineCapturedImageTask(Context context, Uri imageUri) {
        mContext = context;
        mImageUri = imageUri;
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(mContext.getString(R.string.captured_photo_in_progress));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @Override
    public void run() {
        /**
         * perform refine image resources heavy job here
         */
        if (mImageUri != null && !TextUtils.isEmpty(mImageUri.getPath())) {
            // 512 and 512 are passed as the refine limits for this capture.
            Bitmap bitmap = BitmapUtils.refineCapturedBitmap(mImageUri.getPath(), 512, 512);
            if (bitmap != null) {
                // The listener gets whatever Uri saveBitMapToFile returns in place of the
                // original.
                mImageUri = BitmapUtils.saveBitMapToFile(bitmap, mImageUri.getPath());
            }
        }
        // The dialog and listener are UI work, so they are posted to the main thread. This runs
        // even when no refining happened, so the dialog is dismissed on every path.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();
                if (mListener != null) {
                    mListener.onRefinedAlready(mImageUri);
                }

            }
        });

    }
}

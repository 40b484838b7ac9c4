/*
 * Downloads an APK on a worker thread and hands it to the installer, with a web page as fallback.
 * run downloads through InstallApk into a timestamp-named file. With a path it checks the
 * unknown-source setting and, if that passes, starts the install intent at once. With no path, or
 * with no APK URL at all, it opens mWebUrl in a browser.
 */
package com.peldetia.android.cafe.updateApp.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.peldetia.android.cafe.helper.restful.model.ResultResponse;
import com.peldetia.android.cafe.updateApp.business.InstallApk;
import com.peldetia.android.cafe.updateApp.model.UpdateInfoResponse;
import com.peldetia.android.cafe.updateApp.tracking.Logging;
import com.peldetia.android.cafe.updateApp.util.SystemUtils;

public class InstallApkTask extends Thread {
    public static final String TAG = InstallApkTask.class.getSimpleName();

    private Context mContext;
    private Handler mHandler;
    private ResultResponse<UpdateInfoResponse> mResultResponse;
    private GetUpdateInfoTaskListener mListener;
    private InstallApk mInstallApk;
    private String mApkUrl = null;
    private String mWebUrl = null;


    public interface GetUpdateInfoTaskListener {
        void onResultAlready(UpdateInfoResponse response);

        void onErrorAlready(ResultResponse<UpdateInfoResponse> errResponse);
    }

    public void addGetUpdateInfoTaskListener(GetUpdateInfoTaskListener listener) {
        this.mListener = listener;
    }

    public InstallApkTask(Context context, String apkUrl, String webUrl) {
        mContext = context;
        this.mApkUrl = apkUrl;
        this.mWebUrl = webUrl;

        mHandler = new Handler(Looper.getMainLooper());

        mInstallApk = new InstallApk(mContext);
    }

    @Override
    public void run() {

        if (!TextUtils.isEmpty(mApkUrl)) {
            // Download APK file first
            String filePath = mInstallApk.executeDownload(mApkUrl, System.currentTimeMillis() + ".apk");
            Logging.writeLog(TAG, "filePath: " + filePath);
            // A null path counts as a failed download; when the setting check returns false,
            // nothing more is done here.
            if (filePath != null) {
                // check unknown source is allowed
                if (this.mInstallApk.checkUnknownSourceEnable(filePath)) {
                    // install APK file manual
                    mInstallApk.executeInstall(filePath, false, true);
                }
            } else {
                SystemUtils.launchBrowser(this.mWebUrl, mContext, true);
            }
        } else {
            SystemUtils.launchBrowser(this.mWebUrl, mContext, true);
        }
    }
}

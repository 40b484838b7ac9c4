// Stand-in for the Dropbox Chooser (com.dropbox.chooser.android, not served here): only the
// members this app calls. The Chooser app/service is not available here: launch() only tells the
// user so and returns no result. Result reads the picked link from a returned Intent.
package com.dropbox.chooser.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

public class DbxChooser {

    private static final String TAG = "DbxChooser";

    public enum ResultType {
        PREVIEW_LINK
    }

    private final String appKey;
    private ResultType resultType = ResultType.PREVIEW_LINK;

    public DbxChooser(String appKey) {
        this.appKey = appKey;
    }

    public DbxChooser forResultType(ResultType resultType) {
        this.resultType = resultType;
        return this;
    }

    public void launch(Activity activity, int requestCode) {
        Log.w(TAG, "Dropbox Chooser is not available (app key " + appKey + ", " + resultType
                + ", request " + requestCode + ")");
        try {
            Toast.makeText(activity, "Dropbox Chooser is not available", Toast.LENGTH_SHORT).show();
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot show message", e);
        }
    }

    public static class Result {
        private final Uri link;

        public Result(Intent intent) {
            link = intent == null ? null : intent.getData();
        }

        public Uri getLink() {
            return link;
        }

        public String getName() {
            return link == null ? null : link.getLastPathSegment();
        }
    }
}

/*
 * Turns incoming Parse push payloads into system notifications and handles the tap that follows.
 * getNotification reads the payload from the intent, takes its fields from the JSON inside "alert"
 * when there is one and from the top-level keys otherwise, and builds a notification. Tapping the
 * notification starts ParseNotifyActivity with those fields as extras. Dismissing it sends Parse's
 * push-delete broadcast. The activity has no screen of its own: it picks a browser or store action
 * from the message code and link, then finishes at once.
 */
package com.peldetia.android.cafe.manager;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.parse.ParsePushBroadcastReceiver;

import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message codes are read from the push's "msgCode" key and compared in
 * ParseNotifyActivity.onCreate to choose what a tap opens.
 */
public class ParseNotifyManager extends ParsePushBroadcastReceiver {
    public static final int CODE_PROMOTION = 1;
    public static final int CODE_UPDATE_LINK = 2;
    public static final int CODE_NEWS = 3;
    public static final int CODE_PLAN_EXPIRED = 4;
    public static final int CODE_UPDATE_GOOGLE_PLAY = 5;
    public static final int CODE_UPDATE_APP = 6;

    /**
     * Tag used on log messages.
     */
    private static final String TAG = "ParseNotifyManager";

    public static final boolean PARSE_INIT = false;

    @Override
    protected Notification getNotification(Context context, Intent intent) {
        try {
            final JSONObject pushData;

            pushData = getPushData(intent);
            // A missing or unparsable payload, or one with neither "alert" nor "title", returns
            // null, and no notification is built.
            if (pushData == null || !(pushData.has("alert") || pushData.has("title")))
                return null;

            JSONObject messageData = getMessageData(pushData);
            int msgCode;
            String title;
            String message;
            String link;
            String imageUrl;

            if (messageData!=null) {
                // If the key is absent, optInt gives 0. No code matches 0, so tapping such a
                // notification only opens and closes the activity.
                msgCode = messageData.optInt("msgCode");
                title = messageData.optString("title", "WelneTia");
                message = messageData.optString("message", "WelneTia");
                link = messageData.optString("link", "");
                imageUrl = messageData.optString("imageUrl", "");
            }
            else {
                msgCode = pushData.optInt("msgCode");
                title = pushData.optString("title", "WelneTia");
                message = pushData.optString("message", "WelneTia");
                link = pushData.optString("link", "");
                imageUrl = pushData.optString("imageUrl", "");
            }

            // build the intents required to create the notification
            String ticker = String.format(Locale.getDefault(), "%s: %s", title, message);

            // The original Parse extras are copied into both intents, so the activity and the
            // delete broadcast still carry the raw push data next to the parsed fields.
            Bundle extras = intent.getExtras();

            // generate random request codes so they don't collide
            Random rand = new Random();
            // Each notification gets its own request codes. With FLAG_UPDATE_CURRENT, a shared
            // code would make a new PendingIntent overwrite the extras of an earlier notification
            // that is still showing.
            int contentIntentRequestCode = rand.nextInt();
            int deleteIntentRequestCode = rand.nextInt();

            String packageName = context.getPackageName();

            Intent contentIntent = new Intent(context, ParseNotifyActivity.class);
            contentIntent.putExtras(extras);
            contentIntent.putExtra(ParseNotifyActivity.MSG_CODE, msgCode);
            contentIntent.putExtra(ParseNotifyActivity.TITLE, title);
            contentIntent.putExtra(ParseNotifyActivity.MESSAGE, message);
            contentIntent.putExtra(ParseNotifyActivity.LINK, link);
            contentIntent.putExtra(ParseNotifyActivity.IMAGE_URL, imageUrl);
            // Limits delivery to this app's own package.
            contentIntent.setPackage(packageName);

            // Sends the delete back through Parse's receiver action, so dismissals reach the
            // library's usual delete handling.
            Intent deleteIntent = new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_DELETE);
            deleteIntent.putExtras(extras);
            deleteIntent.setPackage(packageName);

            PendingIntent pContentIntent = PendingIntent.getActivity(context,
                    contentIntentRequestCode, contentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent pDeleteIntent = PendingIntent.getBroadcast(context,
                    deleteIntentRequestCode, deleteIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Build Android Notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentTitle(title)
                    .setContentText(message)
                    .setTicker(ticker)
                    .setSmallIcon(getSmallIconId(context, intent))
                    .setLargeIcon(getLargeIcon(context, intent))
                    .setContentIntent(pContentIntent)
                    .setDeleteIntent(pDeleteIntent)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL);
            // The expanded text style is used only when the message text is longer than 38
            // characters.
            if (messageData!=null && message.length() > 38) {
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(message);
                builder.setStyle(bigTextStyle);
            }

            return builder.build();
        } catch (Exception e) {
            Log.d(TAG, "getNotification", e);
        }
        return null;
    }

    /**
     * Parses the "com.parse.Data" extra as a JSON object. On a JSON error it logs and returns
     * null, which makes getNotification skip the push.
     */
    private JSONObject getPushData(Intent intent) {
        try {
            return new JSONObject(intent.getStringExtra("com.parse.Data"));
        } catch (JSONException e) {
            Log.e(TAG,"getPushData", e);
        }
        return null;
    }

    /**
     * Tries two shapes of "alert": a string holding JSON text, then a nested JSON object. A
     * plain-text alert, or a missing "alert" (title only), fails both, so the method returns null
     * and the caller uses the top-level keys.
     */
    private JSONObject getMessageData(JSONObject pushData) {
        try {
            String s = pushData.getString("alert");
            return new JSONObject(s);
        } catch (JSONException e1) {
            // "alert" may be a JSON object rather than a JSON string
            try {
                return pushData.getJSONObject("alert");
            } catch (JSONException e2) {
                Log.e(TAG,"getMessageData", e2);
            }
        }
        return null;
    }

    /**
     * Opens the link carried by a tapped notification according to its message code.
     */
    public static class ParseNotifyActivity extends Activity {

        /**
         * Extra keys shared by getNotification, which writes them, and onCreate, which reads them
         * back.
         */
        public static final String MSG_CODE = "com.peldetia.android.cafe.manager.ParseNotifyActivity.MSG_CODE";
        public static final String TITLE = "com.peldetia.android.cafe.manager.ParseNotifyActivity.TITLE";
        public static final String MESSAGE = "com.peldetia.android.cafe.manager.ParseNotifyActivity.MESSAGE";
        public static final String LINK = "com.peldetia.android.cafe.manager.ParseNotifyActivity.LINK";
        public static final String IMAGE_URL = "com.peldetia.android.cafe.manager.ParseNotifyActivity.IMAGE_URL";

        int msgCode;
        String title;
        String message;
        String link;
        String imageUrl;

        static final String TAG = "ParseNotifyActivity";

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.i(TAG, "onCreate");

            Bundle extras = getIntent().getExtras();
            // A missing code reads as 0, so none of the branches below run.
            msgCode = getIntent().getIntExtra(MSG_CODE, 0);
            title = getIntent().getStringExtra(TITLE);
            message = getIntent().getStringExtra(MESSAGE);
            link = getIntent().getStringExtra(LINK);
            imageUrl = getIntent().getStringExtra(IMAGE_URL);

            // Codes 1 to 4 all open the link in a browser, 5 goes through the store helper and 6
            // through the update helper. Each branch needs a non-empty link, so an empty link with
            // any code does nothing.
            if (msgCode==CODE_PROMOTION && !TextUtils.isEmpty(link)) {
                openBrowser(link);
            }
            else if (msgCode==CODE_PLAN_EXPIRED && !TextUtils.isEmpty(link)) {
                openBrowser(link);
            }
            else if (msgCode==CODE_UPDATE_LINK && !TextUtils.isEmpty(link)) {
                openBrowser(link);
            }
            else if (msgCode==CODE_NEWS && !TextUtils.isEmpty(link)) {
                openBrowser(link);
            }
            else if (msgCode==CODE_UPDATE_GOOGLE_PLAY && !TextUtils.isEmpty(link)) {
                openPlayStore(link);
            }
            else if (msgCode==CODE_UPDATE_APP && !TextUtils.isEmpty(link)) {
                updateApp(link);
            }

            // end the activity
            finish();
        }

        @Override
        protected void onStart() {
            super.onStart();
            // Analytics start and stop calls are paired in onStart and onStop.
            AnalyticsManager.reportActivityStart(this);
        }

        @Override
        protected void onStop() {
            super.onStop();
            AnalyticsManager.reportActivityStop(this);
        }

        /**
         * Opens any URI with ACTION_VIEW. Failures, such as no app to handle the URI, are logged
         * and swallowed, so the activity still finishes.
         */
        private void openBrowser(String link) {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(link));
                startActivity(browserIntent);
            }
            catch(Exception ex) {
                Log.e(TAG, "openBrowser", ex);
            }
        }

        /**
         * Called only with a non-empty link, so the link is what gets opened. The market URI for
         * this app's own package is only for an empty link. If no app can handle the URI, the
         * fallback opens the store web page for this app's package, not the given link.
         */
        private void openPlayStore(String link) {
            final String appPackageName = this.getPackageName(); // getPackageName() from Context or Activity object
            try {
                if (!TextUtils.isEmpty(link)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                }
                else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                }
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }

        /**
         * Opens the market page for this app's own package. If no app handles market URIs, it
         * opens the pushed link in a browser instead.
         */
        private void updateApp(String link) {
            final String appPackageName = this.getPackageName(); // getPackageName() from Context or Activity object
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                openBrowser(link);
            }
        }
    }
}

/*
 * Handles an incoming referrer broadcast. When the intent carries a "referrer" extra, it decodes
 * that string, splits it into a key/value map, and stores the whole referrer plus five utm_ values
 * in preferences. It then reports an install event through AnalyticsManager and finally passes the
 * same intent to the Google Analytics CampaignTrackingReceiver. Intents without extras, or without
 * that extra, are ignored completely, and that includes the forwarding step.
 */
package com.peldetia.android.cafe.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.peldetia.android.cafe.helper.PreferencesHelper;
import com.peldetia.android.cafe.helper.UrlHelper;
import com.welnetia.sdk.setting.PrefManager;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

import java.util.Map;

public class CampaignTrackingManager extends BroadcastReceiver {
        public static final String REFERRER_EXTRA = "referrer";
        public static final String UTM_SOURCE = "utm_source";
        public static final String UTM_MEDIUM = "utm_medium";
        public static final String UTM_TERM = "utm_term";
        public static final String UTM_CONTENT = "utm_content";
        public static final String UTM_CAMPAIGN = "utm_campaign";
        private static final String TAG = "CampaignTrackingManager";

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.getString(REFERRER_EXTRA) != null) {
                // Collect these up here before forwarding to Google Analytics
                String referrer = UrlHelper.decodeStringWithUtf8(extras.getString(REFERRER_EXTRA));
                // The map from UrlHelper.splitQuery is read with the five utm_ keys. A key absent
                // from the referrer gives null, and that null is passed on to the matching
                // preference setter.
                Map<String, String> referrerDetails = UrlHelper.splitQuery(referrer);
                String source = referrerDetails.get(UTM_SOURCE);
                String medium = referrerDetails.get(UTM_MEDIUM);
                String term = referrerDetails.get(UTM_TERM);
                String content = referrerDetails.get(UTM_CONTENT);
                String campaign = referrerDetails.get(UTM_CAMPAIGN);

                // Save the referrer details in preferences
                PreferencesHelper.setReferrer(context, referrer);
                PreferencesHelper.setReferrerUtmSource(context, source);
                PreferencesHelper.setReferrerUtmMedium(context, medium);
                PreferencesHelper.setReferrerUtmTerm(context, term);
                PreferencesHelper.setReferrerUtmContent(context, content);
                PreferencesHelper.setReferrerUtmCampaign(context, campaign);

                // initialize runs before both tracking calls on every receipt. The tracking calls
                // therefore find AnalyticsManager prepared even when this receiver is the first
                // code to run in the process.
                AnalyticsManager.initialize(context);
                // The label joins source and medium, so source "a" and medium "b" give "a / b". A
                // missing value is concatenated as the text "null".
                AnalyticsManager.trackEvent(referrer, referrerDetails, source + " / " + medium, "install",  PrefManager.getDevice() );
                AnalyticsManager.trackReferrer(context, "Ref", "2Install", PrefManager.getDevice());

                // Forward the intent to Google Analytics
                CampaignTrackingReceiver gaTrackingReceiver = new CampaignTrackingReceiver();
                // Forwarding comes after the preferences are written, so they are already saved if
                // the Google Analytics receiver throws.
                gaTrackingReceiver.onReceive(context, intent);
            }
        }
}

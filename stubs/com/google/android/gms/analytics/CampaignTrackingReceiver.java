// Stand-in for Google Analytics v4 CampaignTrackingReceiver (not served here): only the members
// this app calls. The install referrer is logged; there is no analytics service to pass it to.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent == null ? null : intent.getStringExtra("referrer");
        Log.d(GoogleAnalytics.TAG, "campaign referrer received (analytics service not available): " + referrer);
    }
}

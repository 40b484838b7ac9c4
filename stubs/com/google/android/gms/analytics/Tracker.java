// Stand-in for Google Analytics v4 Tracker (not served here): only the members this app calls.
// Values set on the tracker go with every later hit; sent hits are queued in memory only.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final int MAX_QUEUED = 500;

    private final int configResId;
    private final Map<String, String> params = new HashMap<>();
    private final List<Map<String, String>> queued = new ArrayList<>();

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public synchronized void set(String key, String value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    /** Merges the tracker's values with the hit (the hit wins) and queues the result. */
    public synchronized void send(Map<String, String> hit) {
        Map<String, String> merged = new HashMap<>(params);
        if (hit != null) {
            merged.putAll(hit);
        }
        if (queued.size() >= MAX_QUEUED) {
            queued.remove(0);
        }
        queued.add(merged);
    }
}

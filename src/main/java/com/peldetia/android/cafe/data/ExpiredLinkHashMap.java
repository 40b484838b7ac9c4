package com.peldetia.android.cafe.data;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A LinkedHashMap whose entries expire a fixed time after they were last put. Expired entries are
 * dropped on the next put, so the map does not grow without bound; the stored values themselves
 * are never read to decide the age.
 */
public class ExpiredLinkHashMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final long expiryTime;

    // put time of each key, oldest first
    private final LinkedHashMap<Object, Long> putTimes = new LinkedHashMap<Object, Long>();

    public ExpiredLinkHashMap(long expiryTime) {
        super();
        this.expiryTime = expiryTime;
    }

    @Override
    public synchronized V put(K key, V value) {
        long now = System.currentTimeMillis();
        removeExpired(now);
        // Re-putting a key restarts its expiry, so it moves to the end of the time list.
        putTimes.remove(key);
        putTimes.put(key, now);
        return super.put(key, value);
    }

    @Override
    public synchronized V remove(Object key) {
        putTimes.remove(key);
        return super.remove(key);
    }

    @Override
    public synchronized void clear() {
        putTimes.clear();
        super.clear();
    }

    private void removeExpired(long now) {
        Iterator<Map.Entry<Object, Long>> it = putTimes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Object, Long> entry = it.next();
            if (now - entry.getValue() < expiryTime) {
                break;
            }
            super.remove(entry.getKey());
            it.remove();
        }
    }
}

// Stand-in for Google Analytics v4 HitBuilders (not served here): only the builders and setters
// this app calls. Each builder collects measurement-protocol style parameters into a map.
package com.google.android.gms.analytics;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /** Common part of the builders; setters return the concrete builder for chaining. */
    protected static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> map = new HashMap<>();

        @SuppressWarnings("unchecked")
        private T self() {
            return (T) this;
        }

        public T set(String key, String value) {
            if (key != null && value != null) {
                map.put(key, value);
            }
            return self();
        }

        public T setAll(Map<String, String> params) {
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    set(e.getKey(), e.getValue());
                }
            }
            return self();
        }

        /** Reads the utm_* campaign values from a URL or from a bare query string. */
        public T setCampaignParamsFromUrl(String url) {
            if (url == null || url.isEmpty()) {
                return self();
            }
            String query = url.contains("?") || url.contains("://") ? Uri.parse(url).getEncodedQuery() : url;
            if (query == null) {
                return self();
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq <= 0) {
                    continue;
                }
                String value = Uri.decode(pair.substring(eq + 1));
                switch (pair.substring(0, eq)) {
                    case "utm_source": set("&cs", value); break;
                    case "utm_medium": set("&cm", value); break;
                    case "utm_campaign": set("&cn", value); break;
                    case "utm_term": set("&ck", value); break;
                    case "utm_content": set("&cc", value); break;
                    default: break;
                }
            }
            return self();
        }

        public Map<String, String> build() {
            return new HashMap<>(map);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }

    public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
        public ExceptionBuilder() {
            set("&t", "exception");
        }

        public ExceptionBuilder setDescription(String description) {
            return set("&exd", description);
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            return set("&exf", fatal ? "1" : "0");
        }
    }
}

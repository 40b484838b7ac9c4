// Stand-in for the Google Drive Android API Filters (not served here): only the members this app
// calls. Builds a plain "field = value" condition.
package com.google.android.gms.drive.query;

public class Filters {

    private Filters() {
    }

    public static <T> Filter eq(final SearchableField<T> field, final T value) {
        return new Filter() {
            @Override
            public boolean matches(java.util.Map<String, ?> fields) {
                return value != null && value.equals(fields.get(field.getName()));
            }

            @Override
            public String toString() {
                return field + " = " + value;
            }
        };
    }
}

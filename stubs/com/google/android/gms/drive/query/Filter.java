// Stand-in for the Google Drive Android API query Filter (not served here): only what this app
// needs, a condition built by Filters.
package com.google.android.gms.drive.query;

public interface Filter {
    /** Whether a file with these field values (SearchableField names) meets the condition. */
    boolean matches(java.util.Map<String, ?> fields);
}

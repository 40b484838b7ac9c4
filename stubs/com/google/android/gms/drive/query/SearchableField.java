// Stand-in for the Google Drive Android API SearchableField (not served here): only the fields
// this app calls.
package com.google.android.gms.drive.query;

public class SearchableField<T> {

    public static final SearchableField<String> TITLE = new SearchableField<>("title");
    public static final SearchableField<String> MIME_TYPE = new SearchableField<>("mimeType");

    private final String name;

    private SearchableField(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}

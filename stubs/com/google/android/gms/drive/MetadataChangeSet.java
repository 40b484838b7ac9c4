// Stand-in for the Google Drive Android API MetadataChangeSet (not served here): only the members
// this app calls. Keeps the values given to its Builder.
package com.google.android.gms.drive;

public final class MetadataChangeSet {

    private final String title;
    private final String description;
    private final String mimeType;
    private final Boolean starred;

    private MetadataChangeSet(Builder b) {
        title = b.title;
        description = b.description;
        mimeType = b.mimeType;
        starred = b.starred;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Boolean isStarred() {
        return starred;
    }

    public static class Builder {
        private String title;
        private String description;
        private String mimeType;
        private Boolean starred;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setStarred(boolean starred) {
            this.starred = starred;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(this);
        }
    }
}

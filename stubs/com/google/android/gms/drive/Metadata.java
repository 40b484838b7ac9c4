// Stand-in for the Google Drive Android API Metadata (not served here): only the members this app
// calls. A plain holder of one file's properties.
package com.google.android.gms.drive;

import java.util.Date;

public class Metadata {

    private final DriveId driveId;
    private final String title;
    private final String description;
    private final Date createdDate;
    private final long fileSize;

    Metadata(DriveId driveId, String title, String description, Date createdDate, long fileSize) {
        this.driveId = driveId;
        this.title = title;
        this.description = description;
        this.createdDate = createdDate;
        this.fileSize = fileSize;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public long getFileSize() {
        return fileSize;
    }

    public Metadata freeze() {
        return this;
    }
}

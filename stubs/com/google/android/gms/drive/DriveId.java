// Stand-in for the Google Drive Android API DriveId (not served here): only the members this app
// calls. Holds a resource id; encodeToString/decodeFromString round-trip it.
package com.google.android.gms.drive;

public class DriveId {

    private static final String PREFIX = "DriveId:";

    private final String resourceId;

    DriveId(String resourceId) {
        this.resourceId = resourceId;
    }

    public static DriveId decodeFromString(String encoded) {
        if (encoded == null || !encoded.startsWith(PREFIX) || encoded.length() == PREFIX.length()) {
            throw new IllegalArgumentException("Invalid DriveId: " + encoded);
        }
        return new DriveId(encoded.substring(PREFIX.length()));
    }

    String getResourceId() {
        return resourceId;
    }

    public String encodeToString() {
        return PREFIX + resourceId;
    }

    public DriveFile asDriveFile() {
        return new DriveLocal.Resource(this);
    }

    public DriveFolder asDriveFolder() {
        return new DriveLocal.Resource(this);
    }

    public DriveResource asDriveResource() {
        return new DriveLocal.Resource(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DriveId && ((DriveId) o).resourceId.equals(resourceId);
    }

    @Override
    public int hashCode() {
        return resourceId.hashCode();
    }

    @Override
    public String toString() {
        return encodeToString();
    }
}

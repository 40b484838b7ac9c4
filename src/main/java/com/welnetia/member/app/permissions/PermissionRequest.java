package com.welnetia.member.app.permissions;

/**
 * Represents a request for runtime permissions, which can be granted
 * with {@link #proceed()} or denied with {@link #cancel()}.
 */
public interface PermissionRequest {
    /**
     * Call this method to proceed with granting the requested permissions.
     */
    void proceed();

    /**
     * Call this method with the list of actual permissions requested.
     */
    void proceed(String... permissions);

    /**
     * Call this method to deny all previously requested permissions.
     */
    void cancel();
}

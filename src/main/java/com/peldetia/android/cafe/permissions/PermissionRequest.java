/*
 * Callback contract that lets a pending permission request continue, continue with given
 * permissions, or be cancelled.
 */
package com.peldetia.android.cafe.permissions;

public interface PermissionRequest {
    public void proceed();

    public void proceed(String... permissions);

    public void cancel();

}

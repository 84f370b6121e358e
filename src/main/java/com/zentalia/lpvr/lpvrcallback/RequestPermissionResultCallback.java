/*
 * Two-way permission result: granted or denied, with no details.
 */
package com.zentalia.lpvr.lpvrcallback;

public interface RequestPermissionResultCallback {
    void onGranted();

    void onDeny();
}

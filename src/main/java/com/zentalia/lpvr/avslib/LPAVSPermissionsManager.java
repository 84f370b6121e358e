/*
 * Passes permission requests to the single registered listener; once it has the callback, the
 * listener is responsible for answering it with onGranted or onDeny.
 */
package com.zentalia.lpvr.avslib;

import com.zentalia.lpvr.lpvrcallback.RequestPermissionResultCallback;

/** The SDK asks the app (JS) for a runtime permission before it uses one. */
public class LPAVSPermissionsManager {
    private RequestPermissionsListener requestPermissionsListener;

    public interface RequestPermissionsListener {
        void onRequestPermission(String permission, RequestPermissionResultCallback callback);
    }

    public void setRequestPermissionsListener(RequestPermissionsListener listener) {
        this.requestPermissionsListener = listener;
    }

    public void requestPermission(String permission, RequestPermissionResultCallback callback) {
        // With no listener registered, each request is denied at once on the calling thread.
        if (requestPermissionsListener == null) {
            callback.onDeny();
            return;
        }
        requestPermissionsListener.onRequestPermission(permission, callback);
    }
}

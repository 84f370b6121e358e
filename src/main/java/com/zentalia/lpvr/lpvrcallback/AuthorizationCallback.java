/*
 * Three outcomes of an authorization attempt: cancelled, succeeded, or failed with an exception.
 */
package com.zentalia.lpvr.lpvrcallback;

public interface AuthorizationCallback {
    void onCancel();

    void onSuccess();

    void onError(Exception e);
}

/*
 * Reports an integer aux state on success, or an error with no details.
 */
package com.zentalia.lpvr.lpvrcallback;

public interface AuxStateCallback {
    void onSuccess(int state);

    void onError();
}

/*
 * Success yields a ResponseEntity; failure comes either as an exception or as a message string.
 */
package com.zentalia.lpvr.lpvrcallback;

import com.zentalia.lpvr.lpvrbean.ResponseEntity;

public interface IotCloudCallback {
    void onSuccess(ResponseEntity responseEntity);

    void onFailure(Exception e);

    void onFailure(String msg);
}

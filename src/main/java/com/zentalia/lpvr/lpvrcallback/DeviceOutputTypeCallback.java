/*
 * Gives the device output type as an int, or a detail-free error.
 */
package com.zentalia.lpvr.lpvrcallback;

public interface DeviceOutputTypeCallback {
    void onSuccess(int outputType);

    void onError();
}

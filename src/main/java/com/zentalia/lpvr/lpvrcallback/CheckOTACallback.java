/*
 * Update-check result: an OtaNotifyEntity on success, else the exception.
 */
package com.zentalia.lpvr.lpvrcallback;

import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;

public interface CheckOTACallback {
    void onSuccess(OtaNotifyEntity entity);

    void onError(Exception error);
}

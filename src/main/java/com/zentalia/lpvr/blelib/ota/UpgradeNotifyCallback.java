/*
 * Turns a check result into an upgrade-available notice on the manager's callback when both exist;
 * a null result, meaning no update, and any error are dropped, and manager must be set.
 */
package com.zentalia.lpvr.blelib.ota;

import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;
import com.zentalia.lpvr.lpvrcallback.CheckOTACallback;

public class UpgradeNotifyCallback implements CheckOTACallback {
    public LPAVSOTAManager manager;

    @Override
    public void onSuccess(OtaNotifyEntity entity) {
        if(manager.callback != null && entity != null) {
            manager.callback.lpavsOTAManagerCanUpgradeNotify(entity);
        }
    }

    @Override
    public void onError(Exception error) {

    }
}

/*
 * Routes MCU updater traffic through an LPAVSOTAManager: outgoing bytes go over btManager.BLEPass,
 * and completion calls finishOta on the manager's mcuOtaManager, while errors are ignored and
 * progress is only logged. manager must be set before any data is sent.
 */
package com.zentalia.lpvr.blelib.ota;

import android.util.Log;

class McuOtaCallback extends MCUOtaManager {
    LPAVSOTAManager manager;

    @Override
    public void otaErrorCallback() {

    }

    @Override
    public void sendData(byte[] data) {
        if (manager.btManager != null) {
            manager.btManager.BLEPass(data);
        }
    }

    @Override
    public void otaProgressCallback(float progress) {
        Log.e("LPAVSOTAManager", "当前进度 = " + progress);
    }

    @Override
    public void otaCompleteCallback() {
        manager.mcuOtaManager.finishOta();
    }
}

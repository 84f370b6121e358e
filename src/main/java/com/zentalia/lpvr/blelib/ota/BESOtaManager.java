/*
 * After the speaker confirms the transfer, stores the package's remote versions in the manager's
 * cached device information, because no reboot follows to report them again, and then finishes the
 * upgrade at once.
 */
package com.zentalia.lpvr.blelib.ota;

import android.content.Context;

import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;

/**
 * BES speakers apply the new firmware without a reboot.
 */
public class BESOtaManager extends FirmwareOtaManager {
    public BESOtaManager(Context context, LPAVSBTManager btManager) {
        super(context, btManager);
    }

    @Override
    protected void onTransferred() {
        DeviceInformation information = btManager.getDeviceInformation();
        if (otaEntity != null && information != null) {
            information.setMainVersion(otaEntity.getRemoteMainVersion());
            information.setSubVersion(otaEntity.getRemoteSubVersion());
            // The DSP version is overwritten only when the package carries a DSP update; otherwise
            // the earlier value stays.
            if (otaEntity.isHasDspUpdate()) {
                information.setDsp(otaEntity.getRemoteDspVersion());
            }
        }
        finishUpgrade();
    }
}

package com.zentalia.lpvr.blelib.ota;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zentalia.lpvr.blelib.manager.BleCommand;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;

/**
 * Actions speakers reboot into the new firmware after the transfer; the update completes when the
 * speaker is back and has reported its information again.
 */
public class ActionOtaManager extends FirmwareOtaManager {
    private static final long REBOOT_TIME = 1000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean rebooting;

    public ActionOtaManager(Context context, LPAVSBTManager btManager) {
        super(context, btManager);
    }

    @Override
    protected void onTransferred() {
        rebooting = true;
        if (callback != null) {
            callback.lpavsOTAUpgrading(LPAVSUpgradingProgressState.LP_AVS_UPGRADING_PROGRESS_REBOOTING, 1.0f);
        }
        btManager.sendData(LPAVSBTManager.frame(BleCommand.OTA_REBOOT, new byte[0]));
    }

    /** The speaker's reboot drops the link: connect again once it is back. */
    @Override
    public void deviceDisconnect() {
        if (rebooting) {
            handler.postDelayed(btManager::reTry, REBOOT_TIME);
        } else {
            super.deviceDisconnect();
        }
    }

    @Override
    public void deviceinfoReceived(DeviceInformation deviceInformation) {
        super.deviceinfoReceived(deviceInformation);
        if (rebooting) {
            rebooting = false;
            finishUpgrade();
        }
    }

    @Override
    public void stop() {
        rebooting = false;
        super.stop();
    }
}

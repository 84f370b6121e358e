package com.zentalia.lpvr.blelib.ota;

import com.zentalia.lpvr.blelib.manager.BleCommand;

/**
 * MCU update reports, passed through the speaker as BleCommand.BLE_PASS notifications: a state
 * byte (0 running, 1 done, other: error) and a percentage.
 */
abstract class MCUOtaManager {
    public abstract void otaErrorCallback();

    public abstract void sendData(byte[] data);

    public abstract void otaProgressCallback(float progress);

    public abstract void otaCompleteCallback();

    public void onResponse(byte[] response) {
        if (OtaFrame.command(response) != BleCommand.BLE_PASS || response.length < 10) {
            return;
        }
        if (response[8] == 1) {
            otaProgressCallback(1f);
            otaCompleteCallback();
        } else if (response[8] == 0) {
            otaProgressCallback((response[9] & 0xFF) / 100f);
        } else {
            otaErrorCallback();
        }
    }

    /** Tells the MCU to apply the received image. */
    public void finishOta() {
        sendData(new byte[]{1});
    }
}

/*
 * Drives the main firmware transfer from the speaker's answers. Once the upgrade may start, the
 * image file is read whole and announced with OTA_START. Each acknowledged step then triggers the
 * next chunk or the CRC frame, and the OTA_END answer hands control to the subclass's
 * onTransferred. The image field is the shared state: it is set when reading succeeds, cleared on
 * error, stop or completion, and answers are ignored while it is null.
 */
package com.zentalia.lpvr.blelib.ota;

import android.content.Context;

import com.zentalia.log.LogUtil;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.manager.BleCommand;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The main firmware transfer shared by BES and Actions speakers: OTA_START with the image size,
 * OTA_DATA chunks each answered with the next offset, OTA_END with the CRC-32. DSP answers go to
 * onReceivedDspOtaData.
 */
abstract class FirmwareOtaManager extends LPAVSOTAManager {
    private byte[] image;

    FirmwareOtaManager(Context context, LPAVSBTManager btManager) {
        super(context, btManager);
        // From here on, all OTA answers from the Bluetooth manager arrive in onReceive, including
        // the DSP and MCU ones it forwards.
        btManager.setOtaDataListener(this::onReceive);
    }

    /** The speaker has taken and checked the whole image. */
    protected abstract void onTransferred();

    @Override
    protected void onOtaCanUpgrade() {
        super.onOtaCanUpgrade();
        try {
            image = Files.readAllBytes(new File(firmwarePath).toPath());
        } catch (IOException e) {
            LogUtil.error("LPAVSOTAManager", "read firmware error = " + e.getMessage());
            // A missing or unreadable file ends the upgrade before anything is sent to the
            // speaker.
            onUpgradeError();
            return;
        }
        btManager.sendData(LPAVSBTManager.frame(BleCommand.OTA_START, OtaFrame.le32(image.length)));
    }

    @Override
    public synchronized void onReceive(byte[] response) {
        int command = OtaFrame.command(response);
        if (command == BleCommand.OTA_DSP_START || command == BleCommand.OTA_DSP_DATA || command == BleCommand.OTA_DSP_END) {
            onReceivedDspOtaData(response);
            return;
        }
        if (command == BleCommand.BLE_PASS) {
            onReceivedMCUOtaData(response);
            return;
        }
        byte[] current = image;
        if (current == null || !upgrading) {
            return;
        }
        if (OtaFrame.status(response) != 0) {
            image = null;
            onUpgradeError();
            return;
        }
        switch (command) {
            case BleCommand.OTA_START:
                btManager.sendData(OtaFrame.chunk(BleCommand.OTA_DATA, current, 0));
                break;
            case BleCommand.OTA_DATA:
                // Bytes 10-13 hold the offset the speaker expects next. For a 600-byte image the
                // answers read 256, 512, then 600, giving progress 0.43, 0.85 and 1.0; the last
                // one sends the CRC frame instead of a chunk.
                int next = OtaFrame.intAt(response, 10);
                updateProgress((float) next / current.length, false);
                btManager.sendData(next < current.length ? OtaFrame.chunk(BleCommand.OTA_DATA, current, next)
                        : OtaFrame.end(BleCommand.OTA_END, current));
                break;
            case BleCommand.OTA_END:
                image = null;
                onTransferred();
                break;
            default:
                break;
        }
    }

    @Override
    public void stop() {
        if (upgrading) {
            image = null;
            btManager.sendData(LPAVSBTManager.frame(BleCommand.OTA_STOP, new byte[0]));
            onUpgradeError();
        }
    }

    protected void finishUpgrade() {
        // Success is reported first; the AVS manager is told of a connected device only if the
        // link is still up.
        onUpgradeSuccess();
        if (btManager.getValidDevice() != null && btManager.getValidDevice().isConnected()) {
            LPAVSManager.getInstance(context).deviceConnectSucceeded();
        }
    }
}

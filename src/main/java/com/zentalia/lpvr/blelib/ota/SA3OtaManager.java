/*
 * Runs a DSP image transfer with the same start, data and end exchange as the main firmware.
 * startOta reads the file and sends OTA_DSP_START, and onResponse answers each reply with the next
 * chunk or the CRC frame until OTA_DSP_END completes it.
 */
package com.zentalia.lpvr.blelib.ota;

import com.zentalia.lpvr.blelib.manager.BleCommand;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * DSP transfer for SA3 packs, done in Java; progress runs 0..1.
 */
public abstract class SA3OtaManager extends LPAVSDSPOTAManager {
    private byte[] image;

    @Override
    public int startOta(String address) {
        try {
            image = Files.readAllBytes(new File(address).toPath());
        } catch (IOException e) {
            // A read failure is reported through the callback with code -1 and also returned, so
            // no transfer begins.
            otaErrorCallback(-1);
            return -1;
        }
        otaProgressCallback(0);
        sendData(LPAVSBTManager.frame(BleCommand.OTA_DSP_START, OtaFrame.le32(image.length)));
        return 0;
    }

    @Override
    public void onResponse(byte[] bytes) {
        byte[] current = image;
        // Replies that come before a start, or after completion or an error, find no image and are
        // dropped.
        if (current == null) {
            return;
        }
        int status = OtaFrame.status(bytes);
        // Any non-zero status ends the transfer and is passed on as the error code.
        if (status != 0) {
            image = null;
            otaErrorCallback(status);
            return;
        }
        switch (OtaFrame.command(bytes)) {
            case BleCommand.OTA_DSP_START:
                sendData(OtaFrame.chunk(BleCommand.OTA_DSP_DATA, current, 0));
                break;
            case BleCommand.OTA_DSP_DATA:
                int next = OtaFrame.intAt(bytes, 10);
                otaProgressCallback((float) next / current.length);
                sendData(next < current.length ? OtaFrame.chunk(BleCommand.OTA_DSP_DATA, current, next)
                        : OtaFrame.end(BleCommand.OTA_DSP_END, current));
                break;
            case BleCommand.OTA_DSP_END:
                image = null;
                otaCompleteCallback();
                break;
            default:
                break;
        }
    }
}

package com.zentalia.dsp;

import com.zentalia.log.LogUtil;
import com.zentalia.lpvr.blelib.ota.LPAVSDSPOTAManager;

/**
 * OTA manager whose start and response handling run in the native zentalia_dsp_ota library; the
 * progress, error and sendData callbacks do nothing here.
 */
public abstract class DspOta extends LPAVSDSPOTAManager {
    private static final String TAG = "DspOta";

    @Override
    public int startOta(String address) {
        return nativeStartOta(address);
    }

    @Override
    public void onResponse(byte[] bytes) {
        nativeOnResponse(bytes);
    }

    @Override
    public void otaProgressCallback(float rate) {
    }

    @Override
    public void otaCompleteCallback() {
        LogUtil.info(TAG, "------  otaCompleteCallback  ---------");
    }

    @Override
    public void otaErrorCallback(int errorCode) {
    }

    @Override
    public void sendData(byte[] value) {
    }

    public void onLog(String log) {
    }

    public native int nativeStartOta(String address);

    public native void nativeOnResponse(byte[] response);

    public native void stop();

    static {
        // Runs once at class initialisation, before any native method can be bound; if the library
        // is absent, this throws UnsatisfiedLinkError.
        System.loadLibrary("zentalia_dsp_ota");
    }
}

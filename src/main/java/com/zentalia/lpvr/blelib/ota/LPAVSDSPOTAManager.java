package com.zentalia.lpvr.blelib.ota;

/**
 * A DSP image transfer: startOta begins it, onResponse takes each speaker answer, and the
 * callbacks report packets to send, progress, completion and errors.
 */
public abstract class LPAVSDSPOTAManager {
    public abstract int startOta(String address);

    public abstract void onResponse(byte[] bytes);

    public abstract void otaProgressCallback(float rate);

    public abstract void otaCompleteCallback();

    public abstract void otaErrorCallback(int errorCode);

    public abstract void sendData(byte[] value);
}

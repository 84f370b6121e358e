package com.zentalia.lpvr.lpvrbean.interfaces.audioplayer;

/** AudioPlayer.Play whose audio is a part of the same response (url "cid:..."). */
public class AvsPlayAudioItem extends AvsPlayItem {
    private byte[] audio;

    public AvsPlayAudioItem(String token, String cid, long offsetInMilliseconds, String playBehavior) {
        super(token, cid, offsetInMilliseconds, playBehavior);
    }

    public String getCid() {
        return getUrl();
    }

    public byte[] getAudio() {
        return audio;
    }

    public void setAudio(byte[] audio) {
        this.audio = audio;
    }
}

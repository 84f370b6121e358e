package com.zentalia.lpvr.lpvrbean.interfaces.speechsynthesizer;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/** SpeechSynthesizer.Speak; its audio is the response part whose Content-ID the url names. */
public class AvsSpeakItem extends AvsItem {
    private final String cid;
    private byte[] audio;

    public AvsSpeakItem(String token, String cid) {
        super(token);
        this.cid = cid;
    }

    public String getCid() {
        return cid;
    }

    public byte[] getAudio() {
        return audio;
    }

    public void setAudio(byte[] audio) {
        this.audio = audio;
    }
}

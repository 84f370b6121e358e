package com.zentalia.lpvr.lpvrbean.interfaces.notifications;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class AvsSetIndicator extends AvsItem {
    private final boolean persistVisualIndicator;
    private final boolean playAudioIndicator;

    public AvsSetIndicator(String token, boolean persistVisualIndicator, boolean playAudioIndicator) {
        super(token);
        this.persistVisualIndicator = persistVisualIndicator;
        this.playAudioIndicator = playAudioIndicator;
    }

    public boolean isPersistVisualIndicator() {
        return persistVisualIndicator;
    }

    public boolean isPlayAudioIndicator() {
        return playAudioIndicator;
    }
}

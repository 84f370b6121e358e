/*
 * Immutable play directive holding a token, a stream URL, a start offset in milliseconds and a
 * play-behavior string. AvsPlayAudioItem reuses the url field to hold a content ID rather than a
 * fetchable address, and reads it back through getCid.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.audioplayer;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/** AudioPlayer.Play of a stream the player fetches itself. */
public class AvsPlayItem extends AvsItem {
    private final String url;
    private final long offsetInMilliseconds;
    private final String playBehavior;

    public AvsPlayItem(String token, String url, long offsetInMilliseconds, String playBehavior) {
        super(token);
        this.url = url;
        this.offsetInMilliseconds = offsetInMilliseconds;
        this.playBehavior = playBehavior;
    }

    public String getUrl() {
        return url;
    }

    public long getOffsetInMilliseconds() {
        return offsetInMilliseconds;
    }

    public String getPlayBehavior() {
        return playBehavior;
    }
}

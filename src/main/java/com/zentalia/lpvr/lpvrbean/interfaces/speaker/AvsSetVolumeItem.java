/*
 * Speaker directive item with the token and an absolute volume as a long. No range is enforced
 * here.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.speaker;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class AvsSetVolumeItem extends AvsItem {
    private final long volume;

    public AvsSetVolumeItem(String token, long volume) {
        super(token);
        this.volume = volume;
    }

    public long getVolume() {
        return volume;
    }
}

/*
 * Speaker directive item holding the token and a volume adjustment as a long, which may be
 * negative or zero.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.speaker;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class AvsAdjustVolumeItem extends AvsItem {
    private final long adjustment;

    public AvsAdjustVolumeItem(String token, long adjustment) {
        super(token);
        this.adjustment = adjustment;
    }

    public long getAdjustment() {
        return adjustment;
    }
}

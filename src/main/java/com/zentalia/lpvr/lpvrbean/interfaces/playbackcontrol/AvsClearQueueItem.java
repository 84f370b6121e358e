/*
 * Clear-queue directive item keeping the token and the clear-behavior string exactly as passed,
 * without mapping it to a fixed set of values.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.playbackcontrol;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class AvsClearQueueItem extends AvsItem {
    private final String clearBehavior;

    public AvsClearQueueItem(String token, String clearBehavior) {
        super(token);
        this.clearBehavior = clearBehavior;
    }

    public String getClearBehavior() {
        return clearBehavior;
    }
}

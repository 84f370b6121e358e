/*
 * Stop directive item with no data besides the inherited token.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.playbackcontrol;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class AvsStopItem extends AvsItem {
    public AvsStopItem(String token) {
        super(token);
    }
}

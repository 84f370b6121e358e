/*
 * Clear-indicator directive item carrying only the inherited token.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.notifications;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class AvsClearIndicator extends AvsItem {
    public AvsClearIndicator(String token) {
        super(token);
    }
}

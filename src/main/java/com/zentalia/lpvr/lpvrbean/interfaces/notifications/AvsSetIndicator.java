/*
 * Set-indicator directive item with the token and one boolean, fixed at construction, telling
 * whether the visual indicator persists.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.notifications;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class AvsSetIndicator extends AvsItem {
    private final boolean persistVisualIndicator;

    public AvsSetIndicator(String token, boolean persistVisualIndicator) {
        super(token);
        this.persistVisualIndicator = persistVisualIndicator;
    }

    public boolean isPersistVisualIndicator() {
        return persistVisualIndicator;
    }
}

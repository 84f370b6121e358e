/*
 * Directive item pairing the inherited token with a scheduled time, kept as the raw string it was
 * given and never parsed.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.alerts;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class AvsSetAlertItem extends AvsItem {
    private final String scheduledTime;

    public AvsSetAlertItem(String token, String scheduledTime) {
        super(token);
        this.scheduledTime = scheduledTime;
    }

    public String getScheduledTime() {
        return scheduledTime;
    }
}

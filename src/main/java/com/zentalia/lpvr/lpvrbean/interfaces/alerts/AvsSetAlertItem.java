package com.zentalia.lpvr.lpvrbean.interfaces.alerts;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class AvsSetAlertItem extends AvsItem {
    private final String type;
    private final String scheduledTime;

    public AvsSetAlertItem(String token, String type, String scheduledTime) {
        super(token);
        this.type = type;
        this.scheduledTime = scheduledTime;
    }

    public String getType() {
        return type;
    }

    public String getScheduledTime() {
        return scheduledTime;
    }
}

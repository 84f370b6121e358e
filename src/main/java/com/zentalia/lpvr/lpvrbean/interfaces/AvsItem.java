package com.zentalia.lpvr.lpvrbean.interfaces;

/** A directive the handler queues and dispatches. */
public abstract class AvsItem {
    private final String token;

    public AvsItem(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}

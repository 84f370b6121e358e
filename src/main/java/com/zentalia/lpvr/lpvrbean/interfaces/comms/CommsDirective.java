package com.zentalia.lpvr.lpvrbean.interfaces.comms;

import com.google.gson.JsonObject;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/** A calling directive (SipUserAgent namespace); the comms manager reads its payload by name. */
public class CommsDirective extends AvsItem {
    private final String name;
    private final JsonObject payload;

    public CommsDirective(String token, String name, JsonObject payload) {
        super(token);
        this.name = name;
        this.payload = payload;
    }

    public String getName() {
        return name;
    }

    public JsonObject getPayload() {
        return payload;
    }
}

/*
 * Builds AVS event messages as JSON strings. The two ready-made events each fill a payload and
 * pass namespace, name and payload to build. build wraps them in header and event objects and
 * serializes the whole tree.
 */
package com.zentalia.lpvr.lpvrbean.event;

import com.google.gson.JsonObject;

import java.util.UUID;

/** AVS events as JSON: {"event": {"header": {namespace, name, messageId}, "payload": {...}}}. */
public class LPAVSEvent {

    public static String getSoftwareInfoEvent(String firmwareVersion) {
        JsonObject payload = new JsonObject();
        payload.addProperty("firmwareVersion", firmwareVersion);
        return build("System", "SoftwareInfo", payload);
    }

    public static String getPlaybackQueueClearedEvent() {
        return build("AudioPlayer", "PlaybackQueueCleared", new JsonObject());
    }

    public static String build(String namespace, String name, JsonObject payload) {
        JsonObject header = new JsonObject();
        header.addProperty("namespace", namespace);
        header.addProperty("name", name);
        // A fresh random UUID on every call, so two events built from identical arguments still
        // carry different messageIds.
        header.addProperty("messageId", UUID.randomUUID().toString());
        JsonObject event = new JsonObject();
        event.add("header", header);
        event.add("payload", payload);
        JsonObject root = new JsonObject();
        root.add("event", event);
        return root.toString();
    }
}

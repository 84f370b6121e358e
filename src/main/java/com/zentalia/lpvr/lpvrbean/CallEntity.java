/*
 * Immutable holder for a display name set once in the constructor.
 */
package com.zentalia.lpvr.lpvrbean;

public class CallEntity {
    private final String displayName;

    public CallEntity(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}

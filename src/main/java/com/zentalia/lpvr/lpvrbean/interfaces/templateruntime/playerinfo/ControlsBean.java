/*
 * One player control entry: a name string plus enabled and selected booleans, which stay false
 * when absent.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.playerinfo;

public class ControlsBean {
    private String name;
    private boolean enabled;
    private boolean selected;

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSelected() {
        return selected;
    }
}

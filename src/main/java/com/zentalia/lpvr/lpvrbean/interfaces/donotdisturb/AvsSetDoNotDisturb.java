/*
 * Directive item carrying the token and one final boolean saying whether do-not-disturb is being
 * switched on or off.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.donotdisturb;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class AvsSetDoNotDisturb extends AvsItem {
    private final boolean enabled;

    public AvsSetDoNotDisturb(String token, boolean enabled) {
        super(token);
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

/*
 * Reset-user-inactivity directive item with no fields beyond the inherited token.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.system;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class AvsResetUserInactivityItem extends AvsItem {
    public AvsResetUserInactivityItem(String token) {
        super(token);
    }
}

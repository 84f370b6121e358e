/*
 * Alert-deletion directive item carrying nothing beyond the inherited token.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.alerts;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class AvsDeleteAlertItem extends AvsItem {
    public AvsDeleteAlertItem(String token) {
        super(token);
    }
}

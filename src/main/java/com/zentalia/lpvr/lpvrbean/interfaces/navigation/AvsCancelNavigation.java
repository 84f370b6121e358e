/*
 * Navigation cancel directive item holding nothing but the inherited token.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.navigation;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class AvsCancelNavigation extends AvsItem {
    public AvsCancelNavigation(String token) {
        super(token);
    }
}

/*
 * Pairs the token with a parsed DestinationBean holding coordinates and a one-line address. The
 * bean reference is stored and returned as given, never copied.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.navigation;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.DestinationBean;

public class AvsSetDestination extends AvsItem {
    private final DestinationBean destinationBean;

    public AvsSetDestination(String token, DestinationBean destinationBean) {
        super(token);
        this.destinationBean = destinationBean;
    }

    public DestinationBean getDestinationBean() {
        return destinationBean;
    }
}

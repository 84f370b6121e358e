/*
 * Set-endpoint directive item holding the token and the new endpoint as a plain string, immutable
 * after construction.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.system;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class AvsSetEndpointItem extends AvsItem {
    private final String endpoint;

    public AvsSetEndpointItem(String token, String endpoint) {
        super(token);
        this.endpoint = endpoint;
    }

    public String getEndpoint() {
        return endpoint;
    }
}

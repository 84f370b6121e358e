/*
 * Stop-capture directive item pairing the token with a request ID string, both final and set only
 * by the constructor.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.speechrecognizer;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class AvsStopCaptureItem extends AvsItem {
    private final String requestId;

    public AvsStopCaptureItem(String token, String requestId) {
        super(token);
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }
}

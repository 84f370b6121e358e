/*
 * Expect-speech directive item storing the token and a listening timeout in milliseconds as a
 * long, both fixed once constructed.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.speechrecognizer;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class AvsExpectSpeechItem extends AvsItem {
    private final long timeoutInMilliseconds;

    public AvsExpectSpeechItem(String token, long timeoutInMilliseconds) {
        super(token);
        this.timeoutInMilliseconds = timeoutInMilliseconds;
    }

    public long getTimeoutInMilliseconds() {
        return timeoutInMilliseconds;
    }
}

/*
 * Immutable Credentials that return exactly the access key id and secret key given to the
 * constructor, without checks.
 */
package com.zentalia.auth;

public class BasicCredentials implements Credentials {
    private final String accessKeyId;
    private final String secretKey;

    public BasicCredentials(String accessKeyId, String secretKey) {
        this.accessKeyId = accessKeyId;
        this.secretKey = secretKey;
    }

    @Override
    public String getAccessKeyId() {
        return accessKeyId;
    }

    @Override
    public String getSecretKey() {
        return secretKey;
    }
}

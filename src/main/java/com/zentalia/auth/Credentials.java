/*
 * Source of an access key id and its secret key.
 */
package com.zentalia.auth;

public interface Credentials {
    String getAccessKeyId();

    String getSecretKey();
}

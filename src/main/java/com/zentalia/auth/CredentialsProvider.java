/*
 * Supplies the Credentials object a caller should use when asked.
 */
package com.zentalia.auth;

public interface CredentialsProvider {
    Credentials getCredentials();
}

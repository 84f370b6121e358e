/*
 * Checked exception for AVS failures, optionally wrapping the underlying cause.
 */
package com.zentalia.lpvr.lpvrexception;

public class AvsException extends Exception {
    public AvsException(String message) {
        super(message);
    }

    public AvsException(String message, Throwable cause) {
        super(message, cause);
    }
}

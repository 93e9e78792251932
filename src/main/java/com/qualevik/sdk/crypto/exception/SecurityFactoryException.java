package com.qualevik.sdk.crypto.exception;

/**
 * A key store or secure storage can't be made.
 */
public class SecurityFactoryException extends Exception {
    public SecurityFactoryException(String message) {
        super(message);
    }

    public SecurityFactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.qualevik.fido.client.sdk.exception;

/**
 * No data-encryption key is available for PII encryption.
 */
public class NoDekException extends Exception {
    public NoDekException() {
        super("No DEK supplied");
    }
}

package com.qualevik.fido.client.sdk.exception;

import com.qualevik.fido.client.sdk.core.Error;

/**
 * A UAF operation failed with the given client error.
 */
public class UafProcessingException extends RuntimeException {
    private final Error error;

    public UafProcessingException(Error error) {
        super(error.getMessage());
        this.error = error;
    }

    public Error getError() {
        return error;
    }
}

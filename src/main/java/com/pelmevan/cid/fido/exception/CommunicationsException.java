package com.pelmevan.cid.fido.exception;

import com.pelmevan.cid.fido.model.Error;

/**
 * The relying-party server could not be reached or its answer could not be read. Unchecked:
 * IRelyingPartyComms declares no throws, its callers catch it.
 */
public class CommunicationsException extends RuntimeException {

    private final Error error;

    public CommunicationsException(Error error, Throwable cause) {
        super(error.getMessage(), cause);
        this.error = error;
    }

    public Error getError() {
        return error;
    }
}

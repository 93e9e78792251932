package com.pelmevan.cid.fido.exception;

import com.pelmevan.cid.fido.model.Error;

/**
 * The relying-party server answered with an error. Unchecked: IRelyingPartyComms declares no
 * throws, its callers catch it.
 */
public class ServerError extends RuntimeException {

    private final Error error;

    public ServerError(Error error) {
        super(error.getMessage());
        this.error = error;
    }

    public Error getError() {
        return error;
    }
}

package com.pelmevan.cid.fido;

import com.pelmevan.cid.fido.model.Error;

/**
 * Outcome of a call to the relying-party server: a response (which may be null) or an error.
 */
public class ServerOperationResult<T> {

    private final T response;
    private final Error error;

    public ServerOperationResult(T response) {
        this.response = response;
        this.error = null;
    }

    public ServerOperationResult(Error error) {
        this.response = null;
        this.error = error;
    }

    public boolean isSuccessful() {
        return error == null;
    }

    public T getResponse() {
        return response;
    }

    public Error getError() {
        return error;
    }
}

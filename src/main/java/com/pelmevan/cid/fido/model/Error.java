package com.pelmevan.cid.fido.model;

import com.pelmevan.cid.fido.exception.CidFidoError;

/**
 * An error reported by the relying-party server (or by the communication with it): a code from
 * {@link CidFidoError} or the server, a message and, for FIDO failures, the server's FIDO message.
 */
public class Error {

    public static final Error EXPIRED_SESSION =
            new Error(CidFidoError.EXPIRED_SESSION.getCode(), CidFidoError.EXPIRED_SESSION.getMessage());

    private int code;
    private String message;
    private String fidoResponseMsg;

    public Error(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getFidoResponseMsg() {
        return fidoResponseMsg;
    }

    public void setFidoResponseMsg(String fidoResponseMsg) {
        this.fidoResponseMsg = fidoResponseMsg;
    }
}

/*
 * Holds the server's verdict on a registration: a confirmation String plus a UAF response code and
 * message.
 */
package com.pelmevan.cid.fido.model;

/**
 * Server reply to an authenticator registration.
 */
public class CreateAuthenticatorResponse {
    private String fidoRegistrationConfirmation;
    /**
     * Integer rather than int, so the code can be null when the reply carries none.
     */
    private Integer fidoResponseCode;
    private String fidoResponseMsg;

    public String getFidoRegistrationConfirmation() {
        return fidoRegistrationConfirmation;
    }

    public Integer getFidoResponseCode() {
        return fidoResponseCode;
    }

    public String getFidoResponseMsg() {
        return fidoResponseMsg;
    }
}

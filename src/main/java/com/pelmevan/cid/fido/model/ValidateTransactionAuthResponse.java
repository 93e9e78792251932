/*
 * Holds the server's verdict on a transaction authentication: the UAF response, a code and
 * message, and any content the action returned.
 */
package com.pelmevan.cid.fido.model;

/**
 * Server verdict on a transaction authentication.
 */
public class ValidateTransactionAuthResponse {
    private String fidoAuthenticationResponse;
    /**
     * Integer, so it is null when the reply has no code; unboxing it without a null check would
     * throw.
     */
    private Integer fidoResponseCode;
    private String fidoResponseMsg;
    private String actionResponseContent;

    public String getFidoAuthenticationResponse() {
        return fidoAuthenticationResponse;
    }

    public Integer getFidoResponseCode() {
        return fidoResponseCode;
    }

    public String getFidoResponseMsg() {
        return fidoResponseMsg;
    }

    public String getActionResponseContent() {
        return actionResponseContent;
    }
}

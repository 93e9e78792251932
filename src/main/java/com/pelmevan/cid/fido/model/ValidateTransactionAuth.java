/*
 * Sends a UAF authentication response with the id of the transaction authentication request it
 * answers, so the server can validate it.
 */
package com.pelmevan.cid.fido.model;

/**
 * UAF authentication response for a transaction, sent for validation.
 */
public class ValidateTransactionAuth {
    private String authenticationRequestId;
    private String fidoAuthenticationResponse;

    /**
     * Only the response can be read back; the request id is write-only here.
     */
    public String getFidoAuthenticationResponse() {
        return fidoAuthenticationResponse;
    }

    public void setAuthenticationRequestId(String authenticationRequestId) {
        this.authenticationRequestId = authenticationRequestId;
    }

    public void setFidoAuthenticationResponse(String fidoAuthenticationResponse) {
        this.fidoAuthenticationResponse = fidoAuthenticationResponse;
    }
}

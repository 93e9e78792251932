/*
 * Ties a UAF authentication response to the authentication request id it answers, forming the
 * login request.
 */
package com.pelmevan.cid.fido.model;

/**
 * Login request: the UAF authentication response for an authentication request.
 */
public class CreateSession {
    private String authenticationRequestId;
    private String fidoAuthenticationResponse;

    /**
     * Only the response has a getter; the request id can be set but not read back through this
     * class.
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

/*
 * Carries the server's reply when an authentication request is created: the request id, the UAF
 * request itself as a String, and a status String, all read-only.
 */
package com.pelmevan.cid.fido.model;

/**
 * Server reply with a new UAF authentication request.
 */
public class CreateAuthRequestResponse {
    private String authenticationRequestId;
    private String fidoAuthenticationRequest;
    private String authRequestStatus;

    public String getAuthenticationRequestId() {
        return authenticationRequestId;
    }

    public String getFidoAuthenticationRequest() {
        return fidoAuthenticationRequest;
    }

    public String getAuthRequestStatus() {
        return authRequestStatus;
    }
}

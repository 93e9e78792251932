/*
 * Wraps a single AuthenticatorInfo record returned by the server.
 */
package com.pelmevan.cid.fido.model;

/**
 * One registered authenticator.
 */
public class GetAuthenticatorResponse {
    private AuthenticatorInfo authenticatorInfo;

    public AuthenticatorInfo getAuthenticatorInfo() {
        return authenticatorInfo;
    }
}

/*
 * Holds the user's authenticators as an array; the getter hands out that same array, so changes to
 * its elements show through.
 */
package com.pelmevan.cid.fido.model;

/**
 * The user's registered authenticators.
 */
public class ListAuthenticatorsResponse {
    private AuthenticatorInfo[] authenticatorInfoList;

    public AuthenticatorInfo[] getAuthenticatorInfoList() {
        return authenticatorInfoList;
    }
}

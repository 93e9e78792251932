package com.pelmevan.cid.fido.model;

/**
 * Server reply to a new user account.
 */
public class CreateAccountResponse {
    private String cidProfile;

    public String getCidProfile() {
        return cidProfile;
    }
}

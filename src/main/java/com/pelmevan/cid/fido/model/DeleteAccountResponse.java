package com.pelmevan.cid.fido.model;

/**
 * Server reply to a deleted user account.
 */
public class DeleteAccountResponse {
    private String status;

    public String getStatus() {
        return status;
    }
}

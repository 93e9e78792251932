package com.pelmevan.cid.fido.model;

/**
 * Server reply to a cancelled transaction.
 */
public class CancelTransactionResponse {
    private String status;

    public String getStatus() {
        return status;
    }
}

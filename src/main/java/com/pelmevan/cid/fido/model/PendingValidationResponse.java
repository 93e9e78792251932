package com.pelmevan.cid.fido.model;

/**
 * State of a pending transaction ("Valid" while it waits).
 */
public class PendingValidationResponse {
    private String status;

    public String getStatus() {
        return status;
    }
}

/*
 * Read-only view of one pending out-of-band transaction: its href id, transaction id and a
 * description.
 */
package com.pelmevan.cid.fido.model;

/**
 * A pending out-of-band transaction.
 */
public class GetPendingTransactionResponse {
    private String hrefId;
    private String transactionId;
    private String description;

    public String getHrefId() {
        return hrefId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getDescription() {
        return description;
    }
}

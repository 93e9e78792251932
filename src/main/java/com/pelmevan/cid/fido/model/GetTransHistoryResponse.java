/*
 * Wraps the server's list of TransHistRecord entries; the getter returns the stored list itself,
 * not a copy.
 */
package com.pelmevan.cid.fido.model;

import java.util.List;

/**
 * The transaction history.
 */
public class GetTransHistoryResponse {
    private List<TransHistRecord> transHistory;

    public List<TransHistRecord> getTransHistory() {
        return transHistory;
    }
}

package com.qualevik.fido.client.sdk.core;

import com.qualevik.fido.client.sdk.model.Transaction;

/**
 * Answer to displayTransaction: the confirmed transaction, null when rejected.
 */
public interface IDisplayTransactionCallback {
    void onDisplayTransactionComplete(Transaction transaction);
    void onDisplayTransactionFailed(String message);
}

/*
 * Starts DisplayTransactionActivity with the transaction as JSON and, once the app hands over the
 * result, reports the transaction or null to the pending callback. The transaction object is kept
 * in a field, so a confirmation returns that same object, not the copy the screen decoded.
 */
package com.qualevik.fido.client.sdk.ui;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.qualevik.fido.client.sdk.core.IDisplayTransaction;
import com.qualevik.fido.client.sdk.core.IDisplayTransactionCallback;
import com.qualevik.fido.client.sdk.model.Transaction;

/**
 * Shows the transaction on the SDK's confirmation screen: confirmed, the transaction goes back to
 * the client; rejected or dismissed, null does.
 */
public class TransactionDisplayer extends AbstractFidoSdkUI implements IDisplayTransaction {
    private Transaction transaction;
    private IDisplayTransactionCallback callback;

    public TransactionDisplayer(Activity activity, int requestCode) {
        super(activity, requestCode);
    }

    @Override
    public void displayTransaction(Transaction transaction, IDisplayTransactionCallback callback) {
        this.transaction = transaction;
        this.callback = callback;
        Intent intent = new Intent(getActivity(), DisplayTransactionActivity.class)
                .putExtra(DisplayTransactionActivity.EXTRA_TRANSACTION, new Gson().toJson(transaction));
        getActivity().startActivityForResult(intent, getRequestCode());
    }

    @Override
    public void processActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes, or ones arriving with no pending callback, are
        // dropped.
        if (requestCode != getRequestCode() || callback == null) {
            return;
        }
        IDisplayTransactionCallback cb = callback;
        // Cleared first, so the callback reports once per display even if the result is delivered
        // again.
        callback = null;
        cb.onDisplayTransactionComplete(resultCode == Activity.RESULT_OK ? transaction : null);
    }
}

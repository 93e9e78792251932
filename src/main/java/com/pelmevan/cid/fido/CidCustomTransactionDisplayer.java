/*
 * Sends the SDK's transaction display request to CidCustomDisplayTransactionActivity and turns
 * that screen's result into a callback. displayTransaction passes the transaction on as JSON and
 * keeps the callback. processActivityResult must be given the host activity's result; it maps the
 * status extra, then drops the callback, so a later result for the same request code is ignored.
 */
package com.pelmevan.cid.fido;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;

import com.qualevik.fido.client.sdk.core.IDisplayTransaction;
import com.qualevik.fido.client.sdk.core.IDisplayTransactionCallback;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.ui.AbstractFidoSdkUI;

/**
 * 替代系统的TransactionDisplayer
 */
public class CidCustomTransactionDisplayer extends AbstractFidoSdkUI implements  IDisplayTransaction{
    /**
     * Callback for the one pending display, or null when none is pending.
     */
    IDisplayTransactionCallback cb;

    private Gson gson = new Gson();
    public CidCustomTransactionDisplayer(Activity activity, int requestCode) {
        super(activity, requestCode);
    }

    @Override
    public void displayTransaction(Transaction transaction, IDisplayTransactionCallback callback) {
        // When the UI is not initialised, no screen starts and the callback is neither stored nor
        // called.
        if (isInitialised()) {

            Intent intent = new Intent(getActivity(), CidCustomDisplayTransactionActivity.class);
            intent.putExtra(CidCustomDisplayTransactionActivity.EXTRA_TRANSACTION, gson.toJson(transaction));
            this.getActivity().startActivityForResult(intent, this.getRequestCode());
            cb = callback;
        }
    }

    @Override
    public void processActivityResult(int requestCode, int resultCode, Intent data) {

        Transaction transaction;

        if (cb != null) {
            // Results for other request codes leave the callback pending.
            if (requestCode == this.getRequestCode()) {

                switch (resultCode) {
                    case Activity.RESULT_OK:
                        String trans = data.getStringExtra("transaction");
                        String status = data.getStringExtra("status");
                        // Any status other than CANCEL or FRAUD, such as ACCEPT, yields the parsed
                        // transaction. CANCEL, which the countdown also sends, and FRAUD complete
                        // with null rather than failing.
                        if((!status.equals("CANCEL"))&&(!status.equals("FRAUD")) ){
                            transaction =
                                    gson.fromJson(trans, Transaction.class);
                            cb.onDisplayTransactionComplete(transaction);
                        }else {
                            cb.onDisplayTransactionComplete(null);
                        }
                        break;

                    // Any result code other than these two reaches no callback but still clears it
                    // below.
                    case Activity.RESULT_CANCELED:
                        if (cb != null) {cb.onDisplayTransactionFailed("UNEXPECTED CANCELED");}
                        break;
                }
                // Reset, irrespective of the outcome
                cb = null;
            }
        }
    }
}

/*
 * Shows the offered authenticator sets as rows on ChooserActivity and reports the picked set
 * through the callback. chooseAuthenticator keeps the sets and the callback in fields until the
 * app passes the activity result to processActivityResult. That method maps the returned row index
 * back to its set, and each new call replaces the pending callback.
 */
package com.qualevik.fido.client.sdk.ui;

import android.app.Activity;
import android.content.Intent;

import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.model.Authenticator;

/**
 * The standard UI's authenticator choice: one row per authenticator set (the titles of its
 * authenticators); the picked set goes back to the client, a dismissed list reports null.
 */
public class AuthenticatorChooser extends AbstractFidoSdkUI {
    private Authenticator[][] sets;
    private IChooseAuthenticatorCallback callback;

    public AuthenticatorChooser(Activity activity, int requestCode) {
        super(activity, requestCode);
    }

    public void chooseAuthenticator(Authenticator[][] authenticatorSets, IChooseAuthenticatorCallback callback) {
        sets = authenticatorSets != null ? authenticatorSets : new Authenticator[0][];
        this.callback = callback;
        String[] rows = new String[sets.length];
        for (int i = 0; i < sets.length; i++) {
            StringBuilder row = new StringBuilder();
            for (Authenticator authenticator : sets[i]) {
                // Titles in a set are joined with " + ", so a set of two titled A and B gives the
                // row "A + B".
                row.append(row.length() > 0 ? " + " : "").append(authenticator.getTitle());
            }
            rows[i] = row.toString();
        }
        Intent intent = new Intent(getActivity(), ChooserActivity.class)
                .putExtra(ChooserActivity.EXTRA_TITLE, "Choose an authenticator")
                .putExtra(ChooserActivity.EXTRA_ITEMS, rows);
        getActivity().startActivityForResult(intent, getRequestCode());
    }

    @Override
    public void processActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != getRequestCode() || callback == null) {
            return;
        }
        IChooseAuthenticatorCallback cb = callback;
        // The callback is cleared before it runs, so a repeated result is ignored and the callback
        // itself may start a new choice.
        callback = null;
        Authenticator[][] chosen = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            // The chosen set is wrapped as a one-element array; a result without the index extra
            // picks row 0.
            chosen = new Authenticator[][] { sets[data.getIntExtra(ChooserActivity.EXTRA_INDEX, 0)] };
        }
        cb.onChooseAuthenticatorComplete(chosen);
    }
}

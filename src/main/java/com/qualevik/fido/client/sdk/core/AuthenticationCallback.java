package com.qualevik.fido.client.sdk.core;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;

/**
 * Callbacks of IFidoSdk.authenticate: the account, authenticator and transaction choices, the
 * server data of ADoS authenticators and the outcome.
 */
public abstract class AuthenticationCallback {

    public abstract void chooseAccount(AccountInfo[] accounts, IChooseAccountCallback callback);

    public abstract void chooseAuthenticator(Authenticator[][] authenticators, IChooseAuthenticatorCallback callback);

    public abstract void displayTransaction(Transaction transaction, IDisplayTransactionCallback callback);

    public abstract void onServerData(String serverData, IServerDataAuthenticateCallback callback);

    public abstract void onUafAuthenticationComplete(String uafResponse);

    public abstract void onUafAuthenticationFailed(Error error);

    /** A verification attempt failed; the bundle carries the attempt counts and lock status. */
    public void onAuthenticationAttemptFailed(Authenticator authenticator, Bundle attemptInfo) {
    }

    /** The next failed attempt locks the authenticator. */
    public void onUserLockWarning() {
    }

    public void onChooseBackupAuthenticator(BackupAuthenticatorInfo info) {
    }

    /** Paged UI: the capture pages of the chosen authenticator sets are ready (or one is updated). */
    public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators authenticators) {
    }
}

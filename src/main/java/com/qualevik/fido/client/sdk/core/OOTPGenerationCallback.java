package com.qualevik.fido.client.sdk.core;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.Transaction;

/**
 * Callbacks of IFidoSdk.generateOOTP (and usable for authenticate): the outcome of an offline
 * OTP generation is onOtpGenerated.
 */
public class OOTPGenerationCallback extends AuthenticationCallback {

    @Override
    public void chooseAccount(AccountInfo[] accounts, IChooseAccountCallback callback) {
        callback.onChooseAccountComplete(accounts.length == 1 ? accounts[0] : null);
    }

    @Override
    public void chooseAuthenticator(Authenticator[][] authenticators, IChooseAuthenticatorCallback callback) {
        callback.onChooseAuthenticatorComplete(authenticators.length == 1 ? authenticators : null);
    }

    /** Without a display of its own, a transaction is not confirmed. */
    @Override
    public void displayTransaction(Transaction transaction, IDisplayTransactionCallback callback) {
        callback.onDisplayTransactionComplete(null);
    }

    @Override
    public void onServerData(String serverData, IServerDataAuthenticateCallback callback) {
    }

    @Override
    public void onUafAuthenticationComplete(String uafResponse) {
    }

    @Override
    public void onUafAuthenticationFailed(Error error) {
    }

    /** The OTP, the transaction data it signs (if any), the authenticators used and extra data. */
    public void onOtpGenerated(String otp, String txData, Authenticator[] authenticators, Bundle extendedInfo) {
    }
}

package com.qualevik.fido.client.sdk.core;

/**
 * A running register, authenticate or OTP operation whose UI can be cancelled.
 */
public interface IUafCancellableClientOperation {
    void cancelAuthenticationUI();
}

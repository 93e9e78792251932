package com.qualevik.fido.client.sdk.core;

import com.qualevik.fido.client.sdk.model.Authenticator;

/**
 * Answer to chooseAuthenticator: the chosen set (standard UI) or all the sets shown (paged UI). Null or empty cancels.
 */
public interface IChooseAuthenticatorCallback {
    void onChooseAuthenticatorComplete(Authenticator[][] authenticators);
}

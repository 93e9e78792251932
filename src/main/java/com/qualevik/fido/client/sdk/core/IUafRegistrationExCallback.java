/*
 * Receives the app-side steps of a registration: the authenticator-set choice, ADoS server round
 * trips, paged capture pages, and the outcome as a UAF response or an Error. It has no account or
 * transaction step.
 */
package com.qualevik.fido.client.sdk.core;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;

/**
 * Callbacks of IFidoSdk.register.
 */
public interface IUafRegistrationExCallback {
    void chooseAuthenticator(Authenticator[][] authenticators, IChooseAuthenticatorCallback callback);

    void onServerData(String serverData, IServerDataAuthenticateCallback callback);

    void onUafRegistrationComplete(String uafResponse);

    void onUafRegistrationFailed(Error error);

    void onPagedUIAuthenticatorsReady(PagedUIAuthenticators authenticators);
}

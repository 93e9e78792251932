package com.qualevik.fido.client.sdk.core;

/**
 * Answer to onServerData: the server's UAF response and status code for the captured data.
 */
public interface IServerDataAuthenticateCallback {
    void onServerAuthenticateComplete(String serverResponse, short responseCode);
}

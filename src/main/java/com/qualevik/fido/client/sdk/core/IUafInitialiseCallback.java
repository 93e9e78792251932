package com.qualevik.fido.client.sdk.core;

/**
 * Reports the end of IFidoSdk.initialise.
 */
public interface IUafInitialiseCallback {
    void onUafInitialiseComplete();
    void onUafInitialiseFailed(int fidoErrorCode, String clientErrorMessage);
}

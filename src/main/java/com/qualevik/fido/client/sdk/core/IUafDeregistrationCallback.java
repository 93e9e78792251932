package com.qualevik.fido.client.sdk.core;

/**
 * Reports the end of a deregistration or reset.
 */
public interface IUafDeregistrationCallback {
    void onUafDeregistrationComplete();
    void onUafDeregistrationFailed(int errorCode, String errorMessage);
}

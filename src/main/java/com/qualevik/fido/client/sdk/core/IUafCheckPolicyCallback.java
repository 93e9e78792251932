package com.qualevik.fido.client.sdk.core;

/**
 * Reports whether a request's policy can be met.
 */
public interface IUafCheckPolicyCallback {
    void onUafCheckPolicyComplete();
    void onUafCheckPolicyFailed(int errorCode, String errorMessage);
}

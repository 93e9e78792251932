package com.qualevik.fido.client.sdk.core;

/**
 * INotifyUafResultCallback that ignores what its subclass does not override.
 */
public class NotifyResultCallback implements INotifyUafResultCallback {
    @Override
    public void onExpiryWarning(ExpiryWarning[] expiryWarnings) {
    }
}

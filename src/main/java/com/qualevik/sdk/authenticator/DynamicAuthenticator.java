package com.qualevik.sdk.authenticator;

import android.content.Context;
import android.os.Bundle;

/**
 * An authenticator that is loaded by class name (public no-arg constructor) and set up afterwards.
 */
public interface DynamicAuthenticator extends Authenticator {

    interface InitializeCallback {
        void onAuthenticatorInitSuccess();

        void onAuthenticatorInitFailure(Throwable t);
    }

    void initialize(Context pluginContext, Bundle pluginOptions, CaptureFragmentFactory captureFragmentFactory, InitializeCallback callback);
}

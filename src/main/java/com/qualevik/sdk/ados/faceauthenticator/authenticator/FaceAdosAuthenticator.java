/*
 * Connects face capture fragments and a face controller to the shared authenticator base class,
 * and reports a software-protected face factor backed by one encrypted file name. Plugin
 * initialization delegates to the inherited three-argument initialize and reports the result
 * through the callback instead of throwing.
 */
package com.qualevik.sdk.ados.faceauthenticator.authenticator;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.CaptureFragmentFactory;
import com.qualevik.sdk.authenticator.DynamicAuthenticator;
import com.qualevik.sdk.authenticator.authenticator.AbstractAdosAuthenticator;
import com.qualevik.sdk.faceauthenticator.capture.AuthenticateFaceFragment;
import com.qualevik.sdk.faceauthenticator.capture.RegisterFaceFragment;
import com.qualevik.sdk.faceauthenticator.controller.capture.AdosFaceController;

/**
 * This class is responsible for setting up face biometric authentication and registration with ADoS.
 */
public class FaceAdosAuthenticator extends AbstractAdosAuthenticator {

    @Override
    protected Class<?> getDefaultAuthenticationFragment() {
        return AuthenticateFaceFragment.class;
    }

    @Override
    protected Class<?> getDefaultController() {
        return AdosFaceController.class;
    }

    @Override
    protected Class<?> getDefaultRegistrationFragment() {
        return RegisterFaceFragment.class;
    }

    /**
     * The base class receives this single file name each time the method is called.
     */
    @Override
    protected String[] getEncryptedFilenames() {
        return new String[] {"com.qualevik.sdk.face.rec.key"};
    }

    @Override
    public Authenticator.Factor getFactor() {
        return Authenticator.Factor.FACE;
    }

    @Override
    public Authenticator.Protection getProtection() {
        return Authenticator.Protection.SOFTWARE;
    }

    /**
     * Any Throwable, including Errors, from the inherited initialize is caught and passed to
     * onAuthenticatorInitFailure rather than rethrown; success is reported only when initialize
     * returns normally. Note that the argument order differs from this method's signature.
     */
    @Override
    public void initialize(Context pluginContext, Bundle pluginOptions, CaptureFragmentFactory captureFragmentFactory, DynamicAuthenticator.InitializeCallback callback) {
        try {
            initialize(pluginContext, captureFragmentFactory, pluginOptions);
            callback.onAuthenticatorInitSuccess();
        } catch (Throwable t) {
            callback.onAuthenticatorInitFailure(t);
        }
    }

    /**
     * Returns true unconditionally, with no check of the device or options.
     */
    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public String getID() {
        return "7e655a5e-4be7-4a32-a4c8-ffdb9b12cc3f";
    }

    @Override
    public int getVersionCode() {
        return 1;
    }

    @Override
    public String getVersionName() {
        return "1.0.0.0";
    }

    @Override
    public String getName() {
        return "Acme ADoS Face";
    }

    @Override
    public String getDescription() {
        return "Acme ADoS Face Authenticator";
    }
}

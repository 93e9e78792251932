/*
 * Adds an enrolment check to the base authenticator's register and authenticate. When isEnrolled()
 * is false, the callback gets the no-biometrics error through onFailed and null is returned, and
 * the superclass is not called. A registration for which isInteractive(params) is false skips both
 * the check and the superclass: it runs startRegistration and then completeRegistration directly.
 */
package com.qualevik.sdk.authenticator.providers;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.authenticator.CaptureFragmentFactory;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.authenticator.AbstractAuthenticator;

/**
 * Base of the built-in authenticators whose factor must be enrolled before use. A registration
 * that needs no user (isInteractive false) completes at once.
 */
public abstract class AbstractBiometricAuthenticator extends AbstractAuthenticator {

    public AbstractBiometricAuthenticator(Context context, CaptureFragmentFactory captureFragmentFactory) {
        super(context, captureFragmentFactory);
    }

    /**
     * Code 1001 with the localised not-enrolled message; subclasses may override it to report
     * their own error.
     */
    protected ErrorInfo getNoBiometricsError() {
        return new ErrorInfo(1001, getContext().getString(R.string.error_not_enrolled));
    }

    /**
     * By default every registration is interactive; a subclass overrides this to let some params
     * take the no-user path in register.
     */
    protected boolean isInteractive(Bundle params) {
        return true;
    }

    @Override
    public String register(String keyType, Bundle params, AuthenticatorCallback callback) throws Exception {
        // No enrolment check on this path: start runs before complete, and the instance id is
        // returned at once.
        if (!isInteractive(params)) {
            startRegistration(keyType, params, callback);
            completeRegistration();
            return getUniqueInstanceId();
        }
        if (!isEnrolled()) {
            return noBiometrics(callback);
        }
        return super.register(keyType, params, callback);
    }

    @Override
    public String authenticate(KeyInfo[] keyInfos, Bundle params, AuthenticatorCallback callback) throws Exception {
        if (!isEnrolled()) {
            return noBiometrics(callback);
        }
        return super.authenticate(keyInfos, params, callback);
    }

    /**
     * Returning null after onFailed tells the caller of register or authenticate that no operation
     * started.
     */
    private String noBiometrics(AuthenticatorCallback callback) {
        ErrorInfo error = getNoBiometricsError();
        callback.onFailed(this, error.getCode(), error.getMessage());
        return null;
    }
}

package com.qualevik.sdk.authenticator;

/**
 * The SDK's own choice of capture screens: each authenticator's default fragment (null here lets
 * the authenticator fall back to its getDefault...Fragment()).
 */
public class DefaultCaptureFragmentFactory implements CaptureFragmentFactory {

    @Override
    public Class<?> getAuthenticationFragment(Authenticator.Factor factor, Authenticator.Type type) {
        return null;
    }

    @Override
    public Class<?> getRegistrationFragment(Authenticator.Factor factor, Authenticator.Type type) {
        return null;
    }
}

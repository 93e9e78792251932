package com.qualevik.sdk.authenticator;

/**
 * Chooses the capture screen (a CaptureFragment subclass) that an authenticator shows for its factor
 * and type. A null answer means "use the authenticator's own default fragment".
 */
public interface CaptureFragmentFactory {

    Class<?> getAuthenticationFragment(Authenticator.Factor factor, Authenticator.Type type);

    Class<?> getRegistrationFragment(Authenticator.Factor factor, Authenticator.Type type);
}

package com.qualevik.sdk.authenticator.controller;

import android.os.Bundle;

/**
 * The configuration that a capture component runs with: its mode and the extensions (the
 * authenticator's settings with the operation's parameters laid over them; all values may be strings).
 */
public interface ControllerConfiguration {

    enum AuthenticationMode {
        ENROL,
        VERIFY,
        VERIFY_AND_REENROL
    }

    AuthenticationMode getAuthenticationMode();

    String getAuthenticatorId();

    Bundle getExtensions();

    String getExtension(String key, String defaultValue);

    boolean getBooleanExtension(String key, boolean defaultValue);

    int getIntegerExtension(String key, int defaultValue);

    float getFloatExtension(String key, float defaultValue);
}

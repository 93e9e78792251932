package com.qualevik.sdk.authenticator.authenticator;

import android.os.Bundle;

/**
 * SDK-wide settings taken from the parameters the app gives at initialisation.
 */
public class GlobalSettings {
    private static final GlobalSettings INSTANCE = new GlobalSettings();

    private boolean forceFingerprintAPIUsage;
    private boolean screenCaptureEnabled;

    public static GlobalSettings getInstance() {
        return INSTANCE;
    }

    public void update(Bundle parameters) {
        forceFingerprintAPIUsage = Boolean.parseBoolean(parameters.getString("com.qualevik.sdk.forceFingerprintAPIUsage", "false"));
        screenCaptureEnabled = Boolean.parseBoolean(parameters.getString("com.qualevik.sdk.screencapture.enabled", "false"));
    }

    /**
     * False (the default) keeps the SDK's screens out of screenshots and screen recordings.
     */
    public boolean isScreenCaptureEnabled() {
        return screenCaptureEnabled;
    }

    /**
     * True to use the fingerprint API even where the biometric API is there (Android P on).
     */
    public boolean isForceFingerprintAPIUsage() {
        return forceFingerprintAPIUsage;
    }
}

package com.qualevik.sdk.authenticator.authenticator;

import android.os.Bundle;

/**
 * SDK-wide settings taken from the parameters the app gives at initialisation.
 */
public class GlobalSettings {
    private static final GlobalSettings INSTANCE = new GlobalSettings();

    private boolean forceFingerprintAPIUsage;

    public static GlobalSettings getInstance() {
        return INSTANCE;
    }

    public void update(Bundle parameters) {
        forceFingerprintAPIUsage = Boolean.parseBoolean(parameters.getString("com.qualevik.sdk.forceFingerprintAPIUsage", "false"));
    }

    /**
     * True to use the fingerprint API even where the biometric API is there (Android P on).
     */
    public boolean isForceFingerprintAPIUsage() {
        return forceFingerprintAPIUsage;
    }
}

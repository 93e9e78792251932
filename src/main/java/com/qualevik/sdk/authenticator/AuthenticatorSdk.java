package com.qualevik.sdk.authenticator;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.authenticator.authenticator.GlobalSettings;

import java.util.Locale;

/**
 * Keeps the SDK parameters that the app gives the FIDO client (all values strings, keys
 * "com.qualevik.sdk.*" and "com.qualevik.&lt;factor&gt;.*") and builds the authenticators.
 */
public class AuthenticatorSdk {
    private static final AuthenticatorSdk INSTANCE = new AuthenticatorSdk();
    private static final String PREFIX = "com.qualevik.";

    private Bundle parameters = new Bundle();

    public static AuthenticatorSdk getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the parameters, fills GlobalSettings and builds the authenticators (AuthenticatorFactory).
     */
    public void initialise(Context context, Bundle parameters, CaptureFragmentFactory captureFragmentFactory) {
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
        GlobalSettings.getInstance().update(this.parameters);
        AuthenticatorFactory.initialise(context.getApplicationContext() != null ? context.getApplicationContext() : context, captureFragmentFactory);
    }

    public Bundle getParameters() {
        return parameters;
    }

    /**
     * The prefix of a factor's settings: FINGERPRINT is "finger", the others their lower-case name.
     */
    public static String getFactorPrefix(Authenticator.Factor factor) {
        return PREFIX + (factor == Authenticator.Factor.FINGERPRINT ? "finger" : factor.name().toLowerCase(Locale.ROOT)) + ".";
    }

    /**
     * The settings of a factor with the prefix removed ("com.qualevik.finger.silent" becomes
     * "silent"), and "license" from the SDK parameters.
     */
    public Bundle getExtensions(Authenticator.Factor factor) {
        Bundle extensions = new Bundle();
        String license = parameters.getString(PREFIX + "sdk.license");
        if (license != null) {
            extensions.putString("license", license);
        }
        String prefix = getFactorPrefix(factor);
        for (String key : parameters.keySet()) {
            if (key.startsWith(prefix)) {
                extensions.putString(key.substring(prefix.length()), String.valueOf(parameters.get(key)));
            }
        }
        return extensions;
    }
}

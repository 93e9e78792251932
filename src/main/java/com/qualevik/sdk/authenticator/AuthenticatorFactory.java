/*
 * Builds one authenticator per factor by loading classes by name, picked from the SDK parameters,
 * and keeps them in a static map shared by every method here. initialise clears the map, then
 * hands each class from getClassNames to create, which picks a public constructor or falls back to
 * the no-arg constructor followed by initialize. A class that is absent or fails is logged and
 * skipped. All map access is synchronized on the class.
 */
package com.qualevik.sdk.authenticator;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.qualevik.sdk.authenticator.authenticator.AbstractAuthenticator;

import java.lang.reflect.Constructor;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The authenticators, one per factor, built at SDK initialisation from their class names. For
 * face and voice the ADoS variant is chosen when "com.qualevik.sdk.ados.enabled" is "true", for
 * the passcode the SRP ADoS one when "com.qualevik.sdk.passcode.ados.version" is "2". A class that
 * isn't there is left out.
 */
public class AuthenticatorFactory {
    private static final String TAG = "AuthenticatorFactory";
    /**
     * Insertion order follows getClassNames. A second authenticator with the same factor replaces
     * the first but keeps its position.
     */
    private static final Map<Authenticator.Factor, Authenticator> AUTHENTICATORS = new LinkedHashMap<>();

    private static String[] getClassNames(Bundle parameters) {
        // A missing key gives null, and equalsIgnoreCase(null) is false, so the non-ADoS face and
        // voice classes are used; "TRUE" also counts.
        boolean ados = "true".equalsIgnoreCase(parameters.getString("com.qualevik.sdk.ados.enabled"));
        boolean srp = "2".equals(parameters.getString("com.qualevik.sdk.passcode.ados.version"));
        return new String[]{
                ados ? "com.qualevik.sdk.ados.faceauthenticator.authenticator.FaceAdosAuthenticator"
                        : "com.qualevik.sdk.faceauthenticator.authenticator.FaceAuthenticator",
                ados ? "com.qualevik.sdk.ados.voiceauthenticator.authenticator.VoiceAdosAuthenticator"
                        : "com.qualevik.sdk.voiceauthenticator.authenticator.VoiceAuthenticator",
                srp ? "com.qualevik.sdk.ados.authenticator.authenticator.SRPPasscodeAdosAuthenticator"
                        : "com.qualevik.sdk.authenticator.providers.PasscodeAuthenticator",
                "com.qualevik.sdk.authenticator.providers.FingerprintAuthenticator",
                "com.qualevik.sdk.authenticator.providers.PatternAuthenticator",
                "com.qualevik.sdk.authenticator.providers.SilentAuthenticator",
                "com.qualevik.sdk.authenticator.providers.OtpAuthenticator",
        };
    }

    static synchronized void initialise(Context context, CaptureFragmentFactory captureFragmentFactory) {
        // Clearing first means a repeated initialise also drops authenticators that were added
        // earlier through addAuthenticator.
        AUTHENTICATORS.clear();
        Bundle parameters = AuthenticatorSdk.getInstance().getParameters();
        for (String className : getClassNames(parameters)) {
            try {
                Authenticator authenticator = create(Class.forName(className), context, captureFragmentFactory);
                if (authenticator != null) {
                    addAuthenticator(authenticator);
                }
            } catch (ClassNotFoundException e) {
                // An absent optional module is expected, so it is logged only at debug level.
                Log.d(TAG, "Not available: " + className);
            } catch (Throwable t) {
                // Catching Throwable also covers linkage errors and the ClassCastException from
                // create, so one broken authenticator does not stop the rest.
                Log.w(TAG, "Failed to create " + className, t);
            }
        }
    }

    private static Authenticator create(Class<?> type, Context context, CaptureFragmentFactory factory) throws Exception {
        // The first constructor matching either shape wins, in the order getConstructors returns
        // them. The three-parameter shape gets the SDK parameters as its Bundle.
        for (Constructor<?> constructor : type.getConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            if (parameters.length == 3 && parameters[2] == Bundle.class) {
                return (Authenticator) constructor.newInstance(context, factory, AuthenticatorSdk.getInstance().getParameters());
            }
            if (parameters.length == 2 && parameters[0] == Context.class) {
                return (Authenticator) constructor.newInstance(context, factory);
            }
        }
        // Without a public no-arg constructor this throws NoSuchMethodException, which initialise
        // logs.
        Object instance = type.getConstructor().newInstance();
        // The one-element array lets the anonymous callback record a failure. The failure is seen
        // only if the callback runs before initialize returns.
        final Throwable[] failure = new Throwable[1];
        if (instance instanceof DynamicAuthenticator) {
            ((DynamicAuthenticator) instance).initialize(context, new Bundle(), factory, new DynamicAuthenticator.InitializeCallback() {
                @Override
                public void onAuthenticatorInitSuccess() {
                }

                @Override
                public void onAuthenticatorInitFailure(Throwable t) {
                    failure[0] = t;
                }
            });
        } else {
            ((AbstractAuthenticator) instance).initialize(context, factory, new Bundle());
        }
        if (failure[0] != null) {
            Log.w(TAG, "Failed to initialise " + type.getName(), failure[0]);
            // Returning null makes initialise leave this class out.
            return null;
        }
        return (Authenticator) instance;
    }

    public static synchronized void addAuthenticator(Authenticator authenticator) {
        AUTHENTICATORS.put(authenticator.getFactor(), authenticator);
    }

    /**
     * The authenticator of a factor, or null when there is none.
     */
    public static synchronized Authenticator getAuthenticator(Authenticator.Factor factor) {
        return AUTHENTICATORS.get(factor);
    }

    public static synchronized Authenticator getAuthenticator(String authenticatorId) {
        for (Authenticator authenticator : AUTHENTICATORS.values()) {
            // This is a linear scan, so the first match in map order is returned.
            if (authenticator.getID().equals(authenticatorId)) {
                return authenticator;
            }
        }
        return null;
    }

    public static synchronized Authenticator[] getAuthenticators() {
        // The array is a snapshot, so later changes to the map do not reach it.
        return AUTHENTICATORS.values().toArray(new Authenticator[0]);
    }
}

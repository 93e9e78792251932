package com.qualevik.sdk.authenticator.passcode;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.authenticator.Authenticator;

/**
 * Runs a passcode registration or authentication without a screen, with the passcode given in the
 * options ("passcode").
 */
public class PasscodeHandler {

    public enum Mode {
        SILENT_ENROL,
        SILENT_VERIFY
    }

    private final Authenticator authenticator;
    private final Context context;
    private final boolean registration;
    private final Mode mode;

    public PasscodeHandler(Authenticator authenticator, Context context, boolean registration, Mode mode) {
        this.authenticator = authenticator;
        this.context = context;
        this.registration = registration;
        this.mode = mode;
    }

    public void authenticate(String[] keys, Bundle options, Authenticator.AuthenticatorCallback callback) throws Exception {
        throw new UnsupportedOperationException("not yet");
    }

    public void register(String username, Bundle options, Authenticator.AuthenticatorCallback callback) throws Exception {
        throw new UnsupportedOperationException("not yet");
    }

    public void cancel() {
    }

    public void terminate(boolean registered, Bundle options, Authenticator.TerminateCallback callback) {
        if (callback != null) {
            callback.onTerminateComplete();
        }
    }

    public void onUserAuthenticationFailed(Bundle options) {
    }
}

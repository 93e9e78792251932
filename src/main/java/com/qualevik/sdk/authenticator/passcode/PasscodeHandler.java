/*
 * authenticate and register open the operation through the authenticator, then run hands the
 * passcode to the SRP controller. The instance id that run saves is the key that cancel and
 * terminate use to find the broker's operation. cancel only marks it finished, while terminate
 * also removes it. Server rejections come back through onUserAuthenticationFailed, which reports
 * to the callback kept by run.
 */
package com.qualevik.sdk.authenticator.passcode;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.controller.CaptureControllerProtocol;
import com.qualevik.sdk.authenticator.controller.ados.AdosSRPPasscodeController;
import com.qualevik.sdk.authenticator.messaging.AuthenticationBroker;

/**
 * Runs an SRP passcode registration or authentication without a screen, with the passcode given
 * in the options ("passcode"): it opens the operation through the authenticator's controller
 * (AdosSRPPasscodeController) and hands it the passcode; the server round trip then goes through
 * the controller as with a screen.
 */
public class PasscodeHandler {

    public static final String OPTION_PASSCODE = "passcode";

    public enum Mode {
        SILENT_ENROL,
        SILENT_VERIFY
    }

    private final Authenticator authenticator;
    private final Context context;
    private final boolean registration;
    private final Mode mode;
    private Authenticator.AuthenticatorCallback callback;
    private String instanceId;

    public PasscodeHandler(Authenticator authenticator, Context context, boolean registration, Mode mode) {
        this.authenticator = authenticator;
        this.context = context;
        this.registration = registration;
        this.mode = mode;
    }

    public void authenticate(String[] keys, Bundle options, Authenticator.AuthenticatorCallback callback) throws Exception {
        Authenticator.KeyInfo[] keyInfos = new Authenticator.KeyInfo[keys.length];
        for (int i = 0; i < keys.length; i++) {
            keyInfos[i] = new Authenticator.KeyInfo(keys[i]);
        }
        // Each key string becomes a KeyInfo for the authentication controller.
        run(authenticator.getAuthenticationController(keyInfos, options, callback), options, callback);
    }

    public void register(String username, Bundle options, Authenticator.AuthenticatorCallback callback) throws Exception {
        run(authenticator.getRegistrationController(username, options, callback), options, callback);
    }

    private void run(CaptureControllerProtocol controller, Bundle options, Authenticator.AuthenticatorCallback callback) {
        // The callback is kept even when no controller comes back, so onUserAuthenticationFailed
        // can still report to it.
        this.callback = callback;
        if (controller == null) {
            return;
        }
        // This id under EXTRA_INSTANCE_ID is what cancel and terminate look the broker's operation
        // up by.
        instanceId = controller.getExtensions().getString(AuthenticationBroker.EXTRA_INSTANCE_ID);
        String passcode = options != null ? options.getString(OPTION_PASSCODE) : null;
        // A missing option or options bundle fails with code 1 and marks the operation finished.
        if (passcode == null) {
            callback.onFailed(authenticator, 1, "No passcode given");
            cancel();
            return;
        }
        // The cast requires the authenticator's controller to be the SRP passcode controller; any
        // other class throws ClassCastException.
        AdosSRPPasscodeController srp = (AdosSRPPasscodeController) controller;
        // SILENT_ENROL registers and SILENT_VERIFY authenticates; with no mode, the registration
        // flag decides.
        if (mode == Mode.SILENT_ENROL || (mode == null && registration)) {
            srp.register(passcode);
        } else {
            srp.authenticate(passcode);
        }
    }

    public void cancel() {
        // getOperation returns null for a null id, so cancel before run has set instanceId does
        // nothing.
        AuthenticationBroker.Operation operation = AuthenticationBroker.getInstance().getOperation(instanceId);
        if (operation != null) {
            operation.finished = true;
        }
    }

    public void terminate(boolean registered, Bundle options, Authenticator.TerminateCallback callback) {
        cancel();
        // The operation is marked finished first, then dropped from the broker.
        AuthenticationBroker.getInstance().destroyAuthenticationInstance(instanceId);
        if (callback != null) {
            callback.onTerminateComplete();
        }
    }

    /**
     * The server rejected the passcode ("errorCode", "errorMessage"): the operation fails.
     */
    public void onUserAuthenticationFailed(Bundle options) {
        cancel();
        if (callback != null) {
            // The code falls back to 1 when the options or their "errorCode" entry are missing.
            callback.onFailed(authenticator, options != null ? options.getInt("errorCode", 1) : 1,
                    options != null ? options.getString("errorMessage") : null);
        }
    }
}

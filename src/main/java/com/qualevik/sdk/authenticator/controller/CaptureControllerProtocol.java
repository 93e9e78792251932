package com.qualevik.sdk.authenticator.controller;

import android.content.Context;
import android.os.Bundle;

/**
 * The capture logic of an authenticator without a screen. It is made from the authenticator's
 * controller class, bound to an operation (instance) and set up with initialize(Context, Bundle).
 */
public interface CaptureControllerProtocol extends ControllerConfiguration {

    void initialize(Context context, Bundle extensions);

    /**
     * Called when the capture begins.
     */
    void startCapture();

    /**
     * Ends the operation with an error.
     */
    void completeCaptureWithError(AuthenticatorError error);

    /**
     * Counts a failed registration attempt.
     */
    void notifyFailedRegistrationAttempt();
}

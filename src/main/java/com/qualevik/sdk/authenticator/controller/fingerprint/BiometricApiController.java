/*
 * Replaces FingerprintController's sensor request with a BiometricPrompt dialog and maps each
 * prompt outcome onto the inherited onAccepted, onRejected and onSensorError handlers. Lock
 * counting, completion and cancellation handling therefore stay in the parent class.
 */
package com.qualevik.sdk.authenticator.controller.fingerprint;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import com.qualevik.sdk.authenticator.R;

import java.util.concurrent.Executor;

/**
 * Fingerprint capture over the platform's BiometricPrompt (Android P and later, the device's
 * sensor), with the same outcomes as FingerprintController. Chosen by the SDK parameter
 * "com.qualevik.sdk.enableBiometricApiController".
 */
public class BiometricApiController extends FingerprintController {

    @Override
    protected void listen(CancellationSignal cancellation) {
        // The main executor runs both the cancel button and the prompt callbacks on the main
        // thread, as the parent's Handler on the main looper does.
        Executor executor = getContext().getMainExecutor();
        BiometricPrompt prompt = new BiometricPrompt.Builder(getContext())
                .setTitle(getContext().getString(R.string.finger_auth_prompt))
                .setNegativeButton(getContext().getString(android.R.string.cancel), executor, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cancel button counts as a user-cancel sensor error; onSensorError
                        // drops it when stopCapture has already cleared the cancellation signal.
                        onSensorError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, getContext().getString(android.R.string.cancel));
                    }
                })
                .build();
        // The signal made in startCapture lets stopCapture cancel this authentication.
        prompt.authenticate(cancellation, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                onAccepted();
            }

            @Override
            public void onAuthenticationFailed() {
                onRejected();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence message) {
                onSensorError(errorCode, message);
            }
        });
    }
}

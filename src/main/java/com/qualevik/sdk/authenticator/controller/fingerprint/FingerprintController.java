package com.qualevik.sdk.authenticator.controller.fingerprint;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import com.qualevik.sdk.authenticator.controller.AuthenticatorError;
import com.qualevik.sdk.authenticator.controller.BaseClientCaptureController;
import com.qualevik.sdk.authenticator.controller.CaptureCompleteListener;
import com.qualevik.sdk.authenticator.controller.OnAttemptFailedListener;

/**
 * Fingerprint capture over the platform's FingerprintManager (the device's sensor): a recognised
 * finger completes the capture, an unknown one is a failed attempt counted towards the lock, a
 * sensor error ends the capture with that error.
 */
public class FingerprintController extends BaseClientCaptureController {

    /** errorCode of a finger that the sensor did not recognise. */
    public static final int ERROR_NOT_RECOGNISED = 2010;

    private CaptureCompleteListener captureListener;
    private OnAttemptFailedListener attemptListener;
    private CancellationSignal cancellation;

    /**
     * Who hears of the outcome (the capture screen).
     */
    public void setListeners(CaptureCompleteListener captureListener, OnAttemptFailedListener attemptListener) {
        this.captureListener = captureListener;
        this.attemptListener = attemptListener;
    }

    @Override
    public void startCapture() {
        super.startCapture();
        stopCapture();
        cancellation = new CancellationSignal();
        listen(cancellation);
    }

    /**
     * Asks the sensor for a finger.
     */
    protected void listen(CancellationSignal cancellation) {
        FingerprintManager manager = getContext().getSystemService(FingerprintManager.class);
        manager.authenticate(null, cancellation, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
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
        }, new Handler(Looper.getMainLooper()));
    }

    /**
     * Releases the sensor.
     */
    public void stopCapture() {
        CancellationSignal running = cancellation;
        cancellation = null;
        if (running != null) {
            running.cancel();
        }
    }

    protected void onAccepted() {
        cancellation = null;
        completeCapture(captureListener);
    }

    protected void onRejected() {
        Bundle result = new Bundle();
        result.putInt("errorCode", ERROR_NOT_RECOGNISED);
        onAttemptFailed(result, attemptListener);
        if (getOperation().finished) {
            stopCapture();
        }
    }

    /**
     * A sensor error ends the capture, unless it is the cancellation that stopCapture asked for.
     */
    protected void onSensorError(int errorCode, CharSequence message) {
        if (cancellation == null) {
            return;
        }
        cancellation = null;
        failCapture(new AuthenticatorError(errorCode, message != null ? message.toString() : null), captureListener);
    }
}

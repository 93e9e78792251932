package com.qualevik.sdk.authenticator.capture;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.controller.AuthenticatorError;
import com.qualevik.sdk.authenticator.controller.CaptureCompleteListener;
import com.qualevik.sdk.authenticator.controller.ControllerConfiguration;
import com.qualevik.sdk.authenticator.controller.OnAttemptFailedListener;
import com.qualevik.sdk.authenticator.controller.fingerprint.FingerprintController;

/**
 * The fingerprint screen: it asks the instance's controller (FingerprintController or
 * BiometricApiController) for a finger when it starts. A recognised finger completes the capture;
 * an unknown one is counted (onAttempt, or the lock ends the capture). The registration look
 * (message and image) shows when registering, the authentication look otherwise.
 */
public class AuthenticateFingerprintFragment extends CaptureFragment implements CaptureCompleteListener, OnAttemptFailedListener {

    private FingerprintController controller;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.capture_fingerprint, container, false);
        int registration = getAuthenticationMode() == ControllerConfiguration.AuthenticationMode.ENROL ? View.VISIBLE : View.GONE;
        int authentication = registration == View.VISIBLE ? View.GONE : View.VISIBLE;
        view.findViewById(R.id.finger_reg_message).setVisibility(registration);
        view.findViewById(R.id.finger_reg_image).setVisibility(registration);
        view.findViewById(R.id.finger_auth_image).setVisibility(authentication);
        view.findViewById(R.id.finger_auth_bottom_bar).setVisibility(authentication);
        return view;
    }

    /**
     * True when this screen serves a registration that the settings ask to be silent ("silent" or
     * "silent.registration").
     */
    protected boolean isSilentRegistration() {
        return getAuthenticationMode() == ControllerConfiguration.AuthenticationMode.ENROL
                && (getBooleanExtension("silent.registration", false) || getBooleanExtension("silent", false));
    }

    @Override
    public void start() {
        super.start();
        controller = (FingerprintController) getController();
        controller.setListeners(this, this);
        controller.startCapture();
    }

    @Override
    public void onDestroyView() {
        if (controller != null) {
            controller.stopCapture();
        }
        super.onDestroyView();
    }

    @Override
    public void onCaptureComplete() {
        reportCaptureSucceeded(R.string.finger_accepted);
    }

    @Override
    public void onCaptureFailed(AuthenticatorError error) {
        showMessage(error.getMessage(), true);
    }

    @Override
    public void onAttemptFailedComplete(OnAttemptFailedListener.OnAttemptFailedResult result) {
        vibrate();
        if (result.isLocked()) {
            showMessage(result.getLockMessage(), true);
        } else {
            onAttempt(result.getAttemptInfo().getInt("attempt"), result.getAttemptInfo().getInt("attemptsRemaining") <= 1);
        }
    }
}

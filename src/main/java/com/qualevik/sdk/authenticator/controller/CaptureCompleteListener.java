package com.qualevik.sdk.authenticator.controller;

/**
 * Told when a controller's capture ends: with success, or with an error (also when locked).
 */
public interface CaptureCompleteListener {

    void onCaptureComplete();

    void onCaptureFailed(AuthenticatorError error);
}

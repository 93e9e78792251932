package com.qualevik.sdk.authenticator.controller;

/**
 * Base of the ADoS controllers: they package the captured data for the server, which decides.
 */
public abstract class BaseAdosCaptureController extends BaseCaptureController {

    /**
     * Completes the capture with the data for the server (result bundle "captureData").
     */
    public void completeCaptureWithData(byte[] data, CaptureCompleteListener listener) {
        completeCapture(data, listener);
    }
}

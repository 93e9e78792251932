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

    /**
     * The server's answer to the data (ADoS round trip, e.g. the SRP challenge). The instance is
     * open again, so completeCaptureWithData may be called once more.
     */
    public void onServerData(byte[] answer) {
    }
}

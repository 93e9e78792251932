package com.qualevik.sdk.voice;

/**
 * Error raised by the voice engine, carrying one of the DaonVoiceBase result codes (1002 when the
 * engine is not initialised).
 */
public class DaonVoiceException extends Exception {

    private final int errorCode;

    public DaonVoiceException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

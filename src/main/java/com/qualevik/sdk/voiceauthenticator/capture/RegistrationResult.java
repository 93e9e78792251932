/*
 * Immutable error code and message from an engine callback, where code 0 means success. The
 * verification and quality results extend this class.
 */
package com.qualevik.sdk.voiceauthenticator.capture;

public class RegistrationResult {

    private final int errorCode;
    private final String errorMessage;


    RegistrationResult(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }


    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }


}

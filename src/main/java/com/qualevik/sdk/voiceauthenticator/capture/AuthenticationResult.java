/*
 * Carries the engine's verification outcome, adding the verified flag and match score to the error
 * code and message inherited from RegistrationResult.
 */
package com.qualevik.sdk.voiceauthenticator.capture;

public class AuthenticationResult extends RegistrationResult {

    private final boolean verified;
    private final double score;


    AuthenticationResult(boolean verified, double score, int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
        this.verified = verified;
        this.score = score;
    }

    public boolean isVerified() {
        return verified;
    }

    public double getScore() {
        return score;
    }

}

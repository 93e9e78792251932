/*
 * Pairs the engine's named quality values from one check with that check's error code and message.
 */
package com.qualevik.sdk.voiceauthenticator.capture;

import java.util.HashMap;

public class QualityCheckResult extends RegistrationResult{

    private final HashMap<String, Double> results;


    QualityCheckResult(HashMap<String, Double> results, int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
        this.results = results;
    }

    public HashMap<String, Double> getResults() {
        return results;
    }


}

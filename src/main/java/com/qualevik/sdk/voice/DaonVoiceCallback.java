package com.qualevik.sdk.voice;

/**
 * Receives the results of enrolment and verification in {@link DaonVoice}, besides quality checks.
 */
public interface DaonVoiceCallback extends DaonVoiceQualityCallback {

    void enrollComplete(byte[] template, int errorCode, String errorMessage);

    void enrollReplayComplete(byte[] template, int errorCode, String errorMessage);

    void verifyComplete(boolean match, double score, int errorCode, String errorMessage);

    void verifyReplayComplete(boolean match, double score, int errorCode, String errorMessage);
}

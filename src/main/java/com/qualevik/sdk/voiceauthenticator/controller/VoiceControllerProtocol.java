package com.qualevik.sdk.voiceauthenticator.controller;

import com.qualevik.sdk.authenticator.controller.CaptureCompleteListener;
import com.qualevik.sdk.authenticator.controller.CaptureControllerProtocol;

import java.util.HashMap;

/**
 * Voice capture without the SDK's screens: the engine is initialised, samples are recorded and
 * checked (and Ogg-encoded when asked), and the accepted samples complete the capture. Every
 * listener is called on the main thread.
 */
public interface VoiceControllerProtocol extends CaptureControllerProtocol {

    /** Told when the engine is ready; the exception is null on success. */
    interface VoiceInitializedListener {
        void onVoiceInitialized(Exception exception);
    }

    /** Told when a recording stopped by itself at its time limit. */
    interface RecordingTimeoutListener {
        void onRecordingTimeout();
    }

    /** Receives the quality check of a sample, with the sample itself. */
    interface AudioProcessingCompleteListener {
        void onAudioProcessingComplete(AudioProcessingCompleteResult result);
    }

    /**
     * The engine's quality values and result code (0 passes) for one sample, and the sample as
     * "wav" or "ogg" data.
     */
    class AudioProcessingCompleteResult {

        private final HashMap<String, Double> qualityResults;
        private final int code;
        private final String message;
        private final byte[] audioData;
        private final String audioFormat;

        public AudioProcessingCompleteResult(HashMap<String, Double> qualityResults, int code, String message, byte[] audioData, String audioFormat) {
            this.qualityResults = qualityResults;
            this.code = code;
            this.message = message;
            this.audioData = audioData;
            this.audioFormat = audioFormat;
        }

        public HashMap<String, Double> getQualityResults() {
            return qualityResults;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public byte[] getAudioData() {
            return audioData;
        }

        public String getAudioFormat() {
            return audioFormat;
        }
    }

    /**
     * Starts the capture and initialises the engine; completeListener later receives the end of
     * the capture.
     */
    void startVoiceCapture(VoiceInitializedListener initializedListener, CaptureCompleteListener completeListener);

    /** Records a sample for at most 10 seconds. */
    void startRecording(RecordingTimeoutListener timeoutListener);

    /** Stops the recording and returns it as WAV bytes (null when nothing was recorded). */
    byte[] stopRecording();

    boolean isRecording();

    /** Signal level of the sample being recorded, 0 when not recording. */
    int getCurrentLevel();

    /** Checks a WAV sample's quality and returns it, Ogg-encoded when useOgg is set. */
    void processAudio(byte[] wavData, boolean useOgg, AudioProcessingCompleteListener listener);

    /** The phrase the user is to say. */
    String getPhraseText();

    /** The user's text for an engine result code. */
    String getErrorMessage(int errorCode);

    /** Language and country used to choose the phrase and thresholds; the device's by default. */
    void setLocale(String language, String country);

    /** Completes the capture with the accepted samples, all of audioFormat ("ogg" or "wav"). */
    void completeVoiceCapture(byte[][] samples, String audioFormat);
}

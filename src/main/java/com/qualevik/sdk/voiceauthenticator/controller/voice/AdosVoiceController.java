/*
 * Adapts the voice protocol to a VoiceController built in initialize, to which recording, level,
 * quality processing, phrase and error lookups are forwarded unchanged. initialize must come
 * first, because every other method dereferences that controller. startVoiceCapture keeps the
 * complete listener, and completeVoiceCapture later passes it to completeCaptureWithData together
 * with the packed samples. The samples are packed as Base64 strings in a VoiceData, turned into
 * JSON by Gson, then deflated into one byte array.
 */
package com.qualevik.sdk.voiceauthenticator.controller.voice;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.google.gson.Gson;
import com.qualevik.sdk.ados.voiceauthenticator.model.VoiceData;
import com.qualevik.sdk.authenticator.controller.BaseAdosCaptureController;
import com.qualevik.sdk.authenticator.controller.CaptureCompleteListener;
import com.qualevik.sdk.voiceauthenticator.controller.VoiceControllerProtocol;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.zip.Deflater;

/**
 * Voice controller of the ADoS voice authenticator: the samples are checked on the device and
 * sent to the server, which matches them. The payload is the one the voice screens send: zlib of
 * the JSON of VoiceData.
 */
public class AdosVoiceController extends BaseAdosCaptureController implements VoiceControllerProtocol {

    /**
     * Null until initialize runs; any other method called before then throws NullPointerException.
     */
    private VoiceController voice;
    /**
     * Stays null until startVoiceCapture stores it.
     */
    private CaptureCompleteListener completeListener;
    private final Gson serializer = new Gson();

    @Override
    public void initialize(Context context, Bundle extensions) {
        super.initialize(context, extensions);
        voice = new VoiceCaptureController(this, context);
        // The device locale goes through setLocale, so it reaches the controller the same way a
        // later explicit call would.
        setLocale(Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
    }

    @Override
    public void startVoiceCapture(VoiceInitializedListener initializedListener, CaptureCompleteListener completeListener) {
        this.completeListener = completeListener;
        voice.startCapture(initializedListener, completeListener);
    }

    @Override
    public void startRecording(RecordingTimeoutListener timeoutListener) {
        voice.startRecording(timeoutListener);
    }

    @Override
    public byte[] stopRecording() {
        // The recorder is stopped before it is read, so the WAV bytes hold the whole sample; with
        // no recorder the result is null.
        voice.stopRecorder();
        return voice.getRecorder() != null ? voice.getRecorder().toWavBytes() : null;
    }

    @Override
    public boolean isRecording() {
        return voice.isRecorderActive();
    }

    @Override
    public int getCurrentLevel() {
        return voice.getCurrentLevel();
    }

    @Override
    public void processAudio(byte[] wavData, boolean useOgg, AudioProcessingCompleteListener listener) {
        voice.processAudio(wavData, useOgg, listener);
    }

    @Override
    public String getPhraseText() {
        return voice.getPhraseText();
    }

    @Override
    public String getErrorMessage(int errorCode) {
        return voice.getErrorMessage(errorCode);
    }

    @Override
    public void setLocale(String language, String country) {
        voice.setLanguage(language);
        voice.setLocale(country);
    }

    @Override
    public void completeVoiceCapture(byte[][] samples, String audioFormat) {
        VoiceData voiceData = new VoiceData();
        voiceData.formatID = audioFormat;
        // One Base64 string per sample, in the same order; NO_WRAP keeps line breaks out of each
        // string, and an empty samples array gives an empty list.
        voiceData.samples = new String[samples.length];
        for (int i = 0; i < samples.length; i++) {
            voiceData.samples[i] = Base64.encodeToString(samples[i], Base64.NO_WRAP);
        }
        // A default Deflater writes zlib-wrapped data; the JSON bytes use the platform's default
        // charset.
        Deflater deflater = new Deflater();
        deflater.setInput(serializer.toJson(voiceData).getBytes());
        deflater.finish();
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Each deflate call fills at most 1024 bytes and returns how many it wrote, so 2500
        // compressed bytes arrive as 1024, 1024 and 452.
        while (!deflater.finished()) {
            payload.write(buffer, 0, deflater.deflate(buffer));
        }
        completeCaptureWithData(payload.toByteArray(), completeListener);
    }
}

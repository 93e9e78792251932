package com.qualevik.sdk.ados.voiceauthenticator.model;

/**
 * The voice capture sent to the ADoS server (JSON): the audio format and the Base64 samples.
 */
public class VoiceData {
    public String formatID;
    public String[] samples;
}

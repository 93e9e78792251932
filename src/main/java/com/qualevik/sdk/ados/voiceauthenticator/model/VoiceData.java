package com.qualevik.sdk.ados.voiceauthenticator.model;

/**
 * Voice samples sent for server-side matching, serialized as JSON: the samples' format ("ogg" or
 * "wav") and each sample in Base64.
 */
public class VoiceData {
    public String formatID;
    public String[] samples;
}

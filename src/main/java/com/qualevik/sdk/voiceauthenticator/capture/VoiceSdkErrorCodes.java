package com.qualevik.sdk.voiceauthenticator.capture;

/**
 * Marker for the users of the voice engine's result codes (0-9 quality, 100-107 matcher, 1000-1002
 * internal); the codes themselves are the DaonVoiceBase constants.
 */
public interface VoiceSdkErrorCodes {
}

package com.qualevik.sdk.voiceauthenticator.capture;

/**
 * Marker for the voice quality defaults. RegParamDefaults and AuthParamDefaults hold the values for
 * registration and authentication; this type declares none, so the names they share stay
 * unambiguous in the fragments that inherit both.
 */
public interface ParamDefaults {
}

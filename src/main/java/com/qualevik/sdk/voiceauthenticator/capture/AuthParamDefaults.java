package com.qualevik.sdk.voiceauthenticator.capture;

/**
 * Authentication quality limits, looser than RegParamDefaults. The minimum signal level is 4.0
 * against 13.0, and the activity and text-validation bounds are ±1000 against 3.3, -1.5 and 6.
 */
public interface AuthParamDefaults extends ParamDefaults {

    /**
     * This is minimum length of recording sample
     */
    static final double VOICE_MIN_DURATION_THRESHOLD = 1.0;

    /**
     * This is minimum signal level of recording sample
     */
    static final double VOICE_MIN_SIGNAL_LEVEL_THRESHOLD = 4.0;

    /**
     * This is sample loudness
     */
    static final double VOICE_MAX_LOUDNESS_THRESHOLD = 0.0;

    /**
     * This is minimum activity level of recording sample
     */
    static final double VOICE_MIN_ACTIVITY_LEVEL_THRESHOLD = -1000.0;

    /**
     * This is text validation score
     */
    static final double VOICE_MIN_TEXT_VALIDATION_SCORE_THRESHOLD = -1000.0;

    /**
     * This is text validation align
     */
    static final double VOICE_MAX_TEXT_VALIDATION_ALIGN_THRESHOLD = 1000.0;


    static final boolean VOICE_TEXT_VALIDATION_ENABLED = true;





}

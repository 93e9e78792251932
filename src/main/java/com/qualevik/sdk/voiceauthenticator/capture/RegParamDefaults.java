package com.qualevik.sdk.voiceauthenticator.capture;

public interface RegParamDefaults extends ParamDefaults {

    /**
     * This is minimum length of recording sample
     */
    static final double VOICE_MIN_DURATION_THRESHOLD = 1.0;

    /**
     * This is minimum signal level of recording sample
     */
    static final double VOICE_MIN_SIGNAL_LEVEL_THRESHOLD = 13.0;

    /**
     * This is sample loudness
     */
    static final double VOICE_MAX_LOUDNESS_THRESHOLD = 0.0;

    /**
     * This is minimum activity level of recording sample
     */
    static final double VOICE_MIN_ACTIVITY_LEVEL_THRESHOLD = 3.3;

    /**
     * This is text validation score
     */
    static final double VOICE_MIN_TEXT_VALIDATION_SCORE_THRESHOLD = -1.5;

    /**
     * This is text validation align
     */
    static final double VOICE_MAX_TEXT_VALIDATION_ALIGN_THRESHOLD = 6;


    static final boolean VOICE_TEXT_VALIDATION_ENABLED = true;

    static final float VOICE_REG_OGG_ENCODER_QUALITY = 0.7f;

}

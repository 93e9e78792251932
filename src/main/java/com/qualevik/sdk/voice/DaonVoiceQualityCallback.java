package com.qualevik.sdk.voice;

import java.util.HashMap;

/**
 * Receives the result of {@link DaonVoiceBase#validateAudioQuality}: the engine's quality values
 * keyed by the RESULT_* names, the result code (0 passes) and an optional message.
 */
public interface DaonVoiceQualityCallback {
    void qualityComplete(HashMap<String, Double> results, int code, String message);
}

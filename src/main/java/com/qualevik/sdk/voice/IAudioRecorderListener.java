/*
 * Recorder events: stop on timeout, time ticks, errors and peak level changes.
 */
package com.qualevik.sdk.voice;

/**
 * Events of {@link AudioRecorder}.
 */
public interface IAudioRecorderListener {

    void onAudioStoppedOnTimeout();

    void onRecordingTimeTick(double seconds);

    void onError(Exception e);

    void onLevelChanged(short peak);
}

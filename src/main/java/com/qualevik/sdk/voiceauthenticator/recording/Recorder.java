package com.qualevik.sdk.voiceauthenticator.recording;

/**
 * Interface implemented by audio recorders.
 */
public interface Recorder {

    /**
     * Listener notified when the recorder timeout is reached.
     */
    interface TimeoutListener {
        /**
         * Called after the recorder has been stopped by its timeout.
         */
        void onTimeout();
    }

}

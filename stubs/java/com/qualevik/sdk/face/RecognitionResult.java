// Stand-in for the native face engine's recognition result (the real engine can't be had).
package com.qualevik.sdk.face;

import android.graphics.Rect;

/**
 * Similarity of a frame with the enrolled face, and where the face was found in the frame.
 */
public class RecognitionResult {

    private final float score;
    private final String message;
    private final Rect facePosition;

    RecognitionResult(float score, String message, Rect facePosition) {
        this.score = score;
        this.message = message;
        this.facePosition = facePosition;
    }

    /** Similarity in [0,1]; 0 when no face is enrolled or none is found. */
    public float getScore() {
        return score;
    }

    public String getMessage() {
        return message;
    }

    /** Face bounding box in frame pixels, or null when no face was found. */
    public Rect getFacePosition() {
        return facePosition;
    }
}

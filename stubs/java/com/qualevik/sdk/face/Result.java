// Stand-in for the native face engine's analysis result (the real engine can't be had). The values
// are computed by the stand-in DaonFace from the frame's pixels.
package com.qualevik.sdk.face;

import android.os.Bundle;

/**
 * What the engine found in one frame: quality, tracking, liveness and (with OPTION_RECOGNITION)
 * the face position. An enrolment answer carries only isEnrolled().
 */
public class Result {

    private final boolean trackingFace;
    private final boolean deviceUpright;
    private final boolean enrolled;
    private final QualityResult qualityResult;
    private final LivenessResult livenessResult;
    private final RecognitionResult recognitionResult;
    private final Bundle bundle = new Bundle();

    Result(boolean trackingFace, boolean deviceUpright, boolean enrolled, QualityResult qualityResult,
           LivenessResult livenessResult, RecognitionResult recognitionResult) {
        this.trackingFace = trackingFace;
        this.deviceUpright = deviceUpright;
        this.enrolled = enrolled;
        this.qualityResult = qualityResult;
        this.livenessResult = livenessResult;
        this.recognitionResult = recognitionResult;
    }

    public boolean isTrackingFace() {
        return trackingFace;
    }

    public boolean isDeviceUpright() {
        return deviceUpright;
    }

    public boolean isEnrolled() {
        return enrolled;
    }

    public QualityResult getQualityResult() {
        return qualityResult;
    }

    public LivenessResult getLivenessResult() {
        return livenessResult;
    }

    /** Null unless OPTION_RECOGNITION is on. */
    public RecognitionResult getRecognitionResult() {
        return recognitionResult;
    }

    /** Holds "liveness" (boolean): liveness analysis is running on a tracked face. */
    public Bundle getBundle() {
        return bundle;
    }

    /** Image quality of the face in the frame. */
    public static class QualityResult {
        private final float score;
        private final float bestImageScore;
        private final boolean uniformLighting;
        private final boolean acceptableExposure;
        private final boolean acceptableFaceAngle;
        private final boolean acceptableSharpness;
        private final float eyeDistance;

        QualityResult(float score, float bestImageScore, boolean uniformLighting, boolean acceptableExposure,
                      boolean acceptableFaceAngle, boolean acceptableSharpness, float eyeDistance) {
            this.score = score;
            this.bestImageScore = bestImageScore;
            this.uniformLighting = uniformLighting;
            this.acceptableExposure = acceptableExposure;
            this.acceptableFaceAngle = acceptableFaceAngle;
            this.acceptableSharpness = acceptableSharpness;
            this.eyeDistance = eyeDistance;
        }

        /** Overall quality in [0,1]. */
        public float getScore() {
            return score;
        }

        /** Quality weighted by sharpness, for picking the best frame. */
        public float getBestImageScore() {
            return bestImageScore;
        }

        public boolean hasUniformLighting() {
            return uniformLighting;
        }

        public boolean hasAcceptableExposure() {
            return acceptableExposure;
        }

        public boolean hasAcceptableFaceAngle() {
            return acceptableFaceAngle;
        }

        public boolean hasAcceptableSharpness() {
            return acceptableSharpness;
        }

        /** Estimated distance between the eyes, in frame pixels. */
        public float getEyeDistance() {
            return eyeDistance;
        }
    }

    /** Liveness state after this frame. */
    public static class LivenessResult {
        private final boolean spoof;
        private final int numberOfFrames;
        private final boolean passive;
        private final boolean blink;

        LivenessResult(boolean spoof, int numberOfFrames, boolean passive, boolean blink) {
            this.spoof = spoof;
            this.numberOfFrames = numberOfFrames;
            this.passive = passive;
            this.blink = blink;
        }

        /** The face has stayed frozen (an injected or replayed still image). */
        public boolean spoofDetected() {
            return spoof;
        }

        /** Frames analysed for liveness since the face was first tracked. */
        public int getNumberOfFrames() {
            return numberOfFrames;
        }

        /** The tracked face shows the small frame-to-frame changes of a live scene. */
        public boolean isPassive() {
            return passive;
        }

        /** The eye band changed and came back in this frame (needs OPTION_LIVENESS_BLINK). */
        public boolean isBlink() {
            return blink;
        }

        /** Head movements need the HMD module, which this stand-in has not. */
        public boolean isNod() {
            return false;
        }

        public boolean isShake() {
            return false;
        }
    }
}

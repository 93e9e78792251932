package com.qualevik.sdk.faceauthenticator.controller;

import com.qualevik.sdk.authenticator.controller.AuthenticatorError;
import com.qualevik.sdk.authenticator.controller.CaptureCompleteListener;
import com.qualevik.sdk.authenticator.controller.CaptureControllerProtocol;
import com.qualevik.sdk.authenticator.controller.ControllerConfiguration;
import com.qualevik.sdk.authenticator.controller.LockResult;
import com.qualevik.sdk.face.RecognitionResult;
import com.qualevik.sdk.face.Result;
import com.qualevik.sdk.face.YUV;

import java.util.List;

/**
 * A capture controller works in one mode, fixed at initialize. In the controllers here,
 * registerImage needs ENROL mode and authenticateImage needs VERIFY mode; calling either in the
 * wrong mode throws IllegalStateException.
 */
public interface FaceControllerProtocol extends CaptureControllerProtocol {

    /**
     * Decides whether the last analysis result may be enrolled. registerImage enrols only when
     * this returns true. A false result, or no result yet, is reported as error 2009.
     */
    interface ImageQualityChecker {
        boolean isQualityImage(Result result, ControllerConfiguration configuration);
    }
    
    /**
     * Liveness check types reported during face capture.
     */
    enum LivenessType { SPOOF, RESET, PASSIVE, BLINK, NOD, SHAKE }

    /**
     * Provides information about a liveness event.
     */
    class LivenessEventInfo {

        /**
         * May be null. RESET events are always created with a null image.
         */
        private final YUV image;
        private final LivenessType livenessType;
        private final boolean allTypesDetected;

        /**
         * Argument order (type, image, flag) differs from the field order, so check call sites
         * when reordering.
         */
        public LivenessEventInfo(LivenessType livenessType, YUV image, boolean allTypesDetected) {
            this.livenessType = livenessType;
            this.image = image;
            this.allTypesDetected = allTypesDetected;
        }

        /**
         * Indicates whether all expected liveness types have been detected.
         * @return True if all expected liveness types have been detected.
         */
        public boolean allLivenessTypesDetected() {
            // Set by the sender when the event is built. For RESET events it reflects the
            // completed types after the reset.
            return allTypesDetected;
        }

        /**
         * The face image related to the liveness event.
         * @return YUV image related to the liveness event, may be null.
         */
        public YUV getImage() {
            // Returned as held. The image is not copied.
            return image;
        }

        /**
         * The type of liveness event.
         * @return LivenessType the event relates to.
         */
        public LivenessType getLivenessType() {
            return livenessType;
        }
    }

    /**
     * Receives the events of the face capture.
     */
    interface FaceAnalysisListener {
        /**
         * Reports an error in the face capture.
         * @param error The error.
         * @param lockResult {@link LockResult} The result of the failed attempt.
         */
        void onFailure(AuthenticatorError error, LockResult lockResult);

        /**
         * Provides the face analysis result of an image.
         * @param result {@link Result} Face API result for the analyzed image.
         * @param recognizable Flag reported with the analysis result.
         */
        void onImageAnalyzed(Result result, boolean recognizable);

        /**
         * Reports a liveness event.
         * @param info {@link LivenessEventInfo}
         */
        void onLivenessEvent(LivenessEventInfo info);
        
    }
    
    /**
     * Receives an image captured for registration.
     */
    interface ImageCaptureListener {
        /**
         * Called with the captured image.
         * @param yuvImage The image as YUV.
         */
        void onImageCaptured(YUV yuvImage);

    }

    /**
     * Receives the result of {@link FaceControllerProtocol#registerImage(YUV, int, EnrolResultListener, CaptureCompleteListener)}.
     */
    interface EnrolResultListener {
        /**
         * Provides the registration result.
         * @param errorCode The error code.
         * @param result The Face API result as {@link Result}.
         * @param yuv The captured image as {@code YUV}
         */
        void onEnrolResult(int errorCode, Result result, YUV yuv);
    }
    
    /**
     * Receives the result of {@link FaceControllerProtocol#authenticateImage(YUV, int, VerifyResultListener, CaptureCompleteListener)}.
     */
    interface VerifyResultListener {
        /**
         * Provides the verification result.
         * @param errorCode The error code.
         * @param result The Face API recognition result as {@link RecognitionResult}.
         * @param yuv  The captured image as {@code YUV}
         */
        void onVerifyResult(int errorCode, RecognitionResult result, YUV yuv);
    }
        
    /**
     * Starts the face capture. Analysis results and liveness events are delivered to the listener.
     * 
     * @param width The width of the camera frames, in pixels.
     * @param height The height of the camera frames, in pixels.
     * @param listener for the face analysis.
     */
    void startFaceCapture(int width, int height, FaceAnalysisListener listener);

    /**
     * Stops the face capture.
     */
    void stopFaceCapture();

    /**
     * Analyzes an image from the camera.
     * @param yuvImage The image data.
     */
    void analyzeImage(YUV yuvImage);

    /**
     * Registers an image if the last analysis result passes the image quality check.
     * @param yuvImage The face image to be enrolled as YUV.
     * @param deviceRotation Device rotation used to orient the image.
     * @param enrolResultListener will return the enrolment result.
     * @param completeListener The listener for the final result of the enrolment process.
     */
    void registerImage(YUV yuvImage, int deviceRotation, EnrolResultListener enrolResultListener,CaptureCompleteListener completeListener);

    /**
     * Verifies an image against the enrolled face.
     * @param yuvImage The face image to be used for the authentication as YUV.
     * @param deviceRotation Device rotation used to orient the image.
     * @param verifyResultListener will return the verification result.
     * @param completeListener The listener for the final result of the verification process.
     */
    void authenticateImage(YUV yuvImage, int deviceRotation, VerifyResultListener verifyResultListener, CaptureCompleteListener completeListener);
    
    /**
     * Resumes registration processing.
     */
    void resumeRegistrationProcessing();

    /**
     * Resumes authentication processing.
     */
    void resumeAuthenticationProcessing();

    // Provides a custom image quality checker instead of using the default one
    void setImageQualityChecker(ImageQualityChecker checker);

    // Captures image for registration
    void captureImageForRegistration(ImageCaptureListener dataCaptureListener);
    
    // Gets the expected list of liveness types that need to be accomplished
    List<LivenessType> getExpectedLivenessTypes();

    // Gets the list of liveness types that have already been accomplished
    List<LivenessType> getDetectedLivenessTypes();

    // Gets the recognition threshold for the face score
    float getRecognitionThreshold();

    // Indicates whether show face image
    boolean isShowFace();

    // Indicates whether show score
    boolean isShowScore();

    // Indicates whether liveness detection is enabled
    boolean isLivenessEnabled();
}

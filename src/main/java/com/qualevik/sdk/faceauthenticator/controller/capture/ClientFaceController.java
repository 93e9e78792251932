/*
 * Enrols and verifies faces on the device through the face engine that the capture object exposes.
 * initialize chooses the capture object by authentication mode, and most protocol methods delegate
 * to it. Enrolment runs only if the last analysed result passes the quality checker. It can first
 * write the raw YUV bytes to secure storage, then enrols a rotated portrait bitmap. Success sets
 * the enrolled preference and resets registration attempts, while failure counts an attempt.
 * Verification stops the capture, checks the lock, scores the frame against the recognition
 * threshold, and on failure hands code 322 and the score to onAttemptFailed. Every listener
 * callback goes through a helper that skips null listeners.
 */
package com.qualevik.sdk.faceauthenticator.controller.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.controller.AuthenticatorError;
import com.qualevik.sdk.authenticator.controller.BaseClientCaptureController;
import com.qualevik.sdk.authenticator.controller.CaptureCompleteListener;
import com.qualevik.sdk.authenticator.controller.ClientLockingProtocol;
import com.qualevik.sdk.authenticator.controller.ControllerConfiguration;
import com.qualevik.sdk.authenticator.data.StorageUtils;
import com.qualevik.sdk.authenticator.util.SharedPreference;
import com.qualevik.sdk.face.RecognitionResult;
import com.qualevik.sdk.face.YUV;
import com.qualevik.sdk.faceauthenticator.R;
import com.qualevik.sdk.faceauthenticator.YUVTools;
import com.qualevik.sdk.faceauthenticator.controller.FaceControllerProtocol;

import java.util.List;

/**
 * Face capture controller that enrols and verifies faces on the device.
 */
public class ClientFaceController extends BaseClientCaptureController implements FaceControllerProtocol {

    /**
     * Preference key for the failed-attempt counter. verifyFace removes this same literal on
     * success, so the two must stay equal.
     */
    @Override
    protected String getCounterStorageId() {
        return "PREFS_DAON_FaceAuthCounter";
    }

    /**
     * Assigned only in initialize, by mode, and dereferenced by every delegating method.
     */
    private BaseFaceController capture;

    @Override
    public void analyzeImage(YUV yuvImage) {
        capture.analyzeFrame(yuvImage);
    }

    @Override
    public void authenticateImage(YUV yuvImage,
                                  int deviceRotation,
                                  VerifyResultListener verifyResultListener, 
                                  CaptureCompleteListener completeListener) {
        // A call outside verify mode throws IllegalStateException before the capture is stopped or
        // any scoring happens.
        if (getAuthenticationMode() != ControllerConfiguration.AuthenticationMode.VERIFY) {
            throw new IllegalStateException("The controller is not in verify mode");
        }
        verifyFace(yuvImage, verifyResultListener, completeListener);
    }

    @Override
    public void captureImageForRegistration(ImageCaptureListener dataCaptureListener) {
        capture.notifyImageCaptured(dataCaptureListener);
    }

    @Override
    public List<LivenessType> getDetectedLivenessTypes() {
        return capture.getCompletedLiveness();
    }

    @Override
    public List<LivenessType> getExpectedLivenessTypes() {
        return capture.getLivenessTypes();
    }

    @Override
    public float getRecognitionThreshold() {
        return capture.getRecognitionThreshold();
    }

    @Override
    public void initialize(Context context, Bundle extensions) {
        super.initialize(context, extensions);
        // The mode is read after super.initialize has run. Verify mode gets a
        // VerificationFaceController and every other mode an EnrolmentFaceCapture.
        if (getAuthenticationMode() == ControllerConfiguration.AuthenticationMode.VERIFY) {
            capture = new VerificationFaceController(this, context);
        } else {
            capture = new EnrolmentFaceCapture(this, context);
        }
    }

    @Override
    public boolean isLivenessEnabled() {
        return capture.isLivenessEnroll();
    }

    @Override
    public boolean isShowFace() {
        return capture.isShowFace();
    }

    @Override
    public boolean isShowScore() {
        return capture.isShowScore();
    }

    @Override
    public void registerImage(YUV yuvImage,
                              int deviceRotation,
                              EnrolResultListener enrolResultListener, 
                              CaptureCompleteListener completeListener) {
        if (getAuthenticationMode() != ControllerConfiguration.AuthenticationMode.ENROL) {
            throw new IllegalStateException("The controller is not in enrol mode");
        }
        // The gate uses the capture's last analysis result, not the image passed in. A null
        // result, meaning no frame has been analysed yet, fails the gate.
        com.qualevik.sdk.face.Result result = capture.getLastResult();
        if (result != null && capture.getQualityChecker().isQualityImage(result, this)) {
            enrolFace(yuvImage, deviceRotation, enrolResultListener, completeListener);
        }  else {
            // Both a null result and a failed quality check report code 2009. The result passed
            // along may be null.
            notifyEnrolResult(enrolResultListener, 2009, result, yuvImage);
        }
    }

    @Override
    public void resumeAuthenticationProcessing() {
        capture.prepareCapture();
    }

    @Override
    public void resumeRegistrationProcessing() {
        capture.resumeEnrolment();
    }

    @Override
    public void setImageQualityChecker(ImageQualityChecker checker) {
        capture.setQualityChecker(checker);
    }

    @Override
    public void startFaceCapture(int width, int height, FaceAnalysisListener listener) {
        capture.start(width, height, listener);
    }

    @Override
    public void stopFaceCapture() {
        capture.stop(true);
    }

    private void enrolFace (YUV yuvImage,
                            int deviceRotation,
                            EnrolResultListener enrolResultListener,
                            CaptureCompleteListener completeListener) {
        // The raw YUV bytes are stored before enrolment, and only when the capture requests it. A
        // write failure is passed to throwCaptureCompleteException, which ends the capture.
        if (capture.isSaveEnrollmentData()) {
            try {
                StorageUtils.getEnrolmentStorage(getContext(), getAuthenticatorId()).getSecureStorage()
                        .write("daon.face.enrollment.image", yuvImage.getData());
            } catch (Exception e) {
               // Returning right after reporting the write failure keeps enrolment from running
               // once the image save has failed.
               this.throwCaptureCompleteException(e, this.getContext().getString(R.string.face_enroll_saving_image_failed), completeListener);
               return;
            }
        }
        // Enrolment uses the portrait bitmap rotated by deviceRotation, whereas verifyFace passes
        // the raw YUV frame to recognize.
        Bitmap data = YUVTools.getPortraitBmp(yuvImage, deviceRotation);
        if (capture.getDaonFace().enroll(data).isEnrolled()) {
            // The enrolled flag is written only on success. The listener receives code 0 before
            // completeCapture ends the capture.
            SharedPreference.putBoolean(getContext(), "PREFS_DAON_FaceIsEnrolled", true);
            resetRegistrationAttempts();
            notifyEnrolResult(enrolResultListener, 0, capture.getLastResult(), yuvImage);
            completeCapture(completeListener);
        } else {
            // A failed enrolment counts an attempt and reports code 301 but does not complete the
            // capture, so resumeRegistrationProcessing can start another try.
            notifyFailedRegistrationAttempt();
            notifyEnrolResult(enrolResultListener, 301, capture.getLastResult(), yuvImage);
        }
    }

    private void verifyFace(YUV yuvImage,
                            VerifyResultListener verifyResultListener,
                            CaptureCompleteListener completeListener) {
        // The capture is stopped before the lock check, so it is stopped even when a locked
        // authenticator returns early.
        capture.stop(false);
        // Get lock status before validate image. If not unlocked, notify listener and return
        ClientLockingProtocol.LockInfo lockInfo = getLockInfo();
        if (lockInfo.getState() != Authenticator.Lock.UNLOCKED) {
            notifyListenerThatAuthenticatorIsLocked(lockInfo, completeListener);
            return;
        }
        // Generate score for image
        RecognitionResult faceResult = capture.getDaonFace().recognize(yuvImage);
        float score = faceResult.getScore();
        // The score is stored in the response extensions before the comparison, so it is present
        // whatever the outcome.
        getResponseExtensions().putFloat("info.recognition.score", score);
        // The comparison is strict. With a threshold of 0.6, a score of 0.6 fails and a score of
        // 0.61 passes.
        if (score > capture.getRecognitionThreshold()) {
            // Score is above the threshold: verification succeeded.
            notifyVerifyResult(verifyResultListener, 0, faceResult, yuvImage);
            // Clears the failed-attempt counter under the same key that getCounterStorageId
            // returns.
            SharedPreference.remove(getContext(), "PREFS_DAON_FaceAuthCounter");
            completeCapture(completeListener);
        } else {
            // Score is not above the threshold: report a failed attempt.
            notifyVerifyResult(verifyResultListener, 2010, faceResult, yuvImage);
            // The listener has already received 2010. The locking step receives its own code, 322,
            // plus the score widened to a double, and the engine's message goes into the error.
            Bundle lockingExtensions = new Bundle();
            lockingExtensions.putInt("errorCode", 322);
            lockingExtensions.putDouble("score", score);
            onAttemptFailed(lockingExtensions, new AuthenticatorError(322, faceResult.getMessage()), completeListener);
        }
    }

    /**
     * Both notify helpers skip a null listener, so callers may pass null.
     */
    private void notifyEnrolResult(EnrolResultListener listener, int errorCode, com.qualevik.sdk.face.Result enrolResult, YUV imageData) {
        if (listener != null) {
            listener.onEnrolResult(errorCode, enrolResult, imageData);
        }
    }

    private void notifyVerifyResult(VerifyResultListener listener, int errorCode, RecognitionResult recognitionResult, YUV imageData) {
        if (listener != null) {
            listener.onVerifyResult(errorCode, recognitionResult, imageData);
        }
    }
}

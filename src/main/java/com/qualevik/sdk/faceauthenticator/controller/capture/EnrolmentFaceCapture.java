/*
 * Runs enrolment-mode face capture as a two-state machine: detecting liveness, then ready to take
 * the photo. start and resumeEnrolment choose the state from isLivenessEnroll, and recording a
 * liveness type moves it to ready. A reset during detection clears the tracker and sends a RESET
 * event. A reset once the capture is ready ends it with error 321. Every error counts a failed
 * registration attempt before completing.
 */
package com.qualevik.sdk.faceauthenticator.controller.capture;

import android.content.Context;

import com.qualevik.sdk.authenticator.controller.AuthenticatorError;
import com.qualevik.sdk.authenticator.controller.CaptureControllerProtocol;
import com.qualevik.sdk.face.YUV;
import com.qualevik.sdk.faceauthenticator.R;
import com.qualevik.sdk.faceauthenticator.controller.FaceControllerProtocol;

public class EnrolmentFaceCapture extends BaseFaceController {

    private enum CaptureState {
        DETECTING_LIVENESS,
        READY_TO_TAKE_PHOTO,
    }

    private CaptureState state = CaptureState.DETECTING_LIVENESS;

    EnrolmentFaceCapture(CaptureControllerProtocol controller, Context context) {
        super(controller, context);
    }

    @Override
    void start(int width, int height, FaceControllerProtocol.FaceAnalysisListener listener) {
        super.start(width, height, listener);
        // Without liveness enrolment the capture goes straight to ready. Otherwise it always
        // starts in detection, even after an earlier run.
        if (!isLivenessEnroll()) {
            state = CaptureState.READY_TO_TAKE_PHOTO;
        } else {
            state = CaptureState.DETECTING_LIVENESS;
        }
    }

    @Override
    protected void onReset() {
        if (state == CaptureState.DETECTING_LIVENESS) {
            // Clear the passive timer if it is running
            if (isQualityReached() && isPassiveTimerRunning()) {
                cancelPassiveTimer();
            }
            // Reset the tracker
            resetState();
            // Notify client that the states are reset
            notifyLivenessEvent(new FaceControllerProtocol.LivenessEventInfo(FaceControllerProtocol.LivenessType.RESET, null, areAllLivenessCompleted()));
        } else {
            // Losing tracking after liveness is done ends the capture with error 321 instead of
            // restarting detection.
            completeWithError(new AuthenticatorError(321, getContext().getString(R.string.face_tracking_lost)));
        }
    }

    @Override
    void prepareCapture() {
        // In enrol mode, resumeAuthenticationProcessing reaches this method and throws.
        throw new UnsupportedOperationException("Method only supported for verification");
    }

    @Override
    void resumeEnrolment() {
        // Restarting with liveness resets the tracker and the face engine and restarts the verify
        // timer. Without liveness the state only returns to ready.
        if (isLivenessEnroll()) {
            state = CaptureState.DETECTING_LIVENESS;
            resetState();
            getDaonFace().reset();
            startVerifyTimer();
        } else {
            state = CaptureState.READY_TO_TAKE_PHOTO;
        }
    }

    @Override
    protected void recordLiveness(FaceControllerProtocol.LivenessType livenessType, YUV imageData) {
        super.recordLiveness(livenessType, imageData);
        // The state moves to ready after each recorded liveness type, whatever other types remain.
        state = CaptureState.READY_TO_TAKE_PHOTO;
    }

    @Override
    protected void handleError(AuthenticatorError error) {
        getCaptureController().notifyFailedRegistrationAttempt();
        completeWithError(error);
    }

    @Override
    protected int getVerifyTimeoutCode() {
        // Verify timeouts and liveness timeouts both report code 320.
        return 320;
    }

    @Override
    protected int getLivenessTimeoutCode() {
        return 320;
    }
}

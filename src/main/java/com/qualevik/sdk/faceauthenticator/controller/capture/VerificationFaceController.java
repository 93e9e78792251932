/*
 * Verification variant of the face controller. It always enables liveness, buffers tracked frames
 * ranked by the engine's best-image score, and attaches the best buffered frame to liveness
 * events. Errors go through the capture controller's attempt-failed locking hook when it offers
 * one, and straight to failure otherwise.
 */
package com.qualevik.sdk.faceauthenticator.controller.capture;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.authenticator.VerificationAttemptParameters;
import com.qualevik.sdk.authenticator.controller.AuthenticatorError;
import com.qualevik.sdk.authenticator.controller.CaptureControllerProtocol;
import com.qualevik.sdk.authenticator.controller.ClientLockingProtocol;
import com.qualevik.sdk.authenticator.controller.OnAttemptFailedListener;
import com.qualevik.sdk.face.Result;
import com.qualevik.sdk.face.ScoreBuffer;
import com.qualevik.sdk.face.YUV;
import com.qualevik.sdk.faceauthenticator.controller.FaceControllerProtocol.LivenessEventInfo;
import com.qualevik.sdk.faceauthenticator.controller.FaceControllerProtocol.LivenessType;

public class VerificationFaceController extends BaseFaceController implements VerificationAttemptParameters {

    /**
     * Built with (10, 2000L), filled in storeLastFrame, read in selectBestFrame and emptied in
     * stop.
     */
    private ScoreBuffer<YUV> scoreBuffer;

    VerificationFaceController(final CaptureControllerProtocol controller, final Context context) {
        super(controller, context);
        scoreBuffer = new ScoreBuffer<>(10, 2000L);
    }

    @Override
    protected void handleError(final AuthenticatorError error) {
        // With a locking controller, the failure is reported only after the controller returns its
        // attempt result, which is passed on to notifyFailure.
        if (getCaptureController() instanceof ClientLockingProtocol) {
            ClientLockingProtocol lockingProtocol = (ClientLockingProtocol) getCaptureController();

            Bundle result = new Bundle();
            result.putInt("errorCode", error.getCode());
            lockingProtocol.onAttemptFailed(result, new OnAttemptFailedListener() {
                @Override
                public void onAttemptFailedComplete(OnAttemptFailedListener.OnAttemptFailedResult result) {
                    notifyFailure(error, result);
                }
            });
        } else {
            completeWithError(error);
        }
    }

    @Override
    protected void storeLastFrame(final YUV yuv, final Result result) {
        super.storeLastFrame(yuv, result);

        final float bestImageScore = getBestImageScore(result);

        scoreBuffer.add(yuv, bestImageScore);
    }

    private float getBestImageScore(final Result result) {
        return result.getQualityResult().getBestImageScore();
    }

    @Override
    protected void onReset() {
        // When the face is lost after quality was reached, the passive timer is stopped before
        // state is cleared, and listeners get a RESET event that carries no frame.
        if (isQualityReached()) {
            cancelPassiveTimer();
        }

        resetState();

        notifyLivenessEvent(new LivenessEventInfo(LivenessType.RESET, null,
                areAllLivenessCompleted()));
    }

    @Override
    protected void readSettings() {
        super.readSettings();

        // Liveness enrolment is forced on whatever the extension says, so start always takes the
        // liveness path and runs the verify timer.
        setLivenessEnroll(true);
    }

    @Override
    void prepareCapture() {
        // Starts a fresh attempt on an already started controller by clearing progress and
        // restarting the overall timer.
        resetState();
        startVerifyTimer();
    }

    @Override
    void resumeEnrolment() {
        throw new UnsupportedOperationException("Method only supported for enrolment");
    }

    @Override
    void stop(final boolean releaseEyeDetector) {
        super.stop(releaseEyeDetector);

        scoreBuffer.clear();
    }

    protected int getLivenessTimeoutCode() {
        return 323;
    }

    protected int getVerifyTimeoutCode() {
        return 300;
    }

    @Override
    protected YUV selectBestFrame(final YUV yuv) {
        YUV bestFrame = scoreBuffer.getBest();

        return bestFrame != null ? bestFrame : yuv;
    }
}

/*
 * Drives face registration through the face controller. captureRegistrationImage stops frame
 * delivery and asks the controller for a photo, which goes to onRegistrationImageCaptured, or to
 * onRegistrationResult with 2009 when there is none. The subclass then calls registerImage, or
 * resumeProcessingForRegistration to go back to live capture. Every controller callback is moved
 * to the main thread through runOnMain before any hook runs.
 */
package com.qualevik.sdk.faceauthenticator.capture;

import com.qualevik.sdk.authenticator.controller.AuthenticatorError;
import com.qualevik.sdk.authenticator.controller.CaptureCompleteListener;
import com.qualevik.sdk.face.Result;
import com.qualevik.sdk.face.YUV;
import com.qualevik.sdk.faceauthenticator.R;
import com.qualevik.sdk.faceauthenticator.controller.FaceControllerProtocol;

/**
 * Face registration screen: the subclass takes a photo (captureRegistrationImage), and registers
 * it (registerImage) or goes back to the live capture (resumeProcessingForRegistration).
 */
public abstract class RegisterFaceFragment extends FaceFragment {

    /** Called with the photo taken; frames are held back until processing resumes. */
    protected void onRegistrationImageCaptured(int qualityScore, YUV image) {
    }

    /** Called with the registration result: 0 registered, 2009 quality too low, 301 rejected. */
    protected void onRegistrationResult(int resultStatus, YUV image) {
    }

    /**
     * Returns false when there is no controller, instead of failing.
     */
    protected boolean isLivenessEnabledAtEnrollment() {
        return getFaceController() != null && getFaceController().isLivenessEnabled();
    }

    /** Takes the last tracked frame as the photo; without one it reports 2009. */
    protected void captureRegistrationImage() {
        // Frame capture is turned off before the request; resumeProcessingForRegistration turns it
        // back on.
        setPreviewFrameCapture(false);
        getFaceController().captureImageForRegistration(new FaceControllerProtocol.ImageCaptureListener() {
            @Override
            public void onImageCaptured(final YUV yuvImage) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (yuvImage == null) {
                            onRegistrationResult(2009, null);
                        } else {
                            onRegistrationImageCaptured(getLastQualityScore(), yuvImage);
                        }
                    }
                });
            }
        });
    }

    /**
     * startFaceCapture does nothing while capture is still on, so this restarts the camera only if
     * it was stopped; frames are allowed again only after the controller resumes.
     */
    protected void resumeProcessingForRegistration() {
        startFaceCapture();
        getFaceController().resumeRegistrationProcessing();
        setPreviewFrameCapture(true);
    }

    /** The server (ADoS) refused the face: reported as a failed registration. */
    @Override
    protected void onServerAuthenticationFailed(int errorCode, String errorMessage) {
        super.onServerAuthenticationFailed(errorCode, errorMessage);
        onRegistrationResult(errorCode, null);
    }

    protected void registerImage(YUV image) {
        reportRegistrationInProgress();
        // The display rotation is passed so that the controller can turn the frame upright.
        getFaceController().registerImage(image, getDeviceRotation(), new FaceControllerProtocol.EnrolResultListener() {
            @Override
            public void onEnrolResult(final int errorCode, Result result, final YUV yuv) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        onRegistrationResult(errorCode, yuv);
                    }
                });
            }
        }, new CaptureCompleteListener() {
            @Override
            public void onCaptureComplete() {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // Capture is stopped before success is reported, so no further frames
                        // reach the controller.
                        stopFaceCapture();
                        // Reports the last quality score in percent, which is 0 when no frame was
                        // analysed.
                        reportCaptureSucceeded(getLastQualityScore());
                    }
                });
            }

            @Override
            public void onCaptureFailed(final AuthenticatorError error) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        stopFaceCapture();
                        reportCaptureFailed(new Exception(error.getMessage()), R.string.face_enroll_failed);
                    }
                });
            }
        });
    }
}

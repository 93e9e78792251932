package com.qualevik.sdk.faceauthenticator.capture;

import com.qualevik.sdk.authenticator.controller.AuthenticatorError;
import com.qualevik.sdk.authenticator.controller.CaptureCompleteListener;
import com.qualevik.sdk.face.RecognitionResult;
import com.qualevik.sdk.face.YUV;
import com.qualevik.sdk.faceauthenticator.R;
import com.qualevik.sdk.faceauthenticator.controller.FaceControllerProtocol;

/**
 * Face authentication screen: once liveness is complete the subclass hands the face image to
 * authenticateImage. After a face that does not match, capture starts again unless the
 * authenticator got locked.
 */
public abstract class AuthenticateFaceFragment extends FaceFragment {

    private static final int RETRY_DELAY_MILLIS = 2000;

    private boolean finished;

    /** Called with the match result: 0 matched, 2010 not matched. */
    protected void onAuthenticationResult(int errorCode, YUV image, float score) {
    }

    protected void authenticateImage(YUV image) {
        reportAuthenticationInProgress();
        getFaceController().authenticateImage(image, getDeviceRotation(), new FaceControllerProtocol.VerifyResultListener() {
            @Override
            public void onVerifyResult(final int errorCode, final RecognitionResult result, final YUV yuv) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        onAuthenticationResult(errorCode, yuv, result != null ? result.getScore() : 0f);
                        if (errorCode != 0) {
                            retryLater();
                        }
                    }
                });
            }
        }, new CaptureCompleteListener() {
            @Override
            public void onCaptureComplete() {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        finished = true;
                        reportCaptureSucceeded(R.string.face_match_complete);
                    }
                });
            }

            @Override
            public void onCaptureFailed(final AuthenticatorError error) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        finished = true;
                        reportCaptureFailed(new Exception(error.getMessage()), R.string.face_match_failed);
                    }
                });
            }
        });
    }

    /** The server (ADoS) found no match: shown as a failed match, then capture starts again. */
    @Override
    protected void onServerAuthenticationFailed(int errorCode, String errorMessage) {
        super.onServerAuthenticationFailed(errorCode, errorMessage);
        finished = false;
        onAuthenticationResult(errorCode, null, 0f);
        retryLater();
    }

    private void retryLater() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!finished && isAdded()) {
                    // A new start clears the stopped state and restarts the engine and timers,
                    // which resumeAuthenticationProcessing alone does not.
                    stopFaceCapture();
                    startFaceCapture();
                }
            }
        }, RETRY_DELAY_MILLIS);
    }
}

/*
 * Custom face authentication screen built on the SDK's AuthenticateFaceFragment. It inflates its
 * own layout, builds the camera preview through PreviewUI, and turns each analysed frame into a
 * prompt in the info TextView plus a face indicator. Passive liveness and blink callbacks set two
 * flags that onImageAnalysis reads to pick a prompt, and onFaceTrackingLost clears both so
 * liveness must be seen again for the new face. When the SDK reports a liveness event, the preview
 * stops, the overlay is disabled and the face patch goes to authenticateImage. The outcome comes
 * back through onAuthenticationResult and the report callbacks, which post their text onto the
 * main thread.
 */
package com.qualevik.custom_ui.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualevik.common.Fonts;
import com.qualevik.custom_ui.R;
import com.qualevik.sdk.face.CameraView;
import com.qualevik.sdk.face.Result;
import com.qualevik.sdk.face.YUV;
import com.qualevik.sdk.faceauthenticator.capture.AuthenticateFaceFragment;
import com.qualevik.sdk.faceauthenticator.capture.FaceFragment;

public class CustomAuthenticateFaceFragment extends AuthenticateFaceFragment {

    /**
     * How long messageShowing stays true after a message is posted.
     */
    private static final int ERROR_MESSAGE_DELAY_MILLIS = 2500;

    protected TextView info;

    /**
     * Set in createPreview. createPreview must have run before any analysis or result callback,
     * because they all dereference it.
     */
    private PreviewUI previewUI;

    private void lockOrientation() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void unlockOrientation() {

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Called by the superclass to get the camera view. The PreviewUI wrapper is kept so later
     * callbacks can drive its overlay and indicators.
     */
    @Override
    protected CameraView createPreview() {
        previewUI = new PreviewUI(getActivity());
        return previewUI.layout();
    }

    /**
     * A frame counts as good when its quality score reaches the superclass threshold, and an equal
     * score passes. For example, a score of 0.5 against a threshold of 0.5 is accepted.
     */
    @Override
    protected boolean isQualityImage(Result result) {
        return result.getQualityResult().getScore() >= getQualityThreshold();
    }

    private volatile boolean timerRunning;
    private volatile boolean messageShowing;

    private FaceFragment.ActiveLivenessType livenessType = FaceFragment.ActiveLivenessType.NONE;

    private CountDownTimer faceOkTimer;
    private static final int FACE_OK_DELAY_MILLIS = 500;

    /**
     * Only BLINK is recorded. Other active liveness types are ignored here.
     */
    @Override
    protected void onActiveLivenessDetected(FaceFragment.ActiveLivenessType type) {
        if (type == FaceFragment.ActiveLivenessType.BLINK) {
            blinkDetected = true;
        }
    }

    /**
     * A result of 0 is left alone here. Any other value re-enables the overlay so that frame
     * analysis updates the prompt again, marks the face as not OK, and shows the verify-failed
     * text.
     */
    @Override
    protected void onAuthenticationResult(int result, YUV image, float score) {
        if (result != 0) {
            // FACE_MATCH_FAILED
            previewUI.enableOverlay(true);
            previewUI.showFaceNotOkIndicator();
            showMessage(R.string.face_verify_failed, false);
        }
    }

    /**
     * Both flags are written by SDK callbacks and read in onImageAnalysis. They are reset together
     * when tracking is lost.
     */
    private boolean passiveLivenessDetected = false;
    private boolean blinkDetected = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(com.qualevik.custom_ui.R.layout.custom_authenticate_face, container, false);

        info = v.findViewById(R.id.info);

        info.setTypeface(Fonts.getInstance(getContext()).getMontserratRegularTypeface());

        // The countdown and the interval are both 500 ms, so only onFinish does anything. It
        // replaces the prompt with the blink message or the general liveness message, depending on
        // which active liveness the superclass currently requests.
        faceOkTimer = new CountDownTimer(FACE_OK_DELAY_MILLIS,FACE_OK_DELAY_MILLIS) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                int messageId = R.string.liveness_message;
                livenessType = getCurrentActiveLivenessType();
                if (livenessType == FaceFragment.ActiveLivenessType.BLINK) {
                    messageId = R.string.blink_message;
                }
                info.setText(messageId);
                timerRunning = false;
            }
        };

        // Forces portrait once the view is created.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        return v;
    }

    @Override
    protected void onFaceTrackingLost() {
        passiveLivenessDetected = false;
        blinkDetected = false;
    }

    /**
     * Does nothing while the overlay is disabled, that is, from a liveness event until a failed
     * match re-enables it. For a tracked face of good quality, the prompt depends on the flags.
     * When blink is requested, position_your_face appears only if both blink and passive liveness
     * were seen, and each other combination has its own message. Without blink, only passive
     * liveness decides. A poor frame shows the reason text instead, and a face that isn't tracked
     * shows the position prompt with the missing indicator.
     */
    @Override
    protected void onImageAnalysis(Result result, boolean qualityOk) {
        if (previewUI.isOverlayEnabled()) {
            if (result.isTrackingFace()) {
                boolean qualityImage = isQualityImage(result);
                if(qualityImage) {
                    previewUI.showFaceOkIndicator();
                    if (getCurrentActiveLivenessType() == FaceFragment.ActiveLivenessType.BLINK) {
                        if (blinkDetected) {
                            if (passiveLivenessDetected) {
                                info.setText(R.string.position_your_face);
                            } else {
                                info.setText(R.string.face_blink_detected_liveness_not_detected);
                            }
                        } else {
                            if (passiveLivenessDetected) {
                                info.setText(R.string.face_blink_not_detected_liveness_detected);
                            }else {
                                info.setText(R.string.face_blink_liveness_not_detected );
                            }
                        }
                    } else {
                        if (passiveLivenessDetected) {
                            info.setText(R.string.position_your_face);
                        } else {
                            info.setText(R.string.face_liveness_not_detected);
                        }
                    }
                } else {
                    // getReason comes from the superclass. A value of -1 leaves the previous
                    // prompt in place.
                    onPoorQualityImage(getReason(result));
                    previewUI.showFaceNotOkIndicator();
                }

            } else {
                info.setText(com.qualevik.custom_ui.R.string.position_your_face);
                previewUI.showFaceMissingIndicator();
            }
        }
    }

    /**
     * The camera is stopped and the overlay disabled before authenticateImage. This stops further
     * frames from rewriting the info text while matching runs.
     */
    @Override
    protected void onLivenessEvent(FaceFragment.LivenessEvent event, YUV facePatch) {
        vibrate();
        stopCameraPreview();
        previewUI.enableOverlay(false);
        previewUI.hideQualityIndicator();
        lockOrientation();
        authenticateImage(facePatch);
    }

    @Override
    protected void onPassiveLivenessDetected() {
        passiveLivenessDetected = true;
    }


    @Override
    protected void onPoorQualityImage(int reason) {
        // -1 means there is no message. Any other value is used as a string resource id.
        if(reason != -1) {
            info.setText(reason);
        }
    }

    /**
     * Switches frame capture off first, then removes every child of the activity's layout
     * container. A detached fragment or a missing container is skipped.
     */
    @Override
    protected void removePreview() {
        setPreviewFrameCapture(false);
        if(getActivity() != null) {
            ViewGroup parent = getActivity().findViewById(com.qualevik.custom_ui.R.id.layout);
            if (parent != null) {
                parent.removeAllViews();
            }
        }
    }

    @Override
    protected void reportAuthenticationInProgress() {
        showMessage(R.string.matching_face, false);
    }

    @Override
    protected void reportCaptureFailed(Exception e, int error){
        unlockOrientation();
        showMessage(R.string.face_match_failed, false);
    }

    @Override
    protected void reportCaptureSucceeded(int status) {
        unlockOrientation();
        showMessage(R.string.face_match_complete, false);
    }

    /**
     * Flags an info update before passing the timeout text and a red colour to the superclass's
     * setInfo. It then also shows the text in the custom info view.
     */
    @Override
    protected void reportTimeout() {
        setInfoUpdate(true);
        setInfo(R.string.face_verify_timeout, android.R.color.holo_red_light);
        showMessage(R.string.face_verify_timeout, false);
    }

    /**
     * Empty strings are skipped. The text update is posted to the main looper so this can be
     * called from other threads, and a second post clears messageShowing 2500 ms later.
     */
    @Override
    protected void showMessage(String msg, boolean error) {
        if (msg.length() > 0) {

            // Avoid the cross thread exception
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    messageShowing = true;
                    info.setText(msg);
                }
            });

            new Handler(getActivity().getMainLooper()).postDelayed(new Runnable(){
                public void run(){
                    messageShowing = false;
                }
            },ERROR_MESSAGE_DELAY_MILLIS);
        }
    }

    /**
     * Works like the String version, but also skips when the fragment is not attached, because
     * getString needs the fragment's context. A resource that resolves to an empty string is
     * skipped as well.
     */
    @Override
    protected void showMessage(int msgId, boolean error) {
        if (getActivity() != null && isAdded() && getString(msgId).length() > 0) {
            // Avoid the cross thread exception
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    messageShowing = true;
                    info.setText(msgId);
                }
            });
            new Handler(getActivity().getMainLooper()).postDelayed(new Runnable(){
                public void run(){
                    messageShowing = false;
                }
            },ERROR_MESSAGE_DELAY_MILLIS);
        }
    }

}

/*
 * Runs a face-enrollment screen on top of RegisterFaceFragment. Per-frame analysis callbacks
 * update a quality indicator and the info prompt, and a one-shot 500 ms CountDownTimer enables the
 * take-photo button. Take photo calls captureRegistrationImage; onRegistrationImageCaptured then
 * keeps the frame and shows Retake and Done. Done locks orientation and calls registerImage, and
 * the capture-report callbacks unlock it again. When liveness is enabled (read in onResume),
 * frames go through onUpdateFrameInfo, which builds the prompt from blink and passive-liveness
 * flags set by the liveness callbacks. resetUI restores the button state after a retake, pause,
 * hiding or lost tracking.
 */
package com.qualevik.custom_ui.fragments;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualevik.common.Fonts;
import com.qualevik.custom_ui.R;
import com.qualevik.sdk.face.CameraView;
import com.qualevik.sdk.face.RecognitionResult;
import com.qualevik.sdk.face.Result;
import com.qualevik.sdk.face.YUV;
import com.qualevik.sdk.faceauthenticator.capture.FaceFragment;
import com.qualevik.sdk.faceauthenticator.capture.RegisterFaceFragment;

/**
 * Custom Register Face Fragment
 *
 * This class is used to collect and add a new face template to the users account.
 *
 */
public class CustomRegisterFaceFragment extends RegisterFaceFragment {
    /**
     * Used as both the duration and the tick interval of faceOkTimer, so the timer effectively
     * fires once, 500 ms after it starts.
     */
    private static final int FACE_OK_DELAY_MILLIS = 500;

    private Button takePhotoButton;
    private Button retakePhotoButton;
    private Button doneButton;
    private TextView info;
    private PreviewUI previewUI;
    private CountDownTimer faceOkTimer;
    /**
     * Mirrors whether faceOkTimer is counting, because CountDownTimer cannot be queried; it is
     * volatile so each write is visible to callbacks on other threads.
     */
    private volatile boolean timerRunning;
    /**
     * Frame from the last onRegistrationImageCaptured; it stays null until the first capture and
     * is what the Done button registers.
     */
    private YUV capturedImage;
    /**
     * Chooses between the two frame-analysis paths and the two resetUI branches; it is refreshed
     * on every onResume.
     */
    private boolean isLivenessEnabled = false;
    /**
     * Set by onPassiveLivenessDetected and cleared only by resetUI in liveness mode.
     */
    private boolean passiveLivenessDetected = false;
    private boolean blinkDetected = false;

    @Override
    protected void onImageAnalysis(Result faceDetectionResult, boolean isQualityOkay) {
        Log.d("CUSTOM-UI", "CustomRegisterFragment onImageAnalysis");
        // if liveness enabled then show analysis outside of onLivenessEvent() too
        if (!isLivenessEnabled) {
            // The overlay is off between takePhoto and a retake, so frames arriving then leave the
            // indicator, prompt and timer untouched.
            if (!previewUI.isOverlayEnabled()) {
                return;
            }

            if (faceDetectionResult != null && isQualityOkay) {
                previewUI.showFaceOkIndicator();
                // The timer starts only if it is not already counting, so a run of good frames
                // does not keep restarting the 500 ms wait; good frames at 0, 33 and 66 ms start
                // it once, and the button enables at about 500 ms.
                if (faceOkTimer != null && !timerRunning) {
                    faceOkTimer.start();
                    timerRunning = true;
                }
            } else {
                // Any bad or null frame cancels a pending countdown, so the 500 ms must be met by
                // an unbroken run of good frames.
                if (faceOkTimer != null && timerRunning) {
                    faceOkTimer.cancel();
                    timerRunning = false;
                }
                // A null result only cancels the timer; the indicator and text keep their previous
                // state.
                if (faceDetectionResult != null) {
                    // A face with a non-empty position but poor quality gets a specific reason; no
                    // face gets the positioning prompt. Either way the button is disabled.
                    if (isFaceFound(faceDetectionResult)) {
                        previewUI.showFaceNotOkIndicator();
                        int reason = getReason(faceDetectionResult);
                        onPoorQualityImage(reason);
                        takePhotoButton.setEnabled(false);
                    } else {
                        previewUI.showFaceMissingIndicator();
                        info.setText(R.string.position_your_face);
                        takePhotoButton.setEnabled(false);
                    }
                }
            }
        } else {
            // In liveness mode the button is instead enabled by the timer that onLivenessEvent
            // starts.
            onUpdateFrameInfo(faceDetectionResult);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("CUSTOM-UI", "CustomRegisterFragment onCreateView");

        View view = inflater.inflate(R.layout.custom_register_face, container, false);

        this.info = view.findViewById(R.id.info);
        this.info.setTypeface(Fonts.getInstance(getContext()).getMontserratRegularTypeface());

        this.doneButton = view.findViewById(R.id.doneButton);
        this.doneButton.setTypeface(Fonts.getInstance(getContext()).getMontserratRegularTypeface());
        this.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pins the current orientation before registering; reportCaptureSucceeded and
                // reportCaptureFailed release it.
                lockOrientation();
                registerImage(capturedImage);
            }
        });

        this.takePhotoButton = view.findViewById(R.id.takePhotoButton);
        this.takePhotoButton.setTypeface(Fonts.getInstance(getContext()).getMontserratRegularTypeface());
        this.takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePhoto();
            }
        });

        this.retakePhotoButton = view.findViewById(R.id.retakePhotoButton);
        this.retakePhotoButton.setTypeface(Fonts.getInstance(getContext()).getMontserratRegularTypeface());
        this.retakePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retakePhoto();
            }
        });

        // onTick is empty, so onFinish is the only effect: it shows the take-photo prompt, enables
        // the button and clears timerRunning.
        this.faceOkTimer = new CountDownTimer(FACE_OK_DELAY_MILLIS, FACE_OK_DELAY_MILLIS) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                info.setText(R.string.take_photo_now_prompt);
                takePhotoButton.setEnabled(true);
                timerRunning = false;
            }
        };

        // Orientation is left free while the user frames their face.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        return view;
    }

    /**
     * Pins the activity to its current orientation; any orientation other than portrait maps to
     * landscape.
     */
    private void lockOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void unlockOrientation() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    protected void onPoorQualityImage(int message) {
        // -1 is getReason's value for "no specific reason", and in that case the current prompt is
        // kept.
        if (message != -1) {
            info.setText(message);
        }
    }

    private void takePhoto() {
        // Turning the overlay off makes both analysis paths return early. Hiding the button
        // prevents a second capture request.
        previewUI.enableOverlay(false);
        previewUI.hideQualityIndicator();
        if (takePhotoButton != null) {
            takePhotoButton.setVisibility(View.GONE);
        }
        captureRegistrationImage();
    }

    private void retakePhoto() {
        // Reverses takePhoto: the overlay comes back on with the not-ok indicator shown until a
        // good frame arrives. Frame processing then resumes.
        previewUI.enableOverlay(true);
        previewUI.showFaceNotOkIndicator();
        if (info != null) {
            info.setVisibility(View.VISIBLE);
        }
        resetUI();
        resumeProcessingForRegistration();
    }

    private void retakePhoto(int delay) {
        // The info text is shown at once so the failure message from showMessage is readable
        // during the delay before the real retake.
        if (info != null) {
            info.setVisibility(View.VISIBLE);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                retakePhoto();
            }
        }, delay);
    }

    @Override
    protected CameraView createPreview() {
        Log.d("CUSTOM-UI", "CustomRegisterFragment createPreview");
        // Kept in a field because analysis callbacks, takePhoto and the lifecycle methods use
        // previewUI directly, so createPreview must run before them.
        this.previewUI = new PreviewUI(getActivity());
        return this.previewUI.layout();
    }

    @Override
    protected void reportCaptureSucceeded(int imageQuality) {
        // Re-allow orientation changes and show the check mark.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Releases the lock set by the Done button, then marks success.
                unlockOrientation();
                setCheckMark();
            }
        });
    }

    private void setCheckMark() {
        // The check mark is added only if the activity has a view with the preview id.
        ViewGroup previewLayout = getActivity().findViewById(R.id.preview);
        if (previewLayout != null) {
            ImageView img = new ImageView(getActivity());

            // Gravity places the image in the bottom-right corner of the FrameLayout parent.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM|Gravity.RIGHT);
            img.setLayoutParams(params);

            img.setImageResource(R.mipmap.verified);
            previewLayout.addView(img);
        }
    }

    @Override
    protected void reportCaptureFailed(Exception e, int resId) {
        // re-allow orientation changes
        unlockOrientation();
    }

    @Override
    protected void onRegistrationImageCaptured(int qualityScore, YUV image) {
        // Kept until Done is pressed. Hiding info and showing Retake and Done makes the user
        // choose between the two.
        capturedImage = image;
        if (info != null) {
            info.setVisibility(View.GONE);
        }
        if (retakePhotoButton != null) {
            retakePhotoButton.setVisibility(View.VISIBLE);
        }
        if (doneButton != null) {
            doneButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Intentionally empty: no in-progress UI is shown.
     */
    @Override
    protected void reportRegistrationInProgress() {

    }

    @Override
    protected void onRegistrationResult(int resultStatus, YUV image) {
        // 0 changes nothing here. 2009 shows the quality-failure text, while 2002 and any other
        // unknown code show the generic enroll failure. Both failure cases retake after 500 ms.
        switch (resultStatus) {
            case 0:
                break;
            case 2009:
                showMessage(R.string.face_quality_failed, false);
                retakePhoto(500);
                break;
            case 2002:
            default:
                showMessage(R.string.face_enroll_failed, false);
                retakePhoto(500);
                break;
        }
    }

    @Override
    protected void showMessage(String str, boolean error) {
        // Empty strings are ignored so the current prompt stays. The update is posted to the main
        // looper so callers on any thread can reach the TextView.
        if (str.length() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    info.setText(str);
                }
            });
        }
    }

    @Override
    protected void showMessage(final int message, boolean error) {
        // The resource is resolved only to test for an empty string; the TextView is still set by
        // resource id.
        if (getString(message).length() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    info.setText(message);
                }
            });
        }
    }

    @Override
    protected void onFaceTrackingLost() {
        // Returns the buttons to the not-yet-ready state when the face is lost.
        resetUI();
    }

    @Override
    protected void onLivenessEvent(FaceFragment.LivenessEvent eventType, YUV capturedImageForResult) {
        super.onLivenessEvent(eventType, capturedImageForResult);
        // Each liveness event starts the 500 ms timer, and in liveness mode this is what enables
        // the take-photo button.
        faceOkTimer.start();  // allow take photo after liveness completed
    }

    @Override
    protected void onActiveLivenessDetected(FaceFragment.ActiveLivenessType type) {
        // Only blinks are recorded; other active liveness types are ignored.
        if (type == FaceFragment.ActiveLivenessType.BLINK) {
            blinkDetected = true;
        }
    }

    @Override
    protected void onPassiveLivenessDetected() {
        passiveLivenessDetected = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Re-enables the overlay and resets the buttons, so returning to the screen shows the live
        // state rather than the captured-photo controls.
        previewUI.enableOverlay(true);
        resetUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume, so a changed setting applies from the next resume.
        isLivenessEnabled = isLivenessEnabledAtEnrollment();
    }

    /**
     * Both branches show a disabled take-photo button and hide Retake, and Done is always hidden.
     * Only the liveness branch clears the liveness flags, so a new attempt must detect them again.
     */
    private void resetUI() {
        if (isLivenessEnabled) {
            // reset liveness checks
            if (takePhotoButton != null) {
                takePhotoButton.setVisibility(View.VISIBLE);
                takePhotoButton.setEnabled(false); // disabled by default
            }
            if (retakePhotoButton != null) {
                retakePhotoButton.setVisibility(View.GONE);
            }
            passiveLivenessDetected = false;
            blinkDetected = false;
        } else {
            // make sure the take photo button is visible again
            if (takePhotoButton != null) {
                takePhotoButton.setVisibility(View.VISIBLE);
                takePhotoButton.setEnabled(false); // enabled again after 500 ms of good frames
            }
            if (retakePhotoButton != null) {
                retakePhotoButton.setVisibility(View.GONE);
            }
        }
        if (doneButton != null) {
            doneButton.setVisibility(View.GONE);
        }
    }

    private void onUpdateFrameInfo(Result result) {
        if (!previewUI.isOverlayEnabled()) {
            return;
        }
        // The prompt comes from the two flags. For example, a blink detected without passive
        // liveness gives face_blink_detected_liveness_not_detected; both detected gives the plain
        // positioning prompt.
        if (result.isTrackingFace()) {
            if (isQualityImage(result)) {
                previewUI.showFaceOkIndicator();
                if (getCurrentActiveLivenessType() == FaceFragment.ActiveLivenessType.BLINK) {
                    if (blinkDetected) {
                        if (passiveLivenessDetected)     {
                            info.setText(R.string.position_your_face);
                        } else {
                            info.setText(R.string.face_blink_detected_liveness_not_detected);
                        }
                    } else {
                        if (passiveLivenessDetected) {
                            info.setText(R.string.face_blink_not_detected_liveness_detected);
                        } else {
                            info.setText(R.string.face_blink_liveness_not_detected);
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
                // The reason text is shown unless getReason returns -1.
                onPoorQualityImage(getReason(result));
                previewUI.showFaceNotOkIndicator();
            }
        } else {
            info.setText(R.string.position_your_face);
            previewUI.showFaceMissingIndicator();
        }
    }

    @Override
    protected void onVisible(boolean isVisible) {
        super.onVisible(isVisible);
        if (!isVisible) {
            previewUI.enableOverlay(true);
            resetUI();
        }
    }

    @Override
    protected int getReason(Result result) {

        // Checks run in a fixed order and the first failure wins: lighting, exposure, angle, eye
        // distance below 90 or above 200, sharpness, then device upright. For example, an eye
        // distance of 80 in good light reports too small even if the image is also blurry. The
        // method returns -1 when all checks pass.
        if (!result.getQualityResult().hasUniformLighting()) {
            return R.string.face_quality_non_uniform_lighting;
        } else if (!result.getQualityResult().hasAcceptableExposure()) {
            return R.string.face_quality_exposure;
        } else if (!result.getQualityResult().hasAcceptableFaceAngle()) {
            return R.string.face_quality_pose;
        } else if (result.getQualityResult().getEyeDistance() < 90) {
            return R.string.face_quality_too_small;
        } else if (result.getQualityResult().getEyeDistance() > 200) {
            return R.string.face_quality_too_large;
        } else if (!result.getQualityResult().hasAcceptableSharpness()) {
            return R.string.face_quality_sharpness;
        } else if (!result.isDeviceUpright()) {
            return R.string.face_quality_device_upright;
        }
        return -1;
    }

    @Override
    protected boolean isQualityImage(Result result) {
        // The threshold comes from the base class; a score equal to it counts as quality.
        return result.getQualityResult().getScore() >= getQualityThreshold();
    }

    /**
     * True only when a recognition result exists and its face rectangle is non-null and non-empty.
     */
    boolean isFaceFound(Result result) {
        RecognitionResult recognitionResult = result.getRecognitionResult();
        if (recognitionResult != null) {
            Rect facePosition = recognitionResult.getFacePosition();
            if (facePosition != null && !facePosition.isEmpty()) {
                return true;
            }
        }
        return false;
    }
}

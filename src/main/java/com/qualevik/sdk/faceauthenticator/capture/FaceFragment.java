package com.qualevik.sdk.faceauthenticator.capture;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualevik.sdk.authenticator.capture.CaptureFragment;
import com.qualevik.sdk.authenticator.controller.AuthenticatorError;
import com.qualevik.sdk.authenticator.controller.ControllerConfiguration;
import com.qualevik.sdk.authenticator.controller.LockResult;
import com.qualevik.sdk.face.CameraView;
import com.qualevik.sdk.face.Result;
import com.qualevik.sdk.face.YUV;
import com.qualevik.sdk.faceauthenticator.R;
import com.qualevik.sdk.faceauthenticator.controller.FaceControllerProtocol;

/**
 * Base of the face capture screens. It shows the camera preview made by createPreview, hands each
 * frame to the face controller and turns the controller's events into the hooks below, always on
 * the main thread.
 */
public abstract class FaceFragment extends CaptureFragment implements FaceControllerProtocol.FaceAnalysisListener,
        CameraView.FrameListener {

    /** The active liveness check the user is asked for besides passive liveness. */
    public enum ActiveLivenessType { NONE, BLINK, NOD, SHAKE }

    /** The liveness check that completed the required set. */
    public enum LivenessEvent { PASSIVE, BLINK, NOD, SHAKE }

    private CameraView cameraView;
    private boolean started;
    private boolean capturing;
    private boolean infoUpdate;
    private Result lastResult;

    /**
     * Makes the camera preview and places it on the screen; may return null when the screen has
     * no room for it.
     */
    protected abstract CameraView createPreview();

    /** The face controller of this screen's instance, null when there is none. */
    protected FaceControllerProtocol getFaceController() {
        try {
            return (FaceControllerProtocol) getController();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        cameraView = createPreview();
        if (cameraView != null) {
            cameraView.setFrameListener(this);
        }
    }

    @Override
    public void start() {
        super.start();
        started = true;
        startFaceCapture();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (started) {
            startFaceCapture();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopFaceCapture();
    }

    /**
     * Starts the controller with the preview's frame size and then the camera. Without the camera
     * permission it asks for it first.
     */
    protected void startFaceCapture() {
        if (capturing || cameraView == null || getFaceController() == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            checkPermissions(Manifest.permission.CAMERA);
            return;
        }
        capturing = true;
        getFaceController().setImageQualityChecker(new FaceControllerProtocol.ImageQualityChecker() {
            @Override
            public boolean isQualityImage(Result result, ControllerConfiguration configuration) {
                return FaceFragment.this.isQualityImage(result);
            }
        });
        getFaceController().startFaceCapture(cameraView.getPreviewWidth(), cameraView.getPreviewHeight(), this);
        cameraView.setFrameCapture(true);
        cameraView.startPreview();
    }

    protected void stopFaceCapture() {
        if (capturing) {
            capturing = false;
            stopCameraPreview();
            getFaceController().stopFaceCapture();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startFaceCapture();
            } else {
                captureFailed(1, getString(R.string.face_camera_permission_denied), getFragmentFinishDelay());
            }
        }
    }

    @Override
    public void onFrame(YUV frame) {
        if (capturing) {
            getFaceController().analyzeImage(frame);
        }
    }

    protected void stopCameraPreview() {
        if (cameraView != null) {
            cameraView.stopPreview();
        }
    }

    protected void removePreview() {
        setPreviewFrameCapture(false);
        if (cameraView != null && cameraView.getParent() instanceof ViewGroup) {
            ((ViewGroup) cameraView.getParent()).removeView(cameraView);
        }
    }

    protected void setPreviewFrameCapture(boolean capture) {
        if (cameraView != null) {
            cameraView.setFrameCapture(capture);
        }
    }

    /** The display rotation in degrees, for turning frames upright. */
    protected int getDeviceRotation() {
        return getActivity() == null ? 0
                : getActivity().getWindowManager().getDefaultDisplay().getRotation() * 90;
    }

    protected float getQualityThreshold() {
        return getFaceController().getFloatExtension("quality.threshold", 0.7F);
    }

    protected boolean isQualityImage(Result result) {
        return result.getQualityResult().getScore() >= getQualityThreshold();
    }

    /** The last analysed frame's quality score, in percent. */
    protected int getLastQualityScore() {
        return lastResult == null ? 0 : Math.round(lastResult.getQualityResult().getScore() * 100);
    }

    /**
     * The string resource that tells the user why the frame's quality is poor, or -1 when no
     * single check fails.
     */
    protected int getReason(Result result) {
        Result.QualityResult quality = result.getQualityResult();
        if (!quality.hasUniformLighting()) {
            return R.string.face_quality_non_uniform_lighting;
        } else if (!quality.hasAcceptableExposure()) {
            return R.string.face_quality_exposure;
        } else if (!quality.hasAcceptableFaceAngle()) {
            return R.string.face_quality_pose;
        } else if (quality.getEyeDistance() < 90) {
            return R.string.face_quality_too_small;
        } else if (quality.getEyeDistance() > 200) {
            return R.string.face_quality_too_large;
        } else if (!quality.hasAcceptableSharpness()) {
            return R.string.face_quality_sharpness;
        } else if (!result.isDeviceUpright()) {
            return R.string.face_quality_device_upright;
        }
        return -1;
    }

    /** The required active liveness check, NONE when passive liveness alone is asked for. */
    protected ActiveLivenessType getCurrentActiveLivenessType() {
        for (FaceControllerProtocol.LivenessType type : getFaceController().getExpectedLivenessTypes()) {
            if (type != FaceControllerProtocol.LivenessType.PASSIVE) {
                return ActiveLivenessType.valueOf(type.name());
            }
        }
        return ActiveLivenessType.NONE;
    }

    /** Turns showing texts through setInfo on or off. */
    protected void setInfoUpdate(boolean update) {
        infoUpdate = update;
    }

    /** Shows the text in the screen's info view, in the given colour, while info updates are on. */
    protected void setInfo(int messageId, int colorId) {
        View info = getView() == null ? null : getView().findViewById(R.id.info);
        if (infoUpdate && info instanceof TextView) {
            ((TextView) info).setText(messageId);
            ((TextView) info).setTextColor(ContextCompat.getColor(getContext(), colorId));
        }
    }

    protected void onImageAnalysis(Result result, boolean qualityOk) {
    }

    protected void onPoorQualityImage(int reason) {
    }

    protected void onPassiveLivenessDetected() {
    }

    protected void onActiveLivenessDetected(ActiveLivenessType type) {
    }

    protected void onFaceTrackingLost() {
    }

    /** Called once every required liveness check is done, with the face image to use. */
    protected void onLivenessEvent(LivenessEvent event, YUV faceImage) {
    }

    protected void reportTimeout() {
        showMessage(R.string.face_verify_timeout, false);
    }

    @Override
    public void onImageAnalyzed(final Result result, final boolean recognizable) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                lastResult = result;
                onImageAnalysis(result, recognizable);
            }
        });
    }

    @Override
    public void onLivenessEvent(final FaceControllerProtocol.LivenessEventInfo info) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                switch (info.getLivenessType()) {
                    case RESET:
                        onFaceTrackingLost();
                        return;
                    case SPOOF:
                        return;
                    case PASSIVE:
                        onPassiveLivenessDetected();
                        break;
                    default:
                        onActiveLivenessDetected(ActiveLivenessType.valueOf(info.getLivenessType().name()));
                }
                if (info.allLivenessTypesDetected() && info.getImage() != null) {
                    onLivenessEvent(LivenessEvent.valueOf(info.getLivenessType().name()), info.getImage());
                }
            }
        });
    }

    /** Timeouts (300, 320, 323) go to reportTimeout, other errors to reportCaptureFailed. */
    @Override
    public void onFailure(final AuthenticatorError error, LockResult lockResult) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                stopFaceCapture();
                int code = error.getCode();
                if (code == 300 || code == 320 || code == 323) {
                    reportTimeout();
                } else {
                    reportCaptureFailed(new Exception(error.getMessage()), code);
                }
            }
        });
    }

    void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}

/*
 * Runs a face capture session on the face engine. start builds the engine once from
 * capture-controller extensions, analyzeFrame hands each YUV frame to it, and the engine answers
 * through onAnalysisResult. Without liveness enrolment a result only updates the last tracked
 * frame and the listener. With it, processResult steps through a quality gate, passive liveness
 * and one active gesture, records each completed type and notifies listeners. Two single-thread
 * schedulers run the overall verify timeout and the passive-liveness timeout, and their errors
 * reach subclasses through handleError, posted on the Looper of the thread that called start when
 * it had one.
 */
package com.qualevik.sdk.faceauthenticator.controller.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.qualevik.sdk.authenticator.controller.AuthenticatorError;
import com.qualevik.sdk.authenticator.controller.CaptureControllerProtocol;
import com.qualevik.sdk.authenticator.controller.ControllerConfiguration;
import com.qualevik.sdk.authenticator.controller.LockResult;
import com.qualevik.sdk.authenticator.data.StorageUtils;
import com.qualevik.sdk.crypto.SecureStorage;
import com.qualevik.sdk.face.DaonFace;
import com.qualevik.sdk.face.Result;
import com.qualevik.sdk.face.YUV;
import com.qualevik.sdk.faceauthenticator.R;
import com.qualevik.sdk.faceauthenticator.controller.FaceControllerProtocol.FaceAnalysisListener;
import com.qualevik.sdk.faceauthenticator.controller.FaceControllerProtocol.ImageCaptureListener;
import com.qualevik.sdk.faceauthenticator.controller.FaceControllerProtocol.ImageQualityChecker;
import com.qualevik.sdk.faceauthenticator.controller.FaceControllerProtocol.LivenessEventInfo;
import com.qualevik.sdk.faceauthenticator.controller.FaceControllerProtocol.LivenessType;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses supply error handling, reset behaviour, timeout codes and the prepare and resume
 * steps. The class itself is the engine callback and is passed as the receiver in analyze.
 */
public abstract class BaseFaceController implements DaonFace.AnalysisCallback {

    private Context context;

    private FaceAnalysisListener faceListener;
    private Handler mainHandler;

    /**
     * Liveness types that must all complete. It holds PASSIVE first, plus the configured active
     * gesture unless the extension is "none" or unmatched, and it stays null until start runs
     * readActiveLivenessType.
     */
    private List<LivenessType> livenessTypes;

    private ScheduledFuture<?> timeoutFuture;
    private ScheduledFuture<?> passiveFuture;

    private boolean passiveLivenessDone;

    /**
     * frameCount is the engine's liveness frame counter from the latest result. startFrame
     * snapshots it when the passive timer starts, so isPassiveTimedOut can measure the frames
     * elapsed since then.
     */
    private int frameCount;
    private int startFrame;

    /**
     * The single active gesture being checked. PASSIVE means no gesture option is added in
     * applyConfiguration, and no gesture is recorded in processResult.
     */
    private LivenessType activeLiveness = LivenessType.PASSIVE;
    /**
     * Each access in this class synchronizes on the list itself, because the executor threads and
     * the analysis path both reach it.
     */
    private List<LivenessType> completedLiveness = new ArrayList<>();

    /**
     * Written by cancelPassiveTimer, which also runs on the passive executor thread through
     * handleLivenessTimeout, and read on the analysis path.
     */
    private volatile boolean passiveTimerRunning;

    private float qualityThreshold;
    private float livenessThreshold;
    private float recognitionThreshold;

    /**
     * Frame budget for passive liveness, derived in readSettings from passiveTimeout.
     */
    private float trackingWindow;

    private boolean stopped;
    private boolean showScore;
    private boolean showFace;
    private boolean trackingConfirmed;

    /**
     * Set once a frame passes the quality checker. Until then processResult stops at the quality
     * step, and the first pass triggers applyConfiguration.
     */
    private boolean qualityReached;

    private long passiveTimeout;
    private long recognitionTimeout;

    private int initialFramerate;
    private int trackingFramerate;

    private boolean trackingSeen;
    private boolean faceDetected;
    private boolean spoofDetected;
    private boolean livenessEnroll;
    private boolean livenessDetected;
    /**
     * Set when the passive timer fires before the frame budget is used up. processResult then
     * reports the timeout once enough frames have passed.
     */
    private volatile boolean livenessTimedOut;
    private boolean saveEnrollmentData;

    private boolean eyesOpenRequired;
    private boolean favorPerformance;

    /**
     * Default rule: accept when the engine's quality score is at least qualityThreshold (0.7
     * unless overridden). The field is read at call time, and setQualityChecker can replace the
     * whole rule.
     */
    private ImageQualityChecker qualityChecker = new ImageQualityChecker() {
        public boolean isQualityImage(final Result result, final ControllerConfiguration configuration) {
            return result.getQualityResult().getScore() >= qualityThreshold;
        }
    };

    /**
     * True once the engine is built. start skips setup of the engine and detector while it holds,
     * and stop clears it only when it releases the eye detector.
     */
    private boolean initialized;

    private DaonFace daonFace;
    private YUV lastYuv;
    private Result lastResult;

    private CaptureControllerProtocol captureController;

    /**
     * The passive and verify timers run on separate single-thread schedulers, so cancelling one
     * future never touches the other.
     */
    private ScheduledExecutorService passiveExecutor = Executors.newScheduledThreadPool(1);
    private ScheduledExecutorService timeoutExecutor = Executors.newScheduledThreadPool(1);

    /**
     * Play Services vision detector, used only for eye-open probabilities. start builds it when
     * require.eyes.open is set and the library class can be loaded.
     */
    private com.google.android.gms.vision.face.FaceDetector eyeDetector;

    BaseFaceController(final CaptureControllerProtocol controller, final Context context) {
        this.captureController = controller;
        this.context = context;
    }

    abstract void prepareCapture();

    abstract void resumeEnrolment();

    /**
     * Rebuilds options from scratch once quality is first reached and switches the engine to the
     * tracking framerate. NOD and SHAKE fall back to PASSIVE when the HMD class is absent, and
     * leave livenessTypes, which could never complete with them.
     */
    private void applyConfiguration() {

        int options = buildAnalysisOptions();

        if (activeLiveness == LivenessType.BLINK) {
            options |= DaonFace.OPTION_LIVENESS_BLINK;
        }
        if (activeLiveness == LivenessType.NOD) {
            if (isHmdAvailable()) {
                options |= DaonFace.OPTION_LIVENESS_HMD;
            } else {
                activeLiveness = LivenessType.PASSIVE;
                livenessTypes.remove(LivenessType.NOD);
            }
        }
        if (activeLiveness == LivenessType.SHAKE) {
            if (isHmdAvailable()) {
                options |= DaonFace.OPTION_LIVENESS_HMD;
            } else {
                activeLiveness = LivenessType.PASSIVE;
                livenessTypes.remove(LivenessType.SHAKE);
            }
        }

        daonFace.setConfiguration(buildConfigBundle(true));
        daonFace.setOptions(options);
    }

    /**
     * Probes the classpath for the vision Face class, so the eye check is skipped when the library
     * is not bundled.
     */
    private boolean isGmsVisionAvailable() {
        boolean retVal = true;

        try {
            Class.forName("com.google.android.gms.vision.face.Face");
        } catch (ClassNotFoundException e) {
            retVal = false;
        }

        return retVal;
    }

    /**
     * The recognition option in buildAnalysisOptions is enabled only when this class can be
     * loaded.
     */
    private boolean isDaonFaceV3Available() {
        boolean retVal = true;

        try {
            Class.forName("com.qualevik.face.authentication.DaonFaceV3");
        } catch (ClassNotFoundException e) {
            retVal = false;
        }

        return retVal;
    }

    /**
     * NOD and SHAKE need this HMD class; without it applyConfiguration falls back to PASSIVE.
     */
    private boolean isHmdAvailable() {
        boolean retVal = true;

        try {
            Class.forName("com.qualevik.sdk.face.hmd.HMD");
        } catch (ClassNotFoundException e) {
            retVal = false;
        }

        return retVal;
    }

    /**
     * Called both by the passive timer and by processResult. It fails the attempt if the frame
     * budget is exceeded, a spoof was seen, or the timer had already fired; otherwise it only
     * marks the timer as fired. Example: passiveTimeout 3000 gives a window of 15 frames. If the
     * timer fires 10 frames after startFrame, livenessTimedOut is set, and the error comes on the
     * first result more than 15 frames after startFrame.
     */
    private void handleLivenessTimeout() {
        if (isPassiveTimedOut() || spoofDetected || livenessTimedOut) {
            cancelPassiveTimer();
            cancelTimeout();

            // Timer callbacks run on an executor thread, so the error is posted to the Looper
            // captured in start when one exists; otherwise handleError runs on the current thread.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleError(new AuthenticatorError(getLivenessTimeoutCode(),
                                getContext().getString(R.string.face_liveness_timeout)));
                    }
                });
            } else {
                handleError(new AuthenticatorError(getLivenessTimeoutCode(),
                        getContext().getString(R.string.face_liveness_timeout)));
            }
        } else {
            livenessTimedOut = true;
        }
    }

    @Override
    public void onAnalysisResult(final YUV yuv, final Result result) {
        // Drops results once stop has set stopped, until the next start clears it.
        if (isStopped()) {
            return;
        }

        // Without liveness only the latest tracked frame is kept
        if (!isLivenessEnroll()) {
            if (result.isTrackingFace()) {
                storeLastFrame(yuv, result);
            }
            notifyAnalyzed(result);
        } else {
            processResult(yuv, result);
        }
    }

    /**
     * Engine error strings are ignored; no callback or state change follows.
     */
    @Override
    public void onAnalysisError(final String value) {
    }

    @Override
    public void onAnalysisData(final Bundle bundle) {
    }

    /**
     * Rebuilds livenessTypes from the liveness.active.type extension (default "blink"). A null or
     * unmatched value leaves only PASSIVE and keeps activeLiveness as it was. "none" also leaves
     * only PASSIVE, but it sets activeLiveness back to PASSIVE.
     */
    private void readActiveLivenessType() {

        livenessTypes = new ArrayList<>();
        livenessTypes.add(LivenessType.PASSIVE);

        final String livenessType = captureController.getExtension("liveness.active.type", "blink");

        if (livenessType != null) {
            switch (livenessType) {
                case "blink":
                    activeLiveness = LivenessType.BLINK;
                    livenessTypes.add(activeLiveness);
                    break;
                case "nod":
                    activeLiveness = LivenessType.NOD;
                    livenessTypes.add(activeLiveness);
                    break;
                case "shake":
                    activeLiveness = LivenessType.SHAKE;
                    livenessTypes.add(activeLiveness);
                    break;
                case "none":
                    activeLiveness = LivenessType.PASSIVE;
                    break;
            }
        }
    }

    /**
     * Restarts the passive window. Any earlier timer is cancelled, the current frame count becomes
     * the baseline for isPassiveTimedOut, and handleLivenessTimeout fires after passiveTimeout ms
     * (default 3000).
     */
    private void startPassiveTimer() {
        cancelPassiveTimer();
        startFrame = frameCount;
        passiveTimerRunning = true;

        passiveFuture = passiveExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                handleLivenessTimeout();
            }
        }, passiveTimeout, TimeUnit.MILLISECONDS);
    }

    /**
     * cancel(false) stops a pending timeout but lets a callback that is already running finish.
     */
    private void cancelTimeout() {
        if (timeoutFuture != null) {
            timeoutFuture.cancel(false);
        }
    }

    /**
     * Fired by the verify timer after recognitionTimeout ms (default 7000). It stops the passive
     * timer and reports the verify timeout code through handleError, on the start Looper when one
     * exists.
     */
    private void handleVerifyTimeout() {
        cancelPassiveTimer();

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleError(new AuthenticatorError(getVerifyTimeoutCode(), getContext().getString(R.string.face_verify_timeout)));
                }
            });
        } else {
            handleError(new AuthenticatorError(getVerifyTimeoutCode(), getContext().getString(R.string.face_verify_timeout)));
        }
    }

    /**
     * Base option set: quality and device position every time, recognition when the V3 class
     * loads, and general liveness when liveness enrolment is on. start calls it after
     * readSettings, so a subclass that forces livenessEnroll is already reflected here.
     */
    protected int buildAnalysisOptions() {
        int options = DaonFace.OPTION_QUALITY | DaonFace.OPTION_DEVICE_POSITION;

        if (isDaonFaceV3Available()) {
            options |= DaonFace.OPTION_RECOGNITION;
        }

        if (isLivenessEnroll()) {
            options |= DaonFace.OPTION_LIVENESS;
        }
        return options;
    }

    protected abstract void handleError(AuthenticatorError error);

    protected abstract void onReset();

    protected abstract int getVerifyTimeoutCode();

    protected abstract int getLivenessTimeoutCode();

    protected DaonFace getDaonFace() {
        return daonFace;
    }

    /**
     * Read-only view; it is empty before start has read the liveness type.
     */
    List<LivenessType> getLivenessTypes() {
        if (livenessTypes == null) {
            return Collections.unmodifiableList(new ArrayList<LivenessType>());
        }

        return Collections.unmodifiableList(livenessTypes);
    }

    ImageQualityChecker getQualityChecker() {
        return qualityChecker;
    }

    Result getLastResult() {
        return lastResult;
    }

    protected boolean isQualityReached() {
        return qualityReached;
    }

    float getRecognitionThreshold() {
        return recognitionThreshold;
    }

    /**
     * True when every required type is in completedLiveness, or when livenessTypes has not been
     * built yet. Only membership is tested, so duplicate entries make no difference.
     */
    protected boolean areAllLivenessCompleted() {
        if (livenessTypes == null) {
            return true;
        }

        for (LivenessType type : livenessTypes) {
            synchronized (completedLiveness) {
                if (!completedLiveness.contains(type)) {
                    return false;
                }
            }
        }

        return true;
    }

    boolean isLivenessEnroll() {
        return livenessEnroll;
    }

    protected boolean isPassiveTimerRunning() {
        return passiveTimerRunning;
    }

    boolean isSaveEnrollmentData() {
        return saveEnrollmentData;
    }

    boolean isShowFace() {
        return showFace;
    }

    boolean isShowScore() {
        return showScore;
    }

    boolean isStopped() {
        return stopped;
    }

    /**
     * Reads every tuning value from capture-controller extensions, falling back to the defaults
     * shown. Subclasses override it to force settings after calling super.
     */
    protected void readSettings() {
        showScore = captureController.getBooleanExtension("recognition.show.score", false);
        showFace = captureController.getBooleanExtension("recognition.show.face", false);

        recognitionTimeout = captureController.getIntegerExtension("recognition.timeout", 7000);

        passiveTimeout = captureController.getIntegerExtension("passive.liveness.timeout", 3000);

        initialFramerate = captureController.getIntegerExtension("liveness.framerate.initial", 50);
        trackingFramerate = captureController.getIntegerExtension("liveness.framerate.tracking", 5);

        // The frame budget scales with the passive timeout: 3000 ms gives 3000 / 1000 * 5 = 15
        // frames.
        trackingWindow = (float) (passiveTimeout / 1000.0 * 5.0);

        recognitionThreshold = captureController.getFloatExtension("recognition.threshold", 0.7670277F);
        qualityThreshold = captureController.getFloatExtension("quality.threshold", 0.7F);
        livenessThreshold = captureController.getFloatExtension("liveness.threshold", 0.4F);

        saveEnrollmentData = captureController.getBooleanExtension("save.enrollment.data", false);

        livenessEnroll = captureController.getBooleanExtension("liveness.enroll", false);

        eyesOpenRequired = captureController.getBooleanExtension("require.eyes.open", false);

        favorPerformance = captureController.getBooleanExtension("require.eyes.open.favor.performance", true);
    }

    /**
     * The comparison is strict. With a window of 15, frame 15 after startFrame is still within
     * budget and frame 16 is out.
     */
    protected boolean isPassiveTimedOut() {
        return frameCount - startFrame > trackingWindow;
    }

    /**
     * Clears per-attempt progress and puts the engine back on the initial framerate. Because
     * qualityReached is cleared, the next quality pass runs applyConfiguration again. Timers are
     * not cancelled here.
     */
    protected void resetState() {
        passiveLivenessDone = false;
        qualityReached = false;
        livenessTimedOut = false;
        trackingConfirmed = false;
        livenessDetected = false;
        synchronized (completedLiveness) {
            completedLiveness.clear();
        }

        if (daonFace != null) {
            daonFace.setConfiguration(buildConfigBundle(false));
        }
    }

    /**
     * Restarts the overall timer: a pending one is cancelled, the tracking flags are cleared, and
     * handleVerifyTimeout is scheduled after recognitionTimeout ms. recordLiveness cancels it once
     * all types complete.
     */
    protected void startVerifyTimer() {
        cancelTimeout();

        trackingSeen = false;
        faceDetected = false;

        timeoutFuture = timeoutExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                handleVerifyTimeout();
            }
        }, recognitionTimeout, TimeUnit.MILLISECONDS);
    }

    /**
     * The flag is cleared first, so processResult stops treating the timer as running even while a
     * scheduled task is already executing.
     */
    protected void cancelPassiveTimer() {
        passiveTimerRunning = false;
        if (passiveFuture != null) {
            passiveFuture.cancel(false);
        }
    }

    protected void setLivenessEnroll(final boolean livenessEnroll) {
        this.livenessEnroll = livenessEnroll;
    }

    CaptureControllerProtocol getCaptureController() {
        return captureController;
    }

    /**
     * Returns a live read-only view, so later additions and clears show through it. The lock
     * covers only the creation of the view.
     */
    List<LivenessType> getCompletedLiveness() {
        synchronized (completedLiveness) {
            return Collections.unmodifiableList(completedLiveness);
        }
    }

    protected Context getContext() {
        return context;
    }

    /**
     * When releaseEyeDetector is false the detector is kept for later starts. A released detector
     * cannot be used again, so the next start sets everything up afresh and builds a new one.
     */
    void stop(final boolean releaseEyeDetector) {
        // start runs the verify timer only with liveness enrolment, so it is cancelled only then.
        if (livenessEnroll) {
            cancelTimeout();
        }

        if (passiveTimerRunning) {
            cancelPassiveTimer();
        }

        if (daonFace != null) {
            daonFace.stop();
        }

        if (eyesOpenRequired && isGmsVisionAvailable() && releaseEyeDetector) {
            eyeDetector.release();
            initialized = false;
        }

        resetState();
        // onAnalysisResult drops results from here on until start clears this flag.
        stopped = true;
    }

    /**
     * Must run before frames are analyzed. It records the listener and Handler and, on first use
     * or after the eye detector was released, builds settings, detector and engine. Every call
     * passes the frame size to the engine and, with liveness enrolment, restarts the verify timer.
     */
    void start(final int width, final int height, final FaceAnalysisListener listener) {

        if (captureController == null) {
            return;
        }

        captureController.startCapture();

        faceListener = listener;

        // The Handler binds to the calling thread's Looper, so timer errors come back on this
        // thread. A thread without a Looper gets null, and errors are then raised on the timer
        // thread.
        if (Looper.myLooper() != null) {
            mainHandler = new Handler(Looper.myLooper());
        } else {
            mainHandler = null;
        }

        if (!initialized) {

            SecureStorage secureStorage;
            // If the enrolment storage cannot be opened, the failure is rethrown unchecked and
            // start aborts before the engine is built.
            try {
                secureStorage = StorageUtils.getEnrolmentStorage(context,
                        captureController.getAuthenticatorId()).getSecureStorage();
            } catch (final Exception e) {
                throw new RuntimeException(e);
            }

            // The order matters: the liveness type and settings must be read before
            // buildAnalysisOptions, which depends on livenessEnroll.
            readActiveLivenessType();
            readSettings();

            int options = buildAnalysisOptions();

            if (eyesOpenRequired && isGmsVisionAvailable()) {

                // With favorPerformance (default true) the detector asks for classifications on
                // the most prominent face only. Otherwise it adds landmarks and drops the
                // prominent-face restriction.
                if (favorPerformance) {
                    final com.google.android.gms.vision.face.FaceDetector.Builder detectorBuilder = new com.google.android.gms.vision.face.FaceDetector.Builder(context);
                    detectorBuilder.setTrackingEnabled(false);
                    detectorBuilder.setClassificationType(com.google.android.gms.vision.face.FaceDetector.ALL_CLASSIFICATIONS);
                    detectorBuilder.setProminentFaceOnly(true);
                    eyeDetector = detectorBuilder.build();
                } else {
                    final com.google.android.gms.vision.face.FaceDetector.Builder detectorBuilder = new com.google.android.gms.vision.face.FaceDetector.Builder(context);
                    detectorBuilder.setTrackingEnabled(false);
                    detectorBuilder.setLandmarkType(com.google.android.gms.vision.face.FaceDetector.ALL_LANDMARKS);
                    detectorBuilder.setClassificationType(com.google.android.gms.vision.face.FaceDetector.ALL_CLASSIFICATIONS);
                    eyeDetector = detectorBuilder.build();
                }
            }

            final String licenseStr = captureController.getExtension("license",
                    null);

            // When present, the license extension reaches the engine as a stream of the string's
            // bytes in the platform default charset.
            if (licenseStr != null) {
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(licenseStr.getBytes());
                daonFace = new DaonFace(context, secureStorage, options, byteArrayInputStream);
            } else {
                daonFace = new DaonFace(context, secureStorage, options);
            }

            // The engine starts on the initial framerate; applyConfiguration switches it to
            // tracking once quality is reached.
            daonFace.setConfiguration(buildConfigBundle(false));
            initialized = true;

        }

        // Runs on every start, so a changed preview size reaches the engine even when the engine
        // is reused.
        daonFace.setImageSize(width, height);

        if (livenessEnroll) {
            startVerifyTimer();
        }

        stopped = false;

    }

    /**
     * Builds a fresh bundle on each call, with the blink threshold (livenessThreshold, default
     * 0.4) and either the tracking or the initial framerate.
     */
    private Bundle buildConfigBundle(final boolean tracking) {
        Bundle bundle = new Bundle();
        bundle.putFloat("blink.settings.threshold", livenessThreshold);

        if (tracking) {
            bundle.putInt("liveness.settings.framerate", trackingFramerate);
        } else {
            bundle.putInt("liveness.settings.framerate", initialFramerate);
        }

        return bundle;
    }

    /**
     * Converts the frame to a JPEG bitmap, scales it to 400x300 without filtering and rotates it
     * by -90 degrees. If no face is found it returns false, so the frame is not held back.
     * Otherwise it is true when either eye's open probability is below 0.5, and an uncomputed
     * probability, which the library reports as -1, also counts as closed.
     */
    private boolean isEyesClosed(final YUV yuv) {
        /*Pre-process yuv image for the eye detector*/
        Bitmap thumb = Bitmap.createScaledBitmap(yuv.toJPEG(100), 400, 300, false);
        thumb = rotateBitmap(thumb, -90);

        /*Detect Eyes closed status*/
        final com.google.android.gms.vision.Frame frame = new com.google.android.gms.vision.Frame.Builder().setBitmap(thumb).build();

        final SparseArray<com.google.android.gms.vision.face.Face> faces = eyeDetector.detect(frame);

        if (faces.size() == 0) {
            // No face found
            return false;
        }

        // Get first face
        com.google.android.gms.vision.face.Face face = faces.valueAt(0);

        // For both eyes, check the open probability
        float leftEyeOpenProb = face.getIsLeftEyeOpenProbability();
        float rightEyeOpenProb = face.getIsRightEyeOpenProbability();

        return (leftEyeOpenProb < 0.5 || rightEyeOpenProb < 0.5);
    }

    /**
     * VerificationFaceController overrides this to also score the frame. The stored pair feeds
     * getLastResult and notifyImageCaptured.
     */
    protected void storeLastFrame(final YUV yuv, final Result result) {

        lastResult = result;
        lastYuv = yuv;
    }

    /**
     * Reports the failure with no lock result, to both the listener and the capture controller.
     */
    protected void completeWithError(final AuthenticatorError error) {
        notifyFailure(error, null);
    }

    /**
     * Frames are dropped until start has built the engine; results come back through
     * onAnalysisResult on this object.
     */
    void analyzeFrame(final YUV yuv) {

        if (captureController == null) {
            return;
        }

        if (daonFace == null) {
            return;
        }

        daonFace.analyze(yuv, this);
    }

    /**
     * Passes the last stored frame, which is null if no tracked frame has been stored yet.
     */
    void notifyImageCaptured(final ImageCaptureListener callback) {
        if (callback != null) {
            callback.onImageCaptured(lastYuv);
        }
    }

    void setQualityChecker(final ImageQualityChecker qualityChecker) {
        this.qualityChecker = qualityChecker;
    }

    /**
     * The quality flag sent to the listener uses the current checker, including one set through
     * setQualityChecker.
     */
    protected void notifyAnalyzed(final Result result) {
        if (faceListener != null) {
            faceListener.onImageAnalyzed(result, getQualityChecker().isQualityImage(result, captureController));
        }
    }

    protected void notifyLivenessEvent(final LivenessEventInfo info) {
        if (faceListener != null) {
            faceListener.onLivenessEvent(info);
        }
    }

    /**
     * The capture controller is told of the error even when no listener is registered.
     */
    protected void notifyFailure(final AuthenticatorError error, LockResult lockResult) {

        if (faceListener != null) {
            faceListener.onFailure(error, lockResult);
        }

        getCaptureController().completeCaptureWithError(error);
    }

    /**
     * Runs once per frame under liveness enrolment, in this order: spoof handling, the timeout
     * check, listener notification, reset on lost tracking, the quality gate, starting the passive
     * timer, the optional eye-open gate, then recording passive and active liveness. A result that
     * first passes quality only switches configuration and returns, so liveness is judged from the
     * next frame on.
     */
    protected void processResult(final YUV yuvImage, Result result) {

        // Once a spoof is seen the flag stays set, so every later result on this object takes this
        // branch: progress is reset and a SPOOF event is sent in place of liveness progress.
        if (result.getLivenessResult().spoofDetected() || spoofDetected) {
            if (!spoofDetected) {
                spoofDetected = true;
            }

            resetState();

            notifyLivenessEvent(new LivenessEventInfo(LivenessType.SPOOF, yuvImage,
                    areAllLivenessCompleted()));
            return;
        }

        if (result.isTrackingFace()) {
            if (!trackingSeen) {
                trackingSeen = true;
            }
        }

        // frameCount must be updated before the timeout check below, which compares it with
        // startFrame.
        frameCount = result.getLivenessResult().getNumberOfFrames();

        if (!passiveLivenessDone) {
            if (livenessTimedOut && isPassiveTimedOut()) {
                handleLivenessTimeout();
            }
        }

        notifyAnalyzed(result);

        // Losing the face hands control to onReset, which subclasses use to clear progress.
        if (!result.isTrackingFace()) {
            onReset();
            return;
        }

        if (!qualityReached) {
            if (qualityChecker.isQualityImage(result, captureController)) {
                qualityReached = true;
                applyConfiguration();

                if (!faceDetected) {
                    faceDetected = true;
                }
            }
            return;
        }

        // The engine's liveness flag in the result bundle starts the passive timer. It does not
        // restart while the timer is running or once passive liveness is done.
        livenessDetected = result.getBundle().getBoolean("liveness");
        if (livenessDetected && !passiveTimerRunning && !passiveLivenessDone) {
            startPassiveTimer();
        }

        // Applies only with passive liveness alone and require.eyes.open set. A frame with a
        // closed eye is skipped before it can be stored or counted toward liveness.
        if (livenessTypes.size() == 1 && livenessTypes.contains(LivenessType.PASSIVE) &&
                eyesOpenRequired && isGmsVisionAvailable() && isEyesClosed(yuvImage)) {
            return;
        }

        // Marks tracking as confirmed and keeps this frame as the latest capture candidate.
        if (result.isTrackingFace()) {
            trackingConfirmed = true;
            storeLastFrame(yuvImage, result);
        }

        // Passive liveness counts only while the timer runs, so a passive flag that arrives before
        // the liveness signal has started the timer is ignored. On success the timer is stopped
        // before the type is recorded.
        if (!passiveLivenessDone) {
            if (result.getLivenessResult().isPassive() && result.isTrackingFace() &&
                    passiveTimerRunning && trackingConfirmed) {
                passiveLivenessDone = result.getLivenessResult().isPassive();
                cancelPassiveTimer();
                recordLiveness(LivenessType.PASSIVE, selectBestFrame(yuvImage));
            }
        }

        // Only the configured gesture is recorded. Each matching result adds another entry to
        // completedLiveness and sends another event.
        if (result.getLivenessResult().isBlink() && activeLiveness == LivenessType.BLINK) {
            recordLiveness(LivenessType.BLINK, selectBestFrame(yuvImage));
        }
        if (result.getLivenessResult().isNod() && activeLiveness == LivenessType.NOD) {
            recordLiveness(LivenessType.NOD, selectBestFrame(yuvImage));
        }
        if (result.getLivenessResult().isShake() && activeLiveness == LivenessType.SHAKE) {
            recordLiveness(LivenessType.SHAKE, selectBestFrame(yuvImage));
        }
    }

    /**
     * Returns a rotated bitmap with filtering on; -90 degrees turns a 400x300 bitmap into 300x400.
     */
    public static Bitmap rotateBitmap(final Bitmap bitmap, final float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Hook for the frame attached to a liveness event; the base class keeps the current frame.
     */
    protected YUV selectBestFrame(final YUV yuv) {
        return yuv;
    }

    /**
     * Adds the type, stops the verify timer once every required type is present, and sends an
     * event whose completion flag is recomputed after the add. Example: with PASSIVE and BLINK
     * required, recording PASSIVE sends false, and a later BLINK cancels the timer and sends true.
     */
    protected void recordLiveness(LivenessType completeType, YUV yuvImage) {
        synchronized (completedLiveness) {
            completedLiveness.add(completeType);
        }

        if (areAllLivenessCompleted()) {
            cancelTimeout();
        }

        notifyLivenessEvent(new LivenessEventInfo(completeType, yuvImage, areAllLivenessCompleted()));
    }
}

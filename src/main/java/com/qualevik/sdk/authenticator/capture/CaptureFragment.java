package com.qualevik.sdk.authenticator.capture;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.WindowManager;
import android.widget.Toast;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.authenticator.AbstractAuthenticator;
import com.qualevik.sdk.authenticator.authenticator.GlobalSettings;
import com.qualevik.sdk.authenticator.controller.AuthenticationInstance;
import com.qualevik.sdk.authenticator.controller.CaptureControllerProtocol;
import com.qualevik.sdk.authenticator.controller.ControllerConfiguration;
import com.qualevik.sdk.authenticator.controller.LockResult;
import com.qualevik.sdk.authenticator.messaging.AuthenticationBroker;
import com.qualevik.sdk.authenticator.util.BundleUtil;
import com.qualevik.sdk.authenticator.util.BusyIndicator;

/**
 * Base of every capture screen. It belongs to the instance (operation) named by its argument
 * "instanceId" (set by the authenticator's get...Fragment). A screen ends its capture with
 * completeCaptureAndRegisterKeys / completeRegistration (success) or captureFailed (error), counts
 * failed attempts with incrementFailuresAndCheckForLock, and may drive the instance's controller
 * (getController()). In a pager (argument "extra.managed" true) start() runs when the page
 * is resumed and visible, otherwise once on the first resume.
 */
public abstract class CaptureFragment extends Fragment implements AuthenticationInstance {

    public static final String EXTRA_MANAGED = "extra.managed";

    /**
     * How long a screen stays open after it is done with the user.
     */
    public enum Delay {
        NONE(0),
        DEFAULT(1000);

        private final int millis;

        Delay(int millis) {
            this.millis = millis;
        }

        public int getMillis() {
            return millis;
        }
    }

    public enum ExplicitPermission {
        GRANTED,
        DENIED
    }

    protected Handler handler = new Handler(Looper.getMainLooper());

    private boolean started;
    private boolean authenticateWait;

    @Override
    public String getInstanceId() {
        return getArguments() != null ? getArguments().getString(AuthenticationBroker.EXTRA_INSTANCE_ID) : null;
    }

    protected AuthenticationBroker.Operation getOperation() {
        return AuthenticationBroker.getInstance().getOperation(getInstanceId());
    }

    private AbstractAuthenticator getAuthenticator() {
        AuthenticationBroker.Operation operation = getOperation();
        if (operation == null) {
            throw new IllegalStateException("The capture screen has no authentication instance");
        }
        return operation.authenticator;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AuthenticationBroker.Operation operation = getOperation();
        if (operation != null) {
            operation.fragment = this;
        }
    }

    @Override
    public void onDestroy() {
        AuthenticationBroker.Operation operation = getOperation();
        if (operation != null && operation.fragment == this) {
            operation.fragment = null;
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && !GlobalSettings.getInstance().isScreenCaptureEnabled()) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // A page in a pager starts when it is the visible one (its hint may come before it is added).
        if (!started && (!isManaged() || getUserVisibleHint())) {
            start();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isManaged()) {
            onVisible(isVisibleToUser);
            if (isVisibleToUser && !started && isResumed()) {
                start();
            }
        }
    }

    /**
     * The capture begins (the page is shown).
     */
    public void start() {
        started = true;
    }

    /**
     * The page was shown or hidden in a pager.
     */
    protected void onVisible(boolean visible) {
        if (!visible) {
            onAuthenticateWait(false);
        }
    }

    protected boolean isManaged() {
        return getArguments() != null && getArguments().getBoolean(EXTRA_MANAGED, false);
    }

    /**
     * The controller of this screen's instance (the authenticator's controller class), set up on
     * first use; null when the authenticator has none.
     */
    protected CaptureControllerProtocol getController() {
        try {
            return getAuthenticator().createController(getOperation());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("The controller can't be made", e);
        }
    }

    public ControllerConfiguration.AuthenticationMode getAuthenticationMode() {
        return getOperation().mode;
    }

    /**
     * The server's answer to this screen's data (ADoS round trip, e.g. the SRP challenge); the
     * instance is open again, so the screen can complete once more.
     */
    protected void onServerData(byte[] answer) {
    }

    /**
     * Called by the authenticator, from any thread.
     */
    public void notifyServerData(final byte[] answer) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onServerData(answer);
            }
        });
    }

    // ---- extensions and identity -------------------------------------------------------------

    public Bundle getExtensions() {
        AuthenticationBroker.Operation operation = getOperation();
        return operation != null ? operation.extensions : new Bundle();
    }

    /**
     * Values that go back with the response ("info.*" entries).
     */
    public Bundle getInfoExtensions() {
        AuthenticationBroker.Operation operation = getOperation();
        return operation != null ? operation.resultBundle : new Bundle();
    }

    protected boolean getBooleanExtension(String key, boolean defaultValue) {
        return BundleUtil.getBoolean(getExtensions(), key, defaultValue);
    }

    protected int getIntegerExtension(String key, int defaultValue) {
        return BundleUtil.getInt(getExtensions(), key, defaultValue);
    }

    public Authenticator.Type getType() {
        return getAuthenticator().getType();
    }

    public String getAuthenticatorId() {
        return getAuthenticator().getID();
    }

    protected String getCounterStorageId() {
        return getAuthenticator().getAttemptCounterId();
    }

    public Delay getFragmentFinishDelay() {
        return Delay.DEFAULT;
    }

    // ---- messages and feedback ---------------------------------------------------------------

    protected void showMessage(int resId, boolean error) {
        if (getContext() != null) {
            showMessage(getString(resId), error);
        }
    }

    protected void showMessage(String message, boolean error) {
        if (getContext() != null && message != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    protected void vibrate() {
        Context context = getContext();
        Vibrator vibrator = context != null ? (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE) : null;
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(200);
        }
    }

    protected void reportAuthenticationInProgress() {
        showMessage(R.string.capture_in_progress, false);
    }

    protected void reportRegistrationInProgress() {
        showMessage(R.string.capture_in_progress, false);
    }

    protected void reportCaptureFailed(Exception e, int resId) {
        showMessage(resId, true);
    }

    protected void reportCaptureSucceeded(int resId) {
        showMessage(resId, false);
    }

    /**
     * A failed attempt that did not lock; warn is true when the next failure locks.
     */
    protected void onAttempt(int attempt, boolean warn) {
        showMessage(warn ? R.string.capture_last_attempt : R.string.capture_attempt_failed, true);
    }

    /**
     * The server rejected the captured data (ADoS); the screen stays open for another try.
     */
    protected void onServerAuthenticationFailed(int errorCode, String errorMessage) {
        onAuthenticateWait(false);
        if (errorMessage != null) {
            showMessage(errorMessage, true);
        } else {
            showMessage(R.string.server_authentication_failed, true);
        }
    }

    /**
     * Called by the authenticator, from any thread.
     */
    public void notifyServerAuthenticationFailed(final int errorCode, final String errorMessage) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onServerAuthenticationFailed(errorCode, errorMessage);
            }
        });
    }

    protected void onAuthenticateWait(boolean wait) {
        authenticateWait = wait;
        if (getActivity() != null) {
            if (wait) {
                BusyIndicator.setBusy(getActivity());
            } else {
                BusyIndicator.setNotBusy(getActivity());
            }
        }
    }

    protected boolean isAuthenticateWait() {
        return authenticateWait;
    }

    /**
     * Asks for a runtime permission with request code 0; the answer arrives in
     * onRequestPermissionsResult (at once when it is already granted).
     */
    protected void checkPermissions(String permission) {
        if (ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED) {
            onRequestPermissionsResult(0, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        } else {
            requestPermissions(new String[]{permission}, 0);
        }
    }

    // ---- finishing ---------------------------------------------------------------------------

    private void later(int delayMillis, Runnable runnable) {
        if (delayMillis <= 0) {
            runnable.run();
        } else {
            handler.postDelayed(runnable, delayMillis);
        }
    }

    /**
     * Ends the capture with an error after the delay.
     */
    protected void captureFailed(final int errorCode, final String errorMessage, Delay delay) {
        final AuthenticationBroker.Operation operation = getOperation();
        showMessage(errorMessage, true);
        later(delay.getMillis(), new Runnable() {
            @Override
            public void run() {
                if (operation != null) {
                    operation.authenticator.finishOperation(operation, errorCode, errorMessage);
                }
            }
        });
    }

    protected void completeCaptureAndRegisterKeys(Delay delay) {
        completeCaptureAndRegisterKeys(delay.getMillis());
    }

    protected void completeCaptureAndRegisterKeys(int delayMillis) {
        complete(null, 0, 0, delayMillis);
    }

    protected void completeCaptureAndRegisterKeys(int successResId, int failureResId, Delay delay) {
        complete(null, successResId, failureResId, delay.getMillis());
    }

    /**
     * Completes with data for the server (ADoS), which goes back as the result "captureData".
     */
    protected void completeCaptureAndRegisterKeys(byte[] data, int successResId, int failureResId, Delay delay) {
        complete(data, successResId, failureResId, delay.getMillis());
    }

    protected void completeRegistration(int successResId, int failureResId, Delay delay) {
        complete(null, successResId, failureResId, delay.getMillis());
    }

    /**
     * Shows the success message, then (after the delay) completes the instance: a registration
     * makes its key pair, an authentication succeeds. The failure message shows when the instance
     * had already ended (cancelled).
     */
    private void complete(final byte[] data, int successResId, int failureResId, int delayMillis) {
        final AuthenticationBroker.Operation operation = getOperation();
        if (operation == null || operation.finished) {
            if (failureResId != 0) {
                showMessage(failureResId, true);
            }
            return;
        }
        if (successResId != 0) {
            reportCaptureSucceeded(successResId);
        }
        later(delayMillis, new Runnable() {
            @Override
            public void run() {
                operation.authenticator.completeCapture(operation, data);
            }
        });
    }

    /**
     * Counts a failed attempt (data: "errorCode", optional "score"). When it locks the
     * authenticator, the lock message shows and the capture ends with error 7 after the delay;
     * otherwise onAttempt tells the screen.
     */
    protected void incrementFailuresAndCheckForLock(Bundle data, Delay delay) {
        AuthenticationBroker.Operation operation = getOperation();
        LockResult result = getAuthenticator().onAttemptFailed(operation, getCounterStorageId(), data);
        if (result.isLocked()) {
            captureFailed(AbstractAuthenticator.ERROR_LOCKED, result.getLockMessage(), delay);
        } else {
            Bundle info = result.getAttemptInfo();
            onAttempt(info.getInt("attempt"), info.getInt("attemptsRemaining") <= 1);
        }
    }
}

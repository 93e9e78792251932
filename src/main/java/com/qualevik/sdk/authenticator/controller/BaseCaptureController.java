/*
 * initialize must run first. It finds the running operation in AuthenticationBroker by the
 * instance id in the extensions, throws IllegalStateException when there is none, and marks this
 * controller as the operation's controller. Almost every other method dereferences operation, so
 * calling them before initialize throws a NullPointerException. The registration-attempt count and
 * the result bundle live on the operation, not on the controller, so every controller bound to the
 * same operation shares them. completeCapture and failCapture first tell the authenticator and
 * then, if a listener was given, tell it too.
 */
package com.qualevik.sdk.authenticator.controller;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.messaging.AuthenticationBroker;
import com.qualevik.sdk.authenticator.util.BundleUtil;

/**
 * What the client and ADoS controllers share: the binding to their operation (the instance id in
 * the extensions), its mode and extensions, and ending the operation.
 */
public abstract class BaseCaptureController implements CaptureControllerProtocol {

    /** Failed registration attempts allowed before the registration ends (extension). */
    public static final String EXT_REGISTRATION_ATTEMPTS = "registration.attempts";

    private Context context;
    /**
     * Starts as an empty bundle so getExtensions and the typed getters return defaults instead of
     * failing before initialize.
     */
    private Bundle extensions = new Bundle();
    private AuthenticationBroker.Operation operation;

    @Override
    public void initialize(Context context, Bundle extensions) {
        this.context = context;
        // A null argument is replaced with an empty bundle, so the instance id lookup below and
        // later extension reads never dereference null.
        this.extensions = extensions != null ? extensions : new Bundle();
        this.operation = AuthenticationBroker.getInstance().getOperation(this.extensions.getString(AuthenticationBroker.EXTRA_INSTANCE_ID));
        if (operation == null) {
            throw new IllegalStateException("No authentication instance for this controller");
        }
        // Binds the operation back to this controller. startCapture repeats this so that a
        // controller restarted after another one took over becomes active again.
        operation.controller = this;
    }

    public Context getContext() {
        return context;
    }

    protected AuthenticationBroker.Operation getOperation() {
        return operation;
    }

    @Override
    public AuthenticationMode getAuthenticationMode() {
        return operation.mode;
    }

    @Override
    public String getAuthenticatorId() {
        return operation.authenticator.getID();
    }

    @Override
    public Bundle getExtensions() {
        return extensions;
    }

    @Override
    public String getExtension(String key, String defaultValue) {
        return BundleUtil.getString(extensions, key, defaultValue);
    }

    @Override
    public boolean getBooleanExtension(String key, boolean defaultValue) {
        return BundleUtil.getBoolean(extensions, key, defaultValue);
    }

    @Override
    public int getIntegerExtension(String key, int defaultValue) {
        return BundleUtil.getInt(extensions, key, defaultValue);
    }

    @Override
    public float getFloatExtension(String key, float defaultValue) {
        return BundleUtil.getFloat(extensions, key, defaultValue);
    }

    /**
     * The capture has begun: this controller becomes the instance's active one.
     */
    @Override
    public void startCapture() {
        operation.controller = this;
    }

    @Override
    public void completeCaptureWithError(AuthenticatorError error) {
        // Ends the whole operation through the authenticator with the error's code and message.
        operation.authenticator.finishOperation(operation, error.getCode(), error.getMessage());
    }

    /**
     * Counts a failed registration attempt; after registration.attempts (default 3) the
     * registration ends with an error.
     */
    @Override
    public void notifyFailedRegistrationAttempt() {
        // The counter is kept on the operation, so it survives controller changes and is cleared
        // only by resetRegistrationAttempts.
        operation.registrationAttempts++;
        // With the default of 3, the counts go 1, 2, 3, and the third failure ends the
        // registration with code 2003. Because the test is >=, every later call ends it again.
        if (operation.registrationAttempts >= getIntegerExtension(EXT_REGISTRATION_ATTEMPTS, 3)) {
            completeCaptureWithError(new AuthenticatorError(2003, context.getString(R.string.registration_attempts_exceeded)));
        }
    }

    public void resetRegistrationAttempts() {
        operation.registrationAttempts = 0;
    }

    /**
     * The instance's result extensions, which go back with the response.
     */
    public Bundle getResponseExtensions() {
        // Returns the operation's own bundle, so values a caller puts into it go back with the
        // response.
        return operation.resultBundle;
    }

    protected void completeCapture(byte[] data, CaptureCompleteListener listener) {
        // The authenticator handles the data first; the listener hears of completion only
        // afterwards. A null listener is allowed and is simply not called.
        operation.authenticator.completeCapture(operation, data);
        if (listener != null) {
            listener.onCaptureComplete();
        }
    }

    protected void failCapture(AuthenticatorError error, CaptureCompleteListener listener) {
        // The operation is finished before the listener is told, so the listener sees an operation
        // that has already ended.
        completeCaptureWithError(error);
        if (listener != null) {
            listener.onCaptureFailed(error);
        }
    }
}

package com.qualevik.sdk.authenticator.messaging;

import android.os.Bundle;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.authenticator.AbstractAuthenticator;
import com.qualevik.sdk.authenticator.capture.CaptureFragment;
import com.qualevik.sdk.authenticator.controller.CaptureControllerProtocol;
import com.qualevik.sdk.authenticator.controller.ControllerConfiguration;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the running operations (instances): instance id -> authenticator, mode, keys,
 * parameters, callback, capture components and results.
 */
public class AuthenticationBroker {

    /**
     * The extension under which a capture component finds its instance id.
     */
    public static final String EXTRA_INSTANCE_ID = "instanceId";

    private static final AuthenticationBroker INSTANCE = new AuthenticationBroker();

    private final Map<String, Operation> operations = new ConcurrentHashMap<>();

    public static AuthenticationBroker getInstance() {
        return INSTANCE;
    }

    /**
     * One registration or authentication. Fields are set by AbstractAuthenticator.
     */
    public static class Operation {
        public final String id = UUID.randomUUID().toString();
        public final AbstractAuthenticator authenticator;
        public final boolean registration;
        public final ControllerConfiguration.AuthenticationMode mode;
        public final Bundle extensions;
        public final Authenticator.AuthenticatorCallback callback;
        /** Results and info extensions that go back with the response (OTP, capture data, scores). */
        public final Bundle resultBundle = new Bundle();
        public String keyType;
        public Authenticator.KeyInfo[] keyInfos;
        /** The key store alias that sign() and getPublicKey() use. */
        public String keyAlias;
        public Class<?> fragmentClass;
        public Class<?> controllerClass;
        public CaptureControllerProtocol controller;
        public CaptureFragment fragment;
        public int registrationAttempts;
        public boolean finished;

        public Operation(AbstractAuthenticator authenticator, boolean registration, ControllerConfiguration.AuthenticationMode mode,
                         Bundle extensions, Authenticator.AuthenticatorCallback callback) {
            this.authenticator = authenticator;
            this.registration = registration;
            this.mode = mode;
            this.extensions = extensions;
            this.callback = callback;
            extensions.putString(EXTRA_INSTANCE_ID, id);
        }
    }

    public void addOperation(Operation operation) {
        operations.put(operation.id, operation);
    }

    public Operation getOperation(String instanceId) {
        return instanceId == null ? null : operations.get(instanceId);
    }

    public void destroyAuthenticationInstance(String instanceId) {
        operations.remove(instanceId);
    }

    public CaptureControllerProtocol getActiveController(String instanceId) {
        Operation operation = getOperation(instanceId);
        return operation == null ? null : operation.controller;
    }

    /**
     * The results of an operation: "otp" for an OTP, "captureData" (byte[]) for ADoS capture data,
     * "info.*" values, etc. Null for an unknown instance.
     */
    public Bundle getResultBundle(String instanceId) {
        Operation operation = getOperation(instanceId);
        return operation == null ? null : operation.resultBundle;
    }
}

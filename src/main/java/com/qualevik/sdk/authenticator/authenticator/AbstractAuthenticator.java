package com.qualevik.sdk.authenticator.authenticator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.AuthenticatorSdk;
import com.qualevik.sdk.authenticator.CaptureFragmentFactory;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.controller.CaptureControllerProtocol;
import com.qualevik.sdk.authenticator.controller.ControllerConfiguration;
import com.qualevik.sdk.authenticator.controller.LockResult;
import com.qualevik.sdk.authenticator.data.StorageUtils;
import com.qualevik.sdk.authenticator.messaging.AuthenticationBroker;
import com.qualevik.sdk.authenticator.messaging.AuthenticationBroker.Operation;
import com.qualevik.sdk.authenticator.util.BundleUtil;
import com.qualevik.sdk.authenticator.util.SharedPreference;
import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of every authenticator. An operation (register or authenticate) opens an instance in the
 * AuthenticationBroker; the capture screen or controller completes it. Registration then makes the
 * authenticator's EC key pair under the key name the caller gave (keyType), authentication selects
 * the stored key of the given KeyInfo; sign() signs with that key. Failed attempts are counted to a
 * temporary and then a permanent lock.
 */
public abstract class AbstractAuthenticator implements Authenticator {

    /** Error code of a locked authenticator (with authenticator_locked / authenticator_locked_temp). */
    public static final int ERROR_LOCKED = 7;
    public static final int ERROR_NO_KEYS = 2005;
    public static final int ERROR_OPERATION_FAILED = 1;

    /** Lock settings (authenticator extensions): failures per temporary lock, failures to the permanent lock, temporary lock seconds. */
    public static final String EXT_TEMP_LOCK_ATTEMPTS = "lock.temporary.attempts";
    public static final String EXT_PERM_LOCK_ATTEMPTS = "lock.permanent.attempts";
    public static final String EXT_TEMP_LOCK_SECONDS = "lock.temporary.duration";

    private static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";

    public static class ErrorInfo {
        private final int code;
        private final String message;

        public ErrorInfo(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    public enum AuthenticationState {
        DO_ENROL,
        DO_VERIFY,
        DO_VERIFY_AND_REENROL,
        PERM_LOCKED,
        TEMP_LOCKED
    }

    private Context context;
    private CaptureFragmentFactory captureFragmentFactory;
    private Bundle options = new Bundle();
    /** The operation that the last register/authenticate opened. */
    private Operation current;

    public AbstractAuthenticator() {
    }

    public AbstractAuthenticator(Context context, CaptureFragmentFactory captureFragmentFactory) {
        this.context = context;
        this.captureFragmentFactory = captureFragmentFactory;
    }

    public void initialize(Context context, CaptureFragmentFactory captureFragmentFactory, Bundle options) throws Exception {
        if (context == null) {
            throw new IllegalArgumentException("No context");
        }
        this.context = context;
        this.captureFragmentFactory = captureFragmentFactory;
        this.options = options != null ? options : new Bundle();
    }

    public Context getContext() {
        return context;
    }

    // ---- hooks -------------------------------------------------------------------------------

    protected Class<?> getDefaultRegistrationFragment() {
        return null;
    }

    protected Class<?> getDefaultAuthenticationFragment() {
        return null;
    }

    protected Class<?> getDefaultVerifyAndReenrolFragment() {
        return null;
    }

    protected Class<?> getDefaultController() {
        return null;
    }

    /**
     * Enrolment-storage entries of this authenticator; reset removes them.
     */
    protected String[] getEncryptedFilenames() {
        return new String[0];
    }

    /**
     * True when this authenticator's enrolled data (getEncryptedFilenames) is kept on this device.
     */
    protected boolean isEnrolled() throws Exception {
        for (String name : getEncryptedFilenames()) {
            if (StorageUtils.getEnrolmentStorage(getContext(), getID()).exists(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the enrolled secret serves every registration on this device (PIN, pattern): a
     * registration then follows the enrolment state, verifying the secret already enrolled
     * instead of enrolling a new one.
     */
    protected boolean isEnrolmentShared() {
        return false;
    }

    protected void removeEnrolledData() throws Exception {
        for (String name : getEncryptedFilenames()) {
            StorageUtils.getEnrolmentStorage(getContext(), getID()).remove(name);
        }
    }

    protected Class<?> getController() {
        return getDefaultController();
    }

    protected Class<?> getRegistrationFragmentClass() {
        Class<?> fragment = captureFragmentFactory != null ? captureFragmentFactory.getRegistrationFragment(getFactor(), getType()) : null;
        return fragment != null ? fragment : getDefaultRegistrationFragment();
    }

    protected Class<?> getAuthenticationFragmentClass() {
        Class<?> fragment = captureFragmentFactory != null ? captureFragmentFactory.getAuthenticationFragment(getFactor(), getType()) : null;
        return fragment != null ? fragment : getDefaultAuthenticationFragment();
    }

    protected Class<?> getVerifyAndReenrolAndCheckSupport() {
        Class<?> fragment = getDefaultVerifyAndReenrolFragment();
        if (fragment == null) {
            throw new UnsupportedOperationException(getName() + " does not support verify and re-enrol");
        }
        return fragment;
    }

    // ---- settings ----------------------------------------------------------------------------

    /**
     * The settings of this authenticator: the SDK parameters for its factor, without their
     * "com.qualevik.&lt;factor&gt;." prefix, with the plugin options laid over them.
     */
    @Override
    public Bundle getExtensions() {
        Bundle extensions = AuthenticatorSdk.getInstance().getExtensions(getFactor());
        extensions.putAll(options);
        return extensions;
    }

    /**
     * The key-store order (extension "key.store.order", comma separated), "software" by default.
     */
    protected String[] getKeyStoreOrderExtension(Bundle params) {
        String order = BundleUtil.getString(params, "key.store.order", null);
        if (order == null) {
            order = BundleUtil.getString(getExtensions(), "key.store.order", SecureStorageFactory.KEY_STORE_SOFTWARE);
        }
        return order.split(",");
    }

    protected SecureKeyStore getKeyStore(String keyStoreType) throws SecurityFactoryException {
        Bundle params = new Bundle();
        params.putString("key.property.algorithm", "EC");
        if (keyStoreType != null) {
            params.putString("key.store.type", keyStoreType);
        }
        return SecureStorageFactory.getKeyStoreInstance(getContext(), params);
    }

    // ---- operations --------------------------------------------------------------------------

    @Override
    public String register(String keyType, Bundle params, AuthenticatorCallback callback) throws Exception {
        ControllerConfiguration.AuthenticationMode mode = getMode(params, false);
        return startRegistration(getFragmentClass(mode), getController(), keyType, params, mode, callback);
    }

    @Override
    public String authenticate(KeyInfo[] keyInfos, Bundle params, AuthenticatorCallback callback) throws Exception {
        ControllerConfiguration.AuthenticationMode mode = getMode(params, true);
        return startAuthentication(getFragmentClass(mode), getController(), keyInfos, params, mode, callback);
    }

    /**
     * The mode of a new operation by the authentication state: a key marked for re-enrolment
     * verifies and re-enrols; a registration of a shared enrolment (isEnrolmentShared) verifies
     * the secret enrolled here (or, locked, is refused); otherwise registration enrols and
     * authentication verifies.
     */
    private ControllerConfiguration.AuthenticationMode getMode(Bundle params, boolean authenticating) throws Exception {
        AuthenticationState state = getAuthenticationState(params, authenticating);
        if (state == AuthenticationState.DO_VERIFY_AND_REENROL) {
            return ControllerConfiguration.AuthenticationMode.VERIFY_AND_REENROL;
        }
        return authenticating || (isEnrolmentShared() && state != AuthenticationState.DO_ENROL)
                ? ControllerConfiguration.AuthenticationMode.VERIFY : ControllerConfiguration.AuthenticationMode.ENROL;
    }

    private Class<?> getFragmentClass(ControllerConfiguration.AuthenticationMode mode) {
        if (mode == ControllerConfiguration.AuthenticationMode.VERIFY_AND_REENROL) {
            return getVerifyAndReenrolAndCheckSupport();
        }
        return mode == ControllerConfiguration.AuthenticationMode.ENROL ? getRegistrationFragmentClass() : getAuthenticationFragmentClass();
    }

    private Operation open(boolean registration, ControllerConfiguration.AuthenticationMode mode, Bundle params, AuthenticatorCallback callback) {
        Bundle extensions = getExtensions();
        if (params != null) {
            extensions.putAll(params);
        }
        Operation operation = new Operation(this, registration, mode, extensions, callback);
        AuthenticationBroker.getInstance().addOperation(operation);
        current = operation;
        return operation;
    }

    /**
     * Opens a registration without a screen; the caller ends it with completeRegistration() or
     * finishOperation(true, code, message).
     */
    protected String startRegistration(String keyType, Bundle params, AuthenticatorCallback callback) throws Exception {
        return startRegistration(null, null, keyType, params, ControllerConfiguration.AuthenticationMode.ENROL, callback);
    }

    /**
     * Opens a registration that a capture screen or controller completes. keyType names the key.
     * Returns null when one that verifies the enrolled secret meets a lock; the callback has been told.
     */
    protected String startRegistration(Class<?> fragmentClass, Class<?> controllerClass, String keyType, Bundle params,
                                       ControllerConfiguration.AuthenticationMode mode, AuthenticatorCallback callback) throws Exception {
        Operation operation = open(true, mode, params, callback);
        operation.keyType = keyType;
        operation.keyAlias = keyType;
        operation.fragmentClass = fragmentClass;
        operation.controllerClass = controllerClass;
        if (mode != ControllerConfiguration.AuthenticationMode.ENROL && isLocked()) {
            finishOperation(operation, ERROR_LOCKED, getLockMessage(getLockState()));
            return null;
        }
        return operation.id;
    }

    /**
     * Opens an authentication without a screen; the caller ends it with finishOperation(false, ..).
     * A locked authenticator or missing keys fail it at once.
     */
    protected String startAuthentication(KeyInfo[] keyInfos, Bundle params, AuthenticatorCallback callback) throws Exception {
        return startAuthentication(null, null, keyInfos, params, ControllerConfiguration.AuthenticationMode.VERIFY, callback);
    }

    /**
     * Opens an authentication that a capture screen or controller completes. Returns null when it
     * failed at once (locked, or none of the keys is stored); the callback has been told.
     */
    protected String startAuthentication(Class<?> fragmentClass, Class<?> controllerClass, KeyInfo[] keyInfos, Bundle params,
                                         ControllerConfiguration.AuthenticationMode mode, AuthenticatorCallback callback) throws Exception {
        Operation operation = open(false, mode, params, callback);
        operation.keyInfos = keyInfos;
        operation.fragmentClass = fragmentClass;
        operation.controllerClass = controllerClass;
        if (isLocked()) {
            finishOperation(operation, ERROR_LOCKED, getLockMessage(getLockState()));
            return null;
        }
        if (keyInfos != null && keyInfos.length > 0) {
            for (KeyInfo keyInfo : keyInfos) {
                if (keyInfo != null && getKeyStore(keyInfo.getKeyStoreType()).hasKey(keyInfo.getKey())) {
                    operation.keyAlias = keyInfo.getKey();
                    break;
                }
            }
            if (operation.keyAlias == null) {
                finishOperation(operation, ERROR_NO_KEYS, "No keys");
                return null;
            }
        }
        return operation.id;
    }

    /**
     * The id of the operation that the last register/authenticate opened.
     */
    protected String getUniqueInstanceId() {
        return current != null ? current.id : null;
    }

    /**
     * The result extensions of the current operation.
     */
    protected Bundle getResultBundle() {
        return current.resultBundle;
    }

    protected void completeRegistration() {
        finishOperation(current, 0, null);
    }

    protected void finishOperation(boolean registration, int code, String message) {
        finishOperation(current, code, message);
    }

    /**
     * Completes an operation after a successful capture; data (ADoS capture data) goes into the
     * result bundle as "captureData".
     */
    public void completeCapture(Operation operation, byte[] data) {
        if (data != null) {
            operation.resultBundle.putByteArray("captureData", data);
        }
        finishOperation(operation, 0, null);
    }

    /**
     * Ends an operation once: code 0 is success (registration makes the key pair), any other code
     * reaches the callback's onFailed.
     */
    public void finishOperation(Operation operation, int code, String message) {
        if (operation == null || operation.finished) {
            return;
        }
        operation.finished = true;
        AuthenticatorCallback callback = operation.callback;
        if (code != 0) {
            if (callback != null) {
                callback.onFailed(this, code, message);
            }
            return;
        }
        if (operation.registration) {
            try {
                if (operation.keyAlias != null) {
                    getKeyStore(null).generateKeyPair(operation.keyAlias);
                    addRegisteredKey(operation.keyAlias);
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onFailed(this, ERROR_OPERATION_FAILED, e.getMessage());
                }
                return;
            }
            resetAttempts(getAttemptCounterId());
            if (callback != null) {
                callback.onRegisterComplete(this, operation.id);
            }
        } else {
            resetAttempts(getAttemptCounterId());
            if (callback != null) {
                callback.onAuthenticateComplete(this, toStrings(operation.resultBundle));
            }
        }
    }

    private static String[] toStrings(Bundle bundle) {
        List<String> list = new ArrayList<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (!(value instanceof byte[])) {
                list.add(key + "=" + value);
            }
        }
        return list.toArray(new String[0]);
    }

    @Override
    public void cancel() {
        if (current != null) {
            current.finished = true;
        }
    }

    @Override
    public void terminate(boolean registered, Bundle terminateOnBackground, TerminateCallback callback) {
        terminate(getUniqueInstanceId(), registered, terminateOnBackground, callback);
    }

    @Override
    public void terminate(String id, boolean registered, Bundle terminateOnBackground, TerminateCallback callback) {
        Operation operation = AuthenticationBroker.getInstance().getOperation(id);
        if (operation != null) {
            operation.finished = true;
            AuthenticationBroker.getInstance().destroyAuthenticationInstance(id);
        }
        if (callback != null) {
            callback.onTerminateComplete();
        }
    }

    // ---- capture components ------------------------------------------------------------------

    private Operation operationFor(String instanceId) {
        Operation operation = AuthenticationBroker.getInstance().getOperation(instanceId);
        return operation != null && operation.authenticator == this ? operation : null;
    }

    @Override
    public Fragment getRegistrationFragment(String instanceId, String keyType, Bundle params, AuthenticatorCallback callback) throws Exception {
        Operation operation = operationFor(instanceId);
        ControllerConfiguration.AuthenticationMode mode = operation != null ? operation.mode : getMode(params, false);
        Class<?> fragmentClass = operation != null && operation.fragmentClass != null ? operation.fragmentClass : getFragmentClass(mode);
        Class<?> controllerClass = operation != null && operation.controllerClass != null ? operation.controllerClass : getController();
        return getRegistrationFragment(instanceId, fragmentClass, controllerClass, keyType, params, mode, callback);
    }

    @Override
    public Fragment getRegistrationFragment(String keyType, Bundle params, AuthenticatorCallback callback) throws Exception {
        return getRegistrationFragment(null, keyType, params, callback);
    }

    @Override
    public Fragment getAuthenticationFragment(String instanceId, KeyInfo[] keyInfos, Bundle params, AuthenticatorCallback callback) throws Exception {
        Operation operation = operationFor(instanceId);
        ControllerConfiguration.AuthenticationMode mode = operation != null ? operation.mode : getMode(params, true);
        Class<?> fragmentClass = operation != null && operation.fragmentClass != null ? operation.fragmentClass : getFragmentClass(mode);
        Class<?> controllerClass = operation != null && operation.controllerClass != null ? operation.controllerClass : getController();
        return getAuthenticationFragment(instanceId, fragmentClass, controllerClass, keyInfos, params, mode, callback);
    }

    @Override
    public Fragment getAuthenticationFragment(KeyInfo[] keyInfos, Bundle params, AuthenticatorCallback callback) throws Exception {
        return getAuthenticationFragment(null, keyInfos, params, callback);
    }

    /**
     * The capture screen of a registration: of the instance instanceId, or of a new one when it is
     * null or unknown. Null when the new registration failed at once.
     */
    protected Fragment getRegistrationFragment(String instanceId, Class<?> fragmentClass, Class<?> controllerClass, String keyType, Bundle params,
                                               ControllerConfiguration.AuthenticationMode mode, AuthenticatorCallback callback) throws Exception {
        Operation operation = operationFor(instanceId);
        if (operation == null) {
            operation = AuthenticationBroker.getInstance().getOperation(startRegistration(fragmentClass, controllerClass, keyType, params, mode, callback));
            if (operation == null) {
                return null;
            }
        }
        return newFragment(operation, fragmentClass);
    }

    /**
     * The capture screen of an authentication: of the instance instanceId, or of a new one when it
     * is null or unknown. Null when the new authentication failed at once.
     */
    protected Fragment getAuthenticationFragment(String instanceId, Class<?> fragmentClass, Class<?> controllerClass, KeyInfo[] keyInfos, Bundle params,
                                                 ControllerConfiguration.AuthenticationMode mode, AuthenticatorCallback callback) throws Exception {
        Operation operation = operationFor(instanceId);
        if (operation == null) {
            operation = AuthenticationBroker.getInstance().getOperation(startAuthentication(fragmentClass, controllerClass, keyInfos, params, mode, callback));
            if (operation == null) {
                return null;
            }
        }
        return newFragment(operation, fragmentClass);
    }

    private Fragment newFragment(Operation operation, Class<?> fragmentClass) throws Exception {
        if (fragmentClass == null) {
            throw new UnsupportedOperationException(getName() + " has no capture screen");
        }
        operation.fragmentClass = fragmentClass;
        Fragment fragment = (Fragment) fragmentClass.newInstance();
        Bundle arguments = new Bundle();
        arguments.putString(AuthenticationBroker.EXTRA_INSTANCE_ID, operation.id);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public CaptureControllerProtocol getRegistrationController(String keyType, Bundle params, AuthenticatorCallback callback) throws Exception {
        String id = startRegistration(null, getController(), keyType, params, ControllerConfiguration.AuthenticationMode.ENROL, callback);
        return createController(AuthenticationBroker.getInstance().getOperation(id));
    }

    @Override
    public CaptureControllerProtocol getAuthenticationController(KeyInfo[] keyInfos, Bundle params, AuthenticatorCallback callback) throws Exception {
        String id = startAuthentication(null, getController(), keyInfos, params, ControllerConfiguration.AuthenticationMode.VERIFY, callback);
        return id == null ? null : createController(AuthenticationBroker.getInstance().getOperation(id));
    }

    /**
     * Makes and sets up the controller of an operation (once); capture screens that drive a
     * controller get it through here.
     */
    public CaptureControllerProtocol createController(Operation operation) throws Exception {
        if (operation.controller == null) {
            if (operation.controllerClass == null) {
                return null;
            }
            CaptureControllerProtocol controller = (CaptureControllerProtocol) operation.controllerClass.newInstance();
            operation.controller = controller;
            controller.initialize(getContext(), operation.extensions);
        }
        return operation.controller;
    }

    // ---- keys --------------------------------------------------------------------------------

    private String aliasFor(String instanceId, String keyType) throws Exception {
        if (keyType != null && getKeyStore(null).hasKey(keyType)) {
            return keyType;
        }
        Operation operation = AuthenticationBroker.getInstance().getOperation(instanceId);
        if (operation == null || operation.keyAlias == null) {
            throw new IllegalStateException("No key for instance " + instanceId);
        }
        return operation.keyAlias;
    }

    @Override
    public byte[] getPublicKey(String instanceId) throws Exception {
        return getPublicKey(instanceId, null);
    }

    /**
     * The X.509 (SubjectPublicKeyInfo, DER) encoding of the instance's public key.
     */
    @Override
    public byte[] getPublicKey(String instanceId, String keyType) throws Exception {
        PublicKey publicKey = getKeyStore(null).getPublicKey(aliasFor(instanceId, keyType));
        return publicKey.getEncoded();
    }

    @Override
    public byte[] sign(String instanceId, byte[] buffer) throws Exception {
        return sign(instanceId, null, buffer);
    }

    /**
     * An ECDSA signature (SHA-256, DER encoded) of the buffer with the instance's private key.
     */
    @Override
    public byte[] sign(String instanceId, String keyType, byte[] buffer) throws Exception {
        PrivateKey privateKey = getKeyStore(null).getPrivateKey(aliasFor(instanceId, keyType));
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initSign(privateKey);
        signature.update(buffer);
        return signature.sign();
    }

    @Override
    public Protection getKeyProtection() {
        return Protection.SOFTWARE;
    }

    @Override
    public String getPublicKeyType() {
        return "EC";
    }

    @Override
    public String getPublicKeyFormat() {
        return "X.509";
    }

    @Override
    public String getAlgorithm() {
        return SIGNATURE_ALGORITHM;
    }

    @Override
    public String getAttestationData() {
        return null;
    }

    @Override
    public String getAttestationType() {
        return "basic_surrogate";
    }

    private List<String> getRegisteredKeys() {
        String keys = SharedPreference.getString(getContext(), getID() + ".keys");
        List<String> list = new ArrayList<>();
        if (keys != null && !keys.isEmpty()) {
            list.addAll(Arrays.asList(keys.split("\n")));
        }
        return list;
    }

    private void setRegisteredKeys(List<String> keys) {
        if (keys.isEmpty()) {
            SharedPreference.remove(getContext(), getID() + ".keys");
        } else {
            SharedPreference.putString(getContext(), getID() + ".keys", String.join("\n", keys));
        }
    }

    private void addRegisteredKey(String alias) {
        List<String> keys = getRegisteredKeys();
        if (!keys.contains(alias)) {
            keys.add(alias);
            setRegisteredKeys(keys);
        }
    }

    private void removeKey(String alias) throws Exception {
        List<String> keys = getRegisteredKeys();
        keys.remove(alias);
        setRegisteredKeys(keys);
        SecureKeyStore keyStore = getKeyStore(null);
        if (keyStore.hasKey(alias)) {
            keyStore.removeKey(alias);
        }
    }

    @Override
    public boolean isRegistered(String params) {
        return getRegisteredKeys().contains(params);
    }

    @Override
    public boolean isRegistered(String id, String keyType) {
        return isRegistered(keyType);
    }

    @Override
    public boolean deregister(String params, boolean deleteKeys) throws Exception {
        return deregister(null, params, deleteKeys);
    }

    /**
     * Deregisters the key keyType; with deleteKeys it is removed from the key store.
     */
    @Override
    public boolean deregister(String id, String keyType, boolean deleteKeys) throws Exception {
        if (deleteKeys && keyType != null) {
            removeKey(keyType);
        }
        return true;
    }

    /**
     * Removes every key of this authenticator, its enrolled data, attempt counter and lock.
     */
    @Override
    public void reset() throws Exception {
        for (String alias : getRegisteredKeys()) {
            removeKey(alias);
        }
        removeEnrolledData();
        resetAttempts(getAttemptCounterId());
        SharedPreference.remove(getContext(), getID() + ".lock.until");
    }

    @Override
    public boolean reenroll(String partialKey) throws Exception {
        for (String alias : getRegisteredKeys()) {
            if (partialKey != null && alias.contains(partialKey)) {
                return getDefaultVerifyAndReenrolFragment() != null;
            }
        }
        return false;
    }

    // ---- state and locks ---------------------------------------------------------------------

    @Override
    public Bitmap getIcon() {
        return BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_authenticator_default);
    }

    @Override
    public Type getType() {
        return Type.STANDARD;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    /**
     * The preference under which this authenticator counts failed attempts (capture screens may
     * name their own through getCounterStorageId()).
     */
    public String getAttemptCounterId() {
        return "PREFS_" + getID() + "_Counter";
    }

    private long getLockedUntil() {
        return SharedPreference.getLong(getContext(), getID() + ".lock.until");
    }

    @Override
    public boolean isLocked() {
        return getLockState() != Lock.UNLOCKED;
    }

    @Override
    public Lock getLockState() {
        long until = getLockedUntil();
        if (until == Long.MAX_VALUE) {
            return Lock.PERMANENT;
        }
        return until > System.currentTimeMillis() ? Lock.TEMPORARY : Lock.UNLOCKED;
    }

    /**
     * The time (ms since the epoch) a temporary lock ends; Long.MAX_VALUE when permanently locked,
     * 0 when unlocked.
     */
    @Override
    public long isLockedUntil() {
        return getLockState() == Lock.UNLOCKED ? 0 : getLockedUntil();
    }

    /**
     * Lifts a lock and clears the attempt counter.
     */
    @Override
    public boolean unlock(String params) throws Exception {
        SharedPreference.remove(getContext(), getID() + ".lock.until");
        resetAttempts(getAttemptCounterId());
        return true;
    }

    /**
     * Minutes until a temporary lock ends (at least 1 while locked).
     */
    protected int getTemporaryLockWaitTime(Bundle options) {
        long remaining = getLockedUntil() - System.currentTimeMillis();
        return remaining <= 0 ? 0 : (int) Math.max(1, (remaining + 59999) / 60000);
    }

    public String getLockMessage(Lock lock) {
        if (lock == Lock.PERMANENT) {
            return getContext().getString(R.string.authenticator_locked);
        }
        if (lock == Lock.TEMPORARY) {
            return getContext().getString(R.string.authenticator_locked_temp, getTemporaryLockWaitTime(null));
        }
        return null;
    }

    protected AuthenticationState getAuthenticationState(Bundle options, boolean authenticating) throws Exception {
        Lock lock = getLockState();
        if (lock == Lock.PERMANENT) {
            return AuthenticationState.PERM_LOCKED;
        }
        if (lock == Lock.TEMPORARY) {
            return AuthenticationState.TEMP_LOCKED;
        }
        if (BundleUtil.getBoolean(options, "reenrol", false)) {
            return AuthenticationState.DO_VERIFY_AND_REENROL;
        }
        return authenticating || isEnrolled() ? AuthenticationState.DO_VERIFY : AuthenticationState.DO_ENROL;
    }

    /**
     * Throws when the authenticator can't run here, or (authenticating) when nothing is enrolled.
     */
    protected void performPreRegAndAuthChecks(boolean authenticating, Bundle options) throws Exception {
        if (!isSupported()) {
            throw new UnsupportedOperationException(getName() + " is not supported on this device");
        }
        if (authenticating && !isEnrolled()) {
            throw new IllegalStateException(getName() + " is not enrolled");
        }
    }

    /**
     * Counts a failed verification attempt of an operation under counterId. Every
     * lock.temporary.attempts failures (default 5) lock the authenticator for
     * lock.temporary.duration seconds (default 300); lock.permanent.attempts failures (default 10)
     * lock it for good. The callback's onVerificationAttemptFailed gets errorCode/score from data
     * with attempt, attemptsRemaining, globalAttempt and lockStatus.
     */
    public LockResult onAttemptFailed(Operation operation, String counterId, Bundle data) {
        Bundle extensions = operation != null ? operation.extensions : getExtensions();
        int perTemporaryLock = Math.max(1, BundleUtil.getInt(extensions, EXT_TEMP_LOCK_ATTEMPTS, 5));
        int toPermanentLock = Math.max(1, BundleUtil.getInt(extensions, EXT_PERM_LOCK_ATTEMPTS, 10));
        int lockSeconds = BundleUtil.getInt(extensions, EXT_TEMP_LOCK_SECONDS, 300);

        int failures = SharedPreference.getInt(getContext(), counterId) + 1;
        SharedPreference.putInt(getContext(), counterId, failures);
        if (failures >= toPermanentLock) {
            SharedPreference.putLong(getContext(), getID() + ".lock.until", Long.MAX_VALUE);
        } else if (failures % perTemporaryLock == 0) {
            SharedPreference.putLong(getContext(), getID() + ".lock.until", System.currentTimeMillis() + lockSeconds * 1000L);
        }
        Lock lock = getLockState();
        int attempt = (failures - 1) % perTemporaryLock + 1;

        Bundle result = new Bundle();
        if (data != null) {
            result.putAll(data);
        }
        result.putInt("attempt", attempt);
        result.putInt("attemptsRemaining", Math.max(0, Math.min(perTemporaryLock - attempt, toPermanentLock - failures)));
        result.putInt("globalAttempt", failures);
        result.putString("lockStatus", lock.name());
        if (operation != null && operation.callback != null) {
            operation.callback.onVerificationAttemptFailed(this, result);
        }
        return new LockResult(lock, result, getLockMessage(lock));
    }

    public void resetAttempts(String counterId) {
        SharedPreference.remove(getContext(), counterId);
    }
}

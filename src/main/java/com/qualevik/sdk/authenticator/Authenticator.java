package com.qualevik.sdk.authenticator;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.qualevik.sdk.authenticator.controller.CaptureControllerProtocol;
import com.qualevik.sdk.authenticator.messaging.AuthenticationBroker;

/**
 * The Authenticator class defines a common interface that must be implemented by all Authenticators. An Authenticator is required to
 * register / de-register a factor and to produce a signature when authenticating the user with the factor.
 * An Authenticator is dependent upon a capture component to collect the user's input, typically an Android Activity Fragment, and
 * therefore this common interface also defines methods to get access to the capture components.
 */
public interface Authenticator {

    /**
     * Instance specific methods for interacting with the Authenticator.
     */
    class Instance {

        /**
         * Destroy an instance.
         *
         * @param instanceId the ID of the instance created by the {@link Authenticator#authenticate(KeyInfo[], Bundle, AuthenticatorCallback)} or
         *                   {@link Authenticator#register(String, Bundle, AuthenticatorCallback)} method.
         */
        public static void destroyAuthenticatorInstance(String instanceId) {
            // A null ID returns without reaching the broker, so calling this before any instance
            // exists does nothing.
            if (instanceId != null) {
                Log.d("sttt", "destroyAuthenticatorInstance. Instance ID: " + instanceId);
                AuthenticationBroker.getInstance().destroyAuthenticationInstance(instanceId);
            }
        }

        /**
         * Get a {@link CaptureControllerProtocol} associated with an instance.
         *
         * @param instanceId the ID of the instance created by the {@link Authenticator#authenticate(KeyInfo[], Bundle, AuthenticatorCallback)} or
         *                   {@link Authenticator#register(String, Bundle, AuthenticatorCallback)} method.
         *
         * @return The controller or null if the instance ID is null.
         */
        public static CaptureControllerProtocol getActiveController(String instanceId) {
            // Stays null when instanceId is null. Otherwise the broker's result is returned
            // unchanged.
            CaptureControllerProtocol controller = null;

            if (instanceId != null) {
                Log.d("sttt", "getActiveController. Instance ID: " + instanceId);
                controller = AuthenticationBroker.getInstance().getActiveController(instanceId);
            }

            return controller;
        }
    }

    /**
     * Protection levels indicate how the authentication factor data is stored on the device.
     */
    enum Protection {
        /**
         * Returned by both getProtection and getKeyProtection. The fingerprint provider reports
         * HARDWARE and the OTP provider reports SOFTWARE.
         */
        HARDWARE,
        SOFTWARE,
        TEE
    }

    /**
     * If any methods on an Authenticator have been locked out due to invalid attempts then the lock type is returned.
     */
    enum Lock {
        TEMPORARY,
        PERMANENT,
        UNLOCKED
    }

    /**
     * Authenticator types
     */
    enum Type {
        STANDARD,
        ADOS
    }

    /**
     * The main authenticator-related factors classified by the AuthenticatorFactory.
     * Note that this enumeration is also used for pages in the CaptureFragmentPagerAdapter.
     */
    public enum Factor {
        /**
         * Declaration order matters here. next() steps by ordinal, so inserting or reordering
         * constants changes which factor follows another.
         */
        FACE,
        VOICE,
        PASSCODE,
        FINGERPRINT,
        PATTERN,
        SILENT,
        LOCATION,
        EYE,
        HAND,
        /**
         * OTP overrides next() to return null, so walking the factors with next() ends at OTP and
         * never reaches UNSUPPORTED.
         */
        OTP {
            @Override
            public Factor next() {
                return null;
            }
        },
        /**
         * This is only used to identify unsupported factors.
         */
        UNSUPPORTED {
            @Override
            public Factor next() {
                return null;
            }
        };

        /**
         * Gets the next factor in the enumeration. For example, PASSCODE.next() returns FINGERPRINT.
         * OTP and UNSUPPORTED have no next factor.
         *
         * @return the next factor, or null.
         */
        public Factor next() {
            // Example: PASSCODE has ordinal 2, so this returns values()[3], which is FINGERPRINT.
            // values() builds a new array on every call.
            return values()[ordinal() + 1];
        }
    }

    /**
     * The KeyInfo class represents an object that can be used in the Authenticator.authenticate(KeyInfo []) method to specify which keys / factors to use to authenticate the user.
     */
    public static class KeyInfo {
        /**
         * The single-argument constructor sets only key, so keyStoreType stays null in that case.
         */
        private String key;
        private String keyStoreType;

        /**
         * Get the key.
         *
         * @return the key.
         */
        public String getKey() {
            return key;
        }

        /**
         * Get the key store type.
         *
         * @return the key store type.
         */
        public String getKeyStoreType() {
            return keyStoreType;
        }

        /**
         * Set the key.
         *
         * @param key the key.
         */
        public void setKey(String key) {
            // KeyInfo is mutable. Changing an instance after it has been passed on changes what
            // every holder of that reference sees.
            this.key = key;
        }

        /**
         * Set the key store type.
         *
         * @param keyStoreType the key store type.
         */
        public void setKeyStoreType(String keyStoreType) {
            this.keyStoreType = keyStoreType;
        }

        /**
         * Create a KeyInfo object.
         *
         * @param key the key.
         */
        public KeyInfo(String key) {
            this.key = key;
        }

        /**
         * Create a KeyInfo object.
         *
         * @param key          the key.
         * @param keyStoreType the key store type.
         */
        public KeyInfo(String key, String keyStoreType) {
            this.key = key;
            this.keyStoreType = keyStoreType;
        }
    }

    /**
     * Callback for Authenticator operations.
     */
    public interface AuthenticatorCallback {

        /**
         * Called on successful completion of an authentication operation.
         *
         * @param authenticator the Authenticator.
         * @param extensions    the extensions.
         */
        public void onAuthenticateComplete(Authenticator authenticator, String [] extensions);

        /**
         * Called on unsuccessful completion of an Authenticator operation.
         *
         * @param authenticator the Authenticator.
         * @param errorCode     an error code.
         * @param errorMessage  an error message.
         */
        public void onFailed(Authenticator authenticator, int errorCode, String errorMessage);

        /**
         * Called when the authenticator verification attempt was not successful.
         *
         * @param authenticator the Authenticator.
         * @param result        the result of the attempt.
         */
        public void onVerificationAttemptFailed(Authenticator authenticator, Bundle result);

        /**
         * Called on successful completion of a registration operation.
         *
         * @param authenticator the Authenticator.
         * @param instanceId    the registration result.
         */
        void onRegisterComplete(Authenticator authenticator, String instanceId);
    }

    /**
     * Get the description of the Authenticator.
     *
     * @return the description of the Authenticator.
     */
    String getDescription();

    /**
     * Get the unique identifier for this Authenticator.
     *
     * @return the unique identifier for this Authenticator.
     */
    String getID();

    /**
     * Get the name of the Authenticator.
     *
     * @return the name of the Authenticator.
     */
    String getName();

    /**
     * Get the version code of the Authenticator.
     *
     * @return the version code of the Authenticator.
     */
    int getVersionCode();

    /**
     * Get the version name of the Authenticator.
     *
     * @return the version name of the Authenticator.
     */
    String getVersionName();

    /**
     * Get the public key associated with the provided authenticator instance identifier.
     *
     * @param instanceId the ID of the instance created by the {@link Authenticator#authenticate(KeyInfo[], Bundle, AuthenticatorCallback)} or
     *                   {@link Authenticator#register(String, Bundle, AuthenticatorCallback)} method.
     *
     * @return the public key.
     */
    byte[] getPublicKey(String instanceId) throws Exception;

    /**
     * Get the public key associated with the provided authenticator instance identifier and key type.
     *
     * @param instanceId the ID of the instance created by the {@link Authenticator#authenticate(KeyInfo[], Bundle, AuthenticatorCallback)} or
     *                   {@link Authenticator#register(String, Bundle, AuthenticatorCallback)} method.
     * @param keyType    the key type.
     *
     * @return the public key.
     */
    byte[] getPublicKey(String instanceId, String keyType) throws Exception;

    /**
     * Sign the buffer using the provided authenticator instance identifier.
     *
     * @param instanceId the ID of the instance created by the {@link Authenticator#authenticate(KeyInfo[], Bundle, AuthenticatorCallback)} or
     *                   {@link Authenticator#register(String, Bundle, AuthenticatorCallback)} method.
     * @param buffer     the buffer.
     *
     * @return the signature of the buffer.
     */
    byte[] sign(String instanceId, byte[] buffer) throws Exception;

    /**
     * Sign the buffer for the provided authenticator instance identifier and key type.
     *
     * @param instanceId the ID of the instance created by the {@link Authenticator#authenticate(KeyInfo[], Bundle, AuthenticatorCallback)} or
     *                   {@link Authenticator#register(String, Bundle, AuthenticatorCallback)} method.
     * @param keyType    the key type.
     * @param buffer     the buffer.
     *
     * @return the signature of the buffer.
     */
    byte[] sign(String instanceId, String keyType, byte[] buffer) throws Exception;

    /**
     * Cancel the current registration or authentication operation.
     */
    void cancel();

    /**
     * Get the factor supported by the Authenticator.
     *
     * @return the factor supported by the Authenticator.
     */
    Factor getFactor();

    /**
     * Get the capture component for registration as an Android Activity Fragment instance.
     *
     * @param instanceId the ID of the instance created by the {@link Authenticator#authenticate(KeyInfo[], Bundle, AuthenticatorCallback)} or
     *                   {@link Authenticator#register(String, Bundle, AuthenticatorCallback)} method.
     * @param keyType    the key type.
     * @param params     the parameters.
     * @param callback   the callback handler.
     *
     * @return the capture component for registration.
     */
    Fragment getRegistrationFragment(String instanceId, String keyType, Bundle params, AuthenticatorCallback callback) throws Exception;

    /**
     * Get the capture component for registration as an Android Activity Fragment instance.
     *
     * @param keyType    the key type.
     * @param params     the parameters.
     * @param callback   the callback handler.
     *
     * @return the capture component for registration.
     */
    Fragment getRegistrationFragment(String keyType, Bundle params, AuthenticatorCallback callback) throws Exception;

    /**
     * Get the capture component for registration as a controller.
     *
     * @param keyType    the key type.
     * @param params     the parameters.
     * @param callback   the callback handler.
     *
     * @return the controller for the registration operation.
     */
    CaptureControllerProtocol getRegistrationController(String keyType, Bundle params, AuthenticatorCallback callback) throws Exception;

    /**
     * Get the capture component for authentication as an Android Activity Fragment instance.
     *
     * @param instanceId the ID of the instance created by the {@link Authenticator#authenticate(KeyInfo[], Bundle, AuthenticatorCallback)} or
     *                   {@link Authenticator#register(String, Bundle, AuthenticatorCallback)} method.
     * @param keyInfos   the keys to use for authentication.
     * @param params     the parameters.
     * @param callback   the callback handler.
     *
     * @return the capture component for authentication.
     */
    Fragment getAuthenticationFragment(String instanceId, KeyInfo[] keyInfos, Bundle params, AuthenticatorCallback callback) throws Exception;

    /**
     * Get the capture component for authentication as an Android Activity Fragment instance.
     *
     * @param keyInfos the keys to use for authentication.
     * @param params   the parameters.
     * @param callback the callback handler.
     *
     * @return the capture component for authentication.
     */
    Fragment getAuthenticationFragment(KeyInfo[] keyInfos, Bundle params, AuthenticatorCallback callback) throws Exception;

    /**
     * Get the capture component for authentication as a controller.
     *
     * @param keyInfos   the keys to use for authentication.
     * @param params     the parameters.
     * @param callback   the callback handler.
     *
     * @return the controller for the authentication operation.
     */
    CaptureControllerProtocol getAuthenticationController(KeyInfo[] keyInfos, Bundle params, AuthenticatorCallback callback) throws Exception;

    /**
     * Get the icon for the factor supported by the Authenticator.
     *
     * @return the icon for the factor supported by the Authenticator.
     */
    Bitmap getIcon();

    /**
     * Get the level of protection for the factor supported by the Authenticator.
     *
     * @return the level of protection for the factor supported by the Authenticator.
     */
    Protection getProtection();

    /**
     * Get the authenticator type.
     *
     * @return the authenticator type.
     */
    Type getType();

    /**
     * Register the factor supported by the Authenticator. Some factors require no interaction with the user and can be registered silently.
     * For those that do require interaction, the provided callback object should be used to return the status of the operation.
     *
     * @param keyType  the key type.
     * @param params   the parameters.
     * @param callback the callback handler.
     *
     * @return the ID of the created instance.
     */
    String register(String keyType, Bundle params, AuthenticatorCallback callback) throws Exception;

    /**
     * Authenticate the user by the factor supported by the Authenticator.
     * Some factors require no interaction with the user and can be authenticated silently.
     * For those that do require interaction, the provided callback object should be used to return the status of the operation.
     *
     * @param keyInfos an array of {@link KeyInfo} objects that identify the key handles to use for authentication.
     * @param params   the parameters.
     * @param callback the callback handler.
     *
     * @return the ID of the created instance.
     */
    String authenticate(KeyInfo[] keyInfos, Bundle params, AuthenticatorCallback callback) throws Exception;

    /**
     * Indicates whether the Authenticator is supported on the device.
     *
     * @return true or false.
     */
    boolean isSupported();

    /**
     * Indicates whether the Authenticator has been locked.
     *
     * @return true or false.
     */
    boolean isLocked();

    /**
     * Get the lock state of the Authenticator.
     *
     * @return the state.
     */
    Lock getLockState();

    /**
     * Get the time until the Authenticator is unlocked, if a temporary lock is active.
     *
     * @return the time until the Authenticator is unlocked.
     */
    long isLockedUntil();

    /**
     * Unlock the Authenticator.
     *
     * @param params the parameters.
     *
     * @return true or false.
     */
    boolean unlock(String params) throws Exception;

    /**
     * Get the key protection for the factor supported by the Authenticator.
     *
     * @return the key protection for the factor supported by the Authenticator.
     */
    Protection getKeyProtection();

    /**
     * Get the public key type.
     *
     * @return the public key type.
     */
    String getPublicKeyType();

    /**
     * Get the public key format.
     *
     * @return the public key format.
     */
    String getPublicKeyFormat();

    /**
     * Get the signature algorithm.
     *
     * @return the signature algorithm.
     */
    String getAlgorithm();

    /**
     * Get the attestation data.
     *
     * @return the attestation data.
     */
    String getAttestationData();

    /**
     * Get the attestation type.
     *
     * @return the attestation type.
     */
    String getAttestationType();

    /**
     * Check whether the Authenticator is registered or not.
     *
     * @param params the parameters.
     *
     * @return true if there is a key registered for the given parameters; false, otherwise.
     */
    boolean isRegistered(String params);

    /**
     * Check whether the Authenticator is registered or not.
     *
     * @param id      the ID of the instance created during the {@link #register(String, Bundle, AuthenticatorCallback)} method.
     * @param keyType the key type.
     *
     * @return true if there is a key registered for the given parameters; false, otherwise.
     */
    boolean isRegistered(String id, String keyType);

    /**
     * De-register the Authenticator and optionally delete all the keys.
     *
     * @param params     the parameters.
     * @param deleteKeys indicate whether the keys should be deleted or not.
     *
     * @return true if the de-registration operation was successful; false, otherwise.
     */
    boolean deregister(String params, boolean deleteKeys) throws Exception;

    /**
     * De-register the Authenticator and optionally delete keys.
     *
     * @param id         the ID of the instance created during the {@link #register(String, Bundle, AuthenticatorCallback)} method.
     * @param keyType    the key type.
     * @param deleteKeys indicate whether the keys should be deleted or not.
     *
     * @return true if the de-registration operation was successful; false, otherwise.
     */
    boolean deregister(String id, String keyType, boolean deleteKeys) throws Exception;

    /**
     * Resets the Authenticator, including its attempt counters.
     */
    void reset() throws Exception;

    /**
     * Check whether a credential can be re-enrolled.
     *
     * @param partialKey part of the original key.
     *
     * @return true if it can be re-enrolled; false, otherwise.
     */
    boolean reenroll(String partialKey) throws Exception;

    /**
     * Get the supported extensions of an Authenticator.
     *
     * @return the supported extensions of an Authenticator.
     */
    Bundle getExtensions();

    /**
     * Callback for terminating operations.
     */
    interface TerminateCallback {
        /**
         * Final invocation after all processing has been performed.
         */
        void onTerminateComplete();
    }

    /**
     * Terminate a registration or a verification operation.
     *
     * @param registered            whether a registration or a verification session is terminated.
     * @param terminateOnBackground additional termination options.
     * @param callback the callback to hook into termination processing.
     */
    void terminate(boolean registered, Bundle terminateOnBackground, TerminateCallback callback);

    /**
     * Terminate a registration or a verification operation.
     *
     * @param id                    the ID of the instance created during the {@link #register(String, Bundle, AuthenticatorCallback)} or
     * {@link #authenticate(Authenticator.KeyInfo[], Bundle, AuthenticatorCallback)} methods.
     *
     * @param registered            whether a registration or a verification session is terminated.
     *
     * @param terminateOnBackground additional termination options.
     * @param callback the callback to hook into termination processing.
     */
    void terminate(String id, boolean registered, Bundle terminateOnBackground, TerminateCallback callback);

}

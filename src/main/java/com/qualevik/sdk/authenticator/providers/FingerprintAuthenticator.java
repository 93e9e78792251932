/*
 * Fingerprint authenticator built on AbstractBiometricAuthenticator. It chooses the capture
 * controller from an SDK parameter, and chooses the fingerprint API flags from the API level,
 * GlobalSettings and the constructor extras. The alias of the authentication key is kept in
 * SharedPreference and resolved by getAuthKeyAlias from AuthKeyVersion, the df2Mode flag, a key
 * store probe or a random UUID. The registering field is set by register and cleared by
 * authenticate and both fragment getters; it decides whether the silent flags in params count,
 * which also drives isInteractive. deregister and reset remove the keys and preference entries
 * that this alias scheme creates.
 */
package com.qualevik.sdk.authenticator.providers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.qualevik.sdk.authenticator.AuthenticatorSdk;
import com.qualevik.sdk.authenticator.CaptureFragmentFactory;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.authenticator.AbstractAuthenticator;
import com.qualevik.sdk.authenticator.authenticator.GlobalSettings;
import com.qualevik.sdk.authenticator.capture.AuthenticateFingerprintFragment;
import com.qualevik.sdk.authenticator.capture.RegisterFingerprintFragment;
import com.qualevik.sdk.authenticator.controller.ControllerConfiguration;
import com.qualevik.sdk.authenticator.controller.fingerprint.BiometricApiController;
import com.qualevik.sdk.authenticator.controller.fingerprint.FingerprintController;
import com.qualevik.sdk.authenticator.data.StorageUtils;
import com.qualevik.sdk.authenticator.util.SharedPreference;
import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;
import com.qualevik.sdk.device.IXAFactor;
import com.qualevik.sdk.device.IXAFingerprintFactor;
import com.qualevik.sdk.device.util.DeviceInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;
import java.util.UUID;

/**
 * Provides an implementation of an Authenticator that uses fingerprint for authentication.
 */
public class FingerprintAuthenticator extends AbstractBiometricAuthenticator {

    /**
     * May be null; only getFingerprintFlags reads it, for the platformApiOnly string.
     */
    private Bundle extras = null;
    /**
     * True only after register() is entered. While it is false, isSilentRegistration is false
     * whatever params hold, so isInteractive returns true.
     */
    private boolean registering;

    /**
     * Construct an instance of the fingerprint authenticator.
     *
     * @param context               the application context.
     * @param captureFragmentFactory the fragment factory.
     * @param extras                additional parameters, used to select the fingerprint API.
     */
    public FingerprintAuthenticator(Context context, CaptureFragmentFactory captureFragmentFactory, Bundle extras) {
        super(context, captureFragmentFactory);
        this.extras = extras;
    }

    /**
     * Any Exception from opening the store or removing the key is logged here instead of thrown,
     * so clearLegacyKeys carries on with the remaining aliases after one fails. A
     * KeyStoreException gets a short log line, and anything else also logs its stack trace.
     */
    protected static void removeKeyFromStore(Context context, String id) throws Exception {
        try {
            getKeyStore(context).removeKey(id);
        } catch (KeyStoreException e) {
            // The key has probably been invalidated by the OS
            Log.w("DAON", "Failed to remove " + id + " probably because it has been invalidated by the OS");
        } catch (Exception e) {
            Log.w("DAON", "Failed to remove " + id + ". " + e.getMessage());
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Log.w("DAON", errors.toString());
        }
    }

    /**
     * Each call asks SecureStorageFactory for a key store with the algorithm property set to EC.
     */
    protected static SecureKeyStore getKeyStore(Context context) throws SecurityFactoryException {
        Bundle params = new Bundle();
        params.putString("key.property.algorithm", "EC");
        return SecureStorageFactory.getKeyStoreInstance(context, params);
    }

    private int getFingerprintFlags() {
        boolean apiVersionP = DeviceInfo.isAPIVersionP();
        boolean forceInternal = false;
        // On API P or later, and unless GlobalSettings forces the fingerprint API, the biometric
        // API flag is chosen; otherwise the value is 0.
        int flags = apiVersionP
                && !GlobalSettings.getInstance().isForceFingerprintAPIUsage() ? IXAFingerprintFactor.FLAG_BIOMETRIC_API : 0;
        /*
        The platformApiOnly extra overrides the flags selected above.
         */
        if (this.extras != null) {
            String platformApi = this.extras.getString("com.qualevik.finger.platformApiOnly");
            if (platformApi != null) {
                // Boolean.valueOf is true only for "true", ignoring case. So "TRUE" returns
                // FLAG_PLATFORM_API_ONLY, while "false", "yes" or no extra keeps the flags
                // computed above.
                forceInternal = Boolean.valueOf(platformApi);
            }
        }
        return forceInternal ? IXAFingerprintFactor.FLAG_PLATFORM_API_ONLY : flags;
    }

    private void clearLegacyKeys() throws Exception {
        // The alias is read before the preference entries below are removed, because
        // getAuthKeyAlias derives it from those entries. If none exist yet, it creates and stores
        // a random alias, which the removals below then clear.
        removeKeyFromStore(getContext(), "daon.fingerprint");
        /*
        Remove the key of the active key alias.
         */
        String aka = getAuthKeyAlias(getContext());
        removeKeyFromStore(getContext(), aka);
        // Skips a second removal when the active alias is already daon.fingerprint2.
        if (!aka.equals("daon.fingerprint2")) {
            removeKeyFromStore(getContext(), "daon.fingerprint2");
        }
        SharedPreference.remove(getContext(), "AuthKeyVersion");
        SharedPreference.remove(getContext(), "AuthKeyAlias");
        SharedPreference.remove(getContext(), "df2Mode");
    }

    private boolean isBiometricApiEnabled() {
        // Parsed from a string defaulting to "false", so only a value of "true" in any case
        // selects BiometricApiController.
        String enableBiometricApiController = AuthenticatorSdk.getInstance().getParameters().getString("com.qualevik.sdk.enableBiometricApiController", "false");
        return Boolean.parseBoolean(enableBiometricApiController);
    }

    @Override
    public String authenticate(KeyInfo[] keyInfos, Bundle params, AuthenticatorCallback callback) throws Exception {
        this.registering = false;
        return super.authenticate(keyInfos, params, callback);
    }

    @Override
    public boolean deregister(String id, String keyType, boolean deleteKeys) throws Exception {
        // Keys and alias preferences are cleared only when deleteKeys is set. The attempt counter
        // preference is removed either way, before the base class deregisters.
        if (deleteKeys) {
            clearLegacyKeys();
        }
        SharedPreference.remove(getContext(), "PREFS_DAON_FingerprintCounter");
        return super.deregister(id, keyType, deleteKeys);
    }

    @Override
    protected Fragment getAuthenticationFragment(String instanceId, Class<?> fragmentClass, Class<?> controllerClass, KeyInfo[] keyInfos, Bundle params, ControllerConfiguration.AuthenticationMode authenticationMode, AuthenticatorCallback callback) throws Exception {
        // Clearing registering here makes authentication through a fragment interactive.
        this.registering = false;
        return super.getAuthenticationFragment(instanceId, fragmentClass, controllerClass, keyInfos, params, authenticationMode, callback);
    }

    @Override
    protected Class<?> getDefaultAuthenticationFragment() {
        return AuthenticateFingerprintFragment.class;
    }

    @Override
    protected Class<?> getDefaultController() {
        // Evaluated on every call, so a change to the SDK parameter affects controllers created
        // afterwards.
        if (isBiometricApiEnabled()) {
            return BiometricApiController.class;
        } else {
            return FingerprintController.class;
        }
    }

    @Override
    protected Class<?> getDefaultRegistrationFragment() {
        return RegisterFingerprintFragment.class;
    }

    @Override
    public Factor getFactor() {
        return Factor.FINGERPRINT;
    }

    @Override
    public Bitmap getIcon() {
        return BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.ic_authenticator_fingerprint);
    }

    @Override
    protected AbstractAuthenticator.ErrorInfo getNoBiometricsError() {
        return new AbstractAuthenticator.ErrorInfo(1001, this.getContext().getString(R.string.error_no_prints));
    }

    @Override
    public Protection getProtection() {
        return Protection.HARDWARE;
    }

    @Override
    protected Fragment getRegistrationFragment(String instanceId, Class<?> fragmentClass, Class<?> controllerClass, String keyType, Bundle params, ControllerConfiguration.AuthenticationMode authenticationMode, AuthenticatorCallback callback) throws Exception {
        // Also clears registering, so a registration started through a fragment is treated as
        // interactive even if params carry the silent flags.
        this.registering = false;
        return super.getRegistrationFragment(instanceId, fragmentClass, controllerClass, keyType, params, authenticationMode, callback);
    }

    @Override
    protected boolean isEnrolled() {
        return IXAFingerprintFactor.hasRegisteredFinger(getContext());
    }

    @Override
    public boolean isSupported() {
        int flags = getFingerprintFlags();
        // Support is checked with the same flags the capture path would select, so the
        // platformApiOnly extra can change the answer.
        return IXAFingerprintFactor.isSupported(getContext(), flags);
    }

    @Override
    public String register(String keyType, Bundle params, AuthenticatorCallback callback) throws Exception {
        this.registering = true;
        // Silent path: it runs the whole operation inline and returns getUniqueInstanceId whether
        // it succeeds or fails. The non-silent path returns the base class result.
        if (isSilentRegistration(params)) {
            // Enrolment storage is updated only when fingers are already enrolled, before the
            // operation starts.
            if (isEnrolled()) {
                StorageUtils.updateEnrolmentStorage(getContext(), getID(), getKeyStoreOrderExtension(params));
            }
            startRegistration(keyType, params, callback);
            // Checked again after startRegistration. With no enrolled fingers, the operation
            // finishes with code 1001 and the same message getNoBiometricsError gives.
            if (isEnrolled()) {
                createFactor(params);
                completeRegistration();
            } else {
                finishOperation(true, 1001, getContext().getString(R.string.error_no_prints));
            }
        } else {
            return super.register(keyType, params, callback);
        }
        return getUniqueInstanceId();
    }

    @Override
    public void reset() throws Exception {
        // The base reset runs first; the fingerprint keys, alias preferences and attempt counter
        // are then removed.
        super.reset();
        clearLegacyKeys();
        SharedPreference.remove(getContext(), "PREFS_DAON_FingerprintCounter");
    }

    private void createFactor(Bundle options) throws Exception {
        // Option flags for the key created by IXAFactor
        int flags;
        // enrollment.invalidate defaults to true when params is null or the entry is missing,
        // which selects the first of the two flag values.
        if (this.getBooleanExtra(options, "enrollment.invalidate", true)) {
            flags = 92;
        } else {
            flags = 28;
        }
        try {
            new IXAFactor(getContext(), FingerprintAuthenticator.getAuthKeyAlias(getContext()), null, flags, null);
        } catch (UnrecoverableKeyException e) {
            // If the key under the current alias can't be recovered, a new random alias is stored
            // and the factor is created once more; a second failure propagates to register.
            createAuthKeyAlias(getContext());
            new IXAFactor(getContext(), FingerprintAuthenticator.getAuthKeyAlias(getContext()), null, flags, null);
        }
    }

    /**
     * Creates and stores a new random key alias for authentication credentials and turns off DF2 mode.
     *
     * @param context                       the application context
     * @return                              the alias
     */
    public static String createAuthKeyAlias(Context context) {
        String newAKA = UUID.randomUUID().toString();
        Log.d("DAON", "write aka:" + newAKA);
        // Removing AuthKeyVersion and writing df2Mode as "false" steer later getAuthKeyAlias calls
        // to the stored random alias, provided a missing version reads as 0.
        SharedPreference.remove(context, "AuthKeyVersion");
        SharedPreference.putString(context, "df2Mode", "false");
        SharedPreference.putString(context, "AuthKeyAlias", newAKA);
        return newAKA;
    }

    /**
     * Returns the key alias used for authentication credentials.
     *
     * @param context                       the application context
     * @return                              the auth key alias
     */
    public static String getAuthKeyAlias(Context context) {

        // Resolution order: a nonzero version wins, e.g. 3 returns daon.fingerprint3. Next comes
        // the df2Mode flag, probed from the key store and stored if absent; true returns
        // daon.fingerprint2. Otherwise the stored AuthKeyAlias is returned, or a new one is
        // created when none is stored.
        int version = SharedPreference.getInt(context, "AuthKeyVersion");
        if (version == 0) {
            Log.d("DAON", "No AKV");
            String flag = SharedPreference.getString(context, "df2Mode");
            boolean df2Present;
            if (flag != null) {
                df2Present = Boolean.parseBoolean(flag);
                Log.d("DAON", "DF2 flag: " + df2Present);
            } else {
                Log.d("DAON", "No DF2 flag. Flag whether DF2 is present.");
                try {
                    df2Present = getKeyStore(context).hasKey("daon.fingerprint2");
                } catch (Exception e) {
                    Log.w("DAON", "Failed to check for daon.fingerprint2 in key store: " + e.getMessage() + ". Presume key store entry corrupted.");
                    // A failed probe counts as absent, and the result is still written to df2Mode,
                    // so the key store isn't probed again on later calls.
                    df2Present = false;
                }
                Log.d("DAON", "Write DF2 flag: " + df2Present);
                SharedPreference.putString(context, "df2Mode", Boolean.toString(df2Present));
            }
            if (df2Present) {
                Log.d("DAON", "Return AKA: daon.fingerprint2");
                return "daon.fingerprint2";
            } else {
                String aka = SharedPreference.getString(context, "AuthKeyAlias");
                if (aka == null) {
                    // createAuthKeyAlias also writes df2Mode "false", matching the branch taken
                    // here.
                    aka = createAuthKeyAlias(context);
                }
                Log.d("DAON", "Return AKA:" + aka);
                return aka;
            }
        } else {
            Log.d("DAON", "AKV found. Return AKA: daon.fingerprint" + version);
            return "daon.fingerprint" + version;
        }
    }

    private boolean isSilentRegistration(Bundle params) {
        // Either key enables silent mode, but only while registering is true.
        return (this.registering && (getBooleanExtra(params, "silent.registration", false) || getBooleanExtra(params, "silent", false)));
    }

    @Override
    protected boolean isInteractive(Bundle params) {
        return !isSilentRegistration(params);
    }

    private boolean getBooleanExtra(Bundle extras, String key, boolean defaultValue) {
        String value;
        // Values are read as strings. Bundle.getString returns null for an entry stored with
        // another type, such as putBoolean, so the default is used then.
        if (extras != null && (value = extras.getString(key)) != null) {
            return Boolean.valueOf(value);
        }
        return defaultValue;
    }

    @Override
    public String getDescription() {
        return "Daon Fingerprint Authenticator";
    }

    @Override
    protected String[] getEncryptedFilenames() {
        // Empty, so no encrypted enrolment files are tied to this factor.
        return new String[] {};
    }

    @Override
    public String getID() {
        return "0749093b-c359-4304-b07d-dc786a76a31a";
    }

    @Override
    public String getName() {
        return "Android Local Biometrics Authenticator";
    }

    @Override
    public int getVersionCode() {
        return 2;
    }

    @Override
    public String getVersionName() {
        return "1.1.0.0";
    }
}

package com.qualevik.sdk.authenticator.capture;

import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.authenticator.AbstractAuthenticator;
import com.qualevik.sdk.authenticator.controller.ados.AdosSRPPasscodeController;
import com.qualevik.sdk.authenticator.data.Storage;
import com.qualevik.sdk.authenticator.data.StorageUtils;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Base of the passcode screens: subclasses draw the entry (createView) and hand the passcode to
 * registerPasscode / authenticatePasscode. On the device (STANDARD) the passcode is kept as a salted
 * PBKDF2 hash in the authenticator's enrolment storage and checked here, each wrong passcode counted
 * towards the lock. With ADoS the controller (AdosSRPPasscodeController) turns it into the data for
 * the server, which decides.
 */
public abstract class PasscodeFragment extends CaptureFragment {

    public enum MatchResult {
        MATCH,
        NO_MATCH,
        /** The server decides (ADoS); the answer arrives later. */
        PENDING,
        ERROR
    }

    /** Enrolment-storage entry of the passcode hash ("salt:hash", Base64). */
    public static final String PASSCODE_ENTRY = "passcode.hash";
    /** errorCode of a wrong passcode in the failed-attempt data. */
    public static final int ERROR_NO_MATCH = 2010;

    private static final int ITERATIONS = 10000;

    private PasscodeRestrictionsManager restrictionsManager;
    private TextView entryMessage;
    private EditText entry;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public PasscodeRestrictionsManager getPasscodeRestrictionsManager() {
        if (restrictionsManager == null) {
            restrictionsManager = new PasscodeRestrictionsManager(getExtensions());
        }
        return restrictionsManager;
    }

    private Storage getStorage() throws Exception {
        return StorageUtils.getEnrolmentStorage(getContext(), getAuthenticatorId());
    }

    AdosSRPPasscodeController getPasscodeController() {
        return (AdosSRPPasscodeController) getController();
    }

    /**
     * Registers a new passcode. False when it is refused (too short or weak) or can't be kept;
     * true when the registration goes on to complete.
     */
    protected boolean registerPasscode(String passcode) {
        if (!getPasscodeRestrictionsManager().isAcceptable(passcode)) {
            showMessage(R.string.passcode_weak, true);
            return false;
        }
        reportRegistrationInProgress();
        if (getType() != Authenticator.Type.STANDARD) {
            getPasscodeController().register(passcode);
            return true;
        }
        try {
            getStorage().write(PASSCODE_ENTRY, protect(passcode));
        } catch (Exception e) {
            captureFailed(AbstractAuthenticator.ERROR_OPERATION_FAILED, e.getMessage(), getFragmentFinishDelay());
            return false;
        }
        completeRegistration(R.string.passcode_registered, 0, getFragmentFinishDelay());
        return true;
    }

    /**
     * Checks a passcode. MATCH completes the authentication; NO_MATCH has been counted (onAttempt,
     * or the lock ends the capture); PENDING: the server decides (ADoS).
     */
    protected MatchResult authenticatePasscode(String passcode) {
        reportAuthenticationInProgress();
        if (getType() != Authenticator.Type.STANDARD) {
            getPasscodeController().authenticate(passcode);
            return MatchResult.PENDING;
        }
        String kept;
        try {
            kept = getStorage().read(PASSCODE_ENTRY);
        } catch (Exception e) {
            kept = null;
        }
        if (kept == null) {
            captureFailed(AbstractAuthenticator.ERROR_OPERATION_FAILED, getString(R.string.error_not_enrolled), getFragmentFinishDelay());
            return MatchResult.ERROR;
        }
        if (matches(kept, passcode)) {
            completeCaptureAndRegisterKeys(R.string.passcode_accepted, 0, getFragmentFinishDelay());
            return MatchResult.MATCH;
        }
        Bundle data = new Bundle();
        data.putInt("errorCode", ERROR_NO_MATCH);
        incrementFailuresAndCheckForLock(data, getFragmentFinishDelay());
        return MatchResult.NO_MATCH;
    }

    /**
     * The SDK's own entry screen (capture_passcode): each OK hands the text to onEntered.
     */
    View createEntryView(LayoutInflater inflater, ViewGroup container, int promptResId) {
        View view = inflater.inflate(R.layout.capture_passcode, container, false);
        entryMessage = view.findViewById(R.id.passcode_message);
        entry = view.findViewById(R.id.passcode_entry);
        entryMessage.setText(promptResId);
        view.findViewById(R.id.passcode_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String passcode = entry.getText().toString();
                entry.setText("");
                onEntered(passcode);
            }
        });
        return view;
    }

    void onEntered(String passcode) {
    }

    void prompt(int resId) {
        entryMessage.setText(resId);
    }

    void setEntryEnabled(boolean enabled) {
        entry.setEnabled(enabled);
    }

    @Override
    protected void showMessage(String message, boolean error) {
        if (entryMessage != null && message != null) {
            entryMessage.setText(message);
        } else {
            super.showMessage(message, error);
        }
    }

    @Override
    protected void onServerAuthenticationFailed(int errorCode, String errorMessage) {
        super.onServerAuthenticationFailed(errorCode, errorMessage);
        if (entry != null) {
            setEntryEnabled(true);
        }
    }

    /**
     * The secret as it is kept: "salt:hash", the PBKDF2 (HMAC-SHA256) hash of the secret with a
     * random salt, both Base64.
     */
    static String protect(String secret) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + hash(salt, secret);
    }

    /**
     * True when secret is the one kept (as made by protect).
     */
    static boolean matches(String kept, String secret) {
        String[] parts = kept.split(":");
        return parts.length == 2 && MessageDigest.isEqual(parts[1].getBytes(), hash(Base64.decode(parts[0], Base64.NO_WRAP), secret).getBytes());
    }

    private static String hash(byte[] salt, String secret) {
        try {
            PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), salt, ITERATIONS, 256);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return Base64.encodeToString(key, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

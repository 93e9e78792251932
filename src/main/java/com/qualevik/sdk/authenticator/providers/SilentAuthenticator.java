/*
 * A minimal authenticator for the base class: SilentFragment serves for both registration and
 * authentication. Unlike the pattern authenticator, it overrides neither the encrypted file names
 * nor the shared-enrolment flag, so the base class defaults apply to both.
 */
package com.qualevik.sdk.authenticator.providers;

import android.content.Context;

import com.qualevik.sdk.authenticator.CaptureFragmentFactory;
import com.qualevik.sdk.authenticator.authenticator.AbstractAuthenticator;
import com.qualevik.sdk.authenticator.capture.SilentFragment;

/**
 * The silent authenticator: it asks nothing of the user; its screen completes as soon as it
 * starts, and the key pair alone proves the device.
 */
public class SilentAuthenticator extends AbstractAuthenticator {

    public SilentAuthenticator(Context context, CaptureFragmentFactory captureFragmentFactory) {
        super(context, captureFragmentFactory);
    }

    @Override
    protected Class<?> getDefaultAuthenticationFragment() {
        // The same fragment class as for registration, so both flows take the same no-input path.
        return SilentFragment.class;
    }

    @Override
    protected Class<?> getDefaultRegistrationFragment() {
        return SilentFragment.class;
    }

    @Override
    public Factor getFactor() {
        // Reports the SILENT factor with SOFTWARE protection, the same protection as the pattern
        // authenticator.
        return Factor.SILENT;
    }

    @Override
    public Protection getProtection() {
        return Protection.SOFTWARE;
    }

    @Override
    public String getDescription() {
        return "Silent Authenticator";
    }

    @Override
    public String getID() {
        // A fixed identifier; changing it changes the identity this authenticator reports.
        return "e714c635-be5a-4103-814c-932b66e257da";
    }

    @Override
    public String getName() {
        return "Silent";
    }

    @Override
    public int getVersionCode() {
        return 1;
    }

    @Override
    public String getVersionName() {
        return "1.0.0.0";
    }
}

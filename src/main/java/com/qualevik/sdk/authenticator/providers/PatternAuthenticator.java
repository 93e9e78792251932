/*
 * Plugs the pattern screens into the base authenticator. The base class asks these overrides for
 * the capture fragment classes, for the single storage entry name to encrypt and for whether
 * enrolment is shared. It also asks for the fixed identity values: factor, protection, id, name
 * and versions.
 */
package com.qualevik.sdk.authenticator.providers;

import android.content.Context;

import com.qualevik.sdk.authenticator.CaptureFragmentFactory;
import com.qualevik.sdk.authenticator.authenticator.AbstractAuthenticator;
import com.qualevik.sdk.authenticator.capture.AuthenticatePatternFragment;
import com.qualevik.sdk.authenticator.capture.RegisterPatternFragment;

/**
 * The on-device pattern authenticator: the pattern screens keep a salted hash of the pattern in
 * its enrolment storage and check it on the device, counting wrong ones towards the lock.
 */
public class PatternAuthenticator extends AbstractAuthenticator {

    public PatternAuthenticator(Context context, CaptureFragmentFactory captureFragmentFactory) {
        super(context, captureFragmentFactory);
    }

    @Override
    protected Class<?> getDefaultAuthenticationFragment() {
        // The screen shown when a registered pattern is checked.
        return AuthenticatePatternFragment.class;
    }

    @Override
    protected Class<?> getDefaultRegistrationFragment() {
        // The screen shown when a pattern is first set.
        return RegisterPatternFragment.class;
    }

    @Override
    protected String[] getEncryptedFilenames() {
        // The only entry name reported for encryption: the constant under which the registration
        // screen keeps its pattern data.
        return new String[]{RegisterPatternFragment.PATTERN_ENTRY};
    }

    @Override
    protected boolean isEnrolmentShared() {
        // Returns true, so the base class treats this authenticator's enrolment as shared.
        return true;
    }

    @Override
    public Factor getFactor() {
        return Factor.PATTERN;
    }

    @Override
    public Protection getProtection() {
        // Marked as software protection, in line with the software keys and storage used by the
        // crypto package.
        return Protection.SOFTWARE;
    }

    @Override
    public String getDescription() {
        return "Pattern Authenticator";
    }

    @Override
    public String getID() {
        // A fixed identifier; changing it changes the identity this authenticator reports.
        return "6971f3ee-286c-443f-804d-8be4d9938db5";
    }

    @Override
    public String getName() {
        return "Pattern";
    }

    @Override
    public int getVersionCode() {
        // The integer version code, kept alongside the dotted version name below.
        return 1;
    }

    @Override
    public String getVersionName() {
        return "1.0.0.0";
    }
}

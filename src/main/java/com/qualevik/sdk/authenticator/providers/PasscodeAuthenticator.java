package com.qualevik.sdk.authenticator.providers;

import android.content.Context;

import com.qualevik.sdk.authenticator.CaptureFragmentFactory;
import com.qualevik.sdk.authenticator.authenticator.AbstractAuthenticator;
import com.qualevik.sdk.authenticator.capture.AuthenticateSRPPasscodeFragment;
import com.qualevik.sdk.authenticator.capture.PasscodeFragment;
import com.qualevik.sdk.authenticator.capture.RegisterSRPPasscodeFragment;

/**
 * The on-device passcode (PIN) authenticator: the passcode screens keep a salted hash of the
 * passcode in its enrolment storage and check it on the device, counting wrong ones towards the
 * lock. The SDK's screens are the generic passcode fragments (their SRP round trip is only taken
 * by the ADoS authenticator).
 */
public class PasscodeAuthenticator extends AbstractAuthenticator {

    public PasscodeAuthenticator(Context context, CaptureFragmentFactory captureFragmentFactory) {
        super(context, captureFragmentFactory);
    }

    @Override
    protected Class<?> getDefaultAuthenticationFragment() {
        return AuthenticateSRPPasscodeFragment.class;
    }

    @Override
    protected Class<?> getDefaultRegistrationFragment() {
        return RegisterSRPPasscodeFragment.class;
    }

    @Override
    protected String[] getEncryptedFilenames() {
        return new String[]{PasscodeFragment.PASSCODE_ENTRY};
    }

    @Override
    protected boolean isEnrolmentShared() {
        return true;
    }

    @Override
    public Factor getFactor() {
        return Factor.PASSCODE;
    }

    @Override
    public Protection getProtection() {
        return Protection.SOFTWARE;
    }

    @Override
    public String getDescription() {
        return "Passcode Authenticator";
    }

    @Override
    public String getID() {
        return "06bf1b51-4906-4c34-8dbc-820b3467ea80";
    }

    @Override
    public String getName() {
        return "Passcode";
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

package com.qualevik.sdk.ados.authenticator.authenticator;

import com.qualevik.sdk.authenticator.authenticator.AbstractAdosAuthenticator;

/**
 * Base of the ADoS passcode authenticators: the passcode screens hand the passcode to the
 * authenticator's controller, which turns it into data that the server checks (the server keeps
 * the passcode's verifier, never the passcode).
 */
public abstract class PasscodeAdosAuthenticator extends AbstractAdosAuthenticator {

    @Override
    public Factor getFactor() {
        return Factor.PASSCODE;
    }

    @Override
    public Protection getProtection() {
        return Protection.SOFTWARE;
    }
}

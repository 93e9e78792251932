package com.qualevik.fido.client.sdk.model;

/**
 * An authenticator together with whether it holds a key for the user and app id asked about.
 */
public class AuthenticatorReg extends Authenticator {
    private boolean registered;

    public AuthenticatorReg(Authenticator authenticator, boolean registered) {
        super(authenticator);
        this.registered = registered;
    }

    public boolean isRegistered() {
        return registered;
    }
}

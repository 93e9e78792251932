package com.qualevik.sdk.authenticator.capture;

/**
 * The fingerprint registration screen: a recognised finger of the device's user lets the
 * registration make the fingerprint-bound key. It shows the registration look of its base.
 */
public class RegisterFingerprintFragment extends AuthenticateFingerprintFragment {
}

package com.qualevik.sdk.authenticator;

/**
 * Marks a capture component whose failed verification attempts are counted towards the
 * authenticator's lock (see controller.ClientLockingProtocol).
 */
public interface VerificationAttemptParameters {
}

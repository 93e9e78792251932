package com.qualevik.sdk.authenticator.controller;

import android.os.Bundle;

import com.qualevik.sdk.authenticator.Authenticator;

/**
 * The outcome of a failed attempt: the lock state it led to and the attempt details (the Bundle
 * that the authenticator callback's onVerificationAttemptFailed receives).
 */
public class LockResult {
    private final Authenticator.Lock lockState;
    private final Bundle attemptInfo;
    private final String lockMessage;

    public LockResult(Authenticator.Lock lockState, Bundle attemptInfo, String lockMessage) {
        this.lockState = lockState;
        this.attemptInfo = attemptInfo;
        this.lockMessage = lockMessage;
    }

    public Authenticator.Lock getLockState() {
        return lockState;
    }

    public boolean isLocked() {
        return lockState != Authenticator.Lock.UNLOCKED;
    }

    public Bundle getAttemptInfo() {
        return attemptInfo;
    }

    /**
     * The lock text (authenticator_locked or authenticator_locked_temp), null while unlocked.
     */
    public String getLockMessage() {
        return lockMessage;
    }
}

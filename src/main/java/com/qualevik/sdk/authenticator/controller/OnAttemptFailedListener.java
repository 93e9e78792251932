/*
 * Callback that ClientLockingProtocol.onAttemptFailed completes with, carrying the lock state the
 * failed attempt led to, the attempt details and the lock text.
 */
package com.qualevik.sdk.authenticator.controller;

import android.os.Bundle;

import com.qualevik.sdk.authenticator.Authenticator;

/**
 * Receives the outcome of counting a failed attempt.
 */
public interface OnAttemptFailedListener {

    class OnAttemptFailedResult extends LockResult {
        public OnAttemptFailedResult(Authenticator.Lock lockState, Bundle attemptInfo, String lockMessage) {
            super(lockState, attemptInfo, lockMessage);
        }
    }

    void onAttemptFailedComplete(OnAttemptFailedResult result);
}

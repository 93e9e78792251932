package com.qualevik.sdk.authenticator.controller;

import android.os.Bundle;

import com.qualevik.sdk.authenticator.Authenticator;

/**
 * A controller that verifies on the device and counts failed attempts towards the lock.
 */
public interface ClientLockingProtocol {

    class LockInfo {
        private final Authenticator.Lock state;
        private final long lockedUntil;
        private final String message;

        public LockInfo(Authenticator.Lock state, long lockedUntil, String message) {
            this.state = state;
            this.lockedUntil = lockedUntil;
            this.message = message;
        }

        public Authenticator.Lock getState() {
            return state;
        }

        public long getLockedUntil() {
            return lockedUntil;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Counts a failed attempt ("errorCode" and optional "score" in result) and reports the outcome.
     */
    void onAttemptFailed(Bundle result, OnAttemptFailedListener listener);

    LockInfo getLockInfo();
}

/*
 * Verifies on the device. Each failed attempt goes through count, which asks the authenticator to
 * record it under the attempt counter id. The authenticator answers with a LockResult. When that
 * result is locked, the operation ends with ERROR_LOCKED. One onAttemptFailed overload always
 * reports the lock state, attempt info and message to its listener. The other calls its listener
 * only when the failure causes a lock.
 */
package com.qualevik.sdk.authenticator.controller;

import android.os.Bundle;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.authenticator.AbstractAuthenticator;

/**
 * Base of the controllers that verify on the device. Failed attempts are counted under
 * getCounterStorageId() towards the authenticator's lock.
 */
public abstract class BaseClientCaptureController extends BaseCaptureController implements ClientLockingProtocol {

    protected String getCounterStorageId() {
        // By default the counter is the authenticator's own, so failures from every operation of
        // that authenticator add up. Subclasses may use a different counter.
        return getOperation().authenticator.getAttemptCounterId();
    }

    public void completeCapture(CaptureCompleteListener listener) {
        completeCapture(null, listener);
    }

    /**
     * Ends the capture with an error made from the exception and message.
     */
    public void throwCaptureCompleteException(Exception e, String message, CaptureCompleteListener listener) {
        // For a message "Write failed" and an exception whose message is "disk", the error text is
        // "Write failed: disk". With no exception, the message is used as it is.
        failCapture(new AuthenticatorError(AbstractAuthenticator.ERROR_OPERATION_FAILED, e != null ? message + ": " + e.getMessage() : message), listener);
    }

    @Override
    public LockInfo getLockInfo() {
        AbstractAuthenticator authenticator = getOperation().authenticator;
        Authenticator.Lock lock = authenticator.getLockState();
        // Reads the lock state once and uses that same value for the message, so the state and the
        // message in the result agree.
        return new LockInfo(lock, authenticator.isLockedUntil(), authenticator.getLockMessage(lock));
    }

    public void notifyListenerThatAuthenticatorIsLocked(LockInfo lockInfo, CaptureCompleteListener listener) {
        failCapture(new AuthenticatorError(AbstractAuthenticator.ERROR_LOCKED, lockInfo.getMessage()), listener);
    }

    @Override
    public void onAttemptFailed(Bundle result, OnAttemptFailedListener listener) {
        LockResult lock = count(result);
        // On a lock the operation ends first. The listener below is still called with the locked
        // state.
        if (lock.isLocked()) {
            completeCaptureWithError(new AuthenticatorError(AbstractAuthenticator.ERROR_LOCKED, lock.getLockMessage()));
        }
        if (listener != null) {
            listener.onAttemptFailedComplete(new OnAttemptFailedListener.OnAttemptFailedResult(lock.getLockState(), lock.getAttemptInfo(), lock.getLockMessage()));
        }
    }

    /**
     * Counts a failed attempt; when it locks the authenticator the capture ends with error 7.
     */
    public void onAttemptFailed(Bundle result, AuthenticatorError error, CaptureCompleteListener listener) {
        LockResult lock = count(result);
        // If the failure did not lock the authenticator, nothing else happens and the listener is
        // not called.
        if (lock.isLocked()) {
            failCapture(new AuthenticatorError(AbstractAuthenticator.ERROR_LOCKED, lock.getLockMessage()), listener);
        }
    }

    private LockResult count(Bundle result) {
        // Recording and lock evaluation are left to the authenticator. The result bundle carries
        // the failure details, such as errorCode.
        return getOperation().authenticator.onAttemptFailed(getOperation(), getCounterStorageId(), result);
    }
}

/*
 * Collects three entries in order: the current passcode, a new one, and its confirmation. The
 * current passcode is not checked on the device. Both the current and the new one go to the ADoS
 * controller's verifyAndReenrol. This works only when the controller is an
 * AdosSRPPasscodeController, because getPasscodeController casts it.
 */
package com.qualevik.sdk.authenticator.capture;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualevik.sdk.authenticator.R;

/**
 * The SDK's passcode change screen (VERIFY_AND_REENROL): the current passcode, then a new one
 * entered twice. The server checks the current one before it keeps the new one.
 */
public class VerifyAndReenrolSRPPasscodeFragment extends PasscodeFragment {

    /**
     * current and first are filled in order. Both null means the screen waits for the current
     * passcode.
     */
    private String current;
    private String first;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createEntryView(inflater, container, R.string.passcode_enter);
    }

    @Override
    void onEntered(String passcode) {
        if (current == null) {
            // Any text is taken as the current passcode, including empty text. Only the server
            // judges it.
            current = passcode;
            prompt(R.string.passcode_enter_new);
        } else if (first == null) {
            if (getPasscodeRestrictionsManager().isAcceptable(passcode)) {
                first = passcode;
                prompt(R.string.passcode_confirm);
            } else {
                prompt(R.string.passcode_weak);
            }
        } else if (!first.equals(passcode)) {
            first = null;
            prompt(R.string.passcode_mismatch);
        } else {
            // Disabled while the server answers. A failure comes back through
            // onServerAuthenticationFailed, which enables the entry again.
            setEntryEnabled(false);
            reportAuthenticationInProgress();
            getPasscodeController().verifyAndReenrol(current, passcode);
        }
    }

    @Override
    protected void onServerAuthenticationFailed(int errorCode, String errorMessage) {
        // Both fields are cleared so that after a server failure the whole sequence starts again
        // from the current passcode.
        current = null;
        first = null;
        super.onServerAuthenticationFailed(errorCode, errorMessage);
    }
}

/*
 * Drives a two-entry state machine with the field first. The first acceptable entry is remembered,
 * and a matching second entry goes to registerPasscode. A mismatch or a refusal resets to the
 * first step.
 */
package com.qualevik.sdk.authenticator.capture;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualevik.sdk.authenticator.R;

/**
 * The SDK's passcode registration screen: a new passcode, entered twice.
 */
public class RegisterSRPPasscodeFragment extends PasscodeFragment {

    /**
     * The accepted first entry. It is null while the screen waits for a new passcode.
     */
    private String first;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createEntryView(inflater, container, R.string.passcode_enter_new);
    }

    @Override
    void onEntered(String passcode) {
        if (first == null) {
            // Checked here so a weak code is refused before the user has to confirm it.
            // registerPasscode checks it again.
            if (getPasscodeRestrictionsManager().isAcceptable(passcode)) {
                first = passcode;
                prompt(R.string.passcode_confirm);
            } else {
                prompt(R.string.passcode_weak);
            }
        } else if (!first.equals(passcode)) {
            first = null;
            prompt(R.string.passcode_mismatch);
        } else if (registerPasscode(passcode)) {
            // The entry stays disabled until the registration finishes. If a server failure comes
            // back, onServerAuthenticationFailed enables it again.
            setEntryEnabled(false);
        } else {
            // registerPasscode returned false: the code was refused or the storage write failed.
            // The next entry therefore starts over as a new passcode.
            first = null;
        }
    }

    @Override
    protected void onServerAuthenticationFailed(int errorCode, String errorMessage) {
        // Cleared before super enables the entry again, so the next text counts as a new first
        // entry.
        first = null;
        super.onServerAuthenticationFailed(errorCode, errorMessage);
    }
}

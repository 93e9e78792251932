/*
 * PIN authentication screen built on CustomPinFragment. When a full PIN is entered, it disables
 * entry, checks the value with authenticatePasscode, and shows a mismatch, warning or success
 * message. After a mismatch, reset waits ERROR_MESSAGE_DELAY_MILLIS on the main looper, then
 * clears the entry and restores the enter-PIN prompt.
 */
package com.qualevik.custom_ui.fragments;

import android.os.Handler;

import com.qualevik.custom_ui.R;
import com.qualevik.sdk.authenticator.capture.PasscodeFragment;

public class CustomAuthenticatePinFragment extends CustomPinFragment {

    /**
     * Updated by each onAttempt. It decides whether the next mismatch shows the warning text
     * instead of the plain mismatch text.
     */
    private boolean isWarnAttempt = false;

    @Override
    protected void onAttempt(int attemptNum, boolean isWarnAttempt) {
        this.isWarnAttempt = isWarnAttempt;
    }

    @Override
    protected void onPinEntered() {

        // Entry is disabled before the check, and only the NO_MATCH path schedules reset.
        disablePinEntry();

        pin = getPinValue();
        PasscodeFragment.MatchResult result = authenticatePasscode(pin);
        // MatchResult values other than NO_MATCH and MATCH show nothing here.
        if (result == PasscodeFragment.MatchResult.NO_MATCH) {
            if (isWarnAttempt) {
                showMessage(R.string.pin_verify_warning, false);
            } else {
                showMessage(R.string.pin_mismatch, false);
            }
            reset();
        } else if (result == PasscodeFragment.MatchResult.MATCH) {
            showMessage(R.string.pin_correct, false);
        }
    }

    @Override
    protected int getRootViewResourceId() {

        return R.layout.daon_authenticate_pin;
    }

    @Override
    protected void reportAuthenticationInProgress() {
        showMessage(R.string.pin_verify, false);
    }

    // Reset the PIN entry and prompt after a delay
    @Override
    protected void reset() {
        new Handler(getActivity().getMainLooper()).postDelayed(new Runnable(){
            public void run(){
                resetPin();
                info.setText(R.string.enter_pin_auth);
            }
        },ERROR_MESSAGE_DELAY_MILLIS);
    }


    // Change the message text
    @Override
    protected void showMessage(int resId, boolean brief) {
        // Both variants overwrite the info text at once, with no check for empty text.
        info.setText(resId);
    }

    @Override
    protected void showMessage(String message, boolean brief) {
        info.setText(message);
    }
}
